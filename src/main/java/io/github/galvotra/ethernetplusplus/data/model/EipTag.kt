/*
 * A named tag; each instance gets a fresh random UUID id by default.
 */
package io.github.galvotra.ethernetplusplus.data.model

import java.util.UUID

data class EipTag(
    val id: String = UUID.randomUUID().toString(),
    val name: String = ""
)
