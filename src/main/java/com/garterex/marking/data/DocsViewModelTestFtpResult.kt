/*
 * Runs the FTP connection check with the view model's application.
 */
package com.garterex.marking.data

import com.garterex.marking.ftp.FtpManager

suspend fun DocsViewModel.testFtpConnectionResult() = FtpManager.testConnection(getApplication())
