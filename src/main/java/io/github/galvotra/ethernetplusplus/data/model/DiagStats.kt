/*
 * Holds counts and latency samples for a batch of transactions; every derived value is recomputed
 * on each read, and empty input yields zero rather than an error.
 */
package io.github.galvotra.ethernetplusplus.data.model

data class DiagStats(
    val totalTransactions: Int = 0,
    val successCount: Int = 0,
    val timeoutCount: Int = 0,
    val otherErrorCount: Int = 0,
    val latencies: List<Long> = emptyList()
) {
    val errorCount: Int get() = timeoutCount + otherErrorCount

    val successRate: Double
        get() = if (totalTransactions == 0) 0.0 else (successCount.toDouble() / totalTransactions * 100.0)

    val minLatencyMs: Long get() = latencies.minOrNull() ?: 0L
    val maxLatencyMs: Long get() = latencies.maxOrNull() ?: 0L
    val avgLatencyMs: Double get() = if (latencies.isEmpty()) 0.0 else latencies.average()

    val p95LatencyMs: Long get() {
        if (latencies.isEmpty()) return 0L
        val sorted = latencies.sorted()
        // The index is truncated: 10 samples give 9.5, so index 9, the maximum; 40 samples give
        // index 38.
        val index = (sorted.size * 0.95).toInt().coerceAtMost(sorted.size - 1)
        return sorted[index]
    }
}
