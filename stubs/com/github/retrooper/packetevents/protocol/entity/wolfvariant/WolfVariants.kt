// Stand-in for packetevents (not served here): wolf variants of Minecraft 1.21.11.
package com.github.retrooper.packetevents.protocol.entity.wolfvariant

import com.github.retrooper.packetevents.protocol.mapper.AbstractMappedEntity
import com.github.retrooper.packetevents.resources.ResourceLocation
import com.github.retrooper.packetevents.util.mappings.VersionedRegistry

class WolfVariant(name: ResourceLocation) : AbstractMappedEntity(name)

/**
 * packetevents also offers each wolf variant as a named constant.
 */
object WolfVariants {
    private val registry = VersionedRegistry(::WolfVariant, "pale", "spotted", "snowy", "black", "ashen", "rusty", "woods", "chestnut", "striped")
    @JvmStatic fun getRegistry() = registry
}
