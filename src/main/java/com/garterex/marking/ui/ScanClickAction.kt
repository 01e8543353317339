/*
 * Click handler that, only when canScan is true, passes the item's GTIN, its mark codes in list
 * order and its name to onScan.
 */
package com.garterex.marking.ui

import com.garterex.marking.data.ItemWithMarks

class ScanClickAction(
    private val canScan: Boolean,
    private val onScan: (String, List<String>, String) -> Unit,
    private val item: ItemWithMarks
) : () -> Unit {

    override fun invoke() {
        if (canScan) {
            val gtin = item.item.gtin
            val codes = item.marks.map { it.code }
            onScan(gtin, codes, item.item.name)
        }
    }
}
