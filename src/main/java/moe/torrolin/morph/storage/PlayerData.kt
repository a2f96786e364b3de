/*
 * Keeps one player's disguise data in mutable form for the running plugin, while PlayerDataFile
 * mirrors it with nullable fields so that a file missing any field still reads.
 */
package moe.torrolin.morph.storage

/**
 * One player's stored data: unlocked disguise ids, remembered properties by disguise, and the
 * disguise worn at the last quit. The constructor copies what it is given.
 */
class PlayerData(
    unlocked: Collection<String>,
    properties: Map<String, Map<String, String>>,
    var current: String?,
) {
    /**
     * Insertion order is kept and duplicate ids collapse into one.
     */
    val unlocked: MutableSet<String> = LinkedHashSet(unlocked)
    val properties: MutableMap<String, Map<String, String>> = LinkedHashMap(properties)
}

/** The JSON form of [PlayerData]; every field may be missing from the file. */
class PlayerDataFile(
    val unlocked: List<String>? = null,
    val properties: Map<String, Map<String, String>>? = null,
    val current: String? = null,
)
