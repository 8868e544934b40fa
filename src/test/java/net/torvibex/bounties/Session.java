/*
 * Lets tests start the plug-in's server on a script of console lines and read back its transcript
 * and its database file. Call config before a start that needs bounties on. Tests call database
 * between runs, after run has returned and the server has stopped.
 */
package net.torvibex.bounties;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.Server;

import static org.junit.jupiter.api.Assertions.assertTrue;

// Runs console lines on the stand-in server, which loads the plug-in from target/classes, in a temporary folder.
final class Session {
    interface Check<T> { T on(Database database) throws Exception; }
    /**
     * One Economy serves every run, so balances survive restarts.
     */
    final Path root; final Economy economy = new Economy();
    Session(Path root) { this.root = root; }
    Path folder() { return root.resolve("plugins/ParagonBounties"); }

    // Writes the default config.yml with bounties enabled, the stand-in economy trusted, and the given "key: value" settings.
    Session config(String... settings) throws Exception {
        // Reads the default config from the built classes, so the build must have copied it there
        // first. It then turns bounties on and puts StandIn at the head of the list that begins
        // with Essentials.
        String text = Files.readString(Path.of("target/classes/config.yml")).replace("enabled: false", "enabled: true").replace("[Essentials", "[StandIn, Essentials");
        // Each "key: value" replaces the first line with that key: the line's leading spaces are
        // kept and the rest of the line becomes the setting.
        for (String setting : settings) text = text.replaceFirst("(?m)^(\\s*)" + setting.split(":")[0] + ":.*$", "$1" + setting);
        Files.createDirectories(folder()); Files.writeString(folder().resolve("config.yml"), text); return this;
    }

    String run(String... lines) throws Exception { return run(economy, lines); }

    String run(Economy economy, String... lines) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Server.run returns only after stop, which shuts the scheduler and disables the plug-in,
        // so the transcript is complete when read; UTF-8 keeps the ✦ in view titles.
        new Server(root.toFile(), new File("target/classes"), new PrintStream(out, true, StandardCharsets.UTF_8), economy).run(new BufferedReader(new StringReader(String.join("\n", lines))));
        return out.toString(StandardCharsets.UTF_8);
    }

    <T> T database(Check<T> check) throws Exception { try (Database database = new Database(folder().resolve("bounties-v2.db"))) { return check.on(database); } }

    /**
     * Returns the first column of each row of the query as strings, read inside db.tx.
     */
    List<String> column(String sql) throws Exception {
        return database(db -> db.tx(connection -> {
            List<String> values = new ArrayList<>();
            try (ResultSet result = connection.createStatement().executeQuery(sql)) { while (result.next()) values.add(result.getString(1)); }
            return values;
        }));
    }

    /**
     * Tests use it to find a player's rows in the database by name.
     */
    static UUID id(String name) { return Bukkit.getOfflinePlayer(name).getUniqueId(); }
    static void has(String out, String... texts) { for (String text : texts) assertTrue(out.contains(text), "missing \"" + text + "\" in:\n" + out); }
    static void lacks(String out, String text) { assertTrue(!out.contains(text), "unexpected \"" + text + "\" in:\n" + out); }
}
