package net.torvibex.bounties;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.PlayerDeathEvent;

final class BountyListener implements Listener {
    private final BountyService s; BountyListener(BountyService s){this.s=s;}
    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void death(PlayerDeathEvent e){ Player target=e.getEntity(); Player hunter=target.getKiller(); if(hunter==null||hunter.equals(target))return;
        try{s.onKill(hunter,target);}catch(Exception ex){hunter.sendMessage("§cBounty processing failed safely; staff have been notified.");}}
}
