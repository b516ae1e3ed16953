/*
 * Turns each changed data item at /eip/values into WearReading objects. The item's DataMap holds
 * parallel arrays indexed by reading, which are combined by position and passed with a timestamp
 * to WearViewModel.instance.updateReadings; without a registered instance the readings are
 * dropped.
 */
package io.github.galvotra.ethernetplusplus.wear

import com.google.android.gms.wearable.DataEvent
import com.google.android.gms.wearable.DataEventBuffer
import com.google.android.gms.wearable.DataMapItem
import com.google.android.gms.wearable.WearableListenerService

/**
 * WearDataListener.kt
 *
 * Empfängt DataItem-Updates über /eip/values.
 * Module: :wear
 */
class WearDataListener : WearableListenerService()
{
    override fun onDataChanged(events: DataEventBuffer)
    {
        for (event in events)
        {
            if (event.type != DataEvent.TYPE_CHANGED) continue
            val item = event.dataItem
            if (item.uri.path != "/eip/values") continue

            val map    = DataMapItem.fromDataItem(item).dataMap
            // Names, values and units are mandatory; if any of these arrays is missing, the whole
            // event is skipped.
            val names  = map.getStringArray("names")   ?: continue
            val values = map.getStringArray("values")  ?: continue
            val units  = map.getStringArray("units")   ?: continue
            // Missing optional arrays default to one empty or false entry per name.
            val devIds    = map.getStringArray("deviceIds")  ?: Array(names.size) { "" }
            val tagIds    = map.getStringArray("tagIds")      ?: Array(names.size) { "" }
            // Flags travel as bytes, and any nonzero byte means true.
            val writables     = map.getByteArray("writable")?.map { it != 0.toByte() }   ?: List(names.size) { false }
            val booleanFlags  = map.getByteArray("isBoolean")?.map { it != 0.toByte() } ?: List(names.size) { false }
            val ts     = map.getLong("timestamp", System.currentTimeMillis())

            // The names array sets the count: with three names and two values, the third reading
            // gets the value "–", and surplus entries in longer arrays are ignored.
            val readings = names.indices.map { i ->
                WearReading(
                    name      = names.getOrElse(i)      { "" },
                    value     = values.getOrElse(i)     { "–" },
                    unit      = units.getOrElse(i)      { "" },
                    deviceId  = devIds.getOrElse(i)     { "" },
                    tagId     = tagIds.getOrElse(i)      { "" },
                    writable  = writables.getOrElse(i)  { false },
                    isBoolean = booleanFlags.getOrElse(i) { false }
                )
            }

            // Nur aktualisieren, wenn ein ViewModel registriert ist
            WearViewModel.instance?.updateReadings(readings, ts)
        }
    }
}
