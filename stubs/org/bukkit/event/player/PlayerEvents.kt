// Stand-in for the Paper API's org.bukkit.event.player (not served here): the player events the
// plug-in listens to.
package org.bukkit.event.player

import org.bukkit.Location
import org.bukkit.World
import org.bukkit.entity.Player
import org.bukkit.event.Cancellable
import org.bukkit.event.Event
import java.util.UUID

abstract class PlayerEvent(val player: Player) : Event()

class PlayerJoinEvent(player: Player) : PlayerEvent(player)

class PlayerQuitEvent(player: Player) : PlayerEvent(player)

class PlayerChangedWorldEvent(player: Player, val from: World) : PlayerEvent(player)

class PlayerMoveEvent(player: Player, val from: Location, val to: Location) : PlayerEvent(player), Cancellable {
    override var isCancelled = false
}

/**
 * Paper fires this off the main thread; here the join calls it in line.
 */
class AsyncPlayerPreLoginEvent(val name: String, val uniqueId: UUID) : Event() {
    enum class Result { ALLOWED, KICK_FULL, KICK_BANNED, KICK_WHITELIST, KICK_OTHER }

    var loginResult = Result.ALLOWED
}
