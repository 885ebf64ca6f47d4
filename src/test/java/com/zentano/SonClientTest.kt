package com.zentano

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.zentano.son.SonClient as S
import org.json.JSONArray
import org.json.JSONObject
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SonClientTest {
    private val c = ApplicationProvider.getApplicationContext<Context>()
    private val s = TestServer()
    private val a = "111111111"

    @Before fun go() {
        s.configure(c); Prefs.upsertLinked(c, a, "Mamie", true); Prefs.setSelected(c, a)
        S.start(c); s.next("hello")
    }
    @After fun end() { S.stop(); s.close() }

    // a revoked phone is dropped with a notice
    @Test fun revoked() {
        s.send("presence", "devices" to JSONArray().put(JSONObject().put("id", a).put("revoked", true)))
        s.until { S.devices.isEmpty() }
        assertTrue(S.notice!!.startsWith("Mamie"))
        assertNull(S.selectedId)
        assertTrue(Prefs.linked(c).isEmpty())
    }

    // another phone's status is ignored; going idle clears the prompts
    @Test fun status() {
        s.send("status", "deviceId" to a, "battery" to 50)
        s.send("status", "deviceId" to "222222222", "mode" to "task", "battery" to 5)
        s.send("status", "deviceId" to a, "mode" to "task")
        s.send("need_secret", "label" to "PIN"); s.send("need_confirm", "question" to "Q")
        s.until { S.needConfirm == "Q" }
        assertEquals(50, S.battery); assertEquals("PIN", S.needSecret)
        s.send("status", "deviceId" to a, "mode" to "idle")
        s.until { !S.inSession }
        assertEquals(null to null, S.needSecret to S.needConfirm)
    }

    // history is newest first
    @Test fun history() {
        S.startTask("Appeler"); s.send("done", "success" to true)
        s.until { S.result != null }
        S.blocked = null; S.startTask("Payer"); s.send("blocked", "reason" to "Wave")
        s.until { S.blocked != null }
        assertEquals(listOf("Payer" to "Bloqué", "Appeler" to "Réussi"), S.history.take(2).map { it.task to it.outcome })
    }

    // only a 6-digit code is sent
    @Test fun linkCode() {
        s.until { S.connected }
        S.linkDevice("12345"); assertEquals("Le code a 6 chiffres.", S.linkError)
        S.linkDevice("12 34 56"); assertNull(S.linkError)
        assertEquals("123456", s.next("link").getString("code"))
        s.send("link_error", "text" to "Code inconnu"); s.until { !S.linking }
    }
}
