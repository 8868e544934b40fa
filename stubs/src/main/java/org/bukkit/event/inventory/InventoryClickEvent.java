// Stands in for Bukkit's InventoryClickEvent: a click on a slot of an open inventory; a cancelled click moves no item.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public class InventoryClickEvent {
    private final InventoryView view; private final HumanEntity who; private final int slot; private boolean cancelled;
    public InventoryClickEvent(InventoryView view, HumanEntity who, int slot) { this.view = view; this.who = who; this.slot = slot; }
    public Inventory getInventory() { return view.getTopInventory(); }
    public Inventory getClickedInventory() { return slot < view.getTopInventory().items.length ? view.getTopInventory() : null; }
    public InventoryView getView() { return view; }
    public HumanEntity getWhoClicked() { return who; }
    public int getRawSlot() { return slot; }
    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancelled) { this.cancelled = cancelled; }
}
