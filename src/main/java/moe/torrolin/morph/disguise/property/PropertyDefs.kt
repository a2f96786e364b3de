/*
 * Turns the string properties of a disguise into typed values for named entity data fields. Each
 * PropertyDef lists the keys it reads, with their allowed options, registry source or length
 * limit. It also lists the fields it fills, a DataKind, and a lambda that builds the value from
 * the property map, or returns null when its keys are absent. Private helpers build the repeated
 * shapes: strict booleans, list positions, registry-backed variants and panda genes. Several
 * entries in `all` share a key such as "variant", "color" or "size" and differ only in the field
 * they target.
 */
package moe.torrolin.morph.disguise.property

import org.bukkit.DyeColor

object PropertyDefs {

    /**
     * Only these lowercase spellings are offered, matching exactly what toBooleanStrictOrNull
     * accepts.
     */
    private val BOOL = listOf("true", "false")
    /**
     * Lowercase enum names kept in declaration order, so a dye's position here is its ordinal,
     * which dyeId relies on.
     */
    private val DYES = DyeColor.values().map { it.name.lowercase() }
    private val HORSE_COLORS = listOf("white", "creamy", "chestnut", "brown", "black", "gray", "dark_brown")
    private val HORSE_MARKINGS = listOf("none", "white", "white_field", "white_dots", "black_dots")
    private val PANDA_GENES = listOf("normal", "lazy", "worried", "playful", "brown", "weak", "aggressive")

    /**
     * Returns the dye's position in DYES after lowercasing, so "RED" and "red" match; missing or
     * unknown names give null.
     */
    private fun dyeId(value: String?): Int? {
        if (value == null) return null
        val idx = DYES.indexOf(value.lowercase())
        return if (idx >= 0) idx else null
    }

    /**
     * Parsing is strict and case-sensitive: "TRUE" or "yes" yield null, leaving the field unset.
     */
    private fun bool(key: String, field: String) = PropertyDef(
        listOf(PropertyKey(key, options = BOOL)), listOf(field), DataKind.BOOLEAN
    ) { it[key]?.toBooleanStrictOrNull() }

    /**
     * Stores the option's position, mapped through ids; by default ids are the positions
     * themselves.
     */
    private fun indexed(
        key: String,
        values: List<String>,
        field: String,
        ids: List<Int> = values.indices.toList()
    ) = PropertyDef(
        listOf(PropertyKey(key, options = values)), listOf(field), DataKind.INT
    ) {
        // An unknown value gives indexOf -1 and so null. For Rabbit, "evil" sits at position 6 and
        // maps through ids to 99.
        it[key]?.let { v -> values.indexOf(v).takeIf { i -> i >= 0 }?.let(ids::get) }
    }

    /**
     * The raw "variant" string is passed on unchanged; only the key's registry source describes
     * its valid names.
     */
    private fun variant(field: String, kind: DataKind, source: RegistrySource) = PropertyDef(
        listOf(PropertyKey("variant", registry = source)), listOf(field), kind
    ) { it["variant"] }

    /**
     * Both gene fields read the same "gene" key, so a single value sets main and hidden genes
     * alike.
     */
    private fun pandaGene(field: String) = PropertyDef(
        listOf(PropertyKey("gene", options = PANDA_GENES)), listOf(field), DataKind.BYTE
    ) { props -> props["gene"]?.let { PANDA_GENES.indexOf(it).takeIf { i -> i >= 0 }?.toByte() } }

    const val NAME = "name"
    const val SKIN = "skin"

    private val nameKey = PropertyKey(NAME, desc = "yuimorph.property.name")
    /**
     * Public so code outside this object can use it; skin names are capped at 16 characters.
     */
    val skinKey = PropertyKey(SKIN, maxLength = 16, desc = "yuimorph.property.skin")

    /**
     * The name key feeds two definitions: the custom name text, and a visibility flag that is set
     * to true only when a name is given and is never set to false.
     */
    val all: List<PropertyDef> = listOf(
        PropertyDef(listOf(nameKey), listOf("Entity.DATA_CUSTOM_NAME"), DataKind.OPTIONAL_TEXT) { it[NAME] },
        PropertyDef(listOf(nameKey), listOf("Entity.DATA_CUSTOM_NAME_VISIBLE"), DataKind.BOOLEAN) { props ->
            if (props[NAME] != null) true else null
        },

        PropertyDef(listOf(PropertyKey("baby", options = BOOL)),
            listOf(
                "AgeableMob.DATA_BABY_ID", "Zombie.DATA_BABY_ID",
                "Piglin.DATA_BABY_ID", "Zoglin.DATA_BABY_ID"
            ),
            DataKind.BOOLEAN) { it["baby"]?.toBooleanStrictOrNull() },

        // Wool byte: dye id in the low bits, 0x10 when sheared
        PropertyDef(listOf(PropertyKey("color", options = DYES), PropertyKey("sheared", options = BOOL)),
            listOf("Sheep.DATA_WOOL_ID"), DataKind.BYTE) { props ->
            if (props["color"] == null && props["sheared"] == null) null
            else (((dyeId(props["color"]) ?: 0) or if (props["sheared"] == "true") 16 else 0).toByte())
        },
        PropertyDef(listOf(PropertyKey("color", options = DYES)),
            listOf("Shulker.DATA_COLOR_ID"), DataKind.BYTE) { dyeId(it["color"])?.toByte() },

        PropertyDef(listOf(PropertyKey("size", options = (1..8).map { it.toString() })),
            listOf("AbstractCubeMob.ID_SIZE"), DataKind.INT) { it["size"]?.toIntOrNull() },
        PropertyDef(listOf(PropertyKey("size", options = (0..8).map { it.toString() })),
            listOf("Phantom.ID_SIZE"), DataKind.INT) { it["size"]?.toIntOrNull() },

        variant("Cat.DATA_VARIANT_ID", DataKind.CAT_VARIANT, RegistrySource.CAT_VARIANT),
        variant("Wolf.DATA_VARIANT_ID", DataKind.WOLF_VARIANT, RegistrySource.WOLF_VARIANT),
        variant("Frog.DATA_VARIANT_ID", DataKind.FROG_VARIANT, RegistrySource.FROG_VARIANT),
        variant("Pig.DATA_VARIANT_ID", DataKind.PIG_VARIANT, RegistrySource.PIG_VARIANT),
        variant("Cow.DATA_VARIANT_ID", DataKind.COW_VARIANT, RegistrySource.COW_VARIANT),
        variant("Chicken.DATA_VARIANT_ID", DataKind.CHICKEN_VARIANT, RegistrySource.CHICKEN_VARIANT),
        variant("ZombieNautilus.DATA_VARIANT_ID", DataKind.ZOMBIE_NAUTILUS_VARIANT,
            RegistrySource.ZOMBIE_NAUTILUS_VARIANT),

        indexed("variant", listOf("lucy", "wild", "gold", "cyan", "blue"), "Axolotl.DATA_VARIANT"),
        indexed("variant", listOf("red_blue", "blue", "green", "yellow_blue", "gray"), "Parrot.DATA_VARIANT_ID"),
        indexed("variant",
            listOf("brown", "white", "black", "white_splotched", "gold", "salt", "evil"),
            "Rabbit.DATA_TYPE_ID", listOf(0, 1, 2, 3, 4, 5, 99)),
        indexed("variant", listOf("red", "snow"), "Fox.DATA_TYPE_ID"),
        indexed("variant", listOf("red", "brown"), "MushroomCow.DATA_TYPE"),
        indexed("variant", listOf("creamy", "white", "brown", "gray"), "Llama.DATA_VARIANT_ID"),

        // Horse variant packs the color in the low byte and the markings in the next one
        PropertyDef(listOf(
            PropertyKey("variant", options = HORSE_COLORS),
            PropertyKey("markings", options = HORSE_MARKINGS)
        ), listOf("Horse.DATA_ID_TYPE_VARIANT"), DataKind.INT) { props ->
            if (props["variant"] == null && props["markings"] == null) null
            else {
                // A missing or unknown color gives -1, which is coerced to 0 ("white"). This lets
                // a markings-only request still produce a value.
                val base = HORSE_COLORS.indexOf(props["variant"]).coerceAtLeast(0)
                // Likewise, missing or unknown markings fall back to 0 ("none").
                val mark = HORSE_MARKINGS.indexOf(props["markings"]).coerceAtLeast(0)
                // Example: "black" is 4 and "white_dots" is 3, so 4 or (3 shl 8) = 4 or 768 = 772.
                base or (mark shl 8)
            }
        },

        bool("powered", "Creeper.DATA_IS_POWERED"),

        PropertyDef(listOf(PropertyKey("pumpkin", options = BOOL)),
            listOf("SnowGolem.DATA_PUMPKIN_ID"), DataKind.BYTE) { props ->
            props["pumpkin"]?.toBooleanStrictOrNull()?.let { if (it) 16.toByte() else 0.toByte() }
        },

        pandaGene("Panda.MAIN_GENE_ID"),
        pandaGene("Panda.HIDDEN_GENE_ID"),

        PropertyDef(listOf(
            PropertyKey("type", registry = RegistrySource.VILLAGER_TYPE),
            PropertyKey("profession", registry = RegistrySource.VILLAGER_PROFESSION)
        ), listOf("Villager.DATA_VILLAGER_DATA", "ZombieVillager.DATA_VILLAGER_DATA"),
            DataKind.VILLAGER_DATA) { props ->
            if (props["type"] == null && props["profession"] == null) null
            else VillagerSpec(props["type"] ?: "plains", props["profession"] ?: "none")
        }
    )
}
