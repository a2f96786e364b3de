// Stand-in for packetevents-spigot's SpigotConversionUtil (not served here): Bukkit entity types
// and items to their packetevents forms, by their keys.
package io.github.retrooper.packetevents.util

import com.github.retrooper.packetevents.protocol.entity.type.EntityType
import com.github.retrooper.packetevents.protocol.entity.type.EntityTypes
import com.github.retrooper.packetevents.protocol.item.ItemStack

object SpigotConversionUtil {
    @JvmStatic
    fun fromBukkitEntityType(type: org.bukkit.entity.EntityType): EntityType = EntityTypes.getByName(type.key.asString())!!

    /**
     * Keeps only the material name and the amount, while packetevents' conversion carries the
     * item's full data.
     */
    @JvmStatic
    fun fromBukkitItemStack(item: org.bukkit.inventory.ItemStack): ItemStack =
        if (item.isEmpty) ItemStack.EMPTY else ItemStack("minecraft:${item.type.name.lowercase()}", item.amount)
}
