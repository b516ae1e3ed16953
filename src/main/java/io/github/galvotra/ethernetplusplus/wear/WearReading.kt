package io.github.galvotra.ethernetplusplus.wear

/**
 * WearReading.kt
 *
 * Datenklasse für einen einzelnen EIP-Messwert auf der Smartwatch.
 * Module: :wear
 */
data class WearReading(
    val name: String,
    val value: String,
    val unit: String,
    val deviceId: String = "",
    val tagId: String = "",
    val writable: Boolean = false,
    val isBoolean: Boolean = false     // true, wenn der Tag ein boolescher Wert ist
)
