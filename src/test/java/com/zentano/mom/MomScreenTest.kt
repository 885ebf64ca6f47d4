package com.zentano.mom

import android.content.Context
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider.getApplicationContext
import com.zentano.MainActivity
import com.zentano.Prefs
import com.zentano.Role
import com.zentano.TestServer
import java.time.LocalDateTime
import java.time.ZoneId
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MomScreenTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val ctx = getApplicationContext<Context>()

    @Test fun showsCodeAndSavesServer() {
        Prefs.setRole(ctx, Role.MOM); Prefs.setOnboarded(ctx, true)
        val exp = System.currentTimeMillis() + 3_600_000
        Prefs.savePair(ctx, "123456", exp)
        ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("123  456").assertExists()
        compose.onNodeWithText("Valable jusqu'à " + until(exp, System.currentTimeMillis())).assertExists()
        compose.onNodeWithText("ZentaNo").performTouchInput { longClick() }
        compose.onNodeWithContentDescription("Adresse du serveur").performTextInput("http://127.0.0.1:9")
        compose.onNodeWithText("Enregistrer").performScrollTo().performClick()
        compose.waitForIdle()
        assertEquals("http://127.0.0.1:9", Prefs.serverOverride(ctx))
    }

    @Test fun consentYesAndLeaving() {
        val server = TestServer()
        Prefs.setRole(ctx, Role.MOM); server.configure(ctx)
        val svc = Robolectric.setupService(HelperAccessibilityService::class.java)
        ReflectionHelpers.callInstanceMethod<Unit>(svc, "onServiceConnected")
        server.next("hello")
        fun ask(): ActivityScenario<ConsentActivity> {
            server.send("start_task", "text" to "Wi-Fi", "helper" to "Paul")
            server.until { svc.held }
            return ActivityScenario.launch(shadowOf(svc).nextStartedActivity)
        }
        val yes = ask()
        compose.onNodeWithText("Paul veut t'aider sur ton téléphone.").assertExists()
        compose.onNodeWithText("Oui, j'accepte").performClick()
        compose.waitForIdle()
        assertTrue(server.next("consent").getBoolean("yes"))
        yes.onActivity { assertTrue(it.isFinishing) }
        ask().close()
        assertEquals(false, server.next("consent").getBoolean("yes"))
        svc.onDestroy(); server.close()
    }

    @Test fun untilSaysTomorrow() {
        val now = LocalDateTime.of(2026, 6, 10, 20, 0).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        assertEquals("21:05", until(now + 65 * 60_000L, now))
        assertEquals("demain 09:30", until(now + 810 * 60_000L, now))
    }
}
