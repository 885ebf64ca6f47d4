/*
 * Sets advanced to true on a long press anywhere in the handled area; plain taps do nothing, and
 * nothing here resets the flag.
 */
package com.zentano.mom

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

internal class MomScreenTapHandler(private val advanced: MutableState<Boolean>) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectTapGestures(onLongPress = { advanced.value = true })
    }
}
