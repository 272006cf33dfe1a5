/*
 * Adapts Retrofit's callback-based calls from ApiClient into RxJava Singles. Each Single.create
 * block enqueues one call per subscription. It emits the parsed body on success, or an error for a
 * transport failure or a response without a body. The download path also hands the received body
 * to FileUtil for writing to disk before reporting success, so subscribers learn of completion
 * only after that write call returns.
 */
package com.app.rxgoldrepository

import android.content.Context

import com.app.rxgoldutil.FileUtil
import com.app.rxgoldwebservice.ApiClient
import com.app.rxgoldwebservice.response.OVPNFileResponse
import com.app.rxgoldwebservice.response.OVPNFilesResponse

import io.reactivex.Single
import io.reactivex.SingleEmitter

import okhttp3.ResponseBody

import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response

class FileRepositoryImpl : FileRepository {

    override fun getOVPNFiles(baseUrl: String?): Single<OVPNFilesResponse> {
        // Nothing is requested until subscription, and each new subscriber triggers a fresh
        // request.
        return Single.create { emitter: SingleEmitter<OVPNFilesResponse> ->
            ApiClient.getApiService(baseUrl)?.getFiles()?.enqueue(object :
                Callback<OVPNFilesResponse> {
                override fun onFailure(call: Call<OVPNFilesResponse>?, t: Throwable) {
                    // tryOnError drops an error that arrives after the subscriber has disposed,
                    // instead of sending it to the global RxJava error handler.
                    emitter.tryOnError(t)
                }

                override fun onResponse(
                    call: Call<OVPNFilesResponse>?,
                    response: Response<OVPNFilesResponse>?
                ) {
                    val body = response?.body()
                    // Retrofit gives a null body for non-2xx responses, so those surface as an
                    // HttpException instead of a success.
                    if (body != null) {
                        emitter.onSuccess(body)
                    } else emitter.tryOnError(HttpException(response))
                }
            })
        }
    }

    override fun downloadFile(
        baseUrl: String?,
        fileResponse: OVPNFileResponse,
        context: Context
    ): Single<ResponseBody> {
        return Single.create { emitter: SingleEmitter<ResponseBody> ->
            ApiClient.getApiService(baseUrl)
                ?.downloadFile(fileResponse.downloadUrl)
                ?.enqueue(object : Callback<ResponseBody> {
                    override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                        emitter.tryOnError(t)
                    }

                    override fun onResponse(
                        call: Call<ResponseBody>,
                        response: Response<ResponseBody>
                    ) {
                        val body = response.body()
                        if (body != null) {
                            FileUtil.writeResponseBodyToDisk(body, fileResponse, context)
                            emitter.onSuccess(body)
                        } else emitter.tryOnError(HttpException(response))
                    }
                })
        }
    }
}
