package com.zentano

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.zentano.mom.HelperAccessibilityService
import com.zentano.mom.MomScreen
import com.zentano.son.SonApp
import com.zentano.son.SonClient
import com.zentano.ui.C

@Composable
fun Root() {
    val ctx = LocalContext.current
    var role by remember { mutableStateOf(Prefs.role(ctx)) }
    // A stored onboarded flag counts only when a role is also stored. Otherwise onboarding is
    // shown again.
    var onboarded by remember { mutableStateOf(Prefs.onboarded(ctx) && Prefs.role(ctx) != null) }

    Box(Modifier.fillMaxSize().background(C.Bg), contentAlignment = Alignment.TopStart) {
        when {
            // A null role forces onboarding, even when onboarded is true.
            !onboarded || role == null -> Onboarding(initial = Prefs.welcomeSeen(ctx)) { r ->
                role = r
                onboarded = true
            }
            role == Role.MOM -> MomScreen { changeRole(ctx) { role = null; onboarded = false } }
            else -> SonApp { changeRole(ctx) { role = null; onboarded = false } }
        }
    }
}

/**
 * Persisted state is cleared and the Son client and accessibility service are reset before reset()
 * sends the UI back to onboarding.
 */
private fun changeRole(ctx: Context, reset: () -> Unit) {
    Prefs.setRole(ctx, null)
    Prefs.setOnboarded(ctx, false)
    SonClient.stop()
    HelperAccessibilityService.instance?.reconnect()
    reset()
}
