/*
 * The close actions of the document list's cards and of the detail screen's header, with their
 * button labels. An open (NEW) document closes with a shortage through forceCloseDocument
 * (status SHORTAGE), otherwise through closeDocument (status CLOSED); on a CLOSED or SHORTAGE
 * document the button confirms the closing with closeDocument.
 */
package com.garterex.marking.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.garterex.marking.data.DocWithMarks
import com.garterex.marking.data.DocsViewModel
import com.garterex.marking.data.Repository
import com.garterex.marking.data.ShipmentDocWithItems
import com.garterex.marking.data.ValidationResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Used as the navigationIcon of the app bars; "Назад" is the text that accessibility services read
 * for the arrow.
 */
@Composable
fun BackIcon(onBack: () -> Unit) {
    IconButton(onClick = onBack) {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Назад")
    }
}

/**
 * Picks the repository call and passes its ValidationResult through unchanged: true calls
 * forceCloseDocument, false calls closeDocument.
 */
private suspend fun closeOpenDocument(repository: Repository, docId: String, hasShortage: Boolean): ValidationResult =
    if (hasShortage) repository.forceCloseDocument(docId) else repository.closeDocument(docId)

/**
 * The close result is discarded here. The action menu is hidden only after the repository call
 * returns, because both steps run in order inside one launched coroutine.
 */
fun runShortageAction(
    scope: CoroutineScope,
    viewModel: DocsViewModel,
    doc: ShipmentDocWithItems,
    hasShortage: Boolean,
    showActions: MutableState<Boolean>
) {
    scope.launch {
        closeOpenDocument(viewModel.repo, doc.doc.id, hasShortage)
        showActions.value = false
    }
}

@Composable
fun shortageLabel(hasShortage: Boolean) {
    // The wording follows the same flag that runShortageAction uses to pick its branch, so the
    // label names the call that the button makes.
    Text(if (hasShortage) "Закрыть с недостачей" else "Закрыть документ")
}

/**
 * Calls closeDocument whatever the shortage is and discards its result; the menu is hidden once
 * the call returns.
 */
fun runDocumentAction(
    scope: CoroutineScope,
    viewModel: DocsViewModel,
    doc: ShipmentDocWithItems,
    showActions: MutableState<Boolean>
) {
    scope.launch {
        viewModel.repo.closeDocument(doc.doc.id)
        showActions.value = false
    }
}

@Composable
fun closedLabel() {
    // confirmLabel reuses this text.
    Text("Подтвердить закрытие")
}

/**
 * Returns a click handler, and each click launches a new coroutine. The result is stored in
 * showAlertState before onBack is called, so the alert state is set by the time the screen is
 * left.
 */
fun shortageConfirmClick(
    scope: CoroutineScope,
    hasShortage: Boolean,
    repository: Repository,
    displayDoc: DocWithMarks,
    onBack: () -> Unit,
    showAlertState: MutableState<ValidationResult>
): () -> Unit = {
    scope.launch {
        showAlertState.value = closeOpenDocument(repository, displayDoc.doc.id, hasShortage)
        onBack()
    }
}

/**
 * Unlike shortageConfirmClick, this handler stays on the screen. The result written to
 * showAlertState opens the detail screen's alert and makes it reload the document.
 */
fun confirmClick(
    scope: CoroutineScope,
    repository: Repository,
    displayDoc: DocWithMarks,
    showAlertState: MutableState<ValidationResult>
): () -> Unit = {
    scope.launch {
        showAlertState.value = repository.closeDocument(displayDoc.doc.id)
    }
}

@Composable
fun confirmLabel() {
    // Delegates to closedLabel, so both confirm buttons read "Подтвердить закрытие".
    closedLabel()
}
