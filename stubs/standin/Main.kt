// The start of the stand-in host: boots the stand-in server with the plug-in, its data folder under
// run/, and acts on the lines typed on standard input (see README.md) until the input ends.
package standin

import java.io.File

fun main() {
    val standIn = StandIn(File("run"), echo = true)
    val piped = System.console() == null
    generateSequence(::readLine).forEach {
        if (piped) println("> $it")
        runCatching { standIn.line(it) }.onFailure { e -> println("error: $e") }
    }
    standIn.stop()
}
