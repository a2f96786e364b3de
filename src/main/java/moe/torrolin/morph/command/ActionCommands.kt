/*
 * Builds the `action` subcommand, which lists the actions available to the player's current
 * disguise or plays one by name. The bare form routes to `list`, and the one-word argument form
 * hands the name to `plugin.actions.play`. Both go through `onPlayerThread`, so they run on the
 * player's region thread and reject senders that don't resolve to a player. Tab completion offers
 * only the action names of the current disguise, and offers nothing when the player is not
 * disguised.
 */
package moe.torrolin.morph.command

import com.mojang.brigadier.arguments.StringArgumentType
import com.mojang.brigadier.builder.ArgumentBuilder
import io.papermc.paper.command.brigadier.CommandSourceStack
import io.papermc.paper.command.brigadier.Commands
import moe.torrolin.morph.Permissions
import moe.torrolin.morph.YuiMorphPlugin
import moe.torrolin.morph.i18n.ph
import net.kyori.adventure.text.Component
import net.kyori.adventure.text.JoinConfiguration
import net.kyori.adventure.text.event.ClickEvent
import net.kyori.adventure.text.event.HoverEvent
import org.bukkit.entity.Player

/** /ym action. */
class ActionCommands(plugin: YuiMorphPlugin) : CommandModule(plugin) {

    override fun nodes(): List<ArgumentBuilder<CommandSourceStack, *>> = listOf(action())

    override fun help(): List<HelpEntry> = listOf(HelpEntry("action [动作]", "help.action", Permissions.ACTION))

    private fun action(): ArgumentBuilder<CommandSourceStack, *> = literal("action")
        .requires { it.sender.hasPermission(Permissions.ACTION) }
        .executes { ctx -> onPlayerThread(ctx, ::list) }
        .then(
            Commands.argument("action", StringArgumentType.word())
                .suggests(suggestions { ctx ->
                    playerOf(ctx)?.let { manager.current(it) }?.let { plugin.actions.names(it) } ?: emptyList()
                })
                .executes { ctx ->
                    val name = StringArgumentType.getString(ctx, "action")
                    // The typed name is passed on unchanged, so a name that the disguise doesn't
                    // have is not rejected here.
                    onPlayerThread(ctx) { plugin.actions.play(it, name) }
                }
        )

    /**
     * Sends exactly one of three results: the not-disguised notice, the "none" notice naming the
     * disguise, or a header followed by a single line of clickable entries.
     */
    fun list(player: Player) {
        val disguise = manager.current(player)
        if (disguise == null) {
            msg.send(player, "action.not-disguised")
            return
        }
        val names = plugin.actions.names(disguise)
        val disguiseName = ph("disguise", disguise.disguise.displayName())
        if (names.isEmpty()) {
            msg.send(player, "action.none", disguiseName)
            return
        }
        msg.send(player, "action.header", disguiseName)
        val line = names.map { name ->
            val label = msg.raw("action.names.$name").takeUnless { it == "action.names.$name" } ?: name
            // The click command and hover text use the internal name rather than the translated
            // label, so clicking replays exactly what `play` expects.
            msg.get("action.entry", ph("name", label))
                .clickEvent(ClickEvent.runCommand("/ym action $name"))
                .hoverEvent(HoverEvent.showText(msg.get("action.hover", ph("action", name))))
        }
        // All entries are joined with spaces into one chat message instead of being sent one
        // message per action.
        player.sendMessage(Component.join(JoinConfiguration.spaces(), line))
    }
}
