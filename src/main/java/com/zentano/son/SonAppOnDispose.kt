package com.zentano.son

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

// Effet de SonApp sans nettoyage : rien à libérer à la sortie.
internal fun DisposableEffectScope.sonAppOnDispose(): DisposableEffectResult = onDispose { }
