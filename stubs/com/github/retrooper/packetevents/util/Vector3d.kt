// Stand-in for packetevents (not served here): a double vector; prints "x,y,z".
package com.github.retrooper.packetevents.util

data class Vector3d(val x: Double, val y: Double, val z: Double) {
    override fun toString() = "$x,$y,$z"
}
