package com.garterex.marking.parser

/**
 * GS1 парсер для применки:
 * - DataMatrix: "0115097413392426211-1SEM<GS>240<GS>91EEJHQ=<GS>92..."
 * - Номер коробки (SSCC): "00" + 18 символов
 * - GTIN: "01" + 14-значный GTIN
 * - Serial: "21" + серийный номер (идет сразу после GTIN)
 * - GS (<GS>, 0x1D): разделитель полей переменной длины
 */
object Gs1Parser {
    private const val GS = '\u001D' // Group Separator

    data class Result(
        val gtin: String?,
        val serial: String?,
        val cryptoTail: String?,
        val sscc: String?,
        val raw: String,
    )

    fun parse(code: String): Result {
        val trimmed = code.trim().trimStart(0.toChar(), ' ')
        val rawClean = trimmed.trim()

        // 0) Пробуем определить SSCC (номер коробки, начинается с "00")
        if (rawClean.startsWith("00") && rawClean.length >= 20) {
            // SSCC: "00" + 18 цифр (всего 20 символов)
            val sscc = rawClean.substring(2, 20)
            return Result(null, null, null, sscc, code)
        }

        var gtin: String? = null
        var serial: String? = null
        var cryptoTail: String? = null

        // 1) GTIN: "01" + 14 digits (обычный формат без скобочек)
        var serialStartPos = 0
        if (rawClean.startsWith("01")) {
            if (rawClean.length >= 16) { // "01" + 14 = 16 символов минимум
                gtin = rawClean.substring(2, 16)
                serialStartPos = 16
            }
        }

        // 2) Serial: "21" идет сразу после GTIN, заканчивается GS (0x1D) или концом строки
        if (rawClean.startsWith("21", serialStartPos)) {
            val serialStart = serialStartPos + 2
            val gsPos = rawClean.indexOf(GS, serialStart)
            val serialEnd = if (gsPos != -1) gsPos else rawClean.length
            serial = rawClean.substring(serialStart, serialEnd).take(20)
            serialStartPos = serialEnd
        }

        // 3) Crypto-tail: после GS идут значения "91XXXX" и "92XXXX"
        val afterSerial = rawClean.substring(if (serialStartPos < rawClean.length && rawClean[serialStartPos] == GS) serialStartPos + 1 else serialStartPos)
        val parts = afterSerial.split(GS).filter { it.isNotBlank() }
        
        val p91 = parts.firstOrNull { it.startsWith("91") && it.length > 2 }
        val p92 = parts.firstOrNull { it.startsWith("92") && it.length > 2 }
        
        if (p91 != null && p92 != null) {
            cryptoTail = "91:${p91.substring(2)}, 92:${p92.substring(2)}"
        } else if (p92 != null) {
            cryptoTail = "92:${p92.substring(2)}"
        } else if (p91 != null) {
            cryptoTail = "91:${p91.substring(2)}"
        }

        // 4) Fallback: если не нашли, просто пытаемся вытащить хвост
        if (cryptoTail == null && afterSerial.length > 5 && gtin != null && serial != null) {
            cryptoTail = "RAW: ${afterSerial.take(20)}..."
        }

        // Нормализуем GTIN: дополняем нулями слева до 14 цифр
        val normalizedGtin = normalizeGtin(gtin)

        return Result(
            gtin = normalizedGtin,
            serial = serial,
            cryptoTail = cryptoTail,
            sscc = null,
            raw = code
        )
    }

    /**
     * Нормализация GTIN: дополняет нулями слева до 14 цифр
     */
    fun normalizeGtin(gtin: String?): String? {
        if (gtin.isNullOrBlank()) return null
        // Дополняем нулями слева до 14 цифр
        return gtin.padStart(14, '0').take(14)
    }
}
