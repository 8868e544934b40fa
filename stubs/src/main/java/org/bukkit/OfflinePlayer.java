// Stands in for Bukkit's OfflinePlayer: a player known by UUID and name who is not online.
package org.bukkit;

import java.util.UUID;

import org.bukkit.entity.Player;

public class OfflinePlayer {
    private final UUID id; private final String name;
    public OfflinePlayer(UUID id, String name) { this.id = id; this.name = name; }
    public UUID getUniqueId() { return id; }
    public String getName() { return name; }
    public boolean isOnline() { return false; }
    public Player getPlayer() { return null; }
    public boolean hasPlayedBefore() { return false; }
}
