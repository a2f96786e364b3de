// Stand-in for the Paper API's org.bukkit.event.entity (not served here): deaths, damage and mob
// targeting.
package org.bukkit.event.entity

import org.bukkit.entity.Entity
import org.bukkit.entity.LivingEntity
import org.bukkit.entity.Player
import org.bukkit.event.Cancellable
import org.bukkit.event.Event

abstract class EntityEvent(open val entity: Entity) : Event()

open class EntityDeathEvent(override val entity: LivingEntity) : EntityEvent(entity), Cancellable {
    override var isCancelled = false
}

class PlayerDeathEvent(val player: Player) : EntityDeathEvent(player)

class EntityDamageEvent(entity: Entity, var damage: Double) : EntityEvent(entity), Cancellable {
    override var isCancelled = false
    /**
     * Bukkit takes armour and other damage modifiers off finalDamage; here it always equals
     * damage.
     */
    val finalDamage: Double get() = damage
}

class EntityTargetEvent(entity: Entity, var target: Entity?) : EntityEvent(entity), Cancellable {
    override var isCancelled = false
}
