package moe.torrolin.morph.disguise.property

/**
 * Pairs a property definition with an index; visible only within this file.
 */
private class Resolved(val def: PropertyDef, val index: Int)
