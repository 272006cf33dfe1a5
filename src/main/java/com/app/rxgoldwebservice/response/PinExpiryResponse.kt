/*
 * An answer without expired keeps the default true, so it counts as expired.
 */
package com.app.rxgoldwebservice.response

data class PinExpiryResponse(
    val expiryDate: String? = null,
    val expired: Boolean = true
)
