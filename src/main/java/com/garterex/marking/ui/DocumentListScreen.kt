/*
 * Shows shipment documents from DocsViewModel as a scrollable list of cards, with a top bar for
 * choosing which group of documents to show and how to order it. DocumentListScreen collects the
 * view model's flows, picks one list by the selected tab index, sorts it by the chosen sort
 * string, and then shows either EmptyDocumentsView or one DocumentCard per document. FilterMenu
 * and SortMenu only pass choices back through the view model setters, so the screen redraws from
 * the updated view model state instead of keeping its own copy. Each DocumentCard asks the
 * repository once for a shortage flag and reveals an action button on long press.
 */
package com.garterex.marking.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.garterex.marking.data.DocsViewModel
import com.garterex.marking.data.ShipmentDocWithItems

/**
 * The default viewModel() returns the instance scoped to the current owner, so this screen and
 * every DocumentCard share one DocsViewModel. onOpen receives the document id string.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DocumentListScreen(
    onOpen: (String) -> Unit,
    onBack: () -> Unit,
    viewModel: DocsViewModel = viewModel()
) {
    // The tab index and sort string are the only inputs to the selection and ordering below, and
    // any change to them recomposes the screen with the new values.
    val selectedTab by viewModel.selectedTab.collectAsState()
    val sortType by viewModel.sortType.collectAsState()

    val incomeDocs by viewModel.incomeDocs.collectAsState()
    val saleDocs by viewModel.saleDocs.collectAsState()
    val returnDocs by viewModel.returnDocs.collectAsState()

    val allDocs by viewModel.allDocs.collectAsState()
    val closedDocs by viewModel.closedDocs.collectAsState()

    // only documents with status NEW are shown on the sale/income/return tabs
    val incomeDocsForCalc = remember(incomeDocs) { incomeDocs.filter { it.doc.status == "NEW" } }
    // Keying remember on the list reruns the filter only when the flow emits a new list, not on
    // unrelated recompositions such as opening a menu.
    val saleDocsForCalc = remember(saleDocs) { saleDocs.filter { it.doc.status == "NEW" } }
    val returnDocsForCalc = remember(returnDocs) { returnDocs.filter { it.doc.status == "NEW" } }

    Scaffold(
        topBar = {
                TopAppBar(
                    title = { },
                    navigationIcon = {
                        BackIcon(onBack)
                    },
                    actions = {
                        FilterMenu(
                            selectedTab = selectedTab,
                            onTabSelected = viewModel::setTab
                        )

                        SortMenu(
                            sortType = sortType,
                            onSortSelected = viewModel::setSort
                        )
                    }


                )
            }
    ) { padding ->

        Column(
            modifier = Modifier.padding(padding),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Indexes match the positions in FilterMenu's titles list, so picking "Возвраты"
            // (index 3) shows returnDocsForCalc. Tabs 0 and 4 use the view model lists as given,
            // with no status filter applied here.
            val currentDocs = when (selectedTab) {
                0 -> allDocs          // ВСЕ
                1 -> saleDocsForCalc     // РЕАЛИЗАЦИИ
                2 -> incomeDocsForCalc   // ПОСТУПЛЕНИЯ
                3 -> returnDocsForCalc   // ВОЗВРАТЫ
                4 -> closedDocs       // ЗАКРЫТЫЕ
                else -> allDocs
            }

            // sortType must equal one of SortMenu's option strings exactly, and any other value
            // falls through to else and keeps the flow's order. Date and summa sort descending
            // (latest and largest first, by the ISO-ordered date and the amount's value), while
            // number and pointName sort ascending.
            val sortedDocs = when (sortType) {
                "По дате" -> currentDocs.sortedByDescending { it.doc.dateIso }
                "По номеру" -> currentDocs.sortedBy { it.doc.number }
                "По сумме" -> currentDocs.sortedByDescending { it.doc.summa.replace(" ", "").replace(",", ".").toDoubleOrNull() }
                "По названию" -> currentDocs.sortedBy { it.doc.pointName }
                else -> currentDocs
            }


            // The tab index is passed so the empty message names the group that has no documents.
            if (sortedDocs.isEmpty()) {
                EmptyDocumentsView(selectedTab)
            } else {
                LazyColumn(
                    modifier = Modifier.fillMaxSize()
                ) {
                    // Items are keyed by document id, so card state such as the open action
                    // panel stays with its document when the list is re-sorted or updated.
                    items(sortedDocs, key = { it.doc.id }) { doc ->
                        DocumentCard(
                            doc = doc,
                            onOpen = onOpen,
                            viewModel = viewModel
                        )
                    }
                }
            }
        }
    }
}

@Composable
fun FilterMenu(
    selectedTab: Int,
    onTabSelected: (Int) -> Unit
) {
    // Local state for the dropdown only: it opens on a tap of the label and closes on dismiss or
    // after a pick.
    var expanded by remember { mutableStateOf(false) }

    val titles = listOf(
        "Все",
        "Реализации",
        "Поступления",
        "Возвраты",
        "Закрытые"
    )

    // The Box anchors the DropdownMenu to the label text, so the menu opens beside it.
    Box {
        Text(
            text = titles[selectedTab] + " ▼",
            modifier = Modifier
                .clickable { expanded = true }
                .padding(horizontal = 12.dp, vertical = 8.dp),
            style = MaterialTheme.typography.bodyMedium
        )

        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false }
        ) {
            // The index passed back is the same value the when in DocumentListScreen maps to a
            // list.
            titles.forEachIndexed { index, title ->
                DropdownMenuItem(
                    text = { Text(title) },
                    onClick = {
                        onTabSelected(index)
                        expanded = false
                    }
                )
            }
        }
    }
}



/**
 * The chosen option string itself becomes the sort key, and DocumentListScreen compares it against
 * the same literals, so editing an option here needs the same edit there.
 */
@Composable
fun SortMenu(
    sortType: String,
    onSortSelected: (String) -> Unit
) {
    var expanded by remember { mutableStateOf(false) }

    val options = listOf(
        "По дате",
        "По номеру",
        "По сумме",
        "По названию"
    )

    Box {
        // Shows sortType verbatim, even when it is not one of the options.
        Text(
            text = "$sortType ▼",
            modifier = Modifier
                .clickable { expanded = true }
                .padding(horizontal = 12.dp, vertical = 8.dp),
            style = MaterialTheme.typography.bodyMedium
        )

        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false }
        ) {
            options.forEach { option ->
                DropdownMenuItem(
                    text = { Text(option) },
                    onClick = {
                        onSortSelected(option)
                        expanded = false
                    }
                )
            }
        }
    }
}



@Composable
fun EmptyDocumentsView(selectedTab: Int) {
    // An index outside 0..4 falls back to the generic message.
    val text = when (selectedTab) {
        0 -> "Нет документов"
        1 -> "Нет документов реализации"
        2 -> "Нет документов поступления"
        3 -> "Нет документов возврата"
        4 -> "Нет закрытых документов"
        else -> "Нет документов"
    }

    // fillMaxSize with centred arrangement places both texts in the middle of the area below the
    // top bar.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(32.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = text,
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
            style = MaterialTheme.typography.bodyLarge
        )

        // The hint uses a lower alpha (0.4) than the headline (0.6), so it reads as secondary.
        Text(
            text = "Для загрузки документов нажмите ОБМЕН -> ЗАГРУЗИТЬ",
            modifier = Modifier.padding(top = 8.dp),
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.4f),
            style = MaterialTheme.typography.bodyMedium
        )
    }
}



@Composable
fun DocumentCard(
    doc: ShipmentDocWithItems,
    onOpen: (String) -> Unit,
    viewModel: DocsViewModel
) {
    // The scope follows this card's composition and is handed to the action helpers, so any
    // coroutine they launch in it is cancelled when the card leaves the screen.
    val scope = rememberCoroutineScope()

    var showActions = remember { mutableStateOf(false) }
    // Keyed on the document id, the flag starts false for each new document until
    // calculateShortage returns.
    var hasShortage = remember(doc.doc.id) { mutableStateOf(false) }

    // Runs once per document id, restarts if the id changes, and is cancelled if the card leaves
    // composition before the result arrives.
    LaunchedEffect(doc.doc.id) {
        hasShortage.value = viewModel.repo.calculateShortage(doc.doc.id)
    }


    // A tap hides the action row and opens the document by id, while a long press toggles the
    // action row on and off.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .padding(12.dp)
            .combinedClickable(
                onClick = {
                    showActions.value = false
                    onOpen(doc.doc.id)
                },
                onLongClick = {
                    showActions.value = !showActions.value
                }
            ),

        colors = CardDefaults.cardColors(
            containerColor = getDocumentBackgroundColor(doc.doc.status)
        )
    ) {
        Column(
            modifier = Modifier.padding(16.dp)
        ) {

            // агент
            Text(
                text = doc.doc.pointName,
                style = MaterialTheme.typography.titleMedium
            )

            // номер + дата
            Text(
                text = "№ ${doc.doc.number}   от   ${doc.doc.date}",
                style = MaterialTheme.typography.bodyMedium
            )

            // summa + позиции
            Text(
                text = "Сумма: ${formatSumma(doc.doc.summa)}" +
                        "          Позиций: ${doc.items.size}",
                style = MaterialTheme.typography.bodyMedium
            )

            // This spacer is always present, so a second one is added only when the actions are
            // shown.
            Spacer(modifier = Modifier.height(8.dp))


            // ===== КНОПКА (скрыта до показа) =====
            if (showActions.value) {

                Spacer(modifier = Modifier.height(8.dp))

                // CLOSED and SHORTAGE documents get runDocumentAction with closedLabel. Every
                // other status gets runShortageAction, which receives hasShortage as read at the
                // moment of the tap.
                if (doc.doc.status == "CLOSED" || doc.doc.status == "SHORTAGE") {
                    Button(
                        onClick = { runDocumentAction(scope, viewModel, doc, showActions) },
                        modifier = Modifier.fillMaxWidth()
                    ) {
                        closedLabel()
                    }
                } else {

                    Button(
                        onClick = {
                                runShortageAction(
                                    scope,
                                    viewModel,
                                    doc,
                                    hasShortage.value,
                                    showActions
                                )
                  },
                        modifier = Modifier.fillMaxWidth()
                    ) {

                        // The label follows the same hasShortage value, so it can change once the
                        // LaunchedEffect result arrives.
                        shortageLabel(hasShortage.value)
                    }
                }
            }

        }
    }
}
