package com.app.pro.model

/**
 * A VPN server of the list: ovpn is the path of its downloaded config file.
 */
data class Server(
    val country: String?,
    val flagUrl: String?,
    val ovpn: String?,
    val ovpnUserName: String?,
    val ovpnUserPassword: String?,
    var isConnected: Boolean = false
)
