package com.zentano

import android.os.Looper
import com.zentano.net.Link
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LinkTest {
    private val s = TestServer()
    private val got = CopyOnWriteArrayList<String>()
    private val link = Link(s.web.url("/ws").toString(), { JSONObject().put("type", "hello") },
        { got.add(it.getString("type")) }, { on, t -> got.add(if (on) "on" else "$t") })
    private fun wait(t: String) = s.until { got.lastOrNull() == t }
    private fun later(sec: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(sec))

    @After fun end() { s.close(); link.stop() }

    // hello on open, non-JSON text dropped
    @Test fun messages() {
        link.start(); s.next("hello")
        s.socket!!.send("pas du json"); s.send("ping")
        wait("ping")
        assertEquals(listOf("on", "ping"), got)
    }

    // a close reconnects after the backoff, 4003 does not
    @Test fun closes() {
        link.start(); s.next("hello")
        s.socket!!.close(4000, "x")
        wait("Connecté sur un autre téléphone")
        s.until { later(2); s.web.requestCount > 1 }
        s.next("hello")
        s.socket!!.close(4003, "x")
        wait("Code famille refusé par le serveur")
        val n = s.web.requestCount
        Thread.sleep(300); later(60); Thread.sleep(500)
        assertEquals(n, s.web.requestCount)
    }

    // the old socket's late close after stop() and start() leaves the new link alone
    @Test fun restart() {
        link.start(); s.next("hello")
        val old = s.socket
        link.stop(); link.start()
        s.until { s.socket !== old }; s.next("hello")
        Thread.sleep(300)
        assertTrue(link.send(JSONObject().put("type", "x")))
        later(30); Thread.sleep(300)
        assertEquals(2, s.web.requestCount)
    }
}
