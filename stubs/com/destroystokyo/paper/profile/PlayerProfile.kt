// Stand-in for Paper's com.destroystokyo.paper.profile (not served here). The Mojang profile
// service cannot be reached: update() answers from the profiles of the players this server has
// seen, and leaves any other name without textures.
package com.destroystokyo.paper.profile

import org.bukkit.Server
import java.util.UUID
import java.util.concurrent.CompletableFuture

class ProfileProperty(val name: String, val value: String, val signature: String? = null)

class PlayerProfile(val id: UUID?, val name: String?, private val server: Server) {
    val properties = mutableSetOf<ProfileProperty>()

    /**
     * Answers at once from players seen here; Paper's update queries Mojang's service.
     */
    fun update(): CompletableFuture<PlayerProfile> =
        CompletableFuture.completedFuture(name?.let { server.knownProfiles[it.lowercase()] } ?: this)
}
