/*
 * Maps a config string to one of three health modes.
 */
package moe.torrolin.morph.config

enum class HealthMode(val key: String) {
    NONE("none"), CAPPED("capped"), UNLIMITED("unlimited");

    companion object {
        /**
         * Trims and ignores case, so " Capped " gives CAPPED; null or unknown text gives NONE.
         */
        fun parse(value: String?): HealthMode =
            entries.find { it.key.equals(value?.trim(), ignoreCase = true) } ?: NONE
    }
}
