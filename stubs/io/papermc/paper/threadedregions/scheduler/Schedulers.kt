// Stand-in for Paper's Folia schedulers (io.papermc.paper.threadedregions.scheduler, not served
// here). The stand-in has one thread: every task runs on the host's tick, an entity's tasks only
// while the entity is still valid.
package io.papermc.paper.threadedregions.scheduler

import org.bukkit.entity.Entity
import org.bukkit.plugin.Plugin
import java.util.PriorityQueue
import java.util.function.Consumer
import java.util.logging.Level

interface ScheduledTask {
    fun cancel()
}

class Ticker {
    var tick = 0L
        private set
    private var seq = 0L
    private val queue = PriorityQueue<Task>(compareBy<Task>({ it.due }, { it.seq }))

    inner class Task(
        private val plugin: Plugin, private val owner: Entity?, var due: Long, private val period: Long,
        private val body: Consumer<ScheduledTask>, private val retired: Runnable?,
    ) : ScheduledTask {
        val seq = this@Ticker.seq++
        private var cancelled = false

        override fun cancel() {
            cancelled = true
        }

        fun run() {
            if (cancelled) return
            if (owner != null && !owner.isValid) return retired?.run() ?: Unit
            try {
                body.accept(this)
            } catch (e: Exception) {
                plugin.logger.log(Level.SEVERE, "Task of ${plugin.name} failed", e)
            }
            if (period > 0 && !cancelled) queue += also { due += period }
        }
    }

    fun schedule(plugin: Plugin, owner: Entity?, delay: Long, period: Long, body: Consumer<ScheduledTask>, retired: Runnable?): Task? {
        if (owner != null && !owner.isValid) return null
        return Task(plugin, owner, tick + delay, period, body, retired).also { queue += it }
    }

    /** Runs every task due by now, those that they schedule for now included. */
    fun runDue() {
        while (queue.peek()?.let { it.due <= tick } == true) queue.poll().run()
    }

    fun advance(ticks: Long) = repeat(ticks.toInt()) {
        tick++
        runDue()
    }
}

class EntityScheduler(private val entity: Entity) {
    private val ticker get() = entity.server.ticker

    fun run(plugin: Plugin, task: Consumer<ScheduledTask>, retired: Runnable?): ScheduledTask? =
        ticker.schedule(plugin, entity, 0, 0, task, retired)

    /**
     * Folia rejects a delay or period below 1 with IllegalArgumentException, but here 0 is
     * accepted and the task runs at the next runDue.
     */
    fun runDelayed(plugin: Plugin, task: Consumer<ScheduledTask>, retired: Runnable?, delayTicks: Long): ScheduledTask? =
        ticker.schedule(plugin, entity, delayTicks, 0, task, retired)

    fun runAtFixedRate(plugin: Plugin, task: Consumer<ScheduledTask>, retired: Runnable?, initialDelayTicks: Long, periodTicks: Long): ScheduledTask? =
        ticker.schedule(plugin, entity, initialDelayTicks, periodTicks, task, retired)
}

class AsyncScheduler(private val ticker: Ticker) {
    fun runNow(plugin: Plugin, task: Consumer<ScheduledTask>): ScheduledTask = ticker.schedule(plugin, null, 0, 0, task, null)!!
}
