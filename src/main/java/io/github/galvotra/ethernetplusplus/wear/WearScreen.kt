/*
 * Renders the watch screen from two state flows of a WearViewModel: the tag readings and the time
 * of the last update. With no readings it shows only a waiting message. Otherwise it shows a
 * scrolling list headed by the update time. Tapping a boolean row stores that reading in local
 * state, which opens a dialog. Confirming asks the view model to write the inverted value and
 * clears the state, which closes the dialog.
 */
package io.github.galvotra.ethernetplusplus.wear

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.wear.compose.foundation.lazy.ScalingLazyColumn
import androidx.wear.compose.foundation.lazy.items
import androidx.wear.compose.material.Button
import androidx.wear.compose.material.MaterialTheme
import androidx.wear.compose.material.OutlinedButton
import androidx.wear.compose.material.Text
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Wear-UI. Zeigt EtherNet/IP-Tags in einer scrollbaren Liste.
 * - BOOL-Tags: Tap öffnet Dialog mit Toggle-Button
 * - Numerische Tags: Wert wird angezeigt (Eingabe nur via Phone)
 */
@Composable
fun WearScreen(viewModel: WearViewModel) {
    val context      = LocalContext.current
    val readings     by viewModel.readings.collectAsState()
    val lastUpdated  by viewModel.lastUpdated.collectAsState()
    // Holds the reading whose dialog is open; null means no dialog.
    var selected by remember { mutableStateOf<WearReading?>(null) }

    // This check runs after the remember above. While the list is empty, neither the dialog nor
    // the list is composed, but selected keeps its value, so an open dialog reappears once
    // readings arrive again.
    if (readings.isEmpty()) {
        Box(
            modifier = Modifier.fillMaxSize(),
            contentAlignment = Alignment.Center
        ) {
            Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(
                    text      = "Keine Daten",
                    fontSize  = 16.sp,
                    textAlign = TextAlign.Center
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    text      = "Warte auf EtherNet/IP-Daten …",
                    color     = MaterialTheme.colors.onSurface.copy(alpha = 0.6f),
                    fontSize  = 12.sp,
                    textAlign = TextAlign.Center
                )
            }
        }
        return
    }

    // The dialog uses the reading captured at tap time, so later updates to readings do not change
    // the name, value or toggle direction shown here.
    selected?.let { reading ->
        Dialog(onDismissRequest = { selected = null }) {
            Column(
                modifier            = Modifier.fillMaxWidth().padding(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                Text(
                    text      = reading.name,
                    fontSize  = 13.sp,
                    fontWeight = FontWeight.Bold,
                    textAlign  = TextAlign.Center
                )
                if (reading.isBoolean) {
                    // Case-insensitive truth test, the same one the row colour uses. For example,
                    // "on" becomes "ON" and counts as true, while "2", "yes" or an empty value
                    // count as false.
                    val current = reading.value.uppercase() in listOf("TRUE", "1", "ON")
                    Text(
                        text  = if (current) "TRUE → FALSE" else "FALSE → TRUE",
                        color = MaterialTheme.colors.onSurface.copy(alpha = 0.7f),
                        fontSize = 11.sp
                    )
                    Spacer(Modifier.height(4.dp))
                    // Writes the inverse as a one-element list: a current "TRUE" sends listOf(0),
                    // anything else sends listOf(1). The dialog closes at once, without waiting
                    // for the write to finish.
                    Button(onClick = {
                        viewModel.sendWriteCommand(context, reading.deviceId, reading.tagId, listOf(if (current) 0 else 1))
                        selected = null
                    }, content = ComposableSingletonsWearScreenKt.toggleButtonLabel)
                } else {
                    // Numeric tags are only displayed here; with an empty unit the line ends in a
                    // trailing space.
                    Text(
                        text  = "Aktuell: ${reading.value} ${reading.unit}",
                        fontSize = 11.sp
                    )
                    Text(
                        text  = "(Eingabe via Phone)",
                        color = MaterialTheme.colors.onSurface.copy(alpha = 0.5f),
                        fontSize = 10.sp
                    )
                }
                // Only dismisses the dialog; nothing is sent.
                OutlinedButton(onClick = { selected = null }, content = ComposableSingletonsWearScreenKt.cancelButtonLabel)
            }
        }
    }

    ScalingLazyColumn(
        modifier              = Modifier.fillMaxSize(),
        contentPadding        = PaddingValues(8.dp),
        verticalArrangement   = Arrangement.spacedBy(4.dp)
    ) {
        item {
            Text(
                text      = "Aktualisiert: ${if (lastUpdated > 0) SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date(lastUpdated)) else "–"}",
                modifier  = Modifier.fillMaxWidth(),
                color     = MaterialTheme.colors.onSurface.copy(alpha = 0.5f),
                fontSize  = 10.sp,
                textAlign = TextAlign.Center
            )
        }
        items(readings) { reading ->
            val onClick: (() -> Unit)? = if (reading.isBoolean) { { selected = reading } } else null
            val shape = RoundedCornerShape(14.dp)
            // Order matters here. clip comes before background and clickable so the fill and the
            // ripple follow the rounded corners, and padding comes last so the padded area is part
            // of the touch target.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(shape)
                    .background(MaterialTheme.colors.surface)
                    .let { m -> if (onClick != null) m.clickable(onClick = onClick) else m }
                    .padding(horizontal = 10.dp, vertical = 8.dp)
            ) {
                Row(
                    modifier          = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text     = reading.name,
                        modifier = Modifier.weight(1f),
                        fontSize = 11.sp
                    )
                    Spacer(Modifier.width(6.dp))
                    // An empty value shows a dash. A boolean value is green when true by the
                    // dialog's test and dimmed otherwise; numeric values use the full onSurface
                    // colour.
                    Text(
                        text       = if (reading.value.isEmpty()) "–" else reading.value,
                        fontSize   = 14.sp,
                        fontWeight = FontWeight.Bold,
                        color      = if (reading.isBoolean) {
                            val v = reading.value.uppercase()
                            if (v in listOf("TRUE", "1", "ON")) Color(0xFF28A745)
                            else                                MaterialTheme.colors.onSurface.copy(alpha = 0.6f)
                        } else {
                            MaterialTheme.colors.onSurface
                        },
                        textAlign = TextAlign.End
                    )
                }
            }
        }
    }
}
