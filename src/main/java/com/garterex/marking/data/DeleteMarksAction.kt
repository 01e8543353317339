/*
 * Deletes a batch of marks by code through the repository DAO and reports the outcome as a
 * ValidationResult rather than throwing.
 */
package com.garterex.marking.data

import android.util.Log

class DeleteMarksAction(
    private val markCodes: List<String>,
    private val docId: String,
    private val repository: Repository
) {
    suspend fun run(): ValidationResult {
        // An empty selection fails at once, before the DAO is called.
        if(markCodes.isEmpty()) {
            return ValidationResult(false, "Не выбрано ни одной марки для удаления.")
        }
        // Any DAO exception is logged and returned as a failure carrying its message.
        try {
            Log.d("REPO_DELETE", "Удаление ${markCodes.size} марок из документа $docId...")
            val deletedCount = repository.dao.deleteMarks(markCodes)
            // A shortfall still counts as success; for example, 5 codes with 3 deleted gives true
            // with "3 из 5".
            return if(deletedCount == markCodes.size) {
                Log.i("REPO_DELETE", "Успешно удалено $deletedCount марок.")
                ValidationResult(true, "Успешно удалено $deletedCount марок.")
            } else {
                Log.w("REPO_DELETE", "Удалено $deletedCount марок, но ожидалось ${markCodes.size}. Возможно, некоторые марки уже были удалены.")
                ValidationResult(true, "Удалено $deletedCount из ${markCodes.size} выбранных марок. (Возможно, остальные марки уже были удалены).")
            }
        } catch(e: Exception) {
            Log.e("REPO_DELETE", "Критическая ошибка при массовом удалении марок: ${e.message}", e)
            return ValidationResult(false, "Ошибка удаления марок: ${e.message}")
        }
    }
}
