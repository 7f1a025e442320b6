/*
 * Launches the real main activity under Robolectric and advances its clock by three seconds. It
 * then draws the window into a bitmap and writes it as a PNG under target.
 */
package com.pelrofen.mars

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start here: MainActivity under Robolectric (its Android host) against the stubs/ server,
 * left to settle for a few seconds of app time, then the screen saved to target/mars-start.png.
 * Run: mvn -q test -Dtest=MarsStart
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MarsStart {
    /**
     * Touches TestBackend.server and logs its URL when the test class is instantiated, before the
     * rule starts the activity.
     */
    init { println("Mars: server ${TestBackend.server.url}") }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>().also { it.mainClock.autoAdvance = false }

    @Test
    fun start() {
        rule.pump(3_000)
        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val out = File("target/mars-start.png")
        // PNG is lossless, so the quality argument has no effect, and use closes the stream even
        // if compress throws.
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Mars: screen saved to ${out.absolutePath}")
    }
}
