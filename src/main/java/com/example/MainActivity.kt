package com.example

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.example.ui.RonovaApp

// Hosts the whole app. A notification's tap (FLAG_ACTIVITY_CLEAR_TOP) recreates this activity, so
// RonovaApp reads the new intent's extras on its next composition.
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { RonovaApp() }
    }
}
