/*
 * Sealed scan outcome with two stateless singletons, so a when over it can be exhaustive.
 */
package com.garterex.marking.data

sealed class ScanEvent {
    object Success : ScanEvent()
    object Error : ScanEvent()
}
