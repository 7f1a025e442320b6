/*
 * End-to-end test of the offline send queue. Two messages are left PENDING in the local database,
 * a send is tried while the server is unreachable, and the WorkManager test driver then steps the
 * sync worker through one failed run and a successful retry. The test checks both the local
 * statuses and what the partner gets from the server's chat history.
 */
package com.pelrofen.mars

import android.app.Application
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.pelrofen.mars.TestBackend.chatOf
import com.pelrofen.mars.TestBackend.history
import com.pelrofen.mars.TestBackend.pending
import com.pelrofen.mars.data.local.provider.DatabaseProvider
import com.pelrofen.mars.data.repository.PrivateChatRepository
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** SyncMessagesWorker sends what stayed PENDING, run by WorkManager as the app enqueues it. */
@RunWith(RobolectricTestRunner::class)
class BackgroundSyncTest {
    /**
     * The compose rule with a paused clock serves only for pumpUntil while the work runs.
     */
    @get:Rule val rule = createEmptyComposeRule().also { it.mainClock.autoAdvance = false }

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val me = TestBackend.signUp("Аня")
    private val partner = TestBackend.signUp("Борис")
    private val dao get() = DatabaseProvider.getDatabase(app).messageDao()

    /**
     * Ids of local messages in the given status, compared as sets so that order does not matter.
     */
    private fun withStatus(status: String) = runBlocking { dao.getMessagesByStatus(status) }.map { it.id }.toSet()

    @Test
    fun pendingAndOfflineMessagesGoOutAfterARetry() {
        TestBackend.storeSession(me)
        val chatId = chatOf(partner, me)
        val url = TestBackend.server.url + "files/p.jpg"
        // A photo whose send failed, and a message written before the chat existed on the server.
        val photo = pending(me, chatId, "§§§MEDIA:IMAGE§§§$url", "IMAGE", url)
        // Queued under the partner's offline_ chat id; the final check expects it in the real
        // chat's server history.
        val early = pending(me, "offline_${partner.id}", "Привет!")
        // The single WorkInfo of the unique work MarsSync. get blocks, and single fails the test
        // if the app enqueued none or more than one.
        val work = { WorkManager.getInstance(app).getWorkInfosForUniqueWork("MarsSync").get().single() }
        val driver = WorkManagerTestInitHelper.getTestDriver(app)!!

        // ServerSocket(0) takes a free port and closes it at once, so the URL points at a port
        // nobody listens on and every request fails.
        System.setProperty("mars.server.url", "http://localhost:${ServerSocket(0).use { it.localPort }}/")
        try {
            // The failed send hands the queue to the worker, which waits for the network, then fails too and retries.
            val sent = runBlocking { PrivateChatRepository(app).sendMessage(chatId, "§§§MEDIA:IMAGE§§§$url", photo, me.id, partner.id, "IMAGE", url) }
            assertTrue(sent.isFailure)
            // Marks the worker's constraints as met so it runs. pumpUntil then waits until it has
            // run once and is queued again for a retry.
            driver.setAllConstraintsMet(work().id)
            rule.pumpUntil { work().runAttemptCount == 1 && work().state == WorkInfo.State.ENQUEUED }
            // Nothing reached the server, so both messages are still PENDING.
            assertEquals(setOf(photo, early), withStatus("PENDING"))
        } finally {
            // Restored in finally so that a failed assertion cannot leave the unreachable URL in
            // place for the rest of the run.
            System.setProperty("mars.server.url", TestBackend.server.url)
        }

        driver.setAllConstraintsMet(work().id) // the retry waits for the network again
        rule.pumpUntil { work().state == WorkInfo.State.SUCCEEDED }
        // The retry runs against the real test server and sends both messages.
        assertEquals(setOf(photo, early), withStatus("SENT"))
        val got = history(partner, chatId).associateBy { it.id }
        // From the partner's side, the photo keeps its type and media URL, and the early message
        // arrives as plain text in the real chat.
        assertEquals(listOf("IMAGE", "TEXT"), listOf(got[photo]!!.type, got[early]!!.type))
        assertEquals(listOf(url, "Привет!"), listOf(got[photo]!!.mediaUrl, got[early]!!.text))
    }
}
