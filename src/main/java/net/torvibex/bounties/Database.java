/*
 * Keeps bounties, contributions, refund and payout claims, an audit history, a payment journal and
 * kill records in one SQLite file over a single JDBC connection. Every public method is
 * synchronized on the instance, so calls take turns on that connection. Multi-step changes run
 * inside tx, where all statements commit together or all roll back. Payouts and refunds are never
 * paid here directly. Instead, cancel, claimBounty, expire, adminRemove and recoverCertain insert
 * PENDING claims, and beginPayout then finishPayout move a claim through PAYING to PAID or back to
 * PENDING, mirroring each step in the journal table.
 */
package net.torvibex.bounties;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class Database implements AutoCloseable {
    /**
     * The only connection, shared by every method. Using synchronized on this object keeps
     * statements, and the autocommit switching in tx, from different threads from interleaving on
     * it.
     */
    private final Connection connection;

    public Database(Path file) throws Exception {
        // Loads the SQLite JDBC driver class so DriverManager can resolve the jdbc:sqlite URL. It
        // throws ClassNotFoundException when the driver is not on the classpath.
        Class.forName("org.sqlite.JDBC");
        // Using the absolute path makes the database location independent of the process working
        // directory.
        connection = DriverManager.getConnection("jdbc:sqlite:" + file.toAbsolutePath());

        try (Statement statement = connection.createStatement()) {
            // WAL lets readers run alongside a writer, and synchronous=FULL syncs to disk at each
            // commit.
            statement.execute("PRAGMA journal_mode=WAL");
            statement.execute("PRAGMA synchronous=FULL");
            statement.execute("PRAGMA foreign_keys=ON");
            // Waits up to 5000 ms for a lock held by another connection before SQLite reports the
            // database as busy.
            statement.execute("PRAGMA busy_timeout=5000");
            // Target is the primary key, so each player has at most one bounty row for its whole
            // life. Instead of inserting a second row, add reopens a closed one. Amounts are
            // integer minor units, and version starts at 0 and is bumped by the updates.
            statement.execute("CREATE TABLE IF NOT EXISTS bounties("
                + "target TEXT PRIMARY KEY,target_name TEXT NOT NULL,total_minor INTEGER NOT NULL,"
                + "status TEXT NOT NULL,created_at INTEGER NOT NULL,expires_at INTEGER NOT NULL,"
                + "version INTEGER NOT NULL DEFAULT 0)");
            // Holds one row per placement, so the same contributor and target can have several
            // ACTIVE rows, and queries sum them. Status leaves ACTIVE for CANCELLED, CLAIMED,
            // EXPIRED or ADMIN_REMOVED.
            statement.execute("CREATE TABLE IF NOT EXISTS contributions("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT,target TEXT NOT NULL,contributor TEXT NOT NULL,"
                + "contributor_name TEXT NOT NULL,amount_minor INTEGER NOT NULL,"
                + "anonymous INTEGER NOT NULL,status TEXT NOT NULL,created_at INTEGER NOT NULL)");
            // Serves the lookups by contributor and status in activeCount, contribution, cancel
            // and contributions.
            statement.execute("CREATE INDEX IF NOT EXISTS idx_contrib_owner "
                + "ON contributions(contributor,status)");
            // Claim status moves from PENDING to PAYING in beginPayout, then to PAID or back to
            // PENDING in finishPayout. Column paid_at is set only on success.
            statement.execute("CREATE TABLE IF NOT EXISTS claims("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT,owner TEXT NOT NULL,"
                + "amount_minor INTEGER NOT NULL,reason TEXT NOT NULL,"
                + "status TEXT NOT NULL DEFAULT 'PENDING',created_at INTEGER NOT NULL,paid_at INTEGER)");
            statement.execute("CREATE TABLE IF NOT EXISTS history("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT,target TEXT,target_name TEXT,actor TEXT,"
                + "actor_name TEXT,action TEXT NOT NULL,amount_minor INTEGER NOT NULL,"
                + "created_at INTEGER NOT NULL,detail TEXT)");
            // Because tx_id is the primary key, inserting a transaction id a second time fails
            // with a constraint error.
            statement.execute("CREATE TABLE IF NOT EXISTS journal("
                + "tx_id TEXT PRIMARY KEY,kind TEXT NOT NULL,player TEXT NOT NULL,"
                + "amount_minor INTEGER NOT NULL,state TEXT NOT NULL,created_at INTEGER NOT NULL,"
                + "updated_at INTEGER NOT NULL,error TEXT)");
            // Column valid is 1 for a claimed kill and 0 for a blocked attempt. Only valid rows
            // count toward the repeat-claim cooldown in abuseReason.
            statement.execute("CREATE TABLE IF NOT EXISTS kills("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT,hunter TEXT NOT NULL,target TEXT NOT NULL,"
                + "hunter_ip TEXT,target_ip TEXT,valid INTEGER NOT NULL,reason TEXT,"
                + "created_at INTEGER NOT NULL)");
        }
    }

    /**
     * Turns autocommit off, runs work on the shared connection and commits once, so all of its
     * statements persist or none do. Any exception triggers a rollback and is rethrown unchanged,
     * and finally restores the earlier autocommit mode. Because Java monitors are reentrant, the
     * synchronized public methods can call it while already holding the lock.
     */
    synchronized <T> T tx(Work<T> work) throws Exception {
        boolean auto = connection.getAutoCommit();
        connection.setAutoCommit(false);
        try {
            T result = work.run(connection);
            connection.commit();
            return result;
        } catch (Exception error) {
            connection.rollback();
            throw error;
        } finally {
            connection.setAutoCommit(auto);
        }
    }

    /**
     * Only an OPEN row is returned. Claimed, cancelled, expired or removed rows stay in the table
     * but yield null here.
     */
    public synchronized Bounty get(UUID target) throws Exception {
        try (PreparedStatement query = connection.prepareStatement(
            "SELECT * FROM bounties WHERE target=? AND status='OPEN'")) {
            query.setString(1, target.toString());
            try (ResultSet result = query.executeQuery()) {
                return result.next() ? row(result) : null;
            }
        }
    }

    /**
     * Sorts by total, largest first, and breaks ties by older created_at. Rows with a zero total
     * are excluded. For example, limit 10 with offset 20 returns ranks 21 to 30.
     */
    public synchronized List<Bounty> top(int limit, int offset) throws Exception {
        try (PreparedStatement query = connection.prepareStatement(
            "SELECT * FROM bounties WHERE status='OPEN' AND total_minor>0 "
                + "ORDER BY total_minor DESC,created_at LIMIT ? OFFSET ?")) {
            query.setInt(1, limit);
            query.setInt(2, offset);
            try (ResultSet result = query.executeQuery()) {
                List<Bounty> values = new ArrayList<>();
                while (result.next()) values.add(row(result));
                return values;
            }
        }
    }

    /**
     * Counts distinct targets, so three active placements on one target count as 1.
     */
    public synchronized long activeCount(UUID owner) throws Exception {
        try (PreparedStatement query = connection.prepareStatement(
            "SELECT COUNT(DISTINCT target) FROM contributions "
                + "WHERE contributor=? AND status='ACTIVE'")) {
            query.setString(1, owner.toString());
            try (ResultSet result = query.executeQuery()) {
                return result.next() ? result.getLong(1) : 0;
            }
        }
    }

    /**
     * Adds up all ACTIVE placements the owner made on the target. COALESCE turns the NULL sum of
     * no rows into 0.
     */
    public synchronized long contribution(UUID owner, UUID target) throws Exception {
        try (PreparedStatement query = connection.prepareStatement(
            "SELECT COALESCE(SUM(amount_minor),0) FROM contributions "
                + "WHERE contributor=? AND target=? AND status='ACTIVE'")) {
            query.setString(1, owner.toString());
            query.setString(2, target.toString());
            try (ResultSet result = query.executeQuery()) {
                return result.next() ? result.getLong(1) : 0;
            }
        }
    }

    /**
     * Lists only PENDING claims, oldest id first and capped at 100. A claim in PAYING is hidden,
     * so beginPayout cannot be started twice on it from this list.
     */
    public synchronized List<Claim> claims(UUID owner) throws Exception {
        try (PreparedStatement query = connection.prepareStatement(
            "SELECT * FROM claims WHERE owner=? AND status='PENDING' ORDER BY id LIMIT 100")) {
            query.setString(1, owner.toString());
            try (ResultSet result = query.executeQuery()) {
                List<Claim> values = new ArrayList<>();
                while (result.next()) values.add(new Claim(
                    result.getLong("id"),
                    result.getLong("amount_minor"),
                    result.getString("reason")
                ));
                return values;
            }
        }
    }

    /**
     * The INSERT has no column list, so the eight values must follow the table's declared column
     * order. Both created_at and updated_at get the same timestamp, and a reused transactionId
     * throws.
     */
    public synchronized void prepareJournal(String transactionId, String kind, UUID player, long amount) throws Exception {
        try (PreparedStatement query = connection.prepareStatement(
            "INSERT INTO journal VALUES(?,?,?,?, 'PREPARED',?,?,NULL)")) {
            long now = System.currentTimeMillis();
            query.setString(1, transactionId);
            query.setString(2, kind);
            query.setString(3, player.toString());
            query.setLong(4, amount);
            query.setLong(5, now);
            query.setLong(6, now);
            query.executeUpdate();
        }
    }

    /**
     * Overwrites state, updated_at and error for one journal row. An unknown transactionId matches
     * no row and raises no error.
     */
    public synchronized void journal(String transactionId, String state, String error) throws Exception {
        try (PreparedStatement query = connection.prepareStatement(
            "UPDATE journal SET state=?,updated_at=?,error=? WHERE tx_id=?")) {
            query.setString(1, state);
            query.setLong(2, System.currentTimeMillis());
            query.setString(3, error);
            query.setString(4, transactionId);
            query.executeUpdate();
        }
    }

    /**
     * Builds one line per journal row that is neither DONE nor ROLLED_BACK. When error is NULL, '
     * '||error is NULL too, so COALESCE drops the suffix: "id PAYOUT uuid 500 PREPARED" rather
     * than ending in " null".
     */
    public synchronized List<String> unresolved() throws Exception {
        try (PreparedStatement query = connection.prepareStatement(
            "SELECT tx_id||' '||kind||' '||player||' '||amount_minor||' '||state||"
                + "COALESCE(' '||error,'') FROM journal "
                + "WHERE state NOT IN ('DONE','ROLLED_BACK')");
             ResultSet result = query.executeQuery()) {
            List<String> values = new ArrayList<>();
            while (result.next()) values.add(result.getString(1));
            return values;
        }
    }

    // Turns placements whose funds were withdrawn but never completed into refund claims.
    public synchronized int recoverCertain() throws Exception {
        // Runs in one transaction, so every refund claim and its ROLLED_BACK mark commit together.
        // If any step throws, all rows keep FUNDS_WITHDRAWN and a later call retries them.
        return tx(connection -> {
            int recovered = 0;
            try (PreparedStatement query = connection.prepareStatement(
                "SELECT * FROM journal WHERE state='FUNDS_WITHDRAWN'");
                 ResultSet result = query.executeQuery()) {
                while (result.next()) {
                    // Helper claim skips an amount of zero or less. Such a row is still marked
                    // ROLLED_BACK and still counted.
                    claim(
                        connection,
                        result.getString("player"),
                        result.getLong("amount_minor"),
                        "Interrupted placement refund"
                    );
                    try (PreparedStatement update = connection.prepareStatement(
                        "UPDATE journal SET state='ROLLED_BACK',updated_at=?,error='Recovered to refund claim' "
                            + "WHERE tx_id=?")) {
                        update.setLong(1, System.currentTimeMillis());
                        update.setString(2, result.getString("tx_id"));
                        update.executeUpdate();
                    }
                    recovered++;
                }
            }
            return recovered;
        });
    }

    public synchronized long add(
        UUID target,
        String targetName,
        UUID contributor,
        String contributorName,
        long amount,
        boolean anonymous,
        long expiresAt,
        String transactionId
    ) throws Exception {
        return tx(connection -> {
            long now = System.currentTimeMillis();
            // Inserts an OPEN row, or on a target conflict merges into the existing one. Example:
            // an open bounty with total 500 and expiry 1000 gets a placement of 200 with expiry
            // 800, giving total 700, the old created_at and expiry 1000. If the row was closed
            // (total 0), it becomes OPEN with total 200, created_at now and expiry 800. The
            // version only increases on conflict, because a fresh insert keeps the default 0.
            try (PreparedStatement bounty = connection.prepareStatement(
                "INSERT INTO bounties(target,target_name,total_minor,status,created_at,expires_at) "
                    + "VALUES(?,?,?,'OPEN',?,?) ON CONFLICT(target) DO UPDATE SET "
                    + "total_minor=CASE WHEN status='OPEN' THEN total_minor+excluded.total_minor "
                    + "ELSE excluded.total_minor END,target_name=excluded.target_name,"
                    + "status='OPEN',created_at=CASE WHEN status='OPEN' THEN created_at "
                    + "ELSE excluded.created_at END,expires_at=CASE WHEN status='OPEN' "
                    + "THEN MAX(expires_at,excluded.expires_at) ELSE excluded.expires_at END,"
                    + "version=version+1")) {
                bounty.setString(1, target.toString());
                bounty.setString(2, targetName);
                bounty.setLong(3, amount);
                bounty.setLong(4, now);
                bounty.setLong(5, expiresAt);
                // SQLite reports one changed row for either the insert or the conflict update, so
                // any other count aborts the transaction.
                if (bounty.executeUpdate() != 1) throw new SQLException("Bounty update failed");
            }
            try (PreparedStatement add = connection.prepareStatement(
                "INSERT INTO contributions(target,contributor,contributor_name,amount_minor,"
                    + "anonymous,status,created_at) VALUES(?,?,?,?,?,'ACTIVE',?)")) {
                add.setString(1, target.toString());
                add.setString(2, contributor.toString());
                add.setString(3, contributorName);
                add.setLong(4, amount);
                add.setInt(5, anonymous ? 1 : 0);
                add.setLong(6, now);
                add.executeUpdate();
            }
            // Records the transaction id in the history detail, so an ADD entry can be matched to
            // its journal row.
            history(connection, target.toString(), targetName, contributor.toString(),
                contributorName, "ADD", amount, "tx=" + transactionId);
            // Marks the journal row DONE in the same transaction as the bounty change. The
            // placement and its completion therefore commit together, and if anything fails the
            // journal keeps its earlier state for unresolved and recoverCertain. A missing journal
            // row updates nothing.
            try (PreparedStatement done = connection.prepareStatement(
                "UPDATE journal SET state='DONE',updated_at=? WHERE tx_id=?")) {
                done.setLong(1, now);
                done.setString(2, transactionId);
                done.executeUpdate();
            }
            // Returns the bounty's new open total, re-read after the upsert.
            return total(connection, target.toString());
        });
    }

    public synchronized long cancel(UUID contributor, UUID target, double refundRate) throws Exception {
        return tx(connection -> {
            long amount = 0;
            try (PreparedStatement query = connection.prepareStatement(
                "SELECT COALESCE(SUM(amount_minor),0) FROM contributions "
                    + "WHERE contributor=? AND target=? AND status='ACTIVE'")) {
                query.setString(1, contributor.toString());
                query.setString(2, target.toString());
                try (ResultSet result = query.executeQuery()) {
                    result.next();
                    amount = result.getLong(1);
                }
            }
            // Throwing here rolls back the transaction before anything has changed.
            if (amount <= 0) throw new SQLException("No active contribution");
            try (PreparedStatement cancel = connection.prepareStatement(
                "UPDATE contributions SET status='CANCELLED' "
                    + "WHERE contributor=? AND target=? AND status='ACTIVE'")) {
                cancel.setString(1, contributor.toString());
                cancel.setString(2, target.toString());
                cancel.executeUpdate();
            }
            // SQLite evaluates every SET expression against the row as it was before the update,
            // so the CASE sees the old total. Example: a total of 500 minus 200 leaves 300 and
            // OPEN, while a total of 300 minus 300 leaves 0 and CANCELLED.
            try (PreparedStatement subtract = connection.prepareStatement(
                "UPDATE bounties SET total_minor=total_minor-?,version=version+1,"
                    + "status=CASE WHEN total_minor-?<=0 THEN 'CANCELLED' ELSE status END "
                    + "WHERE target=? AND status='OPEN'")) {
                subtract.setLong(1, amount);
                subtract.setLong(2, amount);
                subtract.setString(3, target.toString());
                // If the bounty is no longer OPEN, this throws and the rollback also undoes the
                // contribution cancel above.
                if (subtract.executeUpdate() != 1) throw new SQLException("Bounty changed");
            }
            // Example: 1250 at a refundRate of 80.0 gives a payout of 1000, and a payout of 0
            // creates no claim.
            long payout = Money.percent(amount, refundRate);
            claim(connection, contributor.toString(), payout, "Cancelled bounty contribution");
            // The history entry stores the refunded payout, not the amount withdrawn from the
            // bounty, and leaves both names empty.
            history(connection, target.toString(), "", contributor.toString(), "",
                "CANCEL", payout, "");
            return payout;
        });
    }

    public synchronized ClaimResult claimBounty(
        UUID hunter,
        String hunterName,
        UUID target,
        String targetName,
        String hunterIp,
        String targetIp
    ) throws Exception {
        return tx(connection -> {
            // Helper total returns 0 when there is no open row, so a missing bounty and an empty
            // one both stop here.
            long amount = total(connection, target.toString());
            if (amount <= 0) throw new SQLException("No open bounty");
            // Matching on the total just read makes the close conditional: if the total differs
            // from the value read, no row updates and the claim aborts.
            try (PreparedStatement close = connection.prepareStatement(
                "UPDATE bounties SET status='CLAIMED',total_minor=0,version=version+1 "
                    + "WHERE target=? AND status='OPEN' AND total_minor=?")) {
                close.setString(1, target.toString());
                close.setLong(2, amount);
                if (close.executeUpdate() != 1) throw new SQLException("Bounty changed");
            }
            // Every remaining ACTIVE contribution on the target is consumed by the claim, so none
            // of them can later be cancelled or refunded.
            try (PreparedStatement contribution = connection.prepareStatement(
                "UPDATE contributions SET status='CLAIMED' "
                    + "WHERE target=? AND status='ACTIVE'")) {
                contribution.setString(1, target.toString());
                contribution.executeUpdate();
            }
            claim(connection, hunter.toString(), amount,
                "Bounty claimed on " + targetName);
            // Stores a valid kill that abuseReason will count toward the cooldown for this hunter
            // and target pair.
            try (PreparedStatement kill = connection.prepareStatement(
                "INSERT INTO kills(hunter,target,hunter_ip,target_ip,valid,reason,created_at) "
                    + "VALUES(?,?,?,?,1,'claimed',?)")) {
                kill.setString(1, hunter.toString());
                kill.setString(2, target.toString());
                kill.setString(3, hunterIp);
                kill.setString(4, targetIp);
                kill.setLong(5, System.currentTimeMillis());
                kill.executeUpdate();
            }
            history(connection, target.toString(), targetName, hunter.toString(),
                hunterName, "CLAIM", amount, "");
            return new ClaimResult(amount);
        });
    }

    public synchronized String abuseReason(
        UUID hunter,
        UUID target,
        String hunterIp,
        String targetIp,
        long since
    ) throws Exception {
        // A null hunterIp skips the address check, but equal non-null strings block the claim at
        // once. The method returns the first reason found, or null when neither check applies.
        if (hunterIp != null && hunterIp.equals(targetIp)) return "same network address";
        // Any valid kill of this target by this hunter at or after since triggers the cooldown. It
        // runs outside tx, as a separate call from claimBounty.
        try (PreparedStatement query = connection.prepareStatement(
            "SELECT COUNT(*) FROM kills WHERE hunter=? AND target=? AND valid=1 AND created_at>=?")) {
            query.setString(1, hunter.toString());
            query.setString(2, target.toString());
            query.setLong(3, since);
            try (ResultSet result = query.executeQuery()) {
                if (result.next() && result.getLong(1) > 0) return "repeat claim cooldown";
            }
        }
        return null;
    }

    public synchronized void recordBlocked(
        UUID hunter,
        UUID target,
        String hunterIp,
        String targetIp,
        String reason
    ) throws Exception {
        // Blocked attempts are stored with valid=0, so they are kept for review but never extend
        // the cooldown.
        try (PreparedStatement kill = connection.prepareStatement(
            "INSERT INTO kills(hunter,target,hunter_ip,target_ip,valid,reason,created_at) "
                + "VALUES(?,?,?,?,0,?,?)")) {
            kill.setString(1, hunter.toString());
            kill.setString(2, target.toString());
            kill.setString(3, hunterIp);
            kill.setString(4, targetIp);
            kill.setString(5, reason);
            kill.setLong(6, System.currentTimeMillis());
            kill.executeUpdate();
        }
    }

    public synchronized long beginPayout(long claimId, UUID owner, String transactionId) throws Exception {
        return tx(connection -> {
            long amount;
            // Requiring the owner as well as the id means a claim can only be started for the
            // player who holds it.
            try (PreparedStatement query = connection.prepareStatement(
                "SELECT amount_minor FROM claims WHERE id=? AND owner=? AND status='PENDING'")) {
                query.setLong(1, claimId);
                query.setString(2, owner.toString());
                try (ResultSet result = query.executeQuery()) {
                    if (!result.next()) throw new SQLException("Claim unavailable");
                    amount = result.getLong(1);
                }
            }
            // Switching from PENDING to PAYING guards against a second concurrent start. If the
            // status has already changed, this throws and the transaction rolls back.
            try (PreparedStatement update = connection.prepareStatement(
                "UPDATE claims SET status='PAYING' WHERE id=? AND status='PENDING'")) {
                update.setLong(1, claimId);
                if (update.executeUpdate() != 1) throw new SQLException("Claim changed");
            }
            // A reused transactionId fails here, which rolls the claim back to PENDING. The
            // returned amount is what the caller is expected to pay out.
            try (PreparedStatement journal = connection.prepareStatement(
                "INSERT INTO journal VALUES(?,'PAYOUT',?,?, 'PREPARED',?,?,NULL)")) {
                long now = System.currentTimeMillis();
                journal.setString(1, transactionId);
                journal.setString(2, owner.toString());
                journal.setLong(3, amount);
                journal.setLong(4, now);
                journal.setLong(5, now);
                journal.executeUpdate();
            }
            return amount;
        });
    }

    public synchronized void finishPayout(long claimId, String transactionId, boolean paid, String error) throws Exception {
        tx(connection -> {
            // The two statements bind claimId at different positions, which is why the parameters
            // are set in separate branches.
            try (PreparedStatement update = connection.prepareStatement(paid
                ? "UPDATE claims SET status='PAID',paid_at=? WHERE id=? AND status='PAYING'"
                : "UPDATE claims SET status='PENDING' WHERE id=? AND status='PAYING'")) {
                if (paid) {
                    update.setLong(1, System.currentTimeMillis());
                    update.setLong(2, claimId);
                } else update.setLong(1, claimId);
                // If the claim is no longer PAYING, nothing updates and no error is raised. The
                // journal update below still runs.
                update.executeUpdate();
            }
            try (PreparedStatement journal = connection.prepareStatement(
                "UPDATE journal SET state=?,updated_at=?,error=? WHERE tx_id=?")) {
                // A successful payout ends as DONE and a failed one as ROLLED_BACK, which takes
                // both out of the unresolved list.
                journal.setString(1, paid ? "DONE" : "ROLLED_BACK");
                journal.setLong(2, System.currentTimeMillis());
                journal.setString(3, error);
                journal.setString(4, transactionId);
                journal.executeUpdate();
            }
            return null;
        });
    }

    public synchronized int expire(long now, double refundRate) throws Exception {
        return tx(connection -> {
            // Collects all due targets first and then processes each one, all inside one
            // transaction.
            List<String> targets = new ArrayList<>();
            try (PreparedStatement query = connection.prepareStatement(
                "SELECT target FROM bounties WHERE status='OPEN' AND expires_at<=?")) {
                query.setLong(1, now);
                try (ResultSet result = query.executeQuery()) {
                    while (result.next()) targets.add(result.getString(1));
                }
            }
            for (String target : targets) {
                try (PreparedStatement contributors = connection.prepareStatement(
                    "SELECT contributor,SUM(amount_minor) amount FROM contributions "
                        + "WHERE target=? AND status='ACTIVE' GROUP BY contributor")) {
                    contributors.setString(1, target);
                    try (ResultSet result = contributors.executeQuery()) {
                        // Refunds are per contributor, based on the sum of their placements.
                        // Example: rows of 200 and 300 at a rate of 50.0 become a single claim of
                        // 250.
                        while (result.next()) claim(connection, result.getString(1),
                            Money.percent(result.getLong(2), refundRate),
                            "Expired bounty refund");
                    }
                }
                try (PreparedStatement expire = connection.prepareStatement(
                    "UPDATE contributions SET status='EXPIRED' WHERE target=? AND status='ACTIVE'")) {
                    expire.setString(1, target);
                    expire.executeUpdate();
                }
                try (PreparedStatement close = connection.prepareStatement(
                    "UPDATE bounties SET status='EXPIRED',total_minor=0 WHERE target=?")) {
                    close.setString(1, target);
                    close.executeUpdate();
                }
            }
            // Returns the number of bounties expired, not the number of refund claims written.
            return targets.size();
        });
    }

    /**
     * An amount of zero or less writes nothing, so a refundRate of 0 creates no claims. Status
     * takes the table default of PENDING.
     */
    private static void claim(Connection connection, String owner, long amount, String reason) throws Exception {
        if (amount <= 0) return;
        try (PreparedStatement claim = connection.prepareStatement(
            "INSERT INTO claims(owner,amount_minor,reason,created_at) VALUES(?,?,?,?)")) {
            claim.setString(1, owner);
            claim.setLong(2, amount);
            claim.setString(3, reason);
            claim.setLong(4, System.currentTimeMillis());
            claim.executeUpdate();
        }
    }

    /**
     * Writes to the same connection as the caller, so the entry commits or rolls back with the
     * surrounding transaction.
     */
    private static void history(
        Connection connection,
        String target,
        String targetName,
        String actor,
        String actorName,
        String action,
        long amount,
        String detail
    ) throws Exception {
        try (PreparedStatement history = connection.prepareStatement(
            "INSERT INTO history(target,target_name,actor,actor_name,action,amount_minor,"
                + "created_at,detail) VALUES(?,?,?,?,?,?,?,?)")) {
            history.setString(1, target);
            history.setString(2, targetName);
            history.setString(3, actor);
            history.setString(4, actorName);
            history.setString(5, action);
            history.setLong(6, amount);
            history.setLong(7, System.currentTimeMillis());
            history.setString(8, detail);
            history.executeUpdate();
        }
    }

    /**
     * Only the OPEN row counts, and a missing row gives 0, which callers treat as "no bounty".
     */
    private static long total(Connection connection, String target) throws Exception {
        try (PreparedStatement query = connection.prepareStatement(
            "SELECT total_minor FROM bounties WHERE target=? AND status='OPEN'")) {
            query.setString(1, target);
            try (ResultSet result = query.executeQuery()) {
                return result.next() ? result.getLong(1) : 0;
            }
        }
    }

    private static Bounty row(ResultSet result) throws Exception {
        return new Bounty(
            UUID.fromString(result.getString("target")),
            result.getString("target_name"),
            result.getLong("total_minor"),
            result.getLong("expires_at")
        );
    }

    /**
     * The LEFT JOIN keeps contributions whose target has no bounty row, and falls back to the
     * target id string as the name. Each placement is its own entry, newest first.
     */
    public synchronized List<Contribution> contributions(UUID owner) throws Exception {
        try (PreparedStatement query = connection.prepareStatement(
            "SELECT c.target,b.target_name,c.amount_minor,c.created_at FROM contributions c "
                + "LEFT JOIN bounties b ON b.target=c.target WHERE c.contributor=? "
                + "AND c.status='ACTIVE' ORDER BY c.created_at DESC")) {
            query.setString(1, owner.toString());
            try (ResultSet result = query.executeQuery()) {
                List<Contribution> values = new ArrayList<>();
                while (result.next()) values.add(new Contribution(
                    UUID.fromString(result.getString(1)),
                    result.getString(2) == null ? result.getString(1) : result.getString(2),
                    result.getLong(3),
                    result.getLong(4)
                ));
                return values;
            }
        }
    }

    /**
     * Matches entries where the player was either the actor or the target, newest first, up to
     * limit rows.
     */
    public synchronized List<HistoryEntry> history(UUID player, int limit) throws Exception {
        try (PreparedStatement query = connection.prepareStatement(
            "SELECT target_name,actor_name,action,amount_minor,created_at FROM history "
                + "WHERE actor=? OR target=? ORDER BY created_at DESC LIMIT ?")) {
            query.setString(1, player.toString());
            query.setString(2, player.toString());
            query.setInt(3, limit);
            try (ResultSet result = query.executeQuery()) {
                List<HistoryEntry> values = new ArrayList<>();
                while (result.next()) values.add(new HistoryEntry(
                    result.getString(1),
                    result.getString(2),
                    result.getString(3),
                    result.getLong(4),
                    result.getLong(5)
                ));
                return values;
            }
        }
    }

    /**
     * Sums the totals of OPEN bounties only, and COALESCE gives 0 when there are none.
     */
    public synchronized long totalOpen() throws Exception {
        try (PreparedStatement query = connection.prepareStatement(
            "SELECT COALESCE(SUM(total_minor),0) FROM bounties WHERE status='OPEN'");
             ResultSet result = query.executeQuery()) {
            return result.next() ? result.getLong(1) : 0;
        }
    }

    public synchronized long openCount() throws Exception {
        try (PreparedStatement query = connection.prepareStatement(
            "SELECT COUNT(*) FROM bounties WHERE status='OPEN'");
             ResultSet result = query.executeQuery()) {
            return result.next() ? result.getLong(1) : 0;
        }
    }

    public synchronized void adminRemove(UUID target, double refundRate) throws Exception {
        // Refunds, contribution changes and the close share one transaction. If the bounty is not
        // open, the exception at the end also discards the refund claims already inserted.
        tx(connection -> {
            try (PreparedStatement contributors = connection.prepareStatement(
                "SELECT contributor,SUM(amount_minor) amount FROM contributions "
                    + "WHERE target=? AND status='ACTIVE' GROUP BY contributor")) {
                contributors.setString(1, target.toString());
                try (ResultSet result = contributors.executeQuery()) {
                    while (result.next()) claim(connection, result.getString(1),
                        Money.percent(result.getLong(2), refundRate),
                        "Administrative bounty refund");
                }
            }
            try (PreparedStatement contribution = connection.prepareStatement(
                "UPDATE contributions SET status='ADMIN_REMOVED' WHERE target=? AND status='ACTIVE'")) {
                contribution.setString(1, target.toString());
                contribution.executeUpdate();
            }
            try (PreparedStatement close = connection.prepareStatement(
                "UPDATE bounties SET status='ADMIN_REMOVED',total_minor=0,version=version+1 "
                    + "WHERE target=? AND status='OPEN'")) {
                close.setString(1, target.toString());
                if (close.executeUpdate() != 1) throw new SQLException("No open bounty");
            }
            return null;
        });
    }

    @Override
    public void close() throws Exception {
        connection.close();
    }

    /**
     * Receives the connection tx has switched out of autocommit. Statements run on it commit or
     * roll back as one unit.
     */
    @FunctionalInterface
    interface Work<T> {
        T run(Connection connection) throws Exception;
    }

    /**
     * Amounts are minor units and expires is the epoch-millisecond value stored in expires_at.
     */
    public record Bounty(UUID target, String name, long total, long expires) {}
    public record Contribution(UUID target, String targetName, long amount, long created) {}
    public record Claim(long id, long amount, String reason) {}
    public record HistoryEntry(String targetName, String actorName, String action, long amount, long created) {}
    public record ClaimResult(long amount) {}
}
