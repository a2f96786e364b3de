// Stand-in for the Paper API's org.bukkit.attribute (not served here): attributes, their instances
// and modifiers, with the vanilla order of operations.
package org.bukkit.attribute

import net.kyori.adventure.key.Key
import org.bukkit.Keyed
import org.bukkit.NamespacedKey

/**
 * Paper has many more attributes; only these two exist here, each with the range its value is
 * clamped to.
 */
enum class Attribute(val min: Double, val max: Double) { MAX_HEALTH(1.0, 1024.0), SCALE(0.0625, 16.0) }

class AttributeModifier(override val key: NamespacedKey, val amount: Double, val operation: Operation) : Keyed {
    enum class Operation { ADD_NUMBER, ADD_SCALAR, MULTIPLY_SCALAR_1 }
}

class AttributeInstance(val attribute: Attribute, var baseValue: Double) {
    private val modifiers = LinkedHashMap<Key, AttributeModifier>()

    val value: Double
        get() {
            fun sum(op: AttributeModifier.Operation) = modifiers.values.filter { it.operation == op }.sumOf { it.amount }
            var v = (baseValue + sum(AttributeModifier.Operation.ADD_NUMBER)) * (1 + sum(AttributeModifier.Operation.ADD_SCALAR))
            modifiers.values.filter { it.operation == AttributeModifier.Operation.MULTIPLY_SCALAR_1 }.forEach { v *= 1 + it.amount }
            return v.coerceIn(attribute.min, attribute.max)
        }

    fun removeModifier(key: Key) {
        modifiers.remove(key)
    }

    fun addTransientModifier(modifier: AttributeModifier) {
        require(modifiers.putIfAbsent(modifier.key, modifier) == null) { "modifier ${modifier.key} already applied" }
    }
}
