/*
 * Describes a device and its tags; omitting id gives each instance a new random UUID.
 */
package io.github.galvotra.ethernetplusplus.data.model

import java.util.UUID

data class EipDevice(
    val id: String = UUID.randomUUID().toString(),
    val name: String = "",
    val description: String = "",
    val ip: String = "192.168.1.1",
    val port: Int = 44818,
    val slot: Int = 0,
    val tags: List<EipTag> = emptyList()
)
