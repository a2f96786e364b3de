/*
 * Models a disguise target as either a mob type or a player name and converts between that and the
 * text form. parse hands mobs to of, so every Mob built through parse or allMobs is a living,
 * spawnable, non-player type.
 */
package moe.torrolin.morph.disguise

import net.kyori.adventure.text.Component

import org.bukkit.entity.EntityType

/**
 * What a player can disguise as: a mob type or another player by name. The text form, used in
 * commands, storage and the client protocol, is "minecraft:<type>" or "player:<name>".
 */
sealed class DisguiseId {

    /** The part after `yuimorph.morph.as.` of the node that may deny this disguise. */
    abstract val permissionSuffix: String

    abstract fun displayName(): Component

    data class Mob(val type: EntityType) : DisguiseId() {
        /**
         * The key without its namespace. Example: a zombie gives "zombie", so the node is
         * yuimorph.morph.as.zombie.
         */
        override val permissionSuffix: String get() = type.key.key
        override fun displayName(): Component = Component.translatable(type.translationKey())
        override fun toString(): String = type.key.asString()
    }

    data class Player(val name: String) : DisguiseId() {
        /**
         * Lowercased so every spelling of a name maps to one node, e.g. Steve gives player.steve.
         */
        override val permissionSuffix: String get() = "player.${name.lowercase()}"
        override fun displayName(): Component = Component.text(name)
        override fun toString(): String = "player:$name"
    }

    companion object {
        private val PLAYER_NAME = Regex("^[A-Za-z0-9_]{1,16}$")

        /**
         * "player:<name>", "minecraft:<type>" or a bare mob name, trimmed and with the mob part
         * case-insensitive; null when it names no valid player or disguisable mob.
         */
        fun parse(raw: String): DisguiseId? {
            val text = raw.trim()
            if (text.startsWith("player:", ignoreCase = true)) {
                // The name keeps its case. An empty name, a name over 16 characters or one with
                // other characters gives null, e.g. "player:" alone.
                return text.substring("player:".length).takeIf(PLAYER_NAME::matches)?.let(::Player)
            }
            // Example: " Minecraft:ZOMBIE " is trimmed and lowercased to "minecraft:zombie", loses
            // the prefix and finds the zombie type. "player" is also found here but is rejected by
            // of.
            val key = text.lowercase().removePrefix("minecraft:")
            return EntityType.entries.find { it.key.key == key }?.let(::of)
        }

        /** The disguise of a living, spawnable mob type; null for the player and anything else. */
        fun of(type: EntityType): Mob? =
            if (type.isAlive && type.isSpawnable && type != EntityType.PLAYER) Mob(type) else null

        /** Every disguisable mob, in the entity types' declaration order. */
        fun allMobs(): List<Mob> = EntityType.entries.mapNotNull(::of)
    }
}
