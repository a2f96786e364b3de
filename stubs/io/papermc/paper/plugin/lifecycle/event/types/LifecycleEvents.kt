// Stand-in for Paper's io.papermc.paper.plugin.lifecycle.event.types (not served here).
package io.papermc.paper.plugin.lifecycle.event.types

import io.papermc.paper.command.brigadier.Commands
import io.papermc.paper.plugin.lifecycle.event.ReloadableRegistrarEvent

class LifecycleEventType<E>(val name: String)

object LifecycleEvents {
    @JvmField
    val COMMANDS = LifecycleEventType<ReloadableRegistrarEvent<Commands>>("commands")
}
