/*
 * Cancel-button callback that sets the shared dialog visibility to false, then calls
 * onDismissExitDialog, in the same order as DismissExitDialogAction.
 */
package com.garterex.marking.ui

import androidx.compose.runtime.MutableState

/**
 * Закрывает диалог подтверждения выхода по кнопке отмены и вызывает onDismissExitDialog.
 */
internal class DismissButtonAction(
    private val onDismissExitDialog: () -> Unit,
    private val showExitDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showExitDialog.value = false
        onDismissExitDialog()
    }
}
