/*
 * Holds one quick task's label, icon and instruction, with an optional toComplete that defaults to
 * null.
 */
package com.zentano.son

data class QuickTask(
    val label:String,
    val icon:String,
    val instruction:String,
    val toComplete:String?=null)
