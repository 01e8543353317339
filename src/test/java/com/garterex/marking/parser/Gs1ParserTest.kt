/*
 * Checks Gs1Parser on GS1 element strings, where AI 01 gives the 14-digit GTIN, 21 the serial, 00
 * the SSCC, and the 91 and 92 groups the cryptoTail. The GS character ends variable-length fields.
 * normalizeGtin left-pads with zeros to 14 digits, so 10 digits gain 4 zeros, and it gives null
 * for blank input.
 */
package com.garterex.marking.parser

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class Gs1ParserTest {
    private val gs = '\u001D'

    @Test
    fun markingCodeGivesGtinSerialAndTail() {
        val result = Gs1Parser.parse("${gs}010460000000001721ABC-123${gs}91EE07${gs}92dGVzdA==")
        assertEquals("04600000000017", result.gtin)
        assertEquals("ABC-123", result.serial)
        assertEquals("91:EE07, 92:dGVzdA==", result.cryptoTail)
        assertNull(result.sscc)

        assertEquals("92:xyz", Gs1Parser.parse("010460000000001721S${gs}92xyz").cryptoTail)
        // A serial runs to the end without GS and keeps at most 20 characters.
        assertEquals("12345678901234567890", Gs1Parser.parse("01046000000000172112345678901234567890XYZ").serial)
    }

    @Test
    fun boxCodeAndShortOrMissingGtin() {
        val box = Gs1Parser.parse("00123456789012345678")
        assertEquals("123456789012345678", box.sscc)
        assertNull(box.gtin)

        // Fewer than 14 digits after 01 yields no GTIN.
        assertNull(Gs1Parser.parse("0112345").gtin)
        assertNull(Gs1Parser.parse("hello").gtin)
        assertEquals("00004600000017", Gs1Parser.normalizeGtin("4600000017"))
        assertEquals("04600000000017", Gs1Parser.normalizeGtin("04600000000017"))
        assertNull(Gs1Parser.normalizeGtin(" "))
    }
}
