// Stand-in for packetevents (not served here): villager professions of Minecraft 1.21.11.
package com.github.retrooper.packetevents.protocol.entity.villager.profession

import com.github.retrooper.packetevents.protocol.mapper.AbstractMappedEntity
import com.github.retrooper.packetevents.resources.ResourceLocation
import com.github.retrooper.packetevents.util.mappings.VersionedRegistry

class VillagerProfession(name: ResourceLocation) : AbstractMappedEntity(name)

/**
 * packetevents also offers each profession as a named constant, such as NONE.
 */
object VillagerProfessions {
    private val registry = VersionedRegistry(::VillagerProfession, "none", "armorer", "butcher", "cartographer", "cleric", "farmer", "fisherman", "fletcher", "leatherworker", "librarian", "mason", "nitwit", "shepherd", "toolsmith", "weaponsmith")
    @JvmStatic fun getRegistry() = registry
}
