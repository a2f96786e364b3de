/*
 * Listens for player damage and death and, when the player wears a mob disguise, plays that mob's
 * sound at the player's location for everyone nearby. A per-player map of the last hurt-sound tick
 * throttles hurt sounds, and onQuit must be called to drop a player's entry.
 */
package moe.torrolin.morph.effect

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

import moe.torrolin.morph.YuiMorphPlugin
import moe.torrolin.morph.disguise.DisguiseId

import org.bukkit.NamespacedKey
import org.bukkit.Registry
import org.bukkit.SoundCategory
import org.bukkit.entity.Player
import org.bukkit.event.EventHandler
import org.bukkit.event.EventPriority
import org.bukkit.event.Listener
import org.bukkit.event.entity.EntityDamageEvent
import org.bukkit.event.entity.PlayerDeathEvent

/**
 * Plays a mob disguise's own hurt and death sounds ([SoundKeys]) at the wearer. A hurt sound plays
 * at most once per [HURT_COOLDOWN] ticks, the vanilla invulnerability time after a hit.
 */
class DisguiseSounds(private val plugin: YuiMorphPlugin) : Listener {

    /** Player uuid -> the server tick of its last hurt sound. */
    private val lastHurt = ConcurrentHashMap<UUID, Int>()

    /**
     * MONITOR with ignoreCancelled hears only damage that actually goes through, after other
     * handlers have decided.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    fun onHurt(event: EntityDamageEvent) {
        val player = event.entity as? Player ?: return
        val tick = plugin.server.currentTick
        // Example: with the last sound at tick 100, a hit at tick 105 gives 5 < 10 and stays
        // silent, while a hit at tick 110 plays.
        if (lastHurt[player.uniqueId]?.let { tick - it < HURT_COOLDOWN } == true) return
        // The tick is stored only when a sound played, so players without a mob disguise are never
        // throttled.
        if (play(player, SoundKeys::hurt)) lastHurt[player.uniqueId] = tick
    }

    /** Before the MONITOR handler that may unmorph the dead player. */
    @EventHandler(priority = EventPriority.HIGHEST)
    fun onDeath(event: PlayerDeathEvent) {
        play(event.player, SoundKeys::death)
    }

    fun onQuit(uuid: UUID) {
        lastHurt.remove(uuid)
    }

    /** Plays the key [sound] gives for the player's mob disguise; false when there is none to play. */
    private fun play(player: Player, sound: (String, Map<String, String>) -> String): Boolean {
        val session = plugin.disguises.current(player) ?: return false
        val mob = session.disguise as? DisguiseId.Mob ?: return false
        val key = sound(mob.type.key.key, session.properties)
        // A key missing from the sound registry gives false instead of an error.
        val resolved = Registry.SOUNDS[NamespacedKey.minecraft(key)] ?: return false
        player.world.playSound(player.location, resolved, SoundCategory.PLAYERS, 1f, SoundKeys.pitchMultiplier(session.properties))
        return true
    }

    private companion object {
        const val HURT_COOLDOWN = 10
    }
}
