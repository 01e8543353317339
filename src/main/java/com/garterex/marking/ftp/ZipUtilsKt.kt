package com.garterex.marking.ftp

private const val TAG = "ZipUtils"
