// Stand-in for the Paper API's org.bukkit.inventory.meta (not served here): item names, lore,
// glint and skull profiles.
package org.bukkit.inventory.meta

import com.destroystokyo.paper.profile.PlayerProfile
import net.kyori.adventure.text.Component

open class ItemMeta {
    private var displayName: Component? = null
    private var lore: List<Component>? = null
    var glint: Boolean? = null
        private set

    fun displayName(): Component? = displayName
    fun displayName(name: Component?) { displayName = name }
    fun lore(): List<Component>? = lore
    fun lore(lines: List<Component>?) { lore = lines }
    fun setEnchantmentGlintOverride(override: Boolean?) { glint = override }
}

class SkullMeta : ItemMeta() {
    var playerProfile: PlayerProfile? = null
}
