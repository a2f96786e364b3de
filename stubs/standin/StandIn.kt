// The stand-in host: it does the Paper server's part for the plug-in and nothing more. It loads the
// plug-in from its descriptor (paper-plugin.yml), gives it a data folder, calls onEnable, fires the
// COMMANDS lifecycle event, and then acts on typed lines, one action a line (see README.md). All
// that players receive is printed through Server.print and kept in [out].
package standin

import com.destroystokyo.paper.event.player.PlayerPostRespawnEvent
import com.destroystokyo.paper.profile.PlayerProfile
import com.destroystokyo.paper.profile.ProfileProperty
import com.github.retrooper.packetevents.PacketEvents
import com.github.retrooper.packetevents.protocol.entity.data.EntityData
import com.github.retrooper.packetevents.protocol.entity.data.EntityDataTypes
import com.github.retrooper.packetevents.protocol.entity.pose.EntityPose
import com.github.retrooper.packetevents.protocol.entity.type.EntityTypes
import com.github.retrooper.packetevents.util.Vector3d
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerDestroyEntities
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerEntityMetadata
import com.github.retrooper.packetevents.wrapper.play.server.WrapperPlayServerSpawnEntity
import com.mojang.brigadier.exceptions.CommandSyntaxException
import io.papermc.paper.command.brigadier.CommandSourceStack
import io.papermc.paper.command.brigadier.Commands
import io.papermc.paper.plugin.configuration.PluginMeta
import io.papermc.paper.plugin.lifecycle.event.ReloadableRegistrarEvent
import io.papermc.paper.plugin.lifecycle.event.types.LifecycleEvents
import net.kyori.adventure.text.Component
import org.bukkit.Location
import org.bukkit.Material
import org.bukkit.Server
import org.bukkit.attribute.Attribute
import org.bukkit.command.CommandSender
import org.bukkit.command.ConsoleCommandSender
import org.bukkit.entity.Entity
import org.bukkit.entity.EntityType
import org.bukkit.entity.LivingEntity
import org.bukkit.entity.Player
import org.bukkit.event.entity.EntityDamageEvent
import org.bukkit.event.entity.EntityDeathEvent
import org.bukkit.event.entity.EntityTargetEvent
import org.bukkit.event.entity.PlayerDeathEvent
import org.bukkit.event.inventory.InventoryClickEvent
import org.bukkit.event.player.AsyncPlayerPreLoginEvent
import org.bukkit.event.player.PlayerChangedWorldEvent
import org.bukkit.event.player.PlayerJoinEvent
import org.bukkit.event.player.PlayerMoveEvent
import org.bukkit.event.player.PlayerQuitEvent
import org.bukkit.inventory.EquipmentSlot
import org.bukkit.inventory.ItemStack
import org.bukkit.plugin.java.JavaPlugin
import org.yaml.snakeyaml.Yaml
import java.io.File
import java.util.Optional
import java.util.UUID

class StandIn(root: File, echo: Boolean = false) {
    val out = mutableListOf<String>()
    val server = Server { line -> out += line; if (echo) println(line) }
    val plugin: JavaPlugin
    private val console = ConsoleCommandSender(server)
    private val shown = HashMap<UUID, List<Double>>()

    init {
        PacketEvents.getAPI().playerManager.receiver = { player, packet -> server.print("${(player as Player).name} packet: $packet") }
        val descriptor = javaClass.classLoader.getResourceAsStream("paper-plugin.yml")!!.use { Yaml().load<Map<String, Any?>>(it) }
        (descriptor["permissions"] as? Map<*, *>)?.forEach { (node, spec) ->
            server.permissionDefaults[node.toString()] = (spec as Map<*, *>)["default"].toString()
        }
        val meta = PluginMeta(descriptor["name"].toString(), descriptor["version"].toString(), descriptor["main"].toString())
        plugin = Class.forName(meta.mainClass).getDeclaredConstructor().newInstance() as JavaPlugin
        plugin.init(server, meta, File(root, "plugins/${meta.name}"))
        plugin.onEnable()
        plugin.lifecycleManager.fire(LifecycleEvents.COMMANDS, ReloadableRegistrarEvent { Commands(server.commands) })
        server.ticker.runDue()
    }

    fun player(name: String): Player = server.getPlayerExact(name) ?: error("no player $name online")

    /** Acts on one typed line, then runs the tasks it made due and shows the attribute changes. */
    fun line(text: String) {
        val words = text.trim().split(Regex("\\s+"))
        when (words[0]) {
            "", "#" -> return
            "join" -> join(words[1], words.drop(2))
            "quit" -> quit(player(words[1]))
            "console" -> if (words.getOrNull(1) == "tab") complete(console, text) else command(console, text.substringAfter('/'))
            "wait" -> server.ticker.advance(words[1].toLong())
            "block" -> server.getWorld(words[1]).solid += Triple(words[2].toInt(), words[3].toInt(), words[4].toInt())
            else -> act(player(words[0]), words.drop(1), text)
        }
        // Paper ticks on its own, twenty times a second; here time moves only when a wait line
        // advances the ticker.
        server.ticker.runDue()
        for (p in server.onlinePlayers) {
            val now = listOf(p.health) + Attribute.entries.map { p.getAttribute(it)!!.value }
            if (shown.put(p.uniqueId, now) != now) server.print("${p.name} health=${now[0]} max_health=${now[1]} scale=${now[2]}")
        }
    }

    private fun act(p: Player, words: List<String>, text: String) {
        val arg = words.getOrNull(1)
        when (words[0].takeUnless { it.startsWith("/") } ?: "/") {
            "/" -> command(p, text.substringAfter('/'))
            "tab" -> complete(p, text)
            "equip" -> p.equipment.setItem(EquipmentSlot.valueOf(arg!!), ItemStack(Material.valueOf(words[2])))
            "move" -> {
                val to = p.location.apply { x = words[1].toDouble(); y = words[2].toDouble(); z = words[3].toDouble() }
                val event = PlayerMoveEvent(p, p.location, to)
                server.pluginManager.callEvent(event)
                if (!event.isCancelled) p.location = to
            }
            "world" -> {
                val from = p.world
                hide(p)
                p.location = p.location.apply { world = server.getWorld(arg!!) }
                show(p)
                server.pluginManager.callEvent(PlayerChangedWorldEvent(p, from))
            }
            "die" -> die(p, null)
            "respawn" -> {
                p.isDead = false
                p.health = p.getAttribute(Attribute.MAX_HEALTH)!!.value
                hide(p)
                show(p)
                server.pluginManager.callEvent(PlayerPostRespawnEvent(p))
            }
            "kill" -> server.getPlayerExact(arg!!)?.let { die(it, p) } ?: run {
                val mob = LivingEntity(server, entityType(arg), p.location)
                mob.killer = p
                mob.scoreboardTags += words.drop(2)
                server.pluginManager.callEvent(EntityDeathEvent(mob))
            }
            "hurt" -> {
                val event = EntityDamageEvent(p, arg?.toDouble() ?: 1.0)
                server.pluginManager.callEvent(event)
                if (!event.isCancelled) p.health = (p.health - event.finalDamage).coerceAtLeast(0.0)
                if (p.health == 0.0) die(p, null)
            }
            "targeted" -> {
                val event = EntityTargetEvent(LivingEntity(server, entityType(arg!!), p.location), p)
                server.pluginManager.callEvent(event)
                server.print("$arg targets ${p.name}: ${if (event.isCancelled) "cancelled" else "allowed"}")
            }
            "click" -> {
                val view = p.openView ?: return server.print("${p.name} has no menu open")
                // No item ever moves on a click here, so cancelling it changes nothing but what
                // the plug-in itself does.
                server.pluginManager.callEvent(InventoryClickEvent(view, view.topInventory, arg!!.toInt()))
                if (p.openView === view) view.topInventory.print { server.print("${p.name} menu $it") }
            }
            "perm" -> if (words[2] == "unset") p.permissions.remove(arg) else p.permissions[arg!!] = words[2].toBoolean()
            "send" -> server.messenger.dispatchIncomingMessage(p, "yuimorph:main", arg!!.chunked(2).map { it.toInt(16).toByte() }.toByteArray())
            else -> server.print("unknown action: $text")
        }
    }

    private fun entityType(name: String) =
        EntityType.entries.first { it.key.asString() == name || it.key.key == name }

    private fun command(sender: CommandSender, input: String) {
        try {
            server.commands.execute(input, CommandSourceStack(sender, sender as? Entity))
        } catch (e: CommandSyntaxException) {
            sender.sendMessage(Component.text("${e.message}: /$input"))
        }
    }

    /** Prints what the host offers for the partly typed command after `tab /`, a trailing space included. */
    private fun complete(sender: CommandSender, text: String) {
        val offered = server.commands.getCompletionSuggestions(text.substringAfter("tab /"), CommandSourceStack(sender, sender as? Entity)).join()
        server.print("${sender.name} suggestions: ${offered.list.joinToString(", ")}")
    }

    private fun join(name: String, options: List<String>) {
        val uuid = UUID.nameUUIDFromBytes("OfflinePlayer:$name".toByteArray())
        val pre = AsyncPlayerPreLoginEvent(name, uuid)
        server.pluginManager.callEvent(pre)
        if (pre.loginResult != AsyncPlayerPreLoginEvent.Result.ALLOWED) return server.print("$name was refused")
        val p = Player(server, name, uuid, Location(server.getWorld("world"), 0.5, 64.0, 0.5))
        p.isOp = "op" in options
        server.knownProfiles[name.lowercase()] = PlayerProfile(uuid, name, server).apply {
            options.find { it.startsWith("textures=") }?.let { properties += ProfileProperty("textures", it.substringAfter('=')) }
        }
        server.players[uuid] = p
        server.pluginManager.callEvent(PlayerJoinEvent(p))
        show(p)
    }

    private fun quit(p: Player) {
        server.pluginManager.callEvent(PlayerQuitEvent(p))
        server.players.remove(p.uniqueId)
        hide(p)
    }

    /**
     * In Paper a cancelled PlayerDeathEvent keeps the player alive; here health and isDead are set
     * before the event and stay whatever it does.
     */
    private fun die(p: Player, killer: Player?) {
        p.health = 0.0
        p.isDead = true
        p.killer = killer
        server.pluginManager.callEvent(PlayerDeathEvent(p))
    }

    private fun viewers(p: Player) = server.onlinePlayers.filter { it !== p && it.world === p.world }

    /** The server's own spawn and metadata packets: [p] to the others in its world and them to [p]. */
    private fun show(p: Player) = viewers(p).forEach { spawn(it, p); spawn(p, it) }

    private fun hide(p: Player) = viewers(p).forEach { PacketEvents.getAPI().playerManager.sendPacket(it, WrapperPlayServerDestroyEntities(p.entityId)) }

    private fun spawn(viewer: Player, p: Player) {
        val at = p.location
        val packets = PacketEvents.getAPI().playerManager
        packets.sendPacket(viewer, WrapperPlayServerSpawnEntity(p.entityId, Optional.of(p.uniqueId), EntityTypes.PLAYER,
            Vector3d(at.x, at.y, at.z), at.pitch, at.yaw, at.yaw, 0, Optional.empty()))
        packets.sendPacket(viewer, WrapperPlayServerEntityMetadata(p.entityId, listOf(
            EntityData(0, EntityDataTypes.BYTE, 0.toByte()),
            EntityData(6, EntityDataTypes.ENTITY_POSE, EntityPose.STANDING),
            EntityData(9, EntityDataTypes.FLOAT, p.health.toFloat()),
            EntityData(16, EntityDataTypes.BYTE, 0x7F.toByte()),
        )))
    }

    fun stop() {
        plugin.onDisable()
        server.pluginManager.unregisterAll(plugin)
    }
}

