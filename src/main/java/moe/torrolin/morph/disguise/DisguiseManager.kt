package moe.torrolin.morph.disguise

import com.github.retrooper.packetevents.protocol.entity.type.EntityTypes

import io.github.retrooper.packetevents.util.SpigotConversionUtil

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

import moe.torrolin.morph.Permissions
import moe.torrolin.morph.YuiMorphPlugin
import moe.torrolin.morph.disguise.property.DisguiseProperties
import moe.torrolin.morph.disguise.property.PropertyDefs
import moe.torrolin.morph.disguise.property.PropertyKey
import moe.torrolin.morph.i18n.ph
import moe.torrolin.morph.render.PeMetadata
import moe.torrolin.morph.skin.ResolvedSkin
import moe.torrolin.morph.util.runOnRegion

import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver

import org.bukkit.entity.Player

/**
 * Orchestrates disguise lifetimes: the player-facing operations plus the sessions map.
 *
 * Rendering, effects, actions and client sync are delegated to the plugin's renderer, effects, actions
 * and client components.
 *
 * Player morphing needs the skin resolved first; the result is applied on the player's region thread.
 * A monotonic request token guards against stale callbacks (player quit / a newer morph landed meanwhile);
 * the in-flight flag alone is NOT enough because [unmorph]/[onQuit] clear it while an old fetch can still
 * be running.
 */
class DisguiseManager(private val plugin: YuiMorphPlugin) {

    val sessions = SessionRegistry()

    private val msg get() = plugin.messages
    private val props get() = plugin.properties

    /** True while [player] must stay disguised (a forced disguise is configured and the player has no bypass permission). */
    fun isForced(player: Player): Boolean =
        plugin.morphConfig.forcedDisguise != null && !player.hasPermission(Permissions.FORCED_BYPASS)

    fun current(player: Player): DisguiseSession? = sessions.get(player.uniqueId)

    /**
     * Tokens only increase, so a finished request's token is never handed out again.
     */
    private val requestSeq = AtomicLong()

    /** uuid -> request token of the in-flight skin resolution; the token (not mere presence) guards stale callbacks. */
    private val pending = ConcurrentHashMap<UUID, Long>()

    /**
     * Morph [player] into [id] (with the requested [properties]); results are reported through messages.
     * [force] skips the forced/world/ban/permission/unlock checks.
     */
    fun morph(
        player: Player,
        id: DisguiseId,
        force: Boolean = false,
        properties: Map<String, String>? = null,
    ): Boolean {
        val name = ph("disguise", id.displayName())
        if (!force) {
            when {
                isForced(player) -> return fail(player, "morph.forced", name)
                plugin.morphConfig.isWorldDisabled(player.world.name) -> return fail(player, "morph.world-disabled", name)
                plugin.morphConfig.isBanned(id) -> return fail(player, "morph.banned", name)
                !Permissions.canMorphAs(player, id) -> return fail(player, "morph.no-permission", name)
                // The check order decides which message is shown. The any permission bypasses only
                // the unlock requirement, not bans or per-disguise permissions.
                !isUnlocked(player, id) && !player.hasPermission(Permissions.MORPH_ANY) -> return fail(player, "morph.not-unlocked", name)
            }
        }

        // Requested properties are filtered and stored as soon as they arrive, before the
        // already-disguised and space checks can reject the morph.
        val newProperties = properties?.let {
            allowedProperties(player, id, it).also { saved -> saveProperties(player, id, saved) }
        }
        val existing = current(player)
        // Same disguise again is only refused when nothing changed. A different skin re-resolves
        // the profile, and any other change rebuilds the session while keeping the existing
        // profile.
        if (existing?.disguise == id) {
            if (newProperties == null || newProperties == existing.properties) {
                return fail(player, "morph.already", name)
            }
            if (id is DisguiseId.Player && newProperties[PropertyDefs.SKIN] != existing.properties[PropertyDefs.SKIN]) {
                morphAsPlayer(player, id, newProperties)
            } else {
                activate(player, buildSession(player, id, newProperties, existing.profile))
                msg.send(player, "morph.success", name)
            }
            return true
        }

        // With no properties requested, the ones remembered for this disguise are reused.
        val selectedProperties = newProperties ?: savedProperties(player, id)
        val retainedSpace = props.retain(typeKey(id), selectedProperties)
        if (!plugin.effects.hasSpaceFor(player, id, retainedSpace)) {
            return fail(player, "morph.no-space", name)
        }

        when (id) {
            is DisguiseId.Mob -> {
                // Dropping any in-flight skin lookup keeps a late player-morph callback from
                // replacing this mob disguise.
                pending.remove(player.uniqueId)
                activate(player, buildSession(player, id, selectedProperties, null))
                msg.send(player, "morph.success", name)
            }
            is DisguiseId.Player -> morphAsPlayer(player, id, selectedProperties)
        }
        return true
    }

    private fun morphAsPlayer(player: Player, id: DisguiseId.Player, properties: Map<String, String>) {
        // the skin comes from the skin property, falling back to the target's name
        val token = requestSeq.incrementAndGet()
        // The token is stored before the fetch starts, so a callback from an earlier morph no
        // longer matches it and is dropped.
        pending[player.uniqueId] = token
        val skinName = properties[PropertyDefs.SKIN] ?: id.name
        msg.send(player, "morph.fetching-skin", ph("name", skinName))
        plugin.skins.resolve(skinName).whenComplete { resolved, _ ->
            player.runOnRegion(plugin) region@{
                // unmorph/quit removed the token; a newer morph replaced it with its own one
                if (!pending.remove(player.uniqueId, token)) return@region
                val skin = resolved ?: ResolvedSkin(skinName, null)
                if (skin.skin == null) msg.send(player, "morph.skin-failed", ph("name", skinName))
                // when the skin comes from the target's own name, show the name as resolved
                val target = if (skinName.equals(id.name, ignoreCase = true)) DisguiseId.Player(skin.name) else id
                // The same owner, shown name and skin source always give the same UUID, so
                // re-morphing into an identical player disguise reuses its identity.
                val profile = DisguiseProfile(virtualUuid(player.uniqueId, target.name, skinName), target.name, skin.skin)
                activate(player, buildSession(player, target, properties, profile))
                msg.send(player, "morph.success", ph("disguise", target.displayName()))
            }
        }
    }

    /**
     * Pure construction: no world/permission policy, no messages. The session is built fully before the
     * caller commits it.
     */
    private fun buildSession(
        player: Player,
        id: DisguiseId,
        properties: Map<String, String>,
        profile: DisguiseProfile?,
    ): DisguiseSession {
        val entityType = when (id) {
            is DisguiseId.Mob -> SpigotConversionUtil.fromBukkitEntityType(id.type)
            is DisguiseId.Player -> EntityTypes.PLAYER
        }
        val typeKey = typeKey(id)
        // Filtering again here keeps sessions limited to keys valid for the type, whatever map the
        // caller passes.
        val selected = props.retain(typeKey, properties)
        return DisguiseSession(
            playerId = player.uniqueId,
            entityId = player.entityId,
            disguise = id,
            entityType = entityType,
            properties = selected,
            metadata = props.metadata(typeKey, selected).mapNotNull(PeMetadata::toEntityData),
            profile = profile,
        )
    }

    /**
     * Commit a fully-built [session]: register it, broadcast the visual transition, then apply effects and
     * notify the client.
     */
    private fun activate(player: Player, session: DisguiseSession) {
        plugin.actions.forget(player)
        // The old session is read before the new one is stored, so the renderer can transition
        // from it.
        val oldSession = current(player)
        sessions.put(session)
        plugin.renderer.apply(player, oldSession, session)
        plugin.effects.apply(player, session)
        plugin.client.onDisguiseChanged(player, session)
    }

    /** Remove the disguise; idempotent. Returns true if something was undone. */
    fun unmorph(player: Player, silent: Boolean = false, force: Boolean = false): Boolean {
        if (!force && isForced(player)) {
            if (!silent) msg.send(player, "morph.forced")
            return false
        }
        // Cancelling a pending skin lookup counts as undoing something. The method then returns
        // true and skips the not-disguised message even though no session existed.
        val hadPending = pending.remove(player.uniqueId) != null
        plugin.actions.forget(player)
        val old = sessions.remove(player.uniqueId)
        if (old == null) {
            if (!silent && !hadPending) msg.send(player, "morph.not-disguised")
            return hadPending
        }
        plugin.renderer.apply(player, old, null)
        plugin.effects.clear(player)
        plugin.client.onDisguiseChanged(player, null)
        if (!silent) msg.send(player, "morph.unmorph")
        return true
    }

    /** Change one grantable property at runtime; values must match the current disguise type. */
    fun setProperty(player: Player, key: String, value: String?): Boolean {
        val current = current(player) ?: return fail(player, "property.not-disguised")
        val typeKey = typeKey(current.disguise)
        val property = props.key(typeKey, key)
            ?: return fail(player, "property.unknown-key", ph("key", key))
        property.permission?.let { permission ->
            if (!player.hasPermission(permission)) return fail(player, "property.no-permission", ph("key", property.name))
        }
        val properties = current.properties.toMutableMap()
        if (value == null) properties.remove(property.name)
        else {
            properties[property.name] = props.normalize(property, value)
                ?: return fail(player, "property.invalid-value", ph("key", property.name), ph("value", value))
        }
        saveProperties(player, current.disguise, properties)
        // a skin change re-resolves the skin; other properties rebuild the session in place
        if (property.name == PropertyDefs.SKIN) morphAsPlayer(player, current.disguise as DisguiseId.Player, properties)
        else activate(player, buildSession(player, current.disguise, properties, current.profile))
        // The message shows the normalized value, or an empty string after a reset.
        val suffix = if (value == null) "reset" else "set"
        msg.send(player, "property.$suffix", ph("key", property.name), ph("value", properties[property.name].orEmpty()))
        return true
    }

    /** Permitted, normalized subset of [raw] for the target type. */
    fun allowedProperties(player: Player, id: DisguiseId, raw: Map<String, String>): Map<String, String> =
        raw.mapNotNull { (name, value) ->
            val key = props.key(typeKey(id), name) ?: return@mapNotNull null
            // A key with no permission is open to everyone.
            val permitted = key.permission?.let(player::hasPermission) ?: true
            if (!permitted) return@mapNotNull null
            // Keys that are unknown, not permitted or whose value fails normalization are dropped
            // silently rather than failing the whole request.
            key.name to (props.normalize(key, value) ?: return@mapNotNull null)
        }.toMap().let { props.retain(typeKey(id), it) }

    /** Permitted property catalog for this target type. */
    fun allowedKeys(player: Player, id: DisguiseId): List<PropertyKey> =
        props.keys(typeKey(id)).filter { key -> key.permission?.let(player::hasPermission) ?: true }

    /** Remembered properties for this disguise, empty if none are stored. */
    fun savedProperties(player: Player, id: DisguiseId): Map<String, String> =
        plugin.store.get(player.uniqueId)?.properties?.get(propertyStoreKey(id)).orEmpty()

    /**
     * Player disguise keys are lowercased so names match regardless of case. Mob keys are used
     * exactly as printed.
     */
    internal fun propertyStoreKey(id: DisguiseId): String =
        if (id is DisguiseId.Player) id.toString().lowercase() else id.toString()

    private fun saveProperties(player: Player, id: DisguiseId, properties: Map<String, String>) {
        // Without loaded data for the player, nothing is stored.
        val data = plugin.store.get(player.uniqueId) ?: return
        val key = propertyStoreKey(id)
        // An empty map removes the entry instead of storing it. `toMap()` stores a copy, so later
        // edits to the caller's map do not leak into the store.
        if (properties.isEmpty()) data.properties.remove(key) else data.properties[key] = properties.toMap()
        plugin.store.save(player.uniqueId)
    }

    /** Unlock a disguise; reports whether it was newly unlocked (and tells the player). */
    fun unlock(player: Player, id: DisguiseId, notify: Boolean = true): Boolean {
        val data = plugin.store.get(player.uniqueId) ?: return false
        // An existing unlock leaves the store untouched and reports false.
        if (isUnlocked(player, id)) return false
        data.unlocked.add(id.toString())
        plugin.store.save(player.uniqueId)
        plugin.client.syncAvailable(player)
        if (notify) msg.send(player, "unlock.new", ph("disguise", id.displayName()))
        return true
    }

    fun isUnlocked(player: Player, id: DisguiseId): Boolean {
        val unlocked = plugin.store.get(player.uniqueId)?.unlocked.orEmpty()
        // Player unlocks compare case-insensitively, matching how they are stored and revoked.
        return if (id is DisguiseId.Player) unlocked.any { it.equals(id.toString(), ignoreCase = true) }
        else id.toString() in unlocked
    }

    fun revoke(player: Player, id: DisguiseId): Boolean {
        val data = plugin.store.get(player.uniqueId) ?: return false
        val key = id.toString()
        // Case is ignored only for player disguises. For example, revoking "Steve" removes an
        // unlock stored as "steve".
        if (!data.unlocked.removeIf { it.equals(key, ignoreCase = id is DisguiseId.Player) }) return false
        plugin.store.save(player.uniqueId)
        plugin.client.syncAvailable(player)
        // Revoking the disguise currently worn removes it even when a disguise is forced.
        if (current(player)?.disguise == id) unmorph(player, silent = false, force = true)
        return true
    }

    /** Disguises this player may use: all mobs plus their unlocks with the any permission, otherwise their unlocks; banned and unpermitted ones removed. */
    fun available(player: Player): List<DisguiseId> {
        val unlocked = plugin.store.get(player.uniqueId)?.unlocked.orEmpty()
            .mapNotNull { DisguiseId.parse(it) }
        // Unlocks can repeat mobs already in the full list, hence the deduplication.
        return (if (player.hasPermission(Permissions.MORPH_ANY)) DisguiseId.allMobs() + unlocked else unlocked)
            .distinct()
            .filterNot { plugin.morphConfig.isBanned(it) }
            .filter { Permissions.canMorphAs(player, it) }
    }

    /** Called when the player leaves: drop session state and remove the disguise profile from other clients. */
    fun onQuit(player: Player) {
        pending.remove(player.uniqueId)
        plugin.actions.forget(player)
        plugin.effects.clear(player)
        // Only disguises with a profile need it removed from other clients. The session is dropped
        // without a visual transition.
        sessions.remove(player.uniqueId)?.profile?.let(plugin.renderer::broadcastProfileRemoval)
    }

    /** Re-sync the session's entity id with the player's current one. */
    fun syncEntityId(player: Player) {
        val current = current(player) ?: return
        if (current.entityId != player.entityId) {
            // Sessions are replaced by copies instead of being mutated. Only a changed entity id
            // triggers a write.
            sessions.put(current.copy(entityId = player.entityId))
        }
    }

    private fun fail(player: Player, key: String, vararg resolvers: TagResolver): Boolean {
        msg.send(player, key, *resolvers)
        return false
    }

    companion object {
        /**
         * Player disguises share one type key, so property lookups treat every player disguise
         * alike.
         */
        fun typeKey(id: DisguiseId): String = when (id) {
            is DisguiseId.Mob -> id.type.key.asString()
            is DisguiseId.Player -> DisguiseProperties.PLAYER
        }

        /**
         * Deterministic UUID for a named player disguise, derived from the owner, the shown name and the
         * skin source.
         */
        fun virtualUuid(owner: UUID, name: String, skinName: String): UUID = UUID.nameUUIDFromBytes(
            "yuimorph:$owner:${name.lowercase()}:${skinName.lowercase()}".toByteArray()
        )
    }
}
