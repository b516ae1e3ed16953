package core

import android.content.Intent
import android.nfc.NdefMessage
import android.nfc.NdefRecord
import android.nfc.NfcAdapter
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

object NfcIntentHandler {
    private val _lastTag = MutableStateFlow<String?>(null)
    /** The text of the last tag read, or its id in hex when it held no NDEF message. */
    val lastTag: StateFlow<String?> = _lastTag

    private val actions = setOf(
        NfcAdapter.ACTION_NDEF_DISCOVERED, NfcAdapter.ACTION_TECH_DISCOVERED, NfcAdapter.ACTION_TAG_DISCOVERED,
    )

    fun handleIntent(intent: Intent) {
        if (intent.action !in actions) return
        @Suppress("DEPRECATION")
        val message = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES)?.firstOrNull() as? NdefMessage
        val record = message?.records?.firstOrNull()
        _lastTag.value = if (record != null) {
            text(record)
        } else {
            intent.getByteArrayExtra(NfcAdapter.EXTRA_ID)?.joinToString("") { "%02X".format(it) } ?: return
        }
    }

    // A well-known text record's payload: a status byte (bit 7: UTF-16, bits 0-5: length of the
    // language code), the language code, then the text.
    private fun text(record: NdefRecord): String {
        val payload = record.payload
        if (record.tnf != NdefRecord.TNF_WELL_KNOWN || !record.type.contentEquals(NdefRecord.RTD_TEXT)) {
            return String(payload, Charsets.UTF_8)
        }
        val status = payload[0].toInt()
        val start = 1 + (status and 0x3F)
        val charset = if (status and 0x80 != 0) Charsets.UTF_16 else Charsets.UTF_8
        return String(payload, start, payload.size - start, charset)
    }
}
