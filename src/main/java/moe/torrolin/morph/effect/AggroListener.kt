/*
 * Cancels a mob's choice of a disguised player as its target when the rules say that mob should
 * leave that disguise alone.
 */
package moe.torrolin.morph.effect

import moe.torrolin.morph.YuiMorphPlugin
import moe.torrolin.morph.disguise.DisguiseId

import org.bukkit.entity.Player
import org.bukkit.event.EventHandler
import org.bukkit.event.Listener
import org.bukkit.event.entity.EntityTargetEvent

/**
 * Lets mobs pick or skip a player in a mob disguise by [AggroRules]. Mobs the rules don't handle,
 * and players without a mob disguise, are left alone.
 */
class AggroListener(private val plugin: YuiMorphPlugin) : Listener {

    @EventHandler(ignoreCancelled = true)
    fun onTarget(event: EntityTargetEvent) {
        val player = event.target as? Player ?: return
        val disguise = plugin.disguises.current(player)?.disguise as? DisguiseId.Mob ?: return
        val source = event.entity.type.key.asString()
        // Both ids are full keys such as "minecraft:zombie". The listener only ever cancels and
        // never forces a target.
        if (AggroRules.handles(source) && !AggroRules.shouldTarget(source, disguise.toString())) event.isCancelled = true
    }
}
