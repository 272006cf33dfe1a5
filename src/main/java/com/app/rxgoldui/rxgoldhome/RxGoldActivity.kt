/*
 * Hosts the home screen by binding the layout to RxGoldHomeViewModel, turning its toast, loader
 * and logout LiveData into UI actions, and placing a RxGoldHomeFragment in the container. Refresh
 * taps and UrlSelectedEvent bus events both reset that fragment through restoreInitialState. At
 * startup, while no VPN is connected, it checks the version status or fetches the OVPN files,
 * depending on whether the cached resources directory exists. Confirming logout stops the VPN
 * through the fragment and asks the view model to log out; on success this screen is replaced by
 * LoginActivity.
 */
package com.app.rxgoldui.rxgoldhome

import android.content.Context
import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.databinding.DataBindingUtil
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.app.pro.R
import com.app.pro.databinding.ActivityHomeBinding
import com.app.rxgoldcore.BaseActivity
import com.app.rxgoldevents.UrlSelectedEvent
import com.app.rxgoldui.rxgoldlogin.LoginActivity
import com.app.rxgoldui.rxgoldurlpickerdialog.UrlPickerDialog
import com.michaelflisar.rxbus2.RxBusBuilder
import com.michaelflisar.rxbus2.rx.RxDisposableManager

import io.reactivex.functions.Consumer

import java.io.File

class RxGoldActivity : BaseActivity() {
    private lateinit var viewModel: RxGoldHomeViewModel
    private var homeFragment: RxGoldHomeFragment? = null

    companion object {
        private const val EXTRA_IS_FROM_LOGIN = "is_from_login"

        @JvmStatic
        fun newIntent(context: Context, isFromLogin: Boolean): Intent {
            val intent = Intent(context, RxGoldActivity::class.java)
            intent.putExtra(EXTRA_IS_FROM_LOGIN, isFromLogin)
            return intent
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding: ActivityHomeBinding =
            DataBindingUtil.setContentView(getActivity(), R.layout.activity_home)
        viewModel = ViewModelProviders.of(getActivity()).get(RxGoldHomeViewModel::class.java)
        binding.viewModel = viewModel
        // Observers use this activity as lifecycle owner, so LiveData stops delivering to them
        // once it is destroyed.
        setUpObservers()
        // A missing extra reads as false, so launches not built through newIntent count as not
        // coming from login.
        val isFromLogin = intent!!.getBooleanExtra(EXTRA_IS_FROM_LOGIN, false)
        initToolBar(binding.toolbar, getString(R.string.app_name))
        binding.logOutImageView.setOnClickListener { showLogoutAlert() }
        binding.refreshButton.setOnClickListener {
            homeFragment?.restoreInitialState()
        }

        viewModel.showDownloadingLoader.observe(getActivity(),
            Observer { appear ->
                if (appear!!) showDownloadingLoader()
                else hideDownloadingLoader()
            }
        )

        binding.settingsImageView.setOnClickListener {
            val urlPickerDialog = UrlPickerDialog.getInstance()
            urlPickerDialog?.isCancelable = true
            urlPickerDialog?.show(supportFragmentManager, UrlPickerDialog.getTAG())
        }

        // The bus subscription is stored under this activity's key and released in onDestroy;
        // otherwise its closure would keep the destroyed activity reachable.
        RxDisposableManager.addDisposable(
            this,
            RxBusBuilder.create(UrlSelectedEvent::class.java)
                .subscribe(Consumer<UrlSelectedEvent> {
                    homeFragment?.restoreInitialState()
                })
        )

        // A new fragment is created on every onCreate, and replace swaps out whatever fragment the
        // container already holds.
        homeFragment = RxGoldHomeFragment.newInstance(isFromLogin)
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(
            R.id.container,
            homeFragment!!,
            RxGoldHomeFragment.TAG
        ).commit()
        // Both checks skip work while a VPN is connected; otherwise they test opposite results of
        // isDirectoryExists, so the version check applies to a cached directory and the file fetch
        // to its absence.
        if (isDirectoryExists() && !isConnectedWithVPN) {
            viewModel.checkVersionStatus(
                this,
                1
            )
        }
        if (!isDirectoryExists() && !isConnectedWithVPN) {
            viewModel.getOVPNFiles(
                this,
                1
            )
        }
    }

    private fun isDirectoryExists(): Boolean {
        // Resolves to cacheDir/resources; isDirectory is false both when nothing exists there and
        // when the path is a regular file.
        val localPath = cacheDir.toString() + File.separator + "resources"
        return File(localPath).isDirectory
    }

    private fun initToolBar(toolbar: Toolbar, title: String?) {
        setSupportActionBar(toolbar)
        supportActionBar?.title = title
    }

    private fun showLogoutAlert() {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(R.string.alert)
        builder.setMessage(R.string.logout_message)
        builder.setIcon(R.drawable.ic_warning)
        builder.setPositiveButton("Yes") { dialog, which ->
            homeFragment?.stopVpn()
            viewModel.logout(
                context,
                1
            )
        }
        builder.setNegativeButton("No") { dialog, which ->
        }
        val alertDialog: AlertDialog = builder.create()
        // Not cancelable, so the dialog closes only through Yes or No, and No does nothing
        // further.
        alertDialog.setCancelable(false)
        alertDialog.show()
    }

    private fun setUpObservers() {
        viewModel.toastMessage.observe(
            getActivity(),
            Observer { s -> showToast(s!!) })

        viewModel.showLoader.observe(
            getActivity(),
            Observer { appear ->
                if (appear!!) showLoader()
                else hideLoader()
            }
        )

        viewModel.logoutSuccess.observe(
            getActivity(),
            Observer { success ->
                if (success!!) navigateToLogin()
            }
        )

        viewModel.showDownloadingLoader.observe(getActivity(),
            Observer { appear ->
                if (appear!!) showDownloadingLoader()
                else hideDownloadingLoader()
            }
        )

    }

    private fun navigateToLogin() {
        // finish removes this activity so that backing out of login does not return to the
        // logged-out home screen.
        startActivity(LoginActivity.newIntent(context))
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Disposes the subscriptions added under this activity's key in onCreate.
        RxDisposableManager.unsubscribe(this)
    }
}
