package com.zentano.son

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zentano.Prefs
import com.zentano.ui.Avatar
import com.zentano.ui.C
import com.zentano.ui.Card
import com.zentano.ui.Field
import com.zentano.ui.Icon
import com.zentano.ui.Ic
import com.zentano.ui.Pill
import com.zentano.ui.RoundIconButton
import com.zentano.ui.T

private enum class Sheet { TASKS, PHONES, SETTINGS }

/** Accueil de l'aidant : téléphone choisi, tâches, session en cours et réglages. */
@Composable
fun SonApp(onChangeRole: () -> Unit) {
    val ctx = LocalContext.current
    DisposableEffect(Unit) { SonClient.start(ctx); sonAppOnDispose() }
    var sheet by remember { mutableStateOf<Sheet?>(null) }
    var picked by remember { mutableStateOf<QuickTask?>(null) }
    val s = SonClient

    Box(Modifier.fillMaxSize().background(C.Bg)) {
        // Edge to edge: the insets come before the scroll, so nothing scrolls under the system bars.
        Column(
            Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing).verticalScroll(rememberScrollState()).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                val me = Prefs.myName(ctx)
                T(if (me.isBlank()) "Bonjour" else "Bonjour $me", 26.sp, C.Ink, FontWeight.Bold, Modifier.weight(1f))
                RoundIconButton(Ic.Gear, "Réglages", { sheet = Sheet.SETTINGS }, C.Card)
            }
            Section {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
                    Avatar(52.dp, if (s.selectedId != null) s.deviceOnline else null)
                    Column(Modifier.weight(1f)) {
                        if (s.selectedId == null) T("Choisis le téléphone à aider", 17.sp, C.Navy, FontWeight.Bold)
                        else {
                            T(s.deviceName.ifBlank { "Téléphone" }, 18.sp, C.Ink, FontWeight.Bold)
                            T(listOfNotNull(if (s.deviceOnline) "En ligne" else "Hors ligne", s.battery?.let { "Batterie $it %" }).joinToString(" · "), 14.sp, C.Muted)
                        }
                    }
                    RoundIconButton(Ic.Phone, "Téléphones", { sheet = Sheet.PHONES })
                }
            }
            s.error?.let { Banner(it, C.Red, C.OrangeSoft) }
            s.notice?.let { Banner(it, C.Navy, C.Soft, "Fermer le message") { s.notice = null } }
            s.blocked?.let { Banner("Bloqué : $it", C.Amber, C.AmberSoft, "Fermer le blocage") { s.blocked = null } }
            // Shown while she is asked, and the result after the session went idle, until "Terminer" clears it.
            if (s.inSession || s.held || s.result != null) Session() else Home(onPick = { picked = it }, onAll = { sheet = Sheet.TASKS }, onNoDevice = { sheet = Sheet.PHONES })
        }

        when (sheet) {
            Sheet.TASKS -> AllTasksSheet(onPick = { picked = it; sheet = null }, onClose = { sheet = null })
            Sheet.PHONES -> PhonesSheet { sheet = null }
            Sheet.SETTINGS -> SettingsSheet(onChangeRole) { sheet = null }
            null -> {}
        }
        picked?.let { task ->
            TaskReviewSheet(
                task, s.deviceName.ifBlank { "ton proche" }, s.selectedId != null,
                onSend = { s.startTask(it, task.label); picked = null },
                onNoDevice = { picked = null; sheet = Sheet.PHONES },
                onClose = { picked = null }
            )
        }
    }
}

@Composable
private fun Home(onPick: (QuickTask) -> Unit, onAll: () -> Unit, onNoDevice: () -> Unit) {
    var own by remember { mutableStateOf("") }
    T("Tâches rapides", 15.sp, C.Muted, FontWeight.SemiBold)
    HOME_TASKS.chunked(2).forEach { row ->
        Row(Modifier.height(IntrinsicSize.Min), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            row.forEach { task ->
                Column(
                    Modifier.weight(1f).fillMaxHeight().clip(RoundedCornerShape(24.dp)).background(C.Card)
                        .clickable(role = Role.Button) { onPick(task) }.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    Box(Modifier.size(40.dp).clip(RoundedCornerShape(14.dp)).background(C.Soft), contentAlignment = Alignment.Center) {
                        Icon(task.icon, C.Navy, 22.dp)
                    }
                    T(task.label, 15.sp, C.Ink, FontWeight.SemiBold, line = 20.sp)
                }
            }
        }
    }
    Pill("Toutes les tâches", onAll, Modifier.fillMaxWidth(), Ic.Grid, C.Card, C.Navy, height = 56.dp, textSize = 16.sp)
    Pill("Prendre la main", { if (SonClient.selectedId == null) onNoDevice() else SonClient.takeover() }, Modifier.fillMaxWidth(), Ic.Hand, C.Card, C.Navy, height = 56.dp, textSize = 16.sp)
    Section("Une autre demande") {
        Field("Ta consigne", own, { own = it }, "Ex. : ouvre WhatsApp et…")
        // Without a selected phone, the instruction waits and the phone list opens.
        Pill("Envoyer", {
            if (SonClient.selectedId == null) onNoDevice() else { SonClient.startTask(own); own = "" }
        }, Modifier.fillMaxWidth(), Ic.Send, height = 56.dp, textSize = 16.sp, enabled = own.isNotBlank())
    }
    if (SonClient.history.isNotEmpty()) Section("Historique") {
        SonClient.history.forEach { p ->
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Icon(if (p.ok) Ic.Check else Ic.Cross, if (p.ok) C.Green else C.Red, 20.dp)
                Column(Modifier.weight(1f)) {
                    T(p.task, 15.sp, C.Ink, FontWeight.SemiBold)
                    T(listOfNotNull(p.outcome, p.detail).joinToString(" · "), 13.sp, C.Muted, line = 18.sp)
                }
            }
        }
    }
}

@Composable
private fun Session() {
    val s = SonClient
    var secret by remember { mutableStateOf("") }
    var text by remember { mutableStateOf("") }
    Section(s.currentTask ?: "Session en cours") {
        if (s.held) T("En attente de son accord sur son téléphone…", 15.sp, C.Amber, FontWeight.SemiBold)
        else if (s.paused) T("En pause", 15.sp, C.Amber, FontWeight.SemiBold)
        s.steps.forEach { T("• $it", 15.sp, C.Muted, line = 21.sp) }
    }
    s.result?.let { Section { SessionResultContent(it) } }
    if (!s.inSession) return
    s.needSecret?.let { label ->
        Section(label) {
            Field("Mot de passe ou code", secret, { secret = it }, secure = true)
            Duo("Envoyer", { s.sendSecret(secret); secret = "" }, "Annuler", { s.cancelSecret(); secret = "" })
        }
    }
    s.needConfirm?.let { q -> Section(q) { Duo("Oui", { s.answerConfirm(true) }, "Non", { s.answerConfirm(false) }) } }
    val img = s.screen
    if (s.hiddenLabel != null) Banner("Écran masqué : ${s.hiddenLabel}", C.Amber, C.AmberSoft)
    else if (img != null) Image(
        img, "Écran de son téléphone",
        Modifier.fillMaxWidth().aspectRatio(s.screenW.toFloat() / s.screenH).clip(RoundedCornerShape(20.dp))
            // The outer handler consumes what the mirror (inner, served first) has read, so a swipe
            // on the screen does not scroll the page.
            .pointerInput(Unit) {
                awaitEachGesture { do { val e = awaitPointerEvent(); e.changes.forEach { it.consume() } } while (e.changes.any { it.pressed }) }
            }
            .pointerInput(Unit) { awaitEachGesture { mirrorPointer() } }
    )
    Duo(if (s.paused) "Reprendre" else "Pause", { if (s.paused) s.resume() else s.pause() }, "Arrêter", { s.stopSession() },
        if (s.paused) Ic.Play else Ic.Pause, Ic.Stop)
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        if (s.mode != "manual") Pill("Prendre la main", { s.takeover() }, Modifier.weight(1f), Ic.Hand, height = 54.dp, textSize = 16.sp)
        else Box(Modifier.weight(1f))
        RoundIconButton(Ic.Refresh, "Actualiser", { s.refresh() }, C.Card)
        RoundIconButton(Ic.Back, "Retour", { s.key("back") }, C.Card)
        RoundIconButton(Ic.Home, "Accueil", { s.key("home") }, C.Card)
    }
    Section("Sur son téléphone") {
        Field("Texte pour son téléphone", text, { text = it }, "Texte à écrire ou à lui dire")
        Duo("Écrire", { s.typeText(text); text = "" }, "Dire", { s.say(text); text = "" }, Ic.Text, Ic.Speaker, text.isNotBlank())
    }
}

@Composable
private fun PhonesSheet(onClose: () -> Unit) {
    val s = SonClient
    var adding by remember { mutableStateOf(false) }
    var code by remember { mutableStateOf("") }
    BottomSheet("Téléphones", onClose) {
        if (s.devices.isEmpty()) T("Aucun téléphone lié pour l'instant.", 15.sp, C.Muted)
        s.devices.forEach { d ->
            val name = d.name.ifBlank { "Téléphone" }
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(22.dp)).background(if (d.id == s.selectedId) C.Soft2 else C.Card)
                    .clickable(role = Role.Button) { s.select(d.id); onClose() }.padding(14.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                Avatar(44.dp, d.online)
                Column(Modifier.weight(1f)) {
                    T(name, 17.sp, C.Ink, FontWeight.Bold)
                    T(if (d.online) "En ligne" else "Hors ligne", 13.sp, C.Muted)
                }
                RoundIconButton(Ic.Cross, "Oublier $name", { s.forget(d.id) }, C.Bg, C.Red, 40.dp)
            }
        }
        if (!adding) Pill("Ajouter", { adding = true }, Modifier.fillMaxWidth(), Ic.Plus, C.Card, C.Navy, height = 56.dp, textSize = 16.sp)
        else Section("Ajouter un téléphone") {
            Field("Code à 6 chiffres", code, { code = it.filter(Char::isDigit).take(6) }, "123456", keyboardType = KeyboardType.Number)
            if (s.linking) T("Liaison en cours…", 14.sp, C.Muted)
            s.linkError?.let { T(it, 14.sp, C.Red) }
            Pill("Lier", { s.linkDevice(code) }, Modifier.fillMaxWidth(), Ic.Check, height = 56.dp, textSize = 16.sp, enabled = !s.linking)
        }
    }
}

@Composable
private fun SettingsSheet(onChangeRole: () -> Unit, onClose: () -> Unit) {
    val ctx = LocalContext.current
    val advanced = remember { mutableStateOf(false) }
    var name by remember { mutableStateOf(Prefs.myName(ctx)) }
    var server by remember { mutableStateOf(Prefs.serverOverride(ctx)) }
    var code by remember { mutableStateOf(Prefs.codeOverride(ctx)) }
    BottomSheet("Réglages", onClose) {
        // Appui long ici : adresse du serveur et code famille. Its own semantics node, so "Ton profil"
        // is not merged into the sheet's clickable node and a long press on it lands on this row.
        Row(
            Modifier.fillMaxWidth().semantics(mergeDescendants = true) {}.pointerInput(Unit, sonSetupPointerHandler(advanced)),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            Avatar(48.dp)
            T("Ton profil", 17.sp, C.Ink, FontWeight.Bold)
        }
        Field("Ton prénom", name, { name = it })
        if (advanced.value) {
            Field("Adresse du serveur", server, { server = it }, "http://…")
            Field("Code famille", code, { code = it })
        }
        // The name goes out in hello, so the link restarts in every case.
        Pill("Enregistrer", {
            Prefs.saveMyName(ctx, name)
            if (advanced.value) Prefs.save(ctx, server, code)
            SonClient.start(ctx)
            onClose()
        }, Modifier.fillMaxWidth(), Ic.Check, height = 56.dp, textSize = 16.sp, enabled = name.isNotBlank())
        Pill("Changer de rôle", onChangeRole, Modifier.fillMaxWidth(), container = C.Card, content = C.Navy, border = C.Line, height = 52.dp, textSize = 16.sp)
    }
}

/** Carte blanche pleine largeur, titre facultatif. */
@Composable
private fun Section(title: String? = null, content: @Composable ColumnScope.() -> Unit) {
    Card(Modifier.fillMaxWidth()) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            if (title != null) T(title, 18.sp, C.Ink, FontWeight.Bold, line = 24.sp)
            content()
        }
    }
}

/** Bandeau coloré ; avec onClose, un bouton le ferme. */
@Composable
private fun Banner(text: String, ink: Color, bg: Color, closeLabel: String = "", onClose: (() -> Unit)? = null) {
    Card(Modifier.fillMaxWidth(), radius = 22.dp, background = bg, padding = 14.dp) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            T(text, 15.sp, ink, FontWeight.SemiBold, Modifier.weight(1f), line = 21.sp)
            if (onClose != null) RoundIconButton(Ic.Cross, closeLabel, onClose, Color.White, ink, 36.dp)
        }
    }
}

/** Deux boutons côte à côte : le premier plein, le second clair. */
@Composable
private fun Duo(a: String, onA: () -> Unit, b: String, onB: () -> Unit, iconA: String? = null, iconB: String? = null, enabled: Boolean = true) {
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        Pill(a, onA, Modifier.weight(1f), iconA, height = 54.dp, textSize = 16.sp, enabled = enabled)
        Pill(b, onB, Modifier.weight(1f), iconB, C.Card, C.Navy, C.Line, 54.dp, 16.sp, enabled = enabled)
    }
}
