/*
 * Keeps the app's state as strings in the private preferences file app. That covers the base URL,
 * the file-list version and its JSON, the PIN and its expiry date, and two servers as Gson JSON.
 * Every read and write goes through get and put. Writing a null removes the key, so a later read
 * gives null.
 */
package com.app.rxgoldutil

import android.content.Context
import com.app.pro.R
import com.app.pro.model.Server
import com.app.rxgoldwebservice.response.OVPNFilesResponse
import com.google.gson.Gson

/**
 * The app's saved settings and state.
 */
object SharedPrefUtil {
    const val CONNECTED_SERVER = "connected_server"
    const val SELECTED_SERVER = "selected_server"
    private const val SELECTED_URL = "selected_url"
    private const val VERSION = "version"
    private const val FILES_RESPONSE = "files_response"
    private const val PIN = "pin"
    private const val EXPIRY_DATE = "expiry_date"
    private val gson = Gson()

    private fun prefs(context: Context) = context.getSharedPreferences("app", Context.MODE_PRIVATE)

    private fun get(context: Context, key: String): String? = prefs(context).getString(key, null)

    /**
     * apply updates the in-memory values at once and writes to disk in the background, so a read
     * right after sees the new value.
     */
    private fun put(context: Context, key: String, value: String?) =
        prefs(context).edit().putString(key, value).apply()

    /**
     * The base URL of the API, by default the first of the app's list.
     */
    fun getSelectedUrl(context: Context): String =
        get(context, SELECTED_URL) ?: context.resources.getStringArray(R.array.base_urls)[0]

    fun putSelectedUrl(context: Context, url: String) = put(context, SELECTED_URL, url)

    fun getVersion(context: Context): String? = get(context, VERSION)

    fun putVersion(context: Context, version: String?) = put(context, VERSION, version)

    /**
     * Null until a list has been saved; getServerList then yields no servers.
     */
    fun getFilesResponse(context: Context): OVPNFilesResponse? =
        get(context, FILES_RESPONSE)?.let { gson.fromJson(it, OVPNFilesResponse::class.java) }

    fun putFilesResponse(context: Context, response: OVPNFilesResponse) =
        put(context, FILES_RESPONSE, gson.toJson(response))

    fun getPin(context: Context): String? = get(context, PIN)

    fun putPin(context: Context, pin: String?) = put(context, PIN, pin)

    fun getExpiryDate(context: Context): String? = get(context, EXPIRY_DATE)

    fun putExpiryDate(context: Context, date: String?) = put(context, EXPIRY_DATE, date)

    /**
     * A saved server: key is CONNECTED_SERVER or SELECTED_SERVER.
     */
    fun getServer(context: Context, key: String): Server? =
        get(context, key)?.let { gson.fromJson(it, Server::class.java) }

    /**
     * A null server removes the key, which is how clearSelectedServer forgets the selection.
     * isConnected is stored along with the other fields.
     */
    fun putServer(context: Context, key: String, server: Server?) =
        put(context, key, server?.let { gson.toJson(it) })
}
