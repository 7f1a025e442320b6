/*
 * Drives the messaging service directly with data messages while no activity runs, then checks
 * what it stored in the database, what notification it posted and what the notification's actions
 * do. Notifications are looked up by id: the hash of the partner's id for messages, and of that id
 * plus a suffix for reactions. So one message notification per partner gathers several lines.
 * Action taps are replayed by copying the saved intent out of the action's PendingIntent, adding
 * inline reply text as the system does, and broadcasting it to the app's registered receiver. The
 * Compose clock is stepped by hand, so waits go through pumpUntil.
 */
package com.pelrofen.mars

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.app.RemoteInput
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.RemoteMessage
import com.pelrofen.mars.TestBackend.chatOf
import com.pelrofen.mars.TestBackend.history
import com.pelrofen.mars.TestBackend.say
import com.pelrofen.mars.data.local.entity.MessageEntity
import com.pelrofen.mars.data.local.provider.DatabaseProvider
import com.pelrofen.mars.service.MarsFirebaseMessagingService
import com.pelrofen.mars.service.MarsNotificationReceiver
import java.io.File
import java.util.UUID
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Pushes handed to the messaging service with the app in the background, and the notification's actions. */
@RunWith(RobolectricTestRunner::class)
class PushTest {
    @get:Rule val rule = createEmptyComposeRule().also { it.mainClock.autoAdvance = false }

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val me = TestBackend.signUp("Аня")
    private val partner = TestBackend.signUp("Борис")
    private val chatId = chatOf(partner, me)
    /**
     * Getters are re-read on every access, so each use fetches the current database, preferences
     * and notification manager.
     */
    private val db get() = DatabaseProvider.getDatabase(app)
    private val prefs get() = app.getSharedPreferences("mars_cache", Context.MODE_PRIVATE)
    private val manager get() = app.getSystemService(NotificationManager::class.java)!!
    private val notifications get() = shadowOf(manager)
    private lateinit var fcm: MarsFirebaseMessagingService
    private var scenario: ActivityScenario<MainActivity>? = null

    @Before fun setUp() {
        TestBackend.storeSession(me)
        // The session is stored before the service is created, so anything the service reads at
        // creation already sees it.
        fcm = Robolectric.buildService(MarsFirebaseMessagingService::class.java).create().get()
    }

    /**
     * Closes any activity a test launched, so it does not outlive the test.
     */
    @After fun tearDown() { scenario?.close() }

    /** Plays FCM: hands the service a data message. */
    private fun push(vararg data: Pair<String, String>) =
        fcm.onMessageReceived(RemoteMessage.Builder("mars@fcm.googleapis.com").setData(mapOf(*data)).build())
    private fun pushNew(id: String, text: String) =
        push("type" to "NEW_MESSAGE", "id" to id, "chatId" to chatId, "senderId" to partner.id, "senderName" to partner.name, "content" to text)

    private fun stored() = runBlocking { db.messageDao().getMessagesByChatId(chatId).first() }
    private fun stored(id: String) = stored().single { it.id == id }
    private fun chat() = runBlocking { db.chatDao().getAllChats().first() }.single()
    /**
     * Null when no message notification for the partner is showing.
     */
    private fun shown() = notifications.getNotification(partner.id.hashCode())
    /**
     * The notification must use MessagingStyle; the !! fails otherwise.
     */
    private fun lines(n: Notification) = NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(n)!!.messages.map { it.text.toString() }
    /** The intent the notification's action [title] carries, as the system delivers it. */
    private fun action(title: String, reply: String? = null): Intent {
        val action = shown().actions.single { it.title == title }
        // A copy of the intent saved in the PendingIntent, so adding reply results does not change
        // the original.
        val intent = Intent(shadowOf(action.actionIntent).savedIntent)
        // The reply is attached as RemoteInput results for the action's own inputs, as an inline
        // reply from the notification would arrive.
        if (reply != null) RemoteInput.addResultsToIntent(action.remoteInputs, intent, Bundle().apply { putCharSequence("KEY_TEXT_REPLY", reply) })
        return intent
    }
    /** Delivers the action's broadcast as the system does; the receiver keeps it open while it works. */
    private fun tap(intent: Intent) {
        val receiver = shadowOf(app).registeredReceivers.single { it.broadcastReceiver is MarsNotificationReceiver }.broadcastReceiver
        app.sendBroadcast(intent)
        shadowOf(Looper.getMainLooper()).idle()
        // wentAsync proves the receiver called goAsync, so the broadcast stays pending while its
        // work runs past onReceive.
        assertTrue(shadowOf(receiver).wentAsync())
    }

    @Test
    fun newMessagePushStoresItAndShowsAMessagingNotification() {
        val id = say(partner, chatId, "Как долетел?")
        pushNew(id, "Как долетел?")

        // A pushed message is stored as DELIVERED, under the push's sender.
        assertEquals(listOf(partner.id, "Как долетел?", "DELIVERED"), stored(id).let { listOf(it.senderId, it.content, it.status) })
        assertEquals(listOf(chatId, "Борис", "Как долетел?"), chat().let { listOf(it.id, it.title, it.lastMessage) })
        val n = shown()
        assertEquals("Борис", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals(listOf("Как долетел?"), lines(n))
        assertEquals(listOf("Ответить", "Прочитано"), n.actions.map { it.title.toString() })
        assertEquals("KEY_TEXT_REPLY", n.actions[0].remoteInputs.single().resultKey)
    }

    @Test
    fun reactionPushUpdatesTheMessageAndNotifies() {
        val mine = say(me, chatId, "Фото с орбиты")
        // The message that gets the reaction must already be stored locally, since the reaction
        // push updates an existing row.
        runBlocking { db.messageDao().insertMessage(MessageEntity(mine, chatId, me.id, "Фото с орбиты", System.currentTimeMillis(), mine)) }
        val reaction = { r: String -> push("type" to "MESSAGE_REACTION", "messageId" to mine, "chatId" to chatId, "senderId" to partner.id,
            "senderName" to partner.name, "reaction" to r, "text" to "$r к «Фото с орбиты»") }

        reaction("❤️")
        assertEquals("❤️", stored(mine).reaction)
        // Reactions use a separate notification id, so they do not replace the message
        // notification.
        val n = notifications.getNotification((partner.id + "_reaction").hashCode())
        assertEquals("❤️ к «Фото с орбиты»", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString())

        // A taken-back reaction clears it and does not notify.
        manager.cancelAll()
        // The notifications were cleared just above, so the size check below counts only what the
        // empty reaction posts.
        reaction("")
        assertNull(stored(mine).reaction)
        assertEquals(0, notifications.size())
    }

    @Test
    fun newTokenIsStoredAndSentWhenTheAppStarts() {
        // FCM keeps the token it issues in its store (its no-backup mark says the store is this install's),
        // where getToken finds it, and tells the service.
        val version = app.packageManager.getPackageInfo(app.packageName, 0).versionCode.toString()
        File(ContextCompat.getNoBackupFilesDir(app), "com.google.android.gms.appid-no-backup").createNewFile()
        val issue = { token: String -> app.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE).edit().putString("|T|${FirebaseApp.getInstance().options.gcmSenderId}|*",
            JSONObject().put("token", token).put("appVersion", version).put("timestamp", System.currentTimeMillis()).toString()).commit() }
        val token = "fcm-" + UUID.randomUUID()
        issue(token)
        fcm.onNewToken(token)
        // onNewToken keeps the token locally and marks it unsynced; the default of true in the
        // next check makes it fail if the flag was never written.
        assertEquals(token, prefs.getString("fcm_token", null))
        assertFalse(prefs.getBoolean("fcm_token_synced", true))

        scenario = ActivityScenario.launch(MainActivity::class.java)
        // The token counts as synced only once the server holds exactly this token for the user.
        rule.pumpUntil { TestBackend.server.fcmTokenOf(me.id) == token && prefs.getBoolean("fcm_token_synced", false) }
        scenario!!.close()

        // A token that changed while the app was away and could not be sent is sent at the next start.
        val next = "fcm-" + UUID.randomUUID()
        issue(next)
        System.setProperty("mars.server.url", "http://localhost:1/")
        // The finally block restores the server property even if a wait inside times out, so the
        // third launch reaches the test server again.
        try {
            scenario = ActivityScenario.launch(MainActivity::class.java)
            // Waiting for the new token in the preferences shows the app read it at start; the
            // sleep gives the send attempt time to fail before the activity closes.
            rule.pumpUntil { prefs.getString("fcm_token", null) == next }
            Thread.sleep(1_000)
            scenario!!.close()
        } finally { System.setProperty("mars.server.url", TestBackend.server.url) }
        scenario = ActivityScenario.launch(MainActivity::class.java)
        rule.pumpUntil { TestBackend.server.fcmTokenOf(me.id) == next }
    }

    @Test
    fun pushTextIsCleanedAndTheNotificationShowsTheLastTenUnread() {
        val file = TestBackend.server.url + "files/"
        val texts = (1..9).map { "сообщение $it" } +
            listOf("§§§REPLY§§§Вопрос§§§ENDREPLY§§§ Ответ", "§§§MEDIA:VOICE:7§§§${file}v.m4a", "§§§MEDIA:IMAGE§§§${file}p.jpg")
        // The short sleep puts every push on its own millisecond, so the messages have distinct
        // times.
        texts.forEach { pushNew(say(partner, chatId, it), it); Thread.sleep(2) }

        // There are twelve pushes and the last ten are shown: messages 3 to 9 plus the three
        // marked ones. The markers are stripped, so the reply quote drops to its answer and the
        // media become labels.
        assertEquals((3..9).map { "сообщение $it" } + listOf("Ответ", "🎤 Голосовое сообщение", "📎 Файл / Изображение"), lines(shown()))
        assertEquals("📎 Файл / Изображение", chat().lastMessage)
        // The database keeps every text as pushed, markers included; only the notification and the
        // chat preview are cleaned.
        assertEquals(texts, stored().map { it.content })
    }

    @Test
    fun notificationReadMarksTheChatAndReplyIsSentOnce() {
        // The chat was never opened: its id comes from the push alone.
        val first = say(partner, chatId, "Ты дома?")
        pushNew(first, "Ты дома?")
        // Reading from the notification removes it and must mark the message read both in the
        // database and on the server.
        tap(action("Прочитано"))
        assertNull(shown())
        rule.pumpUntil { stored(first).status == "READ" && history(partner, chatId).single().readAt != null }

        val second = say(partner, chatId, "Ответь")
        pushNew(second, "Ответь")
        val reply = action("Ответить", "Уже лечу")
        tap(reply)
        tap(reply) // a second tap within 1.5 s
        assertEquals(1, ShadowToast.shownToastCount())
        assertNull(shown())
        // The reply is stored as PENDING first, and the message it answers is marked read.
        rule.pumpUntil { stored().any { it.content == "Уже лечу" && it.status == "PENDING" } }
        assertEquals("READ", stored(second).status)

        // The worker waits for the network.
        rule.pumpUntil { WorkManager.getInstance(app).getWorkInfosForUniqueWork("MarsPushedSync").get().isNotEmpty() }
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("MarsPushedSync").get().single()
        // Marks the work's constraints met, as if the network came up, which lets the queued work
        // run.
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(work.id)
        rule.pumpUntil { stored().single { it.content == "Уже лечу" }.status == "SENT" }
        // The server history holds the reply exactly once, after both messages.
        assertEquals(listOf("Ты дома?", "Ответь", "Уже лечу"), history(partner, chatId).map { it.text })
    }
}
