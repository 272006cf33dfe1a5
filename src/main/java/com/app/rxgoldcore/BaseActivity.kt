/*
 * Base of the app's activities. It shows toasts, keeps at most one loading dialog and one
 * downloading dialog on screen, and reports whether traffic runs through a VPN. It implements
 * BaseCommunicator so fragments can ask their host for these.
 */
package com.app.rxgoldcore

import android.app.ProgressDialog
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.app.pro.R

/**
 * The app's activities: toasts, the loaders and the VPN network check.
 */
abstract class BaseActivity : AppCompatActivity(), BaseCommunicator {
    private var loader: ProgressDialog? = null
    private var downloadingLoader: ProgressDialog? = null

    val context: Context
        get() = this

    /**
     * True while the active network runs through a VPN.
     */
    val isConnectedWithVPN: Boolean
        get() {
            val manager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // When no capabilities come back for the active network, the answer is false.
            return manager.getNetworkCapabilities(manager.activeNetwork)
                ?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
        }

    fun getActivity(): BaseActivity = this

    override fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    override fun showLoader() {
        loader = show(loader, R.string.loading)
    }

    override fun hideLoader() {
        // Dismissing leaves the field set, but the dialog is then not showing, so the next show
        // builds a new one.
        loader?.dismiss()
    }

    fun showDownloadingLoader() {
        downloadingLoader = show(downloadingLoader, R.string.downloading)
    }

    fun hideDownloadingLoader() {
        downloadingLoader?.dismiss()
    }

    // A loader that is showing already is kept, so it shows once.
    private fun show(loader: ProgressDialog?, message: Int): ProgressDialog =
        if (loader?.isShowing == true) loader else ProgressDialog.show(this, null, getString(message))
}
