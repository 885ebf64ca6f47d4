/*
 * Robolectric tests drive the son-side screen through Compose semantics while a TestServer plays
 * the other end of the connection. Each test calls open() to seed Prefs and wait for the
 * handshake, then clicks or types and reads what the app sent with server.next, or pushes a
 * message with server.send and polls SonClient with server.until before checking the UI. SonClient
 * is read and reset through the class itself, so its values outlive a test; open() clears result
 * and end() stops the client and closes the server.
 */
package com.zentano.son

import android.content.Context
import android.graphics.Bitmap
import android.util.Base64
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider.getApplicationContext
import com.zentano.MainActivity
import com.zentano.Prefs
import com.zentano.Role
import com.zentano.TestServer
import java.io.ByteArrayOutputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
class SonAppTest {
    /**
     * The empty rule launches no activity itself; open() starts MainActivity through
     * ActivityScenario and the rule finds its Compose content.
     */
    @get:Rule val compose = createEmptyComposeRule()
    private val ctx = getApplicationContext<Context>()
    private val server = TestServer()
    private val id = "123456789"

    /** Son role, phone "Maman" selected, app started and connected, state of earlier tests cleared. */
    private fun open() {
        Prefs.setRole(ctx, Role.SON); Prefs.setOnboarded(ctx, true); Prefs.saveMyName(ctx, "Paul")
        server.configure(ctx)
        Prefs.upsertLinked(ctx, id, "Maman", true); Prefs.setSelected(ctx, id)
        SonClient.result = null
        ActivityScenario.launch(MainActivity::class.java)
        // The handshake's hello and select are taken here, so a later server.next in a test sees
        // only messages caused by that test's own action.
        server.next("hello"); server.next("select")
        server.send("status", "deviceId" to id, "mode" to "idle")
        // send is asynchronous, so waiting for the mode to apply ensures every test starts from an
        // idle phone.
        server.until { SonClient.mode == "idle" }
    }

    /**
     * Stopping the client keeps its connection and state from leaking into the next test.
     */
    @After fun end() { SonClient.stop(); server.close() }

    @Test fun linksPhone() {
        open()
        compose.onNodeWithContentDescription("Téléphones").performClick()
        compose.onNodeWithText("Ajouter").performScrollTo().performClick()
        compose.onNodeWithContentDescription("Code à 6 chiffres").performScrollTo().performTextInput("654321")
        compose.onNodeWithText("Lier").performScrollTo().performClick()
        compose.waitForIdle()
        assertEquals("654321", server.next("link").getString("code"))
        // Answering with linked makes the app select the new phone on its own, which the next two
        // checks confirm in the outgoing message and in Prefs.
        server.send("linked", "id" to "987654321", "name" to "Mamie", "online" to true)
        assertEquals("987654321", server.next("select").getString("id"))
        assertEquals("987654321", Prefs.selectedId(ctx))
        compose.onNodeWithContentDescription("Oublier Mamie").assertExists()
    }

    @Test fun sendsQuickTask() {
        open()
        val task = HOME_TASKS[0]
        compose.onNodeWithText(task.label).performScrollTo().performClick()
        compose.onNodeWithText("Envoyer à Maman").performScrollTo().performClick()
        compose.waitForIdle()
        // The quick task sends its instruction text, not the label shown on the button.
        assertEquals(task.instruction, server.next("start_task").getString("text"))
    }

    @Test fun takesOverFromHome() {
        open()
        compose.onNodeWithText("Prendre la main").performScrollTo().performClick()
        compose.waitForIdle()
        server.next("takeover")
        server.send("status", "deviceId" to id, "mode" to "manual")
        server.until { SonClient.mode == "manual" }
        compose.onNodeWithText("Prise en main à distance").assertExists()
    }

    @Test fun confirmsAndShowsResult() {
        open()
        server.send("status", "deviceId" to id, "mode" to "task")
        server.send("need_confirm", "question" to "Je choisis Box-123 ?")
        // The UI is only checked after the question has reached SonClient, since the pushed
        // message arrives on another thread.
        server.until { SonClient.needConfirm != null }
        compose.onNodeWithText("Je choisis Box-123 ?").assertExists()
        compose.onNodeWithText("Oui").performScrollTo().performClick()
        compose.waitForIdle()
        assertTrue(server.next("confirm").getBoolean("yes"))
        server.send("done", "success" to true, "summary" to "Wi-Fi connecté")
        server.until { SonClient.result != null }
        compose.onNodeWithText("C'est fait").assertExists()
    }

    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE) fun tapOnMirrorIsScaled() {
        open()
        // A blank 200x400 JPEG keeps the 1:2 shape of the 1080x2160 size declared below.
        val jpeg = ByteArrayOutputStream().also { Bitmap.createBitmap(200, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, it) }
        server.send("status", "deviceId" to id, "mode" to "manual")
        server.send("screen", "jpeg" to Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP), "width" to 1080, "height" to 2160)
        server.until { SonClient.screen != null }
        compose.onNodeWithContentDescription("Écran de son téléphone").performScrollTo().performClick()
        compose.waitForIdle()
        val a = server.next("manual").getJSONObject("action")
        assertEquals("tap", a.getString("kind")); assertEquals(1080, a.getInt("ref_w"))
        // A click lands in the centre of the image, so x maps to about 1080 / 2 = 540, with a
        // margin of 5 for rounding; y is only checked to lie inside the 2160-pixel screen.
        assertTrue(a.toString(), a.getInt("x") in 535..545 && a.getInt("y") in 1..2159)
    }
}
