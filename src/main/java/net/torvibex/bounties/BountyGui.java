/*
 * Builds the bounty chest menus and turns clicks in them into navigation or BountyService actions.
 * Every menu is created through inventory(), which attaches a Holder recording the view, page and
 * target UUID. click() recognises its own menus by that holder and reads the view and raw slot to
 * choose the next menu or action. Menu contents are read from Database each time a menu is built,
 * and list views query again on click to map a slot back to an entry. Exceptions from any step
 * reach the player as a red chat message.
 */
package net.torvibex.bounties;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

/**
 * Shared by all menus; the only per-menu state is what each Holder carries, so nothing here
 * changes between clicks.
 */
final class BountyGui implements Listener {
    private final ParagonBounties plugin; private final Database database; private final BountyService service;
    /**
     * Each constant pairs one builder method with one branch of the click switch.
     */
    enum View { DASHBOARD, MARKET, TARGET, MINE, REWARDS, HISTORY, CANCEL, ADMIN }
    /**
     * Marks an inventory as one of these menus; page is used only by MARKET and target only by
     * TARGET and CANCEL, the rest pass 0 and null.
     */
    static final class Holder implements InventoryHolder { final View view; final int page; final UUID target; private Inventory inventory; Holder(View view,int page,UUID target){this.view=view;this.page=page;this.target=target;}
        /**
         * getInventory returns null until inventory() stores the created chest, which the private
         * inventory() helper does straight after creation.
         */
        public Inventory getInventory(){return inventory;} void inventory(Inventory value){inventory=value;} }
    BountyGui(ParagonBounties plugin, Database database, BountyService service){this.plugin=plugin;this.database=database;this.service=service;}

    void dashboard(Player player) throws Exception {
        // Slots 10, 12, 14, 16 and 22 here must match the DASHBOARD branch of click().
        Inventory inv=inventory(player,View.DASHBOARD,27,"§8✦ §d§lBOUNTY DASHBOARD §8✦",0,null);
        inv.setItem(10,item(Material.COMPASS,"§d§lMost Wanted",List.of("§7Browse active player bounties.","","§eClick to open")));
        inv.setItem(12,item(Material.EMERALD,"§a§lPlace a Bounty",List.of("§7Fund a bounty from your balance.","","§f/bounty add <player> <amount>")));
        inv.setItem(14,item(Material.WRITABLE_BOOK,"§6§lMy Contributions",List.of("§7Review or cancel your active bounties.","","§eClick to open")));
        // Adds up the amount of every pending claim; with no claims the sum is 0.
        long pending=database.claims(player.getUniqueId()).stream().mapToLong(Database.Claim::amount).sum();
        inv.setItem(16,item(Material.GOLD_INGOT,"§e§lRewards & Refunds",List.of("§7Pending: §a"+Money.show(pending,plugin.scale()),"","§eClick to collect")));
        inv.setItem(22,item(Material.CLOCK,"§b§lMy History",List.of("§7Recent placements, claims and cancellations.","","§eClick to open")));
        player.openInventory(inv);
    }

    void market(Player player,int page) throws Exception {
        Inventory inv=inventory(player,View.MARKET,54,"§8✦ §d§lMOST WANTED §8✦",page,null); int slot=0;
        // Page p reads up to 45 bounties starting at offset p*45 into slots 0-44; page 2 starts at
        // offset 90.
        for(Database.Bounty bounty:database.top(45,page*45)) inv.setItem(slot++,head(bounty));
        // Both arrows are always drawn; click() only moves back when page is above 0 and forward
        // when the next page has at least one bounty.
        inv.setItem(45,item(Material.ARROW,"§ePrevious Page",List.of()));
        inv.setItem(49,item(Material.NETHER_STAR,"§d§lMarket Overview",List.of("§7Open bounties: §f"+database.openCount(),"§7Total value: §a"+Money.show(database.totalOpen(),plugin.scale()),"","§eClick for dashboard")));
        // Slot 53 is the last slot of the 54-slot chest.
        inv.setItem(53,item(Material.ARROW,"§eNext Page",List.of())); player.openInventory(inv);
    }

    void target(Player player,UUID target) throws Exception {
        // When opened from a click, this message is shown by the catch in click().
        Database.Bounty bounty=database.get(target); if(bounty==null) throw new IllegalStateException("That bounty is no longer active");
        Inventory inv=inventory(player,View.TARGET,27,"§8✦ §c§lWANTED: §f"+bounty.name(),0,target); inv.setItem(11,head(bounty));
        inv.setItem(13,item(Material.EMERALD,"§a§lAdd to Bounty",List.of("§7Current value: §a"+Money.show(bounty.total(),plugin.scale()),"","§f/bounty add "+bounty.name()+" <amount>")));
        // The contribution may be 0; cancel() then refuses to open the confirmation menu.
        long mine=database.contribution(player.getUniqueId(),target); inv.setItem(15,item(Material.BARRIER,"§c§lCancel My Contribution",List.of("§7Your contribution: §e"+Money.show(mine,plugin.scale()),"","§eClick to review")));
        inv.setItem(22,item(Material.ARROW,"§7Back to Most Wanted",List.of())); player.openInventory(inv);
    }

    void mine(Player player) throws Exception { Inventory inv=inventory(player,View.MINE,54,"§8✦ §6§lMY CONTRIBUTIONS §8✦",0,null); int slot=0;
        // Slot index equals list index, which click() relies on to find the clicked contribution
        // again.
        for(Database.Contribution c:database.contributions(player.getUniqueId())) inv.setItem(slot++,item(Material.PAPER,"§e"+c.targetName(),List.of("§7Contribution: §a"+Money.show(c.amount(),plugin.scale()),"","§eClick to cancel")));
        inv.setItem(49,item(Material.NETHER_STAR,"§dDashboard",List.of())); player.openInventory(inv); }

    void rewards(Player player) throws Exception { Inventory inv=inventory(player,View.REWARDS,27,"§8✦ §e§lREWARDS & REFUNDS §8✦",0,null); int slot=0; long total=0;
        // The total counts every claim, but only the first 18 get an icon, keeping slots 18-26
        // free for the collect button at 22.
        for(Database.Claim claim:database.claims(player.getUniqueId())){ total+=claim.amount(); if(slot<18) inv.setItem(slot++,item(Material.GOLD_NUGGET,"§a"+Money.show(claim.amount(),plugin.scale()),List.of("§7"+claim.reason()))); }
        inv.setItem(22,item(Material.GOLD_INGOT,"§a§lCollect All",List.of("§7Total pending: §a"+Money.show(total,plugin.scale()),"","§eClick to collect safely"))); player.openInventory(inv); }

    /**
     * The date format uses the server's default locale and time zone.
     */
    void history(Player player) throws Exception { Inventory inv=inventory(player,View.HISTORY,54,"§8✦ §b§lBOUNTY HISTORY §8✦",0,null); int slot=0; SimpleDateFormat fmt=new SimpleDateFormat("MMM d, h:mm a");
        // At most 45 entries are read, so they fit slots 0-44 below the button at 49; created is
        // epoch milliseconds.
        for(Database.HistoryEntry h:database.history(player.getUniqueId(),45)) inv.setItem(slot++,item(Material.BOOK,"§f"+h.action()+" §7• §d"+safe(h.targetName()),List.of("§7Value: §a"+Money.show(h.amount(),plugin.scale()),"§7When: §f"+fmt.format(new Date(h.created())))));
        inv.setItem(49,item(Material.NETHER_STAR,"§dDashboard",List.of())); player.openInventory(inv); }

    /**
     * Both checks run before anything is drawn, so a missing bounty or a zero contribution opens
     * no menu.
     */
    void cancel(Player player,UUID target) throws Exception { Database.Bounty bounty=database.get(target); long amount=database.contribution(player.getUniqueId(),target); if(bounty==null||amount<=0) throw new IllegalStateException("You have no active contribution there");
        // Keeping the contribution returns to the contributions list, not the target menu.
        Inventory inv=inventory(player,View.CANCEL,27,"§8✦ §c§lCONFIRM CANCELLATION §8✦",0,target); inv.setItem(11,item(Material.LIME_CONCRETE,"§a§lKeep Contribution",List.of("§7Return without changing anything.")));
        inv.setItem(13,head(bounty)); inv.setItem(15,item(Material.RED_CONCRETE,"§c§lCancel & Queue Refund",List.of("§7Contribution: §e"+Money.show(amount,plugin.scale()),"§7Refund follows configured policy.","","§cClick to confirm"))); player.openInventory(inv); }

    /**
     * Shows plugin.ready() and the name of the Vault economy in use.
     */
    void admin(Player player) throws Exception { Inventory inv=inventory(player,View.ADMIN,27,"§8✦ §c§lBOUNTY ADMIN §8✦",0,null); inv.setItem(10,item(Material.LEVER,"§eSystem Status",List.of("§7Enabled: §f"+plugin.ready(),"§7Vault: §f"+plugin.economy().getName())));
        inv.setItem(12,item(Material.COMPARATOR,"§dUnresolved Journal",List.of("§7Entries: §f"+database.unresolved().size(),"","§7Use /bountyadmin journal for details.")));
        inv.setItem(14,item(Material.BOOK,"§bTesting Guide",List.of("§7Verify placement, restart, kill,","§7collection, cancellation and expiry.")));
        inv.setItem(16,item(Material.BARRIER,"§cDisable Bounties",List.of("§7Use /bountyadmin disable"))); player.openInventory(inv); }

    /**
     * Any click while one of these menus is on top is cancelled, including clicks in the player's
     * own inventory, so no items move; only clicks in the top inventory go further, where the raw
     * slot equals the chest slot index.
     */
    @EventHandler public void click(InventoryClickEvent event){ if(!(event.getInventory().getHolder() instanceof Holder holder)||!(event.getWhoClicked() instanceof Player player)) return; event.setCancelled(true); if(event.getClickedInventory()!=event.getView().getTopInventory()) return; try {
        // Each case reads the database at click time, so a market or contribution slot resolves to
        // whatever entry now sits at that index. Collecting and confirming a cancellation both
        // reopen the rewards menu, so the player sees the new pending total.
        int slot=event.getRawSlot(); switch(holder.view){case DASHBOARD->{if(slot==10)market(player,0);else if(slot==12){player.closeInventory();player.sendMessage("§dPlace a bounty: §f/bounty add <player> <amount>");}
        else if(slot==14)mine(player);else if(slot==16)rewards(player);else if(slot==22)history(player);} case MARKET->{ if(slot<45){Database.Bounty b=database.top(45,holder.page*45).stream().skip(slot).findFirst().orElse(null); if(b!=null)target(player,b.target());} else if(slot==45&&holder.page>0)market(player,holder.page-1); else if(slot==49)dashboard(player); else if(slot==53&&!database.top(1,(holder.page+1)*45).isEmpty())market(player,holder.page+1);} case TARGET->{ if(slot==13){Database.Bounty b=database.get(holder.target);player.closeInventory();player.sendMessage("§dAdd funds: §f/bounty add "+b.name()+" <amount>");} else if(slot==15)cancel(player,holder.target); else if(slot==22)market(player,0);} case MINE->{ if(slot<45){List<Database.Contribution> list=database.contributions(player.getUniqueId());if(slot<list.size())cancel(player,list.get(slot).target());} else if(slot==49)dashboard(player);} case REWARDS->{if(slot==22){long paid=service.collect(player);player.sendMessage("§aCollected "+Money.show(paid,plugin.scale()));rewards(player);}} case HISTORY->{if(slot==49)dashboard(player);} case CANCEL->{if(slot==11)mine(player);else if(slot==15){long refund=service.cancel(player,Bukkit.getOfflinePlayer(holder.target));player.sendMessage("§eCancellation complete. "+Money.show(refund,plugin.scale())+" queued for collection.");rewards(player);}} default->{}} }
        catch(Exception exception){player.sendMessage("§c"+(exception.getMessage()==null?"Operation failed safely":exception.getMessage()));} }
    /**
     * Bukkit needs the holder before the inventory exists, so the holder is given its inventory
     * afterwards.
     */
    private Inventory inventory(Player player,View view,int size,String title,int page,UUID target){Holder holder=new Holder(view,page,target);Inventory inventory=Bukkit.createInventory(holder,size,title);holder.inventory(inventory);return inventory;}
    /**
     * The expiry is an epoch-millisecond value printed with Date's default text form.
     */
    private ItemStack head(Database.Bounty bounty){ItemStack item=new ItemStack(Material.PLAYER_HEAD);SkullMeta meta=(SkullMeta)item.getItemMeta();meta.setOwningPlayer(Bukkit.getOfflinePlayer(bounty.target()));meta.setDisplayName("§c§l"+bounty.name());meta.setLore(List.of("§7Bounty: §a"+Money.show(bounty.total(),plugin.scale()),"§7Expires: §f"+new Date(bounty.expires()),"","§eClick for details"));item.setItemMeta(meta);return item;}
    /**
     * Buttons with nothing to explain pass an empty lore list.
     */
    private static ItemStack item(Material material,String name,List<String> lore){ItemStack item=new ItemStack(material);ItemMeta meta=item.getItemMeta();meta.setDisplayName(name);meta.setLore(lore);item.setItemMeta(meta);return item;}
    /**
     * Null or blank target names show as "Unknown".
     */
    private static String safe(String value){return value==null||value.isBlank()?"Unknown":value;}
}
