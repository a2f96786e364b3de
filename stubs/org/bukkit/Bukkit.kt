// Stand-in for the Paper API's org.bukkit package (the Paper API is not served here): the server,
// worlds, locations, keys, the sound registry and the small enums the plug-in calls. The server is a
// plain class holding the stand-in host's state; standin.StandIn drives it from typed lines.
package org.bukkit

import com.destroystokyo.paper.profile.PlayerProfile
import com.mojang.brigadier.CommandDispatcher
import io.papermc.paper.command.brigadier.CommandSourceStack
import io.papermc.paper.threadedregions.scheduler.AsyncScheduler
import io.papermc.paper.threadedregions.scheduler.Ticker
import net.kyori.adventure.key.Key
import net.kyori.adventure.text.Component
import org.bukkit.block.Block
import org.bukkit.entity.Player
import org.bukkit.inventory.Inventory
import org.bukkit.inventory.InventoryHolder
import org.bukkit.plugin.PluginManager
import org.bukkit.plugin.messaging.Messenger
import java.util.UUID

interface Keyed {
    val key: NamespacedKey
}

class NamespacedKey(val namespace: String, val key: String) : Key {
    override fun namespace() = namespace
    override fun value() = key
    override fun asString() = "$namespace:$key"
    override fun toString() = asString()
    override fun equals(other: Any?) = other is Key && other.asString() == asString()
    override fun hashCode() = asString().hashCode()

    companion object {
        @JvmStatic
        fun minecraft(key: String) = NamespacedKey("minecraft", key)
    }
}

fun interface Registry<T> {
    /**
     * Paper's registries give null for a key they do not hold; SOUNDS here never does, whatever
     * the namespace of the key.
     */
    operator fun get(key: NamespacedKey): T?

    companion object {
        /** Every minecraft sound key is taken as a sound; the stand-in has no sound list. */
        val SOUNDS: Registry<Sound> = Registry { Sound(it) }
    }
}

class Sound(override val key: NamespacedKey) : Keyed

enum class SoundCategory { MASTER, MUSIC, RECORDS, WEATHER, BLOCKS, HOSTILE, NEUTRAL, PLAYERS, AMBIENT, VOICE }

enum class GameMode { CREATIVE, SURVIVAL, ADVENTURE, SPECTATOR }

enum class DyeColor {
    WHITE, ORANGE, MAGENTA, LIGHT_BLUE, YELLOW, LIME, PINK, GRAY, LIGHT_GRAY, CYAN, PURPLE, BLUE, BROWN,
    GREEN, RED, BLACK
}

class Location(var world: World?, var x: Double, var y: Double, var z: Double, var yaw: Float = 0f, var pitch: Float = 0f) {
    fun clone() = Location(world, x, y, z, yaw, pitch)
    override fun toString() = "${world?.name} $x,$y,$z"
}

/** A world of air, but for the solid blocks the host places. */
class World(val name: String, private val server: Server) {
    val solid = mutableSetOf<Triple<Int, Int, Int>>()

    fun getBlockAt(x: Int, y: Int, z: Int) =
        Block(this, x, y, z, if (Triple(x, y, z) in solid) Material.STONE else Material.AIR)

    /**
     * Paper plays the sound to the players near it; here nothing reaches any player and the sound
     * is only printed.
     */
    fun playSound(location: Location, sound: Sound, category: SoundCategory, volume: Float, pitch: Float) =
        server.print("sound ${sound.key} at $location ${category.name.lowercase()} volume=$volume pitch=$pitch")
}

class Server(val print: (String) -> Unit) {
    val ticker = Ticker()
    val asyncScheduler = AsyncScheduler(ticker)
    val pluginManager = PluginManager()
    val messenger = Messenger()
    val commands = CommandDispatcher<CommandSourceStack>()
    val worlds = LinkedHashMap<String, World>()
    val players = LinkedHashMap<UUID, Player>()
    /** Profiles of the players this server has seen, by lower-cased name (the profile service). */
    val knownProfiles = HashMap<String, PlayerProfile>()
    /** Permission defaults from the plug-in descriptor: true, false, op or not op. */
    val permissionDefaults = HashMap<String, String>()
    private var nextEntityId = 1

    val onlinePlayers: Collection<Player> get() = players.values.toList()
    val currentTick: Int get() = ticker.tick.toInt()

    fun nextEntityId() = nextEntityId++
    fun getWorld(name: String): World = worlds.getOrPut(name) { World(name, this) }
    fun getPlayer(uuid: UUID): Player? = players[uuid]
    fun getPlayerExact(name: String): Player? = players.values.find { it.name.equals(name, ignoreCase = true) }
    fun createInventory(holder: InventoryHolder?, size: Int, title: Component) = Inventory(holder, size, title)
    fun createProfile(name: String) = PlayerProfile(null, name, this)
}
