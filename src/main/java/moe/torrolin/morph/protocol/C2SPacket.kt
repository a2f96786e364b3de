package moe.torrolin.morph.protocol

/** 客户端 → 服务端。 */
sealed interface C2SPacket : Packet
