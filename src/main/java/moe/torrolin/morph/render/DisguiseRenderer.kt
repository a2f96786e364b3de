/*
 * Keeps the packets other clients receive about a disguised player in step with its session. apply
 * rebuilds every viewer's picture on each change, the send listener rewrites the server's own
 * spawn and metadata packets, and sendMetadata pushes session updates. Sessions come from the
 * plugin's session registry. Proxy ids are kept per player until disableProxy.
 */
package moe.torrolin.morph.render

import com.github.retrooper.packetevents.PacketEvents
import com.github.retrooper.packetevents.event.PacketListener
import com.github.retrooper.packetevents.event.PacketListenerCommon
import com.github.retrooper.packetevents.event.PacketListenerPriority
import com.github.retrooper.packetevents.event.PacketSendEvent
import com.github.retrooper.packetevents.protocol.entity.data.EntityData
import com.github.retrooper.packetevents.protocol.entity.type.EntityTypes
import com.github.retrooper.packetevents.protocol.packettype.PacketType
import com.github.retrooper.packetevents.protocol.player.Equipment
import com.github.retrooper.packetevents.protocol.player.EquipmentSlot as PeSlot
import com.github.retrooper.packetevents.protocol.player.GameMode
import com.github.retrooper.packetevents.protocol.player.TextureProperty
import com.github.retrooper.packetevents.protocol.player.UserProfile
import com.github.retrooper.packetevents.util.Vector3d
import com.github.retrooper.packetevents.wrapper.PacketWrapper
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerDestroyEntities
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityEquipment
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityMetadata
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPlayerInfoRemove
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerPlayerInfoUpdate
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerSpawnEntity

import io.github.retrooper.packetevents.util.SpigotConversionUtil

import java.util.EnumSet
import java.util.Optional
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

import moe.torrolin.morph.YuiMorphPlugin
import moe.torrolin.morph.disguise.DisguiseId
import moe.torrolin.morph.disguise.DisguiseProfile
import moe.torrolin.morph.disguise.DisguiseSession

import org.bukkit.entity.Player
import org.bukkit.inventory.EquipmentSlot

/**
 * Shows each disguise to the other players through packetevents.
 *
 * A mob disguise is shown under the player's own entity id; a player disguise first adds its
 * profile to the viewer's player list and spawns a player entity with the profile's uuid. The send
 * listener turns the server's own spawn of a disguised player into the disguise's spawn and strips
 * the server's metadata of what the disguise sets or cannot show. Everything this class sends goes
 * out silently, past that listener. A modded player also sees its own disguise as a proxy entity.
 */
class DisguiseRenderer(private val plugin: YuiMorphPlugin) : PacketListener {

    private val packets get() = PacketEvents.getAPI().playerManager
    private var registration: PacketListenerCommon? = null

    /** Player uuid -> the entity id of its proxy. */
    private val proxies = ConcurrentHashMap<UUID, Int>()
    /**
     * Only ever increments, so ids are never reused, even after disableProxy.
     */
    private val nextProxyId = AtomicInteger(PROXY_ID_BASE)

    fun register() {
        registration = PacketEvents.getAPI().eventManager.registerListener(this, PacketListenerPriority.NORMAL)
    }

    fun unregister() {
        registration?.let(PacketEvents.getAPI().eventManager::unregisterListener)
    }

    /** Takes [old] away from everyone who sees [player] and shows [new], or the real player when it is null. */
    fun apply(player: Player, old: DisguiseSession?, new: DisguiseSession?) {
        for (viewer in viewers(player)) {
            // The viewer's client already has an entity under this id, either the real player or
            // the old disguise. It is destroyed before the new spawn reuses the id.
            send(viewer, WrapperPlayServerDestroyEntities(player.entityId))
            // The old profile's player-list entry is removed only when it differs from the new
            // profile; show sends the new entry again anyway.
            old?.profile?.takeIf { it != new?.profile }?.let { send(viewer, WrapperPlayServerPlayerInfoRemove(listOf(it.uuid))) }
            show(viewer, player, new)
        }
        val proxy = proxies[player.uniqueId] ?: return
        // Without a new session the proxy is only destroyed, and its id stays in the map for the
        // next disguise.
        if (new != null) respawnProxy(player, new) else send(player, WrapperPlayServerDestroyEntities(proxy))
    }

    override fun onPacketSend(event: PacketSendEvent) {
        when (event.packetType) {
            // Any spawn of a disguised player's entity id is replaced by the disguise's spawn for
            // this viewer.
            PacketType.Play.Server.SPAWN_ENTITY -> {
                val (player, session) = disguised(WrapperPlayServerSpawnEntity(event).entityId) ?: return
                event.isCancelled = true
                // show sends silently, so its own spawn does not come back through this handler.
                show(event.getPlayer(), player, session)
            }
            PacketType.Play.Server.ENTITY_METADATA -> {
                val packet = WrapperPlayServerEntityMetadata(event)
                val (_, session) = disguised(packet.entityId) ?: return
                val mob = session.disguise is DisguiseId.Mob
                // Drops every index the session sets itself. For mob disguises it also drops every
                // index past EntityIndex.LAST_COMMON, which the mob cannot show.
                val kept = packet.entityMetadata.filter {
                    it.index !in session.overriddenIndices && !(mob && it.index > EntityIndex.LAST_COMMON)
                }
                // A packet left with no entries is cancelled rather than sent empty. Otherwise
                // markForReEncode writes the filtered list back.
                if (kept.isEmpty()) {
                    event.isCancelled = true
                } else {
                    packet.entityMetadata = kept
                    event.markForReEncode(true)
                }
            }
            else -> Unit
        }
    }

    /** Sends [data] about [player] to those who see it and to its own proxy. */
    fun sendMetadata(player: Player, data: List<EntityData<*>>) {
        viewers(player).forEach { send(it, WrapperPlayServerEntityMetadata(player.entityId, data)) }
        // The proxy gets the same entries under its own id, sent only to the player.
        proxies[player.uniqueId]?.let { send(player, WrapperPlayServerEntityMetadata(it, data)) }
    }

    fun enableProxy(player: Player) {
        // Keeps an existing id, so enabling twice allocates nothing new. The first proxy gets
        // 1_000_000_000 and the next 1_000_000_001.
        proxies.computeIfAbsent(player.uniqueId) { nextProxyId.getAndIncrement() }
    }

    fun disableProxy(uuid: UUID) {
        // Only forgets the id; no packet is sent here.
        proxies.remove(uuid)
    }

    fun proxyId(uuid: UUID): Int? = proxies[uuid]

    /** Spawns [session] anew under the proxy id, to the player alone. */
    fun respawnProxy(player: Player, session: DisguiseSession) {
        val proxy = proxies[player.uniqueId] ?: return
        // Destroyed first, because the player's client may still hold a proxy under this id.
        send(player, WrapperPlayServerDestroyEntities(proxy))
        show(player, player, session, proxy)
        sendProxyEquipment(player)
    }

    fun sendProxyEquipment(player: Player) {
        val proxy = proxies[player.uniqueId] ?: return
        // Pairs each Bukkit slot with its packetevents slot and converts the item, so the proxy
        // wears what the player wears.
        val equipment = EQUIPMENT_SLOTS.map { (slot, peSlot) ->
            Equipment(peSlot, SpigotConversionUtil.fromBukkitItemStack(player.equipment.getItem(slot)))
        }
        send(player, WrapperPlayServerEntityEquipment(proxy, equipment))
    }

    /**
     * Sent to the player alone, under whatever entity id the caller gives.
     */
    fun sendPreviewMetadata(player: Player, entityId: Int, data: List<EntityData<*>>) =
        send(player, WrapperPlayServerEntityMetadata(entityId, data))

    /** The profiles of every current player disguise, for a player who just joined. */
    fun sendProfilesTo(joiner: Player) =
        plugin.disguises.sessions.all().mapNotNull { it.profile }.forEach { send(joiner, profileInfo(it)) }

    fun broadcastProfileRemoval(profile: DisguiseProfile) =
        plugin.server.onlinePlayers.forEach { send(it, WrapperPlayServerPlayerInfoRemove(listOf(profile.uuid))) }

    /** Spawns what [viewer] should see of [player] under [entityId]: [session], or the real player when null. */
    private fun show(viewer: Player, player: Player, session: DisguiseSession?, entityId: Int = player.entityId) {
        val profile = session?.profile
        // The player-info entry goes first, because a client needs a uuid in its player list
        // before it can spawn a player entity with it.
        if (profile != null) send(viewer, profileInfo(profile))
        // There are three cases. No session shows the real player. A player disguise is a player
        // entity under the profile's uuid, with the real player's metadata underneath. A mob
        // disguise uses the session's type with only the common entity metadata as its base.
        val (uuid, type, data) = when {
            session == null -> Triple(player.uniqueId, EntityTypes.PLAYER, EntitySnapshot.realPlayer(player))
            profile != null -> Triple(profile.uuid, EntityTypes.PLAYER, overlay(EntitySnapshot.realPlayer(player), session))
            else -> Triple(player.uniqueId, session.entityType, overlay(EntitySnapshot.common(player), session))
        }
        val at = player.location
        // The yaw is used for both body and head, the data field is 0 and no velocity is sent.
        send(viewer, WrapperPlayServerSpawnEntity(
            entityId, Optional.of(uuid), type, Vector3d(at.x, at.y, at.z), at.pitch, at.yaw, at.yaw, 0, Optional.empty(),
        ))
        send(viewer, WrapperPlayServerEntityMetadata(entityId, data))
    }

    /** [base] with the session's metadata over it, index by index. */
    private fun overlay(base: List<EntityData<*>>, session: DisguiseSession): List<EntityData<*>> =
        base.filter { it.index !in session.overriddenIndices } + session.allMetadata

    private fun profileInfo(profile: DisguiseProfile): WrapperPlayServerPlayerInfoUpdate {
        val textures = listOfNotNull(profile.skin?.let { TextureProperty(it.name, it.value, it.signature) })
        // Adds only the player-list entry, marked as not listed, with latency 0 and survival mode.
        return WrapperPlayServerPlayerInfoUpdate(
            EnumSet.of(WrapperPlayServerPlayerInfoUpdate.Action.ADD_PLAYER),
            listOf(WrapperPlayServerPlayerInfoUpdate.PlayerInfo(UserProfile(profile.uuid, profile.name, textures), false, 0, GameMode.SURVIVAL, null, null)),
        )
    }

    /** The disguised player with entity id [entityId] and its session, if there is one. */
    private fun disguised(entityId: Int): Pair<Player, DisguiseSession>? {
        // Scans every session once per spawn or metadata packet. A session whose player is offline
        // gives null.
        val session = plugin.disguises.sessions.all().find { it.entityId == entityId } ?: return null
        return plugin.server.getPlayer(session.playerId)?.let { it to session }
    }

    /** Online players in [player]'s world, but itself. */
    private fun viewers(player: Player): List<Player> =
        plugin.server.onlinePlayers.filter { it != player && it.world == player.world }

    /**
     * Silent sending skips packet listeners, so onPacketSend never rewrites packets made here.
     */
    private fun send(viewer: Player, packet: PacketWrapper<*>) = packets.sendPacketSilently(viewer, packet)

    private companion object {
        /** Proxy entity ids are handed out from here up, far above the server's own. */
        const val PROXY_ID_BASE = 1_000_000_000

        val EQUIPMENT_SLOTS = listOf(
            EquipmentSlot.HAND to PeSlot.MAIN_HAND, EquipmentSlot.OFF_HAND to PeSlot.OFF_HAND,
            EquipmentSlot.FEET to PeSlot.BOOTS, EquipmentSlot.LEGS to PeSlot.LEGGINGS,
            EquipmentSlot.CHEST to PeSlot.CHEST_PLATE, EquipmentSlot.HEAD to PeSlot.HELMET,
        )
    }
}
