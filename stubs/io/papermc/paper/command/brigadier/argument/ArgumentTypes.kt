// Stand-in for Paper's io.papermc.paper.command.brigadier.argument.ArgumentTypes (not served here):
// the player selector arguments.
package io.papermc.paper.command.brigadier.argument

import com.mojang.brigadier.StringReader
import com.mojang.brigadier.arguments.ArgumentType
import io.papermc.paper.command.brigadier.argument.resolvers.selector.PlayerSelectorArgumentResolver

object ArgumentTypes {
    /**
     * Reads one unquoted word; Paper parses full entity selectors instead.
     */
    private val selector = ArgumentType { reader: StringReader -> PlayerSelectorArgumentResolver(reader.readUnquotedString()) }

    @JvmStatic
    fun player(): ArgumentType<PlayerSelectorArgumentResolver> = selector

    @JvmStatic
    fun players(): ArgumentType<PlayerSelectorArgumentResolver> = selector
}
