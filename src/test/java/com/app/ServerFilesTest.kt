/*
 * Tests how home downloads and lists the server config files. It covers the first download, a
 * failing list or file, an empty list, version changes, base URL fallback and picking, and
 * refresh. Files are checked in the same cache resources folder that FileUtil uses.
 */
package com.app

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatImageView
import com.app.pro.R
import com.app.rxgoldutil.SharedPrefUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

class ServerFilesTest : AppTest() {
    private val resources get() = File(context.cacheDir, "resources")

    @Test
    fun firstLaunchDownloadsEveryFileAndListsTheServers() {
        login()
        val home = openLoadedHome()
        assertEquals(listOf("germany", "japan"), rows(home).map { it.country })
        assertEquals("remote jp 1194", File(resources, "japan.ovpn").readText())
        // Each row's ovpn is the path of its downloaded file, not its download URL.
        assertEquals(File(resources, "germany.ovpn").path, rows(home)[0].ovpn)
        assertEquals("1", SharedPrefUtil.getVersion(context))
        assertEquals(false, fragment(home).viewModel.showDownloadingLoader.value)
        assertNotNull(rowViews(home).findViewById<AppCompatImageView>(R.id.flagImage).drawable)
    }

    @Test
    fun failedDownloadShowsTheError() {
        login()
        api.failDownloads = true
        val home = openHome()
        idleUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(context.getString(R.string.error_file_downloading), ShadowToast.getTextOfLatestToast())
        // Nothing is saved after a failed download, so the next launch downloads again.
        assertNull(SharedPrefUtil.getFilesResponse(context))
        assertNull(SharedPrefUtil.getVersion(context))
        assertEquals(false, fragment(home).viewModel.showDownloadingLoader.value)
    }

    @Test
    fun emptyListStoresTheVersionAndHidesTheLoader() {
        login()
        // With no files nothing is downloaded, yet the version must still be saved and the loader
        // hidden.
        api.files.clear()
        val home = openHome()
        idleUntil {
            SharedPrefUtil.getVersion(context) == "1" &&
                fragment(home).viewModel.showDownloadingLoader.value == false
        }
    }

    @Test
    fun newVersionWhoseDownloadFailsIsDownloadedAgainAtTheNextLaunch() {
        login()
        openLoadedHome()
        api.version = "2"
        api.files["peru.ovpn"] = "remote pe 1194"
        // Only the peru download fails with 500; the list still answers.
        api.errorPath = "/files/peru"
        openHome()
        idleUntil { ShadowToast.getTextOfLatestToast() != null && resources.isDirectory }
        api.errorPath = null
        val home = openHome()
        // The failed version 2 was never saved, so this launch sees a new version and downloads
        // again.
        idleUntil { rows(home).any { it.country == "peru" } }
    }

    @Test
    fun listRequestThatFailsAtEveryBaseUrlIsReported() {
        login()
        api.errorPath = "/files"
        val home = openHome()
        idleUntil { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(false, fragment(home).viewModel.showDownloadingLoader.value)
        // Second case: no server answers at all and a resources folder already exists, and the
        // failure must still reach a toast.
        api.server.shutdown()
        resources.mkdirs()
        ShadowToast.reset()
        openHome()
        idleUntil { ShadowToast.getTextOfLatestToast() != null }
    }

    @Test
    fun laterLaunchDownloadsOnlyANewVersion() {
        login()
        openLoadedHome()
        openHome()
        // The first launch made three /files requests, the list and two downloads. With version 1
        // unchanged, this launch adds only the list, giving 4 while downloads stay at 2.
        idleUntil { api.count("/files") == 4 }
        assertEquals(2, api.count("/files/"))

        api.files.clear()
        api.files["peru.ovpn"] = "remote pe 1194"
        api.version = "2"
        val home = openHome()
        idleUntil { rows(home).map { it.country } == listOf("peru") }
        // The old germany and japan files are gone, leaving only the new version's file.
        assertEquals(listOf("peru.ovpn"), resources.list()!!.toList())
        assertEquals("2", SharedPrefUtil.getVersion(context))
    }

    @Test
    fun requestToADeadBaseUrlMovesOnToTheNext() {
        login()
        // No server listens on 8080, so the list request fails there and moves on to 8081, which
        // stays selected.
        SharedPrefUtil.putSelectedUrl(context, "http://localhost:8080/")
        openLoadedHome()
        assertEquals("http://localhost:8081/", SharedPrefUtil.getSelectedUrl(context))
    }

    @Test
    fun pickedUrlReloadsTheList() {
        login()
        val other = FakeApi(8080)
        try {
            other.files.clear()
            other.files["chile.ovpn"] = "remote cl 1194"
            val home = openLoadedHome()
            home.findViewById<AppCompatImageView>(R.id.settingsImageView).performClick()
            idleUntil { ShadowDialog.getLatestDialog() is AlertDialog }
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            // Item 0 is the first base URL, 8080, where the second fake lists only chile.
            dialog.listView.performItemClick(null, 0, 0)
            assertEquals("http://localhost:8080/", SharedPrefUtil.getSelectedUrl(context))
            idleUntil { rows(home).any { it.country == "chile" } }
        } finally {
            other.server.shutdown()
        }
    }

    @Test
    fun refreshStopsTheVpnReloadsAndClearsTheSelection() {
        login()
        val home = openLoadedHome()
        tapRow(home, 0)
        idleUntil { text(home, R.id.connectionStateTextView) == "Connected" }
        home.findViewById<AppCompatImageView>(R.id.refreshButton).performClick()
        // The first launch made three /files requests, so a fourth means refresh asked for the
        // list again.
        idleUntil { api.count("/files") > 3 }
        assertEquals(
            context.getString(R.string.not_connected_to_any_server),
            text(home, R.id.connectionStateTextView)
        )
        assertFalse(rows(home)[0].isConnected)
        // Refresh also forgets the saved selected server.
        assertNull(fragment(home).viewModel.getSavedServer(context))
    }
}
