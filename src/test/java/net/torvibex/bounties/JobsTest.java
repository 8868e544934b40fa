/*
 * Runs the bounty plug-in end to end. Each test gets a new Session on its own temporary folder and
 * usually writes a config first. It then feeds scripted console lines (joins, commands, clicks,
 * kills, waits) and asserts on the printed transcript and on the plug-in's database, opened
 * afterwards. Every s.run starts a new server over the same folder and Economy, so bounties,
 * claims and balances carry over between runs, but players must join again. The database keeps
 * money in hundredths, so $200.00 is checked as 20000.
 */
package net.torvibex.bounties;

import java.nio.file.Files;
import java.nio.file.Path;

import net.milkbowl.vault.economy.Economy;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static net.torvibex.bounties.Session.has;
import static net.torvibex.bounties.Session.id;
import static net.torvibex.bounties.Session.lacks;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

// One test a job of ../shared/JOBS.md, through the plug-in as the stand-in server loads it.
class JobsTest {
    /**
     * JUnit makes a new empty directory for each test, so no config or database leaks from one
     * test into the next.
     */
    @TempDir Path root;
    Session s;

    @BeforeEach void start() { s = new Session(root); }

    @Test void startWritesFilesAndARestartFindsTheSameBounties() throws Exception {
        // No config has been written yet, so this first start writes the defaults, which leave the
        // plug-in disabled and unconfigured.
        has(s.run("console /bountyadmin status"), "Vault provider: StandIn Economy", "[console] enabled=false, configured=false");
        assertTrue(Files.exists(s.folder().resolve("config.yml")) && Files.exists(s.folder().resolve("messages.yml")));
        s.config();
        s.run("join alice balance=500", "join bob", "alice /bounty add bob 200");
        // This is a new start on the same folder, so bob's bounty from the previous run is read
        // back from the database.
        has(s.run("join alice", "alice /bounties"), "[alice]   0 bob: Bounty: $200.00");
        // With a null economy, getRegistration returns null, so the plug-in disables itself at
        // startup and the server then answers its commands as unknown.
        has(s.run((Economy) null, "join alice", "alice /bounty"), "Vault has no economy provider", "[server] ParagonBounties disabled itself", "[alice] Unknown command: /bounty");
    }

    @Test void dashboardShowsPendingRewards() throws Exception {
        s.config();
        // The admin removal turns alice's $150.00 into a claim, which the dashboard shows in slot
        // 16 as pending.
        has(s.run("join alice balance=500", "join bob", "alice /bounty add bob 150", "console /bountyadmin remove bob", "alice /bounty"),
                "[alice] opens ✦ BOUNTY DASHBOARD ✦", "16 Rewards & Refunds: Pending: $150.00");
    }

    @Test void addFundsTheBountyWithTaxAndAnnouncesIt() throws Exception {
        // With a 10% tax on a $200.00 bounty, alice pays $220.00 in all, so 1000 − 220 leaves the
        // 780.00 asserted below, while the bounty itself holds only $200.00.
        s.config("placement-tax-percent: 10", "placement-minimum: '100.00'");
        String out = s.run("join alice balance=1000", "join bob", "join carol", "alice /bounty add bob 200", "balance alice");
        has(out, "[carol] ⚔ bob is now WANTED with $200.00!", "[alice] Bounty funded successfully. New total: $200.00", "[alice] opens ✦ WANTED: bob", "[alice] balance 780.00");
        assertEquals(20000L, (long) s.database(db -> db.get(id("bob")).total()));
    }

    @Test void boardAndTargetView() throws Exception {
        s.config();
        // carol checks herself to cover the reply for a player with no bounty.
        String out = s.run("join alice balance=500", "join bob", "join carol", "alice /bounty add bob 300", "carol /bounties", "carol /bounty check bob", "carol /bounty check carol");
        has(out, "[carol] opens ✦ MOST WANTED ✦", "[carol]   0 bob: Bounty: $300.00", "49 Market Overview: Open bounties: 1 | Total value: $300.00",
                "[carol]   13 Add to Bounty: Current value: $300.00", "[carol] No active bounty on that player");
    }

    @Test void cancelQueuesARefundAtTheConfiguredPercent() throws Exception {
        s.config("cancel-refund-percent: 50");
        // Cancel without a name lists alice's contributions; with a name it asks for confirmation,
        // and the click on slot 15 confirms. 50% of $300.00 gives the $150.00 claim, checked as
        // 15000.
        String out = s.run("join alice balance=500", "join bob", "alice /bounty add bob 300", "alice /bounty cancel", "alice /bounty cancel bob", "click alice 15");
        has(out, "[alice] opens ✦ MY CONTRIBUTIONS ✦", "[alice]   0 bob: Contribution: $300.00", "[alice] opens ✦ CONFIRM CANCELLATION ✦", "[alice] Cancellation complete. $150.00 queued for collection.");
        // After the cancel, bob has no bounty left, since alice was its only funder.
        assertNull(s.database(db -> db.get(id("bob"))));
        assertEquals(15000L, (long) s.database(db -> db.claims(id("alice")).get(0).amount()));
    }

    @Test void collectAllPaysEveryClaim() throws Exception {
        s.config();
        // Both removals queue refunds for alice, of $100.00 and $200.00. Slot 22 of the collect
        // view pays both, so 500 − 300 + 300 brings her back to 500.00.
        String out = s.run("join alice balance=500", "join bob", "join carol", "alice /bounty add bob 100", "alice /bounty add carol 200", "console /bountyadmin remove bob",
                "console /bountyadmin remove carol", "alice /bounty collect", "click alice 22", "balance alice");
        has(out, "[alice]   1 $200.00: Administrative bounty refund", "[alice] Collected $300.00", "[alice] balance 500.00");
        // Collecting must also delete the claims it paid.
        assertTrue(s.database(db -> db.claims(id("alice"))).isEmpty());
    }

    @Test void historyContributionsAndGuide() throws Exception {
        s.config();
        has(s.run("join alice balance=500", "join bob", "alice /bounty add bob 100", "alice /bounty history", "alice /bounty mine", "alice /bounty help"),
                "[alice] opens ✦ BOUNTY HISTORY ✦", "[alice]   0 ADD • bob: Value: $100.00", "[alice] opens ✦ MY CONTRIBUTIONS ✦", "[alice] PARAGON BOUNTIES");
    }

    @Test void aKillPaysTheBountyAsAnAnnouncedClaim() throws Exception {
        s.config();
        // carol joins without hours, fails the play-time minimum and her kill pays nothing; alice
        // and bob each have 3 hours.
        String out = s.run("join alice balance=500 hours=3", "join bob hours=3", "join carol", "alice /bounty add bob 400", "kill carol bob", "kill alice bob");
        has(out, "[carol] Bounty payout blocked: minimum playtime not met", "[bob] BOUNTY CLAIMED! alice eliminated bob for $400.00");
        // alice's kill turns the $400.00 bounty into a claim of 40000 for her and clears bob's
        // bounty.
        assertEquals(40000L, (long) s.database(db -> db.claims(id("alice")).get(0).amount()));
        assertNull(s.database(db -> db.get(id("bob"))));
        // This SQLite trigger aborts every insert into the kills table, so the next kill fails
        // while it is recorded, and the run must show a logged failure rather than break.
        s.database(db -> db.tx(connection -> connection.createStatement().execute("CREATE TRIGGER fail BEFORE INSERT ON kills BEGIN SELECT RAISE(ABORT, 'disk I/O error'); END")));
        has(s.run("join alice hours=3", "join bob hours=3", "alice /bounty add bob 100", "kill alice bob"), "[server] SEVERE: Bounty processing failed: alice killed bob");
    }

    @Test void clicksRouteThroughEveryViewAndNeverMoveItems() throws Exception {
        s.config();
        // The clicks walk from the dashboard into each view and back; the slot numbers follow the
        // plug-in's layouts and must change with them.
        String out = s.run("join alice balance=500", "join bob", "alice /bounty add bob 100", "alice /bounty",
                "click alice 10", "click alice 0", "click alice 13", "alice /bounty check bob", "click alice 22", "click alice 49",
                "click alice 12", "alice /bounty", "click alice 14", "click alice 49", "click alice 16", "alice /bounty", "click alice 22", "click alice 49",
                "alice /bounty mine", "click alice 0", "click alice 11", "click alice 0", "click alice 15", "click alice 22");
        has(out, "[alice] Add funds: /bounty add bob <amount>", "[alice] Place a bounty: /bounty add <player> <amount>", "[alice] Collected $100.00");
        // Every view alice opens, in order, one per command or click that opens a view.
        String[] titles = {"WANTED: bob", "BOUNTY DASHBOARD", "MOST WANTED", "WANTED: bob", "WANTED: bob", "MOST WANTED", "BOUNTY DASHBOARD", "BOUNTY DASHBOARD", "MY CONTRIBUTIONS",
                "BOUNTY DASHBOARD", "REWARDS & REFUNDS", "BOUNTY DASHBOARD", "BOUNTY HISTORY", "BOUNTY DASHBOARD", "MY CONTRIBUTIONS", "CONFIRM CANCELLATION",
                "MY CONTRIBUTIONS", "CONFIRM CANCELLATION", "REWARDS & REFUNDS", "REWARDS & REFUNDS"};
        // The pattern cuts each "opens" line down to its title: "[alice] opens ✦ WANTED: bob"
        // keeps group 1 and gives "WANTED: bob", while "[alice] opens ✦ BOUNTY DASHBOARD ✦" loses
        // both marks and gives "BOUNTY DASHBOARD".
        assertEquals(String.join("\n", titles), String.join("\n", out.lines().filter(line -> line.startsWith("[alice] opens")).map(line -> line.replaceAll(".*opens ✦ (WANTED: )?|.*opens |( ✦)?$", "$1")).toList()));
        // The server prints "took" for any click the plug-in leaves uncancelled, so its absence
        // shows that every GUI click was cancelled.
        lacks(out, "took ");
    }

    @Test void theTimerExpiresBountiesWithRefunds() throws Exception {
        // With expiry-hours 0, the new bounty expires at the first scan. Waiting 1.5 s gives the
        // one-second scan time to run, and 50% of $200.00 leaves alice $100.00 pending.
        s.config("expiry-hours: 0", "expiry-scan-seconds: 1", "expiry-refund-percent: 50");
        has(s.run("join alice balance=500", "join bob", "alice /bounty add bob 200", "wait 1.5", "papi alice %paragonbounties_pending%", "alice /bounty check bob"),
                "[papi] $100.00", "[alice] No active bounty on that player");
    }

    @Test void adminCommands() throws Exception {
        s.config("enabled: false");
        // $100.00 plus $300.00 on bob make one open bounty with $400.00 in escrow. Removing it
        // refunds each contributor in full, checked as 10000 and 30000.
        String out = s.run("join admin op", "join alice balance=500", "join bob", "join carol balance=500", "console /bountyadmin enable", "alice /bounty add bob 100",
                "carol /bounty add bob 300", "console /bountyadmin status", "console /bountyadmin journal", "console /bountyadmin remove bob", "admin /bountyadmin",
                "alice /bountyadmin status", "console /bountyadmin disable", "carol /bounty add alice 100", "console /bountyadmin reload");
        has(out, "[console] Bounties enabled.", "[console] enabled=true, configured=true, vault=StandIn Economy, open=1, escrow=$400.00", "[console] Journal clean.",
                "[console] Bounty removed; contributor refunds were queued.", "[admin] opens ✦ BOUNTY ADMIN ✦", "[alice] You do not have permission: paragonbounties.admin",
                "[console] Bounties disabled.", "[carol] Bounties are disabled", "[console] Configuration reloaded.");
        assertEquals(10000L, (long) s.database(db -> db.claims(id("alice")).get(0).amount()));
        assertEquals(30000L, (long) s.database(db -> db.claims(id("carol")).get(0).amount()));
    }

    @Test void tabCompletion() throws Exception {
        // The server blanks the word after the typed ones, so these complete the first argument,
        // then the player after add, then the admin subcommand.
        has(s.run("join alice", "join bob", "tab alice /bounty", "tab alice /bounty add", "tab alice /bountyadmin"),
                "[tab] add, check, cancel, collect, mine, history, help", "[tab] alice, bob", "[tab] gui, status, enable, disable, journal, remove, reload");
    }

    @Test void placeholders() throws Exception {
        s.config();
        // Removing the first $250.00 bounty leaves alice that refund pending. Bob's placeholders
        // show only the new $100.00 bounty and no pending money of his own.
        has(s.run("join alice balance=500", "join bob", "alice /bounty add bob 250", "console /bountyadmin remove bob", "alice /bounty add bob 100",
                "papi bob %paragonbounties_enabled% %paragonbounties_bounty% %paragonbounties_pending%", "papi alice %paragonbounties_pending%"),
                "[papi] true $100.00 $0.00", "[papi] $250.00");
    }
}
