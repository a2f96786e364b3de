/*
 * Round-trips every C2S and S2C packet through PacketCodec.encode and the matching decoder, checks
 * the size limits exactly at their edge, and feeds in malformed byte arrays that decodeC2S must
 * refuse with ProtocolException.
 */
package moe.torrolin.morph.protocol

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith

class PacketCodecTest {

    /**
     * Encoding then decoding must give back an equal packet, so every field and null survives.
     */
    private fun c2s(p: Packet) = PacketCodec.decodeC2S(PacketCodec.encode(p))
    private fun s2c(p: Packet) = PacketCodec.decodeS2C(PacketCodec.encode(p))

    private fun bad(vararg bytes: Int) =
        assertFailsWith<ProtocolException> { PacketCodec.decodeC2S(ByteArray(bytes.size) { bytes[it].toByte() }) }

    @Test
    fun `every C2S packet round-trips`() {
        // The list covers a multi-byte character, a null property map, a map and a name list.
        listOf(
            C2SHello(Protocol.VERSION, "1.0.0-β"),
            C2SMorph("minecraft:sheep", null),
            C2SUnmorph,
            C2SPlayAction("eat_grass"),
            C2SPreview(300, "player:Notch", mapOf("skin" to "jeb_", "color" to "red")),
            C2SRequestSkins(listOf("Notch", "jeb_")),
        ).forEach { assertEquals(it, c2s(it)) }
    }

    @Test
    fun `every S2C packet round-trips`() {
        val skin = SkinTexture("e3RleHR1cmVzfQ==", "c2ln")
        // Covers both flags, an empty self disguise, Int.MIN_VALUE, null values and a null
        // signature.
        listOf(
            S2CHello(Protocol.VERSION, true, "1.0"),
            S2CUnlockedSync(false, listOf("minecraft:cow"), listOf("minecraft:pig")),
            S2CSelfDisguise.NONE,
            S2CSelfDisguise("player:Notch", "Notch", mapOf("skin" to "jeb_"), listOf("wave"), Int.MIN_VALUE),
            S2CPreview(
                7, "minecraft:sheep", -2, mapOf("color" to "red"),
                listOf(PropertySpec("color", listOf("red", "blue"), 16), PropertySpec("name", null, 32)),
                listOf("eat_grass"), null,
            ),
            S2CSkin("Notch", skin),
            S2CSkin("nobody", SkinTexture("dg==", null)),
        ).forEach { assertEquals(it, s2c(it)) }
    }

    @Test
    fun `limits are enforced at their boundary`() {
        // A 64-character version decodes and 65 fails; 65 names, too many map entries, 65 specs
        // and a 65-character spec name all fail too.
        val atLimit = C2SHello(2, "v".repeat(64))
        assertEquals(atLimit, c2s(atLimit))
        assertFailsWith<ProtocolException> { c2s(C2SHello(2, "v".repeat(65))) }
        assertFailsWith<ProtocolException> { c2s(C2SRequestSkins(List(65) { "n$it" })) }
        // 0..256 makes 257 entries.
        assertFailsWith<ProtocolException> { c2s(C2SMorph("minecraft:sheep", (0..256).associate { "k$it" to "v" })) }
        val spec = PropertySpec("p", null, 1)
        assertFailsWith<ProtocolException> { s2c(S2CPreview(1, "x", 0, emptyMap(), List(65) { spec }, emptyList(), null)) }
        assertFailsWith<ProtocolException> {
            s2c(S2CPreview(1, "x", 0, emptyMap(), listOf(spec.copy(name = "p".repeat(65))), emptyList(), null))
        }
        // 编码端拒绝超过 1 MiB 的包
        assertFailsWith<ProtocolException> { PacketCodec.encode(S2CUnlockedSync(true, listOf("x".repeat(1 shl 20)), emptyList())) }
    }

    @Test
    fun `malformed bytes are rejected`() {
        // Each array must fail: trailing bytes, an unknown id and cut-off lengths are all errors.
        bad(0x02, 0x00) // trailing byte after C2SUnmorph
        bad(0x06) // unknown C2S id
        // A lone id byte with no body fails S2C decoding too.
        assertFailsWith<ProtocolException> { PacketCodec.decodeS2C(byteArrayOf(0x05)) }
        bad(0x01, 0x01, 'a'.code, 0x02, 0x00) // C2SMorph: presence byte 2, then an empty map
        // Six-byte VarInt; without the length cap this would decode as C2SHello(0, "").
        bad(0x00, 0x80, 0x80, 0x80, 0x80, 0x80, 0x00, 0x00)
        bad(0x03, 0x05, 'a'.code) // length 5, one byte left
    }
}
