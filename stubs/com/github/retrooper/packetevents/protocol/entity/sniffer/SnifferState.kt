// Stand-in for packetevents (not served here): sniffer states.
package com.github.retrooper.packetevents.protocol.entity.sniffer

enum class SnifferState { IDLING, FEELING_HAPPY, SCENTING, SNIFFING, SEARCHING, DIGGING, RISING }
