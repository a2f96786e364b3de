// Stand-in for packetevents (not served here): the wrapper base. A wrapper is the packet itself;
// its toString() is the line the stand-in server prints.
package com.github.retrooper.packetevents.wrapper

import com.github.retrooper.packetevents.protocol.packettype.PacketTypeCommon

abstract class PacketWrapper<T : PacketWrapper<T>>(val packetType: PacketTypeCommon) {
    fun getPacketTypeData() = packetType
}
