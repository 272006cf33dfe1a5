/*
 * After a login, a newly opened home must show the expected toolbar title and report that no
 * server is connected.
 */
package com.app

import androidx.appcompat.widget.Toolbar
import com.app.pro.R
import org.junit.Assert.assertEquals
import org.junit.Test

class HomeTest : AppTest() {
    @Test
    fun homeOpensWithTitleAndNotConnected() {
        login()
        val home = openHome()
        assertEquals("Pro VPN", home.findViewById<Toolbar>(R.id.toolbar).title)
        assertEquals(
            context.getString(R.string.not_connected_to_any_server),
            text(home, R.id.connectionStateTextView)
        )
    }
}
