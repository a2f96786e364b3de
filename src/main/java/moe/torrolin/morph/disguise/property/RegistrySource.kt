/*
 * Names the source registries: mob variants, plus villager type and profession.
 */
package moe.torrolin.morph.disguise.property

/** The registries whose entry names are the values of a registry-backed property. */
enum class RegistrySource {
    CAT_VARIANT, WOLF_VARIANT, FROG_VARIANT, PIG_VARIANT, COW_VARIANT, CHICKEN_VARIANT, ZOMBIE_NAUTILUS_VARIANT,
    VILLAGER_TYPE, VILLAGER_PROFESSION,
}
