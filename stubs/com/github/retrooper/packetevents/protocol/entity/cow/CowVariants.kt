// Stand-in for packetevents (not served here): cow variants of Minecraft 1.21.11.
package com.github.retrooper.packetevents.protocol.entity.cow

import com.github.retrooper.packetevents.protocol.mapper.AbstractMappedEntity
import com.github.retrooper.packetevents.resources.ResourceLocation
import com.github.retrooper.packetevents.util.mappings.VersionedRegistry

class CowVariant(name: ResourceLocation) : AbstractMappedEntity(name)

/**
 * packetevents also offers each variant as a named constant.
 */
object CowVariants {
    private val registry = VersionedRegistry(::CowVariant, "temperate", "warm", "cold")
    @JvmStatic fun getRegistry() = registry
}
