// Stand-in for packetevents (not served here): the PacketEvents entry point and its API object.
package com.github.retrooper.packetevents

import com.github.retrooper.packetevents.event.EventManager
import com.github.retrooper.packetevents.manager.player.PlayerManager

object PacketEvents {
    /**
     * Made eagerly; in packetevents, getAPI returns whatever setAPI installed.
     */
    private val api = PacketEventsAPI()
    @JvmStatic fun getAPI() = api
}

class PacketEventsAPI internal constructor() {
    val eventManager = EventManager()
    val playerManager = PlayerManager(eventManager)
}
