/*
 * Starts a StandIn server around a block of checks and slices its shared output log per command or
 * per recipient.
 */
package moe.torrolin.morph

import java.io.File

import standin.StandIn

/**
 * Runs [lines] on the stand-in server with the plugin loaded as the start loads it, its data under
 * [dir] and [config] as config.yml (the defaults where empty), checks with [check], then stops it.
 */
fun host(dir: File, vararg lines: String, config: String = "", check: StandIn.() -> Unit) {
    // Written before the server starts, so the plugin reads it on load.
    File(dir, "plugins/YuiMorph/config.yml").apply { parentFile.mkdirs() }.writeText(config)
    val host = StandIn(dir)
    try {
        lines.forEach(host::line)
        host.check()
    } finally {
        host.stop()
    }
}

/** Runs [lines] and gives what they printed. */
fun StandIn.run(vararg lines: String): List<String> {
    // Remembers where the log ended, so only lines from these commands come back.
    val from = out.size
    lines.forEach(::line)
    return out.drop(from)
}

/** What [name] received, in order, without the name. */
fun StandIn.to(name: String): List<String> = out.filter { it.startsWith("$name ") }.map { it.substringAfter(' ') }

val YuiMorphPlugin.dataDir: File get() = File(dataFolder, "playerdata")
