/*
 * Opens settings from the chat list for a signed-in user and changes each setting through the UI.
 * It then checks the local preferences and, for the profile fields and the avatar, the server's
 * own copy fetched with the user's token. The avatar picker is answered by reading the content
 * request the activity started and dispatching a result that carries a local PNG, then confirming
 * the dialog that follows.
 */
package com.pelrofen.mars

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsTest {
    private val user = TestBackend.signUp("Дина", phrase = null)
    private val app = AppUnderTest { TestBackend.storeSession(user) }
    @get:Rule val rules = app.rules
    private val rule get() = app.rule

    /**
     * Reads the server's profile directly, bypassing the app, with the token the user was signed
     * up with.
     */
    private fun serverProfile() = runBlocking { com.pelrofen.mars.data.api.RetrofitClient.api.getMyProfile("Bearer ${user.token}").body()!! }

    @Test
    fun settingsShowProfileEditBioVisibilityAvatarAndBackground() {
        app.awaitChatList()
        rule.onNodeWithContentDescription("Настройки").performClick()
        rule.awaitTag("bio_input")
        rule.onNodeWithText("Дина").assertExists()
        rule.onNodeWithText(user.phone).assertExists()

        rule.onNodeWithTag("bio_input").performTextReplacement("Живу на Марсе")
        // Invokes the click semantics action directly instead of injecting a touch at the node's
        // position.
        rule.onNodeWithTag("bio_save").performSemanticsAction(SemanticsActions.OnClick)
        rule.onNodeWithText("Никто").performSemanticsAction(SemanticsActions.OnClick)
        rule.pumpUntil { app.prefs.getString("bio", null) == "Живу на Марсе" }
        rule.pumpUntil { app.prefs.getString("phone_visibility", null) == "nobody" }
        // Each call fetches a fresh profile from the server.
        assertEquals("Живу на Марсе", serverProfile().bio)
        assertEquals("nobody", serverProfile().phoneVisibility)

        rule.onNodeWithText("Туманность").performSemanticsAction(SemanticsActions.OnClick)
        rule.pumpUntil { app.prefs.getString("2d_style", null) == "NEBULA" }
        rule.pump(500)
        rule.onNodeWithTag("theme_3d_switch").performSemanticsAction(SemanticsActions.OnClick)
        rule.pumpUntil { app.prefs.getBoolean("is_3d_theme", false) }
        // The switch is turned on and then off again, with the clock advanced between the clicks,
        // and the preference must follow each change.
        rule.pump(500)
        rule.onNodeWithTag("theme_3d_switch").performSemanticsAction(SemanticsActions.OnClick)
        rule.pumpUntil { !app.prefs.getBoolean("is_3d_theme", true) }

        val picture = File(rule.activity.cacheDir, "picked.png")
        picture.outputStream().use { Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF3366CC.toInt()) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // The avatar shows the name's initial, and clicking it must start the picker.
        rule.onNodeWithText("Д").performClick()
        rule.pump(200)
        // Robolectric records activities started for a result instead of launching them; this
        // takes the picker request.
        val started = shadowOf(rule.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, started.intent.action)
        // Dispatching through the registry with the recorded request code delivers the picked
        // file's uri to the activity's result callback.
        rule.activity.activityResultRegistry.dispatchResult(started.requestCode, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))
        // Only a Save node inside a dialog is matched.
        rule.pumpUntil { rule.onAllNodes(hasText("Сохранить") and hasAnyAncestor(isDialog())).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(hasText("Сохранить") and hasAnyAncestor(isDialog())).performClick()
        // An avatar under the test server's URL shows the picture was uploaded, not just kept
        // locally.
        rule.pumpUntil { app.prefs.getString("avatar", null)?.startsWith(TestBackend.server.url) == true }
        assertEquals(app.prefs.getString("avatar", null), serverProfile().avatarUrl)
    }
}
