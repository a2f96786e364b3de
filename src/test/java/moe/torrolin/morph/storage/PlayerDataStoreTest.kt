/*
 * Drives PlayerDataStore over a temporary folder: corrupt files, change-only writes, peek copies,
 * saving on unload and backups.
 */
package moe.torrolin.morph.storage

import java.io.File
import java.util.UUID
import java.util.logging.Logger

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

import org.junit.jupiter.api.io.TempDir

class PlayerDataStoreTest {

    @TempDir
    lateinit var dir: File

    private val uuid = UUID(3, 4)
    /**
     * A getter, since dir is filled in only after the test instance is built.
     */
    private val file get() = File(dir, "playerdata/$uuid.json")

    /**
     * shutdown runs even when an assertion in the block fails.
     */
    private fun store(block: PlayerDataStore.() -> Unit) = PlayerDataStore(dir, Logger.getLogger("test")).run {
        try { block() } finally { shutdown() }
    }

    @Test
    fun `a corrupt file is moved aside and loads as empty`() = store {
        file.writeText("{ not json")
        val data = load(uuid)
        assertEquals(0, data.unlocked.size)
        assertFalse(file.exists())
        // The bad file is renamed with a .broken- suffix and is the folder's only file.
        assertTrue(File(dir, "playerdata").list()!!.single().startsWith("$uuid.json.broken-"))
    }

    @Test
    fun `update writes only changes, peek copies, and unload saves`() {
        store {
            // A false result from the block writes nothing, not even a new file.
            assertFalse(update(uuid) { false })
            assertFalse(file.exists())
            assertTrue(update(uuid) { it.unlocked.add("minecraft:fox") })
            // peek hands out a copy, so this cow never reaches the stored data.
            peek(uuid).unlocked.add("minecraft:cow")
            val data = load(uuid)
            assertEquals(setOf("minecraft:fox"), data.unlocked)
            data.current = "minecraft:fox"
            unload(uuid)
        }
        store { assertEquals("minecraft:fox", load(uuid).current) }
    }

    @Test
    fun `backup copies the player data folder`() = store {
        update(uuid) { it.unlocked.add("minecraft:fox") }
        val backup = backup("t")
        assertTrue(File(backup, "$uuid.json").readText().contains("minecraft:fox"))
        assertEquals(File(dir, "playerdata-backup-t"), backup)
    }
}
