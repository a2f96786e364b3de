/*
 * Builds the Brigadier command trees that let players disguise, drop their disguise, and list or
 * set properties of their current disguise, along with the help entries for them. Each literal is
 * gated by its own permission. Actions that change state go through onPlayerThread with the
 * executing player, while the no-argument property listing runs directly after a player check.
 * Both suggestions and the listing read the player's current session from manager and look up the
 * keys and allowed values for the disguise's type in plugin.properties, so an undisguised player
 * gets no key or value suggestions.
 */
package moe.torrolin.morph.command

import com.mojang.brigadier.Command
import com.mojang.brigadier.arguments.StringArgumentType
import com.mojang.brigadier.builder.ArgumentBuilder

import io.papermc.paper.command.brigadier.CommandSourceStack
import io.papermc.paper.command.brigadier.Commands

import moe.torrolin.morph.Permissions
import moe.torrolin.morph.YuiMorphPlugin
import moe.torrolin.morph.disguise.DisguiseManager
import moe.torrolin.morph.gui.DisguiseMenu
import moe.torrolin.morph.i18n.ph

import org.bukkit.entity.Player

/** Player-facing commands: morph / unmorph / property. */
class PlayerCommands(plugin: YuiMorphPlugin) : CommandModule(plugin) {

    override fun nodes(): List<ArgumentBuilder<CommandSourceStack, *>> =
        listOf(morph(), unmorph(), property())

    override fun help() = listOf(
        HelpEntry("", "help.open-menu", Permissions.MORPH),
        HelpEntry("morph <伪装>", "help.morph", Permissions.MORPH),
        HelpEntry("unmorph", "help.unmorph", Permissions.UNMORPH),
        HelpEntry("property [属性] [值]", "help.property", Permissions.PROPERTY),
    )

    /**
     * With no argument this opens the disguise menu. With an argument, the greedy string takes the
     * rest of the input, so a disguise id may contain spaces. Suggestions are the toString form of
     * each entry manager.available returns for the player, or nothing for a non-player sender.
     */
    private fun morph() = literal("morph")
        .requires { it.sender.hasPermission(Permissions.MORPH) }
        .executes { ctx -> onPlayerThread(ctx) { DisguiseMenu.open(plugin, it) } }
        .then(Commands.argument("disguise", StringArgumentType.greedyString())
            .suggests(suggestions { ctx ->
                playerOf(ctx)?.let { manager.available(it) }.orEmpty().map { it.toString() }
            })
            .executes { ctx ->
                val raw = StringArgumentType.getString(ctx, "disguise")
                // When parseOrReport returns null, no morph is attempted.
                onPlayerThread(ctx) { player ->
                    parseOrReport(player, raw)?.let { manager.morph(player, it) }
                }
            })

    private fun unmorph() = literal("unmorph")
        .requires { it.sender.hasPermission(Permissions.UNMORPH) }
        .executes { ctx -> onPlayerThread(ctx) { manager.unmorph(it) } }

    private fun property() = literal("property")
        .requires { it.sender.hasPermission(Permissions.PROPERTY) }
        .executes { ctx ->
            val player = playerOf(ctx)
            // Non-player senders get the players-only message and the command returns 0.
            if (player == null) {
                msg.send(ctx.source.sender, "morph.players-only"); 0
            } else {
                listProperties(player)
                Command.SINGLE_SUCCESS
            }
        }
        .then(Commands.argument("key", StringArgumentType.word())
            .suggests(suggestions { currentKeys(playerOf(it)) })
            .executes { ctx ->
                val key = StringArgumentType.getString(ctx, "key")
                // A key given without a value passes null as the value to setProperty, unlike the
                // two-argument form below.
                onPlayerThread(ctx) { manager.setProperty(it, key, null) }
            }
            .then(Commands.argument("value", StringArgumentType.greedyString())
                .suggests(suggestions { ctx ->
                    val session = playerOf(ctx)?.let { manager.current(it) } ?: return@suggestions emptyList()
                    // For a key unknown to this disguise type, key returns null; for a key whose
                    // values returns null, the value is free text. Neither case yields any
                    // suggestions.
                    val key = plugin.properties.key(
                        DisguiseManager.typeKey(session.disguise), StringArgumentType.getString(ctx, "key"),
                    )
                    key?.let { plugin.properties.values(it) }.orEmpty()
                }).executes { ctx ->
                    val key = StringArgumentType.getString(ctx, "key")
                    val value = StringArgumentType.getString(ctx, "value")
                    onPlayerThread(ctx) { manager.setProperty(it, key, value) }
                }))

    private fun currentKeys(player: Player?): List<String> {
        val session = player?.let { manager.current(it) } ?: return emptyList()
        return plugin.properties.keys(DisguiseManager.typeKey(session.disguise)).map { it.name }
    }

    private fun listProperties(player: Player) {
        val session = manager.current(player)
        if (session == null) {
            msg.send(player, "property.not-disguised"); return
        }
        val keys = plugin.properties.keys(DisguiseManager.typeKey(session.disguise))
        if (keys.isEmpty()) {
            msg.send(player, "property.none", ph("disguise", session.disguise.displayName())); return
        }
        msg.send(player, "property.header", ph("disguise", session.disguise.displayName()))
        for (key in keys) {
            // Keys not set in the session show the default text. A key with values red and blue
            // shows "red / blue", and one with no value list shows the free-text text.
            val current = session.properties[key.name] ?: msg.raw("property.default")
            val values = plugin.properties.values(key)?.joinToString(" / ") ?: msg.raw("property.free-text")
            player.sendMessage(
                msg.get("property.entry", ph("key", key.name), ph("value", current), ph("values", values)),
            )
        }
    }
}
