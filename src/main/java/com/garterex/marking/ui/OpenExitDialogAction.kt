/*
 * Shows the exit confirmation dialog by setting the shared visibility state to true, nothing more.
 */
package com.garterex.marking.ui

import androidx.compose.runtime.MutableState

/**
 * Открывает диалог подтверждения выхода, изменяя показатель видимости.
 */
internal class OpenExitDialogAction(
    private val showExitDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showExitDialog.value = true
    }
}
