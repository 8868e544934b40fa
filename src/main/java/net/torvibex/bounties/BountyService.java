/*
 * Applies the bounty rules and moves money through the Vault economy, with Database holding
 * bounties, claims and a transaction journal. Placing checks limits, withdraws the amount plus
 * tax, then writes the bounty, depositing the charge back if that write fails. Kills pass
 * anti-abuse checks before a claim is recorded, and collect() later pays claims one at a time,
 * wrapping each deposit in begin and finish payout records. Amounts are longs converted through
 * Money with the configured currency scale.
 */
package net.torvibex.bounties;

import java.util.UUID;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.Statistic;
import org.bukkit.entity.Player;

final class BountyService {
    private final ParagonBounties p; private final Database db; private final Economy eco; private final int scale;
    /**
     * The scale is read once here; the other settings are read from config on each call.
     */
    BountyService(ParagonBounties p,Database db,Economy e){this.p=p;this.db=db;eco=e;scale=p.getConfig().getInt("currency-scale",2);}
    /**
     * Returns the value db.add reports, which is also passed to announcePlacement as the target's
     * new total.
     */
    long add(Player owner,OfflinePlayer target,long amount,boolean anon) throws Exception{
        if(!p.ready()) throw new IllegalStateException("Bounties are disabled");
        if(owner.getUniqueId().equals(target.getUniqueId())) throw new IllegalStateException("You cannot bounty yourself");
        // Immunity can only be checked while the target is online.
        if(target.isOnline()&&target.getPlayer().hasPermission("paragonbounties.immune"))throw new IllegalStateException("That player is bounty-immune");
        long min=Money.parse(p.getConfig().getString("minimum-bounty","100.00"),scale), max=Money.parse(p.getConfig().getString("maximum-contribution","1000000000.00"),scale);
        if(amount<min||amount>max) throw new IllegalArgumentException("Contribution must be "+Money.show(min,scale)+"-"+Money.show(max,scale));
        // The active-count limit only blocks a first contribution to a new target; adding to a
        // target already funded is allowed at the limit.
        if(db.activeCount(owner.getUniqueId())>=p.getConfig().getLong("maximum-active-contributions",10)&&db.contribution(owner.getUniqueId(),target.getUniqueId())==0)throw new IllegalStateException("Active contribution limit reached");
        // addExact throws ArithmeticException instead of wrapping if the total overflows a long.
        Database.Bounty old=db.get(target.getUniqueId()); long total=old==null?amount:Math.addExact(old.total(),amount);
        if(total>Money.parse(p.getConfig().getString("maximum-total-bounty","10000000000.00"),scale))throw new IllegalStateException("Target bounty maximum exceeded");
        // The tax is charged on top, so the player pays charge but only amount joins the bounty.
        long tax=Money.percent(amount,p.getConfig().getDouble("placement-tax-percent",0)); long charge=Math.addExact(amount,tax); String tx=UUID.randomUUID().toString();
        // The journal entry exists before any money moves, so an interrupted payment still leaves
        // a record.
        db.prepareJournal(tx,"PLACE",owner.getUniqueId(),charge); EconomyResponse w=eco.withdrawPlayer(owner,Money.vault(charge,scale));
        if(!w.transactionSuccess()){db.journal(tx,"ROLLED_BACK",w.errorMessage); throw new IllegalStateException("Economy rejected payment: "+w.errorMessage);} db.journal(tx,"FUNDS_WITHDRAWN",null);
        // Expiry is now plus hours times 3,600,000 ms; the default 168 hours adds 604,800,000 ms.
        // If the write fails, the charge is deposited back, the journal marks ROLLED_BACK or
        // MANUAL_REVIEW depending on that deposit, and the original exception is rethrown.
        try{ long result=db.add(target.getUniqueId(),target.getName()==null?target.getUniqueId().toString():target.getName(),owner.getUniqueId(),owner.getName(),amount,anon,System.currentTimeMillis()+p.getConfig().getLong("expiry-hours",168)*3_600_000L,tx); announcePlacement(owner,target,result,amount); return result;}
        catch(Exception e){EconomyResponse r=eco.depositPlayer(owner,Money.vault(charge,scale)); db.journal(tx,r.transactionSuccess()?"ROLLED_BACK":"MANUAL_REVIEW","DB failure; compensation="+r.errorMessage); throw e;}
    }
    /**
     * The refund percent defaults to 100; the returned value is what the GUI reports as queued for
     * collection.
     */
    long cancel(Player owner,OfflinePlayer target)throws Exception{return db.cancel(owner.getUniqueId(),target.getUniqueId(),p.getConfig().getDouble("cancel-refund-percent",100));}
    /**
     * Returns false when the victim has no bounty; the bypass permission skips every anti-abuse
     * check.
     */
    boolean onKill(Player hunter,Player target)throws Exception{Database.Bounty b=db.get(target.getUniqueId()); if(b==null)return false; if(hunter.hasPermission("paragonbounties.antiabuse.bypass"))return settle(hunter,target,b);
        String hi=ip(hunter), ti=ip(target); String reason=null;
        // Checks run in order (network address, playtime, then database history), and the first
        // reason found wins.
        if(p.getConfig().getBoolean("anti-abuse.enabled",true)){if(p.getConfig().getBoolean("anti-abuse.same-ip-block",true)&&hi!=null&&hi.equals(ti))reason="same network address";
            // PLAY_ONE_MINUTE counts ticks, so hours become hours*60*60*20; the default 2 hours is
            // 144,000 ticks.
            long play=p.getConfig().getLong("anti-abuse.minimum-playtime-hours",2)*60*60*20L; if(reason==null&&(hunter.getStatistic(Statistic.PLAY_ONE_MINUTE)<play||target.getStatistic(Statistic.PLAY_ONE_MINUTE)<play))reason="minimum playtime not met";
            // The repeat-claim window starts that many hours before now, in milliseconds.
            if(reason==null)reason=db.abuseReason(hunter.getUniqueId(),target.getUniqueId(),hi,ti,System.currentTimeMillis()-p.getConfig().getLong("anti-abuse.repeat-claim-hours",24)*3_600_000L);}
        if(reason!=null){db.recordBlocked(hunter.getUniqueId(),target.getUniqueId(),hi,ti,reason); hunter.sendMessage(ChatColor.RED+"Bounty payout blocked: "+reason); return false;}
        return settle(hunter,target,b);
    }
    /**
     * The paid amount comes from the recorded claim, not from the Bounty passed in.
     */
    private boolean settle(Player h,Player t,Database.Bounty b)throws Exception{long amount=db.claimBounty(h.getUniqueId(),h.getName(),t.getUniqueId(),t.getName(),ip(h),ip(t)).amount(); String msg=ChatColor.GOLD+"BOUNTY CLAIMED! "+ChatColor.WHITE+h.getName()+ChatColor.GRAY+" eliminated "+ChatColor.WHITE+t.getName()+ChatColor.GRAY+" for "+ChatColor.GREEN+Money.show(amount,scale); for(Player x:Bukkit.getOnlinePlayers()) if(x.hasPermission("paragonbounties.announcements")) x.sendMessage(msg); return true;}
    /**
     * Each claim is marked as a payout before the deposit and finished with its result after it; a
     * rejected deposit throws after claims already paid stay paid. No claims returns 0.
     */
    long collect(Player player)throws Exception{long paid=0;for(Database.Claim claim:db.claims(player.getUniqueId())){String tx=UUID.randomUUID().toString();long amount=db.beginPayout(claim.id(),player.getUniqueId(),tx);EconomyResponse r=eco.depositPlayer(player,Money.vault(amount,scale));db.finishPayout(claim.id(),tx,r.transactionSuccess(),r.errorMessage);if(!r.transactionSuccess())throw new IllegalStateException("Economy rejected payout: "+r.errorMessage);paid=Math.addExact(paid,amount);}return paid;}
    /**
     * Only totals at or above the placement minimum, default 10000.00, are announced.
     */
    private void announcePlacement(Player owner,OfflinePlayer target,long total,long added){long min=Money.parse(p.getConfig().getString("announcements.placement-minimum","10000.00"),scale);if(total<min)return;String text=ChatColor.LIGHT_PURPLE+"⚔ "+ChatColor.WHITE+(target.getName()==null?"Unknown":target.getName())+ChatColor.GRAY+" is now "+ChatColor.RED+"WANTED "+ChatColor.GRAY+"with "+ChatColor.GREEN+Money.show(total,scale)+ChatColor.GRAY+"! "+ChatColor.YELLOW+"/bounties";for(Player x:Bukkit.getOnlinePlayers())if(x.hasPermission("paragonbounties.announcements"))x.sendMessage(text);}
    /**
     * Null when the address is unknown; the same-address check then never matches.
     */
    private static String ip(Player x){return x.getAddress()==null?null:x.getAddress().getAddress().getHostAddress();}
}
