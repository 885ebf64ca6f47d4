/*
 * Builds a pointer handler that sets the shared advanced flag to true on a long press; it never
 * sets it back to false.
 */
package com.zentano.son

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler

// Appui long : révèle les réglages avancés.
internal fun sonSetupPointerHandler(advanced: MutableState<Boolean>) = PointerInputEventHandler {
    detectTapGestures(onLongPress = { advanced.value = true })
}
