/*
 * Keeps pending morph requests as a map from each target to its requesters and sends the chat
 * messages for each step. send adds an entry, accept or deny removes exactly one through take, and
 * onQuit clears a leaving player in both directions.
 */
package moe.torrolin.morph.request

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

import moe.torrolin.morph.YuiMorphPlugin
import moe.torrolin.morph.disguise.DisguiseId
import moe.torrolin.morph.i18n.ph

import net.kyori.adventure.text.event.ClickEvent

import org.bukkit.entity.Player

/**
 * Morph requests: a player asks another for their look, and accepting unlocks the accepting
 * player's disguise for the requester. Requests live until answered or until either player quits.
 */
class RequestManager(private val plugin: YuiMorphPlugin) {

    /**
     * A getter, so texts rebuilt by a plugin reload take effect at once.
     */
    private val msg get() = plugin.messages

    /** Target uuid -> the uuids of the players whose requests wait for that target. */
    private val pending = ConcurrentHashMap<UUID, MutableSet<UUID>>()

    fun send(from: Player, to: Player) {
        if (from == to) return msg.send(from, "request.self")
        // The set's add returns false for a request already waiting, which is reported instead of
        // being sent twice.
        if (!pending.computeIfAbsent(to.uniqueId) { ConcurrentHashMap.newKeySet() }.add(from.uniqueId)) {
            return msg.send(from, "request.already", ph("player", to.name))
        }
        msg.send(from, "request.sent", ph("player", to.name))
        // The buttons rerun the answer commands with the requester's name.
        val accept = msg.get("request.accept-button").clickEvent(ClickEvent.runCommand("/ym request accept ${from.name}"))
        val deny = msg.get("request.deny-button").clickEvent(ClickEvent.runCommand("/ym request deny ${from.name}"))
        msg.send(to, "request.received", ph("player", from.name), ph("accept", accept), ph("deny", deny))
    }

    fun accept(player: Player, requesterName: String) {
        val requester = take(player, requesterName) ?: return
        // notify is false because both players get their own messages right after.
        plugin.disguises.unlock(requester, DisguiseId.Player(player.name), notify = false)
        msg.send(player, "request.accepted", ph("player", requester.name))
        msg.send(requester, "request.accepted-by", ph("player", player.name))
    }

    fun deny(player: Player, requesterName: String) {
        val requester = take(player, requesterName) ?: return
        msg.send(player, "request.denied", ph("player", requester.name))
        msg.send(requester, "request.denied-by", ph("player", player.name))
    }

    /** Removes and returns the waiting request of [requesterName] to [player], or tells [player] there is none. */
    private fun take(player: Player, requesterName: String): Player? {
        val requester = plugin.server.getPlayerExact(requesterName)
        // remove returns true only for a waiting request, so an unknown, offline or already
        // answered requester all lead to request.none.
        if (requester == null || pending[player.uniqueId]?.remove(requester.uniqueId) != true) {
            msg.send(player, "request.none", ph("player", requesterName))
            return null
        }
        return requester
    }

    /** Names of the players whose requests wait for [uuid]. */
    fun pendingFor(uuid: UUID): List<String> = pending[uuid].orEmpty().mapNotNull { plugin.server.getPlayer(it)?.name }

    /** Drops the requests from and to [uuid]. */
    fun onQuit(uuid: UUID) {
        pending.remove(uuid)
        // Also removes the uuid as a requester from every target's set; sets left empty stay in
        // the map.
        pending.values.forEach { it.remove(uuid) }
    }
}
