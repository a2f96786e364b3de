// Stand-in for packetevents (not served here): a namespaced key; prints "ns:key".
package com.github.retrooper.packetevents.resources

data class ResourceLocation(val namespace: String, val key: String) {
    /** Parses "ns:key"; a bare key gets the minecraft namespace. */
    constructor(location: String) : this(location.substringBefore(':', "minecraft"), location.substringAfter(':'))

    override fun toString() = "$namespace:$key"
}
