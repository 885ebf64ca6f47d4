/*
 * Two roles; Prefs stores the name and reads unknown stored names as null.
 */
package com.zentano

enum class Role { MOM, SON }
