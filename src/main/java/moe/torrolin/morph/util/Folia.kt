/*
 * Hands a block to an entity's scheduler, or runs it at once on the async scheduler.
 */
package moe.torrolin.morph.util

import org.bukkit.entity.Entity
import org.bukkit.plugin.Plugin

fun Entity.runOnRegion(plugin: Plugin, block: () -> Unit) {
    this.scheduler.run(plugin, { block() }, null)
}

fun Plugin.runAsync(block: () -> Unit) {
    server.asyncScheduler.runNow(this) { block() }
}
