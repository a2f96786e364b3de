// Stand-in for Mojang Brigadier (the real library is not served here).
// Covers ArgumentBuilder, LiteralArgumentBuilder and RequiredArgumentBuilder.
package com.mojang.brigadier.builder

import com.mojang.brigadier.Command
import com.mojang.brigadier.arguments.ArgumentType
import com.mojang.brigadier.suggestion.SuggestionProvider
import com.mojang.brigadier.tree.ArgumentCommandNode
import com.mojang.brigadier.tree.CommandNode
import com.mojang.brigadier.tree.LiteralCommandNode
import java.util.function.Predicate

/**
 * There is no redirect, fork or forward here, unlike Brigadier's ArgumentBuilder.
 */
abstract class ArgumentBuilder<S, T : ArgumentBuilder<S, T>> {
    /** Child nodes, built when passed to [then]. */
    protected val arguments = mutableListOf<CommandNode<S>>()
    var command: Command<S>? = null
        private set
    var requirement: Predicate<S> = Predicate { true }
        private set

    protected abstract fun getThis(): T

    fun then(argument: ArgumentBuilder<S, *>): T = getThis().also { arguments += argument.build() }
    fun executes(command: Command<S>?): T = getThis().also { this.command = command }
    fun requires(requirement: Predicate<S>): T = getThis().also { this.requirement = requirement }

    abstract fun build(): CommandNode<S>

    protected fun <N : CommandNode<S>> withChildren(node: N): N = node.also { arguments.forEach(it::addChild) }
}

class LiteralArgumentBuilder<S> private constructor(val literal: String) :
    ArgumentBuilder<S, LiteralArgumentBuilder<S>>() {
    override fun getThis() = this
    override fun build(): LiteralCommandNode<S> = withChildren(LiteralCommandNode(literal, command, requirement))

    companion object {
        @JvmStatic fun <S> literal(name: String) = LiteralArgumentBuilder<S>(name)
    }
}

class RequiredArgumentBuilder<S, T> private constructor(val name: String, val type: ArgumentType<T>) :
    ArgumentBuilder<S, RequiredArgumentBuilder<S, T>>() {
    var suggestionsProvider: SuggestionProvider<S>? = null
        private set

    fun suggests(provider: SuggestionProvider<S>?) = also { suggestionsProvider = provider }
    override fun getThis() = this
    override fun build(): ArgumentCommandNode<S, T> =
        withChildren(ArgumentCommandNode(name, type, command, requirement, suggestionsProvider))

    companion object {
        @JvmStatic fun <S, T> argument(name: String, type: ArgumentType<T>) = RequiredArgumentBuilder<S, T>(name, type)
    }
}
