// Stand-in for the Paper API's org.bukkit.event (not served here): events, listeners and handler
// annotations. PluginManager delivers them.
package org.bukkit.event

/**
 * Unlike Bukkit, events here need no HandlerList; PluginManager matches handlers by parameter
 * type.
 */
abstract class Event

interface Cancellable {
    var isCancelled: Boolean
}

interface Listener

enum class EventPriority { LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR }

@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class EventHandler(val priority: EventPriority = EventPriority.NORMAL, val ignoreCancelled: Boolean = false)
