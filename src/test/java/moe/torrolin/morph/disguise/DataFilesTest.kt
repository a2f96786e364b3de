/*
 * Checks the tab-separated layout and trait loaders on inline text, then checks that the shipped
 * tables on the test classpath cover every mob DisguiseId lists and every ActionDefs type.
 */
package moe.torrolin.morph.disguise

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue

import moe.torrolin.morph.action.ActionDefs
import moe.torrolin.morph.disguise.property.EntityLayouts
import moe.torrolin.morph.effect.EntityTraits

/** Loading the layout and trait tables, and the shipped ones covering what the code names. */
class DataFilesTest {

    private fun resource(name: String) = javaClass.classLoader.getResourceAsStream(name)!!

    @Test
    fun `layout rows skip comments, drop ids and keep the last repeat`() {
        // The second minecraft:a row replaces the first one whole, so X.ONE is gone and X.TWO
        // takes position 0 of the new row; comment and blank lines add no type.
        val layouts = EntityLayouts.load("# c\n\nminecraft:a\tX.ONE:0\tX.TWO:1\nminecraft:b\nminecraft:a\tX.TWO\n".byteInputStream())
        assertEquals(2, layouts.size)
        assertEquals(0, layouts.indexOf("minecraft:a", "X.TWO"))
        assertNull(layouts.indexOf("minecraft:a", "X.ONE"))
        // A type row with no fields counts 0, while a type with no row gives null.
        assertEquals(0, layouts.fieldCount("minecraft:b"))
        assertNull(layouts.fieldCount("minecraft:c"))
    }

    @Test
    fun `trait rows parse, and a short row fails the load`() {
        val traits = EntityTraits.load("# k w h hp\nminecraft:a\t1\t2\t3\n".byteInputStream())
        assertEquals(3.0, traits["minecraft:a"]!!.maxHealth)
        // Columns are read by position, so a row one value short throws instead of loading.
        assertFailsWith<IndexOutOfBoundsException> { EntityTraits.load("minecraft:a\t1\t2".byteInputStream()) }
    }

    @Test
    fun `shipped tables cover every mob and every action type`() {
        val traits = EntityTraits.load(resource("entity_traits.tsv"))
        // Comparing with an empty list makes a failure print the ids that lack a row.
        assertEquals(emptyList(), DisguiseId.allMobs().map { it.toString() }.filter { traits[it] == null })
        val layouts = EntityLayouts.load(resource("entity_layouts.tsv"))
        assertEquals(emptyList(), ActionDefs.types.filter { layouts.fieldCount(it) == null })
        assertEquals(16, layouts.indexOf("minecraft:player", "Avatar.DATA_PLAYER_MODE_CUSTOMISATION"))
        assertTrue(ActionDefs.types.all { layouts.indexOf(it, "Entity.DATA_POSE") == 6 })
    }
}
