/*
 * Boots the bounty plugin. It opens the database, recovers interrupted placements and binds the
 * Vault economy. It then wires commands, listeners, the GUI and optional placeholders around one
 * shared BountyService. A database or provider failure disables the plugin before anything is
 * registered. A repeating async task expires bounties with a configured refund percent, and
 * ready() gates bounty use on the enabled setting plus providerAllowed.
 */
package net.torvibex.bounties;

import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.logging.Level;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

public final class ParagonBounties extends JavaPlugin {
    private Database database;
    private Economy economy;
    private BountyService service;
    /**
     * Set by refreshProvider and possibly cleared by audit; both run on enable and reload, so a
     * lock lasts until a reload finds no unresolved entries.
     */
    private boolean providerAllowed;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        saveResource("messages.yml", false);
        try {
            database = new Database(getDataFolder().toPath().resolve(getConfig().getString("database-file", "bounties-v2.db")));
            // Returns how many interrupted placements were turned into refund claims; zero logs
            // nothing.
            int recovered = database.recoverCertain();
            if (recovered > 0) {
                getLogger().warning("Recovered " + recovered + " interrupted placements to refund claims.");
            }
        } catch (Exception exception) {
            getLogger().log(Level.SEVERE, "Database failed", exception);
            // Returning early keeps anything from being wired to an unusable database.
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        RegisteredServiceProvider<Economy> registration = getServer().getServicesManager().getRegistration(Economy.class);
        if (registration == null) {
            getLogger().severe("Vault has no economy provider");
            // The database is already open at this point; onDisable still closes it because the
            // field is non-null.
            getServer().getPluginManager().disablePlugin(this);
            return;
        }
        economy = registration.getProvider();
        refreshProvider();
        service = new BountyService(this, database, economy);
        Commands commands = new Commands(this, database, service);
        register("bounty", commands);
        register("bounties", commands);
        register("bountyadmin", commands);
        getServer().getPluginManager().registerEvents(new BountyListener(service), this);
        getServer().getPluginManager().registerEvents(new BountyGui(this, database, service), this);
        if (getServer().getPluginManager().isPluginEnabled("PlaceholderAPI")) {
            new Placeholders(this, database).register();
        }
        // Seconds become ticks at 20 per second with a floor of 20, so the default 60 gives 1200
        // ticks and 0 or a negative value gives 20.
        long ticks = Math.max(20L, getConfig().getLong("expiry-scan-seconds", 60L) * 20L);
        getServer().getScheduler().runTaskTimerAsynchronously(this, () -> {
            try {
                database.expire(System.currentTimeMillis(), getConfig().getDouble("expiry-refund-percent", 100.0D));
            } catch (Exception exception) {
                getLogger().log(Level.SEVERE, "Expiry failed", exception);
            }
        }, ticks, ticks);
        // Must run after refreshProvider so a journal lock is not overwritten by the provider
        // check.
        audit();
    }

    private void register(String name, Commands commands) {
        PluginCommand command = Objects.requireNonNull(getCommand(name), "Missing command " + name);
        command.setExecutor(commands);
        command.setTabCompleter(commands);
    }

    boolean ready() {
        return getConfig().getBoolean("enabled", false) && providerAllowed;
    }

    Database db() {
        return database;
    }

    Economy economy() {
        return economy;
    }

    int scale() {
        return getConfig().getInt("currency-scale", 2);
    }

    void reloadAll() {
        reloadConfig();
        refreshProvider();
        // Same order as on enable: refreshing may re-allow the provider, then audit re-locks it if
        // entries remain unresolved.
        audit();
    }

    // The economy provider is only trusted if its name contains one of the configured entries.
    private void refreshProvider() {
        // Matching is a case-insensitive substring test, so entry 'ECO' allows a provider named
        // 'MyEconomy'; an empty or missing list matches nothing and leaves ready() false.
        providerAllowed = getConfig().getStringList("required-vault-providers").stream()
                .anyMatch(value -> economy.getName().toLowerCase(Locale.ROOT).contains(value.toLowerCase(Locale.ROOT)));
    }

    // Any unresolved journal entry, or a failed check, locks bounties until resolved.
    private void audit() {
        getLogger().info("Vault provider: " + economy.getName());
        try {
            List<String> unresolved = database.unresolved();
            if (!unresolved.isEmpty()) {
                providerAllowed = false;
                getLogger().severe("Unresolved economy transactions lock bounties: " + unresolved);
            }
        } catch (Exception exception) {
            providerAllowed = false;
            getLogger().log(Level.SEVERE, "Journal audit failed", exception);
        }
    }

    @Override
    public void onDisable() {
        if (database != null) {
            try {
                database.close();
            } catch (Exception ignored) {
            }
        }
    }
}
