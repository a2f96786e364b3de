// Stand-in for packetevents (not served here): cat variants of Minecraft 1.21.11.
package com.github.retrooper.packetevents.protocol.entity.cat

import com.github.retrooper.packetevents.protocol.mapper.AbstractMappedEntity
import com.github.retrooper.packetevents.resources.ResourceLocation
import com.github.retrooper.packetevents.util.mappings.VersionedRegistry

class CatVariant(name: ResourceLocation) : AbstractMappedEntity(name)

/**
 * packetevents also offers each cat variant as a named constant.
 */
object CatVariants {
    private val registry = VersionedRegistry(::CatVariant, "tabby", "black", "red", "siamese", "british_shorthair", "calico", "persian", "ragdoll", "white", "jellie", "all_black")
    @JvmStatic fun getRegistry() = registry
}
