// Stand-in for the Paper API's org.bukkit.inventory (not served here): inventories, items,
// equipment and the open view.
package org.bukkit.inventory

import net.kyori.adventure.text.Component
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer
import org.bukkit.Material
import org.bukkit.entity.Player
import org.bukkit.inventory.meta.ItemMeta
import org.bukkit.inventory.meta.SkullMeta
import java.util.function.Consumer

interface InventoryHolder {
    fun getInventory(): Inventory
}

/**
 * Bukkit refuses a chest size that is not a multiple of 9; any size is taken here.
 */
class Inventory(val holder: InventoryHolder?, val size: Int, val title: Component) {
    private val items = arrayOfNulls<ItemStack>(size)

    fun clear() = items.fill(null)
    fun setItem(index: Int, item: ItemStack?) { items[index] = item }

    /** One line a filled slot, as the host shows the menu. */
    fun print(out: (String) -> Unit) = items.forEachIndexed { i, item -> if (item != null) out("slot $i $item") }
}

class InventoryView(val topInventory: Inventory, val bottomInventory: Inventory, val player: Player)

class ItemStack(val type: Material, val amount: Int = 1) {
    /**
     * Paper gives air no meta, so editMeta on air returns false there; here air gets meta like any
     * type.
     */
    private val meta: ItemMeta = if (type == Material.PLAYER_HEAD) SkullMeta() else ItemMeta()

    val isEmpty: Boolean get() = type.isAir || amount <= 0

    fun editMeta(consumer: Consumer<in ItemMeta>): Boolean = editMeta(ItemMeta::class.java, consumer)

    fun <M : ItemMeta> editMeta(metaClass: Class<M>, consumer: Consumer<in M>): Boolean {
        if (!metaClass.isInstance(meta)) return false
        consumer.accept(metaClass.cast(meta))
        return true
    }

    override fun toString(): String {
        fun plain(c: Component) = PlainTextComponentSerializer.plainText().serialize(c)
        val head = (meta as? SkullMeta)?.playerProfile?.let { " head=${it.name}" } ?: ""
        val lore = meta.lore()?.joinToString(" / ", " (", ")") { plain(it) } ?: ""
        val glint = if (meta.glint == true) " glint" else ""
        return "$type x$amount${meta.displayName()?.let { " \"${plain(it)}\"" } ?: ""}$head$lore$glint"
    }
}

enum class EquipmentSlot { HAND, OFF_HAND, FEET, LEGS, CHEST, HEAD, BODY, SADDLE }

enum class MainHand { LEFT, RIGHT }

class EntityEquipment {
    private val items = HashMap<EquipmentSlot, ItemStack>()

    fun getItem(slot: EquipmentSlot): ItemStack = items[slot] ?: ItemStack(Material.AIR)
    fun setItem(slot: EquipmentSlot, item: ItemStack?) {
        if (item == null) items.remove(slot) else items[slot] = item
    }
}

