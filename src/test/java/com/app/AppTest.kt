/*
 * Shared Robolectric setup for the app tests: each test gets its own FakeApi on port 8081, saved
 * as the selected URL. Helpers log in through the real PIN check and open the home activity. They
 * also wait for answers handled on other threads, and lay out and tap server rows.
 */
package com.app

import android.app.Activity
import android.content.Context
import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.app.pro.R
import com.app.pro.model.Server
import com.app.rxgoldcore.AppViewModel
import com.app.rxgoldui.rxgoldhome.RxGoldActivity
import com.app.rxgoldui.rxgoldhome.RxGoldHomeFragment
import com.app.rxgoldutil.SharedPrefUtil
import de.blinkt.openvpn.core.OpenVPNService
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import java.net.InetAddress
import java.time.LocalDate

/**
 * The tests' own API server on a localhost port (8081, the second of the app's base URLs, unless a
 * test needs another): it lists `files` (name to content) under `version`, serves them (at a dead
 * address when failDownloads), accepts the PINs in `pins` (PIN to expiry date) and any logout,
 * and answers each path under errorPath with status 500.
 */
class FakeApi(port: Int) {
    val server = MockWebServer()
    var version = "1"
    /**
     * linkedMapOf keeps insertion order, so the list names germany before japan, as the tests
     * expect.
     */
    val files = linkedMapOf("germany.ovpn" to "remote de 1194", "japan.ovpn" to "remote jp 1194")
    val pins = HashMap<String, String>()
    val paths = ArrayList<String>()
    var failDownloads = false
    var errorPath: String? = null

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                val path = request.path!!
                // Requests are handled on the mock server's threads while tests read paths, hence
                // the lock here and in count.
                synchronized(paths) { paths.add(path) }
                val name = path.substringAfterLast('/')
                return when {
                    // Checked first, so it overrides every other case. As a prefix, /files also
                    // fails each download, while /files/peru fails only that one.
                    errorPath?.let { path.startsWith(it) } == true -> MockResponse().setResponseCode(500)
                    // Each file becomes an entry whose country is the name before the dot, so
                    // germany.ovpn gives germany, with user name u and a download path on this
                    // server.
                    path == "/files" -> MockResponse().setBody(files.keys.joinToString(
                        ",", "{\"version\":\"$version\",\"files\":[", "]}"
                    ) {
                        "{\"country\":\"${it.substringBefore('.')}\",\"fileName\":\"$it\"," +
                            "\"downloadUrl\":\"${if (failDownloads) "http://localhost:9/$it" else server.url("/files/$it")}\",\"userName\":\"u\"}"
                    })
                    path.startsWith("/files/") && name in files ->
                        MockResponse().setBody(files.getValue(name))
                    // The expired flag compares the date with today: 2099-12-31 gives false,
                    // 2020-01-01 gives true.
                    path.startsWith("/pins/") && name in pins -> MockResponse().setBody(
                        "{\"expiryDate\":\"${pins[name]}\",\"expired\":" +
                            "${LocalDate.parse(pins[name]) < LocalDate.now()}}"
                    )
                    // Logout succeeds for any PIN. Everything else, including an unknown PIN, gets
                    // 403, which the app's calls see without a body.
                    path.startsWith("/logout") -> MockResponse().setBody("{}")
                    else -> MockResponse().setResponseCode(403).setBody("{\"expired\":true}")
                }
            }
        }
        server.start(InetAddress.getByName("localhost"), port)
    }

    /**
     * A prefix match: count("/files") counts the list request and every download.
     */
    fun count(prefix: String) = synchronized(paths) { paths.count { it.startsWith(prefix) } }
}

@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val context: Context = RuntimeEnvironment.getApplication()
    lateinit var api: FakeApi

    @Before
    fun startApi() {
        OpenVPNService.setDefaultStatus()
        // The user has granted the VPN consent before.
        ShadowVpnService.setPrepareResult(null)
        api = FakeApi(8081)
        SharedPrefUtil.putSelectedUrl(context, "http://localhost:8081/")
    }

    @After
    fun stopApi() = api.server.shutdown()

    /** Runs the main looper until the condition holds, as answers arrive on other threads. */
    fun idleUntil(condition: () -> Boolean) {
        // At most 100 rounds of 50 ms, about five seconds, before the test fails. Each idle runs
        // posted LiveData values and other queued main-thread work.
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(50)
        }
        fail("timed out")
    }

    /** Logs in through the PIN check, as the login screen does. */
    fun login(pin: String = "1234") {
        // The PIN must be registered or the fake answers 403. The expiry date is saved only for an
        // accepted PIN, so waiting on it proves the login worked.
        api.pins[pin] = "2099-12-31"
        AppViewModel().checkPinExpiry(context, pin, 1)
        idleUntil { SharedPrefUtil.getExpiryDate(context) != null }
    }

    fun openHome(): RxGoldActivity =
        Robolectric.buildActivity(RxGoldActivity::class.java).setup().get()

    fun fragment(home: RxGoldActivity) =
        home.supportFragmentManager.findFragmentByTag(RxGoldHomeFragment.TAG) as RxGoldHomeFragment

    fun rows(home: RxGoldActivity): List<Server> = fragment(home).serverAdapter!!.items

    /** Opens home once its server list has loaded. */
    fun openLoadedHome(): RxGoldActivity = openHome().also { home -> idleUntil { rows(home).isNotEmpty() } }

    /** The server list with its rows laid out. */
    fun rowViews(home: RxGoldActivity): RecyclerView =
        home.findViewById<RecyclerView>(R.id.recyclerView).apply {
            // measure(0, 0) measures without limits. The layout then gives a 320 by 1000 box, so
            // rows get view holders that can be found and clicked.
            measure(0, 0)
            layout(0, 0, 320, 1000)
        }

    /** Taps a server row as a user would. */
    fun tapRow(home: RxGoldActivity, position: Int) {
        rowViews(home).findViewHolderForAdapterPosition(position)!!.itemView.performClick()
        // Runs whatever the click posted to the main looper before the test checks anything.
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun text(activity: Activity, id: Int) = activity.findViewById<TextView>(id).text.toString()
}
