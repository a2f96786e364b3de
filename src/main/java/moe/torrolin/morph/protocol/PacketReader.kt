/*
 * Reads a byte array with a sequential cursor. Every read advances pos and checks bounds, so
 * malformed data raises ProtocolException instead of an index error. Strings, lists and maps carry
 * a varInt prefix that is checked against the caller's maximum and against the bytes that remain.
 */
package moe.torrolin.morph.protocol

/**
 * 包体读取器，按 [PacketWriter] 的写入顺序读取字段；
 * 数据越界或非法时抛出 [ProtocolException]。
 */
class PacketReader(private val data: ByteArray) {
    private var pos = 0

    val remaining: Int get() = data.size - pos

    fun byte(): Int {
        if (pos >= data.size) throw ProtocolException("意外的数据结尾")
        // Masking yields an unsigned value, so the byte -1 becomes 255.
        return (data[pos++].toInt() and 0xFF)
    }

    fun bool(): Boolean = when (val b = byte()) {
        0 -> false
        1 -> true
        else -> throw ProtocolException("非法布尔值 $b")
    }

    fun varInt(): Int {
        var result = 0
        var shift = 0
        while (true) {
            val b = byte()
            // Each byte adds 7 bits, least significant group first. Example: 0xAC 0x02 gives 44 |
            // (2 shl 7) = 300.
            result = result or ((b and 0x7F) shl shift)
            if ((b and 0x80) == 0) return result
            shift += 7
            // At most five bytes are read. Bits in the fifth byte can set the sign bit, which is
            // why length rejects negative values.
            if (shift >= 35) throw ProtocolException("VarInt 过长")
        }
    }

    private fun length(max: Int): Int {
        val len = varInt()
        // Every element takes at least one byte, so any count above remaining cannot be valid.
        // Rejecting it early also keeps huge counts from allocating.
        if (len < 0 || len > max || len > remaining) throw ProtocolException("非法长度 $len")
        return len
    }

    fun string(maxBytes: Int = 32767): String {
        val len = length(maxBytes)
        // Malformed UTF-8 is replaced with U+FFFD instead of raising an error.
        return String(data, pos, len, Charsets.UTF_8).also { pos += len }
    }

    fun nullableString(): String? = if (bool()) string() else null

    fun stringList(maxSize: Int = 4096): List<String> = List(length(maxSize)) { string() }

    fun nullableStringMap(): Map<String, String>? = if (bool()) stringMap() else null

    fun stringMap(maxSize: Int = 256): Map<String, String> {
        val size = length(maxSize)
        return buildMap(size) {
            // The key is read before its value, and a duplicate key keeps the later value.
            repeat(size) { put(string(), string()) }
        }
    }
}
