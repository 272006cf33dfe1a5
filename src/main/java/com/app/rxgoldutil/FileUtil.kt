/*
 * Stores each downloaded config file in the cache directory's resources folder. getServerList
 * points servers at that folder, and deleteFiles wipes it.
 */
package com.app.rxgoldutil

import android.content.Context
import com.app.rxgoldwebservice.response.OVPNFileResponse
import okhttp3.ResponseBody
import java.io.File
import java.io.IOException

/**
 * The downloaded config files, kept in cacheDir/resources.
 */
object FileUtil {
    fun resourcesDir(context: Context) = File(context.cacheDir, "resources")

    /**
     * Writes the body to the file named by fileResponse; false when that fails.
     */
    fun writeResponseBodyToDisk(
        body: ResponseBody,
        fileResponse: OVPNFileResponse,
        context: Context
    ): Boolean = try {
        val dir = resourcesDir(context)
        // mkdirs recreates the folder after deleteFiles; its false result when the folder exists
        // is ignored.
        dir.mkdirs()
        // use closes the file even when copying throws.
        File(dir, fileResponse.fileName!!).outputStream().use { body.byteStream().copyTo(it) }
        true
    } catch (e: IOException) {
        e.printStackTrace()
        false
    }

    fun deleteFiles(context: Context) {
        resourcesDir(context).deleteRecursively()
    }
}
