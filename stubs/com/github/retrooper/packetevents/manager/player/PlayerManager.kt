// Stand-in for packetevents (not served here): sending packets to players. Delivery goes to
// [PlayerManager.receiver], which the stand-in server sets.
package com.github.retrooper.packetevents.manager.player

import com.github.retrooper.packetevents.event.EventManager
import com.github.retrooper.packetevents.event.PacketSendEvent
import com.github.retrooper.packetevents.wrapper.PacketWrapper

class PlayerManager internal constructor(private val events: EventManager) {
    /**
     * Packets reach this callback, not a connection; until it is set, they are dropped.
     */
    @Volatile var receiver: (player: Any, wrapper: PacketWrapper<*>) -> Unit = { _, _ -> }

    fun sendPacket(player: Any, wrapper: PacketWrapper<*>) {
        val event = PacketSendEvent(player, wrapper).also(events::fire)
        if (!event.isCancelled) receiver(player, event.current)
    }

    fun sendPacketSilently(player: Any, wrapper: PacketWrapper<*>) = receiver(player, wrapper)
}
