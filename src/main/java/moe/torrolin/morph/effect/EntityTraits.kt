/*
 * Parses a UTF-8, tab-separated stream into an immutable lookup from type key to Traits. It is
 * read once through load and then queried with get.
 */
package moe.torrolin.morph.effect

import java.io.InputStream

/**
 * エンティティ種別ごとのトレイト表。
 * 各行はタブ区切りで `キー` と数値 3 つ。空行と `#` で始まる行は読み飛ばす。
 */
class EntityTraits private constructor(
    private val traits: Map<String, Traits>,
) {

    operator fun get(typeKey: String): Traits? = traits[typeKey]

    val size: Int get() = traits.size

    companion object {
        fun load(input: InputStream): EntityTraits {
            val traits = input.bufferedReader(Charsets.UTF_8).useLines { lines ->
                lines
                    .filter { it.isNotBlank() && !it.startsWith("#") }
                    .associate { line ->
                        val cols = line.split('\t')
                        // A line with fewer than four columns or a non-numeric value throws. When
                        // a key repeats, associate keeps the last line's values.
                        cols[0] to Traits(cols[1].toDouble(), cols[2].toDouble(), cols[3].toDouble())
                    }
            }
            return EntityTraits(traits)
        }
    }
}
