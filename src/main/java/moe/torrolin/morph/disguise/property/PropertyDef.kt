package moe.torrolin.morph.disguise.property

/**
 * One metadata property: how it is surfaced in the UI ([keys]) and how a
 * choice is encoded to a wire value ([encode]).
 */
class PropertyDef(
    val keys: List<PropertyKey>,
    /** Candidate fields; the first one present in a type's layout gives the def's index. */
    val fields: List<String>,
    val kind: DataKind,
    /** Null = property omitted from the metadata. */
    val encode: (Map<String, String>) -> Any?,
)
