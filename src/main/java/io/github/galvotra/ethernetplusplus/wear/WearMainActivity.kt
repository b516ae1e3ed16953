/*
 * Hosts the watch UI. The activity gets its WearViewModel through viewModels(), so the same
 * instance outlives configuration changes, and renders WearScreen with it inside the Wear
 * MaterialTheme.
 */
package io.github.galvotra.ethernetplusplus.wear

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.wear.compose.material.MaterialTheme

class WearMainActivity : ComponentActivity()
{
    private val viewModel: WearViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?)
    {
        super.onCreate(savedInstanceState)
        setContent {
            MaterialTheme {
                WearScreen(viewModel)
            }
        }
    }
}
