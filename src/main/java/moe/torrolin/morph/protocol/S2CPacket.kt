package moe.torrolin.morph.protocol

/** Packets sent from the server to the client. */
sealed interface S2CPacket : Packet
