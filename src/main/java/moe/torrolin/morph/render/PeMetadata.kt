/*
 * Turns disguise property values into packetevents entity data and lists the names held in the
 * packetevents registries that back the variant properties. toEntityData picks a data type from
 * the value's kind and resolves strings either by registry lookup or by enum valueOf. It then
 * builds the entry through an unchecked generic cast. A registry lookup that finds nothing gives
 * null instead of an entry. names and the lookups share one registry mapping, so names in the
 * minecraft namespace round-trip.
 */
package moe.torrolin.morph.render

import com.github.retrooper.packetevents.protocol.entity.armadillo.ArmadilloState
import com.github.retrooper.packetevents.protocol.entity.cat.CatVariants
import com.github.retrooper.packetevents.protocol.entity.chicken.ChickenVariants
import com.github.retrooper.packetevents.protocol.entity.cow.CowVariants
import com.github.retrooper.packetevents.protocol.entity.data.EntityData
import com.github.retrooper.packetevents.protocol.entity.data.EntityDataType
import com.github.retrooper.packetevents.protocol.entity.data.EntityDataTypes
import com.github.retrooper.packetevents.protocol.entity.frog.FrogVariants
import com.github.retrooper.packetevents.protocol.entity.nautilus.ZombieNautilusVariants
import com.github.retrooper.packetevents.protocol.entity.pig.PigVariants
import com.github.retrooper.packetevents.protocol.entity.pose.EntityPose
import com.github.retrooper.packetevents.protocol.entity.sniffer.SnifferState
import com.github.retrooper.packetevents.protocol.entity.villager.VillagerData
import com.github.retrooper.packetevents.protocol.entity.villager.profession.VillagerProfession
import com.github.retrooper.packetevents.protocol.entity.villager.profession.VillagerProfessions
import com.github.retrooper.packetevents.protocol.entity.villager.type.VillagerType
import com.github.retrooper.packetevents.protocol.entity.villager.type.VillagerTypes
import com.github.retrooper.packetevents.protocol.entity.wolfvariant.WolfVariants
import com.github.retrooper.packetevents.protocol.mapper.MappedEntity
import com.github.retrooper.packetevents.util.mappings.VersionedRegistry
import java.util.Optional
import moe.torrolin.morph.disguise.property.DataKind
import moe.torrolin.morph.disguise.property.MetaValue
import moe.torrolin.morph.disguise.property.RegistryNames
import moe.torrolin.morph.disguise.property.RegistrySource
import moe.torrolin.morph.disguise.property.VillagerSpec
import net.kyori.adventure.text.Component

/**
 * Implements RegistryNames over the same packetevents registries that toEntityData resolves
 * against.
 */
object PeMetadata : RegistryNames {

    /** The packetevents registry backing each [RegistrySource]; entries are keyed minecraft:<name>. */
    private fun registry(source: RegistrySource): VersionedRegistry<out MappedEntity> = when (source) {
        RegistrySource.CAT_VARIANT -> CatVariants.getRegistry()
        RegistrySource.WOLF_VARIANT -> WolfVariants.getRegistry()
        RegistrySource.FROG_VARIANT -> FrogVariants.getRegistry()
        RegistrySource.PIG_VARIANT -> PigVariants.getRegistry()
        RegistrySource.COW_VARIANT -> CowVariants.getRegistry()
        RegistrySource.CHICKEN_VARIANT -> ChickenVariants.getRegistry()
        RegistrySource.ZOMBIE_NAUTILUS_VARIANT -> ZombieNautilusVariants.getRegistry()
        RegistrySource.VILLAGER_TYPE -> VillagerTypes.getRegistry()
        RegistrySource.VILLAGER_PROFESSION -> VillagerProfessions.getRegistry()
    }

    /**
     * Returns only the path part of each entry's name, dropping the namespace. entry() adds
     * minecraft: back, so a listed name x is looked up as minecraft:x.
     */
    override fun names(source: RegistrySource): List<String> =
        registry(source).entries.map { it.name.key }

    /**
     * Gives null when the registry has no entry under that name, and toEntityData then returns
     * null for the whole value.
     */
    private fun entry(source: RegistrySource, key: String): MappedEntity? = registry(source).getByName("minecraft:$key")

    /** → PE EntityData, or null if the value can't be resolved
     *  (e.g. a registry entry is missing). */
    fun toEntityData(meta: MetaValue): EntityData<*>? {
        // The value's runtime type must match its kind: a String for the text, registry and enum
        // kinds, and a VillagerSpec for villager data. Any other type makes the cast throw
        // ClassCastException.
        val v = meta.value
        // The when has no else branch and must cover every DataKind, so adding a kind requires a
        // new branch here.
        val pair: Pair<EntityDataType<*>, Any?> = when (meta.kind) {
            // Byte, int and boolean values are passed on with no cast or check here.
            DataKind.BYTE -> EntityDataTypes.BYTE to v
            DataKind.INT -> EntityDataTypes.INT to v
            DataKind.BOOLEAN -> EntityDataTypes.BOOLEAN to v
            // Text is always wrapped as present, so this kind never yields an empty optional.
            DataKind.OPTIONAL_TEXT -> EntityDataTypes.OPTIONAL_ADV_COMPONENT to Optional.of(Component.text(v as String))
            DataKind.CAT_VARIANT -> EntityDataTypes.TYPED_CAT_VARIANT to entry(RegistrySource.CAT_VARIANT, v as String)
            DataKind.WOLF_VARIANT -> EntityDataTypes.TYPED_WOLF_VARIANT to entry(RegistrySource.WOLF_VARIANT, v as String)
            DataKind.FROG_VARIANT -> EntityDataTypes.TYPED_FROG_VARIANT to entry(RegistrySource.FROG_VARIANT, v as String)
            DataKind.PIG_VARIANT -> EntityDataTypes.PIG_VARIANT to entry(RegistrySource.PIG_VARIANT, v as String)
            DataKind.COW_VARIANT -> EntityDataTypes.COW_VARIANT to entry(RegistrySource.COW_VARIANT, v as String)
            DataKind.CHICKEN_VARIANT -> EntityDataTypes.CHICKEN_VARIANT to entry(RegistrySource.CHICKEN_VARIANT, v as String)
            DataKind.ZOMBIE_NAUTILUS_VARIANT -> EntityDataTypes.ZOMBIE_NAUTILUS_VARIANT to entry(RegistrySource.ZOMBIE_NAUTILUS_VARIANT, v as String)
            DataKind.VILLAGER_DATA -> EntityDataTypes.VILLAGER_DATA to villager(v as VillagerSpec)
            // Unlike the registry rows, an unknown name here makes valueOf throw
            // IllegalArgumentException instead of producing null.
            DataKind.POSE -> EntityDataTypes.ENTITY_POSE to EntityPose.valueOf(v as String)
            DataKind.ARMADILLO_STATE -> EntityDataTypes.ARMADILLO_STATE to ArmadilloState.valueOf(v as String)
            DataKind.SNIFFER_STATE -> EntityDataTypes.SNIFFER_STATE to SnifferState.valueOf(v as String)
        }
        val (type, value) = pair
        // A null value from a failed lookup skips the entry. Otherwise the entry is stamped with
        // the metadata index carried by the MetaValue.
        return value?.let { create(meta.index, type, it) }
    }

    private fun villager(spec: VillagerSpec): VillagerData? {
        // If either lookup misses, the whole villager value is null, so toEntityData leaves it out
        // rather than sending a partial record.
        val type: VillagerType = VillagerTypes.getRegistry().getByName("minecraft:${spec.type}") ?: return null
        val profession: VillagerProfession = VillagerProfessions.getRegistry().getByName("minecraft:${spec.profession}")
            ?: return null
        // The level is always written as 1.
        return VillagerData(type, profession, 1)
    }

    // PE's EntityData(index, type, value) constructor is generic-typed; route through an
    // unchecked cast so a MetaValue can build it.
    @Suppress("UNCHECKED_CAST")
    private fun create(index: Int, type: EntityDataType<*>, value: Any): EntityData<*> =
        EntityData(index, type as EntityDataType<Any>, value)
}
