/*
 * Shows a stored crash report with a button that closes the app.
 */
package io.github.galvotra.ethernetplusplus

import android.app.Activity
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/** Shown alone on the launch after a crash: the stored report and a button that closes the app. */
@Composable
fun CrashScreen(report: String?, activity: Activity) {
    Column(Modifier.fillMaxSize().safeDrawingPadding().padding(16.dp)) {
        // A null report shows as empty text; weight(1f) gives the scrolling text all the height
        // left after the button, so a long stack trace never pushes the button off screen.
        Text(report.orEmpty(), Modifier.weight(1f).verticalScroll(rememberScrollState()))
        // Finishing the activity is the only action offered.
        Button(onClick = { activity.finish() }) { Text(stringResource(R.string.action_close)) }
    }
}
