package moe.torrolin.morph.command

/** One help line: the usage after `/ym`, the description's message key, and who may see it. */
data class HelpEntry(val usage: String, val descKey: String, val permission: String?)
