// Stand-in for packetevents (not served here): a registry of minecraft: entries, looked up by name.
package com.github.retrooper.packetevents.util.mappings

import com.github.retrooper.packetevents.protocol.mapper.MappedEntity
import com.github.retrooper.packetevents.resources.ResourceLocation

/**
 * This registry looks entries up by name only, while packetevents' registry also maps protocol ids
 * per client version.
 */
class VersionedRegistry<T : MappedEntity>(make: (ResourceLocation) -> T, vararg keys: String) {
    val entries: Collection<T> = keys.map { make(ResourceLocation("minecraft", it)) }
    private val byName = entries.associateBy { it.name }

    /** "minecraft:<key>" (a bare key reads as minecraft:); null when there is no such entry. */
    fun getByName(name: String): T? = byName[ResourceLocation(name)]
}
