// Stand-in for packetevents (not served here): villager data; prints "type/profession/level" by key.
package com.github.retrooper.packetevents.protocol.entity.villager

import com.github.retrooper.packetevents.protocol.entity.villager.profession.VillagerProfession
import com.github.retrooper.packetevents.protocol.entity.villager.type.VillagerType

data class VillagerData(var type: VillagerType, var profession: VillagerProfession, var level: Int) {
    override fun toString() = "${type.name.key}/${profession.name.key}/$level"
}
