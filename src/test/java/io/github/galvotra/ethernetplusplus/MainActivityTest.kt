/*
 * Drives MainActivity under Robolectric and checks, through the eip_prefs file and the Compose
 * texts, what a launch does with settings, language, a stored crash, MQTT, purchases, the
 * biometric lock and NFC intents. Each test seeds preferences with commit before launching.
 * SettingsStore and BillingManager are process-wide objects, so their state outlives a single
 * launch within a test.
 */
package io.github.galvotra.ethernetplusplus

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import androidx.appcompat.app.AppCompatDelegate
import androidx.biometric.BiometricPrompt
import androidx.biometric.BiometricViewModel
import androidx.lifecycle.ViewModelProvider
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import core.BillingManager
import core.SettingsStore
import core.ThemeMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNfcAdapter
import java.net.InetAddress
import java.net.ServerSocket
import java.net.SocketTimeoutException

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * This is the file SettingsStore is loaded from, so values written here are what a launch
     * reads.
     */
    private val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("eip_prefs", Context.MODE_PRIVATE)

    /**
     * setup runs the activity through create, start, resume and visible, so the screen is already
     * composed when this returns.
     */
    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    private fun screen(activity: MainActivity) = texts(activity.window.decorView)

    @Test
    fun launchLoadsSettingsAndShowsMainScreen() {
        prefs.edit().putString("theme_mode", "DARK").putInt("polling_interval_ms", 500).putBoolean("tracer", true).commit()
        val activity = launch()
        assertEquals(ThemeMode.DARK, SettingsStore.themeMode.value)
        assertEquals(500, SettingsStore.pollingIntervalMs.value)
        assertTrue(SettingsStore.tracer.value)
        assertEquals(listOf("EtherNet/IP Monitor", "Not registered"), screen(activity).take(2))
        val channel = activity.getSystemService(NotificationManager::class.java)!!.getNotificationChannel("eip_alarms")
        assertEquals("Alarms", channel.name)
    }

    @Test
    @Config(qualifiers = "de")
    fun firstRunSavesDeviceLanguageAndLaterRunsKeepIt() {
        // With no stored language, the de device locale shows German texts and is saved as the
        // app's language.
        assertTrue("Nicht registriert" in screen(launch()))
        assertEquals("de", prefs.getString("language", null))
        assertEquals("de", AppCompatDelegate.getApplicationLocales().toLanguageTags())

        // A stored tag then wins over the device locale.
        prefs.edit().putString("language", "en").commit()
        launch()
        assertEquals("en", SettingsStore.language.value)
        assertEquals("en", AppCompatDelegate.getApplicationLocales().toLanguageTags())
    }

    @Test
    fun crashIsStoredAndShownAloneOnTheNextLaunchOnly() {
        var handedOn: Throwable? = null
        // Installed before launch so the activity's handler has a handler to forward to.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> handedOn = e }
        launch()
        val crash = IllegalStateException("boom")
        // Calling the installed handler directly stores the report without ending the test
        // process.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), crash)
        assertSame(crash, handedOn)

        // The next launch shows only the crash screen: the stack trace first, Close last, and no
        // main-screen status.
        val crashed = launch()
        val shown = screen(crashed)
        assertTrue(shown.first().startsWith("java.lang.IllegalStateException: boom"))
        assertEquals("Close", shown.last())
        assertFalse("Not registered" in shown)
        click(crashed.window.decorView, "Close")
        assertTrue(crashed.isFinishing)

        // After Close, a later launch is back on the main screen, so a report is shown once.
        assertTrue("Not registered" in screen(launch()))
    }

    @Test
    fun mqttConnectsToTheStoredBrokerOnlyWhenEnabled() {
        // A loopback server socket on a free port acts as the broker; only the first packet the
        // client sends is read.
        ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { broker ->
            broker.soTimeout = 1000
            prefs.edit().putBoolean("mqtt_enabled", false).putString("mqtt_broker", "127.0.0.1")
                .putInt("mqtt_port", broker.localPort).putString("mqtt_user", "plc").putString("mqtt_pass", "secret").commit()
            launch()
            // While MQTT is disabled nothing connects, so accept times out.
            assertThrows(SocketTimeoutException::class.java) { broker.accept() }

            prefs.edit().putBoolean("mqtt_enabled", true).commit()
            launch()
            // A longer wait is needed because the client connects in the background after launch
            // returns.
            broker.soTimeout = 10000
            broker.accept().use { client ->
                val packet = ByteArray(256)
                val length = client.getInputStream().read(packet)
                assertEquals(0x10, packet[0].toInt()) // CONNECT
                // ISO-8859-1 maps each byte to one char, so the credentials can be searched as
                // text.
                val connect = String(packet, 0, length, Charsets.ISO_8859_1)
                assertTrue("plc" in connect && "secret" in connect)
            }
        }
    }

    /**
     * Builds a Purchase parsed from JSON with an empty signature, with only the token and state
     * set.
     */
    private fun purchase(state: Int) = Purchase("""{"purchaseToken":"token","purchaseState":$state}""", "")

    private fun result(code: Int) = BillingResult.newBuilder().setResponseCode(code).build()

    @Test
    fun onlyAPurchasedItemRegistersTheApp() {
        val activity = launch()
        assertTrue("Not registered" in screen(activity))
        // A non-OK result is ignored even with a purchased item, and an OK result with a pending
        // item registers nothing.
        BillingManager.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED), mutableListOf(purchase(0)))
        BillingManager.onPurchasesUpdated(result(BillingResponseCode.OK), mutableListOf(purchase(4))) // pending
        assertTrue("Not registered" in screen(activity))
        assertFalse(prefs.getBoolean("is_registered", false))

        // A purchased item updates the open screen at once and is persisted, so a fresh launch
        // still shows Registered.
        BillingManager.onPurchasesUpdated(result(BillingResponseCode.OK), mutableListOf(purchase(0)))
        assertTrue("Registered" in screen(activity))
        assertTrue(prefs.getBoolean("is_registered", false))
        assertTrue("Registered" in screen(launch()))
    }

    /**
     * Fetches the callback the prompt reports to through BiometricViewModel's hidden
     * getClientCallback, so results can be fired without hardware.
     */
    private fun biometricCallback(activity: MainActivity): BiometricPrompt.AuthenticationCallback {
        val model = ViewModelProvider(activity)[BiometricViewModel::class.java]
        return BiometricViewModel::class.java.getDeclaredMethod("getClientCallback")
            .apply { isAccessible = true }.invoke(model) as BiometricPrompt.AuthenticationCallback
    }

    private fun promptShown(activity: MainActivity) =
        activity.supportFragmentManager.findFragmentByTag("androidx.biometric.BiometricFragment") != null

    @Test
    fun biometricLockFinishesOnlyOnErrorOrCancel() {
        assertFalse(promptShown(launch()))

        prefs.edit().putBoolean("biometric_lock", true).commit()
        val activity = launch()
        assertTrue(promptShown(activity))
        val callback = biometricCallback(activity)
        // A failed try followed by a success leaves the activity running.
        callback.onAuthenticationFailed()
        callback.onAuthenticationSucceeded(
            BiometricPrompt.AuthenticationResult::class.java.declaredConstructors.single()
                .apply { isAccessible = true }.newInstance(null, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC)
                as BiometricPrompt.AuthenticationResult,
        )
        assertFalse(activity.isFinishing)
        // Only an error, here the negative button, finishes the activity.
        callback.onAuthenticationError(BiometricPrompt.ERROR_NEGATIVE_BUTTON, "Cancel")
        assertTrue(activity.isFinishing)
    }

    @Test
    fun nfcTagTextIsShownAndDispatchFollowsTheForeground() {
        // Both the shadow adapter and the package manager must report NFC for getDefaultAdapter to
        // return an adapter.
        ShadowNfcAdapter.setNfcHardwareExists(true)
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        val adapter = shadowOf(NfcAdapter.getDefaultAdapter(activity))
        // Resuming enables foreground dispatch for this activity, and pausing disables it again.
        assertSame(activity, adapter.enabledActivity)

        val tag = Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
            .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, arrayOf(NdefMessage(NdefRecord.createTextRecord("de", "Halle 3"))))
        // The text record's status byte and language code are stripped, leaving Halle 3.
        controller.newIntent(tag)
        assertTrue("Last NFC tag: Halle 3" in screen(activity))
        // An action outside the three NFC actions is ignored even when an id extra is present.
        controller.newIntent(Intent(Intent.ACTION_MAIN).putExtra(NfcAdapter.EXTRA_ID, byteArrayOf(1)))
        assertTrue("Last NFC tag: Halle 3" in screen(activity))
        // With no NDEF message the id shows in upper-case hex: bytes 04 and A1 give 04A1.
        controller.newIntent(Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_ID, byteArrayOf(0x04, 0xA1.toByte())))
        assertTrue("Last NFC tag: 04A1" in screen(activity))

        controller.pause()
        assertSame(activity, adapter.disabledActivity)
    }
}
