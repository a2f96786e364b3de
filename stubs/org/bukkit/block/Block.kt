// Stand-in for the Paper API's org.bukkit.block.Block (not served here): a full block or air.
package org.bukkit.block

import org.bukkit.Material
import org.bukkit.World
import org.bukkit.util.BoundingBox

class Block(val world: World, val x: Int, val y: Int, val z: Int, val type: Material) {
    val isPassable: Boolean get() = type.isAir
    val boundingBox: BoundingBox
        get() = if (isPassable) BoundingBox(0.0, 0.0, 0.0, 0.0, 0.0, 0.0)
        else BoundingBox(x.toDouble(), y.toDouble(), z.toDouble(), x + 1.0, y + 1.0, z + 1.0)
}
