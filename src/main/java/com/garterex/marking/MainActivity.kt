/*
 * Single activity that gives its whole content to the Compose function AppRoot through setContent
 * when it is created.
 */
package com.garterex.marking

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            AppRoot()
        }
    }
}
