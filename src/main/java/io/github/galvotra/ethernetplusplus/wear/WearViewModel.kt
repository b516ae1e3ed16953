/*
 * Holds the latest wearable readings and their timestamp as observable state flows, and sends
 * write requests to connected nodes. A static reference to the live instance lets outside code
 * reach it. The reference is set at construction and cleared in onCleared.
 */
package io.github.galvotra.ethernetplusplus.wear

import android.content.Context

import androidx.lifecycle.ViewModel

import com.google.android.gms.wearable.Wearable

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

import org.json.JSONArray
import org.json.JSONObject

class WearViewModel : ViewModel() {

  companion object {
    /**
     * With several instances alive, this points to the most recently constructed one.
     */
    @Volatile var instance: WearViewModel? = null
  }

  private val _readings = MutableStateFlow<List<WearReading>>(emptyList())
  val readings: StateFlow<List<WearReading>> = _readings.asStateFlow()

  /**
   * Stays zero until the first updateReadings call.
   */
  private val _lastUpdated = MutableStateFlow(0L)
  val lastUpdated: StateFlow<Long> = _lastUpdated.asStateFlow()

  init {
    instance = this
  }

  fun updateReadings(readings: List<WearReading>, timestamp: Long) {
    _readings.value = readings
    _lastUpdated.value = timestamp
  }

  // Sends the write request as JSON to every connected node.
  fun sendWriteCommand(context: Context, deviceId: String, tagId: String, values: List<Int>) {
    // For values [1, 2], the "values" field becomes the JSON array [1,2].
    val json = JSONObject().apply {
      put("deviceId", deviceId)
      put("tagId", tagId)
      put("values", JSONArray(values))
    }
    val payload = json.toString().toByteArray()
    // Messages go only to nodes listed when the lookup succeeds, each on the path /eip/write.
    Wearable.getNodeClient(context).connectedNodes.addOnSuccessListener { nodes ->
      nodes.forEach { node ->
        Wearable.getMessageClient(context)
          .sendMessage(node.id, "/eip/write", payload)
      }
    }
  }

  override fun onCleared() {
    super.onCleared()
    // The identity check stops an older instance's clearing from wiping a newer instance's
    // reference.
    if (instance === this) instance = null
  }
}
