// Stand-in for packetevents (not served here): registry entries named by a ResourceLocation.
package com.github.retrooper.packetevents.protocol.mapper

import com.github.retrooper.packetevents.resources.ResourceLocation

interface MappedEntity {
    val name: ResourceLocation
}

/** Base of the stand-in's entity types, variants and villager types/professions. */
open class AbstractMappedEntity(override val name: ResourceLocation) : MappedEntity {
    override fun toString() = name.toString()
}
