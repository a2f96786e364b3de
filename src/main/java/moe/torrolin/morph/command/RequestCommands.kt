/*
 * Builds the /request command, with send, accept and deny branches for morph requests between
 * players, and its help entries; all request state is handled by plugin.requests. Send resolves a
 * player selector and calls RequestManager.send directly. Accept and deny share one builder that
 * takes a player name as a single word and hands it, together with the executing player, to
 * onPlayerThread.
 */
package moe.torrolin.morph.command

import com.mojang.brigadier.Command
import com.mojang.brigadier.arguments.StringArgumentType
import com.mojang.brigadier.builder.ArgumentBuilder
import com.mojang.brigadier.builder.LiteralArgumentBuilder

import io.papermc.paper.command.brigadier.CommandSourceStack
import io.papermc.paper.command.brigadier.Commands
import io.papermc.paper.command.brigadier.argument.ArgumentTypes
import io.papermc.paper.command.brigadier.argument.resolvers.selector.PlayerSelectorArgumentResolver

import moe.torrolin.morph.Permissions
import moe.torrolin.morph.YuiMorphPlugin
import moe.torrolin.morph.request.RequestManager

import org.bukkit.entity.Player

/** `/request send|accept|deny` — morph requests between players. */
class RequestCommands(plugin: YuiMorphPlugin) : CommandModule(plugin) {

    /**
     * Read from the plugin on every access rather than stored in a field.
     */
    private val requests: RequestManager get() = plugin.requests

    override fun nodes(): List<ArgumentBuilder<CommandSourceStack, *>> = listOf(request())

    override fun help() = listOf(
        HelpEntry("request send <玩家>", "help.request-send", Permissions.REQUEST_SEND),
        HelpEntry("request accept <玩家>", "help.request-accept", Permissions.REQUEST_ACCEPT),
        HelpEntry("request deny <玩家>", "help.request-deny", Permissions.REQUEST_DENY),
    )

    /**
     * The request literal has no permission check of its own; each branch carries its own
     * requires.
     */
    private fun request() = literal("request")
        .then(literal("send")
            .requires { it.sender.hasPermission(Permissions.REQUEST_SEND) }
            .then(Commands.argument("player", ArgumentTypes.player())
                .executes { ctx ->
                    val player = playerOf(ctx)
                    if (player == null) {
                        msg.send(ctx.source.sender, "morph.players-only"); 0
                    } else {
                        // Only the first player the selector matches is used. When nothing
                        // matches, admin.no-target is sent and the command still returns
                        // SINGLE_SUCCESS.
                        val target = ctx.getArgument("player", PlayerSelectorArgumentResolver::class.java)
                            .resolve(ctx.source).firstOrNull()
                        if (target == null) msg.send(player, "admin.no-target") else requests.send(player, target)
                        Command.SINGLE_SUCCESS
                    }
                }))
        .then(respond("accept", Permissions.REQUEST_ACCEPT) { p, name -> requests.accept(p, name) })
        .then(respond("deny", Permissions.REQUEST_DENY) { p, name -> requests.deny(p, name) })

    /**
     * Shared shape of accept and deny. A single-word player name is suggested from what pendingFor
     * returns for the sender's UUID, but any word is accepted and passed as typed to action;
     * matching it to a request is left to RequestManager.
     */
    private fun respond(
        sub: String,
        permission: String,
        action: (Player, String) -> Unit,
    ): LiteralArgumentBuilder<CommandSourceStack> =
        literal(sub)
            .requires { it.sender.hasPermission(permission) }
            .then(Commands.argument("player", StringArgumentType.word())
                .suggests(suggestions { ctx ->
                    playerOf(ctx)?.let { requests.pendingFor(it.uniqueId) }.orEmpty()
                })
                .executes { ctx ->
                    val name = StringArgumentType.getString(ctx, "player")
                    onPlayerThread(ctx) { action(it, name) }
                })
}
