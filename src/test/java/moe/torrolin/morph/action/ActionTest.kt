/*
 * Checks ActionDefs' lookups directly, then runs actions on a live server, reading the metadata
 * bob sees for alice's entity and the sounds, with ambient sounds switched off by config.
 */
package moe.torrolin.morph.action

import java.io.File

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

import moe.torrolin.morph.host
import moe.torrolin.morph.run

import org.junit.jupiter.api.io.TempDir

/** ActionDefs' lookups and ActionManager's runs: persistent actions, stop steps, moving, interrupts. */
class ActionTest {

    @TempDir
    lateinit var dir: File

    /**
     * Cuts a metadata line down to its entries; other lines pass whole and lose any ' at'
     * position, so sounds read as 'sound <key>'.
     */
    private fun List<String>.shown() = map { it.substringAfter("packet: ENTITY_METADATA id=1 ").substringBefore(" at ") }

    @Test
    fun `names offer stop only beside a persistent action, and find ignores case`() {
        // Shulker actions aren't persistent, so no stop is offered; the pufferfish's inflate is
        // persistent, so stop follows it.
        assertEquals(listOf("peek", "open"), ActionDefs.names("minecraft:shulker"))
        assertEquals(listOf("inflate", "stop"), ActionDefs.names("minecraft:pufferfish"))
        assertEquals("inflate", ActionDefs.find("minecraft:pufferfish", "INFLATE")?.name)
        // stop is only a listed name; find gives no action for it.
        assertNull(ActionDefs.find("minecraft:pufferfish", "stop"))
        assertEquals(emptyList(), ActionDefs.names("minecraft:cow"))
    }

    @Test
    fun `a persistent action stays until stop runs its stop steps`() =
        host(dir, "join alice op", "join bob", "alice /ym morph minecraft:armadillo", config = "ambient-sound-frequency: 0") {
            assertEquals(listOf("alice chat: 没有正在进行的动作。"), run("alice /ym action stop"))
            assertEquals(listOf("alice chat: 未知动作：sit"), run("alice /ym action sit"))
            assertEquals(listOf("[17=ROLLING]", "sound minecraft:entity.armadillo.roll"), run("alice /ym action roll").shown())
            // Ten ticks after the roll, the state moves on without any command.
            assertEquals(listOf("[17=SCARED]", "sound minecraft:entity.armadillo.land"), run("wait 10").shown())
            assertEquals(listOf("[17=UNROLLING]", "sound minecraft:entity.armadillo.unroll_start"), run("alice /ym action stop").shown())
            // a second stop while stopping does not start the stop steps again
            assertEquals(emptyList(), run("alice /ym action stop", "wait 29"))
            // The stop steps end 30 ticks after stop, with the idle state last.
            assertEquals(listOf("sound minecraft:entity.armadillo.unroll_finish", "[17=IDLE]"), run("wait 1").shown())
            assertEquals(listOf("alice chat: 没有正在进行的动作。"), run("alice /ym action stop"))
        }

    @Test
    fun `moving stops only resting actions, and only beyond a hundredth of a block`() =
        host(dir, "join alice op", "join bob", "alice /ym morph minecraft:pufferfish", config = "ambient-sound-frequency: 0") {
            run("alice /ym action inflate", "wait 5")
            // Inflate survives the move; the sit survives a move of 0.005 blocks and stops at
            // 0.02.
            assertEquals(emptyList(), run("alice move 5 64 5"))
            run("alice /ym morph minecraft:cat", "alice /ym action sit")
            assertEquals(emptyList(), run("alice move 5.005 64 5"))
            assertEquals(listOf("[17=0]"), run("alice move 5.02 64 5").shown())
            // a new action drops the running one without its stop steps
            run("alice /ym action lie")
            // The running lie is cleared first, then the sit is shown.
            assertEquals(listOf("[20=false]", "[17=1]"), run("alice /ym action sit").shown())
        }
}
