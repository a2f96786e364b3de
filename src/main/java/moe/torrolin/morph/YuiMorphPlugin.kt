/*
 * Builds every component on enable, handing each the plugin so it can reach the others through
 * these properties. It then registers the event listeners, the packet listener, the client channel
 * and the command tree. Config and messages load first, and reload and setBanned rebuild them
 * later without rebuilding any component. On disable the client channel, the packet listener and
 * the data store are shut down in that order.
 */
package moe.torrolin.morph

import java.io.File

import moe.torrolin.morph.action.ActionManager
import moe.torrolin.morph.client.ClientBridge
import moe.torrolin.morph.command.ActionCommands
import moe.torrolin.morph.command.AdminCommands
import moe.torrolin.morph.command.PlayerCommands
import moe.torrolin.morph.command.RequestCommands
import moe.torrolin.morph.command.RootCommand
import moe.torrolin.morph.config.MorphConfig
import moe.torrolin.morph.disguise.DisguiseManager
import moe.torrolin.morph.disguise.property.DisguiseProperties
import moe.torrolin.morph.disguise.property.EntityLayouts
import moe.torrolin.morph.effect.AggroListener
import moe.torrolin.morph.effect.DisguiseEffects
import moe.torrolin.morph.effect.DisguiseSounds
import moe.torrolin.morph.effect.EntityTraits
import moe.torrolin.morph.gui.DisguiseMenu
import moe.torrolin.morph.i18n.Messages
import moe.torrolin.morph.listener.PlayerListener
import moe.torrolin.morph.migrate.FeatherMorphImporter
import moe.torrolin.morph.render.DisguiseRenderer
import moe.torrolin.morph.render.PeMetadata
import moe.torrolin.morph.request.RequestManager
import moe.torrolin.morph.skin.SkinResolver
import moe.torrolin.morph.storage.PlayerDataStore

import org.bukkit.plugin.java.JavaPlugin

/**
 * The plugin entry point: creates every component, joins them and registers the listeners, the
 * client channel and the command tree.
 */
class YuiMorphPlugin : JavaPlugin() {

    /**
     * Each component is assigned once in onEnable. Reading one before that throws
     * UninitializedPropertyAccessException, and the private setter stops other classes from
     * replacing it.
     */
    lateinit var messages: Messages
        private set
    lateinit var morphConfig: MorphConfig
        private set
    lateinit var layouts: EntityLayouts
        private set
    lateinit var properties: DisguiseProperties
        private set
    lateinit var store: PlayerDataStore
        private set
    lateinit var skins: SkinResolver
        private set
    lateinit var renderer: DisguiseRenderer
        private set
    lateinit var disguises: DisguiseManager
        private set
    lateinit var effects: DisguiseEffects
        private set
    lateinit var actions: ActionManager
        private set
    lateinit var client: ClientBridge
        private set
    lateinit var requests: RequestManager
        private set
    lateinit var importer: FeatherMorphImporter
        private set
    lateinit var sounds: DisguiseSounds
        private set

    override fun onEnable() {
        // Writes the bundled config.yml only when none exists, so reload below always has a file
        // to read.
        saveDefaultConfig()
        // Runs before any component is built, so morphConfig and messages are already set when the
        // constructors below run.
        reload()
        // The !! makes a bundled resource missing from the jar stop enabling with an exception
        // rather than leave layouts unset.
        layouts = EntityLayouts.load(getResource("entity_layouts.tsv")!!)
        properties = DisguiseProperties(layouts, PeMetadata)
        store = PlayerDataStore(dataFolder, logger)
        skins = SkinResolver(this)
        renderer = DisguiseRenderer(this)
        disguises = DisguiseManager(this)
        effects = DisguiseEffects(this, EntityTraits.load(getResource("entity_traits.tsv")!!))
        actions = ActionManager(this)
        client = ClientBridge(this)
        requests = RequestManager(this)
        importer = FeatherMorphImporter(this)
        sounds = DisguiseSounds(this)

        listOf(PlayerListener(this), actions, DisguiseMenu.MenuListener(), sounds, AggroListener(this))
            .forEach { server.pluginManager.registerEvents(it, this) }
        renderer.register()
        client.register()
        RootCommand(this, listOf(PlayerCommands(this), ActionCommands(this), RequestCommands(this), AdminCommands(this)))
            .register()
    }

    override fun onDisable() {
        client.unregister()
        renderer.unregister()
        store.shutdown()
    }

    /** Rereads config.yml and the messages file. */
    fun reload() {
        reloadConfig()
        morphConfig = MorphConfig(config)
        // replace is false, so a messages.yml already in the data folder, edited or not, is kept.
        saveResource(MESSAGES, false)
        messages = Messages.load(File(dataFolder, MESSAGES))
    }

    /** Adds [id] to or removes it from config.yml's ban list; false when the list already was so. */
    fun setBanned(id: String, banned: Boolean): Boolean {
        val bans = config.getStringList(MorphConfig.BANNED).toMutableList()
        // The && short-circuits, so banning an id already listed adds nothing and gives false.
        // Unbanning gives what remove reports, which is false when the id is absent. Example: with
        // bans [minecraft:zombie], setBanned("minecraft:zombie", true) returns false and saves
        // nothing.
        val changed = if (banned) id !in bans && bans.add(id) else bans.remove(id)
        if (changed) {
            config.set(MorphConfig.BANNED, bans)
            saveConfig()
            // Rebuilt so isBanned sees the new list at once, without a full reload.
            morphConfig = MorphConfig(config)
        }
        return changed
    }

    private companion object {
        const val MESSAGES = "messages.yml"
    }
}
