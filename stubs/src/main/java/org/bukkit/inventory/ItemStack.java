// Stands in for Bukkit's ItemStack: an item with its display meta (a skull meta for player heads).
package org.bukkit.inventory;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

public class ItemStack {
    private ItemMeta meta;
    public ItemStack(Material material) { meta = material == Material.PLAYER_HEAD ? new SkullMeta() : new ItemMeta(); }
    public ItemMeta getItemMeta() { return meta; }
    public void setItemMeta(ItemMeta meta) { this.meta = meta; }
}
