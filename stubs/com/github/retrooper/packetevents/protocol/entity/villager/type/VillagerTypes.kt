// Stand-in for packetevents (not served here): villager types of Minecraft 1.21.11.
package com.github.retrooper.packetevents.protocol.entity.villager.type

import com.github.retrooper.packetevents.protocol.mapper.AbstractMappedEntity
import com.github.retrooper.packetevents.resources.ResourceLocation
import com.github.retrooper.packetevents.util.mappings.VersionedRegistry

class VillagerType(name: ResourceLocation) : AbstractMappedEntity(name)

/**
 * packetevents also offers each villager type as a named constant.
 */
object VillagerTypes {
    private val registry = VersionedRegistry(::VillagerType, "desert", "jungle", "plains", "savanna", "snow", "swamp", "taiga")
    @JvmStatic fun getRegistry() = registry
}
