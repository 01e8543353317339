package com.garterex.marking.ftp

private const val TAG = "FtpManager"
private const val KEY_HOST = "ftp_host"
private const val KEY_PORT = "ftp_port"
private const val KEY_USERNAME = "ftp_user"
private const val KEY_PASSWORD = "ftp_pass"
private const val KEY_PASSIVE = "ftp_passive"
private const val KEY_TIMEOUT = "ftp_timeout"
private const val KEY_AGENT_DIR = "ftp_agent_dir"
