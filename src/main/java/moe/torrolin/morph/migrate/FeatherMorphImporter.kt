/*
 * Reads each FeatherMorph player file and its saved-disguise file, then merges unlocks, the
 * current disguise and accepted properties into this plugin's store. A preview runs the same merge
 * on peeked data and only counts. An applied run backs up the store first and writes through
 * store.update.
 */
package moe.torrolin.morph.migrate

import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

import moe.torrolin.morph.YuiMorphPlugin
import moe.torrolin.morph.disguise.DisguiseId
import moe.torrolin.morph.disguise.DisguiseManager
import moe.torrolin.morph.storage.PlayerData

/**
 * 从 FeatherMorph 数据目录导入：`playerdata/<uuid>.json` 为玩家文件（解锁列表），
 * `disguises/<uuid>.json` 为该玩家保存的伪装及其属性。
 * 预览只读不写；正式导入先备份本插件的玩家数据，再逐个玩家合并写入。同一时间只运行一次。
 */
class FeatherMorphImporter(private val plugin: YuiMorphPlugin) {

    /** FeatherMorph 的数据目录，与本插件的数据目录同级。 */
    val sourceDir = File(plugin.dataFolder.parentFile, "FeatherMorph")

    private val running = AtomicBoolean(false)

    class Result(
        val files: Int,
        val players: Int,
        val skippedFiles: Int,
        val changedPlayers: Int,
        val addedUnlocks: Int,
        val restoredDisguises: Int,
        val importedProperties: Int,
        val backup: File?,
    )

    fun hasSource(): Boolean = sourceDir.isDirectory

    /** 运行一次导入；[apply] 为 false 时只预览。已有导入在运行时返回 null。 */
    fun run(apply: Boolean): Result? {
        // A second caller arriving while a run is active gets null instead of waiting.
        if (!running.compareAndSet(false, true)) return null
        try {
            // A missing playerdata folder gives no files and an all-zero result. Sorting by name
            // keeps the processing order the same between runs.
            val files = File(sourceDir, "playerdata").listFiles { f -> f.isFile }.orEmpty().sortedBy { it.name }
            // The backup, named by the current time in milliseconds, is taken before any player is
            // written.
            val backup = if (apply) plugin.store.backup(System.currentTimeMillis().toString()) else null
            var players = 0
            var changed = 0
            var unlocks = 0
            var restores = 0
            var props = 0
            for (file in files) {
                // Files that fail to parse are skipped, and the Result counts them as files minus
                // players.
                val player = FeatherMorphFormat.parsePlayer(file.name, file.readText()) ?: continue
                players++
                val saved = File(sourceDir, "disguises/${file.name}").takeIf { it.isFile }
                    ?.let { FeatherMorphFormat.parseSaved(it.readText()) }
                val merge = { data: PlayerData ->
                    val added = player.unlocked.count { data.unlocked.add(it) }
                    var restored = 0
                    var imported = 0
                    val id = saved?.first?.let(DisguiseId::parse)
                    if (id != null) {
                        // 已有当前伪装时不覆盖
                        if (data.current == null) {
                            data.current = id.toString()
                            restored = 1
                        }
                        // 只导入本插件认可的属性，已存储的值优先
                        val key = plugin.disguises.propertyStoreKey(id)
                        val existing = data.properties[key].orEmpty()
                        // Properties are mapped, reduced to those the disguise type accepts, then
                        // stripped of keys already stored. Example: stored {a=1} with mapped {a=2,
                        // b=3} leaves {b=3}, so imported is 1.
                        val mapped = plugin.properties.retain(DisguiseManager.typeKey(id), FeatherMorphFormat.mapProperties(saved.second))
                            .filterKeys { it !in existing }
                        if (mapped.isNotEmpty()) data.properties[key] = existing + mapped
                        imported = mapped.size
                    }
                    unlocks += added
                    restores += restored
                    props += imported
                    added + restored + imported > 0
                }
                if (if (apply) plugin.store.update(player.uuid, merge) else merge(plugin.store.peek(player.uuid))) changed++
            }
            return Result(files.size, players, files.size - players, changed, unlocks, restores, props, backup)
        } finally {
            // The flag clears even when reading or writing throws, so a failed run does not block
            // the next one.
            running.set(false)
        }
    }
}
