/*
 * Describes the screen's current state: idle, loading, or finished with an error or a success
 * message.
 */
package com.garterex.marking.data

// --- СОСТОЯНИЯ ИНТЕРФЕЙСА ---
sealed class UiState {
    object Idle : UiState()
    object Loading : UiState()
    data class Error(val message: String) : UiState()
    data class Success(val message: String) : UiState()
}
