/*
 * The main menu: one MenuCard for each part of the app and Выход, which asks for confirmation in
 * the exit dialog. The dialog opens from the Выход card, or from the system Back through
 * showExitDialogByBackBtn; its buttons and dismissal use the actions beside this file.
 */
package com.garterex.marking.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material.icons.filled.Archive
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

/**
 * Each card calls one navigation callback. showExitDialogByBackBtn is owned by the caller, and
 * onExitAppDismiss lets the caller react when the dialog is dismissed or cancelled.
 */
@Composable
fun MainMenuScreen(
    onDocuments: () -> Unit,
    onArchive: () -> Unit,
    onSettings: () -> Unit,
    onUpload: () -> Unit,
    onClose: () -> Unit,
    showExitDialogByBackBtn: Boolean,
    onExitAppDismiss: () -> Unit,
) {
    // The flag for a dialog opened from the Выход card, kept apart from the caller's Back flag;
    // the dialog shows while either one is true.
    val showExitDialog = remember { mutableStateOf(false) }
    val colors = MaterialTheme.colorScheme

    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The section cards alternate between primary and secondary container colours; the Обмен
        // card calls onUpload.
        MenuCard("Документы", Icons.Filled.Description, colors.primaryContainer, colors.onPrimaryContainer, onDocuments)
        MenuCard("Архив", Icons.Filled.Archive, colors.secondaryContainer, colors.onSecondaryContainer, onArchive)
        MenuCard("Обмен", Icons.Filled.Sync, colors.primaryContainer, colors.onPrimaryContainer, onUpload)
        MenuCard("Настройки", Icons.Filled.Settings, colors.secondaryContainer, colors.onSecondaryContainer, onSettings)
        // Выход uses the error container colours. Its action is remembered, so the same instance
        // survives recomposition.
        MenuCard(
            "Выход", Icons.AutoMirrored.Filled.ExitToApp, colors.errorContainer, colors.onErrorContainer,
            remember { OpenExitDialogAction(showExitDialog) }
        )
    }

    // Because either flag opens the dialog, the dismiss action and the cancel button get both
    // onExitAppDismiss and the local flag, while the confirm button gets onClose and the local
    // flag.
    if (showExitDialog.value || showExitDialogByBackBtn) {
        // Keyed on onExitAppDismiss: a new lambda from the caller builds a new dismiss action.
        AlertDialog(
            onDismissRequest = remember(onExitAppDismiss) { DismissExitDialogAction(onExitAppDismiss, showExitDialog) },
            confirmButton = { MainMenuLogoutButton(onClose, showExitDialog) },
            dismissButton = { MainMenuDismissButton(onExitAppDismiss, showExitDialog) },
            title = { Text("Выход") },
            text = { Text("Выйти из приложения?") }
        )
    }
}

/**
 * A full-width card with an icon and a title; the whole card is the click target.
 */
@Composable
fun MenuCard(
    title: String,
    icon: ImageVector,
    containerColor: Color,
    contentColor: Color,
    onClick: () -> Unit
) {
    // The Card overload that takes onClick makes the entire card the click target.
    Card(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth(),
        colors = CardDefaults.cardColors(containerColor = containerColor, contentColor = contentColor)
    ) {
        Row(modifier = Modifier.padding(20.dp), verticalAlignment = Alignment.CenterVertically) {
            // The icon has no description, because the title beside it already names the card.
            Icon(icon, contentDescription = null)
            Spacer(Modifier.width(16.dp))
            Text(title, style = MaterialTheme.typography.titleMedium)
        }
    }
}

/**
 * The labels of the exit dialog's buttons: exitLabel confirms, cancelLabel cancels.
 */
internal object ExitDialogButtonLabels {
    /**
     * Typed as RowScope composables to fit the content slot of material3 buttons such as
     * TextButton, whose content runs in a RowScope.
     */
    val exitLabel: @Composable RowScope.() -> Unit = { Text("Выйти") }
    val cancelLabel: @Composable RowScope.() -> Unit = { Text("Отмена") }
}
