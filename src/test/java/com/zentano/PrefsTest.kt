package com.zentano

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PrefsTest {
    private val c = ApplicationProvider.getApplicationContext<Context>()
    private fun sp() = c.getSharedPreferences("zentano", 0)

    // role, overrides, trimming, isConfigured (not on a fresh install), wsUrl
    @Test fun settings() {
        assertFalse(Prefs.isConfigured(c))
        sp().edit().putString("role", "BOSS").apply()
        assertNull(Prefs.role(c))
        Prefs.save(c, " https://sync.example ", "YOUR_FAMILY_CODE")
        assertEquals("" to "", Prefs.serverOverride(c) to Prefs.codeOverride(c))
        Prefs.save(c, "h", " 12345678901 ")
        assertFalse(Prefs.isConfigured(c))
        Prefs.save(c, "h", " 123456789012 ")
        assertEquals("123456789012", Prefs.codeOverride(c))
        assertTrue(Prefs.isConfigured(c))
        mapOf("https://a/" to "wss://a/ws", "http://a" to "ws://a/ws", "ws://a" to "ws://a/ws",
            "a:1" to "ws://a:1/ws", "wss://a/ws/" to "wss://a/ws").forEach { (u, w) ->
            Prefs.save(c, u, ""); assertEquals(w, Prefs.wsUrl(c))
        }
    }

    // filter and order, blank name kept, removal clears only its selection
    @Test fun linked() {
        sp().edit().putString("linked", """[{"id":"12345678","used":9},{"id":"111111111","name":"A","used":1},
            {"id":"222222222","name":"B","used":5}]""").apply()
        assertEquals(listOf("222222222", "111111111"), Prefs.linked(c).map { it.id })
        Prefs.upsertLinked(c, "111111111", " ", true)
        assertEquals(listOf("111111111" to "A", "222222222" to "B"), Prefs.linked(c).map { it.id to it.name })
        Prefs.setSelected(c, "222222222")
        Prefs.removeLinked(c, "111111111")
        assertEquals("222222222", Prefs.selectedId(c))
        Prefs.removeLinked(c, "222222222")
        assertNull(Prefs.selectedId(c))
        assertTrue(Prefs.linked(c).isEmpty())
    }

    // pairing clears the code, null unpairs; ids well formed and stable
    @Test fun pairingAndIds() {
        Prefs.savePair(c, "123456", 99)
        Prefs.setPaired(c, "h", "Paul")
        assertEquals(listOf("", 0L, "Paul"), listOf(Prefs.pairCode(c), Prefs.pairExpires(c), Prefs.pairedHelper(c)))
        Prefs.setPaired(c, null, "Paul")
        assertFalse(Prefs.isPaired(c))
        assertEquals("", Prefs.pairedHelper(c))
        repeat(40) {
            sp().edit().clear().commit()
            val d = Prefs.deviceId(c); val h = Prefs.helperId(c)
            assertTrue(d, d.matches(Regex("[1-9][0-9]{8}")) && h.matches(Regex("[0-9a-f]{32}")))
            assertEquals(d to h, Prefs.deviceId(c) to Prefs.helperId(c))
        }
    }
}
