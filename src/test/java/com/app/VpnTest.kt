/*
 * Robolectric tests of the home screen's VPN flow: tapping a server row connects, disconnects or
 * moves the connection, and each "connectionState" local broadcast sets the state text and the
 * session counters. Every test logs in and opens a loaded home screen through AppTest's helpers.
 * It then taps rows or sends the broadcast itself, and checks the view texts, the rows'
 * isConnected marks and the view model's servers. Connection changes reach the screen as that
 * broadcast, so some checks first wait on the main looper.
 */
package com.app

import android.app.Activity
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.app.pro.R
import com.app.rxgoldui.rxgoldhome.RxGoldActivity
import de.blinkt.openvpn.core.OpenVPNService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService

class VpnTest : AppTest() {
    /**
     * A getter, not a stored value, so context is read only when a test uses the string.
     */
    private val notConnected get() = context.getString(R.string.not_connected_to_any_server)

    @Test
    fun tapOnARowConnectsAfterTheConsent() {
        // A non-null result from VpnService.prepare means consent is still needed, so the first
        // tap must start the consent screen for a result instead of connecting.
        ShadowVpnService.setPrepareResult(Intent())
        login()
        val home = openLoadedHome()
        tapRow(home, 1)
        val consent = shadowOf(home).nextStartedActivityForResult
        // Answers the consent screen with RESULT_OK, as if the user had accepted; only after this
        // may the connection start.
        shadowOf(home).receiveResult(consent.intent, Activity.RESULT_OK, null)
        idleUntil { text(home, R.id.connectionStateTextView) == "Connected" }
        assertEquals(listOf(false, true), rows(home).map { it.isConnected })
        // The connected server and the saved server must both be row 1's, matched by their ovpn.
        assertEquals(rows(home)[1].ovpn, fragment(home).viewModel.getConnectedServer(context)?.ovpn)
        assertEquals(rows(home)[1].ovpn, fragment(home).viewModel.getSavedServer(context)?.ovpn)
        // Two requests to the PIN check are expected by now, so a connect that skips or repeats
        // one fails here.
        assertEquals(2, api.count("/pins/"))
    }

    @Test
    fun withoutNetworkNothingStarts() {
        login()
        val home = openLoadedHome()
        // The network is dropped only after the home screen has loaded, so that loading still
        // succeeds.
        shadowOf(context.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        tapRow(home, 0)
        assertEquals("You have no internet connection !!", ShadowToast.getTextOfLatestToast())
        // A status still null means no start reached the engine.
        assertNull(OpenVPNService.getStatus())
    }

    @Test
    fun tapOnTheConnectedRowDisconnectsAndAnotherRowTakesTheMark() {
        login()
        val home = openLoadedHome()
        // No prepare result is set here, so prepare asks for no consent and the tap connects at
        // once.
        tapRow(home, 0)
        assertEquals("Connected", text(home, R.id.connectionStateTextView))
        tapRow(home, 0)
        assertEquals(notConnected, text(home, R.id.connectionStateTextView))
        assertEquals(listOf(false, false), rows(home).map { it.isConnected })
        // Row 0 is connected again and then row 1 is tapped: the state stays Connected and the
        // mark moves to row 1 alone.
        tapRow(home, 0)
        tapRow(home, 1)
        assertEquals("Connected", text(home, R.id.connectionStateTextView))
        assertEquals(listOf(false, true), rows(home).map { it.isConnected })
    }

    @Test
    fun eachBroadcastUpdatesTheStateAndCounters() {
        login()
        val home = openLoadedHome()
        LocalBroadcastManager.getInstance(context).sendBroadcast(
            Intent("connectionState").putExtra("state", "WAIT").putExtra("duration", "00:01:05")
        )
        idleUntil { text(home, R.id.connectionStateTextView) == "Responding" }
        assertEquals(
            listOf("00:01:05", "--", "--"),
            listOf(R.id.sessionTimeTextView, R.id.downloadSpeedTextView, R.id.uploadSpeedTextView)
                .map { text(home, it) }
        )
    }

    @Test
    fun homeReopenedWhileConnectedMarksTheConnectedServer() {
        login()
        // The first screen is never closed; the second must still find the connection and mark row
        // 1.
        tapRow(openLoadedHome(), 1)
        val home = openLoadedHome()
        assertEquals(listOf(false, true), rows(home).map { it.isConnected })
    }

    @Test
    fun closedHomeNoLongerTakesBroadcasts() {
        login()
        val controller = Robolectric.buildActivity(RxGoldActivity::class.java).setup()
        val closed = fragment(controller.get())
        // Takes the screen through its whole teardown, so its broadcast receiver should be gone
        // before the broadcast below.
        controller.pause().stop().destroy()
        LocalBroadcastManager.getInstance(context).sendBroadcast(Intent("connectionState").putExtra("state", "WAIT"))
        shadowOf(Looper.getMainLooper()).idle()
        // A receiver still registered would have set "Responding" here.
        assertEquals(notConnected, closed.binding.connectionStateTextView.text.toString())
    }
}
