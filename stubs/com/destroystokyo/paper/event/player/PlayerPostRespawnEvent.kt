// Stand-in for Paper's com.destroystokyo.paper.event.player.PlayerPostRespawnEvent (not served here).
package com.destroystokyo.paper.event.player

import org.bukkit.entity.Player
import org.bukkit.event.player.PlayerEvent

class PlayerPostRespawnEvent(player: Player) : PlayerEvent(player)
