package moe.torrolin.morph.effect

/**
 * The mob-targeting matrix: which disguises each attacking entity type will pick as a target.
 *
 * Each listed source maps to the set of disguise type keys it targets; an empty set means the
 * source never targets a disguise. Sources missing from the table are not restricted and fall
 * through to `true` in [shouldTarget]. Withers and zoglins are handled by their own rules.
 */
object AggroRules {

    /**
     * These are full ids with the namespace, so they compare directly with the keys built by
     * [keys].
     */
    const val WITHER = "minecraft:wither"
    const val ZOGLIN = "minecraft:zoglin"
    const val PIGLIN_BRUTE = "minecraft:piglin_brute"

    /** Target groups shared by several attackers. */
    private val VILLAGERS = keys("villager", "wandering_trader")
    private val IRON_GOLEM = keys("iron_golem")
    private val TURTLE = keys("turtle")
    /**
     * Unions build new sets, so adding to one group never changes another.
     */
    private val ZOMBIE_TARGETS = VILLAGERS + IRON_GOLEM + TURTLE
    private val SKELETON_TARGETS = IRON_GOLEM + TURTLE
    private val RAIDER_TARGETS = VILLAGERS + IRON_GOLEM

    /**
     * Every source in one putTargets call shares the same target set; a later put for the same
     * source would replace an earlier one.
     */
    private val TARGETS: Map<String, Set<String>> = buildMap {
        putTargets(keys("zombie", "husk", "zombie_villager"), ZOMBIE_TARGETS)
        putTargets(keys("drowned"), ZOMBIE_TARGETS + keys("axolotl"))
        putTargets(keys("skeleton", "stray", "bogged", "parched"), SKELETON_TARGETS)
        putTargets(keys("wither_skeleton"), SKELETON_TARGETS + keys("piglin", "piglin_brute"))
        putTargets(keys("spider", "cave_spider", "slime", "magma_cube"), IRON_GOLEM)
        putTargets(keys("pillager", "vindicator", "evoker", "illusioner", "ravager"), RAIDER_TARGETS)
        putTargets(keys("guardian", "elder_guardian"), keys("squid", "glow_squid", "axolotl"))
        // Piglins also target a player disguised as a wither itself.
        putTargets(keys("piglin", "piglin_brute"), keys("wither_skeleton", "wither"))
        putTargets(keys("enderman"), keys("endermite"))
        // An empty set makes these sources handled but never hostile, unlike an unlisted source,
        // which always targets.
        putTargets(
            keys(
                "creeper", "blaze", "ghast", "phantom", "shulker", "silverfish",
                "endermite", "witch", "vex", "breeze", "hoglin", "creaking",
            ),
            emptySet(),
        )
    }

    /** Disguises a zoglin leaves alone; it targets everything else. */
    private val ZOGLIN_IGNORES = keys("creeper", "ghast", "zoglin")

    /**
     * For example, keys("turtle") gives {"minecraft:turtle"}.
     */
    private fun keys(vararg path: String): Set<String> = path.mapTo(HashSet()) { "minecraft:$it" }

    private fun MutableMap<String, Set<String>>.putTargets(sources: Set<String>, targets: Set<String>) {
        sources.forEach { put(it, targets) }
    }

    /** True when [source] is an attacker we deal with at all. */
    fun handles(source: String): Boolean = source in TARGETS || source == WITHER || source == ZOGLIN

    /**
     * Should [source] treat [disguise] as a valid target? [witherFriend] only applies to withers.
     * Unknown attackers fall through to `true`, so "no rule" still gets you attacked.
     */
    fun shouldTarget(source: String, disguise: String, witherFriend: Boolean = false): Boolean = when (source) {
        // A wither targets every disguise except an armor stand, and nothing at all when
        // witherFriend is set.
        WITHER -> !witherFriend && disguise != "minecraft:armor_stand"
        ZOGLIN -> disguise !in ZOGLIN_IGNORES
        else -> TARGETS[source]?.contains(disguise) ?: true
    }
}
