/*
 * Draws the main screen from two global state flows, so it recomposes whenever a purchase
 * registers the app or an NFC tag is read.
 */
package io.github.galvotra.ethernetplusplus

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import core.BillingManager
import core.NfcIntentHandler

/** The main screen: the app's name, the registration state and the last NFC tag read. */
@Composable
fun App() {
    val purchased by BillingManager.purchased.collectAsState()
    val lastTag by NfcIntentHandler.lastTag.collectAsState()
    Column(Modifier.safeDrawingPadding().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(stringResource(R.string.app_name), style = MaterialTheme.typography.headlineSmall)
        Text(stringResource(if (purchased) R.string.status_registered else R.string.status_unregistered))
        // While no tag has been read, lastTag is null and the placeholder shows; otherwise the tag
        // text fills the nfc_last_tag format, for example "Last NFC tag: Halle 3".
        Text(lastTag?.let { stringResource(R.string.nfc_last_tag, it) } ?: stringResource(R.string.nfc_none))
    }
}
