package com.zentano

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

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

    // an accented keyword in an installed app's label
    @Test fun flagsAccentedLabel() {
        val ai = ApplicationInfo().apply { packageName = "com.acme.facile"; nonLocalizedLabel = "Prêt Facile" }
        shadowOf(ctx.packageManager).installPackage(PackageInfo().apply { packageName = ai.packageName; applicationInfo = ai })
        assertEquals("Prêt Facile", FintechGuard.protectedLabel(ctx, "com.acme.facile"))
    }
}
