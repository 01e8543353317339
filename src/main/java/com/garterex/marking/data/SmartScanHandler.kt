/*
 * Handles one scanned marking code for a document. It first rejects duplicates, then asks the
 * repository to process the code, and stops early with an error state and event if either step
 * fails. Otherwise it parses the code as GS1 and compares its GTIN with the target. It then writes
 * the resulting message into the view model's UI state and emits a matching scan event.
 */
package com.garterex.marking.data

import com.garterex.marking.parser.Gs1Parser

internal class SmartScanHandler(
    private val viewModel: DocsViewModel,
    private val scannedCode: String,
    private val alreadyScanned: List<String>,
    private val docId: String,
    private val performInsert: Boolean,
    private val targetGtin: String
) {
    
    suspend fun handle() {
        val cleanCode = scannedCode.trim()
        
        // Both sides are trimmed, so "ABC " already in the list blocks a scan of " ABC", and
        // duplicates never reach the repository.
        val exists = alreadyScanned.any { it.trim() == cleanCode }
        if (exists) {
            viewModel._uiState.value = UiState.Error("Status: Warning Внимание: Код уже добавлен!")
            viewModel._scanEvents.emit(ScanEvent.Error)
            return
        }

        val res = viewModel.repo.processScanSmart(docId, scannedCode, performInsert)
        
        if (!res.ok) {
            viewModel._uiState.value = UiState.Error("Status: Warning ${res.message}")
            viewModel._scanEvents.emit(ScanEvent.Error)
            return
        }

        var displayMessage: String
        var gtinMatches = true

        try {
            val parsed = Gs1Parser.parse(scannedCode)
            val currentGtin = parsed.gtin
            val targetGtinNormalized = Gs1Parser.normalizeGtin(targetGtin)
            
            // If the target normalizes to null, any code passes; otherwise the parsed GTIN must
            // exist and equal it.
            gtinMatches = (targetGtinNormalized == null || (currentGtin != null && currentGtin == targetGtinNormalized))
            
            // A pack result counts as OK even when the GTINs differ, so the status line shows the
            // match text.
            val isEffectivelyOk = gtinMatches || res.isPack
            
            if (currentGtin != null && parsed.serial != null) {
                val statusText = if (isEffectivelyOk) "Status: Check GTIN совпадает" else "Status: Warning GTIN не совпадает!"
                val packInfo = if (res.isPack && performInsert) "\nДобавлено как упаковка: ${res.addsQuantity} шт." 
                               else if (res.isPack && !performInsert) "\nВалидно как упаковка: ${res.addsQuantity} шт."
                               else ""
                displayMessage = "Код маркировки\nGTIN: ${parsed.gtin}\nSN: ${parsed.serial}\n$statusText$packInfo"
                
            } else if (currentGtin != null) {
                val statusText = if (isEffectivelyOk) "Status: Check GTIN совпадает" else "Status: Warning GTIN не совпадает!"
                val packInfo = if (res.isPack && performInsert) "\nДобавлено как упаковка: ${res.addsQuantity} шт." 
                               else if (res.isPack && !performInsert) "\nВалидно как упаковка: ${res.addsQuantity} шт."
                               else ""
                displayMessage = "GS1 код (GTIN: ${parsed.gtin})\n$statusText$packInfo"
            } else {
                displayMessage = res.message
            }
        } catch (e: Exception) {
            displayMessage = res.message + " (Не удалось распарсить код)"
        }

        viewModel._uiState.value = UiState.Success(displayMessage)
        
        // A Success event is emitted only when the message contains "Check", as the matched-GTIN
        // status line does. Repository or parse-failure fallback messages go out as an Error event
        // unless they happen to contain that word.
        if (displayMessage.contains("Check")) {
            viewModel._scanEvents.emit(ScanEvent.Success)
        } else {
            viewModel._scanEvents.emit(ScanEvent.Error)
        }
    }
}
