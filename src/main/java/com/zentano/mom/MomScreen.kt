package com.zentano.mom

import android.content.Context
import android.content.Intent
import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zentano.Prefs
import com.zentano.ui.C
import com.zentano.ui.Card
import com.zentano.ui.Field
import com.zentano.ui.Ic
import com.zentano.ui.Icon
import com.zentano.ui.Pill
import com.zentano.ui.T
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.delay

/** L'heure d'expiration ("14:05"), précédée de "demain" quand elle tombe le lendemain de [now]. */
fun until(expiresAt: Long, now: Long): String {
    val zone = ZoneId.systemDefault()
    val exp = Instant.ofEpochMilli(expiresAt).atZone(zone)
    val time = "%02d:%02d".format(exp.hour, exp.minute)
    val tomorrow = Instant.ofEpochMilli(now).atZone(zone).toLocalDate().plusDays(1)
    return if (exp.toLocalDate() == tomorrow) "demain $time" else time
}

internal fun openAccessibilitySettings(ctx: Context) {
    ctx.startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}

/** The time now, ticking every second: what reads it follows Prefs and the service. */
@Composable
internal fun rememberNow(): MutableState<Long> {
    val now = remember { mutableStateOf(System.currentTimeMillis()) }
    LaunchedEffect(Unit) {
        while (true) { delay(1_000); now.value = System.currentTimeMillis() }
    }
    return now
}

/** The pairing panel, fed from Prefs and the service at each tick of [now]. */
@Composable
internal fun PairCodePanel(now: MutableState<Long>) {
    val ctx = LocalContext.current
    val pairCode = remember { mutableStateOf(Prefs.pairCode(ctx)) }
    val pairExp = remember { mutableStateOf(Prefs.pairExpires(ctx)) }
    val asked = remember { mutableStateOf(false) }
    val connected = remember { mutableStateOf(false) }
    LaunchedEffect(now.value) {
        // Une nouvelle expiration veut dire qu'un nouveau code est arrivé.
        if (Prefs.pairExpires(ctx) != pairExp.value) asked.value = false
        pairCode.value = Prefs.pairCode(ctx)
        pairExp.value = Prefs.pairExpires(ctx)
        connected.value = HelperAccessibilityService.instance?.connected == true
    }
    val codeOk = pairCode.value.isNotBlank() && pairExp.value > now.value
    MomScreenPairCodeContent(codeOk, pairCode, pairExp, now, ctx, asked, connected)()
}

@Composable
fun MomScreen(onChangeRole: () -> Unit) {
    val ctx = LocalContext.current
    val now = rememberNow()
    val svc = HelperAccessibilityService.instance
    val advanced = remember { mutableStateOf(false) }
    // Read again at each tick.
    val paired = now.value.let { Prefs.isPaired(ctx) }
    Column(
        Modifier.fillMaxSize().background(C.Bg).windowInsetsPadding(WindowInsets.safeDrawing)
            .verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        T("ZentaNo", 30.sp, C.Navy, FontWeight.Bold, Modifier.pointerInput(Unit, MomScreenTapHandler(advanced)))
        Card(Modifier.fillMaxWidth()) {
            Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
                Icon(if (svc != null) Ic.Shield else Ic.ShieldX, if (svc != null) C.Green else C.Red, 36.dp)
                Column(Modifier.weight(1f)) {
                    T(if (svc != null) "L'aide est activée" else "L'aide est désactivée", 20.sp, C.Ink, FontWeight.Bold)
                    if (svc != null) T(if (svc.connected) "Connectée" else svc.status ?: "Connexion…", 15.sp, C.Muted)
                }
            }
            if (svc == null) {
                Pill("Activer l'aide", { openAccessibilitySettings(ctx) }, Modifier.fillMaxWidth().padding(top = 14.dp), Ic.Settings)
            }
        }
        if (svc != null && (svc.held || svc.mode != "idle")) {
            Card(Modifier.fillMaxWidth(), background = C.AmberSoft) {
                T(if (svc.held) "${svc.helper.ifBlank { "Ton proche" }} attend ton accord." else "${svc.helper.ifBlank { "Ton proche" }} t'aide en ce moment.", 17.sp, C.Amber, FontWeight.SemiBold)
            }
        }
        Card(Modifier.fillMaxWidth()) {
            if (paired) {
                T("Tu es aidée par", 15.sp, C.Muted, FontWeight.SemiBold)
                T(Prefs.pairedHelper(ctx).ifBlank { "ton proche" }, 26.sp, C.Navy, FontWeight.Bold)
                Pill("Retirer", {
                    if (svc != null) svc.removeHelper() else Prefs.setPaired(ctx, null, "")
                    now.value = System.currentTimeMillis()
                }, Modifier.fillMaxWidth().padding(top = 14.dp), Ic.Cross, container = C.Card, content = C.Red, border = C.Line, height = 52.dp, textSize = 16.sp)
            } else {
                PairCodePanel(now)
            }
        }
        if (advanced.value) {
            val server = remember { mutableStateOf(Prefs.serverOverride(ctx)) }
            val code = remember { mutableStateOf(Prefs.codeOverride(ctx)) }
            Card(Modifier.fillMaxWidth()) {
                Column(verticalArrangement = Arrangement.spacedBy(14.dp)) {
                    T("Réglages avancés", 18.sp, C.Ink, FontWeight.Bold)
                    Field("Adresse du serveur", server.value, { server.value = it }, Prefs.serverUrl(ctx))
                    Field("Code famille", code.value, { code.value = it })
                    Pill("Enregistrer", {
                        Prefs.save(ctx, server.value, code.value)
                        svc?.reconnect()
                    }, Modifier.fillMaxWidth(), height = 52.dp, textSize = 16.sp)
                    Pill("Changer de rôle", onChangeRole, Modifier.fillMaxWidth(), container = C.Card, content = C.Navy, border = C.Line, height = 52.dp, textSize = 16.sp)
                }
            }
        }
    }
}
