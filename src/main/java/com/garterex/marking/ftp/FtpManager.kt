/*
 * Wraps Apache Commons Net FTPClient in blocking and coroutine helpers for uploading, listing,
 * checking and downloading files, with the server settings read from the "ftp_prefs"
 * SharedPreferences. Each public call goes through withFtp, which opens a fresh connection, logs
 * in, switches to binary mode, chooses passive or active mode and moves into the agent directory,
 * runs one block, then logs out and disconnects. No connection is shared between calls. The upload
 * helpers retry the whole connect-and-store cycle with growing pauses; download matches the file
 * name without regard to case and compares sizes afterwards.
 */
package com.garterex.marking.ftp

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.apache.commons.net.ftp.FTP
import org.apache.commons.net.ftp.FTPClient

private const val TAG = "FtpManager"
private const val KEY_HOST = "ftp_host"
private const val KEY_PORT = "ftp_port"
private const val KEY_USERNAME = "ftp_user"
private const val KEY_PASSWORD = "ftp_pass"
private const val KEY_PASSIVE = "ftp_passive"
private const val KEY_TIMEOUT = "ftp_timeout"
private const val KEY_AGENT_DIR = "ftp_agent_dir"

object FtpManager {
    /**
     * Settings are re-read on every call, so a preference change applies to the next operation.
     * Any exception, including one thrown inside block, is rethrown wrapped with an "FTP ошибка"
     * prefix.
     */
    private fun <T> withFtp(context: Context, block: (FTPClient) -> T): T {
        val prefs = context.getSharedPreferences("ftp_prefs", Context.MODE_PRIVATE)
        val host = prefs.getString(KEY_HOST, "") ?: ""
        val port = prefs.getInt(KEY_PORT, 21)
        val user = prefs.getString(KEY_USERNAME, "") ?: ""
        val pass = prefs.getString(KEY_PASSWORD, "") ?: ""
        // The stored value is in seconds: the default 45 becomes 45000 ms, used for both the
        // connect and the socket read timeouts.
        val timeout = prefs.getInt(KEY_TIMEOUT, 45) * 1000 // 45 секунд по умолчанию
        val passive = prefs.getBoolean(KEY_PASSIVE, true)
        val agentDir = prefs.getString(KEY_AGENT_DIR, "") ?: ""

        val client = FTPClient()
        try {
            // Настройка таймаутов
            client.setConnectTimeout(timeout)
            client.connect(host, port)
            if (!client.isConnected) throw Exception("Не удалось подключиться к FTP-серверу $host:$port")
            // The socket timeout is set only after connect because it applies to the socket that
            // connect opens.
            client.soTimeout = timeout

            if (!client.login(user, pass)) throw Exception("FTP: неверный логин или пароль")
            client.setFileType(FTP.BINARY_FILE_TYPE)

            // Настройка режима (пассивный/активный)
            if (passive) {
                client.enterLocalPassiveMode()
            } else {
                client.enterLocalActiveMode()
            }

            // A blank agent directory leaves the session in the server's login directory, which is
            // also where download looks for files.
            if (agentDir.isNotBlank()) {
                client.changeWorkingDirectory(agentDir)
            }

            return block(client)
        } catch (e: Exception) {
            throw Exception("FTP ошибка: ${e.message}", e)
        } finally {
            // Logout and disconnect errors are swallowed so that cleanup cannot replace the result
            // or exception of block.
            try {
                if (client.isConnected) {
                    client.logout()
                    client.disconnect()
                }
            } catch (_: Exception) {}
        }
    }

    fun getAgentDir(context: Context): String {
        val prefs = context.getSharedPreferences("ftp_prefs", Context.MODE_PRIVATE)
        return prefs.getString(KEY_AGENT_DIR, "") ?: ""
    }

    suspend fun upload(context: Context, localFile: File, remotePath: String, maxRetries: Int = 3): Boolean {
        return withContext(Dispatchers.IO) {
            var lastException: Exception? = null
            // Each attempt opens its own connection through withFtp; the first success leaves the
            // coroutine at once through the labelled return.
            repeat(maxRetries) { attempt ->
                try {
                    return@withContext withFtp(context) { client ->
                        FileInputStream(localFile).use { fis ->
                            if (!client.storeFile(remotePath, fis)) {
                                throw Exception("Ошибка выгрузки $remotePath (код: ${client.replyCode}, сообщение: ${client.replyString})")
                            }
                            Log.d(TAG, "Файл успешно загружен: $remotePath (попытка ${attempt + 1})")
                            true
                        }
                    }
                } catch (e: Exception) {
                    lastException = e
                    Log.w(TAG, "Попытка ${attempt + 1} не удалась: ${e.message}")
                    if (attempt < maxRetries - 1) {
                        // With the default of 3 attempts the pauses are 2 s after the first
                        // failure and 4 s after the second; there is no pause after the last one.
                        delay((attempt + 1) * 2000L) // Увеличиваем задержку с каждой попыткой
                    }
                }
            }
            // After all attempts fail, the last wrapped exception is rethrown; with maxRetries of
            // 0 no attempt runs and the fallback exception is thrown.
            throw lastException ?: Exception("Не удалось выгрузить файл после $maxRetries попыток")
        }
    }

    /**
     * This runs on the caller's thread, not on Dispatchers.IO. A null listing from the server
     * becomes an empty list, and only bare names are returned.
     */
    fun listFiles(context: Context, path: String = ""): List<String> {
        return withFtp(context) { client ->
            client.listFiles(path)?.map { it.name } ?: emptyList()
        }
    }

    // Безопасная загрузка ZIP файлов
    suspend fun uploadZip(context: Context, localFile: File, remotePath: String, maxRetries: Int = 3): Boolean {
        // Same retry cycle as upload, but the pauses are 3 s and then 6 s with the default of 3
        // attempts, and failure ends in false rather than a thrown exception.
        return withContext(Dispatchers.IO) {
            var lastException: Exception? = null
            repeat(maxRetries) { attempt ->
                try {
                    Log.d(TAG, "ZIP_UN Попытка загрузки ZIP ${remotePath} (попытка ${attempt+1}/$maxRetries)")

                    return@withContext withFtp(context) { client ->
                        FileInputStream(localFile).use { fis ->
                            if (!client.storeFile(remotePath, fis)) {
                                throw Exception("Ошибка выгрузки ZIP $remotePath (код: ${client.replyCode}, сообщение: ${client.replyString})")
                            }
                            Log.d(TAG, "ZIP_UN ZIP файл успешно загружен: $remotePath (попытка ${attempt + 1})")
                            true
                        }
                    }
                } catch (e: Exception) {
                    lastException = e
                    Log.w(TAG, "Попытка ${attempt + 1} не удалась: ${e.message}")
                    if (attempt < maxRetries - 1) {
                        val delayTime = (attempt + 1) * 3000L
                        Log.d(TAG, "Повтор через ${delayTime}ms...")
                        delay(delayTime)
                    }
                }
            }
            Log.e(TAG, "ZIP_UN Не удалось загрузить ZIP файл после $maxRetries попыток: ${lastException?.message}")
            false
        }
    }

    // Вспомогательный метод для проверки доступности FTP
    fun testConnection(context: Context): Boolean {
        return try {
            // The boolean from the NOOP reply is not used, so true means only that connect, login
            // and the NOOP ran without throwing.
            withFtp(context) { client ->
                // Простая проверка - пытаемся отправить NOOP
                client.sendNoOp()
            }
            true
        } catch (e: Exception) {
            Log.e(TAG, "Ошибка проверки связи: ${e.message}")
            false
        }
    }

    /**
     * The lookup lists the working directory (the agent directory when one is set), so remotePath
     * is compared with bare file names there.
     */
    fun download(context: Context, remotePath: String, localFile: File) {
        withFtp(context) { client ->
            // Получаем список файлов в текущей директории
            val files = client.listFiles()
            if (files.isNullOrEmpty()) {
                throw Exception("FTP: директория пуста или недоступна")
            }
            // Ищем файл по имени (без учёта регистра)
            val fileToDownload = files.find { it.name.equals(remotePath, ignoreCase = true) }
            // A match is found regardless of case: asking for "report.zip" finds "REPORT.ZIP", and
            // the server's spelling is then used for the retrieval.
            if (fileToDownload == null) {
                throw Exception("Файл $remotePath не найден на FTP (без учета регистра)")
            }
            Log.d(TAG, "Найден файл на сервере: ${fileToDownload.name}")

            // Получаем размер файла на сервере
            val serverFileSize = fileToDownload.size
            Log.d(TAG, "Серверный размер файла ${fileToDownload.name}: $serverFileSize байт")

            // Скачиваем файл по найденному имени
            FileOutputStream(localFile).use { fos ->
                if (!client.retrieveFile(fileToDownload.name, fos)) {
                    throw Exception("Ошибка загрузки ${fileToDownload.name} (код: ${client.replyCode}, сообщение: ${client.replyString})")
                }
            }

            // Проверяем размер скачанного файла
            val localFileSize = localFile.length()
            Log.d(TAG, "Локальный размер файла ${localFile.name}: $localFileSize байт")

            // Проверяем соответствие размеров
            if (serverFileSize > 0 && localFileSize != serverFileSize) {
                // For example, server=2048 and local=2000 throws here; the partly written local
                // file stays on disk.
                throw Exception("Размер скачанного файла не совпадает с серверным! (сервер=$serverFileSize, локально=$localFileSize)")
            }
        }
    }
}
