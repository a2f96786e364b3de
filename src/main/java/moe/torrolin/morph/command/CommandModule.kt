/*
 * Provides the shared base for subcommand families; each subclass supplies Brigadier nodes and
 * help entries. It also supplies helpers for resolving the acting player, scheduling work on
 * region threads, expanding player selectors, parsing disguise ids and building prefix-filtered
 * suggestions. On failure the helpers send a message key to the sender and return 0. On success
 * they return a Brigadier result: `SINGLE_SUCCESS` or the number of targets.
 */
package moe.torrolin.morph.command

import com.mojang.brigadier.Command
import com.mojang.brigadier.builder.ArgumentBuilder
import com.mojang.brigadier.builder.LiteralArgumentBuilder
import com.mojang.brigadier.context.CommandContext
import com.mojang.brigadier.suggestion.SuggestionProvider
import com.mojang.brigadier.suggestion.SuggestionsBuilder
import io.papermc.paper.command.brigadier.CommandSourceStack
import io.papermc.paper.command.brigadier.Commands
import io.papermc.paper.command.brigadier.argument.resolvers.selector.PlayerSelectorArgumentResolver
import moe.torrolin.morph.YuiMorphPlugin
import moe.torrolin.morph.disguise.DisguiseId
import moe.torrolin.morph.i18n.ph
import moe.torrolin.morph.util.runOnRegion
import org.bukkit.command.CommandSender
import org.bukkit.entity.Player

/**
 * One subcommand family, contributing top-level nodes and their help lines.
 */
abstract class CommandModule(protected val plugin: YuiMorphPlugin) {

    /** The top-level nodes this module contributes, e.g. `morph` or `admin`. */
    abstract fun nodes(): List<ArgumentBuilder<CommandSourceStack, *>>

    /** Help lines for this module's nodes. */
    abstract fun help(): List<HelpEntry>

    protected val msg get() = plugin.messages
    protected val manager get() = plugin.disguises

    /**
     * The executor is checked first so that a command run for a player through `/execute as` acts
     * on that player. It falls back to the sender, and yields null for a non-player source such as
     * the console.
     */
    protected fun playerOf(ctx: CommandContext<CommandSourceStack>): Player? =
        ctx.source.executor as? Player ?: ctx.source.sender as? Player

    /**
     * Runs `block` directly on the calling thread, unlike `onPlayerThread`.
     */
    protected fun withPlayer(ctx: CommandContext<CommandSourceStack>, block: (Player) -> Unit): Int {
        val player = playerOf(ctx)
        if (player == null) {
            msg.send(ctx.source.sender, "morph.players-only")
            return 0
        }
        block(player)
        return Command.SINGLE_SUCCESS
    }

    protected fun onPlayerThread(ctx: CommandContext<CommandSourceStack>, block: (Player) -> Unit): Int {
        val player = playerOf(ctx)
        if (player == null) {
            msg.send(ctx.source.sender, "morph.players-only")
            return 0
        }
        // The block is only scheduled, so the returned success does not reflect whether the block
        // later succeeds.
        player.runOnRegion(plugin) { block(player) }
        return Command.SINGLE_SUCCESS
    }

    @Suppress("UnstableApiUsage")
    protected fun forEachTarget(
        ctx: CommandContext<CommandSourceStack>,
        name: String = "targets",
        action: (Player) -> Unit,
    ): Int {
        // Resolves the selector argument named `name`, which defaults to "targets", against the
        // command source.
        val targets = ctx.getArgument(name, PlayerSelectorArgumentResolver::class.java).resolve(ctx.source)
        if (targets.isEmpty()) {
            msg.send(ctx.source.sender, "admin.no-target")
            return 0
        }
        // Each target is scheduled on its own region. The return value counts the targets
        // scheduled, not the actions that completed.
        targets.forEach { it.runOnRegion(plugin) { action(it) } }
        return targets.size
    }

    protected fun parseOrReport(sender: CommandSender, raw: String): DisguiseId? {
        val id = DisguiseId.parse(raw)
        // Reports the invalid raw text to the sender and still returns null, so callers only need
        // to stop on null.
        if (id == null) msg.send(sender, "morph.invalid-id", ph("id", raw))
        return id
    }

    /** Suggest [candidates] matching the current prefix (also after a `:`), at most 100 of them. */
    protected fun suggest(builder: SuggestionsBuilder, candidates: Iterable<String>) {
        // A candidate matches if its full text or the part after ':' starts with the typed prefix,
        // ignoring case. For example, "zom" matches "minecraft:zombie" through its part after ':'.
        val typed = builder.remainingLowerCase
        candidates.asSequence()
            .filter { it.lowercase().startsWith(typed) || it.substringAfter(':').lowercase().startsWith(typed) }
            .take(100)
            .forEach { builder.suggest(it) }
    }

    protected fun suggestions(candidates: (CommandContext<CommandSourceStack>) -> Iterable<String>): SuggestionProvider<CommandSourceStack> =
        SuggestionProvider { ctx, builder -> suggest(builder, candidates(ctx)); builder.buildFuture() }

    /**
     * The candidate lambda runs on every suggestion request, so the mob list is rebuilt each time.
     */
    protected val allMobSuggestions = suggestions { DisguiseId.allMobs().map(DisguiseId::toString) }

    companion object {
        fun literal(name: String): LiteralArgumentBuilder<CommandSourceStack> = Commands.literal(name)
    }
}
