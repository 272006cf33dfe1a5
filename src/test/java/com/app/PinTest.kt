/*
 * Tests the PIN flow against FakeApi: the expiry display on home and its recheck, an expired PIN
 * forcing login, and the login screen's answers. It also covers confirmed logout and the retry
 * that tries each base URL once.
 */
package com.app

import android.content.DialogInterface
import android.view.View
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import com.app.pro.R
import com.app.rxgoldcore.AppViewModel
import com.app.rxgoldui.rxgoldhome.RxGoldActivity
import com.app.rxgoldui.rxgoldlogin.LoginActivity
import com.app.rxgoldutil.SharedPrefUtil
import de.blinkt.openvpn.core.OpenVPNService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class PinTest : AppTest() {
    @Test
    fun homeShowsTheSavedExpiryOrChecksTheSavedPin() {
        login()
        assertEquals("2099-12-31", text(openHome(), R.id.expiryDateTextView))
        // Clearing the saved date makes the next home ask the server with the saved PIN, which now
        // answers 2098-01-01.
        SharedPrefUtil.putExpiryDate(context, null)
        api.pins["1234"] = "2098-01-01"
        val home = openHome()
        idleUntil { text(home, R.id.expiryDateTextView) == "2098-01-01" }
    }

    @Test
    fun expiredPinOpensLoginAndStopsTheVpn() {
        login()
        // Tapping the first row starts a VPN connection that the expired PIN must stop.
        tapRow(openLoadedHome(), 0)
        SharedPrefUtil.putExpiryDate(context, null)
        // A past date makes the fake answer with expired true.
        api.pins["1234"] = "2020-01-01"
        val home = openHome()
        idleUntil { home.isFinishing }
        assertEquals(LoginActivity::class.java.name, shadowOf(home).nextStartedActivity.component?.className)
        assertNotEquals("CONNECTED", OpenVPNService.getStatus())
    }

    @Test
    fun loginOpensHomeOnlyForARegisteredPin() {
        api.pins["1234"] = "2099-12-31"
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val pin = login.findViewById<EditText>(R.id.pinEditText)
        val button = login.findViewById<View>(R.id.loginButton)
        button.performClick()
        // The empty PIN is refused locally, so no idling is needed.
        assertEquals(context.getString(R.string.enter_pin), pin.error?.toString())
        // 999 is not registered, so the fake answers 403 and the view model reports it as expired.
        pin.setText("999")
        button.performClick()
        idleUntil { pin.error?.toString() == context.getString(R.string.pin_refused) }
        pin.setText("1234")
        button.performClick()
        idleUntil { login.isFinishing }
        val next = shadowOf(login).nextStartedActivity
        assertEquals(RxGoldActivity::class.java.name, next.component?.className)
        assertTrue(next.getBooleanExtra("is_from_login", false))
        assertEquals("2099-12-31", SharedPrefUtil.getExpiryDate(context))
    }

    @Test
    fun logoutAsksThenTellsTheServerAndOpensLogin() {
        login()
        val home = openLoadedHome()
        val answer = { button: Int ->
            home.findViewById<View>(R.id.logOutImageView).performClick()
            (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
        }
        // Cancelling leaves home open; the logout count below shows that only the confirmed answer
        // reached the server.
        answer(DialogInterface.BUTTON_NEGATIVE)
        assertFalse(home.isFinishing)
        answer(DialogInterface.BUTTON_POSITIVE)
        idleUntil { home.isFinishing }
        assertEquals(LoginActivity::class.java.name, shadowOf(home).nextStartedActivity.component?.className)
        assertEquals(1, api.count("/logout"))
        assertNull(SharedPrefUtil.getPin(context))
        assertNull(SharedPrefUtil.getExpiryDate(context))
    }

    @Test
    fun pinCheckTriesEachBaseUrlOnce() {
        // No server listens on 8080, so login's first try fails and the retry moves to 8081 as try
        // 2.
        SharedPrefUtil.putSelectedUrl(context, "http://localhost:8080/")
        login()
        assertEquals("http://localhost:8081/", SharedPrefUtil.getSelectedUrl(context))
        api.server.shutdown()
        val viewModel = AppViewModel()
        // Now 8081 is down too. Try 1 fails and moves to 8080; try 2 fails, and 2 is not below two
        // URLs, so the error is toasted and 8080 stays selected.
        viewModel.checkPinExpiry(context, "1234", 1)
        idleUntil { viewModel.toastMessage.value != null }
        assertEquals("http://localhost:8080/", SharedPrefUtil.getSelectedUrl(context))
    }
}
