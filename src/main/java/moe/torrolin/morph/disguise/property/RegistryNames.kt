/*
 * Supplies the names a given registry source currently offers.
 */
package moe.torrolin.morph.disguise.property

interface RegistryNames {
    fun names(source: RegistrySource): List<String>
}
