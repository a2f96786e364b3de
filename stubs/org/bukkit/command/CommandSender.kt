// Stand-in for the Paper API's org.bukkit.command (not served here): senders and the console.
package org.bukkit.command

import net.kyori.adventure.audience.Audience
import net.kyori.adventure.text.Component
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer
import org.bukkit.Server
import org.bukkit.permissions.Permissible

interface CommandSender : Permissible, Audience {
    val name: String
    val server: Server
}

/** The console holds every permission. */
class ConsoleCommandSender(override val server: Server) : CommandSender {
    /**
     * Paper's console names itself CONSOLE, in capitals; this one is lower-case.
     */
    override val name = "console"
    override fun hasPermission(name: String) = true
    override fun isPermissionSet(name: String) = false
    override fun sendMessage(message: Component) =
        server.print("console chat: ${PlainTextComponentSerializer.plainText().serialize(message)}")
}
