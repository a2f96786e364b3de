// Stand-in for the Paper API's org.bukkit.plugin.java.JavaPlugin (not served here): the host calls
// init() with the server, the descriptor and the data folder, then onEnable and onDisable.
package org.bukkit.plugin.java

import io.papermc.paper.plugin.configuration.PluginMeta
import io.papermc.paper.plugin.lifecycle.event.LifecycleEventManager
import org.bukkit.Server
import org.bukkit.configuration.file.FileConfiguration
import org.bukkit.configuration.file.YamlConfiguration
import org.bukkit.plugin.Plugin
import java.io.File
import java.io.InputStream
import java.util.logging.Logger

abstract class JavaPlugin : Plugin {
    final override lateinit var server: Server
        private set
    final override lateinit var dataFolder: File
        private set
    lateinit var pluginMeta: PluginMeta
        private set
    final override val logger: Logger by lazy { Logger.getLogger(pluginMeta.name) }
    override val name: String get() = pluginMeta.name
    val lifecycleManager = LifecycleEventManager()
    private var loadedConfig: FileConfiguration? = null
    val config: FileConfiguration
        get() {
            if (loadedConfig == null) reloadConfig()
            return loadedConfig!!
        }

    fun init(server: Server, meta: PluginMeta, dataFolder: File) {
        this.server = server
        this.pluginMeta = meta
        this.dataFolder = dataFolder
    }

    open fun onEnable() {}
    open fun onDisable() {}

    fun getResource(path: String): InputStream? = javaClass.classLoader.getResourceAsStream(path)

    fun saveResource(path: String, replace: Boolean) {
        val target = File(dataFolder, path)
        if (target.exists() && !replace) return
        target.parentFile.mkdirs()
        getResource(path)!!.use { input -> target.outputStream().use { input.copyTo(it) } }
    }

    fun saveDefaultConfig() = saveResource("config.yml", false)

    fun reloadConfig() {
        // Bukkit also sets the jar's config.yml as defaults, so missing paths fall back to it;
        // here they give each getter's own default.
        loadedConfig = YamlConfiguration.loadConfiguration(File(dataFolder, "config.yml"))
    }

    fun saveConfig() = config.save(File(dataFolder, "config.yml"))
}
