/*
 * The exchange screen: Загрузить brings the documents from the FTP server, Выгрузить все (shown
 * only when every listed document is closed) sends the closed ones back. The outcome of either
 * shows as a message until the user dismisses it.
 */
package com.garterex.marking.ui.sync

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garterex.marking.data.UiState
import com.garterex.marking.ui.BackIcon

/**
 * Stateless: every value comes in as a parameter, and the caller owns the loading state, the
 * result and when the upload button appears.
 */
@Composable
fun ExchangeScreen(
    onSync: () -> Unit,
    onUploadAll: () -> Unit,
    showUploadAll: Boolean,
    onClose: () -> Unit,
    isLoading: Boolean,
    uiState: UiState,
    resetUIState: () -> Unit
) {
    // The back arrow calls onClose.
    Scaffold(topBar = { TopAppBar(title = { Text("Обмен") }, navigationIcon = { BackIcon(onClose) }) }) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Both buttons are disabled while isLoading is true, so no second exchange can start
            // from here while one is running.
            Button(onClick = onSync, enabled = !isLoading, modifier = Modifier.fillMaxWidth()) { Text("Загрузить") }
            if (showUploadAll) {
                Button(onClick = onUploadAll, enabled = !isLoading, modifier = Modifier.fillMaxWidth()) { Text("Выгрузить все") }
            }
            // The spinner shows below the buttons while an exchange runs.
            if (isLoading) CircularProgressIndicator()
        }
    }

    // Only Success and Error carry a message; Loading and every other state give null, which means
    // no dialog.
    val message = when (uiState) {
        is UiState.Success -> uiState.message
        is UiState.Error -> uiState.message
        else -> null
    }
    // The dialog stays open for as long as uiState holds a message, so both of its dismiss paths
    // rely on resetUIState moving it to another state. The title shows Ошибка for Error and Готово
    // for Success.
    if (message != null) {
        AlertDialog(
            onDismissRequest = resetUIState,
            confirmButton = { TextButton(onClick = resetUIState) { Text("OK") } },
            title = { Text(if (uiState is UiState.Error) "Ошибка" else "Готово") },
            text = { Text(message) }
        )
    }
}
