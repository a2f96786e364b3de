// Stand-in for packetevents (not served here): player profiles, texture properties, game modes,
// equipment and the humanoid arm.
package com.github.retrooper.packetevents.protocol.player

import com.github.retrooper.packetevents.protocol.item.ItemStack
import java.util.UUID

class UserProfile(@get:JvmName("getUUID") val uuid: UUID, val name: String, val textureProperties: List<TextureProperty>)

class TextureProperty(val name: String, val value: String, val signature: String?)

enum class GameMode { SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR }

enum class EquipmentSlot { MAIN_HAND, OFF_HAND, BOOTS, LEGGINGS, CHEST_PLATE, HELMET, BODY, SADDLE }

data class Equipment(val slot: EquipmentSlot, val item: ItemStack) {
    override fun toString() = "$slot=$item"
}

enum class HumanoidArm { LEFT, RIGHT }
