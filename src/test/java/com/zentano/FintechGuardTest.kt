package com.zentano

import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FintechGuardTest {
    private val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()

    @Test fun flagsMoneyAppsAndUssd() {
        assertEquals("com.wave.personal", FintechGuard.protectedLabel(ctx, "com.wave.personal"))
        assertEquals("com.acme.mybank", FintechGuard.protectedLabel(ctx, "com.acme.mybank"))
        assertNull(FintechGuard.protectedLabel(ctx, ctx.packageName))
        assertNull(FintechGuard.protectedLabel(ctx, " "))
        assertNull(FintechGuard.protectedLabel(ctx, "com.android.settings"))
        assertTrue(FintechGuard.looksLikeUssd("#144#"))
        assertTrue(FintechGuard.looksLikeUssd("*155*1#"))
        assertFalse(FintechGuard.looksLikeUssd("155#"))
    }
}
