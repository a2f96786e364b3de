// Stand-in for packetevents (not served here): the play-server wrappers the plug-in sends. One built
// from a PacketSendEvent copies the event's packet; after event.markForReEncode(true) the copy is sent.
package com.github.retrooper.packetevents.wrapper.play.server

import com.github.retrooper.packetevents.event.PacketSendEvent
import com.github.retrooper.packetevents.protocol.entity.data.EntityData
import com.github.retrooper.packetevents.protocol.entity.type.EntityType
import com.github.retrooper.packetevents.protocol.packettype.PacketType.Play.Server
import com.github.retrooper.packetevents.protocol.player.Equipment
import com.github.retrooper.packetevents.protocol.player.GameMode
import com.github.retrooper.packetevents.protocol.player.UserProfile
import com.github.retrooper.packetevents.util.Vector3d
import com.github.retrooper.packetevents.wrapper.PacketWrapper
import java.util.EnumSet
import java.util.Optional
import java.util.UUID
import net.kyori.adventure.text.Component

class WrapperPlayServerSpawnEntity(
    var entityId: Int, var uuid: Optional<UUID>, var entityType: EntityType, var position: Vector3d,
    var pitch: Float, var yaw: Float, var headYaw: Float, var data: Int, var velocity: Optional<Vector3d>,
) : PacketWrapper<WrapperPlayServerSpawnEntity>(Server.SPAWN_ENTITY) {
    constructor(event: PacketSendEvent) : this(event.read<WrapperPlayServerSpawnEntity>()) { event.use(this) }
    private constructor(o: WrapperPlayServerSpawnEntity) :
        this(o.entityId, o.uuid, o.entityType, o.position, o.pitch, o.yaw, o.headYaw, o.data, o.velocity)

    override fun toString() =
        "SPAWN_ENTITY id=$entityId uuid=${uuid.map(UUID::toString).orElse("-")} type=$entityType pos=$position"
}

class WrapperPlayServerEntityMetadata(var entityId: Int, var entityMetadata: List<EntityData<*>>) :
    PacketWrapper<WrapperPlayServerEntityMetadata>(Server.ENTITY_METADATA) {
    constructor(event: PacketSendEvent) : this(event.read<WrapperPlayServerEntityMetadata>()) { event.use(this) }
    private constructor(o: WrapperPlayServerEntityMetadata) : this(o.entityId, o.entityMetadata.toList())

    override fun toString() = "ENTITY_METADATA id=$entityId $entityMetadata"
}

/**
 * This wrapper and the ones below have no PacketSendEvent constructor, unlike packetevents, where
 * every wrapper can be read from an event.
 */
class WrapperPlayServerDestroyEntities(vararg val entityIds: Int) :
    PacketWrapper<WrapperPlayServerDestroyEntities>(Server.DESTROY_ENTITIES) {
    override fun toString() = "DESTROY_ENTITIES ${entityIds.contentToString()}"
}

class WrapperPlayServerPlayerInfoUpdate(val actions: EnumSet<Action>, val entries: List<PlayerInfo>) :
    PacketWrapper<WrapperPlayServerPlayerInfoUpdate>(Server.PLAYER_INFO_UPDATE) {
    enum class Action { ADD_PLAYER, INITIALIZE_CHAT, UPDATE_GAME_MODE, UPDATE_LISTED, UPDATE_LATENCY, UPDATE_DISPLAY_NAME }

    class PlayerInfo(
        val gameProfile: UserProfile, val isListed: Boolean, val latency: Int, val gameMode: GameMode,
        val displayName: Component?, val chatSession: Any?,
    )

    override fun toString() = "PLAYER_INFO_UPDATE $actions " + entries.joinToString("; ") { (it.gameProfile).run {
        "$name $uuid textures=${textureProperties.find { p -> p.name == "textures" }?.value ?: "-"}"
    } }
}

class WrapperPlayServerPlayerInfoRemove(val profileIds: List<UUID>) :
    PacketWrapper<WrapperPlayServerPlayerInfoRemove>(Server.PLAYER_INFO_REMOVE) {
    override fun toString() = "PLAYER_INFO_REMOVE $profileIds"
}

class WrapperPlayServerEntityEquipment(var entityId: Int, var equipment: List<Equipment>) :
    PacketWrapper<WrapperPlayServerEntityEquipment>(Server.ENTITY_EQUIPMENT) {
    override fun toString() = "ENTITY_EQUIPMENT id=$entityId $equipment"
}
