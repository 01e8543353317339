/*
 * Exposes the repository's document lists as StateFlows and runs document actions on the
 * repository inside viewModelScope. Income, return and sale lists are cached with stateIn and then
 * filtered or merged into the combined, closed, archived and active views the screens read.
 * Scanning, closing, deleting marks, FTP sync, upload and the connection test all report their
 * outcome through one shared uiState, so whichever action finishes last decides what the UI shows.
 * The UI is expected to call resetUiState or resetState after handling a Success or Error so that
 * the next action starts from Idle.
 */
package com.garterex.marking.data

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.garterex.marking.ui.ArchivedDocumentGroup
import com.garterex.marking.ui.groupByArchiveDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn

/**
 * Holds no database state of its own; every list is derived from flows returned by Repository, and
 * every action delegates to it.
 */
class DocsViewModel(application: Application) : AndroidViewModel(application) {

    // --- Состояние вкладки и сортировки ---
    private val _selectedTab = MutableStateFlow(0)
    val selectedTab: MutableStateFlow<Int> = _selectedTab
    private val _sortType = MutableStateFlow("По дате")
    val sortType: MutableStateFlow<String> = _sortType

    /**
     * Created with no replay and no buffer, so an event emitted while nothing collects is dropped
     * rather than delivered later.
     */
    internal val _scanEvents = MutableSharedFlow<ScanEvent>()
    val scanEvents: SharedFlow<ScanEvent> = _scanEvents.asSharedFlow()

    // --- DAO и Repository ---
    private val db = AppDb.getInstance(application)
    /**
     * Public so screens can reach repository calls not wrapped here; it is built from the
     * singleton database's DAO and the application context.
     */
    val repo = Repository(db.docsDao(), getApplication())

    /**
     * With SharingStarted.Lazily, each upstream starts at its first subscriber and keeps running
     * until viewModelScope ends; until the database emits, collectors see an empty list. allDocs
     * merges these three lists, drops archived documents and sorts by the dateIso string in
     * descending order, which matches chronological order only while the strings share one ISO
     * format.
     */
    val incomeDocs = repo.incomeDocs.stateIn(viewModelScope, SharingStarted.Lazily, emptyList())
    val returnDocs = repo.returnDocs.stateIn(viewModelScope, SharingStarted.Lazily, emptyList())
    val saleDocs = repo.saleDocs.stateIn(viewModelScope, SharingStarted.Lazily, emptyList())

    // ВСЕ документы (Все)
    val allDocs = combine(incomeDocs, returnDocs, saleDocs) { income, returns, sales ->
        (income + returns + sales).filter { !it.doc.archived }
            .sortedByDescending { it.doc.dateIso }
    }.stateIn(viewModelScope, SharingStarted.Lazily, emptyList())

    // Закрытые документы
    val closedDocs = allDocs.map { list -> list.filter { it.doc.closed } }.stateIn(viewModelScope, SharingStarted.Lazily, emptyList())

    // Архив (Сгруппирован по датам)
    val groupedArchivedDocs: StateFlow<List<ArchivedDocumentGroup>> = repo.observeArchivedDocs()
        .groupByArchiveDate()
        .stateIn(viewModelScope, SharingStarted.Lazily, emptyList())
    /**
     * Reads the same repository source as groupedArchivedDocs but keeps it flat, so
     * observeIsArchived can search it by document id.
     */
    val archivedDocs = repo.observeArchivedDocs()
        .stateIn(viewModelScope, SharingStarted.Lazily, emptyList())

    // Активные ПРИХОДЫ: не закрытые документы приходов
    val activeIncomeDocs = incomeDocs
        .map { list -> list.filter { !it.doc.archived && !it.doc.closed } }
        .stateIn(viewModelScope, SharingStarted.Lazily, emptyList())

    // Активные ВОЗВРАТЫ: не закрытые возвраты
    val activeReturnDocs = returnDocs
        .map { list -> list.filter { !it.doc.archived && !it.doc.closed } }
        .stateIn(viewModelScope, SharingStarted.Lazily, emptyList())

    // Активные ПРОДАЖИ: не закрытые продажи
    val activeSaleDocs = saleDocs
        .map { list -> list.filter { !it.doc.archived && !it.doc.closed } }
        .stateIn(viewModelScope, SharingStarted.Lazily, emptyList())

    // --- UI состояние и события ---
    internal val _uiState = MutableStateFlow<UiState>(UiState.Idle)
    val uiState = _uiState.asStateFlow()

    /**
     * The tab index has no range check here; callers choose which index maps to which list.
     */
    fun setTab(tab: Int) { _selectedTab.value = tab }
    fun setSort(sort: String) { _sortType.value = sort }
    /**
     * Each call builds a new StateFlow that starts as false and turns true once a document with
     * this id appears in archivedDocs; for example, after uploadAllDocuments archives a document
     * "A", observeIsArchived("A") emits true. It follows archivedDocs only while collected.
     */
    fun observeIsArchived(docId: String): StateFlow<Boolean> =
        archivedDocs
            .map { archived -> archived.any { it.doc.id == docId } }
            .stateIn(viewModelScope, SharingStarted.WhileSubscribed(), false)
    /**
     * Only this action moves the repository call onto Dispatchers.IO; the boolean result is turned
     * into a fixed success or error message.
     */
    fun testFtpConnection() {
        viewModelScope.launch {
            _uiState.value = UiState.Loading
            val ok = withContext(Dispatchers.IO) { testFtpConnectionResult() }

            if (ok) {
                _uiState.value = UiState.Success("Связь с FTP успешно установлена!")
            } else {
                _uiState.value = UiState.Error("Не удалось подключиться к FTP. Проверьте настройки.")
            }
        }
    }
    /**
     * Has the same effect as resetUiState.
     */
    fun resetState() {
        _uiState.value = UiState.Idle
    }
    /**
     * No Loading state is set before the call, so a previous message stays visible until the
     * result arrives.
     */
    fun handleSmartScan(
        docId: String,
        scannedCode: String,
        targetGtin: String?,
        alreadyScanned: List<String>,
        performInsert: Boolean = true
    ) {
        viewModelScope.launch {
            // Передаем параметр дальше в репозиторий
            SmartScanHandler(this@DocsViewModel, scannedCode, alreadyScanned, docId, performInsert, targetGtin ?: "").handle()
        }
    }
    /**
     * Проверяет, можно ли закрыть документ, и передаёт результат через UiState
     */
    fun checkCanCloseDocument(docId: String) {
        viewModelScope.launch {
            // Only checks whether the document can be closed; closing itself happens in
            // closeDocument or forceCloseDocument.
            val result = repo.canCloseDocument(docId)
            _uiState.value = if (result.ok) {
                UiState.Success(result.message)
            } else {
                UiState.Error(result.message)
            }
        }
    }
    /**
     * Синхронизация с FTP и опциональной очисткой
     * @param clearBefore передаётся в репозиторий: очищать ли документы перед загрузкой
     */
    fun syncWithOptionalClear(clearBefore: Boolean) {
        viewModelScope.launch {
            _uiState.value = UiState.Loading
            // Any exception from the repository becomes an Error state and is logged, so the
            // coroutine does not fail and uiState never stays at Loading.
            try {
                repo.syncFromFtpWithOptionalClear(clearBefore)
                _uiState.value = UiState.Success("Синхронизация завершена")
            } catch (e: Exception) {
                android.util.Log.e("SYNC_FTP", "Ошибка при синхронизации FTP", e)
                _uiState.value = UiState.Error("Ошибка синхронизации: ${e.message}")
            }
        }
    }
    /**
     * Выгружает все документы на FTP и архивирует выгруженные
     */
    fun uploadAllDocuments() {
        viewModelScope.launch {
            _uiState.value = UiState.Loading

            // Documents are archived only after the upload returns true; on false, nothing is
            // archived and the documents stay in the active lists for another attempt. If
            // archiving throws after a successful upload, the catch block still reports an upload
            // error.
            try {
                // 1. Отправляем все документы на FTP сервер
                val success = repo.uploadAllDocuments()

                // 2. Если выгрузка физически прошла успешно
                if (success) {
                    // Получаем количество архивированных документов
                    val archivedCount = repo.markUploadedDocsAsArchived()

                    android.util.Log.d("UPLOAD_DEBUG", "УСПЕШНО ВЫГРУЖЕНЫ ВСЕ ДОКУМЕНТЫ. АРХИВИРОВАНО: $archivedCount шт.")
                    // The count shown is the number of documents the repository archived, not the
                    // number it uploaded.
                    _uiState.value = UiState.Success("Все документы ($archivedCount шт.) успешно выгружены и архивированы!")
                } else {
                    android.util.Log.e("UPLOAD_DEBUG", "ОШИБКА ВЫГРУЗКИ ОБЪЕДИНЕННОГО ФАЙЛА")
                    _uiState.value = UiState.Error("Не удалось выгрузить документы. Проверьте подключение к FTP и настройки.")
                }
            } catch (e: Exception) {
                android.util.Log.e("UPLOAD_DEBUG", "Критическая ошибка выгрузки: ${e.message}", e)
                _uiState.value = UiState.Error("Ошибка выгрузки: ${e.message}")
            }
        }
    }
    /**
     * Выполняет синхронизацию документов с FTP сервера
     */
    fun syncNow() {
        // Handles errors the same way as syncWithOptionalClear but calls the repository's plain
        // sync, which has no clear flag.
        viewModelScope.launch {
            _uiState.value = UiState.Loading
            try {
                // Вызываем метод синхронизации из репозитория
                repo.syncFromFtp()

                // Если всё прошло успешно
                _uiState.value = UiState.Success("Синхронизация завершена")
            } catch (e: Exception) {
                // Логируем ошибку для отладки
                android.util.Log.e("SYNC_FTP", "Ошибка при синхронизации FTP", e)

                // Передаем сообщение об ошибке в UI
                _uiState.value = UiState.Error("Ошибка синхронизации: ${e.message}")
            }
        }
    }

    /**
     * Shows Loading while the repository removes the given mark codes from the document, then
     * shows the repository's message.
     */
    fun deleteMarks(docId: String, markCodes: List<String>) {
        viewModelScope.launch {
            _uiState.value = UiState.Loading
            val result = repo.deleteMarks(docId, markCodes)
            _uiState.value = if (result.ok) {
                UiState.Success(result.message)
            } else {
                UiState.Error(result.message)
            }
        }
    }

    /**
     * The scan event is emitted before uiState changes, so a collector can play feedback for the
     * scan before the message is shown; if nothing collects scanEvents, the event is lost and only
     * uiState changes.
     */
    fun addMarkToItem(docId: String, scannedCode: String) {
        viewModelScope.launch {
            val result = repo.processScannedCode(docId, scannedCode)
            if (!result.ok) {
                _scanEvents.emit(ScanEvent.Error)
                _uiState.value = UiState.Error(result.message)
            } else {
                _scanEvents.emit(ScanEvent.Success)
                _uiState.value = UiState.Success(result.message)
            }
        }
    }

    /**
     * On success the repository's message is replaced by a fixed text; on failure the repository's
     * message is shown.
     */
    fun forceCloseDocument(docId: String) {
        viewModelScope.launch {
            val result = repo.forceCloseDocument(docId)
            _uiState.value = if (result.ok) {
                UiState.Success("Документ принудительно закрыт.")
            } else {
                UiState.Error(result.message)
            }
        }
    }


    /**
     * Закрывает документ и передаёт результат через UiState
     */
    fun closeDocument(docId: String) {
        // Shows the repository's message both when the document closes and when it is refused.
        viewModelScope.launch {
            val result = repo.closeDocument(docId)
            _uiState.value = if (result.ok) {
                UiState.Success(result.message)
            } else {
                UiState.Error(result.message)
            }
        }
    }

    /**
     * Each call creates a new StateFlow that holds null until the repository emits, so null means
     * both "not loaded yet" and whatever null the repository emits for this id. The database is
     * queried only while the flow is collected.
     */
    fun observeDoc(id: String) =
        repo.observeDoc(id).stateIn(viewModelScope, SharingStarted.WhileSubscribed(), null)

    /**
     * Clears any Success or Error so the next action's result is not confused with a stale
     * message.
     */
    fun resetUiState() {
        _uiState.value = UiState.Idle
    }
}
