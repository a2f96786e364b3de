/*
 * Sends packets as a client-mod user would, encoding them with PacketCodec as hex and decoding
 * what comes back on yuimorph:main, while chat and entity packets stay in a separate list for
 * checks. Covers the handshake, refusals, morph and action packets, skin requests and previews.
 */
package moe.torrolin.morph

import java.io.File

import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertTrue

import moe.torrolin.morph.protocol.C2SHello
import moe.torrolin.morph.protocol.C2SMorph
import moe.torrolin.morph.protocol.C2SPlayAction
import moe.torrolin.morph.protocol.C2SPreview
import moe.torrolin.morph.protocol.C2SRequestSkins
import moe.torrolin.morph.protocol.C2SUnmorph
import moe.torrolin.morph.protocol.Packet
import moe.torrolin.morph.protocol.PacketCodec
import moe.torrolin.morph.protocol.PropertySpec
import moe.torrolin.morph.protocol.S2CHello
import moe.torrolin.morph.protocol.S2CPacket
import moe.torrolin.morph.protocol.S2CPreview
import moe.torrolin.morph.protocol.S2CSelfDisguise
import moe.torrolin.morph.protocol.S2CSkin
import moe.torrolin.morph.protocol.S2CUnlockedSync
import moe.torrolin.morph.protocol.SkinTexture

import org.junit.jupiter.api.io.TempDir

import standin.StandIn

/** Job 20: the client mod channel, through ClientBridge as the plugin registers it. */
class ClientBridgeTest {

    @TempDir
    lateinit var dir: File

    /** Sends [packet] from alice's client; gives what the server answered on the channel, decoded, and the rest. */
    private fun StandIn.send(packet: Packet, name: String = "alice"): Pair<List<S2CPacket>, List<String>> =
        run("$name send " + PacketCodec.encode(packet).joinToString("") { "%02x".format(it) })
            .partition { it.startsWith("$name plugin-message yuimorph:main ") }
            .let { (sent, rest) -> sent.map { PacketCodec.decodeS2C(it.substringAfterLast(' ').chunked(2).map { h -> h.toInt(16).toByte() }.toByteArray()) } to rest }

    @Test
    fun `the handshake syncs unlocks and the self disguise with its proxy`() = host(dir, "join alice", "join bob op") {
        run("console /ym admin grant alice minecraft:fox", "alice /ym morph minecraft:fox")
        // alice is already a fox when she says hello, so the answers come as hello, then unlocks,
        // then the current disguise.
        val (answer, rest) = send(C2SHello(2, "1.0"))
        assertEquals(S2CHello(2, true, "1.0.0"), answer[0])
        assertEquals(S2CUnlockedSync(true, listOf("minecraft:fox"), emptyList()), answer[1])
        // The self disguise carries the fox's actions, with stop last, and the proxy id used by
        // the SPAWN_ENTITY and ENTITY_EQUIPMENT packets sent to alice herself.
        assertEquals(S2CSelfDisguise("minecraft:fox", null, emptyMap(), listOf("sit", "sleep", "stop"), 1_000_000_000), answer[2])
        assertTrue(rest.any { it.startsWith("alice packet: SPAWN_ENTITY id=1000000000 ") && "type=minecraft:fox" in it })
        assertContains(rest.map { it.substringBefore(" [") }, "alice packet: ENTITY_EQUIPMENT id=1000000000")
        // Within 20 ticks of alice wearing a zombie head, the proxy's equipment is sent again with
        // the head as a helmet.
        run("wait 20", "alice equip HEAD ZOMBIE_HEAD")
        assertTrue(run("wait 20").single { "ENTITY_EQUIPMENT" in it }.endsWith("HELMET=minecraft:zombie_head x1]"))
        // Unmorph answers with the empty self disguise.
        assertEquals(listOf(S2CSelfDisguise.NONE), send(C2SUnmorph).first)
    }

    @Test
    fun `an old protocol or a disabled client mod is refused and gets nothing more`() =
        host(dir, "join alice op", config = "client-mod:\n  enabled: false") {
            assertEquals(listOf(S2CHello(2, false, "1.0.0")), send(C2SHello(2, "1.0")).first)
            File(dir, "plugins/YuiMorph/config.yml").writeText("")
            run("console /ym admin reload")
            assertEquals(listOf(S2CHello(2, false, "1.0.0")), send(C2SHello(1, "0.9")).first)
            // A refused client's morph packet does nothing.
            assertTrue(send(C2SMorph("minecraft:fox", null)).second.none { "你已伪装" in it })
        }

    @Test
    fun `morph, action and unmorph packets act and undecodable bytes are ignored`() = host(dir, "join alice op", "join bob") {
        send(C2SHello(2, "1.0"))
        // The unknown colour and the invalid baby value are dropped, leaving only variant.
        val (sync, morph) = send(C2SMorph("minecraft:fox", mapOf("variant" to "snow", "colour" to "red", "baby" to "maybe")))
        assertEquals(mapOf("variant" to "snow"), (sync.single() as S2CSelfDisguise).properties)
        assertContains(morph, "alice chat: 你已伪装成 entity.minecraft.fox。")
        // The action packet reaches bob as fox metadata, the same as the sit command does.
        assertContains(send(C2SPlayAction("sit")).second, "bob packet: ENTITY_METADATA id=1 [18=1]")
        assertContains(send(C2SUnmorph).second, "alice chat: 你已解除伪装。")
        // Bytes that don't decode to a known packet produce no output at all.
        assertTrue(run("alice send 0002", "alice send 02ff", "alice send 63").isEmpty())
    }

    @Test
    fun `skin requests and previews are answered`() = host(dir, "join alice op", "join bob textures=BOBSKIN") {
        send(C2SHello(2, "1.0"))
        assertEquals(
            listOf(S2CSkin("bob", SkinTexture("BOBSKIN", null)), S2CSkin("nobody", null)),
            send(C2SRequestSkins(listOf("bob", "nobody", "bad name!", "bob"))).first,
        )
        val (preview, metadata) = send(C2SPreview(7, "player:bob", mapOf("skin" to "bob")))
        assertEquals(
            S2CPreview(7, "player:bob", -2, mapOf("skin" to "bob"), listOf(PropertySpec("skin", null, 16)), listOf("lay", "crawl", "stop"), SkinTexture("BOBSKIN", null)),
            preview.single(),
        )
        // The skin preview reaches only alice, as metadata on the preview entity -2.
        assertEquals(listOf("alice packet: ENTITY_METADATA id=-2 [16=127]"), metadata)
        val sheep = send(C2SPreview(8, "minecraft:sheep", mapOf("color" to "red"))).first.single() as S2CPreview
        // The sheep's property specs come in this order, and the given color is kept.
        assertEquals(listOf("name", "baby", "color", "sheared"), sheep.specs.map { it.name })
        assertEquals(mapOf("color" to "red"), sheep.properties)
    }
}
