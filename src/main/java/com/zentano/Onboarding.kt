package com.zentano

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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zentano.mom.HelperAccessibilityService
import com.zentano.mom.PairCodePanel
import com.zentano.mom.openAccessibilitySettings
import com.zentano.mom.rememberNow
import com.zentano.son.SonClient
import com.zentano.ui.C
import com.zentano.ui.Field
import com.zentano.ui.Ic
import com.zentano.ui.Icon
import com.zentano.ui.Pill
import com.zentano.ui.RoundIconButton
import com.zentano.ui.T

/** Embarquement : bienvenue, choix du rôle, puis les étapes de ce rôle (Step). */
@Composable
fun Onboarding(initial: Boolean, onDone: (Role) -> Unit) {
    val ctx = LocalContext.current
    var step by remember { mutableStateOf(if (initial) Step.Role else Step.Welcome) }
    val previous = remember { mutableStateListOf<Step>() }
    fun go(next: Step) { previous.add(step); step = next }
    fun choose(role: Role) {
        // Not onboarded yet: a restart comes back here, and her link starts for the code.
        Prefs.setRole(ctx, role)
        Prefs.setOnboarded(ctx, false)
        HelperAccessibilityService.instance?.reconnect()
        go(if (role == Role.MOM) Step.MomName else Step.SonName)
    }
    fun finish(role: Role) {
        Prefs.setRole(ctx, role)
        Prefs.setOnboarded(ctx, true)
        onDone(role)
    }
    Column(
        Modifier.fillMaxSize().background(C.Bg).windowInsetsPadding(WindowInsets.safeDrawing)
            .verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp),
    ) {
        if (previous.isNotEmpty()) RoundIconButton(Ic.Back, "Retour", { step = previous.removeAt(previous.lastIndex) }, C.Card)
        when (step) {
            Step.Welcome -> {
                Title("Bienvenue sur ZentaNo", "Aide un proche sur son téléphone, à distance, toujours avec son accord.")
                Next("Commencer") { go(Step.Role) }
            }
            Step.Role -> {
                Title("Qui es-tu ?", "Choisis ce que tu fais avec ZentaNo sur ce téléphone.")
                Pill("On m'aide sur ce téléphone", { choose(Role.MOM) }, Modifier.fillMaxWidth(), Ic.Person, height = 72.dp)
                Pill("J'aide un proche", { choose(Role.SON) }, Modifier.fillMaxWidth(), Ic.Hand, height = 72.dp)
            }
            Step.MomName -> NameStep("Ton proche verra ce nom sur son téléphone.", Prefs.deviceName(ctx)) {
                Prefs.saveDeviceName(ctx, it); go(Step.MomAccess)
            }
            Step.MomAccess -> {
                val on = HelperAccessibilityService.instance != null
                Title(
                    "Active l'aide",
                    "Pour que ton proche puisse t'aider, active ZentaNo dans les réglages d'accessibilité. " +
                        "Il te demandera toujours ton accord et ne touchera jamais à tes applis d'argent.",
                )
                if (on) Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                    Icon(Ic.Check, C.Green)
                    T("L'aide est activée", 17.sp, C.GreenInk, FontWeight.SemiBold)
                } else Pill("Ouvrir les réglages", { openAccessibilitySettings(ctx) }, Modifier.fillMaxWidth(), Ic.Settings, container = C.Card, content = C.Navy, border = C.Line)
                Next("Continuer", on) { go(Step.MomCode) }
            }
            Step.MomCode -> {
                Title("Ton code", "Donne ce code à la personne qui t'aide : elle l'entre sur son téléphone.")
                PairCodePanel(rememberNow())
                Next("Terminer") { finish(Role.MOM) }
            }
            Step.SonName -> NameStep("Ton proche verra ce nom quand tu voudras l'aider.", Prefs.myName(ctx)) {
                Prefs.saveMyName(ctx, it); go(Step.SonLink)
            }
            Step.SonLink -> {
                var code by remember { mutableStateOf("") }
                LaunchedEffect(Unit) { SonClient.start(ctx) }
                Title("Relie son téléphone", "Demande-lui le code à 6 chiffres affiché sur son téléphone.")
                Field("Code à 6 chiffres", code, { code = it }, "123 456", keyboardType = KeyboardType.Number)
                SonClient.linkError?.let { T(it, 15.sp, C.Red) }
                if (SonClient.selectedId != null) T("Relié à ${SonClient.deviceName}", 16.sp, C.GreenInk, FontWeight.SemiBold)
                Pill(if (SonClient.linking) "Liaison…" else "Lier", { SonClient.linkDevice(code) }, Modifier.fillMaxWidth(), enabled = !SonClient.linking)
                Pill(if (SonClient.selectedId != null) "Continuer" else "Plus tard", { go(Step.SonPromises) }, Modifier.fillMaxWidth(), container = C.Card, content = C.Navy, border = C.Line)
            }
            Step.SonPromises -> {
                Title("Nos promesses", "Ce que ZentaNo garantit à la personne que tu aides :")
                listOf(
                    "Ses applis d'argent ne sont jamais touchées.",
                    "Elle accepte toujours avant que tu l'aides.",
                    "Elle peut tout arrêter à tout moment.",
                ).forEach {
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                        Icon(Ic.Shield, C.Green)
                        T(it, 17.sp, C.Ink, modifier = Modifier.weight(1f))
                    }
                }
                Next("C'est promis") { finish(Role.SON) }
            }
        }
    }
}

@Composable
private fun Title(title: String, text: String) {
    T(title, 28.sp, C.Navy, FontWeight.Bold, line = 34.sp)
    T(text, 17.sp, C.Muted, line = 24.sp)
}

@Composable
private fun Next(text: String, enabled: Boolean = true, onClick: () -> Unit) {
    Pill(text, onClick, Modifier.fillMaxWidth(), Ic.ChevronRight, enabled = enabled)
}

/** A blank name keeps the button disabled. */
@Composable
private fun NameStep(text: String, initial: String, onSave: (String) -> Unit) {
    var name by remember { mutableStateOf(initial) }
    Title("Comment t'appelles-tu ?", text)
    Field("Ton prénom", name, { name = it })
    Next("Continuer", name.isNotBlank()) { onSave(name) }
}
