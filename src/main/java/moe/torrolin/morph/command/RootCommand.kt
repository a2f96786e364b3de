package moe.torrolin.morph.command

import com.mojang.brigadier.Command
import com.mojang.brigadier.tree.LiteralCommandNode

import io.papermc.paper.command.brigadier.CommandSourceStack
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents

import moe.torrolin.morph.Permissions
import moe.torrolin.morph.YuiMorphPlugin
import moe.torrolin.morph.gui.DisguiseMenu
import moe.torrolin.morph.i18n.ph
import moe.torrolin.morph.util.runOnRegion

import net.kyori.adventure.text.event.ClickEvent

import org.bukkit.command.CommandSender
import org.bukkit.entity.Player

/**
 * Registers the [NAME]/[ALIAS] command tree.
 *
 * Each verb is contributed by a [CommandModule]; this class only owns the
 * shared bits: the root literal, the bare command opening the GUI, `help`,
 * and the merged help listing.
 */
class RootCommand(private val plugin: YuiMorphPlugin, private val modules: List<CommandModule>) {

    private val msg get() = plugin.messages

    fun register() {
        // build() runs inside the handler, so each time the event fires the tree is rebuilt from
        // the current modules.
        plugin.lifecycleManager.registerEventHandler(LifecycleEvents.COMMANDS) { event ->
            event.registrar().register(build(), "YuiMorph 伪装", listOf(ALIAS))
        }
    }

    private fun build(): LiteralCommandNode<CommandSourceStack> {
        val root = CommandModule.literal(NAME)
            // Bare command: open the GUI for permitted players, otherwise show help.
            .executes {
                val sender = it.source.sender
                // The executor comes first, so a command run through `/execute as <player>` opens
                // the GUI for that player rather than for the sender.
                val player = (it.source.executor as? Player) ?: sender as? Player
                if (player != null && player.hasPermission(Permissions.MORPH)) {
                    // GUI open on Folia needs the player's region thread.
                    player.runOnRegion(plugin) { DisguiseMenu.open(plugin, player) }
                } else {
                    sendHelp(sender)
                }
                // Brigadier reads a return of 1 as success; both branches count as handled.
                Command.SINGLE_SUCCESS
            }
            .then(CommandModule.literal("help").executes {
                sendHelp(it.source.sender)
                Command.SINGLE_SUCCESS
            })
        // Verbs contributed by the modules.
        modules.flatMap { it.nodes() }.forEach { root.then(it) }
        // Build last so every module's .then(...) above lands in the tree.
        return root.build()
    }

    private fun sendHelp(sender: CommandSender) {
        val entries = modules.flatMap { it.help() }
            .filter { it.permission?.let(sender::hasPermission) ?: true }
        msg.send(
            sender, "help.header",
            ph("version", plugin.pluginMeta.version),
        )
        for (e in entries) {
            // An empty usage stands for the bare command, e.g. "/ym" rather than "/ym ".
            val usage = if (e.usage.isEmpty()) "/$ALIAS" else "/$ALIAS ${e.usage}"
            // Clicking suggests only the literal part, cut at the first argument placeholder: "/ym
            // set <type> [player]" suggests "/ym set".
            val line = msg.get(
                "help.entry",
                ph("usage", usage),
                ph("description", msg.get(e.descKey)),
            ).clickEvent(ClickEvent.suggestCommand(usage.substringBefore(" <").substringBefore(" [")))
            sender.sendMessage(line)
        }
    }

    companion object {
        const val NAME = "yuimorph"
        const val ALIAS = "ym"
    }
}
