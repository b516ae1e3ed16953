/*
 * Checks the figures DiagStats derives from its counts and latencies, and TraceFrame's success
 * flag and equality.
 */
package io.github.galvotra.ethernetplusplus.data.model

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class DataModelTest {
    @Test
    fun diagStatsFigures() {
        // With no data, the rate, p95 and average are all zero rather than an error.
        val none = DiagStats()
        assertEquals(0.0, none.successRate, 0.0)
        assertEquals(0L, none.p95LatencyMs)
        assertEquals(0.0, none.avgLatencyMs, 0.0)

        val stats = DiagStats(
            totalTransactions = 8, successCount = 6, timeoutCount = 1, otherErrorCount = 1,
            latencies = listOf(40L, 10L, 30L, 20L, 100L, 60L, 50L, 90L, 70L, 80L),
        )
        // Errors add timeouts and other errors, 1 + 1, and the success rate divides by
        // totalTransactions: 6 of 8 is 75 percent.
        assertEquals(2, stats.errorCount)
        assertEquals(75.0, stats.successRate, 1e-9)
        assertEquals(10L, stats.minLatencyMs)
        assertEquals(100L, stats.maxLatencyMs)
        // The average is taken over the ten latencies, not the eight transactions: 550 / 10 = 55.
        assertEquals(55.0, stats.avgLatencyMs, 1e-9)
        assertEquals(100L, stats.p95LatencyMs) // index 9 of 10
        assertEquals(29L, DiagStats(latencies = (1L..30L).toList()).p95LatencyMs) // 28.5 rounds down to index 28
    }

    @Test
    fun traceFrameSuccessAndIdentity() {
        assertTrue(TraceFrame(responseBytes = byteArrayOf(1)).isSuccess)
        assertFalse(TraceFrame(responseBytes = byteArrayOf(1), isError = true).isSuccess)
        assertFalse(TraceFrame().isSuccess)

        // Equality and hash code follow id alone: other bytes and ip still compare equal, while
        // another id does not.
        val frame = TraceFrame(id = 7, requestBytes = byteArrayOf(1, 2))
        assertEquals(frame, TraceFrame(id = 7, requestBytes = byteArrayOf(9), ip = "10.0.0.1"))
        assertEquals(frame.hashCode(), TraceFrame(id = 7).hashCode())
        assertNotEquals(frame, TraceFrame(id = 8, requestBytes = byteArrayOf(1, 2)))
    }
}
