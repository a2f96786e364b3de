package moe.torrolin.morph.disguise.property

/** A metadata value at its serializer [index], before it is resolved against packetevents. */
data class MetaValue(val index: Int, val kind: DataKind, val value: Any?)
