/*
 * Boots the app and routes NFC intents to it. onCreate installs a crash handler first. If a crash
 * report is stored, it shows only that report and stops. Otherwise it copies stored settings into
 * the SettingsStore flows, then uses those values to start MQTT, pick the locale, seed
 * BillingManager and decide on the biometric prompt before setting the Compose UI. onResume and
 * onPause turn NFC foreground dispatch on and off, so tags scanned while the activity is visible
 * come back through onNewIntent to NfcIntentHandler.
 */
package io.github.galvotra.ethernetplusplus

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.nfc.NfcAdapter
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import androidx.core.content.ContextCompat
import androidx.core.os.LocaleListCompat
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import core.BillingManager
import core.BiometricCallback
import core.CrashReportHandler
import core.MqttConnector
import core.NfcIntentHandler
import core.SettingsStore
import core.ThemeMode

class MainActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        // Chain the crash handler in front of the previous default handler
        val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        // The handler is installed before super.onCreate, so an exception thrown anywhere later in
        // startup already reaches it.
        Thread.setDefaultUncaughtExceptionHandler(CrashReportHandler(defaultHandler, applicationContext))
        super.onCreate(savedInstanceState)

        if (getSharedPreferences("crash_prefs", Context.MODE_PRIVATE).contains("crash_report")) {
            // The stored report is removed once it has been read, so it is shown on one launch
            // only. The early return skips settings, MQTT, billing, the biometric lock and the
            // normal UI.
            val crashReport = getSharedPreferences("crash_prefs", Context.MODE_PRIVATE).getString("crash_report", null)
                ?.also { getSharedPreferences("crash_prefs", Context.MODE_PRIVATE).edit().remove("crash_report").apply() }
            enableEdgeToEdge()
            setContent { CrashScreen(crashReport, this@MainActivity) }
            return
        }

        // Load persisted settings into StateFlows
        val settingsPrefs = getSharedPreferences("eip_prefs", Context.MODE_PRIVATE)
        SettingsStore.prefs = settingsPrefs
        // valueOf needs the stored text to match a ThemeMode constant name exactly, or it throws.
        // A missing key falls back to SYSTEM.
        SettingsStore.themeMode.value = ThemeMode.valueOf(settingsPrefs.getString("theme_mode", "SYSTEM") ?: "SYSTEM")
        SettingsStore.pollingIntervalMs.value = settingsPrefs.getInt("polling_interval_ms", 2000)
        SettingsStore.mqttEnabled.value = settingsPrefs.getBoolean("mqtt_enabled", false)
        SettingsStore.mqttBroker.value = settingsPrefs.getString("mqtt_broker", "") ?: ""
        SettingsStore.mqttPort.value = settingsPrefs.getInt("mqtt_port", 1883)
        SettingsStore.mqttUsername.value = settingsPrefs.getString("mqtt_user", "") ?: ""
        SettingsStore.mqttPassword.value = settingsPrefs.getString("mqtt_pass", "") ?: ""
        SettingsStore.mqttTopicPrefix.value = settingsPrefs.getString("mqtt_topic_prefix", "eip") ?: "eip"
        SettingsStore.mqttQos.value = settingsPrefs.getInt("mqtt_qos", 0)
        // These flows are written through their underscore fields, but later lines read them
        // through isRegistered, biometricLock and language.
        SettingsStore._isRegistered.value = settingsPrefs.getBoolean("is_registered", false)
        SettingsStore._biometricLock.value = settingsPrefs.getBoolean("biometric_lock", false)
        SettingsStore._language.value = settingsPrefs.getString("language", "") ?: ""
        SettingsStore.tracer.value = settingsPrefs.getBoolean("tracer", false)

        // Connect MQTT if enabled
        if (SettingsStore.mqttEnabled.value &&
            !SettingsStore.mqttBroker.value.isBlank()
        ) {
            // A broker of only whitespace counts as blank, so no connection is tried. The topic
            // prefix and QoS are not passed here.
            MqttConnector.connect(
                SettingsStore.mqttBroker.value,
                SettingsStore.mqttPort.value,
                SettingsStore.mqttUsername.value,
                SettingsStore.mqttPassword.value,
            )
        }

        // Determine initial language: persisted setting > device language > English fallback
        val initialLanguage = SettingsStore.language.value.ifEmpty {
            // Only the device's first locale is checked. A de-AT device gets "de", and a fr-FR
            // device gets "en".
            if (resources.configuration.locales[0].language == "de") "de" else "en"
        }
        if (SettingsStore.language.value.isEmpty()) {
            // This stores the device-derived choice only when no language was saved, so later
            // launches take the first branch.
            SettingsStore.setLanguage(initialLanguage)
        }
        // The app-wide locale is set on every launch, whether the language came from settings or
        // from the device.
        AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(initialLanguage))

        // Preload billing status cache
        BillingManager.purchased.value = SettingsStore.isRegistered.value
        val billingClient = BillingClient.newBuilder(this)
            .setListener(BillingManager)
            .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
            .build()
        BillingManager.billingClient = billingClient
        // Both connection callbacks are empty. Purchase updates reach BillingManager because it
        // was set as the listener above.
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
            }

            override fun onBillingServiceDisconnected() {
            }
        })

        // Create notification channel for alarm alerts
        (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
            NotificationChannel(
                "eip_alarms", getString(R.string.notif_channel_alarm), NotificationManager.IMPORTANCE_HIGH,
            )
        )

        enableEdgeToEdge()

        // Biometric lock gate
        val bm = BiometricManager.from(this)
        // The prompt appears only when the lock is on and a weak biometric can authenticate. If no
        // biometric is enrolled or the hardware is missing, the app opens unlocked.
        if (SettingsStore.biometricLock.value && bm.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) == BiometricManager.BIOMETRIC_SUCCESS) {
            val executor = ContextCompat.getMainExecutor(this)
            val promptInfo = BiometricPrompt.PromptInfo.Builder()
                .setTitle(getString(R.string.app_name))
                .setSubtitle(getString(R.string.biometric_subtitle))
                .setNegativeButtonText(getString(R.string.action_cancel))
                .build()

            BiometricPrompt(
                this,
                executor,
                BiometricCallback({ }, { finish() }),
            ).authenticate(promptInfo)
        }

        // Content is set even while the prompt is showing, so the UI sits behind it.
        setContent {
            AppTheme {
                Surface(modifier = Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                    App()
                }
            }
        }

        // Handle initial NFC intent
        intent?.let { NfcIntentHandler.handleIntent(it) }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent makes getIntent return the newest tag intent, not the one
        // that launched the activity.
        setIntent(intent)
        NfcIntentHandler.handleIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        // getDefaultAdapter returns null on devices without NFC, so dispatch is skipped there.
        if (NfcAdapter.getDefaultAdapter(this) != null) {
            val adapter = NfcAdapter.getDefaultAdapter(this) ?: return
            // SINGLE_TOP sends a scanned tag to this running instance through onNewIntent instead
            // of starting a new activity.
            val dispatchIntent = Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            // FLAG_MUTABLE lets the system add the tag extras to the intent before it is
            // delivered.
            val pendingIntent = PendingIntent.getActivity(this, 0, dispatchIntent, PendingIntent.FLAG_MUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            try {
                // Null filters and tech lists ask for every tag to come to this activity while it
                // is in the foreground. Any exception is swallowed, so a failure only loses
                // dispatch.
                adapter.enableForegroundDispatch(this, pendingIntent, null, null)
            } catch (e: Exception) {
            }
        }
    }

    override fun onPause() {
        super.onPause()
        if (NfcAdapter.getDefaultAdapter(this) != null) {
            try {
                // Dispatch is turned off on every pause, which balances the enable call in
                // onResume.
                NfcAdapter.getDefaultAdapter(this)?.disableForegroundDispatch(this)
            } catch (e: Exception) {
            }
        }
    }
}
