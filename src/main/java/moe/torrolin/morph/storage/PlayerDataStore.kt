/*
 * Keeps each player's data in a memory cache keyed by UUID and stores it as one pretty-printed
 * JSON file per player. All disk reads and writes go through the single IO thread. Load, update,
 * peek and backup block on its result, while save only queues a write. Load fills the cache,
 * update changes it in place, and unload queues a save before dropping the entry.
 */
package moe.torrolin.morph.storage

import com.google.gson.GsonBuilder
import com.google.gson.JsonParseException

import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.logging.Level
import java.util.logging.Logger

class PlayerDataStore(dataFolder: File, private val logger: Logger) {
    private val dir = File(dataFolder, "playerdata").apply { mkdirs() }
    private val gson = GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create()
    private val cache = ConcurrentHashMap<UUID, PlayerData>()

    // All disk access runs on this single daemon thread, so reads and writes never overlap.
    private val io = Executors.newSingleThreadExecutor { r ->
        Thread(r, "YuiMorph-IO").apply { isDaemon = true }
    }

    /**
     * Reads only the cache, so a player who is not loaded gives null without touching disk.
     */
    fun get(uuid: UUID): PlayerData? = cache[uuid]

    /**
     * A cache hit skips the thread; computeIfAbsent on the single thread reads the file once even
     * when two callers miss together.
     */
    fun load(uuid: UUID): PlayerData = cache[uuid] ?: io.submit<PlayerData> {
        cache.computeIfAbsent(uuid, ::readData)
    }.get()

    private fun readData(uuid: UUID): PlayerData {
        val stored = read(uuid)
        // Null list or map fields become empty collections; current is passed through unchanged.
        return PlayerData(stored.unlocked ?: emptyList(), stored.properties ?: emptyMap(), stored.current)
    }

    // Applies the change to the cached data, or to a fresh copy from disk, and writes it only when changed.
    // A failed write is thrown, so the caller never counts an unsaved change as saved.
    fun update(uuid: UUID, block: (PlayerData) -> Boolean): Boolean = io.submit<Boolean> {
        // An uncached player is changed on a fresh copy that is written but never added to the
        // cache.
        val data = cache[uuid] ?: readData(uuid)
        val changed = block(data)
        // get() rethrows this to the caller wrapped in an ExecutionException.
        if (changed && !write(uuid, data.snapshot())) throw IOException("保存玩家数据失败：$uuid")
        changed
    }.get()

    fun peek(uuid: UUID): PlayerData = io.submit<PlayerData> {
        cache[uuid]?.let { PlayerData(it.unlocked, it.properties, it.current) } ?: readData(uuid)
    }.get()

    fun backup(tag: String): File = io.submit<File> {
        // Runs on the IO thread, so no write can interleave with the copy.
        val target = File(dir.parentFile, "playerdata-backup-$tag")
        dir.copyRecursively(target)
        target
    }.get()

    private fun PlayerData.snapshot() =
        PlayerDataFile(unlocked = unlocked.sorted(), properties = properties.toSortedMap(), current = current)

    private fun read(uuid: UUID): PlayerDataFile {
        val file = file(uuid)
        if (!file.exists()) return PlayerDataFile()
        return try {
            gson.fromJson(file.readText(), PlayerDataFile::class.java) ?: PlayerDataFile()
        } catch (e: JsonParseException) {
            // The corrupt file is renamed with a timestamp, so a later write cannot replace it.
            val broken = File(dir, "$uuid.json.broken-${System.currentTimeMillis()}")
            file.renameTo(broken)
            logger.log(Level.SEVERE, "玩家数据损坏，已备份为 ${broken.name}", e)
            PlayerDataFile()
        }
    }

    fun save(uuid: UUID) {
        val data = cache[uuid] ?: return
        // The snapshot is taken on the caller's thread, so later edits to the cached data are not
        // part of this write.
        val snapshot = data.snapshot()
        io.execute { write(uuid, snapshot) }
    }

    fun unload(uuid: UUID) {
        save(uuid)
        cache.remove(uuid)
    }

    // Writes to a temp file first and moves it into place atomically, so a crash never leaves a half-written file.
    private fun write(uuid: UUID, data: PlayerDataFile): Boolean {
        try {
            val target = file(uuid).toPath()
            val tmp = Files.createTempFile(dir.toPath(), uuid.toString(), ".tmp")
            Files.writeString(tmp, gson.toJson(data))
            Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
            return true
        } catch (e: Exception) {
            logger.log(Level.SEVERE, "保存玩家数据失败：$uuid", e)
            return false
        }
    }

    fun shutdown() {
        cache.keys.forEach { save(it) }
        // Writes already queued still run; only new tasks are refused.
        io.shutdown()
        if (!io.awaitTermination(10, TimeUnit.SECONDS)) logger.severe("等待玩家数据写入超时，部分数据可能未保存")
    }

    private fun file(uuid: UUID) = File(dir, "$uuid.json")
}
