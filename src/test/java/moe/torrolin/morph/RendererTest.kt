/*
 * Checks the packets other players get when alice morphs, cut down to type and entity id, for
 * players already watching, for later joiners, and for player disguises that carry a looked-up
 * skin.
 */
package moe.torrolin.morph

import java.io.File

import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertTrue

import org.junit.jupiter.api.io.TempDir

/** What other players see: jobs 2 to 4 and 21, and the skins behind player disguises. */
class RendererTest {

    @TempDir
    lateinit var dir: File

    /**
     * Cuts the uuid and the metadata list off a packet line.
     */
    private fun List<String>.packets() = map { it.substringAfter("packet: ").substringBefore(" uuid=").substringBefore(" [") }

    @Test
    fun `a mob disguise replaces the player for viewers and for later joiners`() = host(dir, "join alice op", "join bob") {
        val morph = run("alice /ym morph minecraft:fox", "alice /ym property variant snow").filter { it.startsWith("bob packet") }
        // The morph and the property change each replace alice for bob: destroy, spawn, then
        // metadata.
        assertEquals(listOf("DESTROY_ENTITIES", "SPAWN_ENTITY id=1", "ENTITY_METADATA id=1").let { it + it }, morph.packets())
        assertContains(morph[1], "type=minecraft:fox")
        assertContains(morph.last(), "17=1]")
        // The server's own spawn of alice for carol becomes the fox; its metadata loses the player-only entries.
        val carol = run("join carol").filter { it.startsWith("carol packet") && "id=1 " in it }
        assertEquals(listOf("SPAWN_ENTITY id=1", "ENTITY_METADATA id=1", "ENTITY_METADATA id=1"), carol.packets())
        assertContains(carol[0], "type=minecraft:fox")
        assertEquals("carol packet: ENTITY_METADATA id=1 [0=0, 6=STANDING, 9=20.0]", carol[2])
        val back = run("alice /ym unmorph").filter { it.startsWith("carol packet") }
        // Unmorph respawns alice as a player under her own UUID, with her metadata sent again.
        assertContains(back[1], "uuid=${player("alice").uniqueId} type=minecraft:player")
        assertContains(back[2], "15=RIGHT, 16=127]")
    }

    @Test
    fun `a player disguise adds its profile with the looked-up skin and takes it away again`() =
        host(dir, "join alice op", "join bob textures=BOBSKIN") {
            val out = run("alice /ym morph player:BOB")
            // The lookup is announced first, and the disguise takes the profile's own case, bob.
            assertEquals("alice chat: 正在获取 BOB 的皮肤……", out.first())
            assertContains(out, "alice chat: 你已伪装成 bob。")
            val profile = out.single { it.startsWith("bob packet: PLAYER_INFO_UPDATE") }
            assertContains(profile, "[ADD_PLAYER] bob ")
            assertContains(profile, "textures=BOBSKIN")
            // The sixth word is the disguise profile's UUID, which the spawn and the later removal
            // reuse.
            val uuid = profile.split(' ')[5]
            assertTrue(out.any { it.startsWith("bob packet: SPAWN_ENTITY id=1 uuid=$uuid type=minecraft:player") })
            // A later joiner gets the same profile and skin.
            assertContains(run("join carol"), "carol packet: PLAYER_INFO_UPDATE [ADD_PLAYER] bob $uuid textures=BOBSKIN")
            assertContains(run("alice /ym unmorph"), "bob packet: PLAYER_INFO_REMOVE [$uuid]")
        }

    @Test
    fun `an unknown skin still disguises and the skin property looks it up again`() =
        host(dir, "join alice op", "join bob textures=BOBSKIN") {
            val out = run("alice /ym morph player:Nobody")
            // A failed lookup still disguises under the typed name, with no textures in the
            // profile.
            assertContains(out, "alice chat: 无法获取 Nobody 的皮肤，将不带皮肤伪装。")
            assertTrue(out.any { it.startsWith("bob packet: PLAYER_INFO_UPDATE [ADD_PLAYER] Nobody ") && it.endsWith("textures=-") })
            // Setting skin looks up bob's texture and resends the profile, still named Nobody.
            val skin = run("alice /ym property skin bob")
            assertTrue(skin.any { it.startsWith("bob packet: PLAYER_INFO_UPDATE [ADD_PLAYER] Nobody ") && it.endsWith("textures=BOBSKIN") })
            assertContains(skin, "alice chat: 属性 skin 已设为 bob。")
        }
}
