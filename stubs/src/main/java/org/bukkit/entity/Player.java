// Stands in for Bukkit's Player: a player that the stand-in server's console plays.
package org.bukkit.entity;

import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.Statistic;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;

public class Player extends OfflinePlayer implements HumanEntity, CommandSender {
    public boolean online = true, op; public double hours; public final Set<String> permissions = new HashSet<>();
    public InetSocketAddress address; public Player killer; public Inventory open;
    public Player(UUID id, String name, InetSocketAddress address) { super(id, name); this.address = address; }
    @Override public boolean isOnline() { return online; }
    @Override public Player getPlayer() { return online ? this : null; }
    @Override public boolean hasPlayedBefore() { return true; }
    @Override public boolean hasPermission(String permission) { return permissions.contains(permission) || Bukkit.getServer().permitted(permission, op); }
    @Override public void sendMessage(String message) { Bukkit.getServer().print(getName(), message); }
    /**
     * Ignores which statistic is asked and returns hours in ticks (20 a second, so 72,000 an
     * hour); Bukkit returns each statistic's own count.
     */
    public int getStatistic(Statistic statistic) { return (int) (hours * 72_000); }
    public InetSocketAddress getAddress() { return address; }
    public Player getKiller() { return killer; }
    public void openInventory(Inventory inventory) { open = inventory; Bukkit.getServer().show(getName(), inventory); }
    public void closeInventory() { open = null; }
}
