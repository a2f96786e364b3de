// Stand-in for packetevents (not served here): zombie nautilus variants of Minecraft 1.21.11.
package com.github.retrooper.packetevents.protocol.entity.nautilus

import com.github.retrooper.packetevents.protocol.mapper.AbstractMappedEntity
import com.github.retrooper.packetevents.resources.ResourceLocation
import com.github.retrooper.packetevents.util.mappings.VersionedRegistry

class ZombieNautilusVariant(name: ResourceLocation) : AbstractMappedEntity(name)

object ZombieNautilusVariants {
    private val registry = VersionedRegistry(::ZombieNautilusVariant, "temperate", "warm")
    @JvmStatic fun getRegistry() = registry
}
