/*
 * Declares the contract for fetching the OVPN file list and downloading one listed file, both as
 * RxJava Singles built against a caller-supplied base URL.
 */
package com.app.rxgoldrepository

import android.content.Context

import com.app.rxgoldwebservice.response.OVPNFileResponse
import com.app.rxgoldwebservice.response.OVPNFilesResponse

import io.reactivex.Single

import okhttp3.ResponseBody

interface FileRepository {
    fun getOVPNFiles(baseUrl: String?): Single<OVPNFilesResponse>

    fun downloadFile(
        baseUrl: String?,
        fileResponse: OVPNFileResponse,
        context: Context
    ): Single<ResponseBody>
}
