/*
 * Builds a fixed table from entity type keys to the actions each disguise type offers, and looks
 * those actions up by type and name. Small helpers wrap ActionStep construction so each table
 * entry reads as a sequence of set, sound, wait and reset steps. The rest helper marks an action
 * persistent and cancelled on move, and keeps the default stop list of a single Reset. Both names
 * and find go through forType, so an unknown type yields an empty list or null rather than an
 * error.
 */
package moe.torrolin.morph.action

import moe.torrolin.morph.disguise.property.DataKind

object ActionDefs {
    /**
     * Offered by names as an extra entry only when the type has a persistent action; it is never a
     * defined action, so find returns null for it.
     */
    const val STOP = "stop"

    /**
     * Creates a fresh ActionTarget from field, kind and default on each call, then pairs it with
     * the value v to set.
     */
    private fun set(field: String, kind: DataKind, default: Any, v: Any) =
        ActionStep.Set(ActionTarget(field, kind, default), v)
    private fun pose(v: String) = ActionStep.Set(ActionTarget.POSE, v)
    private fun sound(key: String, volume: Float = 1f) = ActionStep.Sound(key, volume)
    private fun wait(ticks: Long) = ActionStep.Wait(ticks)
    private val reset = ActionStep.Reset

    /**
     * The setup steps become the run list; stopSteps keeps its default, so stopping only resets.
     */
    private fun rest(name: String, vararg setup: ActionStep) =
        ActionDef(name, setup.toList(), persistent = true, cancelOnMove = true)

    /**
     * Shared by cat, wolf and parrot; each call returns a separate ActionDef built on the same
     * field and values.
     */
    private fun tameableSit() =
        rest("sit", set("TamableAnimal.DATA_FLAGS_ID", DataKind.BYTE, 0.toByte(), 1.toByte()))

    /**
     * Each state helper fixes the field, kind and idle default, so table entries supply only the
     * new value.
     */
    private fun armadilloState(v: String) =
        set("Armadillo.ARMADILLO_STATE", DataKind.ARMADILLO_STATE, "IDLE", v)
    private fun snifferState(v: String) =
        set("Sniffer.DATA_STATE", DataKind.SNIFFER_STATE, "IDLING", v)
    private fun puffState(v: Int) =
        set("Pufferfish.PUFF_STATE", DataKind.INT, 0, v)

    /**
     * Keys are namespaced type strings, and the list order within a type is the order names
     * reports. Wait arguments are tick counts, and sound volume is 1 unless given, as it is for
     * the warden.
     */
    private val byType: Map<String, List<ActionDef>> = mapOf(
        "minecraft:fox" to listOf(
            rest("sit", set("Fox.DATA_FLAGS_ID", DataKind.BYTE, 0.toByte(), 1.toByte())),
            rest("sleep", set("Fox.DATA_FLAGS_ID", DataKind.BYTE, 0.toByte(), 32.toByte())),
        ),
        "minecraft:cat" to listOf(
            tameableSit(),
            rest("lie", set("Cat.IS_LYING", DataKind.BOOLEAN, false, true)),
        ),
        "minecraft:wolf" to listOf(tameableSit()),
        "minecraft:parrot" to listOf(tameableSit()),
        "minecraft:panda" to listOf(
            rest("sit", set("Panda.DATA_ID_FLAGS", DataKind.BYTE, 0.toByte(), 8.toByte())),
            rest("lie", set("Panda.DATA_ID_FLAGS", DataKind.BYTE, 0.toByte(), 16.toByte())),
        ),
        "minecraft:shulker" to listOf(
            ActionDef("peek", listOf(
                set("Shulker.DATA_PEEK_ID", DataKind.BYTE, 0.toByte(), 30.toByte()),
                sound("entity.shulker.open"),
                wait(40),
                sound("entity.shulker.close"),
                reset,
            )),
            ActionDef("open", listOf(
                set("Shulker.DATA_PEEK_ID", DataKind.BYTE, 0.toByte(), 100.toByte()),
                sound("entity.shulker.open"),
                wait(100),
                sound("entity.shulker.close"),
                reset,
            )),
        ),
        "minecraft:allay" to listOf(
            ActionDef("dance", listOf(
                set("Allay.DATA_DANCING", DataKind.BOOLEAN, false, true),
            ), persistent = true),
        ),
        "minecraft:piglin" to listOf(
            ActionDef("dance", listOf(
                set("Piglin.DATA_IS_DANCING", DataKind.BOOLEAN, false, true),
                sound("entity.piglin.celebrate"),
            ), persistent = true),
        ),
        "minecraft:armadillo" to listOf(
            ActionDef("roll", listOf(
                armadilloState("ROLLING"),
                sound("entity.armadillo.roll"),
                wait(10),
                armadilloState("SCARED"),
                sound("entity.armadillo.land"),
            ),
                persistent = true,
                cancelOnMove = true,
                stopSteps = listOf(
                    armadilloState("UNROLLING"),
                    sound("entity.armadillo.unroll_start"),
                    wait(30),
                    sound("entity.armadillo.unroll_finish"),
                    reset,
                )),
        ),
        "minecraft:sniffer" to listOf(
            ActionDef("sniff", listOf(
                snifferState("SNIFFING"),
                sound("entity.sniffer.sniffing"),
                wait(40),
                reset,
            )),
            ActionDef("dig", listOf(
                snifferState("DIGGING"),
                sound("entity.sniffer.digging"),
                wait(120),
                reset,
            )),
        ),
        "minecraft:frog" to listOf(
            ActionDef("eat", listOf(
                pose("USING_TONGUE"),
                sound("entity.frog.eat"),
                wait(10),
                reset,
            )),
            ActionDef("croak", listOf(
                pose("CROAKING"),
                sound("entity.frog.ambient"),
                wait(60),
                reset,
            )),
        ),
        "minecraft:warden" to listOf(
            ActionDef("roar", listOf(
                pose("ROARING"),
                wait(25),
                sound("entity.warden.roar", 3f),
                wait(59),
                reset,
            )),
            ActionDef("sniff", listOf(
                pose("SNIFFING"),
                sound("entity.warden.sniff", 5f),
                wait(34),
                reset,
            )),
        ),
        "minecraft:pufferfish" to listOf(
            ActionDef("inflate", listOf(
                puffState(1),
                sound("entity.puffer_fish.blow_up"),
                wait(5),
                puffState(2),
            ),
                persistent = true,
                stopSteps = listOf(
                    sound("entity.puffer_fish.blow_out"),
                    reset,
                )),
        ),
        "minecraft:creaking" to listOf(
            ActionDef("activate", listOf(
                set("Creaking.IS_ACTIVE", DataKind.BOOLEAN, false, true),
                sound("entity.creaking.activate"),
            ),
                persistent = true,
                stopSteps = listOf(
                    sound("entity.creaking.freeze"),
                    reset,
                )),
        ),
        "minecraft:player" to listOf(
            rest("lay", pose("SLEEPING")),
            ActionDef("crawl", listOf(pose("SWIMMING")), persistent = true),
        ),
    )

    /**
     * Unknown keys give an empty list, which makes names empty and find null.
     */
    fun forType(typeKey: String): List<ActionDef> = byType[typeKey] ?: emptyList()

    fun names(typeKey: String): List<String> {
        val defs = forType(typeKey)
        // Example: fox has two persistent rest actions, so this gives sit, sleep, stop; shulker's
        // actions are not persistent, so it gives only peek, open.
        return if (defs.any { it.persistent }) defs.map { it.name } + STOP
        else defs.map { it.name }
    }

    /**
     * Only the requested name is lowercased; the table names are all lowercase, so SIT finds sit.
     * If names repeat, the first match wins.
     */
    fun find(typeKey: String, name: String): ActionDef? =
        forType(typeKey).firstOrNull { it.name == name.lowercase() }

    /**
     * Read from the table keys on each access; every key maps to a non-empty list, so these are
     * exactly the types for which forType returns actions.
     */
    val types: Set<String>
        get() = byType.keys
}
