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

object FtpManager {
    private fun <T> withFtp(context: Context, block: (FTPClient) -> T): T {
        val prefs = context.getSharedPreferences("ftp_prefs", Context.MODE_PRIVATE)
        val host = prefs.getString("ftp_host", "") ?: ""
        val port = prefs.getInt("ftp_port", 21)
        val user = prefs.getString("ftp_user", "") ?: ""
        val pass = prefs.getString("ftp_pass", "") ?: ""
        val timeout = prefs.getInt("ftp_timeout", 45) * 1000 // 45 секунд по умолчанию
        val passive = prefs.getBoolean("ftp_passive", true)
        val agentDir = prefs.getString("ftp_agent_dir", "") ?: ""

        val client = FTPClient()
        try {
            // Настройка таймаутов
            client.setConnectTimeout(timeout)
            client.connect(host, port)
            if (!client.isConnected) throw Exception("Не удалось подключиться к FTP-серверу $host:$port")
            client.soTimeout = timeout

            if (!client.login(user, pass)) throw Exception("FTP: неверный логин или пароль")
            client.setFileType(FTP.BINARY_FILE_TYPE)

            // Настройка режима (пассивный/активный)
            if (passive) {
                client.enterLocalPassiveMode()
            } else {
                client.enterLocalActiveMode()
            }

            if (agentDir.isNotBlank()) {
                client.changeWorkingDirectory(agentDir)
            }

            return block(client)
        } catch (e: Exception) {
            throw Exception("FTP ошибка: ${e.message}", e)
        } finally {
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
        return prefs.getString("ftp_agent_dir", "") ?: ""
    }

    suspend fun upload(context: Context, localFile: File, remotePath: String, maxRetries: Int = 3): Boolean {
        return withContext(Dispatchers.IO) {
            var lastException: Exception? = null
            repeat(maxRetries) { attempt ->
                try {
                    return@withContext withFtp(context) { client ->
                        FileInputStream(localFile).use { fis ->
                            if (!client.storeFile(remotePath, fis)) {
                                throw Exception("Ошибка выгрузки $remotePath (код: ${client.replyCode}, сообщение: ${client.replyString})")
                            }
                            Log.d("FtpManager", "Файл успешно загружен: $remotePath (попытка ${attempt + 1})")
                            true
                        }
                    }
                } catch (e: Exception) {
                    lastException = e
                    Log.w("FtpManager", "Попытка ${attempt + 1} не удалась: ${e.message}")
                    if (attempt < maxRetries - 1) {
                        delay((attempt + 1) * 2000L) // Увеличиваем задержку с каждой попыткой
                    }
                }
            }
            throw lastException ?: Exception("Не удалось выгрузить файл после $maxRetries попыток")
        }
    }

    fun listFiles(context: Context, path: String = ""): List<String> {
        return withFtp(context) { client ->
            client.listFiles(path)?.map { it.name } ?: emptyList()
        }
    }

    // Безопасная загрузка ZIP файлов
    suspend fun uploadZip(context: Context, localFile: File, remotePath: String, maxRetries: Int = 3): Boolean {
        return withContext(Dispatchers.IO) {
            var lastException: Exception? = null
            repeat(maxRetries) { attempt ->
                try {
                    Log.d("FtpManager", "ZIP_UN Попытка загрузки ZIP ${remotePath} (попытка ${attempt+1}/$maxRetries)")

                    return@withContext withFtp(context) { client ->
                        FileInputStream(localFile).use { fis ->
                            if (!client.storeFile(remotePath, fis)) {
                                throw Exception("Ошибка выгрузки ZIP $remotePath (код: ${client.replyCode}, сообщение: ${client.replyString})")
                            }
                            Log.d("FtpManager", "ZIP_UN ZIP файл успешно загружен: $remotePath (попытка ${attempt + 1})")
                            true
                        }
                    }
                } catch (e: Exception) {
                    lastException = e
                    Log.w("FtpManager", "Попытка ${attempt + 1} не удалась: ${e.message}")
                    if (attempt < maxRetries - 1) {
                        val delayTime = (attempt + 1) * 3000L
                        Log.d("FtpManager", "Повтор через ${delayTime}ms...")
                        delay(delayTime)
                    }
                }
            }
            Log.e("FtpManager", "ZIP_UN Не удалось загрузить ZIP файл после $maxRetries попыток: ${lastException?.message}")
            false
        }
    }

    // Вспомогательный метод для проверки доступности FTP
    fun testConnection(context: Context): Boolean {
        return try {
            withFtp(context) { client ->
                // Простая проверка - пытаемся отправить NOOP
                client.sendNoOp()
            }
            true
        } catch (e: Exception) {
            Log.e("FtpManager", "Ошибка проверки связи: ${e.message}")
            false
        }
    }

    fun download(context: Context, remotePath: String, localFile: File) {
        withFtp(context) { client ->
            // Получаем список файлов в текущей директории
            val files = client.listFiles()
            if (files.isNullOrEmpty()) {
                throw Exception("FTP: директория пуста или недоступна")
            }
            // Ищем файл по имени (без учёта регистра)
            val fileToDownload = files.find { it.name.equals(remotePath, ignoreCase = true) }
            if (fileToDownload == null) {
                throw Exception("Файл $remotePath не найден на FTP (без учета регистра)")
            }
            Log.d("FtpManager", "Найден файл на сервере: ${fileToDownload.name}")

            // Получаем размер файла на сервере
            val serverFileSize = fileToDownload.size
            Log.d("FtpManager", "Серверный размер файла ${fileToDownload.name}: $serverFileSize байт")

            // Скачиваем файл по найденному имени
            FileOutputStream(localFile).use { fos ->
                if (!client.retrieveFile(fileToDownload.name, fos)) {
                    throw Exception("Ошибка загрузки ${fileToDownload.name} (код: ${client.replyCode}, сообщение: ${client.replyString})")
                }
            }

            // Проверяем размер скачанного файла
            val localFileSize = localFile.length()
            Log.d("FtpManager", "Локальный размер файла ${localFile.name}: $localFileSize байт")

            // Проверяем соответствие размеров
            if (serverFileSize > 0 && localFileSize != serverFileSize) {
                throw Exception("Размер скачанного файла не совпадает с серверным! (сервер=$serverFileSize, локально=$localFileSize)")
            }
        }
    }
}
