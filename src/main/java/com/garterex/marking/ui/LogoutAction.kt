/*
 * Confirms logout by setting the shared dialog visibility to false first and then calling
 * onLogout, so the dialog is hidden before logout handling runs.
 */
package com.garterex.marking.ui

import androidx.compose.runtime.MutableState

/**
 * Закрывает диалог подтверждения выхода, изменяя показатель видимости, а также вызывает onLogout.
 */
internal class LogoutAction(
    private val onLogout: () -> Unit,
    private val showExitDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showExitDialog.value = false
        onLogout()
    }
}
