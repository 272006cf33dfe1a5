package com.app.rxgoldwebservice.response

/**
 * The server's file list; version changes whenever a file does.
 */
data class OVPNFilesResponse(
    val version: String? = null,
    val files: List<OVPNFileResponse>? = null
)
