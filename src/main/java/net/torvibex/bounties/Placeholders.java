/*
 * Exposes bounty state to PlaceholderAPI: whether bounties are ready, a player's current bounty
 * total and the sum of their pending claims, with both amounts formatted at the configured
 * currency scale.
 */
package net.torvibex.bounties;

import java.util.Optional;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.OfflinePlayer;
import org.jetbrains.annotations.NotNull;

final class Placeholders extends PlaceholderExpansion {
    private final ParagonBounties plugin;
    private final Database database;

    Placeholders(ParagonBounties plugin, Database database) {
        this.plugin = plugin;
        this.database = database;
    }

    @NotNull
    @Override
    public String getIdentifier() {
        return "paragonbounties";
    }

    @NotNull
    @Override
    public String getAuthor() {
        return "Example Studio";
    }

    @NotNull
    @Override
    public String getVersion() {
        return "1.1.0";
    }

    @Override
    public boolean persist() {
        // Keeps the expansion registered when PlaceholderAPI reloads its expansions.
        return true;
    }

    @Override
    public String onRequest(OfflinePlayer player, @NotNull String identifier) {
        try {
            return switch (identifier) {
                case "enabled" -> String.valueOf(plugin.ready());
                // A player with no bounty record shows 0 formatted at the scale, while a null
                // player gets a bare '0'.
                case "bounty" -> player == null ? "0" : Money.show(Optional.ofNullable(database.get(player.getUniqueId())).map(Database.Bounty::total).orElse(0L), plugin.scale());
                case "pending" -> player == null ? "0" : Money.show(database.claims(player.getUniqueId()).stream().mapToLong(Database.Claim::amount).sum(), plugin.scale());
                // Null tells PlaceholderAPI the identifier is not handled.
                default -> null;
            };
        } catch (Exception exception) {
            // Any database failure shows ERR instead of propagating out of the placeholder
            // request.
            return "ERR";
        }
    }
}
