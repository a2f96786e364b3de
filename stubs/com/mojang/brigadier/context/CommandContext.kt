// Stand-in for Mojang Brigadier (the real library is not served here).
// Covers CommandContext: the source, the raw input and the parsed arguments by name.
package com.mojang.brigadier.context

class CommandContext<S>(val source: S, val input: String, private val arguments: Map<String, Any?>) {
    fun <V> getArgument(name: String, clazz: Class<V>): V {
        val value = arguments[name] ?: throw IllegalArgumentException("No such argument '$name' exists on this command")
        if (!(clazz as Class<*>).kotlin.javaObjectType.isInstance(value))
            throw IllegalArgumentException("Argument '$name' is ${value.javaClass.name}, not $clazz")
        @Suppress("UNCHECKED_CAST")
        return value as V
    }
}
