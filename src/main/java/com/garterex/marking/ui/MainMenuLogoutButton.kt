/*
 * Confirm button of the exit dialog: clicking it hides the dialog through the shared state and
 * then runs onLogout.
 */
package com.garterex.marking.ui

import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

/**
 * Кнопка подтверждения выхода.
 */
@Composable
internal fun MainMenuLogoutButton(
    onLogout: () -> Unit,
    showExitDialog: MutableState<Boolean>,
) {
    // The action is rebuilt only when onLogout changes.
    TextButton(
        onClick = remember(onLogout) { LogoutAction(onLogout, showExitDialog) },
        content = ExitDialogButtonLabels.exitLabel,
    )
}
