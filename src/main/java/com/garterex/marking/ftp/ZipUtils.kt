/*
 * Builds a flat ZIP archive from files, storing each existing file as one entry under its bare
 * file name. The one-file overload wraps its file in a list and delegates. Errors are logged and
 * returned as false, never thrown.
 */
package com.garterex.marking.ftp

import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

private const val TAG = "ZipUtils"

/**
 * Утилиты для работы с ZIP архивами
 */
object ZipUtils {
    
    /**
     * Создать ZIP архив
     */
    fun createZipFile(files: List<File>, zipFile: File): Boolean {
        try {
            // The nested use blocks close the zip stream before the size is logged, so the logged
            // length is the finished archive.
            FileOutputStream(zipFile).use { fileOut ->
                ZipOutputStream(fileOut).use { zipOut ->
                    files.forEach { file ->
                        if (file.exists()) {
                            // Only the bare name is kept, so two same-named files from different
                            // folders make a duplicate entry; ZipOutputStream rejects it with an
                            // exception and the method returns false.
                            val zipEntry = ZipEntry(file.name)
                            zipOut.putNextEntry(zipEntry)
                            file.inputStream().use { input ->
                                input.copyTo(zipOut)
                            }
                            zipOut.closeEntry()
                            Log.d(TAG, "Добавлен файл в ZIP: ${file.name}")
                        }
                    }
                }
            }
            Log.d(TAG, "ZIP файл создан: ${zipFile.absolutePath}, размер: ${zipFile.length()}")
            return true
        } catch (e: Exception) {
            // A failure here can leave a partly written zipFile on disk.
            Log.e(TAG, "Ошибка создания ZIP файла: ${e.message}", e)
            return false
        }
    }
    
    /**
     * Создать ZIP архив из одного XML файла
     */
    fun createZipFile(xmlFile: File, zipFile: File): Boolean {
        return createZipFile(listOf(xmlFile), zipFile)
    }
}
