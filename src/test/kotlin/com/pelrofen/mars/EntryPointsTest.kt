package com.pelrofen.mars

import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Telephony
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.google.firebase.messaging.RemoteMessage
import com.pelrofen.mars.TestBackend.chatOf
import com.pelrofen.mars.TestBackend.say
import com.pelrofen.mars.data.local.provider.DatabaseProvider
import com.pelrofen.mars.service.MarsFirebaseMessagingService
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** MainActivity opened from a notification, a deep link, a share, and a code read from an SMS. */
@RunWith(RobolectricTestRunner::class)
class EntryPointsTest {
    @get:Rule val rule = createEmptyComposeRule().also { it.mainClock.autoAdvance = false }

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val me = TestBackend.signUp("Аня", phrase = null)
    private val partner = TestBackend.signUp("Борис")
    private var scenario: ActivityScenario<MainActivity>? = null

    @After fun tearDown() { scenario?.close() }

    private fun launch(intent: Intent, signedIn: Boolean = true) {
        if (signedIn) TestBackend.storeSession(me)
        app.getSharedPreferences("mars_cache", Context.MODE_PRIVATE).edit().putBoolean("guide_passed", true).commit()
        scenario = ActivityScenario.launch(intent)
    }
    /**
     * Returns false instead of throwing, so it can serve as a pump condition.
     */
    private fun shown(tag: String) = runCatching { rule.onNodeWithTag(tag).assertIsDisplayed() }.isSuccess

    @Test
    fun notificationAndDeepLinkOpenTheChat() {
        val chatId = chatOf(partner, me)
        val key = say(partner, chatId, "Смотри сюда")
        repeat(20) { say(partner, chatId, "болтовня $it") }
        // The messaging service is built directly and given a data message, as a push would
        // deliver it.
        val fcm = Robolectric.buildService(MarsFirebaseMessagingService::class.java).create().get()
        fcm.onMessageReceived(RemoteMessage.Builder("mars@fcm.googleapis.com").setData(mapOf("type" to "NEW_MESSAGE", "id" to key,
            "chatId" to chatId, "senderId" to partner.id, "senderName" to partner.name, "content" to "Смотри сюда")).build())
        // The test looks the notification up by the hash of the partner's id.
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(partner.id.hashCode())

        // Tapping the notification opens the chat scrolled to the message, far back in the history.
        launch(shadowOf(notification.contentIntent).savedIntent)
        rule.awaitTag("chat_input")
        rule.awaitText("Борис")
        rule.pumpUntil { shown("msg_$key") }
        // The history is in before the chat closes (the link below opens the chat on its full local copy).
        val dao = DatabaseProvider.getDatabase(app).messageDao()
        // 21 is the key message plus the twenty chatter messages.
        rule.pumpUntil { runBlocking { dao.getMessagesByChatId(chatId).first() }.size == 21 }
        scenario!!.close()

        // The link carries the partner id and the URL-encoded partner name.
        val link = Uri.parse("mars://chat/${partner.id}/${Uri.encode("Борис")}")
        launch(Intent(Intent.ACTION_VIEW, link))
        rule.awaitTag("chat_input")
        // The latest message shows, taken from the local copy saved above.
        rule.awaitText("болтовня 19")
        rule.onNodeWithText("Борис").assertIsDisplayed()
        scenario!!.close()

        // The link reaches the app open on the chat list (singleTask: through onNewIntent) and opens the chat, once:
        // one "Назад" leads back to the list.
        launch(Intent(app, MainActivity::class.java))
        rule.awaitTag("chat_row_$chatId")
        // With the activity already on the chat list, the link arrives through onNewIntent.
        scenario!!.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, Intent(Intent.ACTION_VIEW, link)) }
        rule.awaitTag("chat_input")
        rule.awaitText("болтовня 19")
        rule.onNodeWithContentDescription("Назад").performClick()
        // After one "Назад" the chat input is gone and the list is back, so the chat was opened
        // only once.
        rule.pumpUntil { rule.onAllNodes(hasTestTag("chat_input")).fetchSemanticsNodes().isEmpty() }
        rule.awaitTag("chat_row_$chatId")
    }

    @Test
    fun sharedFilesLeadToTheChatList() {
        val chatId = chatOf(partner, me)
        val photo = Uri.parse("content://media/external/images/media/7")
        // A single shared image: the app goes to the chat list and keeps the URI in
        // MarsAppState.pendingSharedUris.
        launch(Intent(app, MainActivity::class.java).setAction(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, photo))
        rule.awaitTag("chat_row_$chatId")
        assertEquals(listOf(photo.toString()), MarsAppState.pendingSharedUris)

        // Shared again while the app is open on another screen: the running activity gets the intent.
        rule.onNodeWithContentDescription("Настройки").performClick()
        // The bio field shows that the settings screen is open.
        rule.awaitTag("bio_input")
        val files = arrayListOf(Uri.parse("content://media/external/file/8"), Uri.parse("content://media/external/file/9"))
        val again = Intent(app, MainActivity::class.java).setAction(Intent.ACTION_SEND_MULTIPLE).setType("*/*").putParcelableArrayListExtra(Intent.EXTRA_STREAM, files)
        // A second share replaces the stored URIs and leaves settings for the chat list.
        scenario!!.onActivity { InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, again) }
        rule.pumpUntil { rule.onAllNodes(hasTestTag("bio_input")).fetchSemanticsNodes().isEmpty() }
        rule.awaitTag("chat_row_$chatId")
        assertEquals(files.map { it.toString() }, MarsAppState.pendingSharedUris)
    }

    @Test
    fun smsCodeFillsTheSignInCode() {
        // Signed out, so the app starts at phone entry.
        launch(Intent(app, MainActivity::class.java), signedIn = false)
        rule.awaitTag("phone_input")
        rule.onNodeWithTag("phone_input").performTextInput(me.phone)
        rule.onNodeWithText("Получить код").performClick()
        rule.awaitText("Ожидайте звонок")
        // The code the stub issued for this phone number.
        val code = TestBackend.server.lastCodeFor(me.phone)!!

        // The code is embedded in ordinary text, and the app must pick it out of the broadcast
        // SMS.
        app.sendBroadcast(sms("Mars: код для входа $code. Никому его не сообщайте"))
        // The code field's editable text must equal the code.
        rule.pumpUntil { rule.onNodeWithTag("code_input").fetchSemanticsNode().config.getOrNull(SemanticsProperties.EditableText)?.text == code }
        rule.onNodeWithText("Подтвердить").performClick()
        rule.awaitText("Чаты")
    }

    /** An incoming SMS as the radio hands it over: one 3GPP SMS-DELIVER PDU from "1234", the text in UCS-2. */
    private fun sms(text: String): Intent {
        // UTF-16BE gives the UCS-2 bytes for these characters.
        val body = text.toByteArray(Charsets.UTF_16BE)
        val timestamp = byteArrayOf(0x52, 0x10, 0x51, 0x21, 0, 0, 0) // 2025-01-15 12:00:00
        val pdu = byteArrayOf(0, 0x04, 4, 0x81.toByte(), 0x21, 0x43, 0, 0x08) + timestamp + byteArrayOf(body.size.toByte()) + body
        // The raw PDUs go under "pdus" and the format under "format", the extras the platform
        // reads SMS messages from.
        return Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION).putExtra("pdus", arrayOf<Any>(pdu)).putExtra("format", "3gpp")
    }
}
