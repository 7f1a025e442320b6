package com.pelrofen.mars

import com.pelrofen.mars.stubs.MarsStubServer

/** One in-process stub server for the whole test run; the app's server setting points at it. */
object TestBackend {
    val server: MarsStubServer by lazy {
        MarsStubServer().also {
            it.start(0)
            System.setProperty("mars.server.url", it.url)
        }
    }
}

/**
 * The app's backgrounds animate forever, so Compose never idles on its own: tests stop the clock
 * (mainClock.autoAdvance = false) and move it on in steps until the condition holds.
 */
fun androidx.compose.ui.test.junit4.ComposeTestRule.pumpUntil(timeoutMs: Long = 15_000, condition: () -> Boolean) {
    mainClock.autoAdvance = false
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
        mainClock.advanceTimeBy(100)
        Thread.sleep(20)
    }
}

/** Moves the stopped clock on by [ms] of app time. */
fun androidx.compose.ui.test.junit4.ComposeTestRule.pump(ms: Long) {
    mainClock.autoAdvance = false
    repeat((ms / 100).toInt()) { mainClock.advanceTimeBy(100); Thread.sleep(10) }
}

/** Waits until a node with this test tag is in the tree. */
fun androidx.compose.ui.test.junit4.ComposeTestRule.awaitTag(tag: String, timeoutMs: Long = 15_000) =
    pumpUntil(timeoutMs) { onAllNodes(androidx.compose.ui.test.hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty() }

/** Waits until a node showing this text is in the tree. */
fun androidx.compose.ui.test.junit4.ComposeTestRule.awaitText(text: String, timeoutMs: Long = 15_000) =
    pumpUntil(timeoutMs) { onAllNodes(androidx.compose.ui.test.hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }
