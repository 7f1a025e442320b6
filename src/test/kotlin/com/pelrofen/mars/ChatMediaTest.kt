package com.pelrofen.mars

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.os.ParcelFileDescriptor
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaRecorder
import android.net.Uri
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.media3.ui.PlayerView
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import coil.imageLoader
import com.pelrofen.mars.TestBackend.api
import com.pelrofen.mars.TestBackend.chatOf
import com.pelrofen.mars.TestBackend.history
import com.pelrofen.mars.data.api.MessageDto
import com.pelrofen.mars.data.api.SendMessageRequest
import com.pelrofen.mars.util.MarsStickerManager
import ja.burhanrashid52.photoeditor.DrawingView
import java.io.File
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaRecorder

/** Media, stickers and voice in an open chat, from MainActivity against the stub; WorkManager's test helper runs the upload worker. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = [ChatMediaTest.Microphone::class])
class ChatMediaTest {
    /** The microphone's part: a started recording leaves a short AAC clip in the recorder's file. */
    @Implements(MediaRecorder::class)
    class Microphone : ShadowMediaRecorder() {
        /**
         * The clip is written after super.start, so the recorder's output path is already set and
         * the file is in place when the app stops recording and uploads it.
         */
        @Implementation override fun start() {
            super.start()
            // Every recording gets the same bytes, which lets the voice test compare the upload
            // with clip("voice.m4a") byte for byte.
            File(outputPath).writeBytes(clip("voice.m4a"))
        }
    }

    /**
     * With autoAdvance off, the recording length and the animations follow the test's pump calls,
     * not real time.
     */
    @get:Rule val rule = createEmptyComposeRule().also { it.mainClock.autoAdvance = false }

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val me = TestBackend.signUp("Вера")
    private val partner = TestBackend.signUp("Глеб")
    /**
     * Lazy, so the chat is only looked up or made by tests that read history or post media, and
     * only after both users exist.
     */
    private val chatId by lazy { chatOf(partner, me) }
    /**
     * Nullable, so tearDown closes only a scenario that was actually launched.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    @After fun tearDown() { scenario?.close() }

    /** Opens the chat with [partner] as a notification does. */
    private fun openChat() {
        TestBackend.storeSession(me)
        app.getSharedPreferences("mars_cache", Context.MODE_PRIVATE).edit().putBoolean("guide_passed", true).commit()
        // OPEN_CHAT_ID carries the partner's user id, not a chat id.
        scenario = ActivityScenario.launch(Intent(app, MainActivity::class.java).putExtra("OPEN_CHAT_ID", partner.id).putExtra("OPEN_CHAT_NAME", partner.name))
        await(hasTestTag("chat_input"))
    }

    /**
     * onActivity runs the block on the main thread and returns after it, so the captured instance
     * is set when read.
     */
    private fun activity(): MainActivity { var a: MainActivity? = null; scenario!!.onActivity { a = it }; return a!! }
    private fun history(): List<MessageDto> = history(partner, chatId)
    private fun await(matcher: SemanticsMatcher) = rule.pumpUntil { rule.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Clicks through the semantics action instead of a touch, then pumps 300 ms so the click's
     * effects settle on the manual clock.
     */
    private fun tap(matcher: SemanticsMatcher) { rule.onNode(matcher).performSemanticsAction(SemanticsActions.OnClick); rule.pump(300) }
    private fun download(url: String) = OkHttpClient().newCall(Request.Builder().url(url).build()).execute().body!!.bytes()

    /** Waits, with the network up, until the partner's history holds a message of [type], and returns it. */
    private fun awaitSent(type: String): MessageDto {
        var sent: MessageDto? = null
        // Polls for up to 20 seconds, calling TestBackend.networkUp on every pass and taking the
        // newest message of the wanted type.
        rule.pumpUntil(20_000) {
            TestBackend.networkUp()
            sent = history().lastOrNull { it.type == type }
            sent != null
        }
        return sent!!
    }

    /** A file the phone holds, as the system picker hands it out (a content:// item of [Gallery]). */
    private fun file(name: String, bytes: ByteArray): Uri {
        // Registers Gallery under the "gallery" authority. The bytes go to the cache directory
        // under the same name, which openFile resolves from the uri's last segment.
        Robolectric.setupContentProvider(Gallery::class.java, "gallery")
        File(app.cacheDir, name).writeBytes(bytes)
        return Uri.parse("content://gallery/$name")
    }
    private fun picture(name: String) = file(name, java.io.ByteArrayOutputStream().also {
        // A white 400×300 PNG. The white background is what lets the stroke check tell drawn
        // pixels apart from untouched ones.
        Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFFFFFFFF.toInt()) }.compress(Bitmap.CompressFormat.PNG, 100, it)
    }.toByteArray())

    /** Taps the input's attach button and answers the system picker with [uri]. */
    private fun pick(uri: Uri) {
        tap(hasContentDescription("Прикрепить"))
        // The system picker is recorded as a started activity, not shown. Its request code routes
        // the answer.
        val started = shadowOf(activity()).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, started.intent.action)
        // Delivers the chosen uri as the picker's result directly through the activity's result
        // registry.
        activity().activityResultRegistry.dispatchResult(started.requestCode, Activity.RESULT_OK, Intent().setData(uri))
        rule.pump(300)
    }

    @Test
    fun attachedFileIsUploadedByTheWorkerAndShowsItsName() {
        openChat()
        // Index-derived bytes wrap at 256 (index 300 gives 44), so a truncated or reordered upload
        // fails the comparison below.
        val report = file("report.pdf", ByteArray(4000) { it.toByte() })
        pick(report)
        val sent = awaitSent("FILE")
        assertArrayEquals(ByteArray(4000) { it.toByte() }, download(sent.mediaUrl!!))
        // The bubble shows the stored file's name, the last segment of its url.
        await(hasText(sent.mediaUrl!!.substringAfterLast('/')))
    }

    @Test
    fun pickedImageIsEditedInThePhotoEditorAndTheDrawingIsSent() {
        openChat()
        pick(picture("photo.png"))
        tap(hasContentDescription("Кисть"))
        rule.pump(1000)
        // a stroke across the middle of the picture in the brush's colour (the accent cyan)
        val drawing = find<DrawingView>(activity().window.decorView)!!
        val y = drawing.height / 2f
        fun touch(action: Int, x: Float) = drawing.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0))
        touch(MotionEvent.ACTION_DOWN, drawing.width * 0.1f)
        // ACTION_DOWN at 10% of the width, moves at 20% through 90%, then ACTION_UP at 90%, all at
        // half the height, so the stroke crosses the centre pixel.
        for (i in 2..9) touch(MotionEvent.ACTION_MOVE, drawing.width * i / 10f)
        touch(MotionEvent.ACTION_UP, drawing.width * 0.9f)
        tap(hasContentDescription("Сохранить"))
        val sent = awaitSent("IMAGE")
        val bytes = download(sent.mediaUrl!!)
        val image = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        val middle = image.getPixel(image.width / 2, image.height / 2)
        // At the centre, red must be below 80 and blue above 180: a cyan-like stroke over the
        // white picture.
        assertTrue("stroke drawn: ${Integer.toHexString(middle)}", (middle shr 16 and 0xFF) < 80 && (middle and 0xFF) > 180)
        // Five pixels from the top the picture stays white (-1 is opaque white) or at least
        // strongly red, so the stroke did not flood the image.
        assertTrue(image.getPixel(image.width / 2, 5) == -1 || (image.getPixel(image.width / 2, 5) shr 16 and 0xFF) > 200)
    }

    @Test
    fun sharedItemsAreUploadedIntoTheNextOpenedChat() {
        // Set before the activity starts, so the first chat opened picks the item up.
        MarsAppState.pendingSharedUris = listOf(file("shared.pdf", ByteArray(2000) { 7 }).toString())
        openChat()
        val sent = awaitSent("FILE")
        assertEquals(2000, download(sent.mediaUrl!!).size)
        // The pending list is emptied once consumed, so a later chat will not upload the item
        // again.
        assertTrue(MarsAppState.pendingSharedUris.isEmpty())
    }

    @Test
    fun mediaBubblesShowPictureVideoAudioAndFile() {
        // Uploads as the partner and returns the stub's url for the stored file.
        fun upload(name: String, type: String, bytes: ByteArray) = api {
            uploadMedia("Bearer ${partner.token}", MultipartBody.Part.createFormData("file", name, bytes.toRequestBody(type.toMediaType()))).body()!!.url
        }
        // Each post carries the media marker in its text together with an explicit type and
        // mediaUrl.
        fun post(kind: String, url: String) = api { sendMessage("Bearer ${partner.token}", SendMessageRequest(chatId, "§§§MEDIA:$kind§§§$url", type = kind, mediaUrl = url)) }
        // The PNG's bytes are read back from the cache file that picture() wrote for it.
        val imageUrl = upload("view.png", "image/png", File(app.cacheDir, picture("view.png").lastPathSegment!!).readBytes())
        post("IMAGE", imageUrl)
        post("VIDEO", upload("clip.mp4", "video/mp4", ByteArray(3000)))
        val songUrl = upload("song.m4a", "audio/mp4", clip("voice.m4a"))
        post("AUDIO", songUrl)
        post("FILE", upload("notes.txt", "text/plain", "заметки".toByteArray()))
        openChat()

        await(hasText(songUrl.substringAfterLast('/'), substring = true))
        // The picture has loaded once Coil's memory cache holds an entry keyed by its url.
        rule.pumpUntil { app.imageLoader.memoryCache!!.keys.any { it.key == imageUrl } }
        // Requiring a click action picks the tappable bubble over any other node described
        // "Фотография".
        tap(hasContentDescription("Фотография") and hasClickAction())
        await(hasContentDescription("Закрыть"))
        tap(hasContentDescription("Закрыть"))
        tap(hasContentDescription("Смотреть"))
        // The video screen counts as open once a PlayerView in the view tree has a player
        // attached.
        rule.pumpUntil { find<PlayerView>(activity().window.decorView)?.player != null }
        tap(hasContentDescription("Закрыть"))
        // Closing removes the PlayerView from the view tree.
        rule.pumpUntil { find<PlayerView>(activity().window.decorView) == null }
        // the audio file plays in its own bubble
        tap(hasContentDescription("Слушать"))
        await(hasContentDescription("Пауза"))
        tap(hasContentDescription("Пауза"))
        await(hasContentDescription("Слушать"))
    }

    @Test
    fun stickerMenuSendsTheTappedSticker() {
        openChat()
        // the sticker button is the input's first control, left of the text field
        val field = rule.onNodeWithTag("chat_input").fetchSemanticsNode().boundsInRoot
        // The sticker button is the first clickable node ending at or left of the field's left
        // edge whose centre lies within 40 px of the field vertically.
        val button = rule.onAllNodes(hasClickAction()).fetchSemanticsNodes()
            .indexOfFirst { it.boundsInRoot.right <= field.left && it.boundsInRoot.center.y in field.top - 40..field.bottom + 40 }
        rule.onAllNodes(hasClickAction())[button].performClick()
        await(hasText("Внеземное"))
        tap(hasText("Внеземное"))
        // The second sticker of the second pack, reached through the "Внеземное" tab tapped above.
        val ufo = MarsStickerManager.availablePacks[1].stickers[1]
        // The tiles load from the stub standing in for the sticker image host, none shows the error slot
        rule.pumpUntil { app.imageLoader.memoryCache!!.keys.any { it.key == ufo.url } }
        assertTrue(rule.onAllNodes(hasContentDescription("Нет сети")).fetchSemanticsNodes().isEmpty())
        tap(hasTestTag("sticker_" + ufo.id))
        assertEquals(ufo.url, awaitSent("IMAGE").mediaUrl)
        // Sticker urls point at the stub, so the download below is served locally.
        assertTrue(ufo.url.startsWith(TestBackend.server.url))
        download(ufo.url).let { assertNotNull(BitmapFactory.decodeByteArray(it, 0, it.size)) }
        // The menu closes after a sticker is sent.
        rule.pumpUntil { !rule.hasText("Внеземное") }
    }

    @Test
    fun holdingTheMicRecordsAVoiceMessageAndSlidingLeftCancelsIt() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        openChat()
        // Holding the send button records. The 2.5 s pumped below comes back as a duration of 2
        // and the label "0:02".
        rule.onNodeWithTag("send_button").performTouchInput { down(center) }
        rule.pump(2500)
        rule.onNodeWithTag("send_button").performTouchInput { up() }
        val voice = awaitSent("VOICE")
        assertEquals(2, voice.duration)
        assertArrayEquals(clip("voice.m4a"), download(voice.mediaUrl!!))
        await(hasText("0:02"))

        rule.pump(500)
        rule.onNodeWithTag("send_button").performTouchInput { down(center) }
        rule.pump(1500)
        // Two 150 px moves to the left while the finger is still held cancel the recording before
        // it is released.
        rule.onNodeWithTag("send_button").performTouchInput { moveBy(Offset(-150f, 0f)); moveBy(Offset(-150f, 0f)); up() }
        rule.pump(3000)
        // The cancelled clip is never sent, and its voice_ temp file is gone from the cache.
        assertEquals(1, history().count { it.type == "VOICE" })
        assertTrue(app.cacheDir.listFiles()!!.none { it.name.startsWith("voice_") })

        // play, then seek half-way
        tap(hasContentDescription("Слушать"))
        await(hasContentDescription("Пауза"))
        // Seeks to the middle through the slider's SetProgress action. The progress it reports
        // must then reach at least 0.5.
        rule.onNodeWithTag("voice_seek").performSemanticsAction(SemanticsActions.SetProgress) { it(0.5f) }
        rule.pump(300)
        assertTrue(rule.onNodeWithTag("voice_seek").fetchSemanticsNode().config[SemanticsProperties.ProgressBarRangeInfo].current >= 0.5f)
    }

    private inline fun <reified T : View> find(view: View): T? = findIn(view, T::class.java)
    /**
     * Depth-first search: the node itself first, then each child in order. It returns the first
     * match, or null.
     */
    private fun <T : View> findIn(view: View, type: Class<T>): T? = when {
        type.isInstance(view) -> type.cast(view)
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findIn(view.getChildAt(it), type) }
        else -> null
    }

    /** The phone's files as a picker hands them out: the app cache's files under content://gallery/, with their MIME type. */
    class Gallery : ContentProvider() {
        override fun onCreate() = true
        /**
         * Only the extension decides the type: .png is an image, anything else is reported as a
         * PDF, which is why report.pdf and shared.pdf are sent as files.
         */
        override fun getType(uri: Uri) = if (uri.path!!.endsWith(".png")) "image/png" else "application/pdf"
        /**
         * Read-only descriptor on the cache file named by the last path segment, the place where
         * file() wrote the bytes.
         */
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(File(context!!.cacheDir, uri.lastPathSegment!!), ParcelFileDescriptor.MODE_READ_ONLY)
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    companion object {
        /**
         * Loaded from the root of the test classpath. The !! makes a missing resource fail
         * immediately.
         */
        fun clip(name: String): ByteArray = ChatMediaTest::class.java.getResourceAsStream("/$name")!!.readBytes()
    }
}
