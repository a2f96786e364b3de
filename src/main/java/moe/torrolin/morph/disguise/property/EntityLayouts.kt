package moe.torrolin.morph.disguise.property

import java.io.InputStream

/**
 * The per-entity serializer-index layout table. Each row is
 * `type_id<TAB>field0<TAB>field1<...>`; a field token is the FQ reflection
 * field name, optionally `field:id` (id is dropped). A token's ordinal is its
 * metadata serializer index. Blank lines and lines starting with `#` are skipped.
 */
class EntityLayouts private constructor(private val layouts: Map<String, List<String>>) {

    /**
     * Number of distinct type ids that were loaded.
     */
    val size: Int get() = layouts.size

    /**
     * Null for an unknown type; a row with only a type id gives 0.
     */
    fun fieldCount(typeKey: String): Int? = layouts[typeKey]?.size

    /** Serializer index of FQ [field] for [typeKey], or null if absent. */
    fun indexOf(typeKey: String, field: String): Int? =
        layouts[typeKey]?.indexOf(field)?.takeIf { it >= 0 }

    companion object {
        /**
         * Reads the stream to the end and closes it. A repeated type id keeps only its last row.
         */
        fun load(input: InputStream): EntityLayouts {
            val map = input.bufferedReader().useLines { seq ->
                seq.filter { it.isNotBlank() && !it.startsWith("#") }
                    .associate { line ->
                        val cols = line.split('\t')
                        // Field tokens are "FQ_FIELD_NAME:id"; only the FQ name
                        // matters, the trailing id is dropped here.
                        cols[0] to cols.drop(1).map { it.substringBefore(':') }
                    }
            }
            return EntityLayouts(map)
        }
    }
}
