package com.app.rxgoldwebservice.response

/**
 * One server of the list: its config file and the VPN user name and password.
 */
data class OVPNFileResponse(
    val country: String? = null,
    val fileName: String? = null,
    val downloadUrl: String? = null,
    val flagUrl: String? = null,
    val userName: String? = null,
    val password: String? = null
)
