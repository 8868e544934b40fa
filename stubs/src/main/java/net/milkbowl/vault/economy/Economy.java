// Stands in for Vault's Economy, as the in-memory economy that the stand-in server registers.
package net.milkbowl.vault.economy;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.OfflinePlayer;

/**
 * Vault's Economy is an interface; this stub keeps balances itself, unknown players at 0.
 */
public class Economy {
    private final Map<UUID, Double> balances = new ConcurrentHashMap<>();
    public String getName() { return "StandIn Economy"; }
    public double getBalance(OfflinePlayer player) { return balances.getOrDefault(player.getUniqueId(), 0.0); }

    public synchronized EconomyResponse withdrawPlayer(OfflinePlayer player, double amount) {
        if (amount > getBalance(player)) return new EconomyResponse(false, "Insufficient funds");
        balances.merge(player.getUniqueId(), -amount, Double::sum); return new EconomyResponse(true, null);
    }

    public synchronized EconomyResponse depositPlayer(OfflinePlayer player, double amount) { balances.merge(player.getUniqueId(), amount, Double::sum); return new EconomyResponse(true, null); }
}
