/*
 * Eight steps; ordinals follow declaration order, so reordering entries changes their ordinals.
 */
package com.zentano

enum class Step { Welcome, Role, MomName, MomAccess, MomCode, SonName, SonLink, SonPromises }
