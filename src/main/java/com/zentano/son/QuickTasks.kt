/*
 * Builds a catalogue of ready-made assistant instructions and the bottom sheets that let a user
 * pick one, review it and send it. Each instruction goes through task(), which appends the
 * NO_MONEY guard and an optional fill-in tail. QUICK_CATEGORIES groups them for AllTasksSheet, and
 * HOME_TASKS reuses four of the same objects. Picking a row hands the QuickTask to the caller
 * through onPick; the caller can then show TaskReviewSheet, which returns the edited, trimmed text
 * through onSend. Both sheets are drawn inside BottomSheet, which supplies the scrim, the title
 * row and the close handling.
 */
package com.zentano.son

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zentano.ui.C
import com.zentano.ui.Ic
import com.zentano.ui.Icon
import com.zentano.ui.Pill
import com.zentano.ui.RoundIconButton
import com.zentano.ui.T
import java.util.Locale

/** Garde-fou ajouté à la fin de chaque consigne. */
private const val NO_MONEY =
    "Ne touche jamais aux applis d'argent (mobile money, banque, paiement) : ne les ouvre pas " +
        "et ne change rien qui les concerne."

/**
 * Puts the pieces in a fixed order: the task text, one space, the money guard, then the suffix
 * after a blank line. The result is passed to QuickTask along with toComplete, which stays null
 * unless the task needs the user to add something.
 */
private fun task(
    label: String,
    icon: String,
    text: String,
    suffix: String? = null,
    toComplete: String? = null
): QuickTask {
    // When suffix is null, tail is empty, so the text ends with the guard. With suffix "Numéro à
    // bloquer : ", the text ends "…les concerne.\n\nNuméro à bloquer : ". The blank to fill is
    // therefore always the last part of the text.
    val tail = suffix?.let { "\n\n$it" }.orEmpty()
    return QuickTask(label, icon, "$text $NO_MONEY$tail", toComplete)
}

/**
 * Kept as named values because each one appears in both QUICK_CATEGORIES and HOME_TASKS. Both
 * lists hold the same instances.
 */
private val WIFI = task(
    label = "Réparer le Wi-Fi",
    icon = Ic.Wifi,
    text = "Ouvre les réglages Wi-Fi. Vérifie que le Wi-Fi est activé et connecté à un réseau. " +
        "S'il n'est pas connecté, montre-moi les réseaux disponibles et demande-moi lequel " +
        "choisir avant de t'y connecter. Si un mot de passe est demandé, demande-le-moi. " +
        "N'oublie aucun réseau enregistré sans mon accord."
)

/**
 * None of the four named tasks passes a suffix or toComplete, so they are ready to send without
 * edits.
 */
private val UPDATE = task(
    label = "Mettre à jour les applis",
    icon = Ic.Download,
    text = "Ouvre le Play Store, va dans « Gérer les applis et l'appareil » et lance la mise " +
        "à jour des applis. N'installe aucune nouvelle appli, ne désinstalle rien et " +
        "n'accepte aucun achat ni abonnement."
)

private val SPACE = task(
    label = "Libérer de l'espace",
    icon = Ic.Storage,
    text = "Ouvre Paramètres > Stockage et regarde ce qui prend le plus de place. Tu peux vider " +
        "le cache des applis et les fichiers temporaires. Ne supprime aucune photo, vidéo, " +
        "message, fichier ni appli sans me demander d'abord : fais-moi plutôt la liste de ce " +
        "qui pourrait être supprimé."
)

private val TEXT = task(
    label = "Agrandir le texte",
    icon = Ic.TextSize,
    text = "Ouvre Paramètres > Affichage et agrandis la taille du texte d'un ou deux crans " +
        "pour qu'il soit plus facile à lire, sans aller jusqu'au maximum. Ne change pas les " +
        "autres réglages d'affichage."
)

/** Catalogue rangé par besoin. */
val QUICK_CATEGORIES = listOf(
    QuickCategory("Connexion", listOf(
        WIFI,
        task(
            "Activer les données mobiles",
            Ic.Signal,
            "Ouvre les réglages du réseau mobile et vérifie que les données mobiles sont " +
                "activées. Si elles sont coupées, active-les. N'active pas l'itinérance et " +
                "ne change ni de forfait ni de carte SIM sans me demander."
        ),
        task(
            "Couper le mode avion",
            Ic.Plane,
            "Vérifie dans les réglages rapides ou dans Paramètres > Réseau si le mode avion " +
                "est activé. S'il l'est, désactive-le, puis vérifie que le réseau mobile et " +
                "le Wi-Fi reviennent. Ne change aucun autre réglage."
        )
    )),
    QuickCategory("Écran et son", listOf(
        TEXT,
        task(
            "Monter le volume de la sonnerie",
            Ic.Bell,
            "Ouvre Paramètres > Son et monte le volume de la sonnerie et des notifications " +
                "aux trois quarts environ. Vérifie que le téléphone n'est ni en silencieux ni " +
                "en « Ne pas déranger » ; si c'est le cas, dis-le-moi et désactive-le. Ne " +
                "change pas la sonnerie choisie."
        ),
        task(
            "Régler la luminosité",
            Ic.Sun,
            "Ouvre Paramètres > Affichage et règle la luminosité à un niveau confortable, " +
                "environ aux deux tiers. Active la luminosité adaptative si elle existe. Ne " +
                "change pas les autres réglages d'affichage."
        )
    )),
    QuickCategory("Ménage", listOf(
        SPACE,
        UPDATE,
        task(
            "Fermer les pubs et notifications gênantes",
            Ic.BellOff,
            "Regarde les notifications récentes et repère les applis ou les sites qui " +
                "envoient des pubs ou des notifications gênantes. Fais-moi la liste et " +
                "demande-moi avant de couper les notifications de chacune (Paramètres > " +
                "Notifications, ou les réglages du navigateur pour un site). Ne désinstalle " +
                "rien et ne touche pas aux notifications des appels et des messages."
        )
    )),
    QuickCategory("Messages", listOf(
        task(
            "Sauvegarder WhatsApp",
            Ic.Cloud,
            "Ouvre WhatsApp > Paramètres > Discussions > Sauvegarde des discussions. Vérifie " +
                "qu'un compte Google est choisi, puis lance une sauvegarde maintenant. Ne " +
                "supprime aucune discussion, ne change pas le numéro et ne touche pas aux " +
                "paiements dans WhatsApp."
        ),
        task(
            "Bloquer un numéro",
            Ic.Block,
            "Dans l'appli Téléphone, bloque le numéro ci-dessous (depuis l'historique des appels " +
                "ou Paramètres > Numéros bloqués). Ne supprime ni l'historique ni le contact. " +
                "Ne bloque aucun autre numéro.",
            "Numéro à bloquer : ",
            "Écris le numéro à bloquer à la fin de la consigne."
        ),
        task(
            "Ajouter un contact",
            Ic.PersonPlus,
            "Ouvre l'appli Contacts et crée un nouveau contact avec le nom et le numéro ci-dessous. " +
                "Vérifie avant d'enregistrer que ce contact n'existe pas déjà ; s'il existe, " +
                "demande-moi quoi faire. Ne modifie aucun autre contact.",
            "Nom : \nNuméro : ",
            "Écris le nom et le numéro à la fin de la consigne."
        )
    )),
    QuickCategory("Sécurité", listOf(
        task(
            "Vérifier les applis suspectes",
            Ic.Shield,
            "Ouvre le Play Store > Play Protect et lance une analyse. Puis regarde la liste " +
                "des applis installées et signale-moi celles qui paraissent suspectes (inconnues, " +
                "installées récemment, ou avec beaucoup d'autorisations). Ne désinstalle rien " +
                "et ne retire aucune autorisation sans mon accord."
        ),
        task(
            "Activer le verrouillage de l'écran",
            Ic.Lock,
            "Ouvre Paramètres > Sécurité > Verrouillage de l'écran et vérifie s'il est activé. " +
                "S'il ne l'est pas, ouvre l'écran de choix du code ou du schéma, puis laisse la " +
                "personne aidée le choisir et le taper elle-même sur son téléphone : ne choisis " +
                "jamais le code à sa place et ne me le demande pas. Ne désactive pas un " +
                "verrouillage déjà en place."
        )
    ))
)

/** Les quatre tâches rapides suggérées. */
val HOME_TASKS = listOf(WIFI, UPDATE, SPACE, TEXT)

/** Feuille du bas réutilisable ; un toucher sur le fond la ferme. */
@Composable
fun BottomSheet(
    title: String,
    onClose: () -> Unit,
    content: @Composable ColumnScope.() -> Unit
) {
    // Full-screen dimmed scrim; a tap anywhere on it calls onClose. The null indication means no
    // ripple shows over the whole screen. BottomCenter alignment keeps the sheet against the
    // bottom edge when its content is shorter than the screen.
    Box(
        Modifier
            .fillMaxSize()
            .background(Color(0x990F1E3D))
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null, onClick = onClose),
        contentAlignment = Alignment.BottomCenter
    ) {
        // Modifier order matters here. The status-bar inset and the 24dp top gap come before clip
        // and background, so the sheet always leaves room at the top. The empty clickable catches
        // taps on the sheet itself, so they never reach the scrim's onClose. The bottom and side
        // safe-drawing insets come after the background, so the colour runs under the navigation
        // bar while the content stays clear of it. Inner padding comes after verticalScroll, so it
        // scrolls with the content.
        Column(
            Modifier
                .fillMaxWidth()
                .windowInsetsPadding(WindowInsets.statusBars)
                .padding(top = 24.dp)
                .clip(RoundedCornerShape(topStart = 36.dp, topEnd = 36.dp))
                .background(C.Bg)
                .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {}
                .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Bottom + WindowInsetsSides.Horizontal))
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            // Giving the title weight(1f) keeps the 44dp close button at the end of the row. A
            // long title wraps onto a second line instead of pushing the button off.
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                T(title, 22.sp, C.Ink, FontWeight.Bold, Modifier.weight(1f), line = 28.sp)
                // The cross calls the same onClose as the scrim, so both ways of closing behave
                // the same.
                RoundIconButton(Ic.Cross, "Fermer", onClose, C.Card, C.Navy, 44.dp)
            }
            // Runs in the Column's scope, so each top-level item from the caller is spaced 14dp
            // apart and scrolls with the sheet.
            content()
        }
    }
}

/**
 * Le catalogue au complet, par thèmes.
 */
@Composable
fun AllTasksSheet(onPick: (QuickTask) -> Unit, onClose: () -> Unit) {
    // Lists every category in the order of QUICK_CATEGORIES. Each one shows a muted heading
    // followed by a single rounded card that holds its tasks.
    BottomSheet("Toutes les tâches", onClose) {
        QUICK_CATEGORIES.forEach { category ->
            T(category.title, 15.sp, C.Muted, FontWeight.SemiBold, Modifier.padding(top = 6.dp))
            Column(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(22.dp))
                    .background(C.Card)
            ) {
                // A divider goes before every row except the first, so a category with n tasks
                // shows n − 1 dividers. Each divider is inset 60dp from the start.
                category.tasks.forEachIndexed { index, task ->
                    if (index > 0) {
                        Box(Modifier.fillMaxWidth().padding(start = 60.dp).height(1.dp).background(C.Soft))
                    }
                    // The whole row is the touch target, with a minimum height of 56dp. The tap
                    // passes the QuickTask object itself to onPick. The sheet does not close on
                    // its own, so that is up to the caller.
                    Row(
                        Modifier
                            .fillMaxWidth()
                            .heightIn(min = 56.dp)
                            .clickable(role = Role.Button) { onPick(task) }
                            .padding(horizontal = 16.dp, vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(14.dp)
                    ) {
                        // The leading icon shows the task's icon, and the trailing chevron is the
                        // same for every row.
                        Icon(task.icon, C.Navy, 24.dp)
                        T(task.label, 16.sp, C.Ink, FontWeight.SemiBold, Modifier.weight(1f))
                        Icon(Ic.ChevronRight, C.Muted, 18.dp)
                    }
                }
            }
        }
    }
}

/**
 * Feuille de relecture : la consigne préparée apparaît, modifiable,
 * avant d'être envoyée.
 */
@Composable
fun TaskReviewSheet(
    task: QuickTask,
    who: String,
    hasDevice: Boolean,
    onSend: (String) -> Unit,
    onNoDevice: () -> Unit,
    onClose: () -> Unit
) {
    // The edit state is keyed on task, so a different task resets the field to its own
    // instruction. The cursor starts at the end of the text, which is where task() puts the
    // suffix. For "Ajouter un contact", typing starts right after "Numéro : ".
    var text by remember(task) { mutableStateOf(TextFieldValue(task.instruction, TextRange(task.instruction.length))) }
    // One requester lives for the whole composition and is attached to the text field further
    // down.
    val focus = remember { FocusRequester() }
    // Focus is requested only for tasks that need completing. The effect is keyed on task, so it
    // runs again when a new task is shown in the same sheet.
    LaunchedEffect(task) { if (task.toComplete != null) focus.requestFocus() }
    // Une consigne à compléter doit avoir été modifiée avant de pouvoir partir.
    val ready = text.text.trim().isNotEmpty() &&
        (task.toComplete == null || text.text.trim() != task.instruction.trim())

    // The sheet's title is the task's own label, so the user sees which task they picked.
    BottomSheet(task.label, onClose) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Box(
                Modifier.size(40.dp).clip(RoundedCornerShape(14.dp)).background(C.Soft),
                contentAlignment = Alignment.Center
            ) { Icon(task.icon, C.Navy, 22.dp) }
            // For tasks with toComplete, the hint is that task's own request, shown in navy
            // semibold. Otherwise it is a muted, generic invitation to reread the text.
            T(
                task.toComplete ?: "Relis la consigne. Tu peux la modifier avant de l'envoyer.",
                14.sp,
                if (task.toComplete != null) C.Navy else C.Muted,
                if (task.toComplete != null) FontWeight.SemiBold else FontWeight.Normal,
                Modifier.weight(1f),
                line = 20.sp
            )
        }
        // Holds a TextFieldValue rather than a String, so the starting cursor position set above
        // is kept. The field shows between 6 and 14 lines and scrolls inside itself after that.
        // The decorationBox only draws the rounded card around the text.
        BasicTextField(
            value = text,
            onValueChange = { text = it },
            modifier = Modifier
                .fillMaxWidth()
                .focusRequester(focus)
                .semantics { contentDescription = "Consigne pour l'assistant" },
            textStyle = TextStyle(color = C.Ink, fontSize = 16.sp, lineHeight = 23.sp),
            maxLines = 14,
            minLines = 6,
            cursorBrush = SolidColor(C.Navy),
            decorationBox = { innerTextField ->
                Box(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(18.dp))
                        .background(C.Card)
                        .padding(16.dp)
                ) { innerTextField() }
            }
        )
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            Icon(Ic.Shield, C.Green, 18.dp)
            // Only the first character of who is upper-cased: "maman" becomes "Maman". The rest is
            // left as it is.
            T(
                "${who.replaceFirstChar { it.uppercase() }} devra d'abord accepter sur son téléphone.",
                13.sp, C.Muted, modifier = Modifier.weight(1f), line = 18.sp
            )
        }
        // hasDevice picks between sending and choosing a device. Sending passes the trimmed field
        // text, not the task. The button is enabled only when ready is true. For "Bloquer un
        // numéro" left as it is, both trimmed texts match, so ready is false. The trim also
        // removes the suffix's trailing space, so adding only spaces keeps ready false. Typing
        // "0701020304" makes the texts differ and enables the button. A task without toComplete
        // only needs some non-blank text.
        if (hasDevice) {
            Pill(
                "Envoyer à $who", { onSend(text.text.trim()) }, Modifier.fillMaxWidth(), Ic.Send,
                height = 58.dp, textSize = 17.sp, iconSize = 22.dp, enabled = ready
            )
        } else {
            // This button is never disabled, so a user without a device can always go on to pick
            // one, whatever the text holds.
            Pill(
                "Choisir un appareil", onNoDevice, Modifier.fillMaxWidth(),
                Ic.Phone,
                height = 58.dp, textSize = 17.sp, iconSize = 22.dp
            )
        }
        // Annuler uses the same onClose as the scrim and the cross. All three close paths discard
        // the edits in the same way.
        Pill("Annuler", onClose, Modifier.fillMaxWidth(), container = C.Card, content = C.Navy, border = C.Line, height = 52.dp, textSize = 16.sp)
    }
}
