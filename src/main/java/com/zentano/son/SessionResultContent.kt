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
    // second is the success flag; first is the message shown below the title.
    val isSuccess = result.second
    Column(verticalArrangement = Arrangement.spacedBy(16.dp), horizontalAlignment = Alignment.Start) {
        T(
            if (isSuccess) "C'est fait" else "Pas terminé",
            fontSize = 20.sp,
            color = if (isSuccess) C.greenInk else C.amber,
            fontWeight = FontWeight.Bold
        )
        // The message uses the same colour as the title: green ink on success, amber otherwise.
        T(result.first, fontSize = 15.sp, color = if (isSuccess) C.greenInk else C.amber, lineHeight = 21.sp)
        // Terminer only hands null to setResult; nothing else happens here.
        Pill("Terminer", onClick = { SonClient.setResult(null) }, modifier = Modifier.fillMaxWidth(), height = 54.dp, fontSize = 16.sp)
    }
}
