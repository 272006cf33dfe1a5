// The start's run (stubs/start), not part of the test run: opens the launcher activity under
// Robolectric the way Android would, then each activity the app starts in turn, letting the main
// looper run until the app is idle; for each screen it prints the visible texts and draws the
// screen to target/<Activity>.png.
package com.app

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.app.rxgoldui.rxgoldhome.RxGoldActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LaunchApp {
    @Test
    fun launch() {
        var activity: Activity = Robolectric.buildActivity(RxGoldActivity::class.java).setup().get()
        while (true) {
            // Network answers arrive on other threads: the looper runs for four seconds so that
            // they reach the screen.
            repeat(40) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(100)
            }
            show(activity)
            val next = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity ?: return
            @Suppress("UNCHECKED_CAST")
            val type = Class.forName(next.component!!.className) as Class<Activity>
            activity = Robolectric.buildActivity(type, next).setup().get()
        }
    }

    private fun show(activity: Activity) {
        val name = activity.javaClass.simpleName
        println("== $name")
        val root = activity.window.decorView
        printTexts(root)
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/$name.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("(drawn to target/$name.png)")
    }

    private fun printTexts(view: View) {
        // An empty field shows its hint.
        val text = (view as? TextView)?.text?.ifEmpty { view.hint }
        if (view.isShown && !text.isNullOrEmpty()) println(text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
