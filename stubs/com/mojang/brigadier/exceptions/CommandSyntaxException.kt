// Stand-in for Mojang Brigadier (the real library is not served here).
// Covers CommandSyntaxException, thrown for unknown commands and bad arguments.
package com.mojang.brigadier.exceptions

/**
 * Takes a plain message here, while Brigadier's takes an exception type and a Message.
 */
class CommandSyntaxException(message: String) : Exception(message)
