// Stands in for the Minecraft server (org.bukkit.Server): loads one plug-in from its jar, plays its own plugin manager, services manager and scheduler, and reads players' actions from a console.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;
import net.milkbowl.vault.economy.Economy;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class Server {
    final Map<UUID, Player> players = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final List<Listener> listeners = new ArrayList<>();
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(task -> { Thread thread = new Thread(task, "Scheduler"); thread.setDaemon(true); return thread; });
    private final CommandSender console = new CommandSender() {
        @Override public void sendMessage(String message) { print("console", message); }
        @Override public boolean hasPermission(String permission) { return true; }
    };
    final Logger logger = logger("server");
    private final PrintStream out; private final Economy economy; private final JavaPlugin plugin; private final String name; private boolean enabled;

    // Reads plugin.yml from the jar (or classes folder), loads the main class through a class loader over it, registers the economy and enables the plug-in.
    @SuppressWarnings("unchecked")
    public Server(File root, File jar, PrintStream out, Economy economy) throws Exception {
        this.out = out; this.economy = economy; Bukkit.server = this;
        URLClassLoader loader = new URLClassLoader(new URL[] {jar.toURI().toURL()}, Server.class.getClassLoader());
        Map<String, Object> description;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) { description = new Yaml().load(in); }
        name = (String) description.get("name");
        ((Map<String, Map<String, Object>>) description.getOrDefault("commands", Map.of())).forEach((command, values) -> {
            PluginCommand pluginCommand = new PluginCommand(command); commands.put(command, pluginCommand);
            if (values != null) for (Object alias : (List<Object>) values.getOrDefault("aliases", List.of())) commands.put(String.valueOf(alias), pluginCommand);
        });
        ((Map<String, Map<String, Object>>) description.getOrDefault("permissions", Map.of())).forEach((permission, values) ->
                permissionDefaults.put(permission, String.valueOf(values == null ? "op" : values.getOrDefault("default", "op"))));
        plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getConstructor().newInstance();
        plugin.init(this, new File(root, "plugins/" + name), logger(name));
        enabled = true; plugin.onEnable();
        if (!enabled) out.println("[server] " + name + " disabled itself");
    }

    private Logger logger(String prefix) {
        Logger logger = Logger.getAnonymousLogger(); logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override public void publish(LogRecord record) { out.println("[" + prefix + "] " + record.getLevel() + ": " + record.getMessage() + (record.getThrown() == null ? "" : " " + record.getThrown())); }
            @Override public void flush() {}
            @Override public void close() {}
        });
        return logger;
    }

    static UUID offlineId(String name) { return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)); }
    public PluginCommand getPluginCommand(String name) { return commands.get(name); }
    /**
     * The plugin manager, services manager and scheduler are all this one object here, whereas
     * Bukkit has a separate object for each.
     */
    public Server getPluginManager() { return this; }
    public Server getServicesManager() { return this; }
    public Server getScheduler() { return this; }
    /**
     * Reports Vault and PlaceholderAPI as enabled without loading either, and any other name as
     * not; Bukkit answers from the plug-ins it has actually loaded.
     */
    public boolean isPluginEnabled(String name) { return List.of("Vault", "PlaceholderAPI").contains(name); }
    public void registerEvents(Listener listener, JavaPlugin plugin) { listeners.add(listener); }
    public void disablePlugin(JavaPlugin plugin) { if (enabled) { enabled = false; plugin.onDisable(); } }
    /**
     * Offers the economy to any caller whose type it is an instance of, with no registration step;
     * Bukkit returns only what plug-ins have registered.
     */
    public <T> RegisteredServiceProvider<T> getRegistration(Class<T> type) { return type.isInstance(economy) ? new RegisteredServiceProvider<>(type.cast(economy)) : null; }
    /**
     * Counts a tick as 50 ms, runs on one daemon thread and returns nothing, whereas Bukkit
     * returns a BukkitTask that can be cancelled.
     */
    public void runTaskTimerAsynchronously(JavaPlugin plugin, Runnable task, long delay, long period) { scheduler.scheduleAtFixedRate(task, delay * 50, period * 50, TimeUnit.MILLISECONDS); }

    // A plugin.yml permission goes by its default (true, op, false, not op); operators have what plugin.yml doesn't declare.
    public boolean permitted(String permission, boolean op) {
        String value = permissionDefaults.getOrDefault(permission, "op");
        return value.equals("true") || value.equals("op") && op || value.equals("not op") && !op;
    }

    public void print(String who, String message) { out.println(("[" + who + "] " + message).replaceAll("§.", "").replace("\n", "\n[" + who + "] ")); }

    public void show(String who, Inventory inventory) {
        print(who, "opens " + inventory.title);
        for (int slot = 0; slot < inventory.items.length; slot++) if (inventory.items[slot] != null) {
            ItemMeta meta = inventory.items[slot].getItemMeta();
            print(who, "  " + slot + " " + meta.getDisplayName() + (meta.getLore().isEmpty() ? "" : ": " + String.join(" | ", meta.getLore())));
        }
    }

    void fire(Object event) throws Exception {
        for (Listener listener : listeners) for (Method method : listener.getClass().getMethods())
            if (method.isAnnotationPresent(EventHandler.class) && method.getParameterTypes()[0].isInstance(event)) { method.setAccessible(true); method.invoke(listener, event); }
    }

    // Starts the server in the working directory on the plug-in jar that the first argument names, and reads the console from standard input.
    public static void main(String[] args) throws Exception {
        new Server(new File("."), new File(args[0]), System.out, new Economy()).run(new BufferedReader(new InputStreamReader(System.in)));
    }

    // Runs console lines until "stop" or the end of input, then stops.
    public void run(BufferedReader console) throws Exception {
        for (String line; (line = console.readLine()) != null; ) {
            String[] words = line.trim().split(" +");
            if (words[0].equals("stop")) break;
            try { line(line.trim(), words); } catch (Exception exception) { out.println("[server] " + exception); }
        }
        stop();
    }

    private void line(String line, String[] words) throws Exception {
        switch (words[0]) {
            case "" -> {}
            case "join" -> join(words);
            case "quit" -> player(words[1]).online = false;
            case "tab" -> command(player(words[1]), words[2], Arrays.copyOfRange(words, 3, words.length + 1), true);
            case "click" -> click(player(words[1]), Integer.parseInt(words[2]));
            case "kill" -> { Player target = player(words[2]); target.killer = player(words[1]); fire(new PlayerDeathEvent(target)); }
            case "papi" -> print("papi", PlaceholderExpansion.setPlaceholders(player(words[1]), line.split(" +", 3)[2]));
            case "balance" -> print(words[1], "balance " + String.format("%.2f", economy.getBalance(player(words[1]))));
            case "wait" -> Thread.sleep((long) (Double.parseDouble(words[1]) * 1000));
            default -> command(words[0].equals("console") ? console : player(words[0]), words[1], Arrays.copyOfRange(words, 2, words.length), false);
        }
    }

    // join NAME [op] [balance=AMOUNT] [hours=PLAYED_HOURS] [ip=ADDRESS] [perm=P1,P2]: each new player gets its own loopback address.
    private void join(String[] words) {
        Player player = players.computeIfAbsent(offlineId(words[1]), id -> new Player(id, words[1], new InetSocketAddress("127.0.0." + (players.size() + 1), 25565)));
        player.online = true;
        for (String option : Arrays.copyOfRange(words, 2, words.length)) {
            String[] pair = option.split("=", 2);
            switch (pair[0]) {
                case "op" -> player.op = true;
                case "balance" -> economy.depositPlayer(player, Double.parseDouble(pair[1]) - economy.getBalance(player));
                case "hours" -> player.hours = Double.parseDouble(pair[1]);
                case "ip" -> player.address = new InetSocketAddress(pair[1], 25565);
                case "perm" -> player.permissions.addAll(List.of(pair[1].split(",")));
                default -> throw new IllegalArgumentException("Unknown join option " + option);
            }
        }
    }

    private Player player(String name) {
        Player player = players.get(offlineId(name));
        if (player == null) throw new IllegalArgumentException("No player " + name + " has joined");
        return player;
    }

    // Runs /command (or, for tab, prints the completions of the word after args) through plugin.yml's commands and aliases.
    private void command(CommandSender sender, String slashed, String[] args, boolean tab) {
        String label = slashed.replaceFirst("^/", ""); PluginCommand command = enabled ? commands.get(label) : null;
        if (command == null) sender.sendMessage("Unknown command: /" + label);
        else if (tab) { args[args.length - 1] = ""; out.println("[tab] " + String.join(", ", command.tabComplete(sender, label, args))); }
        else command.execute(sender, label, args);
    }

    private void click(Player player, int slot) throws Exception {
        Inventory inventory = player.open;
        if (inventory == null) throw new IllegalStateException(player.getName() + " has no inventory open");
        InventoryClickEvent event = new InventoryClickEvent(new InventoryView(inventory), player, slot); fire(event);
        if (!event.isCancelled() && slot < inventory.items.length && inventory.items[slot] != null) { print(player.getName(), "took " + inventory.items[slot].getItemMeta().getDisplayName()); inventory.items[slot] = null; }
    }

    private void stop() throws InterruptedException { scheduler.shutdownNow(); scheduler.awaitTermination(5, TimeUnit.SECONDS); disablePlugin(plugin); }
}
