/*
 * Appends values to an in-memory byte buffer in call order. Each writer method returns the writer,
 * so writes can be chained, and toByteArray copies out the result.
 */
package moe.torrolin.morph.protocol

import java.io.ByteArrayOutputStream

/** Little byte-buffer writer matching [PacketReader]. Wraps the output in a ByteArrayOutputStream. */
class PacketWriter {
    private val out = ByteArrayOutputStream()

    fun byte(value: Int) = apply { out.write(value and 0xFF) }
    fun bool(value: Boolean) = byte(if (value) 1 else 0)

    /**
     * Emits 7 bits per byte, low bits first, and sets 0x80 while more bits remain. Because ushr
     * shifts in zeros, a negative value always ends after five bytes. Example: 300 writes 0xAC,
     * then 0x02.
     */
    fun varInt(value: Int) = apply {
        var v = value
        while ((v and 0x7F.inv()) != 0) {
            out.write((v and 0x7F) or 0x80)
            v = v ushr 7
        }
        out.write(v)
    }

    /**
     * The length prefix counts UTF-8 bytes, not characters.
     */
    fun string(value: String) = apply {
        val bytes = value.toByteArray(Charsets.UTF_8)
        varInt(bytes.size)
        out.write(bytes)
    }

    fun nullableString(value: String?) = apply {
        bool(value != null)
        if (value != null) string(value)
    }

    fun stringList(values: Collection<String>) = apply {
        varInt(values.size)
        values.forEach { string(it) }
    }

    fun nullableStringMap(values: Map<String, String>?) = apply {
        bool(values != null)
        if (values != null) stringMap(values)
    }

    fun stringMap(values: Map<String, String>) = apply {
        varInt(values.size)
        values.forEach { (k, v) ->
            string(k)
            string(v)
        }
    }

    fun toByteArray(): ByteArray = out.toByteArray()
}
