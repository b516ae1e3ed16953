/*
 * Drives the watch side under Robolectric. Readings arrive through WearDataListener as a mocked
 * Data Layer change and fill WearMainActivity's screen, and tapping a boolean row sends a write
 * message to the connected nodes. The Wearable clients are mocked statically, so no Play services
 * connection is made. The texts are German, as the watch screen shows them.
 */
package io.github.galvotra.ethernetplusplus.wear

import android.net.Uri
import com.google.android.gms.tasks.Tasks
import com.google.android.gms.wearable.DataEvent
import com.google.android.gms.wearable.DataEventBuffer
import com.google.android.gms.wearable.DataItem
import com.google.android.gms.wearable.MessageClient
import com.google.android.gms.wearable.Node
import com.google.android.gms.wearable.NodeClient
import com.google.android.gms.wearable.PutDataMapRequest
import com.google.android.gms.wearable.Wearable
import io.github.galvotra.ethernetplusplus.click
import io.github.galvotra.ethernetplusplus.texts
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.ArgumentMatchers.any
import org.mockito.Mockito.mock
import org.mockito.Mockito.mockStatic
import org.mockito.Mockito.never
import org.mockito.Mockito.verify
import org.mockito.Mockito.`when`
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class WearTest {
    /**
     * A fixed epoch-milliseconds time, so the test can compute the shown update time the same way
     * the screen does.
     */
    private val timestamp = 1_700_000_000_000

    /**
     * Builds a one-event change buffer whose item, at the given path, carries a reading payload in
     * parallel arrays: index 0 is a writable boolean and index 1 a read-only number with a unit.
     */
    private fun change(path: String): DataEventBuffer {
        val request = PutDataMapRequest.create(path)
        request.dataMap.apply {
            putStringArray("names", arrayOf("Pumpe", "Druck"))
            putStringArray("values", arrayOf("TRUE", "2.5"))
            putStringArray("units", arrayOf("", "bar"))
            putStringArray("deviceIds", arrayOf("plc1", "plc1"))
            putStringArray("tagIds", arrayOf("tag7", "tag8"))
            // The byte arrays hold one flag per row, with 1 meaning true.
            putByteArray("writable", byteArrayOf(1, 0))
            putByteArray("isBoolean", byteArrayOf(1, 0))
            putLong("timestamp", timestamp)
        }
        val item = mock(DataItem::class.java)
        `when`(item.uri).thenReturn(Uri.parse("wear://node$path"))
        `when`(item.freeze()).thenReturn(item)
        // The payload is a real serialized DataMap, so the listener decodes it as it would a real
        // item.
        `when`(item.data).thenReturn(request.asPutDataRequest().data)
        `when`(item.assets).thenReturn(emptyMap())
        val event = mock(DataEvent::class.java)
        `when`(event.type).thenReturn(DataEvent.TYPE_CHANGED)
        `when`(event.dataItem).thenReturn(item)
        val events = mock(DataEventBuffer::class.java)
        // The iterator is created once here, so each buffer can be iterated only once.
        `when`(events.iterator()).thenReturn(mutableListOf(event).iterator())
        return events
    }

    /**
     * Runs a freshly created listener service on the change, as the Data Layer would.
     */
    private fun deliver(path: String) =
        Robolectric.buildService(WearDataListener::class.java).create().get().onDataChanged(change(path))

    @Test
    fun readingsFromTheDataLayerFillTheScreen() {
        val activity = Robolectric.buildActivity(WearMainActivity::class.java).setup().get()
        // Before any data arrives, the screen shows only the empty-state texts.
        assertEquals(listOf("Keine Daten", "Warte auf EtherNet/IP-Daten …"), texts(activity.window.decorView))

        // A path other than /eip/values leaves the screen unchanged.
        deliver("/eip/other")
        assertTrue("Keine Daten" in texts(activity.window.decorView))

        deliver("/eip/values")
        // The time is formatted with the default locale, matching the screen's HH:mm:ss.
        val time = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date(timestamp))
        // Each row shows its name and then its value; the unit is not among the texts read.
        assertEquals(listOf("Aktualisiert: $time", "Pumpe", "TRUE", "Druck", "2.5"), texts(activity.window.decorView))
    }

    @Test
    fun togglingABooleanSendsTheOppositeValueToEveryNode() {
        val activity = Robolectric.buildActivity(WearMainActivity::class.java).setup().get()
        deliver("/eip/values")
        val node = mock(Node::class.java)
        `when`(node.id).thenReturn("watch-phone")
        val nodes = mock(NodeClient::class.java)
        `when`(nodes.connectedNodes).thenReturn(Tasks.forResult(listOf(node)))
        val messages = mock(MessageClient::class.java)
        // The static mock is active only inside use, so Wearable calls outside it are not
        // intercepted.
        mockStatic(Wearable::class.java).use { wearable ->
            wearable.`when`<NodeClient> { Wearable.getNodeClient(any(android.content.Context::class.java)) }.thenReturn(nodes)
            wearable.`when`<MessageClient> { Wearable.getMessageClient(any(android.content.Context::class.java)) }.thenReturn(messages)

            // A numeric row is not clickable.
            assertThrows(NoSuchElementException::class.java) { click(activity.window.decorView, "Druck") }

            click(activity.window.decorView, "Pumpe")
            var dialog = ShadowDialog.getLatestDialog()
            assertTrue(texts(dialog.window!!.decorView).containsAll(listOf("TRUE → FALSE", "Umschalten", "Abbrechen")))
            click(dialog.window!!.decorView, "Abbrechen")
            assertFalse(dialog.isShowing)
            // Cancel closes the dialog without sending anything.
            verify(messages, never()).sendMessage(any(), any(), any())

            click(activity.window.decorView, "Pumpe")
            dialog = ShadowDialog.getLatestDialog()
            click(dialog.window!!.decorView, "Umschalten")
            assertFalse(dialog.isShowing)
            // Confirm sends to each connected node, on /eip/write, a JSON body with the row's
            // device id, tag id and opposite value, so TRUE becomes 0.
            verify(messages).sendMessage("watch-phone", "/eip/write",
                """{"deviceId":"plc1","tagId":"tag7","values":[0]}""".toByteArray())
        }
    }
}
