/*
 * Bridges a plugin-message channel between the server and an enhanced client mod. Incoming bytes
 * are decoded, then handed to the player's region thread. There a hello packet runs the handshake,
 * and every other packet is dropped unless the player's UUID is in the clients map. An accepted
 * handshake registers a ClientState, enables the render proxy, pushes the unlocked list and the
 * current self-disguise, and starts a 10-tick equipment poll. Other code pushes state through
 * onDisguiseChanged, syncAvailable and syncAvailableToAll, and clears it through onQuit. All
 * outgoing packets pass through send, which skips unregistered players except for the handshake
 * reply.
 */
package moe.torrolin.morph.client

import io.papermc.paper.threadedregions.scheduler.ScheduledTask

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.logging.Level

import moe.torrolin.morph.Permissions
import moe.torrolin.morph.YuiMorphPlugin
import moe.torrolin.morph.action.ActionDefs
import moe.torrolin.morph.disguise.DisguiseId
import moe.torrolin.morph.disguise.DisguiseManager
import moe.torrolin.morph.disguise.DisguiseSession
import moe.torrolin.morph.disguise.property.PropertyDefs
import moe.torrolin.morph.i18n.ph
import moe.torrolin.morph.protocol.C2SHello
import moe.torrolin.morph.protocol.C2SMorph
import moe.torrolin.morph.protocol.C2SPlayAction
import moe.torrolin.morph.protocol.C2SPreview
import moe.torrolin.morph.protocol.C2SRequestSkins
import moe.torrolin.morph.protocol.C2SUnmorph
import moe.torrolin.morph.protocol.PacketCodec
import moe.torrolin.morph.protocol.PropertySpec
import moe.torrolin.morph.protocol.Protocol
import moe.torrolin.morph.protocol.ProtocolException
import moe.torrolin.morph.protocol.S2CHello
import moe.torrolin.morph.protocol.S2CPacket
import moe.torrolin.morph.protocol.S2CPreview
import moe.torrolin.morph.protocol.S2CSelfDisguise
import moe.torrolin.morph.protocol.S2CSkin
import moe.torrolin.morph.protocol.S2CUnlockedSync
import moe.torrolin.morph.protocol.SkinTexture
import moe.torrolin.morph.render.PeMetadata
import moe.torrolin.morph.util.runOnRegion

import org.bukkit.entity.Player
import org.bukkit.inventory.EquipmentSlot
import org.bukkit.inventory.ItemStack
import org.bukkit.plugin.messaging.PluginMessageListener

/**
 * 增强客户端 mod 的插件消息桥梁。
 *
 * 协议或配置不匹配的 mod 直接按未安装处理，不做兼容分支。
 */
class ClientBridge(private val plugin: YuiMorphPlugin) : PluginMessageListener {

    /**
     * Per-player state keyed by UUID; a key being present is exactly what isModded tests, so
     * adding or removing an entry turns every other feature in this class on or off for that
     * player.
     */
    private val clients = ConcurrentHashMap<UUID, ClientState>()

    /**
     * Must run before any client message can reach onPluginMessageReceived; unregister undoes both
     * registrations with the same channel.
     */
    fun register() {
        val messenger = plugin.server.messenger
        messenger.registerIncomingPluginChannel(plugin, Protocol.CHANNEL, this)
        messenger.registerOutgoingPluginChannel(plugin, Protocol.CHANNEL)
    }

    fun unregister() {
        plugin.server.messenger.unregisterIncomingPluginChannel(plugin, Protocol.CHANNEL, this)
        plugin.server.messenger.unregisterOutgoingPluginChannel(plugin, Protocol.CHANNEL)
    }

    fun isModded(player: Player): Boolean = clients.containsKey(player.uniqueId)

    override fun onPluginMessageReceived(channel: String, player: Player, message: ByteArray) {
        if (channel != Protocol.CHANNEL) return
        // Decoding happens on the thread that delivered the message; only the decoded packet is
        // passed on to the region thread.
        val packet = try {
            PacketCodec.decodeC2S(message)
        } catch (e: ProtocolException) {
            // 非法数据只记日志，不回应。
            plugin.logger.log(Level.FINE, "来自 ${player.name} 的非法客户端数据：${e.message}")
            return
        }
        // 处理一律丢回玩家所属区域线程。
        player.runOnRegion(plugin) {
            // Hello is checked before the isModded gate because it is the only packet that can
            // create a registration.
            if (packet is C2SHello) {
                handshake(player, packet)
                return@runOnRegion
            }
            if (!isModded(player)) return@runOnRegion
            // The C2SHello branch is never reached, since hello already returned above.
            when (packet) {
                is C2SHello -> Unit
                is C2SMorph -> {
                    // An unparseable id is not morphed; the player gets the invalid-id message
                    // with the raw string.
                    val id = DisguiseId.parse(packet.disguiseId)
                    if (id != null) {
                        plugin.disguises.morph(player, id, properties = packet.properties)
                    } else {
                        plugin.messages.send(player, "morph.invalid-id", ph("id", packet.disguiseId))
                    }
                }
                C2SUnmorph -> plugin.disguises.unmorph(player)
                is C2SPlayAction -> plugin.actions.play(player, packet.action)
                is C2SRequestSkins -> sendSkins(player, packet.names)
                is C2SPreview -> preview(player, packet)
            }
        }
    }

    // --- 握手 ---

    private fun handshake(player: Player, hello: C2SHello) {
        // Both conditions must hold: with the mod enabled but a client protocol differing from
        // Protocol.VERSION, accepted is false, the reply still goes out, and the player is never
        // registered.
        val accepted = plugin.morphConfig.clientModEnabled && hello.protocolVersion == Protocol.VERSION
        // The force flag is needed because the player is not in clients yet, and a rejected player
        // never will be.
        send(player, S2CHello(Protocol.VERSION, accepted, plugin.pluginMeta.version), force = true)
        if (!accepted) {
            plugin.logger.info("${player.name} 的客户端 Mod（${hello.modVersion}，协议 ${hello.protocolVersion}）未启用增强")
            return
        }
        val state = ClientState(hello.modVersion)
        // 重复握手时停掉旧状态的周期任务，避免任务堆积。
        clients.put(player.uniqueId, state)?.equipmentTask?.cancel()
        plugin.renderer.enableProxy(player)
        syncAvailable(player)
        val current = plugin.disguises.current(player)
        if (current != null) {
            plugin.renderer.respawnProxy(player, current)
        }
        // Runs even when current is null, so the client always gets a self-disguise packet (NONE
        // when undisguised).
        onDisguiseChanged(player, current)
        // 变身期间定期比对装备，有变化才重发代理实体的装备。
        state.equipmentTask = player.scheduler.runAtFixedRate(plugin, {
            if (plugin.disguises.current(player) == null) return@runAtFixedRate
            val now = EQUIPMENT_SLOTS.map { slot ->
                val item = player.equipment.getItem(slot)
                // Empty stacks become null, so an empty slot always compares the same whatever
                // stack object backs it.
                if (item.isEmpty) null else item
            }
            // After a reset lastEquipment is empty, while now always has six entries, so the first
            // tick after a disguise change always resends equipment, even for an unarmed player.
            if (now != state.lastEquipment) {
                state.lastEquipment = now
                plugin.renderer.sendProxyEquipment(player)
            }
        }, null, 10L, 10L)
    }

    // --- 预览 ---

    private fun preview(player: Player, request: C2SPreview) {
        val id = DisguiseId.parse(request.disguiseId) ?: return
        // The request is silently ignored unless the id is unlocked, or it is a player disguise
        // and the player holds MORPH_ANY.
        if (id !in plugin.disguises.available(player) &&
            (id !is DisguiseId.Player || !player.hasPermission(Permissions.MORPH_ANY))
        ) {
            return
        }
        // Properties sent by the client pass through allowedProperties; when the request carries
        // none, the saved properties for that id are used.
        val properties = request.properties
            ?.let { plugin.disguises.allowedProperties(player, id, it) }
            ?: plugin.disguises.savedProperties(player, id)
        val specs = plugin.disguises.allowedKeys(player, id).map {
            PropertySpec(it.name, plugin.properties.values(it), it.maxLength)
        }
        val typeKey = DisguiseManager.typeKey(id)
        // 先回预览数据，再把对应的实体元数据发给预览实体。
        val reply: (SkinTexture?) -> Unit = { skin ->
            send(
                player,
                S2CPreview(request.requestId, id.toString(), PREVIEW_ENTITY_ID, properties, specs, ActionDefs.names(typeKey), skin),
            )
            plugin.properties.metadata(typeKey, properties)
                .mapNotNull(PeMetadata::toEntityData)
                .also { plugin.renderer.sendPreviewMetadata(player, PREVIEW_ENTITY_ID, it) }
        }
        // Non-player disguises need no skin, so the reply is sent at once on the current thread.
        if (id !is DisguiseId.Player) {
            reply(null)
            return
        }
        // 玩家伪装先解析皮肤，完成后回到玩家所属区域线程作答。
        val skinName = properties[PropertyDefs.SKIN] ?: id.name
        // The error argument is ignored: a failed or empty lookup gives a null result, and the
        // preview is still sent with no skin.
        plugin.skins.resolve(skinName).whenComplete { result, _ ->
            player.runOnRegion(plugin) {
                reply(result?.skin?.let { SkinTexture(it.value, it.signature) })
            }
        }
    }

    // --- 状态同步 ---

    private fun sendSkins(player: Player, names: List<String>) {
        // Names failing PLAYER_NAME are dropped, duplicates removed, and at most 64 are looked up.
        // Example: ["Steve","Steve","bad name"] leads to one lookup. distinct is case-sensitive,
        // so "steve" would count separately.
        for (name in names.asSequence().filter(PLAYER_NAME::matches).distinct().take(64)) {
            // Each name is answered by its own S2CSkin once its lookup finishes, so replies may
            // arrive in any order.
            plugin.skins.resolve(name).whenComplete { result, _ ->
                val skin = result?.skin?.let { SkinTexture(it.value, it.signature) }
                player.runOnRegion(plugin) {
                    send(player, S2CSkin(name, skin))
                }
            }
        }
    }

    fun onDisguiseChanged(player: Player, session: DisguiseSession?) {
        if (!isModded(player)) return
        clients[player.uniqueId]?.let {
            // Clearing the snapshot makes the next equipment poll resend the proxy's equipment for
            // the new disguise.
            it.lastEquipment = emptyList()
        }
        send(player, selfDisguise(session))
    }

    fun syncAvailable(player: Player) {
        if (!isModded(player)) return
        val available = plugin.disguises.available(player).map(DisguiseId::toString)
        // The whole unlocked list is sent every time, not a difference from the last sync.
        send(player, S2CUnlockedSync(true, available, emptyList()))
    }

    fun syncAvailableToAll() {
        // Players in clients who are no longer online are skipped because getPlayer returns null
        // for them. Each sync is queued on that player's own region.
        clients.keys.mapNotNull(plugin.server::getPlayer).forEach { p -> p.runOnRegion(plugin) { syncAvailable(p) } }
    }

    private fun selfDisguise(session: DisguiseSession?): S2CSelfDisguise {
        if (session == null) return S2CSelfDisguise.NONE
        return S2CSelfDisguise(
            session.disguise.toString(),
            (session.disguise as? DisguiseId.Player)?.name,
            session.properties,
            plugin.actions.names(session),
            plugin.renderer.proxyId(session.playerId) ?: 0,
        )
    }

    /** @param force 为 true 时即使对方尚未登记为 mod 用户也发送（握手回复）。 */
    private fun send(player: Player, packet: S2CPacket, force: Boolean = false) {
        if (!force && !isModded(player)) return
        player.sendPluginMessage(plugin, Protocol.CHANNEL, PacketCodec.encode(packet))
    }

    fun onQuit(uuid: UUID) {
        // Cancelling the poll stops a repeating task left running for a departed player. The proxy
        // is disabled whether or not the player was registered.
        clients.remove(uuid)?.equipmentTask?.cancel()
        plugin.renderer.disableProxy(uuid)
    }

    private class ClientState(val modVersion: String) {
        var equipmentTask: ScheduledTask? = null
        var lastEquipment: List<ItemStack?> = emptyList()
    }

    private companion object {
        val PLAYER_NAME = Regex("^[A-Za-z0-9_]{1,16}$")
        /**
         * The slot order is fixed so that two snapshots compare slot by slot in the equipment
         * poll.
         */
        val EQUIPMENT_SLOTS = listOf(
            EquipmentSlot.HAND, EquipmentSlot.OFF_HAND,
            EquipmentSlot.FEET, EquipmentSlot.LEGS, EquipmentSlot.CHEST, EquipmentSlot.HEAD,
        )

        /** 选角预览实体在玩家客户端的固定保留 ID。 */
        const val PREVIEW_ENTITY_ID = -2
    }
}
