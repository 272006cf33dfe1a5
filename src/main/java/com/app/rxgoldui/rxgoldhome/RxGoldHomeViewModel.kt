/*
 * Fetches the server's file list and, when needed, downloads every listed file through
 * fileRepository, reporting progress, errors and completion to the UI through LiveData. There are
 * two entry points. checkVersionStatus uses a Retrofit callback and downloads only when the server
 * version differs from the stored one. getOVPNFiles goes through the repository and downloads
 * without comparing versions. Both retry once with callCounter 2 after setUpBaseUrl, and both end
 * in downloadUsingRx, which saves the response and posts refreshData on success. The stored
 * version and the selected base URL live in SharedPrefUtil and are re-read on each call.
 */
package com.app.rxgoldui.rxgoldhome

import android.content.Context
import androidx.lifecycle.MutableLiveData
import androidx.recyclerview.widget.RecyclerView
import com.app.pro.R
import com.app.rxgoldcore.AppViewModel
import com.app.rxgoldrepository.FileRepository
import com.app.rxgoldrepository.FileRepositoryImpl
import com.app.rxgoldutil.FileUtil
import com.app.rxgoldutil.SharedPrefUtil
import com.app.rxgoldwebservice.ApiClient
import com.app.rxgoldwebservice.response.OVPNFileResponse
import com.app.rxgoldwebservice.response.OVPNFilesResponse
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class RxGoldHomeViewModel : AppViewModel() {
    /**
     * Being a var, it can be replaced before a call; every repository call reads the current value
     * at that moment.
     */
    var fileRepository: FileRepository = FileRepositoryImpl()

    /**
     * Only downloadUsingRx's success path posts to this, and always with true, after the whole
     * batch finished.
     */
    val refreshData : MutableLiveData<Boolean> by lazy {
        MutableLiveData<Boolean>()
    }
    /**
     * Holds NO_POSITION (-1) until a caller stores a row index.
     */
    var prevConnectedPosition:Int = RecyclerView.NO_POSITION

    /**
     * Asks the server for the current file set. A download starts only when its version differs
     * from the stored one; callCounter drives the retry at the next base URL on failure.
     */
    fun checkVersionStatus(activity: Context, callCounter : Int) {
        // The service is built again on every call, so the retry after setUpBaseUrl uses whatever
        // URL is selected at that time.
        val apiService = ApiClient.getApiService(SharedPrefUtil.getSelectedUrl(activity))
        // When apiService is null, call is null and nothing is enqueued, so neither callback runs
        // and only the earlier showLoader false remains.
        val call = apiService?.files
        showLoader.postValue(false)
        call?.enqueue(object : Callback<OVPNFilesResponse> {
            override fun onFailure(call: Call<OVPNFilesResponse>, t: Throwable) {
                // With callCounter 1, setUpBaseUrl runs and the call is retried once with 2. A second
                // failure is shown.
                when (callCounter) {
                    1 -> {
                        setUpBaseUrl(activity)
                        checkVersionStatus(activity, 2)
                    }
                    else -> {
                        toastMessage.postValue(t.message)
                    }
                }
            }

            override fun onResponse(
                call: Call<OVPNFilesResponse>,
                response: Response<OVPNFilesResponse>?
            ) {
                // Retrofit gives a null body for non-2xx responses; then nothing happens, with no
                // toast and no download.
                val body = response?.body()
                body?.let {
                    val updatedVersion = body.version
                    // Example: stored "3" and server "3" only hides the loader; server "4" stores
                    // "4" and starts the download.
                    if (updatedVersion == SharedPrefUtil.getVersion(activity)) {
                        showLoader.postValue(false)
                    } else {
                        // The version is stored before the download is started, stored again
                        // once every file succeeds, and cleared when one fails.
                        SharedPrefUtil.putVersion(activity, updatedVersion)
                        showLoader.postValue(true)
                        proceedToDownload(activity, body)
                    }
                }
            }
        })
    }

    private fun proceedToDownload(activity: Context, filesResponse: OVPNFilesResponse) {
        // Old files are deleted before the list is checked, so an empty list leaves no files on
        // disk while the new version stays stored.
        FileUtil.deleteFiles(activity)
        val fileList = filesResponse.files
        if (fileList.isNullOrEmpty()) {
            showLoader.postValue(false)
            return
        }
        downloadUsingRx(fileList, filesResponse, activity)
    }

    /**
     * Unlike checkVersionStatus, this neither compares versions nor deletes existing files before
     * downloading.
     */
    fun getOVPNFiles(activity: Context, callCounter: Int) {
        val baseUrl = SharedPrefUtil.getSelectedUrl(activity)
        addDisposable(
            fileRepository.getOVPNFiles(baseUrl)
                .observeOn(Schedulers.io())
                .doOnSubscribe { showDownloadingLoader.postValue(true) }
                .subscribeOn(Schedulers.io())
                .subscribe({ ovpnResponse ->
                    ovpnResponse?.let {
                        // The version is stored before any file arrives; a failed batch clears it
                        // again in downloadUsingRx.
                        SharedPrefUtil.putVersion(activity, ovpnResponse.version)
                        val fileList = ovpnResponse.files
                        if (!fileList.isNullOrEmpty()) {
                            downloadUsingRx(fileList, ovpnResponse, activity)
                        } else {
                            // With an empty list the version is still stored, so a later
                            // checkVersionStatus with the same server version will not download.
                            showDownloadingLoader.postValue(false)
                        }
                    }
                }, {
                    // Same retry rule as checkVersionStatus: 1 switches the base URL and tries
                    // again with 2; any other value reports the error.
                    when (callCounter) {
                        1 -> {
                            setUpBaseUrl(activity)
                            getOVPNFiles(activity, 2)
                        }
                        else -> {
                            showDownloadingLoader.postValue(false)
                            toastMessage.postValue(it.message)
                        }
                    }
                })
        )
    }

    /**
     * Downloads every file on io threads, possibly at once. toList waits for all of them, so a
     * single failure fails the batch, the response is not saved and the stored version is cleared,
     * so that the next check downloads again.
     */
    private fun downloadUsingRx(
        fileList: List<OVPNFileResponse>,
        body: OVPNFilesResponse,
        activity: Context
    ) {
        // The base URL is read once, so every file in the batch comes from the same server even if
        // the selection changes mid-download.
        val baseUrl = SharedPrefUtil.getSelectedUrl(activity)
        addDisposable(
            Observable.fromIterable(fileList)
                .flatMapSingle { ovpnFileResponse ->
                    fileRepository.downloadFile(baseUrl, ovpnFileResponse, activity)
                        .subscribeOn(Schedulers.io())
                }
                .observeOn(Schedulers.io())
                .subscribeOn(Schedulers.io())
                .toList()
                .subscribe({
                    // Only here is the full response saved, so a saved response always matches a
                    // completely downloaded batch.
                    SharedPrefUtil.putVersion(activity, body.version)
                    SharedPrefUtil.putFilesResponse(activity, body)
                    showLoader.postValue(false)
                    showDownloadingLoader.postValue(false)
                    refreshData.postValue(true)
                }, {
                    // Clearing the version makes the next checkVersionStatus see a mismatch and
                    // download again.
                    SharedPrefUtil.putVersion(activity, null)
                    showLoader.postValue(false)
                    showDownloadingLoader.postValue(false)
                    toastMessage.postValue(activity.getString(R.string.error_file_downloading))
                })
        )
    }
}
