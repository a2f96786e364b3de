/*
 * Keeps each player's disguise in step with their connection, death, respawn and world changes.
 * Data is loaded before login, read and cleared on join, written back on quit and then unloaded.
 * So the saved id passes from one session to the next only through PlayerData.current. Respawn and
 * world changes re-sync the entity id before rebuilding the proxy. Deaths either remove the killed
 * player's morph or unlock the victim's morph for the killer. Region-bound work runs through
 * runOnRegion.
 */
package moe.torrolin.morph.listener

import com.destroystokyo.paper.event.player.PlayerPostRespawnEvent
import moe.torrolin.morph.Permissions
import moe.torrolin.morph.YuiMorphPlugin
import moe.torrolin.morph.disguise.DisguiseId
import moe.torrolin.morph.util.runAsync
import moe.torrolin.morph.util.runOnRegion
import org.bukkit.entity.Player
import org.bukkit.event.EventHandler
import org.bukkit.event.EventPriority
import org.bukkit.event.Listener
import org.bukkit.event.entity.EntityDeathEvent
import org.bukkit.event.entity.PlayerDeathEvent
import org.bukkit.event.player.AsyncPlayerPreLoginEvent
import org.bukkit.event.player.PlayerChangedWorldEvent
import org.bukkit.event.player.PlayerJoinEvent
import org.bukkit.event.player.PlayerQuitEvent

/**
 * プレイヤーのライフサイクル（参加・退出・死亡・リスポーン・ワールド変更）を扱うイベントリスナー。
 *
 * 退出時に現在のモーフ ID を [PlayerData.current] に書き戻し、再参加時に [restoreOrForce] が
 * 保存済みモーフまたは強制モーフを適用する。リスポーン・ワールド変更では EID とプロキシを再同期し、
 * 死亡・キル・無効ワールドへの移動に応じて解除/解禁を行う。
 *
 * @property plugin 各種サービス（store / disguises / renderer / effects 等）への参照ハブ
 */
class PlayerListener(private val plugin: YuiMorphPlugin) : Listener {

    /**
     * This is a getter, so each use reads plugin.disguises again instead of keeping a captured
     * reference.
     */
    private val manager get() = plugin.disguises

    /**
     * ログイン前にプレイヤーデータを読み込んでおく。
     *
     * `ALLOWED` 以外（ホワイトリスト拒否・BAN 等）のケースは何もしない。
     */
    @EventHandler(priority = EventPriority.MONITOR)
    fun onPreLogin(event: AsyncPlayerPreLoginEvent) {
        // MONITOR runs last, so this check sees the final result after other handlers have allowed
        // or denied the login.
        if (event.loginResult != AsyncPlayerPreLoginEvent.Result.ALLOWED) return
        plugin.store.load(event.uniqueId)
    }

    /**
     * データが未読み込みなら非同期で読み込み、[plugin].renderer.sendProfilesTo でプロファイルを
     * 送信した後、[restoreOrForce] で保存済みモーフ or 強制モーフを復元する。
     */
    @EventHandler
    fun onJoin(event: PlayerJoinEvent) {
        val uuid = event.player.uniqueId
        // This only covers joins where the pre-login load did not leave data in the store. The
        // load is queued on another thread, and restoreOrForce below runs without waiting for it.
        if (plugin.store.get(uuid) == null) {
            plugin.runAsync { plugin.store.load(uuid) }
        }
        plugin.renderer.sendProfilesTo(event.player)
        restoreOrForce(event.player)
    }

    /**
     * 保存済みのモーフ ID を [PlayerData.current] から取り出して null に戻し、
     * プレイヤーのリージョンスレッドでモーフを適用する。
     *
     * `forcedDisguise` が設定されていて強制対象の場合は **保存値より優先** する。
     */
    private fun restoreOrForce(player: Player) {
        val data = plugin.store.get(player.uniqueId)
        // If the player has no data, both saved and the clearing step below are null-safe no-ops.
        // In that case only the forced branch can apply.
        val saved = data?.current?.let(DisguiseId::parse)
        // Clear the saved id once read; onQuit writes the current session back.
        data?.current = null
        // The forced id is parsed here, but it is used only if manager.isForced(player) is also
        // true on the region thread.
        val forced = plugin.morphConfig.forcedDisguise?.let(DisguiseId::parse)
        player.runOnRegion(plugin) {
            // Branch order sets priority. A player who is forced and also has a saved id gets the
            // forced morph with force = true, and the saved id is dropped.
            when {
                forced != null && manager.isForced(player) ->
                    manager.morph(player, forced, force = true)
                saved != null && plugin.morphConfig.restoreOnJoin ->
                    manager.morph(player, saved)
                else -> Unit
            }
        }
    }

    /**
     * 退出時の永続化と関連ストア後処理。
     *
     * 1. [PlayerData.current] に現在のモーフ ID を書き込む
     * 2. manager / requests / sounds / client の退出処理を呼ぶ
     * 3. ストアからプレイヤーデータを解放する
     *
     * 現在のモーフは manager の退出処理より **先に** 保存する。
     */
    @EventHandler(priority = EventPriority.MONITOR)
    fun onQuit(event: PlayerQuitEvent) {
        val data = plugin.store.get(event.player.uniqueId)
        if (data != null) {
            // A player who is not morphed writes null here. Their next join then has nothing to
            // restore.
            data.current = manager.current(event.player)?.disguise?.toString()
        }
        manager.onQuit(event.player)
        plugin.requests.onQuit(event.player.uniqueId)
        plugin.sounds.onQuit(event.player.uniqueId)
        plugin.client.onQuit(event.player.uniqueId)
        // Unloading comes last, after current is set and the per-player state in the other
        // services is cleared.
        plugin.store.unload(event.player.uniqueId)
    }

    /**
     * リスポーン後に EID 参照を同期し、変身中ならエフェクトを再適用してプロキシを作り直す。
     */
    @EventHandler
    fun onRespawn(event: PlayerPostRespawnEvent) {
        val player = event.player
        // The entity id is synced before current() is read, so the effects and proxy below are
        // rebuilt against the new entity id.
        manager.syncEntityId(player)
        val state = manager.current(player) ?: return
        plugin.effects.apply(player, state)
        plugin.renderer.respawnProxy(player, state)
    }

    /**
     * `unmorphOnDeath` が有効なら、死亡したプレイヤーのモーフを解除して `morph.death-removed` を送る。
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    fun onPlayerDeath(event: PlayerDeathEvent) {
        val player = event.player
        // Short-circuiting means unmorph runs only when the option is on and a morph exists. The
        // message is sent only if unmorph returns true.
        if (plugin.morphConfig.unmorphOnDeath &&
            manager.current(player) != null &&
            manager.unmorph(player, force = true)
        ) {
            plugin.messages.send(player, "morph.death-removed")
        }
    }

    /**
     * ワールド変更時:
     * 1. EID 参照を同期する
     * 2. 変身中ならプロキシを作り直す
     * 3. 移動先のワールドでモーフが無効なら解除して `morph.world-disabled-removed` を送る
     */
    @EventHandler
    fun onChangeWorld(event: PlayerChangedWorldEvent) {
        val player = event.player
        manager.syncEntityId(player)
        val state = manager.current(player)
        if (state != null) plugin.renderer.respawnProxy(player, state)

        // This check runs after the proxy rebuild above. A player entering a disabled world
        // therefore gets a proxy that is removed straight away by the silent unmorph.
        if (manager.current(player) != null && plugin.morphConfig.isWorldDisabled(player.world.name)) {
            manager.unmorph(player, silent = true, force = true)
            plugin.messages.send(player, "morph.world-disabled-removed")
        }
    }

    /**
     * `unlockOnKill` が有効なら、倒したエンティティのモーフをキラーに解禁する。
     *
     * 自分自身のキルと [NO_GRANT_TAG] を持つエンティティは対象外。
     * プレイヤーならその名前、モブなら種類から ID を作り、対応しない種類なら何もしない。
     * 解禁は `yuimorph.acquire` 権限を持つキラーに限り、キラーのリージョンスレッドで行う。
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    fun onDeath(event: EntityDeathEvent) {
        if (!plugin.morphConfig.unlockOnKill) return
        val killed = event.entity
        val killer = killed.killer ?: return
        // Without this check, a player whose killer is themselves would unlock their own morph.
        if (killer == killed) return
        if (killed.scoreboardTags.contains(NO_GRANT_TAG)) return
        // The elvis binds only to the mob branch. A player always yields an id, while a mob type
        // with no mapping ends the handler.
        val id = if (killed is Player) DisguiseId.Player(killed.name) else DisguiseId.of(killed.type) ?: return
        killer.runOnRegion(plugin) {
            // Permission is checked when the region task runs, not when the death event fires.
            if (killer.hasPermission(Permissions.ACQUIRE)) {
                plugin.disguises.unlock(killer, id)
            }
        }
    }

    private companion object {
        /**
         * この tag を持つエンティティを倒してもモーフ解禁をスキップする抑止フラグ。
         */
        const val NO_GRANT_TAG = "yuimorph_nogrant"
    }
}
