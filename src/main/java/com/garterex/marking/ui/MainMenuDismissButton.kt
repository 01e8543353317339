/*
 * Cancel button of the exit dialog: clicking it hides the dialog and then runs
 * onDismissExitDialog.
 */
package com.garterex.marking.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * Кнопка отмены выхода.
 */
@Composable
internal fun MainMenuDismissButton(
    onDismissExitDialog: () -> Unit,
    showExitDialog: MutableState<Boolean>,
) {
    // Recreated only when onDismissExitDialog changes, and it keeps the first showExitDialog
    // passed.
    TextButton(
        onClick = remember(onDismissExitDialog) { DismissButtonAction(onDismissExitDialog, showExitDialog) },
        content = ExitDialogButtonLabels.cancelLabel,
    )
}
