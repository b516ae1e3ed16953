package io.github.galvotra.ethernetplusplus.wear

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import androidx.wear.compose.material.Text

/**
 * ComposableSingletonsWearScreenKt.kt
 *
 * Compose-Singletons mit den Button-Inhalten aus WearScreen.
 */
object ComposableSingletonsWearScreenKt
{
    /** Beschriftung des Umschalten-Buttons ("Umschalten") */
    internal var toggleButtonLabel: @Composable BoxScope.() -> Unit = {
        Text("Umschalten", fontSize = 11.sp)
    }

    /** Beschriftung des Abbrechen-Buttons ("Abbrechen") */
    internal var cancelButtonLabel: @Composable BoxScope.() -> Unit = {
        Text("Abbrechen", fontSize = 11.sp)
    }
}
