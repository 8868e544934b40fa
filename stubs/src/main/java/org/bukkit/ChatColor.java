// Stands in for Bukkit's ChatColor: each colour prints as its § code.
package org.bukkit;

/**
 * Only seven of Bukkit's colours exist here.
 */
public enum ChatColor {
    RED('c'), GOLD('6'), WHITE('f'), GRAY('7'), GREEN('a'), LIGHT_PURPLE('d'), YELLOW('e');
    private final char code;
    ChatColor(char code) { this.code = code; }
    @Override public String toString() { return "§" + code; }
}
