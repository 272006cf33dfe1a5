/*
 * Shared UI state as LiveData, plus the PIN check and logout against the saved base URL. Answers
 * come back in Retrofit callbacks and are published with postValue, so observers get them on the
 * main thread. When a call never reaches a server, it moves the saved URL on and calls itself
 * again with a higher counter. Once every URL was tried, it posts the error to toastMessage
 * instead.
 */
package com.app.rxgoldcore

import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.app.pro.R
import com.app.pro.model.Server
import com.app.rxgoldutil.FileUtil
import com.app.rxgoldutil.SharedPrefUtil
import com.app.rxgoldwebservice.ApiClient
import com.app.rxgoldwebservice.response.PinExpiryResponse
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.disposables.Disposable
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.io.File

open class AppViewModel : ViewModel() {
    /**
     * Rx subscriptions handed in by callers. Clearing disposes all of them when the view model is
     * cleared, so they stop running for a finished screen.
     */
    private val disposables = CompositeDisposable()

    val showLoader = MutableLiveData<Boolean>()
    val showDownloadingLoader = MutableLiveData<Boolean>()
    val toastMessage = MutableLiveData<String>()
    val logoutSuccess = MutableLiveData<Boolean>()
    val expiryDate = MutableLiveData<String>()
    val isExpired = MutableLiveData<Boolean>()
    val selectedServer = MutableLiveData<Server>()

    fun addDisposable(disposable: Disposable) {
        disposables.add(disposable)
    }

    override fun onCleared() {
        disposables.clear()
    }

    /**
     * Moves the selected base URL on to the next one of the app's list, so that a retry reaches
     * another server.
     */
    fun setUpBaseUrl(context: Context) {
        val urls = context.resources.getStringArray(R.array.base_urls)
        // indexOf is -1 for a URL not in the list, so the first URL comes next. With two URLs and
        // the second selected, (1 + 1) % 2 = 0 wraps back to the first.
        val next = (urls.indexOf(SharedPrefUtil.getSelectedUrl(context)) + 1) % urls.size
        SharedPrefUtil.putSelectedUrl(context, urls[next])
    }

    // A failed call is made again at each other base URL; after the last one it is reported.
    private fun retry(context: Context, callCounter: Int, t: Throwable, call: (Int) -> Unit) {
        // callCounter is the number of the try that just failed, starting at 1. With two URLs, try
        // 1 fails, the URL moves on and try 2 runs. If try 2 fails too, 2 is not below 2, so the
        // message is posted and the URL has moved only once.
        if (callCounter < context.resources.getStringArray(R.array.base_urls).size) {
            setUpBaseUrl(context)
            call(callCounter + 1)
        } else {
            toastMessage.postValue(t.message)
        }
    }

    fun getSavedExpiryDate(context: Context): String? = SharedPrefUtil.getExpiryDate(context)

    /**
     * Asks the server about the PIN, the saved one when pin is null. A valid PIN is saved with
     * its expiry date; an expired or refused one, or none, sets isExpired.
     */
    fun checkPinExpiry(context: Context, pin: String?, callCounter: Int) {
        // A retry passes the original null again, so each try rereads the saved PIN.
        val checkedPin = pin ?: SharedPrefUtil.getPin(context)
        if (checkedPin.isNullOrEmpty()) {
            isExpired.postValue(true)
            return
        }
        ApiClient.getApiService(SharedPrefUtil.getSelectedUrl(context))
            ?.checkPinExpiry(checkedPin)
            ?.enqueue(object : Callback<PinExpiryResponse> {
                override fun onResponse(
                    call: Call<PinExpiryResponse>,
                    response: Response<PinExpiryResponse>
                ) {
                    // Retrofit gives no body for an error status such as 403, so a refused PIN
                    // arrives here as expired and is not retried. Only onFailure moves on to
                    // another URL.
                    val body = response.body()
                    if (body == null || body.expired) {
                        isExpired.postValue(true)
                        return
                    }
                    // Only an accepted PIN is saved, so a refused one never replaces the stored
                    // PIN.
                    SharedPrefUtil.putPin(context, checkedPin)
                    SharedPrefUtil.putExpiryDate(context, body.expiryDate)
                    expiryDate.postValue(body.expiryDate)
                    isExpired.postValue(false)
                }

                override fun onFailure(call: Call<PinExpiryResponse>, t: Throwable) {
                    retry(context, callCounter, t) { checkPinExpiry(context, pin, it) }
                }
            })
    }

    /**
     * Tells the server, then forgets the saved PIN and expiry date.
     */
    fun logout(context: Context, callCounter: Int) {
        ApiClient.getApiService(SharedPrefUtil.getSelectedUrl(context))
            ?.logout(SharedPrefUtil.getPin(context))
            ?.enqueue(object : Callback<ResponseBody> {
                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                    // Any answer, even an error status, logs out locally; writing null removes
                    // both keys.
                    SharedPrefUtil.putPin(context, null)
                    SharedPrefUtil.putExpiryDate(context, null)
                    logoutSuccess.postValue(true)
                }

                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    retry(context, callCounter, t) { logout(context, it) }
                }
            })
    }

    /**
     * One server per file of the saved file list, pointing at its downloaded config.
     */
    fun getServerList(context: Context): List<Server> =
        SharedPrefUtil.getFilesResponse(context)?.files.orEmpty().map {
            // No saved list gives no servers. Each ovpn path is the file's name inside
            // FileUtil.resourcesDir, where writeResponseBodyToDisk writes it.
            Server(
                it.country,
                it.flagUrl,
                File(FileUtil.resourcesDir(context), it.fileName.orEmpty()).path,
                it.userName,
                it.password
            )
        }

    fun saveConnectedServer(server: Server, context: Context) =
        SharedPrefUtil.putServer(context, SharedPrefUtil.CONNECTED_SERVER, server)

    fun getConnectedServer(context: Context): Server? =
        SharedPrefUtil.getServer(context, SharedPrefUtil.CONNECTED_SERVER)

    fun saveLastSelectedServerToSharedPref(context: Context, server: Server?) =
        SharedPrefUtil.putServer(context, SharedPrefUtil.SELECTED_SERVER, server)

    fun getSavedServer(context: Context): Server? =
        SharedPrefUtil.getServer(context, SharedPrefUtil.SELECTED_SERVER)

    /**
     * Only the selected server is removed; a connected server saved under its own key stays.
     */
    fun clearSelectedServer(context: Context) = saveLastSelectedServerToSharedPref(context, null)
}
