/*
 * Records one request and response exchange with its bytes, timing and error state.
 */
package io.github.galvotra.ethernetplusplus.data.model

data class TraceFrame(
    val id: Long = System.nanoTime(),
    val timestamp: Long = System.currentTimeMillis(),
    val ip: String = "",
    val port: Int = 44818,
    val localPort: Int = 0,
    val requestBytes: ByteArray? = null,
    val responseBytes: ByteArray? = null,
    val latencyMs: Long = 0L,
    val isError: Boolean = false,
    val errorMessage: String? = null
) {
    /**
     * Only id decides equality and hashCode, so frames sharing an id count as equal whatever their
     * byte arrays hold.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TraceFrame) return false
        return id == other.id
    }

    override fun hashCode(): Int = id.hashCode()

    val isSuccess: Boolean
        get() = responseBytes != null && !isError
}
