// Stand-in for packetevents (not served here): the play-server packet types the plug-in sends.
package com.github.retrooper.packetevents.protocol.packettype

interface PacketTypeCommon {
    val name: String
}

object PacketType {
    object Play {
        enum class Server : PacketTypeCommon {
            SPAWN_ENTITY, ENTITY_METADATA, DESTROY_ENTITIES, PLAYER_INFO_UPDATE, PLAYER_INFO_REMOVE, ENTITY_EQUIPMENT
        }
    }
}
