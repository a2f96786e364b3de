// Stand-in for packetevents (not served here): chicken variants of Minecraft 1.21.11.
package com.github.retrooper.packetevents.protocol.entity.chicken

import com.github.retrooper.packetevents.protocol.mapper.AbstractMappedEntity
import com.github.retrooper.packetevents.resources.ResourceLocation
import com.github.retrooper.packetevents.util.mappings.VersionedRegistry

class ChickenVariant(name: ResourceLocation) : AbstractMappedEntity(name)

/**
 * packetevents also offers each variant as a named constant.
 */
object ChickenVariants {
    private val registry = VersionedRegistry(::ChickenVariant, "temperate", "warm", "cold")
    @JvmStatic fun getRegistry() = registry
}
