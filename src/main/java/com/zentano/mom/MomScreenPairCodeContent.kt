/*
 * Renders the pairing-code panel from state owned by the caller. When codeOk is true it shows the
 * current code, its expiry, a share button and a button that asks for a new code; otherwise it
 * shows a waiting message. All values are read from MutableState during composition, so changing
 * them recomposes the panel.
 */
package com.zentano.mom

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zentano.ui.C
import com.zentano.ui.Ic
import com.zentano.ui.Pill
import com.zentano.ui.T

/**
 * codeOk is a plain constructor value, so switching between the code view and the waiting view
 * needs a new instance.
 */
internal class MomScreenPairCodeContent(
    private val codeOk: Boolean,
    private val pairCode: MutableState<String>,
    private val pairExp: MutableState<Long>,
    private val now: MutableState<Long>,
    private val context: Context,
    private val asked: MutableState<Boolean>,
    private val connected: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            T("Code de ce téléphone", 15.sp, C.Muted, weight = FontWeight.SemiBold, center = true)
            if (codeOk) {
                // chunked(3) splits into groups of three, so "123456" shows as "123  456" and
                // "1234567" as "123  456  7"; an empty code shows empty text.
                T(pairCode.value.chunked(3).joinToString("  "), 44.sp, C.Navy, weight = FontWeight.Bold, center = true)
                Box(Modifier.clip(CircleShape).background(C.AmberSoft).padding(horizontal = 14.dp, vertical = 6.dp)) {
                    // Reading now.value here makes the label recompose whenever the caller updates
                    // the clock.
                    T("Valable jusqu'à " + until(pairExp.value, now.value), 14.sp, C.Amber, weight = FontWeight.SemiBold, center = true)
                }
                T("Donne ce code à la personne qui t'aide.", 14.sp, C.Muted, center = true)
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    // Keyed on context, so the lambda is rebuilt only when the context changes.
                    val share = remember(context) {
                        {
                            // Le message est construit au clic pour toujours contenir le code actuel.
                            val msg = "Mon code ZentaNo : " + pairCode.value.chunked(3).joinToString(" ") + " (valable 24 h)"
                            // FLAG_ACTIVITY_NEW_TASK lets the chooser start when context is not an
                            // Activity, which Android otherwise rejects.
                            context.startActivity(
                                Intent.createChooser(
                                    Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, msg),
                                    "Envoyer le code"
                                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            )
                        }
                    }
                    Pill("Envoyer", share, Modifier.weight(1f), Ic.Chat, container = C.Green, height = 52.dp, textSize = 16.sp)
                    val sent = asked.value
                    // Created once with no key; it reads asked and the service instance at click
                    // time, so it never holds stale values.
                    val regen = remember {
                        {
                            // Passe en attente seulement si le service a accepté la demande.
                            asked.value = HelperAccessibilityService.instance?.newPairCode() == true
                        }
                    }
                    // Enabled only when connected and not already asked: connected with asked true
                    // shows "Patiente…" and is disabled. A null service or a refused request
                    // leaves asked false, so the button stays usable.
                    Pill(
                        if (sent) "Patiente…" else "Nouveau code", regen, Modifier.weight(1f),
                        Ic.Refresh, container = C.Card, content = C.Navy, border = C.Line, height = 52.dp, textSize = 16.sp, enabled = connected.value && !sent
                    )
                }
            } else {
                // Without a code, the text depends on the connection state alone.
                T(if (connected.value) "Le code arrive…" else "Le code apparaît dès que l'aide est activée et le téléphone connecté.", 16.sp, C.Muted, center = true, line = 22.sp)
            }
        }
    }
}
