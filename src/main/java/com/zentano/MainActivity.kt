package com.zentano

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

/** Activity unique : embarquement + aiguillage Mom / Son par Prefs.role, écrans en
 *  Jetpack Compose. */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Edge-to-edge is enabled before setContent, so Root draws behind the system bars.
        enableEdgeToEdge()
        setContent { Root() }
    }
}
