// Stand-in for Paper's io.papermc.paper.plugin.configuration.PluginMeta (not served here): what the
// host read from paper-plugin.yml.
package io.papermc.paper.plugin.configuration

class PluginMeta(val name: String, val version: String, val mainClass: String)
