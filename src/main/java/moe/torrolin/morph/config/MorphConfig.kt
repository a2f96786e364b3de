/*
 * Reads config.yml once into fixed values. A fresh instance is built whenever the file changes, so
 * holders see new settings only after they replace it.
 */
package moe.torrolin.morph.config

import moe.torrolin.morph.disguise.DisguiseId
import org.bukkit.configuration.file.FileConfiguration

/** The settings read from config.yml; a missing key takes the default shown here. */
class MorphConfig(config: FileConfiguration) {

    /** The disguise every player without the bypass permission must wear, or null for none. */
    val forcedDisguise: String? = config.getString("forced-disguise")?.trim()?.ifEmpty { null }
    /**
     * Entries are kept exactly as written, and isBanned compares them against a disguise's text
     * form.
     */
    val bannedDisguises: List<String> = config.getStringList(BANNED)
    val disabledWorlds: List<String> = config.getStringList("disabled-worlds")
    val restoreOnJoin = config.getBoolean("restore-on-join", true)
    val unmorphOnDeath = config.getBoolean("unmorph-on-death", true)
    val unlockOnKill = config.getBoolean("unlock-on-kill", true)
    val clientModEnabled = config.getBoolean("client-mod.enabled", true)
    val boundingBox = BoundingBox(
        config.getBoolean("bounding-box.enabled", true),
        config.getBoolean("bounding-box.check-space", true),
        config.getDouble("bounding-box.min-scale", 0.1),
        config.getDouble("bounding-box.max-scale", 4.0),
    )
    val healthMode = HealthMode.parse(config.getString("health-mode"))
    /** Chance per second, in sixths, that an ambient sound plays; 0 or less turns it off. */
    val ambientSoundFrequency = config.getDouble("ambient-sound-frequency", 1.0)

    /**
     * Banned by its own id or by its category's wildcard, "minecraft:@all" or "player:@all". Player
     * names compare case-insensitively.
     */
    fun isBanned(id: DisguiseId): Boolean {
        // Example: with "player:Steve" listed, Player("steve") prints as "player:steve" and
        // matches, because player ids ignore case. "minecraft:Zombie" would not match the zombie
        // mob, whose comparison is exact.
        val wildcard = if (id is DisguiseId.Player) "player:@all" else "minecraft:@all"
        return bannedDisguises.any { it == wildcard || it.equals(id.toString(), ignoreCase = id is DisguiseId.Player) }
    }

    /**
     * An exact, case-sensitive match on the world name.
     */
    fun isWorldDisabled(world: String): Boolean = world in disabledWorlds

    class BoundingBox(val enabled: Boolean, val checkSpace: Boolean, val minScale: Double, val maxScale: Double)

    companion object {
        /**
         * Shared with the plugin's setBanned, which writes this same list.
         */
        const val BANNED = "banned-disguises"
    }
}
