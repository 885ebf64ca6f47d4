/*
 * Groups quick tasks under one titled category, keeping the list's order.
 */
package com.zentano.son

data class QuickCategory(val title: String, val tasks: List<QuickTask>)
