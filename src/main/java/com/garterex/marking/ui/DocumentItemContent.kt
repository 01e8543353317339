/*
 * Renders one document row in a lazy list: a block coloured by document status, showing a
 * done/total product counter and the План and Факт column titles, which opens an action button
 * when tapped. The caller's showActionsState decides whether the button shows, and isDocActive
 * chooses between a shortage-confirm button and a plain confirm button. Click handlers come from
 * shortageConfirmClick and confirmClick, built from the scope, repository, document and alert
 * state passed in, so this class only wires state into them.
 */
package com.garterex.marking.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.VerticalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.garterex.marking.data.DocWithMarks
import com.garterex.marking.data.Repository
import com.garterex.marking.data.ValidationResult

import kotlinx.coroutines.CoroutineScope

/**
 * showActionsState is both read and written by this row, so the caller's holder decides whether
 * the panel stays open; showAlertState is only handed on to the click builders.
 */
class DocumentItemContent(
    private val displayDoc: DocWithMarks,
    private val showActionsState: MutableState<Boolean>,
    private val isDocActive: Boolean,
    private val doneProducts: Int,
    private val totalProducts: Int,
    private val scope: CoroutineScope,
    private val hasShortage: Boolean,
    private val repository: Repository,
    private val onBack: () -> Unit,
    private val showAlertState: MutableState<ValidationResult>
) {

    @Composable
    fun LazyItemScope.Content() {
        // A tap flips the panel and a long press only opens it: with the panel open, a tap closes
        // it while a long press leaves it open. The remembered lambdas read the state's value at
        // click time, so they do not need rebuilding when it changes.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(getDocumentBackgroundColor(displayDoc.doc.status))
                .combinedClickable(
                    onClick = remember { { showActionsState.value = !showActionsState.value } },
                    onLongClick = remember { { showActionsState.value = true } }
                )
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // IntrinsicSize.Min bounds the row's height to its tallest child, so the dividers'
            // fillMaxHeight matches the text instead of stretching.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(IntrinsicSize.Min)
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) gives the counter all the width left after the two fixed 60 dp
                // columns and dividers; with doneProducts 3 and totalProducts 5 it reads "сошлось:
                // 3 из 5".
                Text(
                    "Товар,    сошлось: $doneProducts из $totalProducts",
                    modifier = Modifier.weight(1f),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.titleSmall
                )
                VerticalDivider(
                    modifier = Modifier
                        .padding(horizontal = 6.dp)
                        .fillMaxHeight()
                        .width(1.dp),
                    color = MaterialTheme.colorScheme.outlineVariant
                )
                Text("План", modifier = Modifier.width(60.dp))
                VerticalDivider(
                    modifier = Modifier
                        .padding(horizontal = 6.dp)
                        .fillMaxHeight()
                        .width(1.dp),
                    color = MaterialTheme.colorScheme.outlineVariant
                )
                Text("Факт", modifier = Modifier.width(60.dp))
            }
            if (showActionsState.value) {
                Spacer(Modifier.height(8.dp))
                // Active documents get the shortage button, whose handler and label both depend on
                // hasShortage; any other document gets the plain confirm button.
                if (isDocActive) {
                    Button(
                        onClick = shortageConfirmClick(
                            scope, hasShortage, repository, displayDoc, onBack, showAlertState
                        ),
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        shortageLabel(hasShortage)
                    }
                } else {
                    Button(
                        onClick = confirmClick(scope, repository, displayDoc, showAlertState),
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        confirmLabel()
                    }
                }
            }
        }
    }
}
