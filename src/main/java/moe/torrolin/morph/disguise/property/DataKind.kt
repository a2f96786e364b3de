/*
 * Lists the encodings a metadata value can take, from plain numbers and text to mob variants and
 * composite states.
 */
package moe.torrolin.morph.disguise.property

/** How a metadata value is encoded; [moe.torrolin.morph.render.PeMetadata] maps each kind to its data type. */
enum class DataKind {
    BYTE, INT, BOOLEAN, OPTIONAL_TEXT,
    CAT_VARIANT, WOLF_VARIANT, FROG_VARIANT, PIG_VARIANT, COW_VARIANT, CHICKEN_VARIANT, ZOMBIE_NAUTILUS_VARIANT,
    VILLAGER_DATA, POSE, ARMADILLO_STATE, SNIFFER_STATE,
}
