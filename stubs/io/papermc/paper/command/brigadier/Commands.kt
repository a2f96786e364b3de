// Stand-in for Paper's Brigadier command API (io.papermc.paper.command.brigadier, not served
// here): the command source and the registrar that puts a plug-in's tree, with its aliases, into
// the server's dispatcher.
package io.papermc.paper.command.brigadier

import com.mojang.brigadier.CommandDispatcher
import com.mojang.brigadier.arguments.ArgumentType
import com.mojang.brigadier.builder.LiteralArgumentBuilder
import com.mojang.brigadier.builder.RequiredArgumentBuilder
import com.mojang.brigadier.tree.LiteralCommandNode
import org.bukkit.command.CommandSender
import org.bukkit.entity.Entity

class CommandSourceStack(val sender: CommandSender, val executor: Entity?)

class Commands(private val dispatcher: CommandDispatcher<CommandSourceStack>) {

    fun register(node: LiteralCommandNode<CommandSourceStack>, description: String?, aliases: Collection<String>): Set<String> {
        // Only the bare label and the aliases are added here, while Paper also registers each one
        // under the plug-in's namespace, as in name:label.
        dispatcher.root.addChild(node)
        for (alias in aliases) {
            dispatcher.root.addChild(LiteralCommandNode(alias, node.command, node.requirement).also { a -> node.children.forEach(a::addChild) })
        }
        return setOf(node.literal) + aliases
    }

    companion object {
        @JvmStatic
        fun literal(literal: String): LiteralArgumentBuilder<CommandSourceStack> = LiteralArgumentBuilder.literal(literal)

        @JvmStatic
        fun <T> argument(name: String, argumentType: ArgumentType<T>): RequiredArgumentBuilder<CommandSourceStack, T> =
            RequiredArgumentBuilder.argument(name, argumentType)
    }
}
