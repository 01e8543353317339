/*
 * Helpers shared by the tests: an embedded FTP server on 127.0.0.1 that the app's ftp_prefs point
 * at, the exchange file the office system sends, GS1 marking codes and DataMatrix pictures of them,
 * and waiting on the main looper (Robolectric's paused looper) for asynchronous results.
 */
package com.garterex.marking

import android.content.Context
import android.os.Looper
import androidx.lifecycle.ViewModelProvider
import com.garterex.marking.data.AppDb
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.datamatrix.DataMatrixWriter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import org.apache.ftpserver.FtpServer
import org.apache.ftpserver.FtpServerFactory
import org.apache.ftpserver.listener.ListenerFactory
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory
import org.apache.ftpserver.usermanager.impl.BaseUser
import org.apache.ftpserver.usermanager.impl.WritePermission
import org.robolectric.Shadows.shadowOf
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.ServerSocket
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.imageio.ImageIO

const val GTIN_MILK = "04600000000017"
const val GTIN_WATER_PACK = "04600000000031"
const val GTIN_BREAD = "04600000000048"
const val GTIN_JUICE = "04600000000055"

/** An FTP server on this machine with one user, whose home is a temporary folder. */
class TestFtpServer : AutoCloseable {
    val home: File = Files.createTempDirectory("ftp-home").toFile()
    val port: Int = ServerSocket(0).use { it.localPort }
    private val server: FtpServer

    init {
        val factory = FtpServerFactory()
        factory.addListener("default", ListenerFactory().apply {
            serverAddress = "127.0.0.1"
            port = this@TestFtpServer.port
        }.createListener())
        factory.userManager = PropertiesUserManagerFactory().createUserManager().apply {
            save(BaseUser().apply {
                name = "agent"
                password = "secret"
                homeDirectory = home.absolutePath
                authorities = listOf(WritePermission())
            })
        }
        server = factory.createServer()
        server.start()
    }

    fun put(name: String, bytes: ByteArray) = File(home, name).writeBytes(bytes)

    override fun close() = server.stop()
}

fun pointAppAt(context: Context, port: Int, password: String = "secret") {
    context.getSharedPreferences("ftp_prefs", Context.MODE_PRIVATE).edit()
        .putString("ftp_host", "127.0.0.1").putInt("ftp_port", port)
        .putString("ftp_user", "agent").putString("ftp_pass", password)
        .putInt("ftp_timeout", 5).putBoolean("ftp_passive", true)
        .commit()
}

fun zipOf(name: String, text: String): ByteArray {
    val out = ByteArrayOutputStream()
    ZipOutputStream(out).use { zip ->
        zip.putNextEntry(ZipEntry(name))
        zip.write(text.toByteArray(Charsets.UTF_8))
        zip.closeEntry()
    }
    return out.toByteArray()
}

fun line(n: Int, sku: String, name: String, gtin: String, qty: String, marked: Boolean = true) =
    """<Строка_ТЧ_Товаров НомерСтроки="$n" ID_Номенклатуры="$sku" Код_Номенклатуры="K$sku" Маркированная_Продукция="${if (marked) "Да" else "Нет"}" GTIN="$gtin" Наименование_Номенклатуры="$name" ЕдиницаИзмерения="шт" Коэффициент="1" Количество="$qty" Количество_Штук="$qty"/>"""

fun document(id: String, type: String, date: String, number: String, point: String, sum: String, vararg lines: String, status: String = "Новый") =
    """<Документ ID_Документа="$id" Тип_Документа="$type" Статус_Документа="$status" Дата_Документа="$date" Номер_Документа="$number" Наименование_Контрагента="$point" Сумма="$sum">${lines.joinToString("")}</Документ>"""

/** D1 a sale (milk x2, a water pack line of 12, unmarked bread "1 000"), D2 an income (juice), D3 a return (milk). */
val STANDARD_DOCS = listOf(
    document("D1", "Реализация", "05.03.2025 10:00:00", "R-1", "ООО Ромашка", "1 500,50",
        line(1, "SKU1", "Молоко", GTIN_MILK, "2"), line(2, "SKU2", "Вода (упаковка)", GTIN_WATER_PACK, "12"),
        line(3, "SKU3", "Хлеб", GTIN_BREAD, "1 000", marked = false)),
    document("D2", "Поступление", "2025-03-07", "P-7", "ИП Иванов", "300", line(1, "SKU4", "Сок", GTIN_JUICE, "1")),
    document("D3", "Возврат_От_Покупателя", "28.01.2025", "V-3", "ООО Вектор", "50", line(1, "SKU1", "Молоко", GTIN_MILK, "1"))
)

fun exchangeXml(docs: List<String> = STANDARD_DOCS, clear: Boolean = false): String {
    fun item(id: String, name: String, barcode: String, pack: String = "", ratio: String = "0", marked: Boolean = true) =
        """<Элемент_Номенклатуры ID_Номенклатуры="$id" Наименование_Номенклатуры="$name" Код_Номенклатуры="K$id" ШтрихКод="$barcode" GTIN_Штуки="${barcode.trimStart('0')}" GTIN_Групповой_Упаковки="$pack" Коэффициент_Групповой_Упаковки="$ratio" Маркированная_Продукция="${if (marked) "Да" else "Нет"}"/>"""
    return """<?xml version="1.0" encoding="UTF-8"?>
<Данные>
<Параметры Очищать_Содержимое_Приложения_Перед_Загрузкой="${if (clear) "Да" else "Нет"}"/>
<Справочники><Номенклатура>
${item("SKU1", "Молоко", GTIN_MILK)}
${item("SKU2", "Вода (упаковка)", GTIN_WATER_PACK, pack = GTIN_WATER_PACK.trimStart('0'), ratio = "6")}
${item("SKU3", "Хлеб", GTIN_BREAD, marked = false)}
${item("SKU4", "Сок", GTIN_JUICE)}
</Номенклатура></Справочники>
<Документы>
${docs.joinToString("\n")}
</Документы>
</Данные>"""
}

fun TestFtpServer.offer(xml: String = exchangeXml()) = put("FROM_1C.ZIP", zipOf("FROM_1C.XML", xml))

/** A GS1 marking code: GTIN, serial, then the crypto tail after GS separators. */
fun markCode(gtin: String, serial: String) = "01${gtin}21$serial\u001D91EE07\u001D92dGVzdA=="

/** A GS1 DataMatrix picture of the code (FNC1 first, GS as separators), dark on light unless inverted. */
fun dataMatrixPicture(code: String, file: File, inverted: Boolean = false, size: Int = 480): File {
    val matrix = DataMatrixWriter().encode(
        code, BarcodeFormat.DATA_MATRIX, 0, 0,
        mapOf(EncodeHintType.GS1_FORMAT to true, EncodeHintType.DATA_MATRIX_COMPACT to true)
    )
    val scale = size / 3 / matrix.width
    val offset = (size - matrix.width * scale) / 2
    val image = BufferedImage(size, size, BufferedImage.TYPE_INT_RGB)
    for (y in 0 until size) for (x in 0 until size) {
        val mx = (x - offset).floorDiv(scale)
        val my = (y - offset).floorDiv(scale)
        val dark = mx in 0 until matrix.width && my in 0 until matrix.height && matrix.get(mx, my)
        image.setRGB(x, y, if (dark != inverted) 0x000000 else 0xFFFFFF)
    }
    ImageIO.write(image, "png", file)
    return file
}

/** Runs the main looper until the condition holds. */
fun waitFor(timeoutMs: Long = 20_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "Timed out waiting" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(20)
    }
}

/** Collects the flow on the main thread until a value passes. */
fun <T> Flow<T>.awaitValue(predicate: (T) -> Boolean): T {
    var last: Any? = NONE
    val job = CoroutineScope(Dispatchers.Main.immediate).launch { collect { last = it } }
    try {
        @Suppress("UNCHECKED_CAST")
        waitFor { last !== NONE && predicate(last as T) }
        @Suppress("UNCHECKED_CAST")
        return last as T
    } finally {
        job.cancel()
    }
}

private val NONE = Any()

/**
 * Robolectric gives each test a new Application, while the database and the view-model factory
 * keep the first one for the process: drop both, so the next test's application gets its own.
 * The old database stays open for work of the ended test that may still be running.
 */
fun resetProcessState() {
    AppDb::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
        .apply { isAccessible = true }.set(null, null)
}
