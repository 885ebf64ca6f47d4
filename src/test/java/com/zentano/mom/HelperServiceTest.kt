package com.zentano.mom

import android.accessibilityservice.AccessibilityService.GLOBAL_ACTION_BACK
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.zentano.Prefs
import com.zentano.Role
import com.zentano.TestServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class HelperServiceTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    private val srv = TestServer()
    private lateinit var ctl: ServiceController<HelperAccessibilityService>
    private val svc get() = ctl.get()

    @After fun tearDown() { ctl.destroy(); srv.close() }

    private fun connect() {
        Prefs.setRole(ctx, Role.MOM)
        srv.configure(ctx)
        ctl = Robolectric.buildService(HelperAccessibilityService::class.java).create()
        ReflectionHelpers.callInstanceMethod<Unit>(svc, "onServiceConnected")
        srv.next("hello")
    }

    private fun status(check: (JSONObject) -> Boolean) { while (!check(srv.next("status"))) {} }

    private fun consented() {
        connect()
        srv.send("start_task", "text" to "Ouvre WhatsApp", "helper" to "Paul")
        status { it.getBoolean("held") }
        val i = shadowOf(svc).nextStartedActivity
        assertEquals(ConsentActivity::class.java.name, i.component!!.className)
        assertEquals("Paul", i.getStringExtra(ConsentActivity.EXTRA_HELPER))
        svc.onConsent(true)
        assertTrue(srv.next("consent").getBoolean("yes"))
        status { it.getString("mode") == "task" }
    }

    // start_task asks her consent; her yes starts the task
    @Test fun consent() = consented()

    // a key from her helper is carried out
    @Test fun backKey() {
        consented()
        srv.send("manual", "action" to JSONObject().put("kind", "key").put("key", "back"))
        srv.until { GLOBAL_ACTION_BACK in shadowOf(svc).globalActionsPerformed }
    }

    // USSD text is refused and ends the session
    @Test fun moneyGuard() {
        consented()
        srv.send("manual", "action" to JSONObject().put("kind", "type_text").put("text", "#144#"))
        assertTrue(srv.next("blocked").getString("reason").contains("#144#"))
        status { it.getString("mode") == "idle" }
        assertEquals("idle", svc.mode)
    }

    // pair_code then linked are stored
    @Test fun pairing() {
        connect()
        srv.send("pair_code", "code" to "123456", "expires" to 42L)
        srv.until { Prefs.pairCode(ctx) == "123456" }
        assertEquals(42L, Prefs.pairExpires(ctx))
        srv.send("linked", "hid" to "h1", "name" to "Paul")
        srv.until { Prefs.pairedHelperId(ctx) == "h1" }
        assertEquals("Paul", Prefs.pairedHelper(ctx))
        assertEquals("" to 0L, Prefs.pairCode(ctx) to Prefs.pairExpires(ctx))
    }
}
