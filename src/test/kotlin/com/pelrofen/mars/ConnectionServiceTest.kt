/*
 * Starts MainActivity signed in, then runs the connection service it asks for, with the intent the
 * activity supplied. The partner user's socket, whose events are gathered in partnerEvents, is
 * what the app's presence and message traffic are checked against. The tests cover incoming events
 * being stored and PENDING rows being sent, presence following the activity lifecycle and screen
 * broadcasts, and reconnecting through a relay that can be cut off. The DAO getter and the stored
 * helpers read the same database the app writes, and the pumps drive both the app and the service.
 */
package com.pelrofen.mars

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.pelrofen.mars.TestBackend.api
import com.pelrofen.mars.TestBackend.chatOf
import com.pelrofen.mars.TestBackend.history
import com.pelrofen.mars.TestBackend.pending
import com.pelrofen.mars.TestBackend.say
import com.pelrofen.mars.TestBackend.socketOf
import com.pelrofen.mars.data.api.ReactionRequest
import com.pelrofen.mars.data.api.RetrofitClient
import com.pelrofen.mars.data.local.provider.DatabaseProvider
import com.pelrofen.mars.service.MarsConnectionService
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.WebSocket
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** The connection service the app starts, and the presence it and MainActivity send. */
@RunWith(RobolectricTestRunner::class)
class ConnectionServiceTest {
    @get:Rule val rule = createEmptyComposeRule().also { it.mainClock.autoAdvance = false }

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val me = TestBackend.signUp("Аня")
    private val partner = TestBackend.signUp("Борис")
    /**
     * A getter, so each read goes through DatabaseProvider at the time of use.
     */
    private val dao get() = DatabaseProvider.getDatabase(app).messageDao()
    private val partnerEvents = CopyOnWriteArrayList<JSONObject>()
    private var scenario: ActivityScenario<MainActivity>? = null
    private var service: ServiceController<MarsConnectionService>? = null
    private var partnerSocket: WebSocket? = null

    @After fun tearDown() {
        scenario?.close()
        service?.destroy()
        partnerSocket?.cancel()
    }

    /** Starts the app signed in as [me] and runs the connection service it starts, as the system would. */
    private fun launchWithService() {
        TestBackend.storeSession(me)
        app.getSharedPreferences("mars_cache", Context.MODE_PRIVATE).edit().putBoolean("guide_passed", true).commit()
        scenario = ActivityScenario.launch(Intent(app, MainActivity::class.java))
        // The activity starts the service asynchronously, so the test pumps until the start
        // request exists before taking it.
        rule.pumpUntil { shadowOf(app).peekNextStartedService() != null }
        val started = shadowOf(app).nextStartedService
        // The service gets the signed-in user's token in its start intent.
        assertEquals(me.token, started.getStringExtra("TOKEN"))
        service = Robolectric.buildService(MarsConnectionService::class.java, started).create().startCommand(0, 1)
    }

    private fun stored(chatId: String) = runBlocking { dao.getMessagesByChatId(chatId).first() }
    private fun stored(chatId: String, id: String) = stored(chatId).firstOrNull { it.id == id }
    private fun heard(type: String, test: (JSONObject) -> Boolean = { true }) = partnerEvents.any { it.optString("type") == type && test(it) }
    /**
     * Returns a lambda so it can be passed straight to pumpUntil as the condition.
     */
    private fun myStatus(status: String) = { heard("USER_STATUS") { it.optString("userId") == me.id && it.optString("status") == status } }

    @Test
    fun storesIncomingEventsAndSendsPendingRows() {
        val chatId = chatOf(partner, me)
        partnerSocket = socketOf(partner, partnerEvents)
        launchWithService()
        rule.pumpUntil(condition = myStatus("online"))

        val hello = say(partner, chatId, "Привет с Марса")
        // A partner message that arrives over the socket is stored locally as DELIVERED.
        rule.pumpUntil { stored(chatId, hello)?.status == "DELIVERED" }
        // The chat is stored too, titled with the partner's name.
        rule.pumpUntil { runBlocking { DatabaseProvider.getDatabase(app).chatDao().getAllChats().first() }.any { it.id == chatId && it.title == "Борис" } }
        rule.awaitText("Привет с Марса")

        // PENDING rows go out from the sync loop, a photo keeping its type and address.
        val url = TestBackend.server.url + "files/photo.jpg"
        // pending inserts a PENDING row for "me" and returns its id; the loop must send it with
        // type IMAGE and the same address.
        val photo = pending(me, chatId, "§§§MEDIA:IMAGE§§§$url", "IMAGE", url)
        // A row under the "offline_" chat id is sent as well, ending up in the real chat on the
        // server.
        val offline = pending(me, "offline_${partner.id}", "Ты где?")
        rule.pumpUntil { stored(chatId, photo)?.status == "SENT" && stored("offline_${partner.id}", offline)?.status == "SENT" }
        val sent = history(partner, chatId)
        // The sent messages are found on the server by the local row ids, so sending keeps each
        // row's id.
        assertEquals(listOf("IMAGE", "TEXT"), listOf(photo, offline).map { id -> sent.single { it.id == id }.type })
        assertEquals(url, sent.single { it.id == photo }.mediaUrl)

        // A reaction the partner sets through the API must reach the local row.
        api { sendReaction("Bearer ${partner.token}", ReactionRequest(photo, "🔥")) }
        rule.pumpUntil { stored(chatId, photo)?.reaction == "🔥" }

        // CHAT_READ marks my rows of the chat; READ_STATUS marks each by id, the offline row too.
        api { markChatAsRead("Bearer ${partner.token}", chatId) }
        rule.pumpUntil { stored(chatId, photo)?.status == "READ" && stored("offline_${partner.id}", offline)?.status == "READ" }
    }

    @Test
    fun presenceFollowsTheAppAndTheScreen() {
        chatOf(partner, me)
        partnerSocket = socketOf(partner, partnerEvents)
        launchWithService()
        rule.pumpUntil(condition = myStatus("online"))

        // Clearing first makes the following wait see only events caused by the next step.
        partnerEvents.clear()
        // Moving to CREATED takes the activity to the background, which must report offline with a
        // lastSeen time.
        scenario!!.moveToState(Lifecycle.State.CREATED)
        rule.pumpUntil { heard("USER_STATUS") { it.optString("status") == "offline" && it.optLong("lastSeen") > 0 } }
        partnerEvents.clear()
        scenario!!.moveToState(Lifecycle.State.RESUMED)
        rule.pumpUntil(condition = myStatus("online"))

        partnerEvents.clear()
        // Screen off and on must flip presence too, with the activity still resumed.
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        rule.pumpUntil(condition = myStatus("offline"))
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        rule.pumpUntil(condition = myStatus("online"))
    }

    @Test
    fun reconnectsAfterADropAndWhenTheNetworkReturns() {
        chatOf(partner, me)
        partnerSocket = socketOf(partner, partnerEvents)
        val relay = TestBackend.Relay(java.net.URI(TestBackend.server.url).port)
        System.setProperty("mars.server.url", "http://localhost:${relay.port}/")
        try {
            launchWithService()
            rule.pumpUntil(condition = myStatus("online"))
            rule.awaitText("Борис")
            val restored = java.util.concurrent.atomic.AtomicBoolean()
            // Records, on a separate coroutine, whether the network-restored signal fires.
            CoroutineScope(Dispatchers.IO).launch { MarsAppState.networkRestoredSignal.first(); restored.set(true) }
            val connectivity = app.getSystemService(ConnectivityManager::class.java)!!
            // The callbacks the app registered on ConnectivityManager; calling them stands in for
            // the system reporting the network.
            val callbacks = shadowOf(connectivity).networkCallbacks
            val network = connectivity.activeNetwork!!

            // A dropped socket comes back by itself once the server answers again.
            partnerEvents.clear()
            // Cutting the relay drops the socket. Once the relay is up again, the service must
            // reconnect without any network callback.
            relay.down()
            rule.pumpUntil(condition = myStatus("offline"))
            relay.up()
            rule.pumpUntil(condition = myStatus("online"))

            // Lost network: dead pooled connections are dropped; its return reconnects and tells the app.
            partnerEvents.clear()
            relay.down()
            rule.pumpUntil(condition = myStatus("offline"))
            // Before onLost the pool has idle connections; afterwards it must have none.
            assertTrue(RetrofitClient.okHttpClient.connectionPool.idleConnectionCount() > 0)
            callbacks.forEach { it.onLost(network) }
            assertEquals(0, RetrofitClient.okHttpClient.connectionPool.idleConnectionCount())

            relay.up()
            // The network's return must reconnect the socket and emit networkRestoredSignal.
            callbacks.forEach { it.onAvailable(network) }
            rule.pumpUntil(condition = myStatus("online"))
            rule.pumpUntil { restored.get() }
        } finally {
            System.setProperty("mars.server.url", TestBackend.server.url)
            relay.down()
        }
    }
}
