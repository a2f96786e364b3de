/*
 * Holds the plugin's permission node names as constants and decides per-disguise morph access,
 * where a disguise is allowed unless its own node is explicitly set and denied.
 */
package moe.torrolin.morph

import moe.torrolin.morph.disguise.DisguiseId
import org.bukkit.permissions.Permissible

object Permissions {
    const val MORPH = "yuimorph.morph"
    const val UNMORPH = "yuimorph.unmorph"
    const val ACQUIRE = "yuimorph.acquire"
    const val MORPH_ANY = "yuimorph.morph.any"
    const val ADMIN = "yuimorph.admin"
    const val PROPERTY = "yuimorph.property"
    const val ACTION = "yuimorph.action"
    const val FORCED_BYPASS = "yuimorph.forced.bypass"
    const val REQUEST_SEND = "yuimorph.request.send"
    const val REQUEST_ACCEPT = "yuimorph.request.accept"
    const val REQUEST_DENY = "yuimorph.request.deny"
    private const val MORPH_AS = "yuimorph.morph.as."

    fun canMorphAs(who: Permissible, id: DisguiseId): Boolean {
        // Example: a node set to false gives isPermissionSet true and hasPermission false, so the
        // result is false, while an unset node yields true.
        val node = MORPH_AS + id.permissionSuffix
        return !who.isPermissionSet(node) || who.hasPermission(node)
    }
}
