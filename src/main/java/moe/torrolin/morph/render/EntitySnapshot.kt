package moe.torrolin.morph.render

import com.destroystokyo.paper.ClientOption
import com.github.retrooper.packetevents.protocol.entity.data.EntityData
import com.github.retrooper.packetevents.protocol.entity.data.EntityDataTypes
import com.github.retrooper.packetevents.protocol.entity.pose.EntityPose
import com.github.retrooper.packetevents.protocol.player.HumanoidArm
import org.bukkit.entity.Player
import org.bukkit.entity.Pose
import org.bukkit.inventory.MainHand

/**
 * Builds packetevents entity data lists from a player's current state.
 */
object EntitySnapshot {

    /** Shared entity data entries (flags, air, silent, gravity, pose, frozen ticks) for [player]. */
    fun common(player: Player): MutableList<EntityData<*>> {
        // Bit 0x04 is never set here. Sneaking plus sprinting gives 0x0A.
        var flags = 0
        // Visual fire sets the bit even when fireTicks is zero.
        if (player.fireTicks > 0 || player.isVisualFire) flags = flags or 0x01
        if (player.isSneaking) flags = flags or 0x02
        if (player.isSprinting) flags = flags or 0x08
        if (player.isSwimming) flags = flags or 0x10
        if (player.isInvisible) flags = flags or 0x20
        if (player.isGlowing) flags = flags or 0x40
        // Setting 0x80 makes flags.toByte() negative (-128 alone), but the bit pattern is kept.
        if (player.isGliding) flags = flags or 0x80
        // NO_GRAVITY is the inverse of hasGravity(), so a normal player sends false.
        return mutableListOf(
            EntityData(EntityIndex.SHARED_FLAGS, EntityDataTypes.BYTE, flags.toByte()),
            EntityData(EntityIndex.AIR_SUPPLY, EntityDataTypes.INT, player.remainingAir),
            EntityData(EntityIndex.SILENT, EntityDataTypes.BOOLEAN, player.isSilent),
            EntityData(EntityIndex.NO_GRAVITY, EntityDataTypes.BOOLEAN, !player.hasGravity()),
            EntityData(EntityIndex.POSE, EntityDataTypes.ENTITY_POSE, pose(player.pose)),
            EntityData(EntityIndex.TICKS_FROZEN, EntityDataTypes.INT, player.freezeTicks),
        )
    }

    /** [common] + the real-player-only rows (health, main hand, skin parts). */
    fun realPlayer(player: Player): MutableList<EntityData<*>> = common(player).apply {
        add(EntityData(EntityIndex.HEALTH, EntityDataTypes.FLOAT, player.health.toFloat()))
        // Any hand other than LEFT is sent as RIGHT.
        add(EntityData(EntityIndex.AVATAR_MAIN_HAND, EntityDataTypes.HUMANOID_ARM, if (player.mainHand == MainHand.LEFT) HumanoidArm.LEFT else HumanoidArm.RIGHT))
        // Only the low 8 bits of raw survive toByte().
        add(EntityData(EntityIndex.AVATAR_SKIN_PARTS, EntityDataTypes.BYTE, player.getClientOption(ClientOption.SKIN_PARTS).raw.toByte()))
    }

    /** Bukkit [Pose] → the PE [EntityPose] of the same name. [Pose.SNEAKING] maps to
     *  CROUCHING; names PE doesn't know fall back to STANDING. */
    fun pose(pose: Pose): EntityPose =
        if (pose == Pose.SNEAKING) EntityPose.CROUCHING
        else runCatching { EntityPose.valueOf(pose.name) }.getOrDefault(EntityPose.STANDING)
}
