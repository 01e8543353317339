/*
 * Single activity that gives its whole content to the Compose function AppRoot through setContent
 * when it is created.
 */
package com.garterex.marking

import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.tooling.preview.Preview
import androidx.lifecycle.viewmodel.compose.viewModel
import com.garterex.marking.data.DocWithMarks
import com.garterex.marking.data.DocsViewModel
import com.garterex.marking.data.Repository
import com.garterex.marking.data.UiState
import com.garterex.marking.scanner.ScannerScreen
import com.garterex.marking.thema.AppTheme
import com.garterex.marking.ui.ArchiveListScreen
import com.garterex.marking.ui.DocumentDetailScreen
import com.garterex.marking.ui.DocumentListScreen
import com.garterex.marking.ui.MainMenuScreen
import com.garterex.marking.ui.setting.SettingsScreen
import com.garterex.marking.ui.sync.ExchangeScreen
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            AppRoot()
        }
    }
}

/*
 * Drives the app's single-activity navigation by keeping the current screen as a string in Compose
 * state and rendering the matching screen from one when-branch. AppRoot shares one DocsViewModel
 * across all screens and hands each screen callbacks that change the screen name. Those callbacks
 * also set the context the next screen reads: the selected document id, the list screen that
 * opened it, and the product being scanned. The back handler mirrors the same transitions.
 * DocumentDetailWrapper loads a document with its marks from the repository before showing its
 * details.
 */
@Composable
fun AppRoot() {
    var screen by remember { mutableStateOf("menu") }
    var selectedDocId by remember { mutableStateOf<String?>(null) }

    var scanningGtin by remember { mutableStateOf<String?>(null) }
    var scanningProductName by remember { mutableStateOf<String>("") }
    var alreadyScannedCodes by remember { mutableStateOf<List<String>>(emptyList()) }
    // Records which list, "docs" or "archive", opened the current document, so Back from the
    // detail screen returns there. It is set before every switch to "doc".
    var previousScreen by remember { mutableStateOf("docs") }
    val scope = rememberCoroutineScope()
val vm: DocsViewModel = viewModel()
val uiState by vm.uiState.collectAsState()
    val docs by vm.allDocs.collectAsState()
    val closedDocs by vm.closedDocs.collectAsState()

    // вычисляем, можно ли показывать кнопку Upload All на экране обмена:
    val canUploadAll = remember(docs, closedDocs) {
        // Upload All is shown only when there is at least one document and the count of all
        // documents equals the count of closed ones. For example, 3 documents with 3 closed gives
        // true, while 3 with 2 closed gives false. Only the sizes are compared, not which
        // documents they are.
        docs.isNotEmpty() && docs.size == closedDocs.size
    }

    // Обработка системной кнопки «назад»
    var showExitDialogByBackBtn by remember { mutableStateOf(false) }
    val context = LocalContext.current
    // Always enabled, so a system back press never reaches the activity's default handling. On the
    // menu it only raises the exit-dialog flag, and the activity finishes through onClose.
    BackHandler(enabled = true) {
        when (screen) {
            "docs" -> {
                screen = "menu"
            }
            "doc" -> {
                screen = previousScreen
            }
            "archive" -> {
                screen = "menu"
            }
            "menu" -> {
                showExitDialogByBackBtn = true
            }
            "settings" -> screen = "menu"
            "scanner" -> {
                // selectedDocId is left unchanged while scanning, so returning to "doc" shows the
                // same document again.
                screen = "doc"

            }
            "exchange" -> {
                screen = "menu"
            }

        }
    }
    when (screen) {
        "menu" -> {
            MainMenuScreen(
                onDocuments  = {
                    previousScreen = "docs"
                    screen = "docs"
                },
                onArchive    = {
                    previousScreen = "archive"
                    screen = "archive"
                               },
                onSettings   = { screen = "settings" },
                onUpload     = { screen = "exchange" }, // просто переходим на экран загрузки
                onClose      = { (context as? ComponentActivity)?.finish() },
                showExitDialogByBackBtn = showExitDialogByBackBtn,
                onExitAppDismiss = {showExitDialogByBackBtn = false},

                )
        }
        "docs" -> {
            DocumentListScreen(
                onOpen    = { id -> selectedDocId = id; previousScreen = "docs" ; screen = "doc" },
                onBack      = { screen = "menu" },
                vm
            )
        }

        "doc" -> {
            // Copied into a local val so the null check smart-casts a delegated state property.
            // With no selected id, this branch renders nothing.
            val id = selectedDocId
            if (id != null) {
                val repository = vm.repo
                // onScan stores the GTIN, the codes already scanned and the product name before
                // switching screens, because the scanner branch reads these state values.
                DocumentDetailWrapper(repository, id, onBack = { screen = previousScreen }, onScan = { gtin, codes , productName ->
                    scanningGtin = gtin
                    alreadyScannedCodes = codes
                    scanningProductName = productName
                    screen = "scanner"
                })
            }
        }
        "archive" -> {
            ArchiveListScreen(
                onOpen    = { id -> selectedDocId = id; previousScreen = "archive"; screen = "doc" },
                onBack    = { screen = "menu" },
                vm = vm
            )
        }
        "scanner" -> {
            val gtin = scanningGtin
            // scanningGtin is set only by onScan, so reaching "scanner" without a scan request
            // renders an empty screen.
            if (gtin != null) {
                ScannerScreen(
                    title                  = "Сканирование марки",
                    productName = scanningProductName,
                    docId = selectedDocId ?: "",
                    viewModel = vm,
                    gtin     = gtin,
                    scannedCodesInitial = alreadyScannedCodes,
                    onClose             = { screen = "doc" },
                )
            }
        }
        "exchange" -> {
            ExchangeScreen(
                onSync        = { vm.syncWithOptionalClear(false) },
                onUploadAll   = { vm.uploadAllDocuments() },
                showUploadAll = canUploadAll,
                onClose       = { screen = "menu" },
                isLoading     = uiState is UiState.Loading,
                uiState = uiState,
                resetUIState = { vm.resetUiState() }

            )
        }

        "settings" -> SettingsScreen(
            onBack          = {screen = "menu"},
            onClearData = {    scope.launch {
                // Runs in the composition's coroutine scope, so clearing is cancelled if AppRoot
                // leaves composition.
                vm.repo.clearAllLocalData()
            } },
            viewModel = vm
        )
    }
}

@Composable
fun DocumentDetailWrapper(
    repository: Repository,
    docId: String,
    onBack: () -> Unit,
    onScan: (gtin: String, scannedCodes: List<String>, productName: String) -> Unit
) {
    // This state is remembered without a key. When docId changes, the previous document therefore
    // stays shown until the new load succeeds.
    var doc by remember { mutableStateOf<DocWithMarks?>(null) }
    val scope = rememberCoroutineScope()

    // Keyed on docId, so the document reloads whenever a different id is passed. A null result
    // leaves doc unchanged instead of clearing it.
    LaunchedEffect(docId) {
        scope.launch {
            val loadedDoc = repository.getDocWithMarks(docId)
            if (loadedDoc != null) {
                doc = loadedDoc
            }
        }
    }

    // The not-found text appears both while loading is still in progress and when the repository
    // returns null, since both leave doc null.
    if (doc == null) {
        // Можно показать индикатор загрузки
        Box(modifier = androidx.compose.ui.Modifier.fillMaxSize(), contentAlignment = androidx.compose.ui.Alignment.Center) {
            Text("Документ не найден")
        }
    } else {
        // The !! is required even after the null check because doc is a delegated var and cannot
        // be smart-cast.
        DocumentDetailScreen(doc!!,repository, onBack, onScan)
    }
}
/**
 * Renders the main menu inside the app theme with no-op callbacks and the exit dialog hidden.
 */
@Preview(showBackground = true)
@Composable
fun MainMenuScreenPreview() {
    AppTheme {
        MainMenuScreen(
            onDocuments = {}, onArchive = {}, onSettings = {}, onUpload = {}, onClose = {},
            showExitDialogByBackBtn = false, onExitAppDismiss = {}
        )
    }
}
