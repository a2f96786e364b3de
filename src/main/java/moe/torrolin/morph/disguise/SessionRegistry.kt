/*
 * Holds one session per player in a concurrent map. put replaces any session the player already
 * had, and all returns a live view of the map's values.
 */
package moe.torrolin.morph.disguise

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/** The live disguise sessions, by the disguised player's uuid. */
class SessionRegistry {

    private val sessions = ConcurrentHashMap<UUID, DisguiseSession>()

    fun get(playerId: UUID): DisguiseSession? = sessions[playerId]

    fun put(session: DisguiseSession) {
        sessions[session.playerId] = session
    }

    fun remove(playerId: UUID): DisguiseSession? = sessions.remove(playerId)

    fun all(): Collection<DisguiseSession> = sessions.values
}
