/*
 * Defines the app's fixed colors as Compose Color values built from 0xAARRGGBB longs, and every
 * entry starts with FF, so all of them are fully opaque.
 */
package com.zentano.ui

import androidx.compose.ui.graphics.Color

// App color palette.
object C {
    val Bg = Color(0xFFEEF3FB)
    val Card = Color(0xFFFFFFFF)
    val Navy = Color(0xFF1E3A8A)
    val Ink = Color(0xFF0F1E3D)
    val Muted = Color(0xFF3D4B66)
    val Soft = Color(0xFFE3EBFA)
    val Soft2 = Color(0xFFDCE5F7)
    val Ring = Color(0xFFC9D8F5)
    val Line = Color(0xFFC5CEDD)
    val Blue = Color(0xFF3B82F6)

    val Green = Color(0xFF15803D)
    val GreenSoft = Color(0xFFF0FDF4)
    val GreenInk = Color(0xFF14532D)
    val Red = Color(0xFFB42318)
    val Orange = Color(0xFF9A3412)
    val OrangeSoft = Color(0xFFFFEDD5)
    val Amber = Color(0xFF92400E)
    val AmberSoft = Color(0xFFFEF3C7)

    /**
     * Night holds the same value as Ink, but they are separate entries, so changing one does not
     * change the other.
     */
    val Night = Color(0xFF0F1E3D)
    val Night2 = Color(0xFF1B2F57)
}
