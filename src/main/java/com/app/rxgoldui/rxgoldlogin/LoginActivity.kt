/*
 * Reads a PIN and has AppViewModel check it with the server, then reacts to isExpired. A refusal
 * marks the field; acceptance opens home, flagged as coming from login, and closes this screen. A
 * failure after every base URL was tried arrives as a toast.
 */
package com.app.rxgoldui.rxgoldlogin

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.AppCompatEditText
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.app.pro.R
import com.app.rxgoldcore.AppViewModel
import com.app.rxgoldcore.BaseActivity
import com.app.rxgoldui.rxgoldhome.RxGoldActivity

/**
 * The PIN login: a valid PIN opens home, any other stays here and says why.
 */
class LoginActivity : BaseActivity() {
    companion object {
        @JvmStatic
        fun newIntent(context: Context) = Intent(context, LoginActivity::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        val viewModel = ViewModelProviders.of(this).get(AppViewModel::class.java)
        val pinEditText = findViewById<AppCompatEditText>(R.id.pinEditText)
        viewModel.toastMessage.observe(this, Observer { showToast(it) })
        viewModel.isExpired.observe(this, Observer { expired ->
            if (expired) {
                pinEditText.error = getString(R.string.pin_refused)
            } else {
                startActivity(RxGoldActivity.newIntent(context, true))
                // Finishing takes login off the back stack, so Back from home does not return
                // here.
                finish()
            }
        })
        findViewById<View>(R.id.loginButton).setOnClickListener {
            val pin = pinEditText.text.toString().trim()
            // An empty PIN never reaches the server; otherwise the retry counter starts at 1.
            if (pin.isEmpty()) pinEditText.error = getString(R.string.enter_pin)
            else viewModel.checkPinExpiry(context, pin, 1)
        }
    }
}
