/*
 * Renders the scan-result card inside a parent column: a status icon and title, the scanned code,
 * an optional status message and, in manual mode only, two action buttons. State is shared with
 * the caller through MutableState holders, so the card reads autoAdd and currentCode on each
 * recomposition. Its buttons write back to autoCloseJob, currentCode and showResultCard to dismiss
 * the card. Icon and tint are both derived from the same message, so they stay in step with the
 * message text colour.
 */
package com.garterex.marking.scanner

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garterex.marking.data.DocsViewModel
import kotlinx.coroutines.Job

@Composable
internal fun ColumnScope.ResultCard(
    message: String?,
    autoAdd: MutableState<Boolean>,
    currentCode: MutableState<String?>,
    isSuccess: Boolean,
    isDuplicate: Boolean,
    viewModel: DocsViewModel,
    docId: String,
    gtin: String,
    codes: MutableState<List<String>>,
    autoCloseJob: MutableState<Job?>,
    showResultCard: MutableState<Boolean>
) {
    Column(
        modifier = Modifier.padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            Icon(
                imageVector = getStatusIcon(message),
                contentDescription = "Статус",
                modifier = Modifier.size(24.dp),
                tint = getStatusColor(message)
            )
            Spacer(modifier = Modifier.width(8.dp))
            // The title follows autoAdd: true shows the automatic result heading and false the
            // manual one, and because autoAdd is state, toggling it re-renders the title.
            Text(
                text = if (autoAdd.value) "Результат сканирования" else "Код отсканирован (ручной)",
                style = MaterialTheme.typography.titleMedium
            )
        }

        Spacer(modifier = Modifier.height(12.dp))

        // A null currentCode, for example after a button has cleared it, shows "-" rather than the
        // text "null" that string interpolation would produce.
        val codeText = currentCode.value ?: "-"

        Text("Код: $codeText")

        // With a null message no text is drawn, while the icon above is still chosen from that
        // null message.
        if (message != null) {
            Text(
                text = message,
                modifier = Modifier.padding(top = 8.dp),
                color = getStatusColor(message)
            )
        }

        Spacer(modifier = Modifier.height(16.dp))

        // Кнопки показываются только в ручном режиме
        if (!autoAdd.value) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                OutlinedButton(
                    onClick = {
                        // Переключаемся обратно на режим сканирования
                        autoCloseJob.value?.cancel()
                        autoCloseJob.value = null
                        currentCode.value = null
                        showResultCard.value = false
                    }
                ) {
                    // Success and duplicate both end with the "continue scanning" label, and any
                    // other outcome offers a retry. For example, isSuccess=false with
                    // isDuplicate=true still shows the continue label.
                    Text(if (isSuccess || isDuplicate) "Продолжить сканирование" else "Повторить")
                }

                // Performs the same reset as the outlined button, and only the label differs.
                Button(
                    onClick = {
                        // Закрываем карточку результата
                        autoCloseJob.value?.cancel()
                        autoCloseJob.value = null
                        currentCode.value = null
                        showResultCard.value = false
                    }
                ) {
                    Text("Закрыть")
                }
            }
        }
    }
}
