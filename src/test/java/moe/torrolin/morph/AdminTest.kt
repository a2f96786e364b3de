/*
 * Drives each admin subcommand from the console and compares only the console's chat replies,
 * while effects on players, packets and files are checked from the same output. Every test gets a
 * fresh server in its own temporary directory through host.
 */
package moe.torrolin.morph

import java.io.File
import java.util.UUID

import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertTrue

import org.junit.jupiter.api.io.TempDir

/** Jobs 9 to 14 through AdminCommands. */
class AdminTest {

    /**
     * A new empty directory for each test, so config, player data and backups never carry over.
     */
    @TempDir
    lateinit var dir: File

    /**
     * Keeps console replies and drops the 'console chat: ' prefix by cutting after the first colon
     * and space.
     */
    private fun chat(lines: List<String>) = lines.filter { it.startsWith("console chat: ") }.map { it.substringAfter(": ") }

    /**
     * The setup grant is what lets alice, who is not an op, morph into the fox.
     */
    @Test
    fun `status, query, queryall and lookup`() = host(dir, "join alice", "join bob", "console /ym admin grant alice minecraft:fox") {
        assertEquals(listOf("YuiMorph 1.0.0：0 人正在伪装，0 项伪装被禁用。"), chat(run("console /ym admin status")))
        assertEquals(listOf("当前没有玩家在伪装。"), chat(run("console /ym admin queryall")))
        run("alice /ym morph minecraft:fox", "alice /ym property variant snow")
        assertEquals(listOf("alice：entity.minecraft.fox (minecraft:fox) 属性：variant=snow"), chat(run("console /ym admin query alice")))
        assertEquals(listOf("bob 当前没有伪装。"), chat(run("console /ym admin query bob")))
        assertEquals(listOf("正在伪装的玩家（1）：", "alice：entity.minecraft.fox (minecraft:fox)"), chat(run("console /ym admin queryall")))
        assertEquals(listOf("alice 已解锁 1 项：entity.minecraft.fox"), chat(run("console /ym admin lookup alice")))
        assertEquals(listOf("bob 还没有解锁任何伪装。"), chat(run("console /ym admin lookup bob")))
        assertEquals(listOf("没有找到目标玩家。"), chat(run("console /ym admin query carol")))
        // Without admin permission, bob gets the unknown-command reply rather than a permission
        // message, so the admin branch is hidden from him.
        assertContains(run("bob /ym admin status"), "bob chat: Unknown or incomplete command: /ym admin status")
    }

    @Test
    fun `grant and revoke`() = host(dir, "join alice") {
        assertEquals(listOf("已为 alice 解锁 entity.minecraft.fox。"), chat(run("console /ym admin grant alice minecraft:fox")))
        // @a matches only alice here, and a repeat grant is reported rather than applied twice.
        assertEquals(listOf("alice 已经解锁了 entity.minecraft.fox。"), chat(run("console /ym admin grant @a minecraft:fox")))
        run("alice /ym morph minecraft:fox")
        // Revoking the worn disguise also removes it, so alice gets the unmorph message in the
        // same run.
        val revoke = run("console /ym admin revoke alice minecraft:fox")
        assertEquals(listOf("已撤销 alice 的 entity.minecraft.fox。"), chat(revoke))
        assertContains(revoke, "alice chat: 你已解除伪装。")
        assertEquals(listOf("alice 没有解锁 entity.minecraft.fox。"), chat(run("console /ym admin revoke alice minecraft:fox")))
        assertEquals(listOf("无效的伪装：minecraft:nope"), chat(run("console /ym admin grant alice minecraft:nope")))
    }

    @Test
    fun `force and unmorph`() = host(dir, "join alice", "join bob") {
        val forced = run("console /ym admin force @a minecraft:pig")
        assertEquals(listOf("已让 alice 伪装成 entity.minecraft.pig。", "已让 bob 伪装成 entity.minecraft.pig。"), chat(forced))
        assertEquals(listOf("已解除 alice 的伪装。"), chat(run("console /ym admin unmorph alice")))
        // Unmorphing someone who has no disguise prints nothing to the console.
        assertEquals(emptyList(), chat(run("console /ym admin unmorph alice")))
    }

    @Test
    fun `bans kick wearers and resync modded clients`() = host(dir, "join alice op", "join bob op", "alice /ym morph minecraft:fox", "bob /ym morph player:carol") {
        // This raw channel message from alice's client is what makes the ban also resend her
        // unlock list over yuimorph:main.
        run("alice send 000203312e30")
        // minecraft:@all bans every mob disguise: alice loses her fox with a notice, while bob's
        // player disguise stays and he hears nothing.
        val ban = run("console /ym admin ban minecraft:@all")
        assertEquals(listOf("已禁用 minecraft:@all。"), chat(ban))
        assertContains(ban, "alice chat: entity.minecraft.fox 已被禁用，已为你解除伪装。")
        assertTrue(ban.none { it.startsWith("bob chat") })
        // the unlocked list, now empty, goes again to the modded client
        assertContains(ban, "alice plugin-message yuimorph:main 01010000")
        assertEquals(listOf("minecraft:@all 已经被禁用。"), chat(run("console /ym admin ban minecraft:@all")))
        assertContains(run("alice /ym morph minecraft:cow"), "alice chat: entity.minecraft.cow 已被禁用。")
        // Bans keep the case they were typed in, both in the list and in config.yml.
        run("console /ym admin ban player:Carol")
        assertEquals(listOf("被禁用的伪装：minecraft:@all, player:Carol"), chat(run("console /ym admin bans")))
        assertContains(File(dir, "plugins/YuiMorph/config.yml").readText(), "- player:Carol")
        run("console /ym admin unban minecraft:@all", "console /ym admin unban player:Carol")
        assertEquals(listOf("没有被禁用的伪装。"), chat(run("console /ym admin bans")))
        assertEquals(listOf("player:Carol 没有被禁用。"), chat(run("console /ym admin unban player:Carol")))
    }

    @Test
    fun `reload rereads config and messages`() = host(dir, "join alice op") {
        // The files change on disk while the server runs; reload must pick up both the new ban and
        // the edited refusal text.
        File(dir, "plugins/YuiMorph/config.yml").writeText("banned-disguises: [minecraft:fox]")
        File(dir, "plugins/YuiMorph/messages.yml").apply { writeText(readText().replace("已被禁用。", "不可用。")) }
        assertEquals(listOf("配置与文本已重新加载。"), chat(run("console /ym admin reload")))
        assertContains(run("alice /ym morph minecraft:fox"), "alice chat: entity.minecraft.fox 不可用。")
    }

    @Test
    fun `the FeatherMorph import previews, applies with a backup and then adds nothing`() {
        // alice stays offline until the last line, so her data comes only from the FeatherMorph
        // files named by her name-based UUID.
        val alice = UUID.nameUUIDFromBytes("OfflinePlayer:alice".toByteArray())
        val source = File(dir, "plugins/FeatherMorph")
        host(dir, "join bob op") {
            assertEquals(listOf("bob chat: 找不到 FeatherMorph 数据目录：${source.path}"), run("bob /ym admin import feathermorph"))
            File(source, "playerdata").mkdirs()
            // The counts below expect two of these three identifiers to become unlocks and one of
            // the three files to be skipped.
            File(source, "playerdata/$alice.json").writeText("""{"unlockedDisguiseIdentifiers":["minecraft:fox","player:Steve","no"]}""")
            File(source, "playerdata/junk.json").writeText("{}")
            File(source, "disguises").mkdirs()
            // Of these properties, only fox/variant survives, and it shows later as variant =
            // snow.
            File(source, "disguises/$alice.json").writeText("""{"disguiseIdentifier":"minecraft:fox","properties":{"fox/variant":"minecraft:snow","fox/x":"1"}}""")
            val counts = "2 个文件，1 名玩家，跳过 1 个文件；"
            assertEquals(
                "bob chat: 预览：${counts}将变更 1 名玩家：新增 2 项解锁，恢复 1 个伪装，导入 1 项属性。使用 /ym admin import feathermorph confirm 写入。",
                run("bob /ym admin import feathermorph").last(),
            )
            assertTrue(!File(dir, "plugins/YuiMorph/playerdata/$alice.json").exists())
            val done = run("bob /ym admin import feathermorph confirm").last()
            assertTrue(done.startsWith("bob chat: 导入完成：${counts}变更 1 名玩家：新增 2 项解锁，恢复 1 个伪装，导入 1 项属性。备份：playerdata-backup-"))
            // The backup folder's name follows the reply's last full-width colon and must exist as
            // a directory.
            assertTrue(File(dir, "plugins/YuiMorph/${done.substringAfterLast('：')}").isDirectory)
            // A second confirm finds everything already present and changes no one.
            assertContains(run("bob /ym admin import feathermorph confirm").last(), "变更 0 名玩家：新增 0 项解锁，恢复 0 个伪装，导入 0 项属性。")
            assertContains(run("join alice", "alice /ym property").map { it.substringAfter("chat: ") }, "variant = snow (red / snow)")
        }
    }
}
