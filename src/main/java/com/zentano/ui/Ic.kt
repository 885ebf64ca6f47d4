/*
 * Holds each icon as a compile-time string of SVG path data. An uppercase command takes absolute
 * coordinates, a lowercase one moves relative to the current point, and each M begins a separate
 * subpath.
 */
package com.zentano.ui

// SVG path data for the app's icons.
object Ic {
    /**
     * Moves to (12,5) and draws 14 down to (12,19), then moves to (5,12) and draws 14 right to
     * (19,12), giving a cross centered on (12,12).
     */
    const val Plus = "M12 5v14 M5 12h14"
    const val Mic = "M12 3a3 3 0 0 1 3 3v5a3 3 0 0 1-6 0V6a3 3 0 0 1 3-3z M5 11a7 7 0 0 0 14 0 M12 18v3"
    /**
     * The first subpath draws two radius-3 arcs from (12,9) to (12,15) and back, a full circle
     * around (12,12), and the remaining subpaths are short spokes around it.
     */
    const val Gear = "M12 9a3 3 0 1 1 0 6a3 3 0 1 1 0-6z M19 12h2 M3 12h2 M12 3v2 M12 19v2 M17 7l1.4-1.4 M5.6 18.4L7 17 M17 17l1.4 1.4 M5.6 5.6L7 7"
    /**
     * Each h.01 is a 0.01-unit segment at x 4.5, leaving a dot-sized mark at the start of each of
     * the three rows.
     */
    const val Steps = "M9 6h11 M9 12h11 M9 18h11 M4.5 6h.01 M4.5 12h.01 M4.5 18h.01"
    const val Signal = "M5 19v-3 M10 19v-6 M15 19v-9 M20 19V5"
    const val Grid = "M5 5h5v5H5z M14 5h5v5h-5z M5 14h5v5H5z M14 14h5v5h-5z"
    const val Text = "M4 7V5h16v2 M12 5v14 M9 19h6"
    const val Refresh = "M21 12a9 9 0 1 1-3-6.7 M21 4v5h-5"
    const val Pause = "M8 5v14 M16 5v14"
    /**
     * Draws a closed triangle from (8,5.5) down to (8,18.5), then to (18,12), with z returning to
     * the start.
     */
    const val Play = "M8 5.5v13l10-6.5z"
    const val Stop = "M7 6h10a1 1 0 0 1 1 1v10a1 1 0 0 1-1 1H7a1 1 0 0 1-1-1V7a1 1 0 0 1 1-1z"
    /**
     * No space is needed before the second M. Here l12 12 is relative and ends at (18,18), while
     * L6 18 is absolute.
     */
    const val Cross = "M6 6l12 12M18 6L6 18"
    const val Check = "M5 12.5l4.5 4.5L19 7.5"
    const val Hand = "M18 11V6a2 2 0 0 0-4 0v5 M14 10V4a2 2 0 0 0-4 0v6 M10 10.5V6a2 2 0 0 0-4 0v8a8 8 0 0 0 16 0v-3a2 2 0 0 0-4 0"
    const val Settings = "M4 6h9 M17 6h3 M4 12h3 M11 12h9 M4 18h11 M19 18h1 M15 4a2 2 0 1 1 0 4a2 2 0 1 1 0-4z M9 10a2 2 0 1 1 0 4a2 2 0 1 1 0-4z M17 16a2 2 0 1 1 0 4a2 2 0 1 1 0-4z"
    const val Sun = "M12 8a4 4 0 1 1 0 8a4 4 0 1 1 0-8z M12 2.5v2 M12 19.5v2 M2.5 12h2 M19.5 12h2 M5.3 5.3l1.4 1.4 M17.3 17.3l1.4 1.4 M5.3 18.7l1.4-1.4 M17.3 6.7l1.4-1.4"
    const val Shield = "M12 3l8 3v6c0 5-3.5 8-8 9-4.5-1-8-4-8-9V6l8-3z M8.5 12l2.5 2.5 4.5-5"
    const val ShieldX = "M12 3l8 3v6c0 5-3.5 8-8 9-4.5-1-8-4-8-9V6l8-3z M9.5 9.5l5 5M14.5 9.5l-5 5"
    const val Plane = "M10.5 3.5a1.5 1.5 0 0 1 3 0V9l7 4v2l-7-2v4.5l2.5 2V21L12 20l-4 1v-1.5l2.5-2V13l-7 2v-2l7-4z"
    const val Bell = "M6 16v-5a6 6 0 0 1 12 0v5l1.5 2h-15z M10 20.5a2 2 0 0 0 4 0"
    /**
     * Draws the same outline as Bell plus a diagonal from (3.5,3.5) to (20.5,20.5).
     */
    const val BellOff = "M6 16v-5a6 6 0 0 1 12 0v5l1.5 2h-15z M10 20.5a2 2 0 0 0 4 0 M3.5 3.5l17 17"
    const val Wifi = "M5 12.5a10 10 0 0 1 14 0 M8.5 16a5 5 0 0 1 7 0 M2 9a14 14 0 0 1 20 0 M12 19.5h.01"
    const val Back = "M15 6l-6 6 6 6"
    const val Home = "M3 11l9-7 9 7 M5 10v10h14V10"
    const val Send = "M5 12h14 M13 6l6 6-6 6"
    const val Lock = "M6 11h12a2 2 0 0 1 2 2v6a2 2 0 0 1-2 2H6a2 2 0 0 1-2-2v-6a2 2 0 0 1 2-2z M8 11V7a4 4 0 0 1 8 0v4"
    const val Block = "M12 3a9 9 0 1 1 0 18a9 9 0 1 1 0-18z M5.6 5.6l12.8 12.8"
    const val Speaker = "M11 5L6 9H3v6h3l5 4V5z M15.5 8.5a5 5 0 0 1 0 7"
    const val Mail = "M5 5h14a2 2 0 0 1 2 2v10a2 2 0 0 1-2 2H5a2 2 0 0 1-2-2V7a2 2 0 0 1 2-2z M3 7l9 6 9-6"
    const val Download = "M12 4v11 M7 10l5 5 5-5 M5 20h14"
    const val Phone = "M8.5 2h7A2.5 2.5 0 0 1 18 4.5v15a2.5 2.5 0 0 1-2.5 2.5h-7A2.5 2.5 0 0 1 6 19.5v-15A2.5 2.5 0 0 1 8.5 2z M11 18h2"
    const val Chat = "M21 12a9 9 0 0 1-13.5 7.8L3 21l1.2-4.5A9 9 0 1 1 21 12z"
    const val ChevronDown = "M6 9l6 6 6-6"
    const val ChevronRight = "M9 6l6 6-6 6"
    const val Storage = "M4 5h16v4H4z M5 9v9a2 2 0 0 0 2 2h10a2 2 0 0 0 2-2V9 M10 13h4"
    const val PersonPlus = "M10 4a4 4 0 1 1 0 8a4 4 0 1 1 0-8z M2 21c0-4 4-6 8-6c3 0 5.5 1.2 6.6 3.2 M19 8v6 M16 11h6"
    const val Person = "M12 4a4 4 0 1 1 0 8a4 4 0 1 1 0-8z M4 21c0-4 4-6 8-6s8 2 8 6"
    const val TextSize = "M3 19l5-13 5 13 M4.8 14.5h6.4 M15 19l3-8 3 8 M16.1 16.2h3.8"
    const val Cloud = "M7.5 18H7a4.5 4.5 0 0 1-.6-8.96A6 6 0 0 1 17.8 9.6A4.2 4.2 0 0 1 17 18h-.5 M12 12v8 M9 15l3-3 3 3"
}
