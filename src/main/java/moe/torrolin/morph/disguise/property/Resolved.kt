package moe.torrolin.morph.disguise.property

/**
 * Pairs a property definition with an index; visible only within this module.
 */
internal class Resolved(val def: PropertyDef, val index: Int)
