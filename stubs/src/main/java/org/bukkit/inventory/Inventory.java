// Stands in for Bukkit's Inventory: a titled chest of item slots that a holder owns.
package org.bukkit.inventory;

public class Inventory {
    private final InventoryHolder holder; public final String title; public final ItemStack[] items;
    public Inventory(InventoryHolder holder, int size, String title) { this.holder = holder; this.title = title; items = new ItemStack[size]; }
    public InventoryHolder getHolder() { return holder; }
    public void setItem(int slot, ItemStack item) { items[slot] = item; }
}
