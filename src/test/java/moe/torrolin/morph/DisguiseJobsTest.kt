/*
 * Types player commands as a player would and checks chat, health and scale, packets, sounds and
 * menu lines in the output. Each test sets its own config, so options such as health-mode,
 * ambient-sound-frequency, disabled-worlds and banned or forced disguises apply to that test only;
 * ops morph freely, while others need an unlock.
 */
package moe.torrolin.morph

import java.io.File
import java.util.UUID

import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertTrue

import org.junit.jupiter.api.io.TempDir

/** Jobs 1 to 6, 8, 15 to 17 and 22, typed as players would type them. */
class DisguiseJobsTest {

    @TempDir
    lateinit var dir: File

    /**
     * The offline name-based UUID that names a player's data file.
     */
    private fun uuid(name: String) = UUID.nameUUIDFromBytes("OfflinePlayer:$name".toByteArray())

    @Test
    fun `bare command opens the menu for morphers and shows help to others`() = host(dir, "join alice op", "join bob") {
        // alice may morph and gets the menu; bob, without yuimorph.morph, gets help without the
        // morph or admin lines.
        assertContains(run("alice /ym"), "alice menu 伪装")
        run("bob perm yuimorph.morph false")
        val help = run("bob /ym")
        assertEquals("bob chat: YuiMorph 1.0.0 命令帮助", help.first())
        assertTrue(help.none { "/ym admin" in it || "/ym morph" in it })
        assertContains(run("console /ym help"), "console chat: /ym admin reload - 重新加载配置与文本")
    }

    @Test
    fun `morphing into a mob scales the player and plays its ambient sound`() =
        host(dir, "join alice op", "join bob", config = "ambient-sound-frequency: 6\nhealth-mode: capped") {
            val out = run("alice /ym morph minecraft:fox")
            assertContains(out, "alice chat: 你已伪装成 entity.minecraft.fox。")
            // fox: 0.7 high, 10 health; capped by the player's 20
            assertContains(out, "alice health=10.0 max_health=10.0 scale=${0.7 / 1.8}")
            // At least one fox ambient sound plays within 20 ticks at this frequency.
            assertTrue(run("wait 20").any { it.startsWith("sound minecraft:entity.fox.ambient") })
        }

    @Test
    fun `each refusal answers its own message`() =
        host(dir, "join alice op", "join bob", config = "disabled-worlds: [nether]\nbanned-disguises: [minecraft:cow]") {
            // Compares only the message, without the 'player chat: ' prefix.
            fun says(line: String, message: String) = assertContains(run(line).map { it.substringAfter("chat: ") }, message)
            says("alice /ym morph minecraft:nope", "无效的伪装：minecraft:nope")
            says("alice /ym morph minecraft:cow", "entity.minecraft.cow 已被禁用。")
            says("bob /ym morph minecraft:fox", "你还没有解锁 entity.minecraft.fox。")
            run("alice perm yuimorph.morph.as.fox false")
            says("alice /ym morph minecraft:fox", "你没有权限伪装成 entity.minecraft.fox。")
            // Two blocks at 0 65 0 and 0 66 0 leave too little room for an iron golem.
            run("block world 0 65 0", "block world 0 66 0")
            says("alice /ym morph minecraft:iron_golem", "这里空间不足，无法伪装成 entity.minecraft.iron_golem。")
            run("alice /ym morph minecraft:pig")
            says("alice /ym morph minecraft:pig", "你已经是 entity.minecraft.pig 了。")
            run("alice world nether")
            // After moving to the nether, which is listed in disabled-worlds, even the pig is
            // refused.
            says("alice /ym morph minecraft:pig", "这个世界不能伪装成 entity.minecraft.pig。")
        }

    @Test
    fun `forced disguise is put on at join and cannot be removed`() =
        host(dir, "join alice", config = "forced-disguise: minecraft:pig") {
            // The forced pig goes on during join, so its message is already among what alice has
            // received.
            assertContains(to("alice"), "chat: 你已伪装成 entity.minecraft.pig。")
            assertContains(run("alice /ym unmorph"), "alice chat: 你被强制伪装，不能更改。")
            assertContains(run("alice /ym morph minecraft:cow"), "alice chat: 你被强制伪装，不能更改。")
        }

    @Test
    fun `unmorph gives the player back`() = host(dir, "join alice op", "alice /ym morph minecraft:fox") {
        val out = run("alice /ym unmorph")
        assertContains(out, "alice chat: 你已解除伪装。")
        assertContains(out, "alice health=20.0 max_health=20.0 scale=1.0")
        assertContains(run("alice /ym unmorph"), "alice chat: 你当前没有伪装。")
    }

    @Test
    fun `properties list, set, reset and refuse`() = host(dir, "join alice op", "join bob", "alice /ym morph minecraft:fox") {
        // Properties list in a fixed order with their allowed values, with 默认 marking an unset
        // one.
        assertEquals(
            listOf("alice chat: entity.minecraft.fox 的属性：", "alice chat: name = 默认 (任意文本)",
                "alice chat: baby = 默认 (true / false)", "alice chat: variant = 默认 (red / snow)"),
            run("alice /ym property"),
        )
        // SNOW is accepted and stored as snow, and bob sees it at once as new fox metadata.
        val set = run("alice /ym property variant SNOW")
        assertTrue(set.any { it.startsWith("bob packet: ENTITY_METADATA id=1 ") && "17=1" in it })
        assertContains(set, "alice chat: 属性 variant 已设为 snow。")
        assertContains(run("alice /ym property variant purple"), "alice chat: 属性 variant 的值无效：purple")
        assertContains(run("alice /ym property colour red"), "alice chat: 未知属性：colour")
        // Taking away yuimorph.property.name blocks only the name property.
        run("alice perm yuimorph.property.name false")
        assertContains(run("alice /ym property name Foxy"), "alice chat: 你没有权限设置属性 name。")
        // A property given no value goes back to its default.
        assertContains(run("alice /ym property variant"), "alice chat: 属性 variant 已重置。")
        run("alice /ym property baby true")
    }.also {
        assertContains(File(dir, "plugins/YuiMorph/playerdata/${uuid("alice")}.json").readText(), "\"baby\": \"true\"")
    }

    @Test
    fun `actions play, wait, reset and stop on moving`() =
        host(dir, "join alice op", "join bob", "alice /ym morph minecraft:fox", config = "ambient-sound-frequency: 0") {
        assertEquals(listOf("alice chat: entity.minecraft.fox 的动作（点击播放）：", "alice chat: [坐下] [睡觉] [停止]"), run("alice /ym action"))
        assertContains(run("alice /ym action sit"), "bob packet: ENTITY_METADATA id=1 [18=1]")
        // Moving away ends the sit, and bob sees the metadata go back.
        assertContains(run("alice move 0.5 64 2"), "bob packet: ENTITY_METADATA id=1 [18=0]")
        run("alice /ym morph minecraft:shulker")
        val peek = run("alice /ym action peek")
        // peek opens with a sound, then closes by itself 40 ticks later: nothing happens at tick
        // 39, and the close and reset come at tick 40.
        assertEquals(listOf("bob packet: ENTITY_METADATA id=1 [17=30]", "sound minecraft:entity.shulker.open"), peek.map { it.substringBefore(" at ") })
        assertTrue(run("wait 39").isEmpty())
        assertEquals(listOf("sound minecraft:entity.shulker.close", "bob packet: ENTITY_METADATA id=1 [17=0]"), run("wait 1").map { it.substringBefore(" at ") })
    }

    @Test
    fun `the menu pages, morphs on click and unmorphs from the centre`() = host(dir, "join alice op", "alice /ym") {
        // Clicking 53 moves to page 2 of 3, whose slot 45 leads back.
        assertContains(run("alice click 53"), "alice menu slot 45 ARROW x1 \"上一页 (2/3)\"")
        // Slot 0 on page 2 holds the nautilus; clicking it closes the menu and morphs.
        val morph = run("alice click 0")
        assertContains(morph, "alice menu closed")
        assertContains(morph, "alice chat: 你已伪装成 entity.minecraft.nautilus。")
        // With a disguise on, the centre slot 49 is a barrier that removes it.
        assertContains(run("alice /ym"), "alice menu slot 49 BARRIER x1 \"解除伪装：entity.minecraft.nautilus\"")
        assertContains(run("alice click 49"), "alice chat: 你已解除伪装。")
    }

    @Test
    fun `the disguise is saved at quit and restored at join`() = host(dir, "join alice op", "alice /ym morph minecraft:fox", "quit alice") {
        assertContains(run("join alice op"), "alice chat: 你已伪装成 entity.minecraft.fox。")
    }

    @Test
    fun `death and a disabled world remove the disguise, respawn applies it again`() =
        host(dir, "join alice op", "alice /ym morph minecraft:fox", config = "disabled-worlds: [nether]\nunmorph-on-death: false\nhealth-mode: capped") {
            run("alice die")
            assertContains(run("alice respawn"), "alice health=10.0 max_health=10.0 scale=${0.7 / 1.8}")
            assertContains(run("alice world nether"), "alice chat: 这个世界不允许伪装，已为你解除。")
            run("alice world world", "alice /ym morph minecraft:fox", "console /ym admin reload")
            // Emptying config.yml and reloading returns to the defaults, under which death removes
            // the disguise.
            File(dir, "plugins/YuiMorph/config.yml").writeText("")
            run("console /ym admin reload")
            assertContains(run("alice die"), "alice chat: 你死亡了，伪装已解除。")
        }

    @Test
    fun `a kill unlocks the victim for a killer who may acquire`() = host(dir, "join alice", "join bob") {
        // Killing a mob or a player unlocks the victim; a yuimorph_nogrant victim, or a killer
        // without yuimorph.acquire, unlocks nothing.
        assertContains(run("alice kill minecraft:zombie"), "alice chat: 已解锁新伪装：entity.minecraft.zombie")
        assertContains(run("alice kill bob"), "alice chat: 已解锁新伪装：bob")
        assertTrue(run("alice kill minecraft:cow yuimorph_nogrant").isEmpty())
        run("alice perm yuimorph.acquire false")
        assertTrue(run("alice kill minecraft:pig").isEmpty())
        // The kill's unlock is what lets non-op alice morph into the zombie.
        assertContains(run("alice /ym morph minecraft:zombie"), "alice chat: 你已伪装成 entity.minecraft.zombie。")
    }

    @Test
    fun `tab completes the usable literals and what the providers offer`() = host(dir, "join alice op", "join bob") {
        fun tab(line: String) = run(line).single().substringAfter("suggestions: ")
        // bob, with no admin rights and no unlocks, is offered nothing for admin or morph.
        assertEquals("", tab("bob tab /ym ad"))
        assertEquals("admin", tab("alice tab /ym ad"))
        assertEquals("minecraft:zombie_villager", tab("alice tab /ym morph zombie_v"))
        assertEquals("", tab("bob tab /ym morph zom"))
        run("alice /ym morph minecraft:fox")
        // Property suggestions follow the worn fox, in the same order as the property list.
        assertEquals("name, baby, variant", tab("alice tab /ym property "))
        assertEquals("snow", tab("alice tab /ym property variant s"))
    }
}
