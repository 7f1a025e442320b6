/*
 * Test helpers that drive an in-process stub backend from outside the app and prepare the app's
 * local state for Robolectric Compose tests. TestBackend starts one MarsStubServer lazily and, on
 * every read of server, points the mars.server.url and mars.stickers.url properties at it. The
 * user, chat and message helpers call the stub through RetrofitClient.api as another device would,
 * while pending and storeSession write straight into the app's database and the "mars_cache"
 * preferences. Relay sits between the app and the stub on a fixed port, so a test can drop the
 * connection and bring it back. The pump helpers move a paused Compose clock forward in 100 ms
 * steps and drain the main looper, so tests can wait for text or tags even though the UI never
 * idles.
 */
package com.pelrofen.mars

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.pelrofen.mars.data.api.CreateChatRequest
import com.pelrofen.mars.data.api.MarsApiService
import com.pelrofen.mars.data.api.MessageDto
import com.pelrofen.mars.data.api.PhoneRequest
import com.pelrofen.mars.data.api.RetrofitClient
import com.pelrofen.mars.data.api.SendMessageRequest
import com.pelrofen.mars.data.api.SetupProfileRequest
import com.pelrofen.mars.data.api.VerifyRequest
import com.pelrofen.mars.data.local.entity.MessageEntity
import com.pelrofen.mars.data.local.provider.DatabaseProvider
import com.pelrofen.mars.stubs.MarsStubServer
import androidx.compose.ui.test.printToString
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
/** One in-process stub server for the whole test run; the app's server setting points at it. */
object TestBackend {
    /**
     * Port 0 makes the stub take a free port; the lazy delegate starts it once, on first use.
     */
    private val started: MarsStubServer by lazy { MarsStubServer().also { it.start(0) } }

    /** The server; each use points the settings at it again (a sandbox of another test config may have moved it). */
    val server: MarsStubServer
        get() = started.also { System.setProperty("mars.server.url", it.url); System.setProperty("mars.stickers.url", it.url + "stickers") }

    /** A user registered on the stub through its API, as the app's sign-up does. */
    data class User(val id: String, val token: String, val phone: String, val name: String)

    /**
     * The starting number comes from nanoTime modulo 10^8, so separate runs tend to use different
     * numbers. For example, a remainder of 12_345_678 gives 9_012_345_678, and the first phone is
     * then "+79012345678".
     */
    private var nextPhone = 9_000_000_000L + (System.nanoTime() % 100_000_000L)

    /** A fresh phone number, never used before in this run. */
    @Synchronized fun newPhone(): String = "+7${nextPhone++}"

    /** Registers [name]; with a [phrase], a later sign-in asks for it instead of a code. */
    fun signUp(name: String, phone: String = newPhone(), phrase: String? = "фраза $name"): User = runBlocking {
        // Reading server here starts the stub and sets the URL properties before the API client is
        // used.
        server
        val api = RetrofitClient.api
        api.requestAuthCode(PhoneRequest(phone))
        // The code is read from the stub instead of an SMS. If [phone] already belongs to a user
        // with a phrase, the stub issues no code, and these !! assertions throw.
        val token = api.verifyAuthCode(VerifyRequest(phone, server.lastCodeFor(phone)!!)).body()!!.token!!
        api.setupProfile("Bearer $token", SetupProfileRequest(name, null, phrase))
        val id = api.getMyProfile("Bearer $token").body()!!.id
        User(id, token, phone, name)
    }

    /** A rule that prepares the fresh install (prefs, session) before the app starts. */
    fun freshStart(prepare: () -> Unit): org.junit.rules.TestRule = object : org.junit.rules.ExternalResource() {
        // prepare runs before each test body; nothing is undone afterwards.
        override fun before() = prepare()
    }

    /** The stub's API as another device calls it (outside the app). */
    fun <T> api(block: suspend MarsApiService.() -> T): T = runBlocking { RetrofitClient.api.block() }
    /**
     * other.id is sent in the request; the stub first looks it up as a user id and then as a
     * phone. A missing body or chat id throws here.
     */
    fun chatOf(user: User, other: User): String = api { createChat("Bearer ${user.token}", CreateChatRequest(other.id)).body()!!.chatId!! }
    fun say(user: User, chatId: String, text: String): String =
        api { sendMessage("Bearer ${user.token}", SendMessageRequest(chatId, text)).body()!!.messageId!! }
    fun history(user: User, chatId: String): List<MessageDto> = api { getMessages("Bearer ${user.token}", chatId).body()!! }

    /** A row of [user] left PENDING in the app's database, as a failed send leaves it; returns its id. */
    fun pending(user: User, chatId: String, text: String, type: String = "TEXT", mediaUrl: String? = null): String {
        val id = java.util.UUID.randomUUID().toString()
        val dao = DatabaseProvider.getDatabase(ApplicationProvider.getApplicationContext()).messageDao()
        // The row is stamped with the current time, and the same UUID fills two constructor
        // arguments.
        runBlocking { dao.insertMessage(MessageEntity(id, chatId, user.id, text, System.currentTimeMillis(), id, null, "PENDING", false, type = type, mediaUrl = mediaUrl)) }
        return id
    }

    /** A socket of [user] to the stub, keeping every event it receives. */
    fun socketOf(user: User, events: MutableList<JSONObject>): WebSocket {
        val request = Request.Builder().url(server.url + "ws").header("Authorization", "Bearer ${user.token}").build()
        // Each call builds its own OkHttpClient.
        return OkHttpClient().newWebSocket(request, object : WebSocketListener() {
            // OkHttp calls this on its reader thread, so [events] should be a thread-safe list if
            // the test reads it meanwhile.
            override fun onMessage(webSocket: WebSocket, text: String) { events += JSONObject(text) }
        })
    }

    /** The network is up: work waiting for it runs (WorkManager's test helper holds constrained work until told). */
    fun networkUp() {
        val app = ApplicationProvider.getApplicationContext<Context>()
        // Only work already ENQUEUED when this runs is released, and get() blocks until the query
        // returns. Work enqueued later stays held until the next call.
        androidx.work.WorkManager.getInstance(app).getWorkInfos(androidx.work.WorkQuery.fromStates(androidx.work.WorkInfo.State.ENQUEUED)).get()
            .forEach { androidx.work.testing.WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(it.id) }
    }

    /** Stores [user]'s session in the app's cache, as a finished sign-in leaves it. */
    fun storeSession(user: User) {
        // commit writes synchronously, so the session is in place before the app starts and reads
        // it.
        ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("mars_cache", Context.MODE_PRIVATE).edit()
            .putString("jwt_token", user.token).putBoolean("is_logged_in", true).putString("my_user_id", user.id)
            .putString("name", user.name).putString("phone", user.phone).commit()
    }

    /** A TCP relay in front of the stub: [down] cuts the app off the server, [up] serves again on the same port. */
    class Relay(private val target: Int) {
        private val host = InetAddress.getByName("localhost")
        /**
         * A free port is found by binding and closing a socket at once. up() binds the same number
         * again each time, so the app's server address stays valid across down/up.
         */
        val port = ServerSocket(0, 50, host).use { it.localPort }
        private var listener: ServerSocket? = null
        /**
         * Holds both ends of every relayed connection so down can cut them all.
         */
        private val open = CopyOnWriteArrayList<Socket>()

        init { up() }

        fun up() {
            // reuseAddress lets up() bind the port again right after down() closed it, while old
            // connections may still hold it in TIME_WAIT.
            val server = ServerSocket().apply { reuseAddress = true; bind(InetSocketAddress(host, port)) }
            listener = server
            thread(isDaemon = true) {
                while (true) {
                    // accept throws once down closes this listener, which ends the accept thread.
                    val a = try { server.accept() } catch (e: IOException) { break }
                    val b = Socket(host, target)
                    open += a; open += b
                    // One thread copies each direction of the pair.
                    pipe(a, b); pipe(b, a)
                }
            }
        }

        fun down() {
            listener?.close()
            // Closing both ends makes the pipe threads' copies fail and stop, so the app's open
            // connections drop instead of hanging.
            open.forEach { it.close() }
            open.clear()
        }

        private fun pipe(from: Socket, to: Socket) = thread(isDaemon = true) {
            // The copy ends at end of stream or on an error. Closing both sockets then stops the
            // opposite pipe as well.
            try { from.getInputStream().copyTo(to.getOutputStream()) } catch (_: IOException) { }
            from.close(); to.close()
        }
    }
}

/**
 * The app's backgrounds animate forever, so Compose never idles on its own: tests stop the clock
 * (mainClock.autoAdvance = false) and move it on in steps, running the main looper's posted work,
 * until the condition holds.
 */
fun androidx.compose.ui.test.junit4.ComposeTestRule.pumpUntil(timeoutMs: Long = 15_000, condition: () -> Boolean) {
    mainClock.autoAdvance = false
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) {
            "condition not met in $timeoutMs ms; screen:\n" + runCatching {
                // On timeout, the message carries the printed semantics tree of every root, or the
                // exception text if printing fails.
                onAllNodes(androidx.compose.ui.test.isRoot()).printToString(Int.MAX_VALUE)
            }.getOrElse { it.toString() }
        }
        // Each step moves app time by 100 ms and sleeps 20 ms of real time, so background threads
        // can make progress, then runs the looper's posted work. The timeout counts wall time
        // only.
        mainClock.advanceTimeBy(100)
        Thread.sleep(20)
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()
    }
}

/** Moves the stopped clock on by [ms] of app time. */
fun androidx.compose.ui.test.junit4.ComposeTestRule.pump(ms: Long) {
    mainClock.autoAdvance = false
    // The count is truncated: pump(250) advances 200 ms, and anything under 100 ms advances
    // nothing.
    repeat((ms / 100).toInt()) {
        mainClock.advanceTimeBy(100)
        Thread.sleep(10)
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()
    }
}

/** Waits until a node with this test tag is in the tree. */
fun androidx.compose.ui.test.junit4.ComposeTestRule.awaitTag(tag: String, timeoutMs: Long = 15_000) =
    pumpUntil(timeoutMs) { onAllNodes(androidx.compose.ui.test.hasTestTag(tag)).fetchSemanticsNodes().isNotEmpty() }

/** Waits until a node showing this text is in the tree. */
fun androidx.compose.ui.test.junit4.ComposeTestRule.awaitText(text: String, timeoutMs: Long = 15_000) =
    pumpUntil(timeoutMs) { onAllNodes(androidx.compose.ui.test.hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

/** Whether a node showing this text is in the tree now. */
fun androidx.compose.ui.test.junit4.ComposeTestRule.hasText(text: String) =
    onAllNodes(androidx.compose.ui.test.hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
