// Stand-in for packetevents (not served here): frog variants of Minecraft 1.21.11.
package com.github.retrooper.packetevents.protocol.entity.frog

import com.github.retrooper.packetevents.protocol.mapper.AbstractMappedEntity
import com.github.retrooper.packetevents.resources.ResourceLocation
import com.github.retrooper.packetevents.util.mappings.VersionedRegistry

class FrogVariant(name: ResourceLocation) : AbstractMappedEntity(name)

/**
 * packetevents also offers each variant as a named constant.
 */
object FrogVariants {
    private val registry = VersionedRegistry(::FrogVariant, "temperate", "warm", "cold")
    @JvmStatic fun getRegistry() = registry
}
