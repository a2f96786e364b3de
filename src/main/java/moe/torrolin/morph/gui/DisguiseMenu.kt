/*
 * Shows a player a 54-slot paged chest of disguise choices and turns clicks into morph or unmorph
 * calls. open fetches the player's available entries, builds the menu, renders it and opens it.
 * The menu is its own inventory's holder, which is how MenuListener recognises it in click and
 * drag events. The page index is the only mutable state: the prev and next buttons change it and
 * re-render. Each render reads the current disguise again to mark the selected icon and set the
 * center button.
 */
package moe.torrolin.morph.gui

import moe.torrolin.morph.YuiMorphPlugin
import moe.torrolin.morph.disguise.DisguiseId
import moe.torrolin.morph.i18n.ph
import net.kyori.adventure.text.Component
import net.kyori.adventure.text.format.TextDecoration
import org.bukkit.Material
import org.bukkit.entity.EntityType
import org.bukkit.entity.Player
import org.bukkit.event.EventHandler
import org.bukkit.event.Listener
import org.bukkit.event.inventory.InventoryClickEvent
import org.bukkit.event.inventory.InventoryDragEvent
import org.bukkit.inventory.Inventory
import org.bukkit.inventory.InventoryHolder
import org.bukkit.inventory.ItemStack
import org.bukkit.inventory.meta.SkullMeta

/**
 * チェスト風 GUI（6行）。変装候補をページ単位で並べ、クリックで変装・解除する。
 * 下段は前ページ・現在の変装（解除）・次ページのボタン。
 */
class DisguiseMenu private constructor(
    private val plugin: YuiMorphPlugin,
    private val player: Player,
    private val entries: List<DisguiseId>,
) : InventoryHolder {

    /**
     * Ceiling division with a floor of one, so an empty list still has one page: 0 entries gives
     * 1, 45 gives 1 and 46 gives 2.
     */
    private val pages: Int = maxOf(1, (entries.size + PAGE_SIZE - 1) / PAGE_SIZE)
    private var page = 0
    private val inv: Inventory =
        plugin.server.createInventory(this, SIZE, plugin.messages.get("gui.title"))

    override fun getInventory(): Inventory = inv

    private fun render() {
        inv.clear()
        val current = plugin.disguises.current(player)?.disguise
        // Fills slots 0 to 44 with this page's slice. On page index 1, entries 45 to 89 land in
        // slots 0 to 44. An icon is marked selected when its id equals the current disguise.
        entries.drop(page * PAGE_SIZE).take(PAGE_SIZE).forEachIndexed { i, id ->
            inv.setItem(i, icon(id, id == current))
        }
        val msg = plugin.messages
        val args = arrayOf(ph("page", (page + 1).toString()), ph("pages", pages.toString()))
        if (page > 0) inv.setItem(SLOT_PREV, button(Material.ARROW, msg.get("gui.prev", *args)))
        if (page < pages - 1) inv.setItem(SLOT_NEXT, button(Material.ARROW, msg.get("gui.next", *args)))
        inv.setItem(
            SLOT_CENTER,
            if (current != null) {
                button(Material.BARRIER, msg.get("gui.unmorph", ph("disguise", current.displayName())))
            } else {
                button(Material.GRAY_STAINED_GLASS_PANE, msg.get("gui.not-disguised"))
            },
        )
        if (entries.isEmpty()) inv.setItem(22, button(Material.PAPER, msg.get("gui.empty")))
    }

    private fun click(slot: Int) {
        when (slot) {
            SLOT_PREV -> if (page > 0) {
                page--; render()
            }

            SLOT_NEXT -> if (page < pages - 1) {
                page++; render()
            }

            SLOT_CENTER -> if (plugin.disguises.current(player) != null) {
                player.closeInventory()
                plugin.disguises.unmorph(player)
            }

            in 0 until PAGE_SIZE -> {
                // A slot past the end of a short last page maps to no entry and is ignored.
                val id = entries.getOrNull(page * PAGE_SIZE + slot) ?: return
                player.closeInventory()
                plugin.disguises.morph(player, id)
            }
        }
    }

    private fun icon(id: DisguiseId, selected: Boolean): ItemStack {
        val item = when (id) {
            // `id` は Mob か Player のどちらか。
            is DisguiseId.Mob -> ItemStack(iconMaterial(id.type))

            is DisguiseId.Player -> ItemStack(Material.PLAYER_HEAD).apply {
                editMeta(SkullMeta::class.java) { meta ->
                    // 名前から PlayerProfile を作り、頭にそのスキンを出す
                    @Suppress("UnstableApiUsage")
                    meta.playerProfile = plugin.server.createProfile(id.name)
                }
            }
        }
        item.editMeta { meta ->
            meta.displayName(id.displayName().decoration(TextDecoration.ITALIC, false))
            val lore = mutableListOf(
                plugin.messages.get("gui.entry-id", ph("id", id.toString())),
            )
            if (selected) lore += plugin.messages.get("gui.entry-current")
            meta.lore(lore.map { it.decoration(TextDecoration.ITALIC, false) })
            if (selected) meta.setEnchantmentGlintOverride(true)
        }
        return item
    }

    private fun button(material: Material, name: Component): ItemStack =
        ItemStack(material).apply {
            editMeta { meta -> meta.displayName(name.decoration(TextDecoration.ITALIC, false)) }
        }

    class MenuListener : Listener {
        @EventHandler(ignoreCancelled = true)
        fun onClick(event: InventoryClickEvent) {
            // Only views whose top inventory is held by a DisguiseMenu are handled, and every
            // other inventory is left alone.
            val menu = event.view.topInventory.holder as? DisguiseMenu ?: return
            // Cancels every click in the view, including clicks in the player's own inventory
            // below, so no item can move into or out of the menu.
            event.isCancelled = true
            // event.slot is relative to the clicked inventory, so it matches menu slot numbers
            // only when the top inventory was clicked.
            if (event.clickedInventory == event.view.topInventory) menu.click(event.slot)
        }

        @EventHandler(ignoreCancelled = true)
        fun onDrag(event: InventoryDragEvent) {
            if (event.view.topInventory.holder is DisguiseMenu) event.isCancelled = true
        }
    }

    companion object {
        /**
         * Six rows of nine slots. The first five rows hold entries, and the bottom row uses slots
         * 45, 49 and 53 as prev, center and next.
         */
        private const val SIZE = 54
        private const val PAGE_SIZE = 45
        private const val SLOT_PREV = 45
        private const val SLOT_CENTER = 49
        private const val SLOT_NEXT = 53

        // 該当スポーンエッグが無い種別のフォールバック（とりあえず何かアイコン用）
        private val FALLBACK_ICONS = mapOf(
            EntityType.ARMOR_STAND to Material.ARMOR_STAND,
            EntityType.MANNEQUIN to Material.ARMOR_STAND,
            EntityType.GIANT to Material.ZOMBIE_HEAD,
            EntityType.ILLUSIONER to Material.BOW,
        )

        fun open(plugin: YuiMorphPlugin, player: Player) {
            val entries = plugin.disguises.available(player)
            DisguiseMenu(plugin, player, entries).apply {
                render()
                player.openInventory(inv)
            }
        }

        /**
         * Tries the spawn egg named from the type's key, for example zombie_spawn_egg for zombie.
         * If there is none, it uses the fallback table and then a name tag.
         */
        private fun iconMaterial(type: EntityType): Material =
            Material.matchMaterial("${type.key.key}_spawn_egg")
                ?: FALLBACK_ICONS[type] ?: Material.NAME_TAG
    }
}
