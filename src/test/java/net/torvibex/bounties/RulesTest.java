package net.torvibex.bounties;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static net.torvibex.bounties.Session.has;
import static net.torvibex.bounties.Session.id;
import static net.torvibex.bounties.Session.lacks;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

// The rules, branches and error paths that the jobs rest on.
class RulesTest {
    @TempDir Path root;
    Session s;

    @BeforeEach void start() { s = new Session(root); }

    @Test void money() {
        // 12.5 at two decimals is 1250 cents. 1.005 needs a third decimal, so parse throws instead
        // of rounding.
        assertEquals(1250, Money.parse("12.5", 2));
        assertThrows(ArithmeticException.class, () -> Money.parse("1.005", 2));
        // Half of 1005 is 502.5, which rounds up to 503.
        assertEquals(503, Money.percent(1005, 50));
        assertEquals("$123.45", Money.show(12345, 2));
    }

    @Test void placementRefusals() throws Exception {
        s.config("maximum-contribution: '500.00'", "maximum-active-contributions: 1", "maximum-total-bounty: '600.00'");
        String out = s.run("join alice balance=2000", "join bob", "join carol perm=paragonbounties.immune", "join dave balance=50",
                "alice /bounty add alice 100", "alice /bounty add carol 100", "alice /bounty add bob 99.99", "alice /bounty add bob 500.01", "alice /bounty add nobody 100", "alice /bounty add bob",
                "alice /bounty add bob 400", "dave /bounty add alice 100", "alice /bounty add dave 100", "alice /bounty add bob 300", "alice /bounty add bob 200", "balance alice");
        has(out, "[alice] You cannot bounty yourself", "[alice] That player is bounty-immune", "[alice] Contribution must be $100.00-$500.00", "[alice] Player not found: nobody",
                "[alice] Usage: /bounty add <player> <amount> [anonymous]", "[dave] Economy rejected payment: Insufficient funds", "[alice] Active contribution limit reached",
                "[alice] Target bounty maximum exceeded", "[alice] Bounty funded successfully. New total: $600.00", "[alice] balance 1400.00");
        assertEquals(List.of("DONE", "ROLLED_BACK", "DONE"), s.column("SELECT state FROM journal ORDER BY rowid"));
        // dave's bounty on alice was rolled back, so none exists.
        assertNull(s.database(db -> db.get(id("alice"))));
    }

    @Test void anUntrustedProviderOrTheSwitchOffRefusesPlacement() throws Exception {
        s.config("required-vault-providers: [Essentials]");
        // StandIn is not in the required provider list, so the plug-in counts as disabled.
        has(s.run("join alice balance=500", "join bob", "alice /bounty add bob 100", "papi alice %paragonbounties_enabled%"), "[alice] Bounties are disabled", "[papi] false");
        s.config("enabled: false");
        has(s.run("join alice", "join bob", "alice /bounty add bob 100"), "[alice] Bounties are disabled");
    }

    @Test void antiAbuse() throws Exception {
        s.config();
        String out = s.run("join alice balance=1000", "join bob hours=3 ip=10.0.0.7", "join carol hours=3 ip=10.0.0.7", "join dave perm=paragonbounties.antiabuse.bypass",
                "alice /bounty add carol 100", "kill bob carol", "kill dave carol", "alice /bounty add carol 100", "kill dave carol");
        has(out, "[bob] Bounty payout blocked: same network address", "[carol] BOUNTY CLAIMED! dave eliminated carol for $100.00");
        s.config("minimum-playtime-hours: 0");
        // With playtime at 0, erin's first kill pays, and her second on the same target hits the
        // repeat cooldown.
        has(s.run("join alice", "join carol", "join erin", "alice /bounty add carol 100", "kill erin carol", "alice /bounty add carol 100", "kill erin carol"),
                "[carol] BOUNTY CLAIMED! erin eliminated carol for $100.00", "[erin] Bounty payout blocked: repeat claim cooldown");
        // In kill order: bob refused, dave twice, erin, erin refused.
        assertEquals(List.of("0", "1", "1", "1", "0"), s.column("SELECT valid FROM kills ORDER BY id"));
    }

    @Test void cancellingOneOfTwoContributionsLowersTheBounty() throws Exception {
        s.config();
        // Cancelling alice's 100 leaves bob's 300 as carol's bounty, and a second cancel finds
        // nothing of alice's.
        has(s.run("join alice balance=500", "join bob balance=500", "join carol", "alice /bounty add carol 100", "bob /bounty add carol 300", "alice /bounty cancel carol", "click alice 15", "alice /bounty cancel carol"),
                "[alice] Cancellation complete. $100.00 queued for collection.", "[alice] You have no active contribution there");
        assertEquals(30000L, (long) s.database(db -> db.get(id("carol")).total()));
    }

    @Test void recoveryTurnsInterruptedPlacementsIntoRefundsAndUnresolvedEntriesLockBounties() throws Exception {
        s.config(); s.run("stop");
        // An entry that reached FUNDS_WITHDRAWN becomes a 12345-cent ($123.45) refund claim on
        // start. One left only prepared cannot be resolved, and it keeps bounties locked even
        // after enable.
        s.database(db -> { db.prepareJournal("interrupted", "PLACE", id("alice"), 12345); db.journal("interrupted", "FUNDS_WITHDRAWN", null); db.prepareJournal("unknown", "PLACE", id("alice"), 500); return null; });
        has(s.run("join alice balance=500", "join bob", "console /bountyadmin enable", "alice /bounty add bob 100", "papi alice %paragonbounties_pending%", "console /bountyadmin journal"),
                "[ParagonBounties] WARNING: Recovered 1 interrupted placements to refund claims.", "[ParagonBounties] SEVERE: Unresolved economy transactions lock bounties: [unknown PLACE",
                "[console] Unresolved journal entries exist", "[alice] Bounties are disabled", "[papi] $123.45", "[console] unknown PLACE");
    }

    @Test void theBoardPages() throws Exception {
        s.config("maximum-active-contributions: 50");
        List<String> lines = new ArrayList<>(List.of("join alice balance=100000"));
        // Values fall from 1000 to 955, so p0 heads the board and p45, the 46th, is alone on page
        // two.
        for (int i = 0; i < 46; i++) { lines.add("join p" + i); lines.add("alice /bounty add p" + i + " " + (1000 - i)); }
        s.run(lines.toArray(String[]::new));
        String out = s.run("join alice", "alice /bounties", "click alice 45", "click alice 53", "click alice 53", "click alice 0", "alice /bounties", "click alice 53", "click alice 45", "click alice 49");
        // Slot 45 on page one and slot 53 on the last page open nothing. Only slot 0 and titles
        // are compared.
        assertEquals(List.of("MOST WANTED", "p0", "MOST WANTED", "p45", "WANTED: p45", "MOST WANTED", "p0", "MOST WANTED", "p45", "MOST WANTED", "p0", "BOUNTY DASHBOARD"),
                out.lines().filter(line -> line.contains(" opens ") || line.matches("\\[alice]   0 p\\d+: .*")).map(line -> line.replaceAll("^\\[alice] (opens ✦ |  0 )|( ✦|: B).*$", "")).toList());
        lacks(out, "took ");
    }
}
