/*
 * Shared no-op callback for any place that requires a () -> Unit.
 */
package com.garterex.marking.ui

/**
 * Действие, которое ничего не делает.
 */
internal object MainMenuScreenEmptyAction : () -> Unit {
    override fun invoke() {}
}
