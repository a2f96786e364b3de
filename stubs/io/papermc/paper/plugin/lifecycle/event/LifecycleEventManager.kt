// Stand-in for Paper's plug-in lifecycle events (io.papermc.paper.plugin.lifecycle.event, not
// served here): handlers are kept by event type and the host fires them.
package io.papermc.paper.plugin.lifecycle.event

import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEventType

fun interface LifecycleEventHandler<E> {
    fun run(event: E)
}

fun interface ReloadableRegistrarEvent<R> {
    fun registrar(): R
}

class LifecycleEventManager {
    private val handlers = mutableListOf<Pair<LifecycleEventType<*>, LifecycleEventHandler<*>>>()

    fun <E> registerEventHandler(eventType: LifecycleEventType<E>, handler: LifecycleEventHandler<E>) {
        handlers += eventType to handler
    }

    @Suppress("UNCHECKED_CAST")
    fun <E> fire(eventType: LifecycleEventType<E>, event: E) =
        handlers.filter { it.first == eventType }.forEach { (it.second as LifecycleEventHandler<E>).run(event) }
}
