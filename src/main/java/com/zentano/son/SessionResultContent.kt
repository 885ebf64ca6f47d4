/*
 * Shows a task outcome as a heading and a message. Both are green when result.second is true and
 * amber otherwise. A full-width button clears SonClient.result.
 */
package com.zentano.son

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zentano.ui.C
import com.zentano.ui.Pill
import com.zentano.ui.T

// ── Écran résultat (succès / échec de la tâche) ─────────────────────
@Composable
internal fun SessionResultContent(result: Pair<String, Boolean>) {
    // result.first is the message text and result.second picks success; false shows "Pas terminé"
    // in amber.
    val isSuccess = result.second
    Column(verticalArrangement = Arrangement.spacedBy(16.dp), horizontalAlignment = Alignment.Start) {
        T(
            if (isSuccess) "C'est fait" else "Pas terminé",
            size = 20.sp,
            color = if (isSuccess) C.GreenInk else C.Amber,
            weight = FontWeight.Bold
        )
        // The message uses the heading's colour, with a 21 sp line height for wrapped text.
        T(result.first, size = 15.sp, color = if (isSuccess) C.GreenInk else C.Amber, line = 21.sp)
        // Terminer only sets SonClient.result to null; nothing else happens here.
        Pill("Terminer", onClick = { SonClient.result = null }, modifier = Modifier.fillMaxWidth(), height = 54.dp, textSize = 16.sp)
    }
}
