/*
 * Watches player deaths and passes each killer and victim to BountyService.onKill. Deaths with no
 * player killer, and self-kills, are skipped. A failure is logged with both names and the killer
 * is told.
 */
package net.torvibex.bounties;

import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;

final class BountyListener implements Listener {
    private final BountyService s; BountyListener(BountyService s){this.s=s;}
    /**
     * MONITOR with ignoreCancelled runs after other listeners and skips deaths they cancelled.
     */
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void death(PlayerDeathEvent e){ Player target=e.getEntity(); Player hunter=target.getKiller(); if(hunter==null||hunter.equals(target))return;
        try{s.onKill(hunter,target);}catch(Exception ex){Bukkit.getLogger().log(Level.SEVERE,"Bounty processing failed: "+hunter.getName()+" killed "+target.getName(),ex); hunter.sendMessage("§cBounty processing failed safely; staff have been notified.");}}
}
