/*
 * Relays one touch gesture from this view to the device through SonClient. It waits for a finger
 * down and tracks positions until every finger lifts. It then scales from view size to screen size
 * and sends a tap or a swipe.
 */
package com.zentano.son

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import kotlin.math.hypot
import kotlin.math.roundToInt

// Miroir tactile : 1er doigt tenu. Appui sans mouvement = tap. Bouger = swipe.
internal suspend fun AwaitPointerEventScope.mirrorPointer() {
    val down = awaitFirstDown()
    var end = down.position
    var ev = awaitPointerEvent()
    while (true) {
        ev.changes.firstOrNull()?.let { end = it.position }
        // end keeps the last position of each event's first change, and the loop exits once no
        // pointer in an event is pressed.
        if (ev.changes.none { it.pressed }) break
        ev = awaitPointerEvent()
    }
    val sx = SonClient.screenW.toFloat() / size.width
    val sy = SonClient.screenH.toFloat() / size.height
    val dist = hypot((end.x - down.position.x), (end.y - down.position.y))
    // Under 24 px of travel becomes a tap at the down point, e.g. (10,10) to (20,10) is 10 px;
    // anything more is a swipe.
    if (dist < 24f) {
        SonClient.tap((down.position.x * sx).roundToInt(), (down.position.y * sy).roundToInt())
    } else {
        SonClient.swipe(
            (down.position.x * sx).roundToInt(), (down.position.y * sy).roundToInt(),
            (end.x * sx).roundToInt(), (end.y * sy).roundToInt()
        )
    }
}
