// Stand-in for the Paper API's org.bukkit.permissions.Permissible (not served here).
package org.bukkit.permissions

interface Permissible {
    fun hasPermission(name: String): Boolean
    fun isPermissionSet(name: String): Boolean
}
