// Stand-in for Paper's PlayerSelectorArgumentResolver (not served here): a player name, @s, @p or
// @a, resolved against the online players when the command runs.
package io.papermc.paper.command.brigadier.argument.resolvers.selector

import io.papermc.paper.command.brigadier.CommandSourceStack
import org.bukkit.entity.Player

class PlayerSelectorArgumentResolver(private val selector: String) {
    fun resolve(source: CommandSourceStack): List<Player> {
        val server = source.sender.server
        val self = source.executor as? Player ?: source.sender as? Player
        // Only @a, @s, @p and exact names work here, while Paper also takes @r and bracketed
        // filters.
        return when (selector) {
            "@a" -> server.onlinePlayers.toList()
            "@s", "@p" -> listOfNotNull(self ?: server.onlinePlayers.firstOrNull().takeIf { selector == "@p" })
            else -> listOfNotNull(server.getPlayerExact(selector))
        }
    }
}
