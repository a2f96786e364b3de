package moe.torrolin.morph.disguise.property

import java.util.concurrent.ConcurrentHashMap

/**
 * Resolved disguise property model: the keys exposed for an entity type and
 * the encoded metadata values.
 */
class DisguiseProperties(
    private val layouts: EntityLayouts,
    private val registries: RegistryNames,
) {
    /** Per-type resolution cache. */
    private val cache = ConcurrentHashMap<String, List<Resolved>>()

    /** Registry value lists, resolved at most once per registry. */
    private val registryCache = ConcurrentHashMap<RegistrySource, List<String>>()

    /**
     * Cached per type key for the life of this object, so the layout table is consulted once per
     * type.
     */
    private fun resolved(typeKey: String): List<Resolved> = cache.computeIfAbsent(typeKey) { key ->
        PropertyDefs.all.mapNotNull { def ->
            // Name properties are not offered on player disguises.
            if (key == PLAYER && def.keys.any { it.name == PropertyDefs.NAME }) return@mapNotNull null
            // The first candidate field found in the type's layout sets the index; a def with no
            // field in the layout is left out.
            val index = def.fields.firstNotNullOfOrNull { layouts.indexOf(key, it) }
            index?.let { Resolved(def, it) }
        }
    }

    /** Keys selectable for [typeKey]; players always get the skin key as well. */
    fun keys(typeKey: String): List<PropertyKey> {
        // When several defs expose the same key name, only the first one in def order is kept.
        val fromFields = resolved(typeKey).flatMap { it.def.keys }.distinctBy { it.name }
        // SKIN is offered on every player disguise.
        return if (typeKey == PLAYER) fromFields + PropertyDefs.skinKey else fromFields
    }

    /**
     * The lookup is case-insensitive only if the key names themselves are lowercase.
     */
    fun key(typeKey: String, name: String): PropertyKey? =
        keys(typeKey).find { it.name == name.lowercase() }

    /** Offerable values; null when free-text is allowed. */
    fun values(key: PropertyKey): List<String>? = key.fixed
        ?: key.registry?.let { src -> registryCache.computeIfAbsent(src) { registries.names(it).distinct().sorted() } }

    /**
     * Validates and canonicalizes a value for [key]; null when illegal.
     * Offered values are matched case-insensitively and returned in their
     * offered spelling.
     */
    fun normalize(key: PropertyKey, raw: String): String? {
        val v = raw.trim()
        val offered = values(key)
        if (offered == null) {
            // Free text counts after trimming, must not be empty and must fit within maxLength.
            return if (v.isNotEmpty() && v.length <= key.maxLength) v else null
        }
        // Returns the offered spelling, so "RED" becomes "red" if "red" is offered; null when
        // nothing matches.
        return offered.firstOrNull { it.equals(v, ignoreCase = true) }
    }

    /**
     * Drops properties that are not valid for [typeKey] or whose stored
     * values are not canonical.
     */
    fun retain(typeKey: String, props: Map<String, String>): Map<String, String> {
        val validKeys = keys(typeKey).associateBy { it.name }
        return props.filter { (name, value) ->
            val key = validKeys[name] ?: return@filter false
            // Exact equality with the canonical form, so a stored "Red" or " red" is dropped even
            // though it would normalize.
            normalize(key, value) == value
        }
    }

    /** Concrete metadata values for [typeKey]. */
    fun metadata(typeKey: String, props: Map<String, String>): List<MetaValue> {
        val out = mutableListOf<MetaValue>()
        for (r in resolved(typeKey)) {
            // A null from encode leaves the property out rather than writing a default.
            val value = r.def.encode(props) ?: continue
            out += MetaValue(r.index, r.def.kind, value)
        }
        // Players get the customisation byte with every skin part shown.
        if (typeKey == PLAYER) {
            layouts.indexOf(PLAYER, "Avatar.DATA_PLAYER_MODE_CUSTOMISATION")?.let { idx ->
                out += MetaValue(idx, DataKind.BYTE, ALL_SKIN_PARTS)
            }
        }
        return out
    }

    companion object {
        const val PLAYER = "minecraft:player"
        // All seven skin part bits set.
        private const val ALL_SKIN_PARTS: Byte = 127
    }
}
