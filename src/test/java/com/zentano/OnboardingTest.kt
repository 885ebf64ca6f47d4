package com.zentano

import android.content.Context
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider.getApplicationContext
import com.zentano.mom.HelperAccessibilityService
import com.zentano.son.SonClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class OnboardingTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val ctx = getApplicationContext<Context>()

    @After fun tearDown() { HelperAccessibilityService.instance?.onDestroy(); SonClient.stop() }

    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    private fun start(role: String, name: String) {
        Prefs.save(ctx, "http://127.0.0.1:1", "")
        ActivityScenario.launch(MainActivity::class.java)
        click("Commencer")
        click(role)
        compose.onNodeWithContentDescription("Ton prénom").performTextInput("  ")
        compose.onNodeWithText("Continuer").assertIsNotEnabled()
        compose.onNodeWithContentDescription("Ton prénom").performTextReplacement(name)
        click("Continuer")
    }

    @Test fun momWalksToHerHome() {
        start("On m'aide sur ce téléphone", "Maman")
        compose.onNodeWithText("Continuer").assertIsNotEnabled()
        val svc = Robolectric.setupService(HelperAccessibilityService::class.java)
        ReflectionHelpers.callInstanceMethod<Unit>(svc, "onServiceConnected")
        compose.onNodeWithText("Continuer").assertIsEnabled()
        click("Continuer")
        click("Terminer")
        compose.onNodeWithText("L'aide est activée").assertExists()
        assertEquals(Role.MOM, Prefs.role(ctx))
        assertEquals("Maman", Prefs.deviceName(ctx))
        assertTrue(Prefs.onboarded(ctx))
    }

    @Test fun sonLeavesTheLinkForLater() {
        start("J'aide un proche", "Paul")
        click("Plus tard")
        click("C'est promis")
        compose.onNodeWithContentDescription("Réglages").assertExists()
        assertEquals(Role.SON, Prefs.role(ctx))
        assertEquals("Paul", Prefs.myName(ctx))
        assertTrue(Prefs.onboarded(ctx))
    }
}
