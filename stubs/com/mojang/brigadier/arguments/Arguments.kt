// Stand-in for Mojang Brigadier (the real library is not served here).
// Covers ArgumentType and StringArgumentType (single word and greedy string).
package com.mojang.brigadier.arguments

import com.mojang.brigadier.StringReader
import com.mojang.brigadier.context.CommandContext
import com.mojang.brigadier.exceptions.CommandSyntaxException

fun interface ArgumentType<T> {
    @Throws(CommandSyntaxException::class)
    fun parse(reader: StringReader): T
}

class StringArgumentType private constructor(private val greedy: Boolean) : ArgumentType<String> {
    override fun parse(reader: StringReader): String {
        if (!greedy) return reader.readUnquotedString()
        return reader.remaining.also { reader.cursor = reader.string.length }
    }

    companion object {
        @JvmStatic fun word() = StringArgumentType(false)
        @JvmStatic fun greedyString() = StringArgumentType(true)
        @JvmStatic fun getString(context: CommandContext<*>, name: String): String =
            context.getArgument(name, String::class.java)
    }
}
