// Stand-in for Mojang Brigadier (the real library is not served here).
// Covers Command, StringReader and a small CommandDispatcher that runs typed commands through the tree
// and completes partly typed ones.
package com.mojang.brigadier

import com.mojang.brigadier.builder.LiteralArgumentBuilder
import com.mojang.brigadier.context.CommandContext
import com.mojang.brigadier.exceptions.CommandSyntaxException
import com.mojang.brigadier.suggestion.Suggestions
import com.mojang.brigadier.suggestion.SuggestionsBuilder
import com.mojang.brigadier.tree.ArgumentCommandNode
import com.mojang.brigadier.tree.CommandNode
import com.mojang.brigadier.tree.LiteralCommandNode
import com.mojang.brigadier.tree.RootCommandNode
import java.util.concurrent.CompletableFuture

fun interface Command<S> {
    @Throws(CommandSyntaxException::class)
    fun run(context: CommandContext<S>): Int

    companion object {
        const val SINGLE_SUCCESS = 1
    }
}

class StringReader(val string: String) {
    var cursor = 0

    val remaining: String get() = string.substring(cursor)

    fun canRead(): Boolean = cursor < string.length
    fun peek(): Char = string[cursor]
    fun skip() { cursor++ }
    fun skipWhitespace() { while (canRead() && peek().isWhitespace()) skip() }

    /** Reads up to the next space (or the end of the input). */
    fun readUnquotedString(): String {
        // Reads any characters up to a space, unlike Brigadier, which stops at the first character
        // other than 0-9, A-Z, a-z, _, -, . or +.
        val start = cursor
        while (canRead() && peek() != ' ') skip()
        return string.substring(start, cursor)
    }
}

class CommandDispatcher<S> {
    val root = RootCommandNode<S>()

    fun register(command: LiteralArgumentBuilder<S>): LiteralCommandNode<S> =
        command.build().also(root::addChild)

    /** Runs [input] (no leading slash) as [source]; words are separated by single spaces. */
    @Throws(CommandSyntaxException::class)
    fun execute(input: String, source: S): Int {
        val reader = StringReader(input)
        val arguments = LinkedHashMap<String, Any?>()
        var node: CommandNode<S> = root
        while (true) {
            node = step(node, reader, source, arguments)
            if (!reader.canRead()) break
            if (reader.peek() != ' ') throw unknown()
            reader.skip()
        }
        val command = node.command ?: throw unknown()
        return command.run(CommandContext(source, input, arguments))
    }

    /**
     * Completes [input] as [source]: follows the complete words (each followed by a space) through
     * the tree as [execute] does, then offers for the last, partial word the usable literals that
     * start with it and what each argument's suggestion provider gives, in that order.
     */
    fun getCompletionSuggestions(input: String, source: S): CompletableFuture<Suggestions> {
        val reader = StringReader(input)
        val arguments = LinkedHashMap<String, Any?>()
        var node: CommandNode<S> = root
        while (true) {
            val start = reader.cursor
            val next = try { step(node, reader, source, arguments) } catch (e: CommandSyntaxException) { null }
            if (next == null || !reader.canRead()) { reader.cursor = start; break }
            reader.skip()
            node = next
        }
        val context = CommandContext(source, input, arguments)
        val result = mutableListOf<String>()
        for (child in node.children.filter { it.canUse(source) }) {
            val builder = SuggestionsBuilder(input, reader.cursor)
            if (child is LiteralCommandNode) {
                if (child.literal.lowercase().startsWith(builder.remainingLowerCase)) result += child.literal
            } else if (child is ArgumentCommandNode<S, *>) {
                child.customSuggestions?.getSuggestions(context, builder)?.join()?.let { result += it.list }
            }
        }
        // Suggestions keep tree order and duplicates here, while Brigadier's merged suggestions
        // are deduplicated, sorted and each carry a text range.
        return CompletableFuture.completedFuture(Suggestions(result))
    }

    /** Picks the child of [node] matching the input at the cursor; literals first, then arguments. */
    private fun step(node: CommandNode<S>, reader: StringReader, source: S, arguments: MutableMap<String, Any?>): CommandNode<S> {
        if (!reader.canRead()) throw unknown()
        val children = node.children.filter { it.canUse(source) }
        val start = reader.cursor
        for (child in children) {
            if (child !is LiteralCommandNode) continue
            val word = reader.readUnquotedString()
            if (word == child.literal) return child
            reader.cursor = start
        }
        var failure: CommandSyntaxException? = null
        for (child in children) {
            if (child !is ArgumentCommandNode<S, *>) continue
            try {
                val value = child.type.parse(reader)
                if (reader.canRead() && reader.peek() != ' ')
                    throw CommandSyntaxException("Expected whitespace to end one argument")
                arguments[child.name] = value
                return child
            } catch (e: CommandSyntaxException) {
                reader.cursor = start
                if (failure == null) failure = e
            }
        }
        throw failure ?: unknown()
    }

    private fun unknown() = CommandSyntaxException("Unknown or incomplete command")
}
