package io.github.elravel

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.Modifier

// The host's part: shows the image that the Intent's data names, with the four-argument form
// where the boolean extra enableMoveByOneFinger is given.
class ExampleActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val data = intent.data
        setContent {
            if (intent.hasExtra("enableMoveByOneFinger")) {
                val enableMoveByOneFinger = intent.getBooleanExtra("enableMoveByOneFinger", false)
                SubsamplingImage(Modifier, data, enableMoveByOneFinger = enableMoveByOneFinger)
            } else {
                SubsamplingImage(Modifier, data)
            }
        }
    }
}
