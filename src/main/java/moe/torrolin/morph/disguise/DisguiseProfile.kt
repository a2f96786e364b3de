package moe.torrolin.morph.disguise

import com.destroystokyo.paper.profile.ProfileProperty

import java.util.UUID

/** The game profile a player disguise shows: a virtual [uuid], the shown [name] and its "textures" [skin], if any. */
data class DisguiseProfile(val uuid: UUID, val name: String, val skin: ProfileProperty?)
