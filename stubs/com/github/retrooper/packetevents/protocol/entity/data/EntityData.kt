// Stand-in for packetevents (not served here): metadata entries and the data types the plug-in
// sends. An entry prints "index=value": enums by name, registry entries by key, text as plain text.
package com.github.retrooper.packetevents.protocol.entity.data

import com.github.retrooper.packetevents.protocol.entity.armadillo.ArmadilloState
import com.github.retrooper.packetevents.protocol.entity.cat.CatVariant
import com.github.retrooper.packetevents.protocol.entity.chicken.ChickenVariant
import com.github.retrooper.packetevents.protocol.entity.cow.CowVariant
import com.github.retrooper.packetevents.protocol.entity.frog.FrogVariant
import com.github.retrooper.packetevents.protocol.entity.nautilus.ZombieNautilusVariant
import com.github.retrooper.packetevents.protocol.entity.pig.PigVariant
import com.github.retrooper.packetevents.protocol.entity.pose.EntityPose
import com.github.retrooper.packetevents.protocol.entity.sniffer.SnifferState
import com.github.retrooper.packetevents.protocol.entity.villager.VillagerData
import com.github.retrooper.packetevents.protocol.entity.wolfvariant.WolfVariant
import com.github.retrooper.packetevents.protocol.mapper.MappedEntity
import com.github.retrooper.packetevents.protocol.player.HumanoidArm
import java.util.Optional
import net.kyori.adventure.text.Component
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer

data class EntityData<T>(var index: Int, var type: EntityDataType<T>, var value: T) {
    override fun toString() = "$index=" + when (val v: Any? = value) {
        is MappedEntity -> v.name.key
        is Optional<*> -> v.map { if (it is Component) PlainTextComponentSerializer.plainText().serialize(it) else "$it" }.orElse("empty")
        else -> "$v"
    }
}

/**
 * Just a name; packetevents' types also hold the functions that read and write the value.
 */
class EntityDataType<T>(val name: String) {
    override fun toString() = name
}

/**
 * Only these types exist here; packetevents defines many more, such as strings and item stacks.
 */
object EntityDataTypes {
    @JvmField val BYTE = EntityDataType<Byte>("byte")
    @JvmField val INT = EntityDataType<Int>("int")
    @JvmField val FLOAT = EntityDataType<Float>("float")
    @JvmField val BOOLEAN = EntityDataType<Boolean>("boolean")
    @JvmField val ENTITY_POSE = EntityDataType<EntityPose>("entity_pose")
    @JvmField val HUMANOID_ARM = EntityDataType<HumanoidArm>("humanoid_arm")
    @JvmField val OPTIONAL_ADV_COMPONENT = EntityDataType<Optional<Component>>("optional_component")
    @JvmField val TYPED_CAT_VARIANT = EntityDataType<CatVariant>("cat_variant")
    @JvmField val TYPED_WOLF_VARIANT = EntityDataType<WolfVariant>("wolf_variant")
    @JvmField val TYPED_FROG_VARIANT = EntityDataType<FrogVariant>("frog_variant")
    @JvmField val PIG_VARIANT = EntityDataType<PigVariant>("pig_variant")
    @JvmField val COW_VARIANT = EntityDataType<CowVariant>("cow_variant")
    @JvmField val CHICKEN_VARIANT = EntityDataType<ChickenVariant>("chicken_variant")
    @JvmField val ZOMBIE_NAUTILUS_VARIANT = EntityDataType<ZombieNautilusVariant>("zombie_nautilus_variant")
    @JvmField val VILLAGER_DATA = EntityDataType<VillagerData>("villager_data")
    @JvmField val ARMADILLO_STATE = EntityDataType<ArmadilloState>("armadillo_state")
    @JvmField val SNIFFER_STATE = EntityDataType<SnifferState>("sniffer_state")
}
