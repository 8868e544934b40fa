// Stands in for Bukkit's InventoryView: the inventory that a player has open, on top of its own.
package org.bukkit.inventory;

public class InventoryView {
    private final Inventory top;
    public InventoryView(Inventory top) { this.top = top; }
    public Inventory getTopInventory() { return top; }
}
