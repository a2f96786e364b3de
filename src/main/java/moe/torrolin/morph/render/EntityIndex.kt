package moe.torrolin.morph.render

/**
 * Vanilla entity data indices used when building entity metadata.
 */
object EntityIndex {
    const val SHARED_FLAGS: Int = 0 // BYTE: onFire | shift | sprint | swim | invisible | glowing | elytra(=isGliding)
    const val AIR_SUPPLY: Int = 1 // INT: remaining air
    const val SILENT: Int = 4 // BOOLEAN
    const val NO_GRAVITY: Int = 5 // BOOLEAN
    const val POSE: Int = 6 // ENTITY_POSE
    const val TICKS_FROZEN: Int = 7 // INT
    /**
     * HEALTH is below LAST_COMMON, yet EntitySnapshot still writes it only for real players.
     */
    const val HEALTH: Int = 9 // FLOAT

    /** Indices only written for real players (main hand, skin parts). */
    const val LAST_COMMON: Int = 14
    /**
     * Both sit past LAST_COMMON; EntitySnapshot writes them only in realPlayer.
     */
    const val AVATAR_MAIN_HAND: Int = 15
    const val AVATAR_SKIN_PARTS: Int = 16
}
