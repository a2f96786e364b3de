// Stand-in for the Paper API's org.bukkit.event.inventory (not served here): clicks and drags in
// an open inventory.
package org.bukkit.event.inventory

import org.bukkit.event.Cancellable
import org.bukkit.event.Event
import org.bukkit.inventory.Inventory
import org.bukkit.inventory.InventoryView

class InventoryClickEvent(val view: InventoryView, val clickedInventory: Inventory?, val slot: Int) : Event(), Cancellable {
    override var isCancelled = false
}

class InventoryDragEvent(val view: InventoryView) : Event(), Cancellable {
    override var isCancelled = false
}
