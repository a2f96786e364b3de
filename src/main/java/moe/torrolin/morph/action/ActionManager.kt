package moe.torrolin.morph.action

import com.github.retrooper.packetevents.protocol.entity.data.EntityData
import com.github.retrooper.packetevents.protocol.entity.data.EntityDataTypes
import moe.torrolin.morph.YuiMorphPlugin
import moe.torrolin.morph.disguise.DisguiseManager
import moe.torrolin.morph.disguise.DisguiseSession
import moe.torrolin.morph.disguise.property.MetaValue
import moe.torrolin.morph.i18n.Messages
import moe.torrolin.morph.i18n.ph
import moe.torrolin.morph.render.EntitySnapshot
import moe.torrolin.morph.render.PeMetadata
import org.bukkit.NamespacedKey
import org.bukkit.Registry
import org.bukkit.SoundCategory
import org.bukkit.entity.Player
import org.bukkit.event.EventHandler
import org.bukkit.event.EventPriority
import org.bukkit.event.Listener
import org.bukkit.event.player.PlayerMoveEvent
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

/**
 * Drives custom action animations for all players.
 *
 * Action metadata lives **only** on the session ([DisguiseSession.actionMetadata]) —
 * the desired baseline in [DisguiseSession.metadata] is never touched, so an action
 * always cleans up by simply applying the baseline back.
 */
class ActionManager(private val plugin: YuiMorphPlugin) : Listener {

    private val msg: Messages get() = plugin.messages

    /** A running action sequence. The token distinguishes successive runs. */
    private class Running(val token: Long, val def: ActionDef, val stopping: Boolean = false)

    private val running = ConcurrentHashMap<UUID, Running>()
    private val tokens = AtomicLong()

    /** Action names available to the session's disguise. */
    fun names(session: DisguiseSession): List<String> =
        ActionDefs.names(DisguiseManager.typeKey(session.disguise))

    fun play(player: Player, name: String) {
        val session = plugin.disguises.current(player)
        if (session == null) {
            msg.send(player, "action.not-disguised")
            return
        }
        /**
         * "stop" in any case is checked before the lookup, so no action by that name can be
         * played.
         */
        if (name.equals("stop", true)) {
            if (!stop(player)) msg.send(player, "action.nothing-to-stop")
            return
        }
        val def = ActionDefs.find(DisguiseManager.typeKey(session.disguise), name)
        if (def == null) {
            msg.send(player, "action.unknown", ph("action", name))
            return
        }
        /**
         * The old run's targets are reset before the new run registers, so no overrides from it
         * remain.
         */
        interrupt(player) // drop the previous action without its stop steps
        val run = Running(tokens.incrementAndGet(), def)
        running[player.uniqueId] = run
        /**
         * A persistent action stays registered after its steps end, until stop, interrupt or
         * forget.
         */
        execute(player, run, def.steps, 0) {
            if (!def.persistent) finish(player, run)
        }
    }

    /**
     * Stops the running action. Runs the def's `stop` steps first; cleanup
     * completes when they do.
     * @return `false` if nothing was running.
     */
    fun stop(player: Player): Boolean {
        val run = running[player.uniqueId] ?: return false
        // A second stop while stopping returns true without restarting the stop steps.
        if (run.stopping) return true // already shutting down
        // A fresh token makes the stop sequence a separate run, which halts the old step chain.
        val stopping = Running(tokens.incrementAndGet(), run.def, stopping = true)
        running[player.uniqueId] = stopping
        execute(player, stopping, run.def.stopSteps, 0) { finish(player, stopping) }
        return true
    }

    /** Drops the running action without playing its stop steps and puts its targets back. */
    private fun interrupt(player: Player) {
        val run = running.remove(player.uniqueId) ?: return
        resetTargets(player, run.def)
    }

    /** Forgets the running action of [player] without sending anything. */
    fun forget(player: Player) {
        // Nothing is reset or sent here.
        running.remove(player.uniqueId)
    }

    private fun finish(player: Player, run: Running) {
        // Removes only if this exact run is still registered, so a newer action started meanwhile
        // is kept.
        running.remove(player.uniqueId, run)
    }

    /**
     * Runs [steps] from [from], waiting between [ActionStep.Wait]s on the player's
     * region scheduler, then calls [done]. A stop, interrupt, or an undisguise
     * aborts the sequence without calling [done].
     */
    private fun execute(player: Player, run: Running, steps: List<ActionStep>, from: Int, done: () -> Unit) {
        var index = from
        while (index < steps.size) {
            // Runs are compared by identity, so a newer play or stop replacing the map entry ends
            // this chain at its next step, including after a wait.
            if (running[player.uniqueId] != run || plugin.disguises.current(player) == null) return
            when (val step = steps[index]) {
                is ActionStep.Set -> apply(player, mapOf(step.target to step.value))
                is ActionStep.Sound -> playSound(player, step)
                is ActionStep.Reset -> resetTargets(player, run.def)
                is ActionStep.Wait -> {
                    val next = index + 1
                    player.scheduler.runDelayed(plugin, {
                        execute(player, run, steps, next, done)
                    }, null, step.ticks.coerceAtLeast(1L))
                    return
                }
            }
            index++
        }
        // Only the run still registered may finish; a replaced run never calls done.
        if (running[player.uniqueId] == run) done()
    }

    /** Applies [values] as action metadata, merging over the session's other overrides. */
    private fun apply(player: Player, values: Map<ActionTarget, Any?>) {
        val session = plugin.disguises.current(player) ?: return
        // Targets with no layout index for this disguise are dropped; if none remain, nothing is
        // stored or sent.
        val data = values.mapNotNull { (target, value) -> toEntityData(session, target, value) }
        if (data.isEmpty()) return
        val touched = data.mapTo(HashSet()) { it.index }
        // A new value replaces any earlier override at the same index; e.g. overrides at 6 and 17
        // plus new data at 6 keep 17 and the new 6.
        val merged = session.actionMetadata.filter { it.index !in touched } + data
        plugin.disguises.sessions.put(session.copy(actionMetadata = merged))
        plugin.renderer.sendMetadata(player, data)
    }

    /**
     * Puts [def]'s targets back to the session baseline, else to the target's
     * default, else to the player's current pose.
     */
    private fun resetTargets(player: Player, def: ActionDef) {
        val session = plugin.disguises.current(player) ?: return
        val restored = def.targets.mapNotNull { target ->
            val index = indexOf(session, target) ?: return@mapNotNull null
            // The baseline value wins; with no target default, a pose entry from the player's
            // current pose is sent instead.
            session.metadata.firstOrNull { it.index == index }
                ?: if (target.default == null) EntityData(index, EntityDataTypes.ENTITY_POSE, EntitySnapshot.pose(player.pose))
                else toEntityData(session, target, target.default)
        }
        val touched = restored.mapTo(HashSet()) { it.index }
        // Restored indices leave the action overrides, so only the baseline applies there again.
        plugin.disguises.sessions.put(session.copy(actionMetadata = session.actionMetadata.filter { it.index !in touched }))
        plugin.renderer.sendMetadata(player, restored)
    }

    private fun indexOf(session: DisguiseSession, target: ActionTarget): Int? =
        plugin.layouts.indexOf(DisguiseManager.typeKey(session.disguise), target.field)

    private fun toEntityData(session: DisguiseSession, target: ActionTarget, value: Any?): EntityData<*>? {
        val index = indexOf(session, target) ?: return null
        return PeMetadata.toEntityData(MetaValue(index, target.kind, value))
    }

    private fun playSound(player: Player, step: ActionStep.Sound) {
        val sound = Registry.SOUNDS.get(NamespacedKey.minecraft(step.key)) ?: return
        player.world.playSound(player.location, sound, SoundCategory.NEUTRAL, step.volume, 1f)
    }

    /**
     * A move longer than [MOVE_THRESHOLD_SQ] allows flips a persistent,
     * move-cancelled action into its stop sequence.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    fun onMove(event: PlayerMoveEvent) {
        // Squared distance 0.0001 is 0.01 blocks; a 0.005-block step (0.000025) or a pure head
        // turn (0) does not stop the action.
        val run = running[event.player.uniqueId] ?: return
        if (!run.def.persistent || !run.def.cancelOnMove || run.stopping) return
        val from = event.from
        val to = event.to
        val dx = to.x - from.x
        val dy = to.y - from.y
        val dz = to.z - from.z
        if (dx * dx + dy * dy + dz * dz > MOVE_THRESHOLD_SQ) stop(event.player)
    }

    private companion object {
        /** Squared move length (blocks²) treated as real movement. */
        const val MOVE_THRESHOLD_SQ = 0.0001 // 0.01 blocks
    }
}
