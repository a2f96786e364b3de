package moe.torrolin.morph.protocol

/**
 * Constants of the plugin-message protocol.
 */
object Protocol {

    /**
     * Both sides must register exactly this namespaced channel id to exchange packets.
     */
    const val CHANNEL = "yuimorph:main"

    /** Protocol version. */
    const val VERSION = 2

    /** Largest accepted packet size in bytes. */
    const val MAX_PACKET_BYTES = 1 shl 20 // 1 MiB
}
