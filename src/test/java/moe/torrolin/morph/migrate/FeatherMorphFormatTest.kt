/*
 * Checks how FeatherMorphFormat reads player files and saved disguises and maps their properties
 * onto this plugin's keys.
 */
package moe.torrolin.morph.migrate

import java.util.UUID

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class FeatherMorphFormatTest {

    private val uuid = UUID(1, 2)

    @Test
    fun `player files need a uuid name and valid json, and keep valid distinct ids`() {
        // Ids are trimmed and de-duplicated in first-seen order; a bad player name, an unknown
        // namespace and a non-string entry are dropped.
        assertEquals(
            FeatherMorphPlayer(uuid, "Alex", listOf("minecraft:fox", "player:Bob")),
            FeatherMorphFormat.parsePlayer(
                "$uuid.json",
                """{"playerName":"Alex","unlockedDisguiseIdentifiers":[" minecraft:fox","player:Bob","minecraft:fox","player:bad name","ex:x",3]}""",
            ),
        )
        assertEquals(FeatherMorphPlayer(uuid, null, emptyList()), FeatherMorphFormat.parsePlayer("$uuid.json", "{}"))
        // Null comes from a file name that is not a UUID plus .json, from a non-object top level,
        // or from broken JSON.
        assertNull(FeatherMorphFormat.parsePlayer("$uuid.txt", "{}"))
        assertNull(FeatherMorphFormat.parsePlayer("alex.json", "{}"))
        assertNull(FeatherMorphFormat.parsePlayer("$uuid.json", "[1]"))
        assertNull(FeatherMorphFormat.parsePlayer("$uuid.json", "{"))
    }

    @Test
    fun `saved disguises need a valid id and keep primitive properties`() {
        assertEquals(
            "minecraft:horse" to mapOf("horse/color" to "white"),
            FeatherMorphFormat.parseSaved("""{"disguiseIdentifier":"minecraft:horse","properties":{"horse/color":"white","x":{}}}"""),
        )
        // Upper case in the id makes it invalid, as does a missing id.
        assertNull(FeatherMorphFormat.parseSaved("""{"disguiseIdentifier":"Minecraft:Horse"}"""))
        assertNull(FeatherMorphFormat.parseSaved("""{"properties":{}}"""))
    }

    /**
     * The prefix matters: horse color becomes variant while sheep color stays color; values lose
     * their namespace and case, both baby names end at true, and unknown names are dropped.
     */
    @Test
    fun `properties map to this plugin's keys`() = assertEquals(
        mapOf("variant" to "chestnut", "markings" to "white_dots", "powered" to "true", "baby" to "true", "color" to "red", "size" to "3"),
        FeatherMorphFormat.mapProperties(mapOf(
            "horse/color" to "minecraft:CHESTNUT", "horse/style" to "whitedots", "creeper/charged" to "true",
            "x/is_baby" to "false", "x/baby" to "true", "sheep/color" to " red", "slime/size" to "3", "x/unknown" to "1", "noslash" to "1",
        )),
    )
}
