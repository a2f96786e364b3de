// Stand-in for packetevents (not served here): armadillo states.
package com.github.retrooper.packetevents.protocol.entity.armadillo

enum class ArmadilloState { IDLE, ROLLING, SCARED, UNROLLING }
