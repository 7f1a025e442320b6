/*
 * Drives MainActivity under Robolectric against the TestBackend stub to check the chat list and
 * the contacts screen end to end. Before launching, each test seeds state through three channels:
 * the stub's REST api (users, chats, messages), the local database from DatabaseProvider, and the
 * "mars_cache" shared preferences. launch() then stores my session, sets the guide flag and waits
 * for the first screen. The Compose clock never advances on its own, so every wait goes through
 * the rule's pump and await helpers. Rows are read back by test tag and sorted by their top edge,
 * which turns ordering checks into list equality, and PhoneBook supplies the phone book that the
 * contacts screen matches against the stub's users.
 */
package com.pelrofen.mars

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.MatrixCursor
import android.net.Uri
import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.Phone
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsProperties.TestTag
import androidx.compose.ui.semantics.SemanticsProperties.Text
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.pelrofen.mars.data.api.CreateChatRequest
import com.pelrofen.mars.data.api.MarsWebSocketClient
import com.pelrofen.mars.data.api.RetrofitClient
import com.pelrofen.mars.data.api.SendMessageRequest
import com.pelrofen.mars.data.api.SetupProfileRequest
import com.pelrofen.mars.data.local.entity.ChatEntity
import com.pelrofen.mars.data.local.entity.MessageEntity
import com.pelrofen.mars.data.local.provider.DatabaseProvider
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The phone book: the rows ContactRepository reads (Phone.CONTENT_URI), readable only with READ_CONTACTS. */
class PhoneBook : ContentProvider() {
    /**
     * Each row is contact id, display name and number. fillPhoneBook appends to this list on the
     * instance Robolectric registered, and query reads it on every call, so rows added after setup
     * still appear.
     */
    val rows = mutableListOf<Array<Any>>()
    override fun onCreate() = true
    /**
     * Throws SecurityException unless the app holds READ_CONTACTS, which is what puts the contacts
     * screen on its permission path. Otherwise it returns every row sorted by display name and
     * ignores projection, selection and sort. With fillPhoneBook's rows the cursor order is Алла,
     * Зоя, Петя (А < З < П in Unicode), so the order Зоя, Петя, Алла in all comes from the screen
     * and not from this provider.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
        if (context!!.checkCallingOrSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) throw SecurityException()
        else MatrixCursor(arrayOf(Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER)).apply { rows.sortedBy { it[1] as String }.forEach(::addRow) }
    /**
     * Read-only: type is unknown, inserts return no uri, and delete and update report zero rows
     * changed.
     */
    override fun getType(uri: Uri) = null
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}

/** The chat list and contacts, from MainActivity signed in against the stub. */
@RunWith(RobolectricTestRunner::class)
class ChatListAndContactsTest {
    /**
     * Init blocks and property initializers run in declaration order, so TestBackend.server is
     * read before the rule is built and before me is signed up.
     */
    init { TestBackend.server }

    /**
     * Activities start through ActivityScenario, so the rule owns no activity. With autoAdvance
     * off, animations and delayed effects move only when a test pumps the clock.
     */
    @get:Rule val rule = createEmptyComposeRule().also { it.mainClock.autoAdvance = false }

    /**
     * These are getters, not stored values: every access calls through again and the test instance
     * caches nothing.
     */
    private val app get() = ApplicationProvider.getApplicationContext<Application>()
    private val prefs get() = app.getSharedPreferences("mars_cache", Context.MODE_PRIVATE)
    private val db get() = DatabaseProvider.getDatabase(app)
    private val api get() = RetrofitClient.api
    /**
     * JUnit builds a new instance for every test, so each test signs up its own user and never
     * sees another test's chats.
     */
    private val me = TestBackend.signUp("Я")
    /**
     * Only launch() sets this. tearDown checks isInitialized because a test can throw before it
     * launches.
     */
    private lateinit var scenario: ActivityScenario<MainActivity>

    @After fun tearDown() {
        if (::scenario.isInitialized) scenario.close()
        // Tests that point the app at the unreachable localhost:1 address are reset to the stub
        // here, so a failure mid-test cannot carry that address into the next test.
        System.setProperty("mars.server.url", TestBackend.server.url)
        // Drops the socket that refreshesOnMessagesAndShowsTyping opens with connect.
        MarsWebSocketClient.disconnect()
    }

    /** Starts signed in (MarsTestHost gives each test a fresh install). */
    private fun launch(guidePassed: Boolean = true) {
        // Session and guide flag are written before the launch because the activity reads them as
        // it starts. commit writes synchronously, so the flag is already stored by then.
        TestBackend.storeSession(me)
        prefs.edit().putBoolean("guide_passed", guidePassed).commit()
        scenario = ActivityScenario.launch(MainActivity::class.java)
        // Waits for the screen that matches the flag: the list title, or the first-run guide's
        // welcome.
        rule.awaitText(if (guidePassed) "Чаты" else "Добро пожаловать на Марс")
    }

    /** A chat [partner] starts with me by writing [text]. */
    private fun chatWith(partner: TestBackend.User, text: String): String = runBlocking {
        // The partner creates the chat with me as the member, so it reaches my list as incoming.
        // The returned id also addresses the first message, and the non-null assertions make a
        // failed create fail the test at once.
        api.createChat("Bearer ${partner.token}", CreateChatRequest(me.id)).body()!!.chatId!!
            .also { api.sendMessage("Bearer ${partner.token}", SendMessageRequest(it, text)) }
    }

    /** Tags ([prefix] dropped) to texts of the rows shown, top to bottom. */
    private fun rows(prefix: String) = rule.onAllNodes(SemanticsMatcher(prefix) { it.config.getOrNull(TestTag)?.startsWith(prefix) == true })
        .fetchSemanticsNodes().sortedBy { it.boundsInRoot.top }.associate { it.config[TestTag].removePrefix(prefix) to it.config[Text].map { t -> t.text } }

    /**
     * Keys only, in screen order. associate builds a LinkedHashMap, so the sort by top edge
     * survives.
     */
    private fun chats() = rows("chat_row_").keys.toList()

    // ---------------------------------------------------------------- chat list

    /** Cached list first (server down), then the server's, with local-only chats, newest first. */
    @Test fun showsCachedThenServerChatsNewestFirst() {
        // Anna gets a profile avatar url so that her row is expected to carry an "Аватар" image.
        val anna = TestBackend.signUp("Анна")
        runBlocking { api.setupProfile("Bearer ${anna.token}", SetupProfileRequest("Анна", "http://localhost/a.png")) }
        // The forwarded text holds a media marker, and the row must render it as "📷 Фотография"
        // instead of the raw text.
        val annaChat = chatWith(anna, "Переслано:\n§§§MEDIA:IMAGE§§§http://x/p.jpg")
        val boris = TestBackend.signUp("Борис")
        val borisChat = chatWith(boris, "старое")
        // One hour back. Boris's local messages sit around this time, and the local-only chat sits
        // one hour earlier.
        val t = System.currentTimeMillis() - 3_600_000
        runBlocking {
            db.messageDao().insertMessage(MessageEntity("m1-$borisChat", borisChat, boris.id, "вопрос", t - 60_000))
            // My reply, already READ, is Boris's newest message. His row must show it with ✓✓ and
            // its time, not the server's "старое".
            db.messageDao().insertMessage(MessageEntity("m2-$borisChat", borisChat, me.id, "ответ", t, status = "READ"))
            // A chat that exists only locally, with a voice marker as its last text, must still be
            // listed after the server answers.
            db.chatDao().insertChat(ChatEntity("local-$borisChat", "Из пуша", "§§§MEDIA:VOICE:x", t - 3_600_000))
        }
        // The cached entry's id is not on the server, so seeing it proves the cache was rendered.
        // The 1 in lastMessageAt keeps it oldest.
        prefs.edit().putString("chat_list_cache", """[{"id":"cached-$borisChat","partnerName":"Из кэша","lastMessageAt":"1"}]""").commit()
        // Port 1 refuses connections, so the first load can only show the cache and the local
        // rows.
        System.setProperty("mars.server.url", "http://localhost:1/")
        launch()
        rule.pumpUntil { chats().containsAll(listOf("cached-$borisChat", "local-$borisChat")) }

        System.setProperty("mars.server.url", TestBackend.server.url)
        // Dropping to STARTED and back to RESUMED passes through a resume again, now with the stub
        // reachable, which makes the list reload from the server.
        scenario.moveToState(Lifecycle.State.STARTED)
        scenario.moveToState(Lifecycle.State.RESUMED)
        // The cache-only entry disappears once the server's list replaces the cached one.
        rule.pumpUntil { "cached-$borisChat" !in chats() }
        val mine = listOf(annaChat, borisChat, "local-$borisChat")
        // Filtering ignores any other rows. Expected order: Anna's message was sent just now,
        // Boris's newest local message is one hour old, and the local chat is two hours old, so
        // the newest-first order is Anna, Boris, local.
        assertEquals(mine, chats().filter { it in mine })
        rule.onNodeWithTag("chat_row_$annaChat").assertTextContains("Анна").assertTextContains("📷 Фотография")
        rule.onNode(hasTestTag("chat_row_$annaChat").and(hasContentDescription("Аватар"))).assertExists()
        // The expected time uses the default locale's HH:mm, the same value the row must show for
        // t.
        rule.onNodeWithTag("chat_row_$borisChat").assertTextContains("Борис").assertTextContains("ответ")
            .assertTextContains(SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(t))).assertTextContains("✓✓").assertTextContains("1")
        rule.onNodeWithTag("chat_row_local-$borisChat").assertTextContains("Из пуша").assertTextContains("🎤 Голосовое сообщение")
    }

    /** A socket event (the partner's message) and refreshSignal (a stored push) refresh the list; typing shows. */
    @Test fun refreshesOnMessagesAndShowsTyping() {
        val vera = TestBackend.signUp("Вера")
        val chat = chatWith(vera, "первое")
        // The OkHttp listener appends on its own thread while the test thread reads in pumpUntil,
        // so the list must tolerate concurrent access.
        val heard = CopyOnWriteArrayList<String>()
        // Vera's own socket does two jobs: it hears presence events, and later it sends the typing
        // event.
        val veraSocket = OkHttpClient().newWebSocket(Request.Builder().url(TestBackend.server.url + "ws").header("Authorization", "Bearer ${vera.token}").build(),
            object : WebSocketListener() { override fun onMessage(webSocket: WebSocket, text: String) { heard += text } })
        launch()
        rule.awaitText("первое")
        // The connection service's part: the app's socket with the user's token.
        MarsWebSocketClient.connect(me.token)
        // Vera hearing an online event that names me proves the app's socket is live before she
        // sends "второе".
        rule.pumpUntil { heard.any { "online" in it && me.id in it } }

        runBlocking { api.sendMessage("Bearer ${vera.token}", SendMessageRequest(chat, "второе")) }
        rule.awaitText("второе")
        // This row is written straight to the database with no socket event. Only the
        // refreshSignal emission below can bring it onto the list.
        runBlocking { db.messageDao().insertMessage(MessageEntity("push-$chat", chat, vera.id, "из пуша", System.currentTimeMillis())) }
        MarsAppState.refreshSignal.tryEmit(Unit)
        rule.awaitText("из пуша")
        // A TYPING event for this chat, sent from Vera's socket, must show as "печатает..." in my
        // row.
        veraSocket.send("""{"type":"TYPING","chatId":"$chat","isTyping":true}""")
        rule.awaitText("печатает...")
        veraSocket.cancel()
    }

    /** Long press selects, a tap in selection mode adds, the bar deletes and clears; a tap opens the chat. */
    @Test fun selectsDeletesAndOpensChats() {
        // The "%" in the third name is carried through to the chat screen and checked at the end.
        val (a, b, c) = listOf("Ада", "Бел", "Вик 100%").map { TestBackend.signUp(it) }
        val ids = listOf(a, b, c).map { chatWith(it, "привет") }
        // The connection service stores a local chat row for every incoming message.
        runBlocking { listOf(a, b).zip(ids).forEach { (user, id) -> db.chatDao().insertChat(ChatEntity(id, user.name, "привет", System.currentTimeMillis())) } }
        launch()
        rule.pumpUntil { chats().containsAll(ids) }

        // A long press enters selection mode with one row selected. After that, a plain tap adds a
        // row instead of opening its chat.
        rule.onNodeWithTag("chat_row_${ids[0]}").performTouchInput { longClick() }
        rule.awaitText("Выбрано: 1")
        rule.onNodeWithTag("chat_row_${ids[1]}").performClick()
        rule.awaitText("Выбрано: 2")
        rule.onNodeWithContentDescription("Удалить").performClick()
        // "Чаты" returns in place of the "Выбрано" counter once the delete clears the selection.
        rule.awaitText("Чаты")
        // the title comes back as the selection clears; the rows go with the local delete
        rule.pumpUntil { chats().filter { it in ids } == ids.drop(2) }
        // The delete also reaches the server: my chat list there keeps only the third chat.
        rule.pumpUntil { runBlocking { api.getMyChats("Bearer ${me.token}").body()!!.map { it.id } } == ids.drop(2) }
        // A new partner writes, the list refreshes, and the deleted chats stay gone.
        val later = chatWith(TestBackend.signUp("Гена"), "я тут")
        MarsAppState.refreshSignal.tryEmit(Unit)
        // The refresh must add the new chat without restoring the two deleted ones, which still
        // exist from the partners' side.
        rule.pumpUntil { chats().containsAll(listOf(later, ids[2])) && chats().none { it in ids.take(2) } }

        rule.onNodeWithTag("chat_row_${ids[2]}").performClick()
        // currentChatId is compared with the partner's user id (c.id), not with the chat id from
        // ids.
        rule.pumpUntil { MarsAppState.currentChatId == c.id }
        // The name reaches the chat as it is ("%" decoded twice came out as "\uFFFD").
        rule.awaitTag("chat_input")
        // The list's rows leave the tree, so the chat screen has replaced the list.
        rule.pumpUntil { rows("chat_row_").isEmpty() }
        rule.onNodeWithText("Вик 100%").assertExists()
    }

    /** The first-run guide hides the list until passed, and does not come back. */
    @Test fun guideShowsOnce() {
        launch(guidePassed = false)
        // While the guide is showing, no node carries the list title.
        assertTrue(rule.onAllNodes(hasText("Чаты")).fetchSemanticsNodes().isEmpty())
        rule.onNodeWithText("Понятно").performClick()
        rule.awaitText("Чаты")
        // Passing the guide persists the flag, which is what keeps the guide from returning.
        assertTrue(prefs.getBoolean("guide_passed", false))
        // Recreating the activity re-reads the stored flag, so the list must come straight back
        // without the welcome text.
        scenario.recreate()
        rule.awaitText("Чаты")
        assertTrue(rule.onAllNodes(hasText("Добро пожаловать на Марс")).fetchSemanticsNodes().isEmpty())
    }

    /** A loader shows while the list is loading (no cache, server down); the bar opens contacts and settings. */
    @Test fun showsLoaderAndOpensContactsAndSettings() {
        // A cache that is not valid JSON and an unreachable server leave nothing to show, so the
        // loader has to stay up.
        prefs.edit().putString("chat_list_cache", "не json").commit()
        System.setProperty("mars.server.url", "http://localhost:1/")
        launch()
        rule.pumpUntil { rule.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("Контакты").performClick()
        // READ_CONTACTS was never granted, so the contacts screen offers its permission button
        // instead of a list.
        rule.awaitText("Разрешить доступ")
        rule.onNodeWithContentDescription("Назад").performClick()
        rule.awaitText("Чаты")
        rule.onNodeWithContentDescription("Настройки").performClick()
        rule.awaitText("3D фон")
    }

    // ---------------------------------------------------------------- contacts

    private val all = listOf("Зоя", "Петя", "Алла")
    /**
     * Lazy, so only the contacts tests sign these users up, and they do it in the order first
     * used.
     */
    private val zoya by lazy { TestBackend.signUp("Зоя З.") }
    private val petr by lazy { TestBackend.signUp("Пётр П.") }

    /** The phone book: Петя and Зоя are users (Петя's number spelled otherwise), Алла is not. */
    private fun fillPhoneBook() {
        // setupContentProvider returns the registered instance, and its rows are what query
        // serves. Петя's number is rewritten from its last ten digits, so a phone ending in
        // 9991234567 becomes "8 (999) 1234567", and the screen still has to match him. Алла gets a
        // fresh number that no user has.
        Robolectric.setupContentProvider(PhoneBook::class.java, ContactsContract.AUTHORITY).rows += listOf(
            arrayOf(1, "Петя", "8 (${petr.phone.takeLast(10).take(3)}) ${petr.phone.takeLast(7)}"),
            arrayOf(2, "Зоя", zoya.phone), arrayOf(3, "Алла", TestBackend.newPhone()))
    }

    /**
     * Grants the permission app-wide through the Robolectric application shadow, so it also covers
     * checks made by PhoneBook.
     */
    private fun grant() = shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS)

    /**
     * The phone book is filled and the permission granted before launch, so the contacts screen
     * loads directly with no prompt.
     */
    private fun openContacts() {
        fillPhoneBook()
        grant()
        launch()
        rule.onNodeWithContentDescription("Контакты").performClick()
        // Listed, and the chat list gone: the slide-in is over, the rows stand where taps land.
        rule.pumpUntil { names() == all && rule.onAllNodes(hasText("Чаты")).fetchSemanticsNodes().isEmpty() }
    }

    /** Shown contacts by phone-book name, top to bottom, to their texts. */
    private fun contacts() = rows("contact_row_").values.associateBy { it.first { t -> t in all } }

    /**
     * Phone-book names in screen order, each taken as the first row text found in all.
     */
    private fun names() = contacts().keys.toList()

    /**
     * The first row whose texts include the name. The tag's suffix is whatever id the screen
     * assigned.
     */
    private fun contactTag(name: String) = "contact_row_" + rows("contact_row_").entries.first { name in it.value }.key

    /** The user's answer to the permission request on screen (Robolectric answers none). */
    private fun answerPermissionRequest(granted: Boolean) = scenario.onActivity { activity ->
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        // The request is a started activity, and its extras list the permissions asked for.
        val names = request.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!
        // The grant happens before the result is delivered, so any permission check the screen
        // makes on receiving it already sees READ_CONTACTS. Only the contacts permission may be
        // requested here.
        if (granted) grant().also { assertEquals(listOf(Manifest.permission.READ_CONTACTS), names.toList()) }
        // 0 and -1 are PERMISSION_GRANTED and PERMISSION_DENIED, one per requested name.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(names.size) { if (granted) 0 else -1 }))
    }

    /** Without READ_CONTACTS the screen asks; once granted, the list loads. */
    @Test fun asksForContactsPermissionAndLoadsOnceGranted() {
        fillPhoneBook()
        launch()
        // The first pending request at launch is answered and denied, so the contacts request is
        // the next one found below.
        answerPermissionRequest(granted = false) // notifications, asked at start
        rule.onNodeWithContentDescription("Контакты").performClick()
        rule.awaitText("Разрешить доступ")
        answerPermissionRequest(granted = true)
        rule.pumpUntil { names() == all }
    }

    /** Registered contacts first (by name, marked, with avatar), then the rest; search filters the list. */
    @Test fun listsMatchedContactsAndFilters() {
        // Only Зоя gets an avatar url, so only her row is checked for an "Аватар" image.
        runBlocking { api.setupProfile("Bearer ${zoya.token}", SetupProfileRequest("Зоя З.", "http://localhost/z.png")) }
        openContacts()
        // Зоя and Петя are users and are marked "В Mars". Алла is not and comes last.
        assertEquals(listOf(true, true, false), contacts().values.map { "В Mars" in it })
        rule.onNode(hasTestTag(contactTag("Зоя")).and(hasContentDescription("Аватар"))).assertExists()
        // Lower-case "пет" still finds Петя, so the filter ignores case. Зоя and Алла drop out.
        rule.onNodeWithTag("contact_search").performTextInput("пет")
        rule.pumpUntil { names() == listOf("Петя") }
    }

    /** A registered contact opens a chat with that user; an unregistered one only shows a toast. */
    @Test fun tappingContactOpensChatOrInvites() {
        openContacts()
        // Алла has no account, so tapping her only shows the invite toast and opens no chat.
        rule.onNodeWithTag(contactTag("Алла")).performClick()
        rule.pumpUntil { ShadowToast.getTextOfLatestToast() == "Сначала нужно пригласить пользователя на Марс!" }
        rule.onNodeWithTag(contactTag("Петя")).performClick()
        // The chat opens keyed by Пётр's user id.
        rule.pumpUntil { MarsAppState.currentChatId == petr.id }
    }
}
