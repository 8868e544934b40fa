// Stands in for Bukkit's Material: the item kinds that the plug-in's GUIs show.
package org.bukkit;

public enum Material { ARROW, BARRIER, BOOK, CLOCK, COMPARATOR, COMPASS, EMERALD, GOLD_INGOT, GOLD_NUGGET, LEVER, LIME_CONCRETE, NETHER_STAR, PAPER, PLAYER_HEAD, RED_CONCRETE, WRITABLE_BOOK }
