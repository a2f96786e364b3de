/*
 * Checks the pure rule helpers: AggroRules targeting, EffectMath scale and health sums, HealthMode
 * parsing, MorphConfig bans and worlds, and permission checks.
 */
package moe.torrolin.morph.effect

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

import moe.torrolin.morph.Permissions
import moe.torrolin.morph.config.HealthMode
import moe.torrolin.morph.config.MorphConfig
import moe.torrolin.morph.disguise.DisguiseId

import org.bukkit.configuration.file.YamlConfiguration
import org.bukkit.entity.EntityType
import org.bukkit.permissions.Permissible

/** The rules behind aggro, effects, config and permissions. */
class RulesTest {

    @Test
    fun `aggro rules by attacker`() {
        assertTrue(AggroRules.shouldTarget("minecraft:zombie", "minecraft:villager"))
        assertFalse(AggroRules.shouldTarget("minecraft:zombie", "minecraft:creeper"))
        assertTrue(AggroRules.shouldTarget("minecraft:piglin", "minecraft:wither"))
        assertFalse(AggroRules.shouldTarget("minecraft:creeper", "minecraft:villager"))
        assertTrue(AggroRules.shouldTarget("minecraft:wither", "minecraft:pig"))
        // witherFriend stops the wither from targeting the pig it otherwise would.
        assertFalse(AggroRules.shouldTarget("minecraft:wither", "minecraft:pig", witherFriend = true))
        assertFalse(AggroRules.shouldTarget("minecraft:zoglin", "minecraft:ghast"))
        assertTrue(AggroRules.shouldTarget("minecraft:zoglin", "minecraft:pig"))
        // For an attacker AggroRules does not handle, such as a cow, shouldTarget answers true.
        assertTrue(AggroRules.shouldTarget("minecraft:cow", "minecraft:pig"))
        assertEquals(listOf(true, true, false), listOf("minecraft:wither", "minecraft:blaze", "minecraft:cow").map(AggroRules::handles))
    }

    @Test
    fun `scale, max health and rescaled health`() {
        val slime = Traits(0.52, 0.52, 1.0)
        // Slime scale is trait size times the size property over 1.8; size -3 acts as 1, so size
        // is raised to at least 1.
        assertEquals(0.52 * 4 / 1.8, EffectMath.scale("minecraft:slime", slime, mapOf("size" to "4"), 0.1, 4.0), 1e-9)
        assertEquals(0.52 / 1.8, EffectMath.scale("minecraft:slime", slime, mapOf("size" to "-3"), 0.1, 4.0), 1e-9)
        // A baby cow comes out at 0.9 / 1.8 = 0.5.
        assertEquals(0.9 / 1.8, EffectMath.scale("minecraft:cow", Traits(0.9, 1.8, 10.0), mapOf("baby" to "true"), 0.1, 4.0))
        // A bat's small size is raised to the 0.8 minimum passed in.
        assertEquals(0.8, EffectMath.scale("minecraft:bat", Traits(0.5, 0.9, 6.0), emptyMap(), 0.8, 4.0))
        val giant = Traits(3.6, 12.0, 100.0)
        // NONE leaves max health unset, CAPPED holds 100 down to the 20 cap, and UNLIMITED gives
        // the trait's 100.
        assertNull(EffectMath.maxHealth(giant, HealthMode.NONE, 20.0))
        assertEquals(20.0, EffectMath.maxHealth(giant, HealthMode.CAPPED, 20.0))
        assertEquals(100.0, EffectMath.maxHealth(giant, HealthMode.UNLIMITED, 20.0))
        // With trait and cap both at 0, CAPPED still gives 1.0.
        assertEquals(1.0, EffectMath.maxHealth(Traits(1.0, 1.0, 0.0), HealthMode.CAPPED, 0.0))
        // Health keeps its share of max: 10 of 20 becomes 20 of 40; 0.005 is raised to 0.5, while
        // 0 stays 0.
        assertEquals(20.0, EffectMath.rescaleHealth(10.0, 20.0, 40.0))
        assertEquals(0.5, EffectMath.rescaleHealth(0.1, 20.0, 1.0))
        assertEquals(0.0, EffectMath.rescaleHealth(0.0, 20.0, 40.0))
        // Parsing trims and ignores case; an unknown word or null gives NONE.
        assertEquals(listOf(HealthMode.CAPPED, HealthMode.UNLIMITED, HealthMode.NONE, HealthMode.NONE), listOf(" Capped", "UNLIMITED", "max", null).map(HealthMode::parse))
    }

    @Test
    fun `bans match ids and wildcards, worlds by name`() {
        // Builds a config from key: a,b lines, setting each key to the comma-split list.
        fun config(yaml: String) = MorphConfig(YamlConfiguration().apply { yaml.lines().filter { ':' in it }.forEach { set(it.substringBefore(':'), it.substringAfter(": ").split(',')) } })
        val fox = DisguiseId.Mob(EntityType.FOX)
        val bans = config("banned-disguises: minecraft:fox,player:Bob")
        assertTrue(bans.isBanned(fox))
        assertFalse(bans.isBanned(DisguiseId.Mob(EntityType.COW)))
        // Player bans match the name ignoring case but in full, so Bob bans bob and not bobby.
        assertTrue(bans.isBanned(DisguiseId.Player("bob")))
        assertFalse(bans.isBanned(DisguiseId.Player("bobby")))
        // player:@all bans every player disguise but no mob, while minecraft:@all bans the fox.
        val all = config("banned-disguises: player:@all")
        assertTrue(all.isBanned(DisguiseId.Player("anyone")))
        assertFalse(all.isBanned(fox))
        assertTrue(config("banned-disguises: minecraft:@all").isBanned(fox))
        assertTrue(config("disabled-worlds: nether").isWorldDisabled("nether"))
        assertFalse(config("disabled-worlds: nether").isWorldDisabled("world"))
    }

    @Test
    fun `only a node set to false denies a disguise`() {
        class Perms(val set: Map<String, Boolean>) : Permissible {
            override fun hasPermission(name: String) = set[name] ?: false
            override fun isPermissionSet(name: String) = name in set
        }
        val fox = DisguiseId.Mob(EntityType.FOX)
        // An unset node allows the disguise; only an explicit false on that mob's node denies it.
        assertTrue(Permissions.canMorphAs(Perms(emptyMap()), fox))
        assertTrue(Permissions.canMorphAs(Perms(mapOf("yuimorph.morph.as.fox" to true)), fox))
        assertFalse(Permissions.canMorphAs(Perms(mapOf("yuimorph.morph.as.fox" to false)), fox))
        assertTrue(Permissions.canMorphAs(Perms(mapOf("yuimorph.morph.as.cow" to false)), fox))
    }
}
