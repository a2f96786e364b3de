package moe.torrolin.morph.effect

/**
 * エンティティ種別ごとのサウンドキー。名前は `entity.<key>.hurt` /
 * `entity.<key>.death` の形で組み立て、スライム系は小さい個体に `_small` を付ける。
 * armor_stand は `entity.armor_stand.hit` / `.break` を個別マップで使う。
 */
object SoundKeys {

    fun hurt(entityKey: String, properties: Map<String, String>): String {
        // A special entry replaces the generated key outright, so it never gets the "_small"
        // suffix.
        SPECIAL[entityKey]?.first?.let { return it }
        return "entity.$entityKey.hurt${smallSuffix(entityKey, properties)}"
    }

    fun death(entityKey: String, properties: Map<String, String>): String {
        SPECIAL[entityKey]?.second?.let { return it }
        return "entity.$entityKey.death${smallSuffix(entityKey, properties)}"
    }

    /**
     * 規則どおりのキーにならないエンティティ向け。値は「hurt キー」
     * と「death キー」の対。
     *  - armor_stand: hurt は `hit`、death は `break`。
     */
    private val SPECIAL: Map<String, Pair<String, String>> = mapOf(
        "armor_stand" to ("entity.armor_stand.hit" to "entity.armor_stand.break"),
    )

    /** `size` が 1 以下（未指定も含む）のとき "_small" が付く種別。 */
    private val SIZE_SUFFIX_MOBS = setOf("slime", "magma_cube")

    /**
     * A missing or non-numeric size counts as 1. For example, a slime with no size gets
     * "hurt_small", and size 2 gets no suffix.
     */
    private fun smallSuffix(entityKey: String, properties: Map<String, String>): String =
        if (entityKey in SIZE_SUFFIX_MOBS
            && (properties["size"]?.toIntOrNull() ?: 1) <= 1
        ) {
            "_small"
        } else {
            ""
        }

    /**
     * 幼体（`baby=true`）は pitch を 1.5 倍にする。それ以外は 1.0。
     */
    fun pitchMultiplier(properties: Map<String, String>): Float =
        if (properties["baby"] == "true") 1.5f else 1.0f
}
