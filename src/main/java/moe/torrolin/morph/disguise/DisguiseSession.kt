package moe.torrolin.morph.disguise

import com.github.retrooper.packetevents.protocol.entity.data.EntityData
import com.github.retrooper.packetevents.protocol.entity.type.EntityType

import java.util.UUID

/**
 * Immutable snapshot of one transform.
 *
 * `metadata` is the *base* value set (what the backend produced); when an action
 * is playing, its override entries are layered on top in [allMetadata]. The base
 * set is kept separately so it is known which entries the action overrides and
 * what the base values underneath are.
 */
data class DisguiseSession(
    val playerId: UUID,
    val entityId: Int,
    val disguise: DisguiseId,
    val entityType: EntityType,
    /** Arbitrary backend-specific properties. */
    val properties: Map<String, String> = emptyMap(),
    /** Entity-type-specific metadata produced by the backend. */
    val metadata: List<EntityData<*>> = emptyList(),
    /** The game profile this disguise borrows, or `null` if none. */
    val profile: DisguiseProfile? = null,
    /**
     * Current action override entries layered onto [metadata]. Empty when no
     * action is playing; the override is already included in [allMetadata].
     */
    val actionMetadata: List<EntityData<*>> = emptyList(),
) {
    /**
     * [metadata] with the current [actionMetadata] override merged in (action
     * wins per index).
     */
    val allMetadata: List<EntityData<*>> = run {
        // Any base entry whose index also appears in the action set is dropped.
        val actionIndices = actionMetadata.mapTo(HashSet()) { it.index }
        // Base entries keep their order and action entries go after them, so the result is not
        // sorted by index. Example: base indices 0,2,5 with action indices 2,7 gives 0,5,2,7.
        metadata.filter { it.index !in actionIndices } + actionMetadata
    }

    /** Metadata indices present in [allMetadata]. */
    val overriddenIndices: Set<Int> = allMetadata.mapTo(HashSet()) { it.index }
}
