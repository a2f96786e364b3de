// Stand-in for packetevents (not served here): packet listeners, priorities, the event manager and
// the send event, whose last wrapper read is what goes out once it is marked for re-encoding.
package com.github.retrooper.packetevents.event

import com.github.retrooper.packetevents.wrapper.PacketWrapper
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Only the send hook is declared; the packetevents listener also has receive and user hooks.
 */
interface PacketListener {
    fun onPacketSend(event: PacketSendEvent) {}
}

enum class PacketListenerPriority { LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR }

class PacketListenerCommon(val listener: PacketListener, val priority: PacketListenerPriority)

class EventManager internal constructor() {
    private val listeners = CopyOnWriteArrayList<PacketListenerCommon>()

    fun registerListener(listener: PacketListener, priority: PacketListenerPriority) =
        PacketListenerCommon(listener, priority).also { listeners.add(it) }

    fun unregisterListener(listener: PacketListenerCommon) { listeners.remove(listener) }

    /** LOWEST first, registration order within a priority; a throwing listener is logged and skipped. */
    internal fun fire(event: PacketSendEvent) = listeners.sortedBy { it.priority }.forEach {
        try { it.listener.onPacketSend(event) } catch (e: Exception) { e.printStackTrace() }
    }
}

/**
 * Holds the wrapper object itself, where the packetevents event carries the raw buffer that
 * wrappers read.
 */
class PacketSendEvent(private val player: Any, private val packet: PacketWrapper<*>) {
    private var reEncode = false
    private var lastUsed: PacketWrapper<*>? = null
    val packetType get() = packet.packetType
    var isCancelled = false

    @Suppress("UNCHECKED_CAST") fun <T> getPlayer(): T = player as T

    fun markForReEncode(reEncode: Boolean) { this.reEncode = reEncode }

    /** The packet as it now stands (what is delivered unless cancelled). */
    internal val current get() = if (reEncode) lastUsed ?: packet else packet

    /** Read by a wrapper built from this event, which becomes the packet to re-encode. */
    internal inline fun <reified W : PacketWrapper<*>> read(): W =
        current as? W ?: throw IllegalStateException("${packetType.name} is not a ${W::class.simpleName}")

    internal fun use(wrapper: PacketWrapper<*>) { lastUsed = wrapper }
}
