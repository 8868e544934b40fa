// Stands in for Bukkit's Statistic: play time, counted in ticks.
package org.bukkit;

public enum Statistic { PLAY_ONE_MINUTE }
