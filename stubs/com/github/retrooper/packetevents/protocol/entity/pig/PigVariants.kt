// Stand-in for packetevents (not served here): pig variants of Minecraft 1.21.11.
package com.github.retrooper.packetevents.protocol.entity.pig

import com.github.retrooper.packetevents.protocol.mapper.AbstractMappedEntity
import com.github.retrooper.packetevents.resources.ResourceLocation
import com.github.retrooper.packetevents.util.mappings.VersionedRegistry

class PigVariant(name: ResourceLocation) : AbstractMappedEntity(name)

/**
 * packetevents also offers each variant as a named constant.
 */
object PigVariants {
    private val registry = VersionedRegistry(::PigVariant, "temperate", "warm", "cold")
    @JvmStatic fun getRegistry() = registry
}
