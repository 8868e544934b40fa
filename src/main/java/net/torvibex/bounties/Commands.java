/*
 * Routes the bounty player and admin commands, plus their tab completion, to a shared GUI, service
 * and database. onCommand dispatches on the command name: "bounties" opens the market board,
 * "bountyadmin" goes to admin, and any other name is handled as the player command, whose first
 * argument picks an action. Guard helpers throw exceptions for a missing permission, a non-player
 * sender or an unknown name. The one catch in onCommand sends the exception message as a red chat
 * line and still returns true, so the server never prints its own usage text.
 */
package net.torvibex.bounties;

import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

final class Commands implements CommandExecutor, TabCompleter {
    private final ParagonBounties plugin;
    private final Database database;
    private final BountyService service;
    private final BountyGui gui;

    Commands(ParagonBounties plugin, Database database, BountyService service) {
        this.plugin = plugin;
        this.database = database;
        this.service = service;
        // The GUI gets the same plugin, database and service instances as the commands, so both
        // act on one shared state.
        this.gui = new BountyGui(plugin, database, service);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        try {
            if (cmd.getName().equalsIgnoreCase("bounties")) {
                Player player = player(sender); require(player, "paragonbounties.use"); gui.market(player, 0); return true;
            }
            // The admin path skips the player check, so the console can run text-only admin
            // actions.
            if (cmd.getName().equalsIgnoreCase("bountyadmin")) return admin(sender, args);
            Player player = player(sender); require(player, "paragonbounties.use");
            if (args.length == 0) { gui.dashboard(player); return true; }
            switch (args[0].toLowerCase(Locale.ROOT)) {
                case "add", "set" -> {
                    require(player, "paragonbounties.add");
                    // A target name and an amount are required; a fourth word is optional.
                    if (args.length < 3) throw new IllegalArgumentException("Usage: /bounty add <player> <amount> [anonymous]");
                    OfflinePlayer off = find(args[1]);
                    // Only "anonymous" or "--anon" in any case marks the bounty anonymous. Any
                    // other fourth word is ignored, and the bounty stays public.
                    boolean anon = args.length > 3 && (args[3].equalsIgnoreCase("anonymous") || args[3].equalsIgnoreCase("--anon"));
                    if (anon) require(player, "paragonbounties.anonymous");
                    // The amount is parsed with the plugin's scale, and the returned total is
                    // shown with the same scale. A malformed amount throws here, and its message
                    // reaches the sender through the catch below.
                    long total = service.add(player, off, Money.parse(args[2], plugin.scale()), anon);
                    player.sendMessage("§aBounty funded successfully. New total: " + Money.show(total, plugin.scale()));
                    gui.target(player, off.getUniqueId()); return true;
                }
                case "check", "view" -> {
                    if (args.length < 2) { gui.market(player, 0); return true; }
                    OfflinePlayer off = find(args[1]);
                    // If the target has no active bounty, this throws and the target view is never
                    // opened.
                    var bounty = database.get(off.getUniqueId()); if (bounty == null) throw new IllegalStateException("No active bounty on that player");
                    gui.target(player, off.getUniqueId()); return true;
                }
                case "cancel" -> {
                    require(player, "paragonbounties.cancel");
                    // Without a name, cancel shows the player's own contributions instead.
                    if (args.length < 2) { gui.mine(player); return true; }
                    gui.cancel(player, find(args[1]).getUniqueId()); return true;
                }
                case "collect", "rewards" -> { require(player, "paragonbounties.collect"); gui.rewards(player); return true; }
                case "history" -> { gui.history(player); return true; }
                case "mine", "contributions" -> { gui.mine(player); return true; }
                case "help", "guide" -> { guide(player); return true; }
            }
            // This is reached only when no case matched, because every case returns.
            throw new IllegalArgumentException("Unknown action. Use /bounty help");
        } catch (Exception ex) { sender.sendMessage("§c" + (ex.getMessage() == null ? "Operation failed safely" : ex.getMessage())); return true; }
    }

    private boolean admin(CommandSender sender, String[] args) throws Exception {
        require(sender, "paragonbounties.admin");
        // No arguments or "gui" opens the admin GUI, which requires a player; from the console,
        // player() throws.
        if (args.length == 0 || args[0].equalsIgnoreCase("gui")) { gui.admin(player(sender)); return true; }
        switch(args[0].toLowerCase(Locale.ROOT)) {
            case "status" -> sender.sendMessage("enabled=" + plugin.ready() + ", configured=" + plugin.getConfig().getBoolean("enabled") + ", vault=" + plugin.economy().getName() +
                    ", open=" + database.openCount() + ", escrow=" + Money.show(database.totalOpen(), plugin.scale()));
            // Enabling is refused while unresolved journal entries exist. The config is saved
            // before reloadAll, so the reload reads the new flag.
            case "enable" -> { if (!database.unresolved().isEmpty()) throw new IllegalStateException("Unresolved journal entries exist"); plugin.getConfig().set("enabled", true); plugin.saveConfig(); plugin.reloadAll(); sender.sendMessage("§aBounties enabled."); }
            case "disable" -> { plugin.getConfig().set("enabled", false); plugin.saveConfig(); plugin.reloadAll(); sender.sendMessage("§eBounties disabled."); }
            case "journal" -> sender.sendMessage(database.unresolved().isEmpty()? "§aJournal clean." : "§c"+String.join("\n", database.unresolved()));
            // The message tells the sender that contributor refunds were queued.
            case "remove" -> { if(args.length<2) throw new IllegalArgumentException("Usage: /bountyadmin remove <player>"); database.adminRemove(find(args[1]).getUniqueId(), 100.0); sender.sendMessage("§eBounty removed; contributor refunds were queued."); }
            case "reload" -> { plugin.reloadAll(); sender.sendMessage("§aConfiguration reloaded."); }
            default -> throw new IllegalArgumentException("Usage: /bountyadmin <gui|status|enable|disable|journal|remove|reload>");
        }
        return true;
    }

    private static Player player(CommandSender sender){ if(sender instanceof Player player) return player; throw new IllegalStateException("This action requires a player"); }
    private static void require(CommandSender sender, String perm){ if(!sender.hasPermission(perm)) throw new IllegalStateException("You do not have permission: "+perm); }
    /**
     * Bukkit returns a player object even for a name that has never joined. The played-before or
     * online check rejects such names.
     */
    private static OfflinePlayer find(String name){ OfflinePlayer player=Bukkit.getOfflinePlayer(name); if(!player.hasPlayedBefore() && !player.isOnline()) throw new IllegalArgumentException("Player not found: "+name); return player; }
    private static void guide(Player player){ player.sendMessage("§8━━━━━━━━━━━━━━━━━━━━━━━━\n§d§lPARAGON BOUNTIES\n§f/bounty §7— Personal dashboard\n§f/bounties §7— Most Wanted board\n§f/bounty add <player> <amount> [anonymous]\n§f/bounty check <player>\n§f/bounty cancel [player]\n§f/bounty collect\n§f/bounty history\n§8━━━━━━━━━━━━━━━━━━━━━━━━"); }

    @Override public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args){
        // Admin completions are offered only for the first argument.
        if(command.getName().equalsIgnoreCase("bountyadmin")) return args.length==1 ? List.of("gui","status","enable","disable","journal","remove","reload") : List.of();
        if(args.length==1) return List.of("add","check","cancel","collect","mine","history","help");
        // Online player names are offered for the second argument of add, check and cancel. The
        // list is not filtered by the prefix typed so far.
        if(args.length==2 && Set.of("add","check","cancel").contains(args[0].toLowerCase(Locale.ROOT))) return Bukkit.getOnlinePlayers().stream().map(Player::getName).toList();
        return List.of();
    }
}
