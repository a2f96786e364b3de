// Stand-in for the Paper API's org.bukkit.entity (not served here): entities, living entities and
// players as plain classes holding their state. A player keeps its permissions, attributes,
// equipment and open menu; what it receives is printed through the server.
package org.bukkit.entity

import com.destroystokyo.paper.ClientOption
import com.destroystokyo.paper.SkinParts
import io.papermc.paper.threadedregions.scheduler.EntityScheduler
import net.kyori.adventure.text.Component
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer
import org.bukkit.GameMode
import org.bukkit.Location
import org.bukkit.Server
import org.bukkit.World
import org.bukkit.attribute.Attribute
import org.bukkit.attribute.AttributeInstance
import org.bukkit.command.CommandSender
import org.bukkit.inventory.EntityEquipment
import org.bukkit.inventory.Inventory
import org.bukkit.inventory.InventoryView
import org.bukkit.inventory.MainHand
import org.bukkit.plugin.Plugin
import java.util.UUID

enum class Pose {
    STANDING, FALL_FLYING, SLEEPING, SWIMMING, SPIN_ATTACK, SNEAKING, LONG_JUMPING, DYING, CROAKING,
    USING_TONGUE, SITTING, ROARING, SNIFFING, EMERGING, DIGGING, SLIDING, SHOOTING, INHALING
}

open class Entity(val server: Server, val type: EntityType, location: Location, val uniqueId: UUID = UUID.randomUUID()) {
    val entityId = server.nextEntityId()
    var location: Location = location
        get() = field.clone()
    val world: World get() = location.world!!
    val scoreboardTags = mutableSetOf<String>()
    val scheduler = EntityScheduler(this)
    var pose = Pose.STANDING
    open val isValid: Boolean get() = true
}

open class LivingEntity(server: Server, type: EntityType, location: Location, uniqueId: UUID = UUID.randomUUID()) :
    Entity(server, type, location, uniqueId) {
    var killer: Player? = null
    var health = 20.0
    var isDead = false
    var isInvisible = false
    var isSwimming = false
    var isGliding = false
    private val attributes = mapOf(
        Attribute.MAX_HEALTH to AttributeInstance(Attribute.MAX_HEALTH, 20.0),
        Attribute.SCALE to AttributeInstance(Attribute.SCALE, 1.0),
    )

    fun getAttribute(attribute: Attribute): AttributeInstance? = attributes[attribute]
}

class Player(server: Server, override val name: String, uniqueId: UUID, location: Location) :
    LivingEntity(server, EntityType.PLAYER, location, uniqueId), CommandSender {
    var isOp = false
    val permissions = HashMap<String, Boolean>()
    var gameMode = GameMode.SURVIVAL
    var mainHand = MainHand.RIGHT
    var remainingAir = 300
    var freezeTicks = 0
    var fireTicks = -20
    var isVisualFire = false
    var isSilent = false
    var isSneaking = false
    var isSprinting = false
    var isGlowing = false
    val equipment = EntityEquipment()
    val inventory = Inventory(null, 36, Component.text("inventory"))
    var openView: InventoryView? = null
    /**
     * Bukkit's isValid is also false once an entity has died; here only leaving the server makes
     * it false.
     */
    override val isValid: Boolean get() = server.players[uniqueId] === this

    fun hasGravity() = true

    /**
     * Paper answers each option with its own value; here every option gives the same SkinParts
     * value, cast unchecked to T.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> getClientOption(option: ClientOption<T>): T = SkinParts(0x7F) as T

    override fun isPermissionSet(name: String) = name in permissions

    override fun hasPermission(name: String): Boolean = permissions[name] ?: when (server.permissionDefaults[name]) {
        "true" -> true
        "false" -> false
        "not op" -> !isOp
        else -> isOp
    }

    override fun sendMessage(message: Component) =
        server.print("$name chat: ${PlainTextComponentSerializer.plainText().serialize(message)}")

    fun sendPluginMessage(source: Plugin, channel: String, message: ByteArray) {
        require(server.messenger.isOutgoingChannelRegistered(source, channel)) { "channel $channel not registered" }
        server.print("$name plugin-message $channel ${message.joinToString("") { "%02x".format(it) }}")
    }

    fun openInventory(inventory: Inventory): InventoryView {
        openView = InventoryView(inventory, this.inventory, this)
        server.print("$name menu ${PlainTextComponentSerializer.plainText().serialize(inventory.title)}")
        inventory.print { server.print("$name menu $it") }
        return openView!!
    }

    /**
     * Paper calls InventoryCloseEvent when a view closes and InventoryOpenEvent when one opens; no
     * event is called here for either.
     */
    fun closeInventory() {
        if (openView != null) server.print("$name menu closed")
        openView = null
    }
}
