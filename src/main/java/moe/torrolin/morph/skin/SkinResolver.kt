package moe.torrolin.morph.skin

import java.util.concurrent.CompletableFuture

import moe.torrolin.morph.YuiMorphPlugin

/** Looks skins up through the Paper profile API. */
class SkinResolver(private val plugin: YuiMorphPlugin) {

    /**
     * The profile of [name] with its textures. A failed lookup completes with the name as given
     * and no skin, never exceptionally.
     */
    fun resolve(name: String): CompletableFuture<ResolvedSkin> =
        plugin.server.createProfile(name).update().handle { profile, _ ->
            ResolvedSkin(profile?.name ?: name, profile?.properties?.find { it.name == "textures" })
        }
}
