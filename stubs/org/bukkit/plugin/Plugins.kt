// Stand-in for the Paper API's org.bukkit.plugin (not served here): the plug-in face the host
// sees, and the manager that delivers events to @EventHandler methods by priority.
package org.bukkit.plugin

import org.bukkit.Server
import org.bukkit.event.Cancellable
import org.bukkit.event.Event
import org.bukkit.event.EventHandler
import org.bukkit.event.Listener
import java.io.File
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.util.logging.Level
import java.util.logging.Logger

interface Plugin {
    val server: Server
    val logger: Logger
    val dataFolder: File
    val name: String
}

class PluginManager {
    private class Handler(val plugin: Plugin, val listener: Listener, val method: Method, val annotation: EventHandler)

    private val handlers = mutableListOf<Handler>()

    fun registerEvents(listener: Listener, plugin: Plugin) {
        /**
         * Bukkit also registers non-public handler methods declared on the listener's class; only
         * public methods are found here.
         */
        for (method in listener.javaClass.methods) {
            val annotation = method.getAnnotation(EventHandler::class.java) ?: continue
            if (method.parameterCount == 1 && Event::class.java.isAssignableFrom(method.parameterTypes[0])) {
                handlers += Handler(plugin, listener, method, annotation)
            }
        }
    }

    fun unregisterAll(plugin: Plugin) = handlers.removeIf { it.plugin == plugin }

    /** Runs every handler whose parameter type the event is, lowest priority first. */
    fun callEvent(event: Event) {
        for (h in handlers.filter { it.method.parameterTypes[0].isInstance(event) }.sortedBy { it.annotation.priority }) {
            if (h.annotation.ignoreCancelled && (event as? Cancellable)?.isCancelled == true) continue
            try {
                h.method.invoke(h.listener, event)
            } catch (e: InvocationTargetException) {
                h.plugin.logger.log(Level.SEVERE, "Could not pass event ${event.javaClass.simpleName} to ${h.plugin.name}", e.cause)
            }
        }
    }
}
