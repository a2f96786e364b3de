/*
 * Loads the messages file into a flat map from key to text and turns texts into components with
 * MiniMessage, filling placeholders from the resolvers given.
 */
package moe.torrolin.morph.i18n

import java.io.File

import net.kyori.adventure.audience.Audience
import net.kyori.adventure.text.Component
import net.kyori.adventure.text.minimessage.MiniMessage
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver

import org.bukkit.configuration.file.YamlConfiguration

/** The MiniMessage texts of the messages file, by dotted key. */
class Messages(private val texts: Map<String, String>) {

    /** The text as written; the key itself when the file lacks it. */
    fun raw(key: String): String = texts[key] ?: key

    /**
     * A missing key is rendered as the key text itself, so it shows up in game instead of failing.
     */
    fun get(key: String, vararg resolvers: TagResolver): Component = MINI.deserialize(raw(key), *resolvers)

    fun send(audience: Audience, key: String, vararg resolvers: TagResolver) = audience.sendMessage(get(key, *resolvers))

    companion object {
        private val MINI = MiniMessage.miniMessage()

        fun load(file: File): Messages {
            val yaml = YamlConfiguration.loadConfiguration(file)
            // getKeys(true) also yields section keys, and some values are lists. Only plain
            // strings survive the cast, so a section key such as request is dropped.
            return Messages(yaml.getKeys(true).mapNotNull { key -> (yaml.get(key) as? String)?.let { key to it } }.toMap())
        }
    }
}

/** A placeholder inserted as plain text, never parsed as tags. */
fun ph(name: String, value: String): TagResolver = Placeholder.unparsed(name, value)

/**
 * Inserts an already built component as is, keeping its styles and click events.
 */
fun ph(name: String, value: Component): TagResolver = Placeholder.component(name, value)
