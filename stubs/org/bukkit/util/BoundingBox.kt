// Stand-in for the Paper API's org.bukkit.util.BoundingBox (not served here).
package org.bukkit.util

class BoundingBox(
    val minX: Double, val minY: Double, val minZ: Double,
    val maxX: Double, val maxY: Double, val maxZ: Double,
) {
    fun overlaps(other: BoundingBox) =
        minX < other.maxX && maxX > other.minX && minY < other.maxY && maxY > other.minY &&
            minZ < other.maxZ && maxZ > other.minZ
}
