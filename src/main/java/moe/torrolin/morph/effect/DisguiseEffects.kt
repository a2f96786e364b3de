package moe.torrolin.morph.effect

import io.papermc.paper.threadedregions.scheduler.ScheduledTask
import moe.torrolin.morph.YuiMorphPlugin
import moe.torrolin.morph.config.MorphConfig
import moe.torrolin.morph.disguise.DisguiseId
import moe.torrolin.morph.disguise.DisguiseManager
import moe.torrolin.morph.disguise.DisguiseSession
import net.kyori.adventure.key.Key
import org.bukkit.GameMode
import org.bukkit.NamespacedKey
import org.bukkit.Registry
import org.bukkit.Sound
import org.bukkit.SoundCategory
import org.bukkit.attribute.Attribute
import org.bukkit.attribute.AttributeModifier
import org.bukkit.entity.Player
import org.bukkit.util.BoundingBox
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.random.Random

/**
 * Applies and clears the side-effects of a live disguise: body scale, health, ambient sound.
 *
 * Every mutation removes its own modifier before adding a fresh one, so [apply] can be called
 * repeatedly without stacking. The sound loop is one task per player.
 */
class DisguiseEffects(
    private val plugin: YuiMorphPlugin,
    private val traits: EntityTraits,
) {

    private val config: MorphConfig get() = plugin.morphConfig

    /**
     * Concurrent map keyed by player; startSounds cancels any previous task first, so each player
     * has at most one entry.
     */
    private val soundTasks = ConcurrentHashMap<UUID, ScheduledTask>()

    /** Traits for a mob-shaped disguise, or null for "behave like the player" disguises. */
    private fun traitsOf(session: DisguiseSession): Traits? =
        if (session.disguise is DisguiseId.Player) null else traits[DisguiseManager.typeKey(session.disguise)]

    /** Apply (or re-apply) every effect for [session] on [player]. */
    fun apply(player: Player, session: DisguiseSession) {
        // Null both for player disguises and for mob types with no traits entry; either way the
        // scale modifier is removed below.
        val disguiseTraits = traitsOf(session)
        val key = DisguiseManager.typeKey(session.disguise)

        // Scale.
        val scale = if (disguiseTraits != null && config.boundingBox.enabled) {
            EffectMath.scale(key, disguiseTraits, session.properties, config.boundingBox.minScale, config.boundingBox.maxScale)
        } else null
        // MULTIPLY_SCALAR_1 multiplies by 1 + amount, so scale 2.0 becomes +1.0; scale 1.0 gives
        // 0, which adds no modifier.
        setModifier(player, Attribute.SCALE, SCALE_KEY, scale?.minus(1.0), AttributeModifier.Operation.MULTIPLY_SCALAR_1)

        // Health.
        setMaxHealth(player, disguiseTraits)

        // Ambient sound.
        startSounds(player, session)
    }

    /** Drop every effect, back to the plain-player baseline. */
    fun clear(player: Player) {
        // Stop the loop before resetting attributes so no sound plays for a cleared disguise.
        soundTasks.remove(player.uniqueId)?.cancel()
        setModifier(player, Attribute.SCALE, SCALE_KEY, null, AttributeModifier.Operation.MULTIPLY_SCALAR_1)
        setMaxHealth(player, null)
    }

    /**
     * Whether the disguise [id] would fit in the world at the player's location. Only checked when
     * the disguise is larger than the player's current scale; call before switching.
     */
    fun hasSpaceFor(player: Player, id: DisguiseId, properties: Map<String, String>): Boolean {
        if (!config.boundingBox.enabled || !config.boundingBox.checkSpace || id is DisguiseId.Player) return true
        val key = DisguiseManager.typeKey(id)
        val disguiseTraits = traits[key] ?: return true
        val scale = EffectMath.scale(key, disguiseTraits, properties, config.boundingBox.minScale, config.boundingBox.maxScale)
        // Includes our own scale modifier, so this is the size the player has now.
        val current = player.getAttribute(Attribute.SCALE)?.value ?: 1.0
        if (scale <= current) return true // shrinking (or same size) can never clip

        val loc = player.location
        // For example, scale 2.0 gives a box 1.2 wide and 3.6 tall.
        val halfW = EffectMath.PLAYER_WIDTH * scale / 2
        // Raised by 0.01 so the block the player stands on doesn't count as a collision.
        val box = BoundingBox(
            loc.x - halfW, loc.y + 0.01, loc.z - halfW,
            loc.x + halfW, loc.y + EffectMath.PLAYER_HEIGHT * scale, loc.z + halfW,
        )
        val world = player.world
        // floor and ceil with until cover every block the box reaches into.
        for (x in floor(box.minX).toInt() until ceil(box.maxX).toInt())
            for (y in floor(box.minY).toInt() until ceil(box.maxY).toInt())
                for (z in floor(box.minZ).toInt() until ceil(box.maxZ).toInt()) {
                    val block = world.getBlockAt(x, y, z)
                    // The block's own box is tested, so a slab or other partial block only blocks
                    // where it actually reaches.
                    if (!block.isPassable && block.boundingBox.overlaps(box)) return false
                }
        return true
    }

    // ---------------------------------------------------------------------

    /**
     * Removes the old modifier by [key], then adds a fresh one only when there is a non-zero
     * [amount] to apply.
     */
    private fun setModifier(
        player: Player, attribute: Attribute, key: NamespacedKey,
        amount: Double?, op: AttributeModifier.Operation,
    ) {
        val instance = player.getAttribute(attribute) ?: return
        // The cast selects the Key overload of removeModifier.
        instance.removeModifier(key as Key)
        if (amount != null && amount != 0.0) {
            // A transient modifier is not saved with the player, so nothing is left behind after
            // logout.
            instance.addTransientModifier(AttributeModifier(key, amount, op))
        }
    }

    /**
     * Replaces our max-health modifier with one that brings the max to the disguise's value, then
     * rescales the current health by `newMax/oldMax` when the max actually moved.
     */
    private fun setMaxHealth(player: Player, traits: Traits?) {
        val instance = player.getAttribute(Attribute.MAX_HEALTH) ?: return
        // Read before removing our modifier: this is the max the player currently sees.
        val max = instance.value
        instance.removeModifier(HEALTH_KEY as Key)
        // Read after removal, so CAPPED is measured against the max without our modifier.
        val target = traits?.let { EffectMath.maxHealth(it, config.healthMode, instance.value) }
        if (target != null) {
            // For example, base 20 and disguise 40 give +20; equal values add nothing.
            val delta = target - instance.value
            if (delta != 0.0) {
                instance.addTransientModifier(AttributeModifier(HEALTH_KEY, delta, AttributeModifier.Operation.ADD_NUMBER))
            }
        }
        val newMax = instance.value
        // Health is left alone when the max didn't move or the player is dead.
        if (newMax != max && !player.isDead) {
            player.health = EffectMath.rescaleHealth(player.health, max, newMax)
        }
    }

    /**
     * The ambient-sound loop for mob disguises: once a second, a sound plays with chance
     * `frequency/6`, skipped while the player is a spectator, dead or invisible. Frequency `<= 0`
     * disables the loop.
     */
    private fun startSounds(player: Player, session: DisguiseSession) {
        // Cancel first, so re-applying, a non-mob disguise or a disabled frequency still ends the
        // old loop.
        soundTasks.remove(player.uniqueId)?.cancel()
        val frequency = config.ambientSoundFrequency
        val mob = session.disguise as? DisguiseId.Mob ?: return
        if (frequency <= 0.0) return
        val sound = ambientSound(mob) ?: return
        val baby = session.properties["baby"] == "true"
        // 20-tick delay and period, so one roll per second; a null return leaves no task in the
        // map.
        player.scheduler.runAtFixedRate(plugin, { _ ->
            if (player.gameMode == GameMode.SPECTATOR || player.isDead || player.isInvisible) return@runAtFixedRate
            // For example, frequency 3 plays half the time; 6 or more plays every second.
            if (Random.nextDouble() >= frequency / 6.0) return@runAtFixedRate
            // The difference of two random floats keeps the pitch within 0.2 of the base,
            // clustered near it.
            val pitch = (if (baby) 1.5f else 1f) + (Random.nextFloat() - Random.nextFloat()) * 0.2f
            player.world.playSound(player.location, sound, SoundCategory.NEUTRAL, 1f, pitch)
        }, null, 20L, 20L)?.let { soundTasks[player.uniqueId] = it }
    }

    /** The disguise's ambient sound by `entity.<type>.ambient` naming convention. */
    private fun ambientSound(id: DisguiseId.Mob): Sound? =
        Registry.SOUNDS[NamespacedKey.minecraft("entity.${id.type.key.key}.ambient")]

    companion object {
        val SCALE_KEY = NamespacedKey("yuimorph", "disguise_scale")
        val HEALTH_KEY = NamespacedKey("yuimorph", "disguise_health")
    }
}
