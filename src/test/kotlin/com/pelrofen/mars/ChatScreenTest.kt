/*
 * Drives MainActivity's chat screen through Compose against the stub backend. The clock is
 * stopped, so time moves only when the test pumps. A second signed-up user plays the partner, and
 * that user's own socket records the events the app causes. Each test signs in through launch or
 * openChat and, where presence matters, starts the connection service by hand from the intent the
 * app issued. It then waits on nodes, server history or partner events. Bubbles are found by their
 * "msg_" tag together with descendant texts such as the delivery marks. tearDown closes the
 * activity, then the service, then the partner sockets.
 */
package com.pelrofen.mars

import android.app.Application
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.pelrofen.mars.TestBackend.chatOf
import com.pelrofen.mars.TestBackend.history
import com.pelrofen.mars.TestBackend.say
import com.pelrofen.mars.data.api.MessageIdRequest
import com.pelrofen.mars.data.local.provider.DatabaseProvider
import com.pelrofen.mars.service.MarsConnectionService
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.flow.first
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
import org.robolectric.shadows.ShadowLog

/** The chat screen's jobs, driven from MainActivity against the stub, with a second user as the partner. */
@RunWith(RobolectricTestRunner::class)
class ChatScreenTest {
    /**
     * With autoAdvance off, animations and delayed work in the app run only during pump calls, so
     * every wait in these tests goes through a pump helper.
     */
    @get:Rule val rule = createEmptyComposeRule().also { it.mainClock.autoAdvance = false }

    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * A new test instance per test means fresh users, and so an empty chat history, for each test.
     */
    private val me = TestBackend.signUp("Аня")
    private val partner = TestBackend.signUp("Борис")
    private var scenario: ActivityScenario<MainActivity>? = null
    private var service: ServiceController<MarsConnectionService>? = null
    /**
     * Every socket opened through socketOf is recorded here, so tearDown can cancel it even if the
     * test fails halfway.
     */
    private val sockets = mutableListOf<WebSocket>()

    @After fun tearDown() {
        scenario?.close()
        service?.destroy()
        sockets.forEach { it.cancel() }
    }

    /** Starts the app signed in as [me]. */
    private fun launch(intent: Intent = Intent(app, MainActivity::class.java)) {
        // The session is stored before the activity starts, so the app comes up signed in.
        TestBackend.storeSession(me)
        // A returning user: the chat list's first-run guide is behind them.
        app.getSharedPreferences("mars_cache", Context.MODE_PRIVATE).edit().putBoolean("guide_passed", true).commit()
        scenario = ActivityScenario.launch(intent)
    }

    /** Opens the chat with [partner] the way a notification does (OPEN_CHAT_ID). */
    private fun openChat(highlightId: String? = null) {
        // The same extras a notification carries. A null highlightId is put as a null extra.
        launch(Intent(app, MainActivity::class.java).putExtra("OPEN_CHAT_ID", partner.id)
            .putExtra("OPEN_CHAT_NAME", partner.name).putExtra("HIGHLIGHT_MESSAGE_ID", highlightId))
        // The input field only exists on the chat screen, so its appearance means the chat has
        // opened.
        awaitNode(hasTestTag("chat_input"))
    }

    /** Runs the connection service the app started, as the system would (it opens the app's socket). */
    private fun runService() {
        // Robolectric only records startService calls. nextStartedService takes the recorded
        // intent, and the controller then runs onCreate and onStartCommand with it.
        val started = shadowOf(app).nextStartedService
        service = Robolectric.buildService(MarsConnectionService::class.java, started).create().startCommand(0, 1)
    }

    /** A socket of [user] to the stub, closed after the test. */
    private fun socketOf(user: TestBackend.User, events: MutableList<JSONObject>) = TestBackend.socketOf(user, events).also { sockets += it }

    /**
     * Matches any node whose test tag starts with "msg_" and which has the text, plus every given
     * mark, somewhere among its descendants.
     */
    private fun bubble(text: String, vararg marks: String): SemanticsMatcher {
        var m = SemanticsMatcher("a message") { it.config.getOrNull(SemanticsProperties.TestTag)?.startsWith("msg_") == true } and
            hasAnyDescendant(hasText(text))
        marks.forEach { m = m and hasAnyDescendant(hasText(it)) }
        return m
    }
    /** pumpUntil that also runs the main looper, where the app's Dispatchers.Main work waits: the test clock alone does not run it. */
    private fun awaitNode(matcher: SemanticsMatcher) = rule.pumpUntil { rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
    /**
     * The counterpart of awaitNode: it pumps until no node matches any more.
     */
    private fun awaitGone(matcher: SemanticsMatcher) = rule.pumpUntil { rule.onAllNodes(matcher).fetchSemanticsNodes().isEmpty() }
    /**
     * Returns false instead of throwing when the node is missing or not on screen, so it can be
     * used as a polling condition.
     */
    private fun shown(matcher: SemanticsMatcher) = runCatching { rule.onNode(matcher).assertIsDisplayed() }.isSuccess
    /**
     * After a click, 300 ms of test time lets the recomposition and animations it started play out
     * under the stopped clock.
     */
    private fun tap(matcher: SemanticsMatcher) { rule.onNode(matcher).performClick(); rule.pump(300) }
    private fun type(text: String) {
        // A replacement, not an append, so typing twice leaves only the second text in the field.
        rule.onNodeWithTag("chat_input").performTextReplacement(text)
        rule.pump(300)
    }
    private fun send(text: String) { type(text); tap(hasTestTag("send_button")) }
    /**
     * An empty clipboard yields the string "null" through toString, so an assertion on it fails
     * with a readable value.
     */
    private fun clipboard() = app.getSystemService(ClipboardManager::class.java)!!.primaryClip?.getItemAt(0)?.text.toString()

    @Test
    fun opensChatFromListSyncsHistoryMarksReadAndShowsPartnerStatus() {
        // chatOf creates the chat on the server and say posts a message from the partner,
        // returning its id.
        val chatId = chatOf(partner, me)
        val hello = say(partner, chatId, "Привет от Бориса")
        val partnerEvents = CopyOnWriteArrayList<JSONObject>()
        val partnerSocket = socketOf(partner, partnerEvents)
        launch()
        runService()
        // The partner hearing "me" online shows that the service's socket is connected before the
        // chat is opened.
        rule.pumpUntil { partnerEvents.any { it.optString("type") == "USER_STATUS" && it.optString("userId") == me.id } }
        awaitNode(hasTestTag("chat_row_$chatId"))
        tap(hasTestTag("chat_row_$chatId"))
        // The row disappearing shows the app has left the chat list.
        awaitGone(hasTestTag("chat_row_$chatId"))

        awaitNode(hasTestTag("msg_$hello") and hasAnyDescendant(hasText("Привет от Бориса")))
        rule.onNode(hasText("Борис")).assertIsDisplayed()
        // "Б", the first letter of the partner's name, must show as well.
        rule.onNode(hasText("Б")).assertIsDisplayed()
        // Opening the chat marks it read: the partner gets CHAT_READ, and the server sets readAt
        // on the partner's one message.
        rule.pumpUntil { partnerEvents.any { it.optString("type") == "CHAT_READ" && it.optString("chatId") == chatId } }
        // single() also requires the history to hold exactly that one message.
        rule.pumpUntil { history(partner, chatId).single().readAt != null }

        rule.awaitText("в сети")
        // Closing the partner's socket must switch the header from online to "recently".
        partnerSocket.close(1000, null)
        rule.awaitText("был(а) недавно")
    }

    @Test
    fun sentTextGoesOutAndWaitsInOrderWhileServerIsDown() {
        // The relay forwards to the stub's port, so the test can cut the app's connection and
        // restore it without stopping the stub.
        val relay = TestBackend.Relay(java.net.URI(TestBackend.server.url).port)
        val partnerEvents = CopyOnWriteArrayList<JSONObject>()
        socketOf(partner, partnerEvents)
        // The app reads its server address from this property. The finally block restores it and
        // stops the relay, even if an assertion fails.
        System.setProperty("mars.server.url", "http://localhost:${relay.port}/")
        try {
            openChat()
            send("Первое")
            // "✓" shows once the server has accepted the message.
            awaitNode(bubble("Первое", "✓"))
            // The newest message sits at the bottom of the list, just above the input.
            val listBottom = rule.onNodeWithTag("message_list").fetchSemanticsNode().boundsInRoot.bottom
            // The 30 px tolerance allows for padding between the last bubble and the list's edge.
            assertTrue(rule.onNode(bubble("Первое")).fetchSemanticsNode().boundsInRoot.bottom > listBottom - 30)
            rule.pumpUntil { partnerEvents.any { it.optString("type") == "NEW_MESSAGE" && it.optString("text") == "Первое" } }

            // While the relay is down, both new messages keep the clock mark.
            relay.down()
            send("раз")
            send("два")
            awaitNode(bubble("раз", "🕓"))
            awaitNode(bubble("два", "🕓"))
            // Two more seconds of test time must not move "раз" out of the pending state.
            rule.pump(2_000)
            rule.onNode(bubble("раз", "🕓")).assertExists()

            relay.up()
            MarsAppState.networkRestoredSignal.tryEmit(Unit) // what the connection service does when the network is back
            awaitNode(bubble("раз", "✓"))
            awaitNode(bubble("два", "✓"))
            val texts = { partnerEvents.filter { it.optString("type") == "NEW_MESSAGE" }.map { it.optString("text") } }
            // Waits for all three messages, then checks the partner got them in the order they
            // were typed.
            rule.pumpUntil { texts().size == 3 }
            assertEquals(listOf("Первое", "раз", "два"), texts())
        } finally {
            System.setProperty("mars.server.url", TestBackend.server.url)
            relay.down()
        }
    }

    @Test
    fun repliesBySwipeCarryTheQuoteAndJumpToIt() {
        val chatId = chatOf(partner, me)
        val question = say(partner, chatId, "Вопрос")
        // Twenty later messages push the question far back in the history, so reaching it requires
        // a scroll.
        val chatter = List(20) { say(partner, chatId, "болтовня $it") }
        val partnerEvents = CopyOnWriteArrayList<JSONObject>()
        socketOf(partner, partnerEvents)
        openChat(highlightId = question)
        runService()
        rule.pumpUntil { partnerEvents.any { it.optString("type") == "USER_STATUS" && it.optString("userId") == me.id } }
        val questionShown = { shown(hasTestTag("msg_$question")) }

        // Opening with highlightId scrolls up to the message far back in the history.
        rule.pumpUntil(condition = questionShown)
        // Swiping the bubble left, to 300 px past its left edge, starts a reply; the "Ответ" label
        // confirms it.
        rule.onNodeWithTag("msg_$question").performTouchInput { swipeLeft(endX = left - 300f) }
        rule.awaitText("Ответ")
        send("Да")
        // The reply reaches the partner as the quote wrapped in reply markers, followed by the
        // text.
        rule.pumpUntil { partnerEvents.any { it.optString("text") == "§§§REPLY§§§Вопрос§§§ENDREPLY§§§Да" } }

        // Sending scrolls down to the new message; tapping its quote goes back up to the question.
        awaitNode(bubble("Да", "✓"))
        // The test takes a scroll value of 0 as the newest end of the list, which the send must
        // have scrolled to.
        rule.pumpUntil { rule.onNodeWithTag("message_list").fetchSemanticsNode().config[SemanticsProperties.VerticalScrollAxisRange].value() == 0f }
        // In the new bubble, the quote is the clickable node holding "Вопрос".
        tap(hasText("Вопрос") and hasClickAction())
        // The partner deletes a message while the jump runs (the clock stands still meanwhile);
        // the jump still lands on the question (the shrunk list threw it out of bounds).
        TestBackend.api { deleteMessage("Bearer ${partner.token}", MessageIdRequest(chatter[0])) }
        val dao = DatabaseProvider.getDatabase(app).messageDao()
        val end = System.currentTimeMillis() + 10_000
        // Waits until the deletion reaches the local database. The main looper is idled on each
        // pass because the stopped clock does not run it.
        while (runBlocking { dao.getMessagesByChatId(chatId).first() }.any { it.id == chatter[0] }) {
            check(System.currentTimeMillis() < end); Thread.sleep(20); shadowOf(android.os.Looper.getMainLooper()).idle()
        }
        rule.pump(2_000)
        // Lets the jump and the shrunk list settle before checking that the question is on screen.
        rule.waitForIdle()
        rule.pumpUntil(condition = questionShown)
    }

    @Test
    fun bubbleMenuReactsEditsCopiesDeletesAndSelects() {
        val chatId = chatOf(partner, me)
        val first = say(partner, chatId, "Как дела?")
        val second = say(partner, chatId, "Ты тут?")
        openChat()
        awaitNode(hasTestTag("msg_$second"))
        val serverMsg = { id: String -> history(partner, chatId).firstOrNull { it.id == id } }

        // Tapping a bubble opens its menu, which holds the reactions.
        tap(hasTestTag("msg_$first"))
        tap(hasText("🔥"))
        rule.pumpUntil { serverMsg(first)?.reaction == "🔥" }
        awaitNode(hasText("🔥") and !hasClickAction()) // under the bubble, the menu closed
        tap(hasTestTag("msg_$first"))
        // With the menu open again, choosing the same reaction removes it, both on the server and
        // under the bubble.
        tap(hasText("🔥") and hasClickAction())
        rule.pumpUntil { serverMsg(first)?.reaction == null }
        awaitGone(hasText("🔥"))

        send("Черновик")
        awaitNode(bubble("Черновик", "✓"))
        // Edit puts the bubble's text back in the input; sending then replaces the message rather
        // than adding a new one.
        tap(bubble("Черновик"))
        tap(hasText("Редактировать"))
        rule.onNodeWithTag("chat_input").assertTextEquals("Черновик")
        send("Чистовик")
        awaitNode(bubble("Чистовик"))
        // The edited text has to reach the server, not just the screen.
        rule.pumpUntil { history(partner, chatId).any { it.text == "Чистовик" } }
        tap(bubble("Чистовик"))
        tap(hasText("Копировать"))
        assertEquals("Чистовик", clipboard())
        tap(bubble("Чистовик"))
        tap(hasText("Удалить"))
        awaitGone(bubble("Чистовик"))
        rule.pumpUntil { history(partner, chatId).none { it.text == "Чистовик" } }

        // A long click starts selection with one message; tapping another adds it, and the counter
        // goes from "1" to "2".
        rule.onNodeWithTag("msg_$first").performTouchInput { longClick() }
        rule.awaitText("1")
        tap(hasTestTag("msg_$second"))
        awaitNode(hasText("2"))
        tap(hasContentDescription("Скопировать выделенное"))
        // The selected texts are copied in order and joined by a newline.
        assertEquals("Как дела?\nТы тут?", clipboard())
        rule.onNodeWithTag("msg_$second").performTouchInput { longClick() }
        tap(hasContentDescription("Удалить выделенное"))
        awaitGone(hasTestTag("msg_$second"))
        // In the end the server keeps only the first message, so the delete applied to the second
        // alone.
        rule.pumpUntil { history(partner, chatId).map { it.id } == listOf(first) }
    }

    @Test
    fun forwardsToAChatPickedFromTheUsersChats() {
        // A third user with their own chat gives the forward picker a target other than the
        // current chat.
        val third = TestBackend.signUp("Вика")
        val thirdChat = chatOf(third, me)
        val news = say(partner, chatOf(partner, me), "Новость")
        openChat()
        awaitNode(hasTestTag("msg_$news"))

        tap(hasTestTag("msg_$news"))
        tap(hasText("Переслать"))
        // The picker lists the user's chats, including the one the message came from.
        rule.awaitText("Вика")
        rule.awaitText("Борис")
        tap(hasText("Вика") and hasClickAction())
        // The forwarded message arrives in the third chat as "Переслано:" plus a newline and the
        // original text.
        rule.pumpUntil { history(third, thirdChat).map { it.text } == listOf("Переслано:\nНовость") }
    }

    @Test
    fun typingReachesThePartnerAndThePartnersTypingShows() {
        val chatId = chatOf(partner, me)
        val partnerEvents = CopyOnWriteArrayList<JSONObject>()
        val partnerSocket = socketOf(partner, partnerEvents)
        openChat()
        runService()
        // Matches a USER_TYPING event for "me" with the given isTyping value.
        val typing = { on: Boolean -> partnerEvents.any { it.optString("type") == "USER_TYPING" && it.optString("userId") == me.id && it.optBoolean("isTyping") == on } }

        rule.pumpUntil { partnerEvents.any { it.optString("type") == "USER_STATUS" && it.optString("userId") == me.id } }
        type("пишу")
        // Typing sends isTyping true. Pumping on with no more input must then produce a false
        // event by itself.
        rule.pumpUntil { typing(true) }
        rule.pumpUntil { typing(false) }

        // The partner's TYPING frame for this chat must show up in the app as the typing label.
        partnerSocket.send(JSONObject().put("type", "TYPING").put("chatId", chatId).put("isTyping", true).toString())
        rule.awaitText("печатает...")
    }

    @Test
    fun leavingTheChatReleasesIt() {
        val chatId = chatOf(partner, me)
        say(partner, chatId, "Пока")
        // subscriptionCount counts the flow's current collectors; the chat screen adds one while
        // it is open.
        val listeners = MarsAppState.networkRestoredSignal.subscriptionCount
        val before = listeners.value
        openChat()
        rule.awaitText("Пока")
        rule.pumpUntil { listeners.value == before + 1 }

        tap(hasContentDescription("Назад"))
        awaitNode(hasTestTag("chat_row_$chatId"))
        // Leaving the chat must remove the collector again and release the player, as the
        // ExoPlayerImpl log shows.
        rule.pumpUntil { listeners.value == before }
        rule.pumpUntil { ShadowLog.getLogsForTag("ExoPlayerImpl").any { it.msg.startsWith("Release") } }
    }
}
