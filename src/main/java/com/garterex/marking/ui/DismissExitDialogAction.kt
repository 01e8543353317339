/*
 * Hides the exit dialog by setting the shared visibility state to false, and only then calls
 * onDismissExitDialog, so the callback runs with the dialog already hidden.
 */
package com.garterex.marking.ui

import androidx.compose.runtime.MutableState

/**
 * Закрывает диалог подтверждения выхода, изменяя показатель видимости, а также вызывает onDismissExitDialog.
 */
internal class DismissExitDialogAction(
    private val onDismissExitDialog: () -> Unit,
    private val showExitDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showExitDialog.value = false
        onDismissExitDialog()
    }
}
