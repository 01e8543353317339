/*
 * Holds a check's pass flag and message; by default the result is not a pack and adds one.
 */
package com.garterex.marking.data

data class ValidationResult(
    val ok: Boolean,
    val message: String,
    val isPack: Boolean = false,
    val addsQuantity: Int = 1
)
