package moe.torrolin.morph.effect

import moe.torrolin.morph.config.HealthMode

/** The pure numbers behind [DisguiseEffects]. */
object EffectMath {

    const val PLAYER_HEIGHT = 1.8
    const val PLAYER_WIDTH = 0.6

    private const val BABY_FACTOR = 0.5

    /** Mobs whose height is multiplied by their `size` property. */
    private val CUBE_MOBS = setOf("minecraft:slime", "minecraft:magma_cube")

    /** The attribute multiplier that makes the player as tall as the disguise, clamped to config. */
    fun scale(typeKey: String, traits: Traits, properties: Map<String, String>, min: Double, max: Double): Double {
        var height = traits.height
        // Babies are half height before the size multiplier.
        if (properties["baby"] == "true") height *= BABY_FACTOR
        if (typeKey in CUBE_MOBS) {
            // Cube mobs grow with their size; a missing or invalid size counts as 1.
            height *= (properties["size"]?.toIntOrNull() ?: 1).coerceAtLeast(1)
        }
        // For example, a height of 0.9 gives 0.5 before clamping; coerceIn throws if min exceeds
        // max.
        return (height / PLAYER_HEIGHT).coerceIn(min, max)
    }

    /**
     * The max health to present for the disguise, or null to keep the player's own.
     * [HealthMode.CAPPED] never goes above [playerMax]; [HealthMode.UNLIMITED] caps at 1024.
     */
    fun maxHealth(traits: Traits, mode: HealthMode, playerMax: Double): Double? = when (mode) {
        HealthMode.NONE -> null
        // The upper bound is at least 1 so the range is never empty; traits 100 with player max 20
        // gives 20.
        HealthMode.CAPPED -> traits.maxHealth.coerceIn(1.0, playerMax.coerceAtLeast(1.0))
        HealthMode.UNLIMITED -> traits.maxHealth.coerceIn(1.0, 1024.0)
    }

    /**
     * Keeps the health fraction when the max changes: `health / oldMax * newMax`, clamped to
     * `0.5..newMax`. Non-positive health or old max is returned unchanged.
     */
    fun rescaleHealth(health: Double, oldMax: Double, newMax: Double): Double {
        if (health <= 0.0 || oldMax <= 0.0) return health
        // For example, 10 of 20 becomes 20 of 40; the 0.5 floor keeps a shrinking max from killing
        // the player.
        return (health / oldMax * newMax).coerceIn(0.5, newMax)
    }
}
