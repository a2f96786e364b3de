package moe.torrolin.morph.skin

import com.destroystokyo.paper.profile.ProfileProperty

/** A looked-up profile: its proper [name] and its "textures" property, or null when it has none. */
data class ResolvedSkin(val name: String, val skin: ProfileProperty?)
