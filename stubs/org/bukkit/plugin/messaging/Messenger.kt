// Stand-in for the Paper API's org.bukkit.plugin.messaging (not served here): plug-in channels.
package org.bukkit.plugin.messaging

import org.bukkit.entity.Player
import org.bukkit.plugin.Plugin

fun interface PluginMessageListener {
    fun onPluginMessageReceived(channel: String, player: Player, message: ByteArray)
}

class Messenger {
    private val incoming = mutableListOf<Triple<Plugin, String, PluginMessageListener>>()
    private val outgoing = mutableSetOf<Pair<Plugin, String>>()

    fun registerIncomingPluginChannel(plugin: Plugin, channel: String, listener: PluginMessageListener) {
        // Bukkit checks the channel name and refuses a repeated registration; here both pass, and
        // a repeat delivers each message twice.
        incoming += Triple(plugin, channel, listener)
    }

    fun unregisterIncomingPluginChannel(plugin: Plugin, channel: String, listener: PluginMessageListener) {
        incoming.remove(Triple(plugin, channel, listener))
    }

    fun registerOutgoingPluginChannel(plugin: Plugin, channel: String) {
        outgoing += plugin to channel
    }

    fun unregisterOutgoingPluginChannel(plugin: Plugin, channel: String) {
        outgoing -= plugin to channel
    }

    fun isOutgoingChannelRegistered(plugin: Plugin, channel: String) = (plugin to channel) in outgoing

    /** A message from a player's client on [channel]. */
    fun dispatchIncomingMessage(player: Player, channel: String, message: ByteArray) =
        incoming.filter { it.second == channel }.forEach { it.third.onPluginMessageReceived(channel, player, message) }
}
