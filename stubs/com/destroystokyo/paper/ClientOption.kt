// Stand-in for Paper's com.destroystokyo.paper client options (not served here): the skin parts a
// client shows.
package com.destroystokyo.paper

class ClientOption<T> private constructor(val type: Class<T>) {
    companion object {
        @JvmField
        val SKIN_PARTS = ClientOption(SkinParts::class.java)
    }
}

class SkinParts(val raw: Int)
