/*
 * Holds the app's settings as state flows that screens collect, with prefs as the backing store;
 * prefs must be assigned before setLanguage or any direct write. Registration, biometric lock and
 * language expose read-only views and are writable only inside the module.
 */
package core

import android.content.SharedPreferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** The app's settings, loaded from the preferences `eip_prefs` by MainActivity. */
object SettingsStore {
    lateinit var prefs: SharedPreferences

    val themeMode = MutableStateFlow(ThemeMode.SYSTEM)
    val pollingIntervalMs = MutableStateFlow(2000)
    val mqttEnabled = MutableStateFlow(false)
    val mqttBroker = MutableStateFlow("")
    val mqttPort = MutableStateFlow(1883)
    val mqttUsername = MutableStateFlow("")
    val mqttPassword = MutableStateFlow("")
    val mqttTopicPrefix = MutableStateFlow("eip")
    val mqttQos = MutableStateFlow(0)
    val tracer = MutableStateFlow(false)

    internal val _isRegistered = MutableStateFlow(false)
    val isRegistered: StateFlow<Boolean> = _isRegistered

    internal val _biometricLock = MutableStateFlow(false)
    val biometricLock: StateFlow<Boolean> = _biometricLock

    internal val _language = MutableStateFlow("")
    val language: StateFlow<String> = _language

    /**
     * The flow is updated first and then saved asynchronously with apply, so collectors see the
     * new tag at once.
     */
    fun setLanguage(tag: String) {
        _language.value = tag
        prefs.edit().putString("language", tag).apply()
    }
}
