/*
 * The archive: uploaded documents grouped by the day of their upload, newest first, each group
 * under its date; a card opens the document.
 */
package com.garterex.marking.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garterex.marking.data.DocsViewModel

/**
 * Takes its groups from vm.groupedArchivedDocs; onOpen receives whatever DocumentCard reports for
 * a tapped card, and onBack serves the top bar's arrow.
 */
@Composable
fun ArchiveListScreen(
    onOpen: (String) -> Unit,
    onBack: () -> Unit,
    vm: DocsViewModel
) {
    // collectAsState with no initial value needs a StateFlow, so the first frame already shows its
    // current grouping, and each new grouping recomposes the screen.
    val groups by vm.groupedArchivedDocs.collectAsState()

    Scaffold(topBar = { TopAppBar(title = { Text("Архив") }, navigationIcon = { BackIcon(onBack) }) }) { padding ->
        if (groups.isEmpty()) {
            // An empty grouping replaces the whole list with a centred placeholder, padded by the
            // scaffold's insets just as the list is.
            Box(modifier = Modifier.fillMaxSize().padding(padding), contentAlignment = Alignment.Center) {
                Text("Архив пуст")
            }
        } else {
            LazyColumn(modifier = Modifier.fillMaxSize().padding(padding)) {
                // Each group adds one header item and then one item per document, all in a single
                // flat list: groups of 3 and 1 documents give 6 items (header, 3 cards, header, 1
                // card).
                groups.forEach { group ->
                    item {
                        // The heading text comes from formatArchiveDate applied to the group's
                        // timestamp.
                        Text(
                            formatArchiveDate(group.timestamp),
                            style = MaterialTheme.typography.titleMedium,
                            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)
                        )
                    }
                    // No keys are given, so the cards are identified by their position in the
                    // list; each card also gets the view model.
                    items(group.documents) { doc -> DocumentCard(doc = doc, onOpen = onOpen, viewModel = vm) }
                }
            }
        }
    }
}
