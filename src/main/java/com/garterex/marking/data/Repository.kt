/*
 * Declares file-private constants; SEVEN_DAYS_MILLIS is 7×24×60×60×1000 = 604,800,000
 * milliseconds.
 */
package com.garterex.marking.data

// ASCII group separator character
private const val GS = '\u001D'

private const val SEVEN_DAYS_MILLIS = 7L * 24 * 60 * 60 * 1000
