/*
 * Reads the 'targeted' verdicts and 'sound' lines the server prints, to check how a disguise
 * changes which mobs target a player and what it sounds like when hurt or killed.
 */
package moe.torrolin.morph

import java.io.File

import kotlin.test.Test
import kotlin.test.assertEquals

import org.junit.jupiter.api.io.TempDir

/** Jobs 18 and 19: mob targeting by AggroRules, and the disguise's hurt and death sounds. */
class AggroAndSoundsTest {

    @TempDir
    lateinit var dir: File

    @Test
    fun `mobs pick or skip a disguised player`() = host(dir, "join alice op") {
        // Returns the verdict after the colon, 'allowed' or 'cancelled', for one mob of that type.
        fun target(mob: String) = run("alice targeted minecraft:$mob").single().substringAfter(": ")
        assertEquals("allowed", target("creeper"))
        run("alice /ym morph minecraft:villager")
        assertEquals("allowed", target("zombie"))
        run("alice /ym morph minecraft:creeper")
        assertEquals(listOf("cancelled", "cancelled", "allowed"), listOf("zombie", "creeper", "cow").map(::target))
        run("alice /ym morph minecraft:armor_stand")
        assertEquals("cancelled", target("wither"))
        run("alice /ym morph player:bob")
        assertEquals("allowed", target("creeper"))
    }

    @Test
    fun `hurt and death play the disguise's sounds`() = host(dir, "join alice op", config = "ambient-sound-frequency: 0") {
        // Keeps each sound's key and its last word, the pitch.
        fun sounds(vararg lines: String) = run(*lines).filter { it.startsWith("sound ") }.map { it.split(' ').let { w -> "${w[1]} ${w.last()}" } }
        run("alice /ym morph minecraft:slime")
        assertEquals(listOf("minecraft:entity.slime.hurt_small pitch=1.0"), sounds("alice hurt 0"))
        // A second hurt five ticks later plays nothing; after five more ticks, a hurt sounds
        // again.
        assertEquals(emptyList(), sounds("wait 5", "alice hurt 0"))
        run("alice /ym morph minecraft:armor_stand")
        assertEquals(listOf("minecraft:entity.armor_stand.hit pitch=1.0"), sounds("wait 5", "alice hurt 0"))
        run("alice /ym morph minecraft:fox", "alice /ym property baby true")
        // With baby set to true, the death sound plays at pitch 1.5.
        assertEquals(listOf("minecraft:entity.fox.death pitch=1.5"), sounds("alice die"))
    }
}
