package com.zentano

/** Un téléphone Son lié. */
data class LinkedDevice(val id: String, val name: String, val lastUsed: Long)
