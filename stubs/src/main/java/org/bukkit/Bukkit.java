// Stands in for Bukkit's static entry point, backed by the running stand-in server.
package org.bukkit;

import java.util.Collection;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

public final class Bukkit {
    static Server server;
    private Bukkit() {}
    public static Server getServer() { return server; }
    public static Logger getLogger() { return server.logger; }
    /**
     * Any size is accepted here; Bukkit throws unless the size is a multiple of 9 from 9 to 54.
     */
    public static Inventory createInventory(InventoryHolder holder, int size, String title) { return new Inventory(holder, size, title); }
    public static OfflinePlayer getOfflinePlayer(UUID id) { Player player = server.players.get(id); return player != null ? player : new OfflinePlayer(id, null); }
    public static OfflinePlayer getOfflinePlayer(String name) { UUID id = Server.offlineId(name); Player player = server.players.get(id); return player != null ? player : new OfflinePlayer(id, name); }
    public static Collection<? extends Player> getOnlinePlayers() { return server.players.values().stream().filter(Player::isOnline).toList(); }
}
