// Stand-in for packetevents (not served here): an item stack as an item type name and an amount.
package com.github.retrooper.packetevents.protocol.item

/** e.g. ItemStack("minecraft:diamond_sword", 1), printed "minecraft:diamond_sword x1". */
data class ItemStack(val type: String, val amount: Int) {
    val isEmpty get() = amount <= 0 || type == "minecraft:air"
    override fun toString() = "$type x$amount"

    companion object {
        @JvmField val EMPTY = ItemStack("minecraft:air", 0)
    }
}
