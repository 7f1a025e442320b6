/*
 * Measures how fast the 2D background animates by drawing the activity window to a bitmap before
 * and after advancing the test clock, and counting the pixels that differ. The Compose clock does
 * not advance on its own, so between two captures nothing moves except for the time the test adds.
 * For each style the scene is first held calm and one second of change is counted. Then the scene
 * switches to flight and only a tenth of a second is counted, which must still show more than two
 * thirds as many changed pixels.
 */
package com.pelrofen.mars

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.activity.ComponentActivity
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import com.pelrofen.mars.ui.components.Mars2DBackground
import com.pelrofen.mars.ui.components.Mars2DStyle
import com.pelrofen.mars.ui.components.VideoScene
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** Sand and snow speed up in flight and slow down after it, on a scene shown already. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Mars2DBackgroundTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>().also { it.mainClock.autoAdvance = false }

    /**
     * Renders the whole window into a fresh ARGB bitmap and returns its pixels row by row, width
     * times height entries.
     */
    private fun frame(): IntArray {
        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
        return IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
    }

    /** How many pixels change over [ms] of app time. */
    private fun motion(ms: Long): Int {
        val before = frame()
        rule.mainClock.advanceTimeBy(ms)
        val after = frame()
        return before.indices.count { before[it] != after[it] }
    }

    @Test
    fun sandAndSnowFollowTheScene() {
        val scene = mutableStateOf(VideoScene.MARS_BASE)
        val shown = mutableStateOf(Mars2DStyle.SAND)
        rule.setContent { Mars2DBackground(scene.value, shown.value) }
        for (style in listOf(Mars2DStyle.SAND, Mars2DStyle.SNOW)) {
            shown.value = style
            // Setting the calm base scene again also ends the previous style's flight, and the 500
            // ms that follow pass before the calm count is taken.
            scene.value = VideoScene.MARS_BASE
            rule.mainClock.advanceTimeBy(500)
            val calm = motion(1_000)
            scene.value = VideoScene.FLIGHT
            rule.mainClock.advanceTimeBy(100)
            // ten times the speed: a tenth of the time moves the particles as far
            val flight = motion(100)
            // Multiplying before dividing keeps the integer threshold meaningful: with calm = 900
            // changed pixels, flight must exceed 600, whereas calm * (2 / 3) would be zero.
            assertTrue("$style: $calm in 1 s calm, $flight in 0.1 s of flight", flight > calm * 2 / 3)
        }
    }
}
