package moe.torrolin.morph.disguise.property

/** A villager's type and profession by registry name, without namespace. */
data class VillagerSpec(val type: String, val profession: String)
