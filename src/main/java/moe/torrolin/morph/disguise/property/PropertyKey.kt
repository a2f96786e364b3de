/*
 * Only stores the rules for one property. Nothing in this class checks a value against fixed,
 * registry or maxLength.
 */
package moe.torrolin.morph.disguise.property

/**
 * One property a player can set. Its values are the fixed list ([fixed], built as `options`), the
 * names of a [registry], or free text of at most [maxLength] characters when it has neither. A
 * [permission] (built as `desc`) may be needed to set it.
 */
class PropertyKey(
    val name: String,
    options: List<String>? = null,
    val registry: RegistrySource? = null,
    val maxLength: Int = 32,
    desc: String? = null,
) {
    val fixed: List<String>? = options
    val permission: String? = desc
}
