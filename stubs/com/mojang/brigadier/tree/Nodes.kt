// Stand-in for Mojang Brigadier (the real library is not served here).
// Covers CommandNode, RootCommandNode, LiteralCommandNode and ArgumentCommandNode.
package com.mojang.brigadier.tree

import com.mojang.brigadier.Command
import com.mojang.brigadier.arguments.ArgumentType
import com.mojang.brigadier.suggestion.SuggestionProvider
import java.util.function.Predicate

abstract class CommandNode<S>(val command: Command<S>?, val requirement: Predicate<S>) {
    private val childMap = LinkedHashMap<String, CommandNode<S>>()

    abstract val name: String
    val children: Collection<CommandNode<S>> get() = childMap.values

    fun canUse(source: S): Boolean = requirement.test(source)

    /** Adds [node]; a child of the same name already present takes over the new node's children. */
    fun addChild(node: CommandNode<S>) {
        // A duplicate name merges only the children here, while Brigadier's node also takes the
        // new node's command when it has one.
        val existing = childMap[node.name]
        if (existing == null) childMap[node.name] = node
        else node.children.forEach(existing::addChild)
    }
}

class RootCommandNode<S> : CommandNode<S>(null, Predicate { true }) {
    override val name = ""
}

class LiteralCommandNode<S>(val literal: String, command: Command<S>?, requirement: Predicate<S>) :
    CommandNode<S>(command, requirement) {
    override val name get() = literal
}

class ArgumentCommandNode<S, T>(
    override val name: String,
    val type: ArgumentType<T>,
    command: Command<S>?,
    requirement: Predicate<S>,
    val customSuggestions: SuggestionProvider<S>?,
) : CommandNode<S>(command, requirement)
