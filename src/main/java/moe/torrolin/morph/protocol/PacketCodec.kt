/*
 * Frames each sealed Packet subtype as a one-byte ID followed by the fields its own write method
 * emits. C2S and S2C IDs overlap because both start at 0x00, so the caller must pick decodeC2S or
 * decodeS2C by direction. Both go through decode, which enforces the size cap, reads the ID byte
 * and rejects leftover bytes. Each decode branch must therefore read fields in exactly the order
 * the packet writes them.
 */
package moe.torrolin.morph.protocol

/** 包注册表：1 字节包 ID + 顺序字段。 */
object PacketCodec {

    private const val ID_C2S_HELLO = 0x00
    private const val ID_C2S_MORPH = 0x01
    private const val ID_C2S_UNMORPH = 0x02
    private const val ID_C2S_PLAY_ACTION = 0x03
    private const val ID_C2S_PREVIEW = 0x04
    private const val ID_C2S_REQUEST_SKINS = 0x05

    private const val ID_S2C_HELLO = 0x00
    private const val ID_S2C_UNLOCKED_SYNC = 0x01
    private const val ID_S2C_SELF_DISGUISE = 0x02
    private const val ID_S2C_PREVIEW = 0x03
    private const val ID_S2C_SKIN = 0x04

    fun encode(packet: Packet): ByteArray {
        // Because this when is an exhaustive expression over a sealed type, adding a Packet
        // subtype without a branch here fails to compile.
        val id = when (packet) {
            is C2SHello -> ID_C2S_HELLO
            is C2SMorph -> ID_C2S_MORPH
            // C2SUnmorph is matched by equality instead of with is, since it is used as a single
            // object value (see decodeC2S).
            C2SUnmorph -> ID_C2S_UNMORPH
            is C2SPlayAction -> ID_C2S_PLAY_ACTION
            is C2SPreview -> ID_C2S_PREVIEW
            is C2SRequestSkins -> ID_C2S_REQUEST_SKINS
            is S2CHello -> ID_S2C_HELLO
            is S2CUnlockedSync -> ID_S2C_UNLOCKED_SYNC
            is S2CSelfDisguise -> ID_S2C_SELF_DISGUISE
            is S2CPreview -> ID_S2C_PREVIEW
            is S2CSkin -> ID_S2C_SKIN
        }
        val writer = PacketWriter().byte(id)
        packet.write(writer)
        val out = writer.toByteArray()
        // 单包上限 1 MiB
        if (out.size > Protocol.MAX_PACKET_BYTES) throw ProtocolException("包过大：${out.size} 字节")
        return out
    }

    fun decodeC2S(data: ByteArray): C2SPacket = decode(data) { id, r ->
        when (id) {
            // String limits are UTF-8 byte counts, not character counts.
            ID_C2S_HELLO -> C2SHello(r.varInt(), r.string(64))
            ID_C2S_MORPH -> C2SMorph(r.string(256), r.nullableStringMap())
            ID_C2S_UNMORPH -> C2SUnmorph
            ID_C2S_PLAY_ACTION -> C2SPlayAction(r.string(64))
            ID_C2S_PREVIEW -> C2SPreview(r.varInt(), r.string(256), r.nullableStringMap())
            ID_C2S_REQUEST_SKINS -> C2SRequestSkins(r.stringList(64))
            else -> throw ProtocolException("未知的 C2S 包 ID $id")
        }
    }

    fun decodeS2C(data: ByteArray): S2CPacket = decode(data) { id, r ->
        when (id) {
            ID_S2C_HELLO -> S2CHello(r.varInt(), r.bool(), r.string(64))
            ID_S2C_UNLOCKED_SYNC -> S2CUnlockedSync(r.bool(), r.stringList(), r.stringList())
            ID_S2C_SELF_DISGUISE -> S2CSelfDisguise(
                r.nullableString(), r.nullableString(), r.stringMap(), r.stringList(), r.varInt(),
            )
            ID_S2C_PREVIEW -> S2CPreview(
                r.varInt(), r.string(256), r.varInt(), r.stringMap(),
                List(r.varInt().also { if (it > 64) throw ProtocolException("属性过多：$it") }) { PropertySpec.read(r) },
                r.stringList(), r.skin(),
            )
            ID_S2C_SKIN -> S2CSkin(r.string(64), r.skin())
            else -> throw ProtocolException("未知的 S2C 包 ID $id")
        }
    }

    private inline fun <T> decode(data: ByteArray, read: (Int, PacketReader) -> T): T {
        if (data.size > Protocol.MAX_PACKET_BYTES) throw ProtocolException("包过大：${data.size} 字节")
        val reader = PacketReader(data)
        // The ID byte is read before the lambda runs, so id is in the range 0..255.
        val packet = read(reader.byte(), reader)
        // Leftover bytes signal that the reader and writer field orders disagree, so the packet is
        // rejected.
        if (reader.remaining != 0) throw ProtocolException("包末尾有 ${reader.remaining} 字节多余数据")
        return packet
    }
}
