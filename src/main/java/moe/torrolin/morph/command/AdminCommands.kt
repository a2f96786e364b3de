/*
 * Builds the "admin" branch of the plugin's Brigadier command tree and the help entries for it,
 * with the whole branch gated by the admin permission. Each subcommand reads its arguments and
 * hands off to the disguise manager, the plugin config, the player store or the importer, then
 * reports back through the message helper. Grant, revoke, force, unmorph, query and lookup are
 * built with withTargets and targetsWithDisguise, which read a player selector and run one action
 * for each resolved player. A ban or unban updates the ban list and resyncs every client's
 * available disguises, and a ban also strips now-banned disguises on each player's region. An
 * import runs on an async task that sends its own result messages.
 */
package moe.torrolin.morph.command

import com.mojang.brigadier.Command
import com.mojang.brigadier.arguments.StringArgumentType
import com.mojang.brigadier.builder.ArgumentBuilder
import io.papermc.paper.command.brigadier.CommandSourceStack
import io.papermc.paper.command.brigadier.Commands
import io.papermc.paper.command.brigadier.argument.ArgumentTypes
import moe.torrolin.morph.Permissions
import moe.torrolin.morph.YuiMorphPlugin
import moe.torrolin.morph.disguise.DisguiseId
import moe.torrolin.morph.i18n.ph
import moe.torrolin.morph.util.runAsync
import moe.torrolin.morph.util.runOnRegion
import net.kyori.adventure.text.Component
import net.kyori.adventure.text.JoinConfiguration
import org.bukkit.command.CommandSender
import org.bukkit.entity.Player

/** 管理命令：授予 / 撤销解锁、强制变装、封禁、查询与导入。 */
class AdminCommands(plugin: YuiMorphPlugin) : CommandModule(plugin) {

    /**
     * Only one root, "admin", is contributed, and every subcommand below hangs off it.
     */
    override fun nodes(): List<ArgumentBuilder<CommandSourceStack, *>> = listOf(admin())

    /**
     * Each usage gets the "admin " prefix and the ADMIN permission, so "ban <伪装>" is listed as
     * "admin ban <伪装>".
     */
    override fun help(): List<HelpEntry> = listOf(
        "status" to "help.admin-status",
        "query <玩家>" to "help.admin-query",
        "queryall" to "help.admin-queryall",
        "lookup <玩家>" to "help.admin-lookup",
        "grant <玩家> <伪装>" to "help.admin-grant",
        "revoke <玩家> <伪装>" to "help.admin-revoke",
        "force <玩家> <伪装>" to "help.admin-force",
        "unmorph <玩家>" to "help.admin-unmorph",
        "ban <伪装>" to "help.admin-ban",
        "unban <伪装>" to "help.admin-unban",
        "bans" to "help.admin-bans",
        "import feathermorph [confirm]" to "help.admin-import",
        "reload" to "help.admin-reload",
    ).map { (usage, key) -> HelpEntry("admin $usage", key, Permissions.ADMIN) }

    /**
     * This requires check on the root hides and blocks the whole subtree for senders without
     * ADMIN, and the subcommands do not check it again.
     */
    private fun admin(): ArgumentBuilder<CommandSourceStack, *> =
        literal("admin").requires { it.sender.hasPermission(Permissions.ADMIN) }
            .then(literal("reload").executes {
                // The reload runs on the command's thread, so the confirmation is sent only after
                // it returns.
                plugin.reload()
                msg.send(it.source.sender, "admin.reloaded")
                Command.SINGLE_SUCCESS
            })
            .then(literal("status").executes {
                // "disguised" counts the active sessions, while "banned" is the size of the ban
                // set, and that set can include the category wildcard entries.
                msg.send(
                    it.source.sender, "admin.status",
                    ph("version", plugin.pluginMeta.version),
                    ph("disguised", manager.sessions.all().size.toString()),
                    ph("banned", plugin.morphConfig.bannedDisguises.size.toString()),
                )
                Command.SINGLE_SUCCESS
            })
            .then(targetsWithDisguise("grant") { src, pl, id ->
                val added = manager.unlock(pl, id)
                // An unlock the player already has is reported as already granted, not as an
                // error.
                msg.send(src, if (added) "admin.granted" else "admin.already-granted", ph("player", pl.name), ph("disguise", id.displayName()))
            })
            .then(targetsWithDisguise("revoke") { src, pl, id ->
                val removed = manager.revoke(pl, id)
                // When revoke returns false, the player did not hold that unlock.
                msg.send(src, if (removed) "admin.revoked" else "admin.not-granted", ph("player", pl.name), ph("disguise", id.displayName()))
            })
            .then(targetsWithDisguise("force") { src, pl, id ->
                if (manager.morph(pl, id, force = true)) {
                    // This action sends nothing when the forced morph returns false.
                    msg.send(src, "admin.forced", ph("player", pl.name), ph("disguise", id.displayName()))
                }
            })
            .then(withTargets("unmorph") { src, pl ->
                if (manager.unmorph(pl, force = true)) msg.send(src, "admin.force-unmorphed", ph("player", pl.name))
            })
            .then(withTargets("query") { src, pl ->
                query(src, pl)
            })
            .then(literal("queryall").executes {
                // Unlike most subcommands, queryall takes no selector and reports every current
                // session at once.
                queryAll(it.source.sender)
                Command.SINGLE_SUCCESS
            })
            .then(withTargets("lookup") { src, pl ->
                lookup(src, pl)
            })
            .then(ban("ban", banned = true))
            .then(ban("unban", banned = false))
            .then(literal("import")
                .then(literal("feathermorph")
                    .executes { importFeatherMorph(it.source.sender, apply = false) }
                    .then(literal("confirm")
                        .executes { importFeatherMorph(it.source.sender, apply = true) })))
            .then(literal("bans").executes {
                // Sorting gives the list a stable alphabetical order each time it is shown.
                val bans = plugin.morphConfig.bannedDisguises.sorted()
                if (bans.isEmpty()) msg.send(it.source.sender, "admin.bans-empty")
                else msg.send(it.source.sender, "admin.bans", ph("list", bans.joinToString(", ")))
                Command.SINGLE_SUCCESS
            })

    // region 管理动作

    /** 单人诊断：显示玩家当前伪装、id 与伪装属性。 */
    private fun query(sender: CommandSender, target: Player) {
        // A null session means the target has no active disguise.
        val session = manager.current(target)
        if (session == null) {
            msg.send(sender, "admin.query-none", ph("player", target.name))
            return
        }
        // The property map is rendered as "key=value" pairs joined by commas, for example "a=1,
        // b=2", and an empty map shows as "-".
        val properties = session.properties.entries.joinToString(", ") { "${it.key}=${it.value}" }
            .ifEmpty { "-" }
        msg.send(
            sender, "admin.query",
            ph("player", target.name),
            ph("disguise", session.disguise.displayName()),
            ph("id", session.disguise.toString()),
            ph("properties", properties),
        )
    }

    /** 全体诊断：遍历全部当前会话，一人一行（展示名 + 可复制 id）。 */
    private fun queryAll(sender: CommandSender) {
        // A list copy is taken so that the loop walks a fixed set of sessions.
        val all = manager.sessions.all().toList()
        if (all.isEmpty()) {
            msg.send(sender, "admin.queryall-empty")
            return
        }
        msg.send(sender, "admin.queryall-header", ph("count", all.size.toString()))
        for (session in all) {
            // getPlayer returns null for a player who is not online, and the entry then falls back
            // to the UUID string.
            val player = plugin.server.getPlayer(session.playerId)
            // Each session goes out as its own message, so every player gets one line under the
            // header.
            sender.sendMessage(msg.get(
                "admin.queryall-entry",
                ph("player", player?.name ?: session.playerId.toString()),
                ph("disguise", session.disguise.displayName()),
                ph("id", session.disguise.toString()),
            ))
        }
    }

    /** 列出玩家已存储的全部解锁，无法解析的 id 原样显示。 */
    private fun lookup(sender: CommandSender, target: Player) {
        // A player with no stored record gets null here, and orEmpty turns that into an empty list
        // and the empty-lookup message.
        val ids = plugin.store.get(target.uniqueId)?.unlocked.orEmpty().sorted()
        if (ids.isEmpty()) {
            msg.send(sender, "admin.lookup-empty", ph("player", target.name))
            return
        }
        // An id that DisguiseId.parse cannot read is still shown as plain text, so stored entries
        // are never silently dropped.
        val entries = ids.map { raw ->
            DisguiseId.parse(raw)?.displayName() ?: Component.text(raw)
        }
        // The count includes unreadable ids, because it is taken from the raw list.
        msg.send(
            sender, "admin.lookup",
            ph("player", target.name),
            ph("count", ids.size.toString()),
            ph("list", Component.join(JoinConfiguration.commas(true), entries)),
        )
    }

    /** 从 FeatherMorph 导入数据；apply 为 false 时只预览，导入本身在异步线程执行。 */
    private fun importFeatherMorph(sender: CommandSender, apply: Boolean): Int {
        // The source check runs on the command thread, and a missing source returns 0 before any
        // async work is scheduled.
        val importer = plugin.importer
        if (!importer.hasSource()) {
            msg.send(sender, "admin.import.no-source", ph("path", importer.sourceDir.path))
            return 0
        }
        // This notice goes out right away, before the async task starts.
        msg.send(sender, if (apply) "admin.import.started" else "admin.import.previewing")
        plugin.runAsync {
            // Any exception from the importer is reported with its toString, and return@runAsync
            // ends the task without a result message.
            val result = try {
                importer.run(apply)
            } catch (e: Exception) {
                msg.send(sender, "admin.import.failed", ph("error", e.toString()))
                return@runAsync
            }
            // A null result is reported as busy.
            if (result == null) {
                msg.send(sender, "admin.import.busy")
                return@runAsync
            }
            // The preview and the real import fill the same placeholders, and backup shows "-"
            // when result.backup is null.
            msg.send(
                sender,
                if (apply) "admin.import.done" else "admin.import.preview",
                ph("files", result.files.toString()),
                ph("players", result.players.toString()),
                ph("skipped", result.skippedFiles.toString()),
                ph("changed", result.changedPlayers.toString()),
                ph("unlocks", result.addedUnlocks.toString()),
                ph("restores", result.restoredDisguises.toString()),
                ph("props", result.importedProperties.toString()),
                ph("backup", result.backup?.name ?: "-"),
            )
        }
        // Success is returned once the task is scheduled, before the import has finished.
        return Command.SINGLE_SUCCESS
    }

    /**
     * For ban, the suggestions are every mob id plus the wildcards; for unban, they are the
     * entries that are banned now.
     */
    private fun ban(sub: String, banned: Boolean) =
        literal(sub).then(Commands.argument("disguise", StringArgumentType.greedyString())
            .suggests(suggestions { if (banned) DisguiseId.allMobs().map { it.toString() } + CATEGORY_WILDCARDS else plugin.morphConfig.bannedDisguises })
            .executes { ctx ->
                val sender = ctx.source.sender
                // Wildcards are stored exactly as typed, while any other input is parsed and
                // stored in DisguiseId's toString form; a failed parse returns 0.
                val input = StringArgumentType.getString(ctx, "disguise").trim()
                val entry = if (input in CATEGORY_WILDCARDS) input
                else parseOrReport(sender, input)?.toString() ?: return@executes 0
                // setBanned returns false when nothing changed, and that path returns 0 without
                // kicking anyone or resyncing clients.
                if (!plugin.setBanned(entry, banned)) {
                    msg.send(sender, if (banned) "admin.already-banned" else "admin.not-banned", ph("id", entry))
                    return@executes 0
                }
                msg.send(sender, if (banned) "admin.banned" else "admin.unbanned", ph("id", entry))
                // Only a ban removes disguises that are in use; an unban just resyncs.
                if (banned) kickFromBanned()
                // 向客户端同步最新的可用伪装列表
                plugin.client.syncAvailableToAll()
                Command.SINGLE_SUCCESS
            })

    /**
     * The wildcard list serves both as ban suggestions and as input accepted without parsing.
     */
    private companion object {
        /** 封禁时可用的分类通配项。 */
        val CATEGORY_WILDCARDS = listOf("minecraft:@all", "player:@all")
    }

    /** 封禁后解除仍在使用被封伪装的在线玩家的变装，并通知本人。 */
    private fun kickFromBanned() {
        // Sessions are filtered against the config after the update, so the entry just added is
        // already counted as banned.
        for (session in manager.sessions.all().filter { plugin.morphConfig.isBanned(it.disguise) }) {
            val player = plugin.server.getPlayer(session.playerId) ?: continue
            // The ban is checked again inside the region task, because the player's disguise may
            // have changed between the filter and the task running.
            player.runOnRegion(plugin) {
                val current = manager.current(player)
                if (current != null && plugin.morphConfig.isBanned(current.disguise)) {
                    manager.unmorph(player, true, true)
                    // The notice names the disguise from the session found during the filter.
                    msg.send(player, "morph.banned-removed", ph("disguise", session.disguise.displayName()))
                }
            }
        }
    }

    /** `<sub> <targets>`，目标解析成玩家后对每人执行动作。 */
    private fun withTargets(sub: String, action: (CommandSender, Player) -> Unit) =
        literal(sub).then(Commands.argument("targets", ArgumentTypes.players())
            .executes { ctx -> ctx.source.sender.let { src -> forEachTarget(ctx) { action(src, it) } } })

    /** `<sub> <targets> <disguise>`，对每个目标玩家执行动作。 */
    private fun targetsWithDisguise(sub: String, action: (CommandSender, Player, DisguiseId) -> Unit) =
        literal(sub).then(Commands.argument("targets", ArgumentTypes.players())
            .then(Commands.argument("disguise", StringArgumentType.greedyString()).suggests(allMobSuggestions).executes { ctx ->
                val sender = ctx.source.sender
                // The disguise is parsed once before the loop, so a bad id returns 0 before any
                // player is touched, and every target gets the same id.
                val id = parseOrReport(sender, StringArgumentType.getString(ctx, "disguise")) ?: return@executes 0
                // The action runs once for each player the selector resolved to.
                forEachTarget(ctx) { action(sender, it, id) }
            }))

    // endregion
}
