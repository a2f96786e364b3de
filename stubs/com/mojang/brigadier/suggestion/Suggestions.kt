// Stand-in for Mojang Brigadier (the real library is not served here).
// Covers SuggestionProvider, SuggestionsBuilder and Suggestions (plain strings).
package com.mojang.brigadier.suggestion

import com.mojang.brigadier.context.CommandContext
import com.mojang.brigadier.exceptions.CommandSyntaxException
import java.util.Locale
import java.util.concurrent.CompletableFuture

fun interface SuggestionProvider<S> {
    @Throws(CommandSyntaxException::class)
    fun getSuggestions(context: CommandContext<S>, builder: SuggestionsBuilder): CompletableFuture<Suggestions>
}

class Suggestions(val list: List<String>)

class SuggestionsBuilder(val input: String, val start: Int) {
    private val result = mutableListOf<String>()
    val remaining: String = input.substring(start)
    val remainingLowerCase: String = remaining.lowercase(Locale.ROOT)

    fun suggest(text: String) = also { if (text != remaining) result += text }
    /**
     * Keeps insertion order and duplicates, unlike Brigadier, which drops duplicates and sorts
     * case-insensitively.
     */
    fun build() = Suggestions(result.toList())
    fun buildFuture(): CompletableFuture<Suggestions> = CompletableFuture.completedFuture(build())
}
