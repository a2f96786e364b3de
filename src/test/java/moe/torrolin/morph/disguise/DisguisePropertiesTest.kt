/*
 * Checks DisguiseProperties over the shipped layout table and PeMetadata: the keys each type
 * offers, how text is normalized or refused, what retain keeps, the metadata entries properties
 * encode to, and the text forms of DisguiseId.
 */
package moe.torrolin.morph.disguise

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

import moe.torrolin.morph.disguise.property.DataKind
import moe.torrolin.morph.disguise.property.DisguiseProperties
import moe.torrolin.morph.disguise.property.EntityLayouts
import moe.torrolin.morph.disguise.property.MetaValue
import moe.torrolin.morph.disguise.property.VillagerSpec
import moe.torrolin.morph.render.PeMetadata

import org.bukkit.entity.EntityType

class DisguisePropertiesTest {

    private val props = DisguiseProperties(EntityLayouts.load(javaClass.classLoader.getResourceAsStream("entity_layouts.tsv")!!), PeMetadata)

    /**
     * Prefixes the minecraft namespace; the !! fails the test when the type lacks that property.
     */
    private fun key(type: String, name: String) = props.key("minecraft:$type", name)!!

    @Test
    fun `keys follow the type's layout, players get the skin and no name`() {
        assertEquals(listOf("name", "baby", "color", "sheared"), props.keys("minecraft:sheep").map { it.name })
        assertEquals(listOf("name", "variant", "markings"), props.keys("minecraft:horse").map { it.name }.filter { it != "baby" })
        assertEquals(listOf("skin"), props.keys(DisguiseProperties.PLAYER).map { it.name })
        // A type with no properties gives an empty list, not null.
        assertEquals(emptyList(), props.keys("minecraft:bat"))
        assertEquals("variant", props.key("minecraft:fox", "VARIANT")?.name)
        assertEquals(listOf("all_black", "black"), props.values(key("cat", "variant"))!!.take(2))
    }

    @Test
    fun `normalize gives the offered spelling and bounds free text`() {
        // Offered values are matched after trimming and ignoring case, and come back in their
        // listed spelling; an unlisted value gives null.
        assertEquals("snow", props.normalize(key("fox", "variant"), " SNOW "))
        assertNull(props.normalize(key("fox", "variant"), "purple"))
        // Free text is trimmed but keeps its case; blank text, a 33-character name and a
        // 17-character skin are all refused.
        assertEquals("Foxy", props.normalize(key("fox", "name"), " Foxy "))
        assertNull(props.normalize(key("fox", "name"), "  "))
        assertNull(props.normalize(key("fox", "name"), "x".repeat(33)))
        assertNull(props.normalize(props.key(DisguiseProperties.PLAYER, "skin")!!, "x".repeat(17)))
    }

    /**
     * Values not already normalized, such as True and a leading space, are dropped rather than
     * rewritten, and so is color.
     */
    @Test
    fun `retain keeps only the type's keys in canonical form`() =
        assertEquals(
            mapOf("variant" to "snow"),
            props.retain("minecraft:fox", mapOf("variant" to "snow", "color" to "red", "baby" to "True", "name" to " x")),
        )

    @Test
    fun `metadata encodes the packed and mapped values`() {
        fun meta(type: String, vararg p: Pair<String, String>) = props.metadata("minecraft:$type", mapOf(*p))
        // Colour and sheared share one byte at index 17: red gives 14 and sheared adds bit 16.
        assertEquals(listOf(MetaValue(17, DataKind.BYTE, (14 or 16).toByte())), meta("sheep", "color" to "red", "sheared" to "true"))
        assertEquals(listOf(MetaValue(17, DataKind.BYTE, 0.toByte())), meta("sheep", "color" to "white"))
        // Variant fills the low byte and markings the next one: chestnut 2 or white_dots 3 shl 8.
        assertEquals(listOf(MetaValue(18, DataKind.INT, 2 or (3 shl 8))), meta("horse", "variant" to "chestnut", "markings" to "white_dots"))
        assertEquals(listOf(MetaValue(18, DataKind.INT, 3 shl 8)), meta("horse", "markings" to "white_dots"))
        assertEquals(listOf(MetaValue(17, DataKind.INT, 99)), meta("rabbit", "variant" to "evil"))
        assertEquals(listOf(MetaValue(18, DataKind.VILLAGER_DATA, VillagerSpec("plains", "farmer"))), meta("villager", "profession" to "farmer"))
        // A name brings a second boolean at index 3 along with the text at 2.
        assertEquals(
            listOf(MetaValue(2, DataKind.OPTIONAL_TEXT, "Rex"), MetaValue(3, DataKind.BOOLEAN, true), MetaValue(16, DataKind.BOOLEAN, true)),
            meta("wolf", "name" to "Rex", "baby" to "true"),
        )
        // A player gets 127 at index 16 even with no properties.
        assertEquals(listOf(MetaValue(16, DataKind.BYTE, 127.toByte())), props.metadata(DisguiseProperties.PLAYER, emptyMap()))
        // a villager type the registry lacks drops the row
        assertNull(PeMetadata.toEntityData(meta("villager", "type" to "moon").single()))
    }

    @Test
    fun `disguise ids parse their text forms`() {
        // Mob ids are trimmed, ignore case and may omit the minecraft namespace, while player:
        // keeps the name's case.
        assertEquals(DisguiseId.Mob(EntityType.FOX), DisguiseId.parse(" FOX "))
        assertEquals(DisguiseId.Mob(EntityType.FOX), DisguiseId.parse("minecraft:fox"))
        assertEquals(DisguiseId.Player("Bob_1"), DisguiseId.parse("player:Bob_1"))
        assertNull(DisguiseId.parse("player:bad name"))
        assertNull(DisguiseId.parse("minecraft:player"))
        assertNull(DisguiseId.parse("other:fox"))
        // The permission suffix lower-cases the player name.
        assertEquals("yuimorph.morph.as.player.bob", "yuimorph.morph.as." + DisguiseId.Player("Bob").permissionSuffix)
    }
}
