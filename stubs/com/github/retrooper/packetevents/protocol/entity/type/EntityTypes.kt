// Stand-in for packetevents (not served here): entity types, made and cached on demand by name.
package com.github.retrooper.packetevents.protocol.entity.type

import com.github.retrooper.packetevents.protocol.mapper.AbstractMappedEntity
import com.github.retrooper.packetevents.resources.ResourceLocation
import java.util.concurrent.ConcurrentHashMap

class EntityType(name: ResourceLocation) : AbstractMappedEntity(name)

object EntityTypes {
    /**
     * Any non-blank name gets a new cached type here, while packetevents returns null for unknown
     * names.
     */
    private val cache = ConcurrentHashMap<ResourceLocation, EntityType>()

    /** The type named "minecraft:<id>" (a bare id reads as minecraft:); null only for a blank name. */
    @JvmStatic fun getByName(name: String): EntityType? =
        if (name.isBlank()) null else ResourceLocation(name).let { cache.computeIfAbsent(it, ::EntityType) }

    @JvmField val PLAYER: EntityType = getByName("minecraft:player")!!
}
