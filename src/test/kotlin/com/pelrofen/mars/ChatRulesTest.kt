/*
 * Checks the chat rules directly on ChatViewModel, its message DAO, the message mappers and the
 * stub server, without a UI. The init block starts the stub first, and each test instance then
 * builds its own view model on the Robolectric application. The tests call view-model methods and
 * read the results back from the DAO or from vm.messages. Because the view model writes rows
 * asynchronously, a polling helper waits for them. The three tests cover quoting of replies and
 * media, the order and stop rule of the offline queue, and the DTO, entity and UI mappings.
 */
package com.pelrofen.mars

import android.app.Application
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import com.pelrofen.mars.data.api.CreateChatRequest
import com.pelrofen.mars.data.api.MessageDto
import com.pelrofen.mars.data.api.RetrofitClient
import com.pelrofen.mars.data.local.entity.MessageEntity
import com.pelrofen.mars.data.mapper.toDto
import com.pelrofen.mars.data.mapper.toEntity
import com.pelrofen.mars.data.mapper.toUiMessage
import com.pelrofen.mars.ui.chat.ChatViewModel
import com.pelrofen.mars.ui.chat.LocalMessagesCollector
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the chat screen rests on. */
@RunWith(RobolectricTestRunner::class)
class ChatRulesTest {
    init { TestBackend.server } // the app's server setting points at the stub before the view model takes its API

    /**
     * Kotlin runs init blocks and property initialisers in textual order, so the view model is
     * only built after the init block above has created TestBackend.server.
     */
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val vm = ChatViewModel(app)

    /**
     * JUnit makes a new instance, and so a new view model, for every test. Cancelling its scope
     * stops coroutines it left running, so they cannot write into the next test's database.
     */
    @After fun tearDown() = vm.viewModelScope.cancel()

    /**
     * Takes one snapshot: first() blocks the test thread until the DAO flow's first emission and
     * then returns those rows.
     */
    private fun rowsOf(chatId: String) = runBlocking { vm.messageDao.getMessagesByChatId(chatId).first() }

    /**
     * Polls every 20 ms for up to 10 s. Once the deadline passes, check throws
     * IllegalStateException("condition not met") and the test fails. It is needed because
     * sendMessage stores its rows asynchronously.
     */
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) { check(System.currentTimeMillis() < end) { "condition not met" }; Thread.sleep(20) }
    }

    @Test
    fun replyAndMediaMarkers() {
        // sendMessage quotes only the quoted message's own text, and media by its label.
        val partner = "p-" + UUID.randomUUID()
        // Only a receiver is set and no server chat id, so the rows land under the chat id
        // "offline_" plus the partner id, which is where the test looks for them.
        vm.currentRcvr = partner
        // The quoted message carries its own reply marker around an older quote, followed by a
        // voice media marker. The expected row keeps neither: the inner quote is dropped and the
        // voice becomes its label. The spaces around " ответ " are trimmed.
        vm.sendMessage(" ответ ", replyToId = "q1", replyToText = "§§§REPLY§§§старое§§§ENDREPLY§§§§§§MEDIA:VOICE:7§§§http://h/v.m4a")
        vm.sendMessage("и ещё", replyToId = "q2", replyToText = "просто текст")
        waitFor { rowsOf("offline_$partner").size == 2 }
        // Sorting by replyToId ("q1" before "q2") makes the destructuring independent of the order
        // the DAO returns the rows in.
        val (voice, plain) = rowsOf("offline_$partner").sortedBy { it.replyToId }
        assertEquals("§§§REPLY§§§🎤 Голосовое сообщение§§§ENDREPLY§§§ответ", voice.content)
        assertEquals("🎤 Голосовое сообщение", voice.replyToText)
        assertEquals("§§§REPLY§§§просто текст§§§ENDREPLY§§§и ещё", plain.content)
        // A row that has only been written locally is still PENDING; nothing here has been sent.
        assertEquals("PENDING", plain.status)

        // LocalMessagesCollector splits the quote off the content, shows UPLOADING as PENDING and
        // publishes newest first; a message is mine unless the partner sent it.
        val rows = listOf(
            MessageEntity("1", "c", partner, "§§§REPLY§§§цитата§§§ENDREPLY§§§тело", 1_000, replyToText = "старая"),
            MessageEntity("2", "c", "me", "§§§MEDIA:VOICE:3§§§http://h/a.m4a", 2_000, status = "UPLOADING", replyToText = "без маркеров"),
        )
        // With Main set to Unconfined, any work the collector dispatches to Main runs at once on
        // this thread, so vm.messages is filled when emit returns. resetMain in finally undoes the
        // swap even if emit throws.
        Dispatchers.setMain(Dispatchers.Unconfined)
        try { runBlocking { LocalMessagesCollector(vm).emit(rows) } } finally { Dispatchers.resetMain() }
        // Newest first: row "2" (2,000 ms) comes before row "1" (1,000 ms), so the first element
        // is the one sent by "me".
        val (mine, theirs) = vm.messages.value
        // The quote comes from the content's reply marker, not from replyToText ("старая"). Sender
        // equals partner, so isFromMe is false.
        assertEquals(listOf("тело", "цитата", false), listOf(theirs.text, theirs.replyMsg, theirs.isFromMe))
        // This content has no reply marker, so replyMsg falls back to replyToText. UPLOADING is
        // shown as PENDING, and sender "me" is not the partner, so the message counts as mine.
        assertEquals(listOf("без маркеров", "PENDING", true), listOf(mine.replyMsg, mine.status, mine.isFromMe))
    }

    @Test
    fun queueGoesOutInOrderAndStopsAtTheFirstFailure() {
        // Two real stub users and a real chat, so that syncOfflineQueue can reach the server as
        // "me".
        val me = TestBackend.signUp("Аня")
        val partner = TestBackend.signUp("Борис")
        TestBackend.storeSession(me)
        val chatId = runBlocking { RetrofitClient.api.createChat("Bearer ${me.token}", CreateChatRequest(partner.id)).body()!!.chatId!! }
        vm.currentRcvr = partner.id
        // Gives the view model the server chat id, so the queue is sent to this chat.
        vm.setActualChatId(chatId)
        // Stored out of order; "🎤 Отправка войса..." is an upload placeholder the repository refuses to send.
        val queue = listOf("b" to 2_000L, "a" to 1_000L, "🎤 Отправка войса..." to 3_000L, "d" to 4_000L)
        // The rows are written straight to the DAO, skipping sendMessage. The assertions right
        // after syncOfflineQueue read the server and the DAO without waiting, so the sync must be
        // finished when the call returns.
        runBlocking {
            for ((text, time) in queue) {
                vm.messageDao.insertMessage(MessageEntity(UUID.randomUUID().toString(), chatId, me.id, text, time, status = "PENDING", isSynced = false))
            }
            vm.syncOfflineQueue()
        }
        // Read as the partner: "a" (1,000) goes before "b" (2,000) despite the insert order. The
        // placeholder at 3,000 is refused and the queue stops there, so "d" at 4,000 is never sent
        // although it could be.
        val sent = runBlocking { RetrofitClient.api.getMessages("Bearer ${partner.token}", chatId).body()!! }.map { it.text }
        assertEquals(listOf("a", "b"), sent)
        // The statuses are listed in timestamp order: a and b are SENT, while the placeholder and
        // d stay PENDING for a later sync.
        assertEquals(listOf("SENT", "SENT", "PENDING", "PENDING"), rowsOf(chatId).map { it.status })
    }

    @Test
    fun messageMapperMapping() {
        // The DTO's own chatId "c1" wins over the argument "other". The millisecond string in
        // createdAt is parsed into a Long timestamp, and a readAt value makes the status READ.
        val read = MessageDto("m1", "c1", "u1", text = "привет", createdAt = "1700000000000", readAt = "1700000005000",
            replyToId = "m0", type = "VOICE", mediaUrl = "http://h/v.m4a", duration = 7, reaction = "🔥").toEntity("other")
        assertEquals(listOf("m1", "c1", "u1", "привет", 1_700_000_000_000L, "READ"),
            listOf(read.id, read.chatId, read.senderId, read.content, read.timestamp, read.status))
        assertEquals(listOf("m0", "VOICE", "http://h/v.m4a", 7, "🔥"), listOf(read.replyToId, read.type, read.mediaUrl, read.duration, read.reaction))

        // Missing fields: a fresh id, the given chat, the current time, TEXT, SENT.
        val bare = MessageDto(senderId = "u2", text = "x").toEntity("c2")
        assertEquals(listOf("c2", "TEXT", "SENT"), listOf(bare.chatId, bare.type, bare.status))
        assertNull(bare.readAt)
        // The timestamp falls back to the current time, checked here to within one minute.
        assertTrue(System.currentTimeMillis() - bare.timestamp < 60_000)
        // Converting the same DTO twice gives two different ids, so an id is generated on each
        // call.
        assertFalse(bare.id == MessageDto(senderId = "u2", text = "x").toEntity("c2").id)

        // To the server and back keeps the message; the UI model reads "mine" and "read" from sender and status.
        assertEquals(read, read.toDto().toEntity("other").copy(readAt = read.readAt, status = read.status))
        // The timestamp goes back out as its decimal string.
        assertEquals("1700000000000", read.toDto().createdAt)
        // isRead is forced to false, yet the UI model is read, because that comes from status
        // READ. isMine holds because the sender "u1" is the given user.
        val ui = read.copy(isRead = false).toUiMessage("u1")
        assertTrue(ui.isMine && ui.isRead)
        // Sender "u2" is not "u1", so the message is not mine. Status SENT leaves it unread even
        // with isRead set to true.
        assertFalse(bare.toUiMessage("u1").isMine || bare.copy(isRead = true).toUiMessage("u2").isRead)
    }
}
