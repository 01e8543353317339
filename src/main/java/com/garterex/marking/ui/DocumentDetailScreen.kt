/*
 * One document with its lines: the header row (DocumentItemContent) with the close actions, then
 * a row per line with its План (units to scan) and Факт (units scanned). Tapping a marked line of
 * an open document starts the scanner for it; a line's marks can be deleted. The result of an
 * action shows as an alert, and the document is then reloaded.
 */
package com.garterex.marking.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garterex.marking.data.DeleteMarksAction
import com.garterex.marking.data.DocWithMarks
import com.garterex.marking.data.Repository
import com.garterex.marking.data.ValidationResult
import kotlinx.coroutines.launch

/**
 * doc is only the starting copy. The screen shows displayDoc, which it replaces with a fresh copy
 * from repository after each action that reports a message.
 */
@Composable
fun DocumentDetailScreen(
    doc: DocWithMarks,
    repository: Repository,
    onBack: () -> Unit,
    onScan: (gtin: String, scannedCodes: List<String>, productName: String) -> Unit
) {
    // Keyed on doc: a new doc from the caller resets the local copy, while reloads made here
    // replace it only until then.
    var displayDoc by remember(doc) { mutableStateOf(doc) }
    // Shared with DocumentItemContent and the run actions, which set it to false once a close has
    // finished.
    val showActionsState = remember { mutableStateOf(false) }
    // An empty message means no alert.
    val showAlertState = remember { mutableStateOf(ValidationResult(true, "")) }
    // Stays false until the first calculateShortage result arrives, so the header first offers the
    // plain close.
    var hasShortage by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Restarts whenever displayDoc changes, so after a reload the shortage flag is worked out
    // again from the new marks.
    LaunchedEffect(displayDoc) { hasShortage = repository.calculateShortage(displayDoc.doc.id) }
    // Keyed on the alert value. A new result with a message reloads the document; dismissing sets
    // an empty message, which restarts the effect but skips the reload.
    LaunchedEffect(showAlertState.value) {
        if (showAlertState.value.message.isNotEmpty()) {
            // If getDocWithMarks gives null, the current copy stays on screen.
            repository.getDocWithMarks(displayDoc.doc.id)?.let { displayDoc = it }
        }
    }

    // Only the exact status NEW counts as open; this gates scanning and is passed to the header.
    val isDocActive = displayDoc.doc.status == "NEW"
    // A line is done when its marks' quantities add up to at least qtyTotalUnits. For a line of
    // 12, marks of 6 and 6 make it done, and a single 6 does not; a line of 0 with no marks also
    // counts, because an empty sum is 0.
    val doneProducts = displayDoc.items.count { line -> line.marks.sumOf { it.quantity } >= line.item.qtyTotalUnits }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("№ ${displayDoc.doc.number}  ${getDocumentStatusText(displayDoc.doc.status)}") },
                navigationIcon = { BackIcon(onBack) }
            )
        }
    ) { padding ->
        LazyColumn(modifier = Modifier.fillMaxSize().padding(padding)) {
            // The header is the first list item. DocumentItemContent gets the state holders and
            // callbacks, so its buttons can write the alert, hide the actions or navigate back;
            // with(...) calls its Content member.
            item {
                with(
                    DocumentItemContent(
                        displayDoc, showActionsState, isDocActive, doneProducts, displayDoc.items.size,
                        scope, hasShortage, repository, onBack, showAlertState
                    )
                ) { Content() }
            }
            // One row per line. A tap starts the scanner through ScanClickAction only when the
            // document is open and the line is marked.
            items(displayDoc.items) { line ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(onClick = ScanClickAction(isDocActive && line.item.isMarked, onScan, line))
                        .padding(horizontal = 24.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(line.item.name, modifier = Modifier.weight(1f))
                    // План: the units the line asks for.
                    Text("${line.item.qtyTotalUnits}", modifier = Modifier.width(60.dp))
                    // Факт: the sum of the marks' quantities, so a mark with quantity 6 adds 6 and
                    // not 1.
                    Text("${line.marks.sumOf { it.quantity }}", modifier = Modifier.width(60.dp))
                    // The delete button appears only on lines that already have marks.
                    if (line.marks.isNotEmpty()) {
                        IconButton(onClick = {
                            scope.launch {
                                // DeleteMarksAction gets every code of the line. Its result opens
                                // the alert, and the keyed effect above then reloads the document.
                                showAlertState.value = DeleteMarksAction(line.marks.map { it.code }, displayDoc.doc.id, repository).run()
                            }
                        }) {
                            // The product name in the description tells each row's delete button
                            // apart for accessibility.
                            Icon(Icons.Filled.Delete, contentDescription = "Удалить марки: ${line.item.name}")
                        }
                    }
                }
                HorizontalDivider()
            }
        }
    }

    // The dialog shows as long as the message is non-empty, so any action's message, success or
    // failure, is displayed.
    if (showAlertState.value.message.isNotEmpty()) {
        // Both OK and a tap outside reset the message to empty, which closes the dialog.
        val dismiss = { showAlertState.value = ValidationResult(true, "") }
        AlertDialog(
            onDismissRequest = dismiss,
            confirmButton = { TextButton(onClick = dismiss) { Text("OK") } },
            text = { Text(showAlertState.value.message) }
        )
    }
}
