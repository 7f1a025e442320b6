/*
 * Checks the media upload worker in two ways. The chat view model queues real uploads and writes
 * rows that the test watches in the database. The worker is also built directly and run through
 * doWork with hand-made input, which skips WorkManager scheduling and constraints. Each direct run
 * carries the file name as its temporary message id, so the row it updates can be looked up by
 * that name. Failures are checked both by the worker's result, retry or failure, and by the text
 * and status the row ends with.
 */
package com.pelrofen.mars

import android.app.Application
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Looper
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.workDataOf
import com.pelrofen.mars.data.local.entity.MessageEntity
import com.pelrofen.mars.ui.chat.ChatViewModel
import com.pelrofen.mars.util.MediaUploadWorker
import java.io.File
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** How an upload is typed (MIME type, extension) and how the upload worker fails. */
@RunWith(RobolectricTestRunner::class)
class MediaUploadRulesTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val me = TestBackend.signUp("Дина")
    private val partner = TestBackend.signUp("Ефим")
    /**
     * Lazy, so the view model is built only on first use, after the test has stored the session.
     */
    private val vm by lazy { ChatViewModel(app) }
    private val dao by lazy { vm.messageDao }
    private val chatId by lazy { TestBackend.chatOf(me, partner) }

    /**
     * Cancelling the scope stops the view model's coroutines so they cannot keep running into the
     * next test.
     */
    @After fun tearDown() = vm.viewModelScope.cancel()

    /**
     * The first emission of the flow is the chat's current list of rows.
     */
    private fun rows(): List<MessageEntity> = runBlocking { dao.getMessagesByChatId(chatId).first() }
    private fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        // Polls every 50 ms for up to 15 s and runs pending main-looper tasks each round so posted
        // work can finish; on timeout the failure message lists the current rows.
        while (!condition()) { check(System.currentTimeMillis() < end) { "condition not met: ${rows()}" }; Thread.sleep(50); shadowOf(Looper.getMainLooper()).idle() }
    }

    private fun work(file: File, mime: String, vararg flags: String): ListenableWorker.Result = runBlocking {
        // Each extra flag becomes a boolean entry set to true.
        val input = workDataOf("FILE_PATH" to file.absolutePath, "MIME_TYPE" to mime, "CHAT_ID" to chatId,
            "RECEIVER_ID" to partner.id, "TEMP_MSG_ID" to file.name, *flags.map { it to true }.toTypedArray())
        TestListenableWorkerBuilder<MediaUploadWorker>(app).setInputData(input).build().doWork()
    }
    /**
     * single fails if the id matches no row or several.
     */
    private fun shown(id: String) = rows().single { it.id == id }

    @Test
    fun uploadsAreTypedByMimeAndExtensionAndFailuresShowOnTheirRow() {
        TestBackend.storeSession(me)
        // a file the resolver has no type for is typed by its extension
        vm.initChat(partner.id)
        waitFor { vm.getActualChatId() == chatId }
        val expected = mapOf("clip.mp4" to "VIDEO", "tune.mp3" to "AUDIO", "shot.jpg" to "IMAGE", "app.apk" to "FILE")
        expected.keys.forEach { vm.uploadFile(Uri.fromFile(File(app.filesDir, it).apply { writeBytes(ByteArray(3000) { 1 }) }), app) }
        // TestBackend.networkUp is called on every poll, until all four uploads are SENT.
        waitFor {
            TestBackend.networkUp()
            rows().count { it.status == "SENT" } == 4
        }
        val sent = rows().filter { it.status == "SENT" }
        // Both sides are sorted, so the order in which the uploads finish does not matter.
        assertEquals(expected.values.sorted(), sent.map { it.type }.sorted())
        // an .apk keeps its extension
        val apk = sent.single { it.type == "FILE" }.mediaUrl!!
        assertTrue(apk.endsWith(".apk"))

        // an empty file fails for good, and its source is gone
        val empty = File(app.cacheDir, "empty.bin").apply { writeBytes(ByteArray(0)) }
        assertEquals(ListenableWorker.Result.failure(), work(empty, "*/*"))
        assertEquals("❌ Ошибка файла (0 байт)" to "FAILED", shown("empty.bin").let { it.content to it.status })
        assertFalse(empty.exists())

        // no server: the row shows the network failure, the source stays for the retry
        val kept = File(app.cacheDir, "kept.bin").apply { writeBytes(ByteArray(100) { 2 }) }
        System.setProperty("mars.server.url", "http://localhost:1/")
        // Result.retry is what makes WorkManager run the same input again, which is why the file
        // is kept.
        assertEquals(ListenableWorker.Result.retry(), work(kept, "application/pdf"))
        assertEquals("❌ Сбой сети" to "FAILED", shown("kept.bin").let { it.content to it.status })
        assertTrue(kept.exists())

        // a rejected upload (the session is no longer valid) shows the server error
        TestBackend.server
        // From here the worker must get the server's own rejection of the token, which ends in
        // failure and a different row message than the network case.
        TestBackend.storeSession(me.copy(token = "expired"))
        // The same file is reused; it survived the network failure above.
        assertEquals(ListenableWorker.Result.failure(), work(kept, "application/pdf"))
        assertEquals("❌ Ошибка сервера" to "FAILED", shown("kept.bin").let { it.content to it.status })

        // signed out: nothing to upload with
        app.getSharedPreferences("mars_cache", 0).edit().remove("jwt_token").commit()
        assertEquals(ListenableWorker.Result.failure(), work(File(app.cacheDir, "x.bin").apply { writeBytes(ByteArray(10)) }, "*/*", "IS_IMAGE"))
    }

    /** A big photo goes out at most 1920 px on its longer side (sampling alone left 2000 x 1500). */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun aPhotoIsScaledToAtMost1920PxOnItsLongerSide() {
        TestBackend.storeSession(me)
        val photo = File(app.cacheDir, "photo.png").apply { outputStream().use { Bitmap.createBitmap(4000, 3000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) } }
        assertEquals(ListenableWorker.Result.success(), work(photo, "image/png", "IS_IMAGE"))
        val sent = OkHttpClient().newCall(Request.Builder().url(rows().single { it.status == "SENT" }.mediaUrl!!).build()).execute().body!!.bytes()
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }.also { BitmapFactory.decodeByteArray(sent, 0, sent.size, it) }
        // Both sides scale by the same factor: 4000 x 3000 times 1920/4000 gives 1920 x 1440,
        // which keeps the 4:3 shape.
        assertEquals(1920 to 1440, bounds.outWidth to bounds.outHeight)
    }
}
