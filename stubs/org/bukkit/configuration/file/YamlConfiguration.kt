// Stand-in for the Paper API's org.bukkit.configuration.file (not served here): YAML files read
// and written with SnakeYAML, values reached by dotted paths.
package org.bukkit.configuration.file

import org.yaml.snakeyaml.DumperOptions
import org.yaml.snakeyaml.Yaml
import java.io.File

abstract class FileConfiguration {
    protected var root: MutableMap<String, Any?> = LinkedHashMap()

    fun get(path: String): Any? = path.split('.').fold<String, Any?>(root) { node, part -> (node as? Map<*, *>)?.get(part) }

    fun set(path: String, value: Any?) {
        val parts = path.split('.')
        @Suppress("UNCHECKED_CAST")
        val parent = parts.dropLast(1).fold(root) { node, part ->
            node.getOrPut(part) { LinkedHashMap<String, Any?>() } as MutableMap<String, Any?>
        }
        // Bukkit removes the entry when the value is null; here a null is stored, so getKeys still
        // lists the path and save writes it.
        parent[parts.last()] = value
    }

    fun getString(path: String, def: String? = null): String? = get(path)?.toString() ?: def
    fun getBoolean(path: String, def: Boolean = false): Boolean = get(path) as? Boolean ?: def
    fun getDouble(path: String, def: Double = 0.0): Double = (get(path) as? Number)?.toDouble() ?: def
    fun getStringList(path: String): List<String> = (get(path) as? List<*>)?.map { it.toString() } ?: emptyList()

    /** Every path in the file; with [deep] the nested ones too, dotted. */
    fun getKeys(deep: Boolean): Set<String> {
        fun walk(map: Map<*, *>, prefix: String): List<String> = map.flatMap { (k, v) ->
            val path = prefix + k
            listOf(path) + if (deep && v is Map<*, *>) walk(v, "$path.") else emptyList()
        }
        return walk(root, "").toCollection(LinkedHashSet())
    }

    fun save(file: File) =
        file.writeText(Yaml(DumperOptions().apply { defaultFlowStyle = DumperOptions.FlowStyle.BLOCK }).dump(root))
}

class YamlConfiguration : FileConfiguration() {
    companion object {
        /** A missing or empty file gives an empty configuration. */
        @JvmStatic
        fun loadConfiguration(file: File) = YamlConfiguration().apply {
            if (file.exists()) file.reader(Charsets.UTF_8).use { r ->
                @Suppress("UNCHECKED_CAST")
                root = Yaml().load<Any?>(r) as? MutableMap<String, Any?> ?: LinkedHashMap()
            }
        }
    }
}
