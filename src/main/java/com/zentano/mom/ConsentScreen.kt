package com.zentano.mom

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zentano.ui.Avatar
import com.zentano.ui.C
import com.zentano.ui.Ic
import com.zentano.ui.Pill
import com.zentano.ui.T

/** Sa demande d'accord, en grand : oui, non, ou l'entendre encore. */
@Composable
fun ConsentScreen(helper: String, onYes: () -> Unit, onNo: () -> Unit, onReplay: () -> Unit) {
    Column(
        Modifier.fillMaxSize().background(C.Bg).windowInsetsPadding(WindowInsets.safeDrawing)
            .verticalScroll(rememberScrollState()).padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(20.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Avatar(96.dp)
        T("$helper veut t'aider sur ton téléphone.", 28.sp, C.Ink, FontWeight.Bold, center = true, line = 36.sp)
        T("Si tu es d'accord, appuie sur le gros bouton vert.", 20.sp, C.Muted, center = true, line = 28.sp)
        Pill("Oui, j'accepte", onYes, Modifier.fillMaxWidth(), Ic.Check, container = C.Green, height = 96.dp, textSize = 24.sp, iconSize = 34.dp)
        Pill("Non", onNo, Modifier.fillMaxWidth(), Ic.Cross, container = C.Card, content = C.Red, border = C.Line)
        Pill("Écouter encore", onReplay, Modifier.fillMaxWidth(), Ic.Speaker, container = C.Soft, content = C.Navy)
    }
}
