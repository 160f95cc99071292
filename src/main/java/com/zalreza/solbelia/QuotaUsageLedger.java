/*
 * Keeps one quota day per account id, with its used and bonus seconds and a queue of frozen usage
 * batches, so usage recorded offline is kept until the server acknowledges it. record and
 * recordInterval charge usage: a later day triggers rollOver, which turns the unsent seconds into
 * a batch before zeroing the counts, and usage for an earlier day becomes a batch directly.
 * freeze, firstPending and acknowledge upload the batches oldest first, while merge,
 * alignToServerDay and bindGeneration fold server answers in. Day strings can be compared as plain
 * text because the yyyy-MM-dd format has a fixed width.
 */
package com.zalreza.solbelia;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

/**
 * The daily quota per account (saved as JSON in QUOTA_LEDGER_V1): the quota day, the seconds
 * used and the bonus seconds of that day, and the used seconds not yet on the server, first as
 * {@code unsent} and then, once frozen, as batches that are uploaded one at a time until the
 * server acknowledges them. Server answers replace the day's totals (plus what is still local).
 * Callers hold EntitlementManager.lock.
 */
public final class QuotaUsageLedger {
    /** Quota days are calendar days ("yyyy-MM-dd") in the server's time zone. */
    public static final TimeZone QUOTA_ZONE = TimeZone.getTimeZone("Asia/Shanghai");

    /**
     * Keyed by account id; a missing entry is seeded on first access through account().
     */
    public Map<String, Account> accounts = new LinkedHashMap<>();

    /** One account's quota state. */
    public static final class Account {
        public String day;
        /**
         * used includes unsent and, after a merge, the seconds of pending batches for this day.
         */
        public int used;
        public int bonus;
        /** Seconds used on {@code day} that are in no batch yet. */
        public int unsent;
        /** The server's account generation these counts belong to; "" while unknown. */
        public String generation = "";
        /**
         * Batches are kept in creation order, and firstPending returns index 0, so uploads go
         * oldest first.
         */
        public List<Batch> pending = new ArrayList<>();
    }

    /** Frozen usage: one upload to /account/usage, idempotent by requestId. */
    public static final class Batch {
        public int seconds;
        /**
         * Set once when the batch is made, so every resend of this batch carries the same id.
         */
        public String requestId;
        public String quotaDay;
        /**
         * Copied from the account when the batch is made; it stays empty if the generation was
         * unknown then, until bindGeneration fills it.
         */
        public String accountGeneration;
        public String accountId;
    }

    public boolean hasAccount(String accountId) {
        return accounts.containsKey(accountId);
    }

    /** Starts an account's entry on {@code day} with the given totals. */
    public void seed(String accountId, String day, int used, int bonus) {
        Account account = new Account();
        // An invalid day falls back to today's quota day, and negative totals are clamped to 0.
        account.day = validDay(day) ? day : dayAt(System.currentTimeMillis());
        account.used = Math.max(0, used);
        account.bonus = Math.max(0, bonus);
        // put replaces any existing entry, dropping its pending batches and unsent seconds.
        accounts.put(accountId, account);
    }

    /**
     * Never returns null: a missing account is seeded at today with zero totals, and a null batch
     * list or generation is replaced with an empty one.
     */
    private Account account(String accountId) {
        Account account = accounts.get(accountId);
        if (account == null) {
            seed(accountId, dayAt(System.currentTimeMillis()), 0, 0);
            account = accounts.get(accountId);
        }
        if (account.pending == null) account.pending = new ArrayList<>();
        if (account.generation == null) account.generation = "";
        return account;
    }

    public String day(String accountId) {
        return account(accountId).day;
    }

    public int used(String accountId) {
        return account(accountId).used;
    }

    public int bonus(String accountId) {
        return account(accountId).bonus;
    }

    /** Charges {@code seconds} to {@code day}; a later day than the account's starts that day. */
    public void record(String accountId, String day, int seconds) {
        // Zero, negative or malformed input is ignored.
        if (seconds <= 0 || !validDay(day)) return;
        Account account = account(accountId);
        // Example: with the account on day D, usage for D+1 rolls over first and is then counted,
        // while usage for D-1 becomes a batch of its own and leaves used unchanged.
        int order = day.compareTo(account.day);
        if (order > 0) {
            rollOver(accountId, account, day);
        } else if (order < 0) {
            // Usage of a day already closed here is sent for that day, not counted today.
            addBatch(accountId, account, day, seconds);
            return;
        }
        account.used += seconds;
        account.unsent += seconds;
    }

    /**
     * Charges the {@code seconds} that ended at server time {@code serverMs}, split at midnight
     * when they span two quota days.
     */
    public void recordInterval(String accountId, long serverMs, int seconds) {
        if (seconds <= 0) return;
        String endDay = dayAt(serverMs);
        // Example: 90 seconds that end 30 seconds after midnight give after = 30, so 60 seconds go
        // to the previous day (as a batch if that day is already closed) and 30 go to the new day.
        long startMs = serverMs - seconds * 1000L;
        String startDay = dayAt(startMs);
        if (startDay.equals(endDay)) {
            record(accountId, endDay, seconds);
            return;
        }
        // Math.min caps the split at the whole interval; every second before the end day's
        // midnight goes to startDay, even if those seconds span more than one earlier day.
        int after = (int) Math.min(seconds, (serverMs - startOfDay(serverMs)) / 1000L);
        record(accountId, startDay, seconds - after);
        record(accountId, endDay, after);
    }

    /** Moves to {@code today} if the account's day is over; true if it did. */
    public boolean normalize(String accountId, String today) {
        Account account = account(accountId);
        // A malformed today, or one not after the account's day, changes nothing, so this method
        // only ever moves the day forward.
        if (!validDay(today) || today.compareTo(account.day) <= 0) return false;
        rollOver(accountId, account, today);
        return true;
    }

    /** Makes the server's quota day the account's day. */
    public void alignToServerDay(String accountId, String day) {
        if (!validDay(day)) return;
        Account account = account(accountId);
        // Unlike normalize, this can move the day backward, keeping used, bonus and unsent as they
        // are.
        int order = day.compareTo(account.day);
        if (order > 0) {
            rollOver(accountId, account, day);
        } else if (order < 0) {
            // The device's day ran ahead of the server's: the counts belong to the server's day.
            account.day = day;
        }
    }

    /**
     * Binds the account to the server's account generation; true if anything changed. A new
     * generation means the server reset the account, so the counts of the old one are dropped.
     */
    public boolean bindGeneration(String accountId, String generation, String today) {
        if (generation == null || generation.isEmpty()) return false;
        Account account = account(accountId);
        if (generation.equals(account.generation)) return false;
        // The first known generation is adopted without a reset and stamped onto batches made
        // while it was unknown, so those batches upload with it.
        if (account.generation.isEmpty()) {
            account.generation = generation;
            for (Batch batch : account.pending) {
                if (batch.accountGeneration == null || batch.accountGeneration.isEmpty()) {
                    batch.accountGeneration = generation;
                }
            }
            return true;
        }
        // A different known generation wipes the counts and the pending batches, so batches of the
        // old generation are never uploaded.
        account.generation = generation;
        account.pending.clear();
        account.unsent = 0;
        account.used = 0;
        account.bonus = 0;
        // An invalid today keeps the old day, with the counts at zero.
        if (validDay(today)) account.day = today;
        return true;
    }

    /** Puts the unsent seconds into a batch to upload. */
    public void freeze(String accountId) {
        Account account = account(accountId);
        // With nothing unsent the queue is left unchanged, so repeated calls add no empty batches.
        if (account.unsent <= 0) return;
        addBatch(accountId, account, account.day, account.unsent);
        account.unsent = 0;
    }

    /** The oldest batch still to upload, or null. */
    public Batch firstPending(String accountId) {
        Account account = account(accountId);
        return account.pending.isEmpty() ? null : account.pending.get(0);
    }

    /**
     * Takes the server's acknowledgement of {@code batch}: it must echo the batch's request id
     * and seconds. True if it did; the batch is then done.
     */
    public boolean acknowledge(Batch batch, String usageRequestId, int requestedSeconds) {
        // A mismatched echo leaves the batch queued, so it is sent again.
        if (!batch.requestId.equals(usageRequestId) || batch.seconds != requestedSeconds) {
            return false;
        }
        // The account is looked up without account(), so an acknowledgement for an unknown account
        // seeds nothing; batches are removed by matching requestId, not by identity.
        Account account = accounts.get(batch.accountId);
        if (account != null && account.pending != null) {
            for (Iterator<Batch> it = account.pending.iterator(); it.hasNext(); ) {
                if (batch.requestId.equals(it.next().requestId)) it.remove();
            }
        }
        return true;
    }

    /**
     * Takes the server's totals for {@code quotaDay}: used is the server's count plus what is
     * still local for that day. Answers about a day already past are not counted.
     */
    public void merge(String accountId, String generation, String quotaDay,
        int usedToday, int bonusToday) {
        Account account = account(accountId);
        // Binding first means a new generation clears the counts before the server's totals are
        // applied.
        bindGeneration(accountId, generation, quotaDay);
        if (!validDay(quotaDay)) return;
        int order = quotaDay.compareTo(account.day);
        // An answer about a day earlier than the account's is dropped, because that day's counts
        // are no longer held here.
        if (order < 0) return;
        if (order > 0) rollOver(accountId, account, quotaDay);
        // Example: the server says used 100, unsent is 20, and one pending batch for this day
        // holds 30, so used becomes 150; batches for other days are not added.
        int local = account.unsent;
        for (Batch batch : account.pending) {
            if (quotaDay.equals(batch.quotaDay)) local += batch.seconds;
        }
        account.used = Math.max(0, usedToday) + local;
        account.bonus = Math.max(0, bonusToday);
    }

    /**
     * Saves the closing day's unsent seconds as a batch before the counts reset, so switching days
     * never loses usage.
     */
    private void rollOver(String accountId, Account account, String newDay) {
        if (account.unsent > 0) addBatch(accountId, account, account.day, account.unsent);
        account.day = newDay;
        account.used = 0;
        account.bonus = 0;
        account.unsent = 0;
    }

    private static void addBatch(String accountId, Account account, String day, int seconds) {
        Batch batch = new Batch();
        batch.seconds = seconds;
        batch.requestId = UUID.randomUUID().toString();
        batch.quotaDay = day;
        batch.accountGeneration = account.generation;
        batch.accountId = accountId;
        account.pending.add(batch);
    }

    /**
     * A new SimpleDateFormat is made on each call because the class is not thread-safe; strict
     * parsing rejects impossible dates such as month 13.
     */
    private static SimpleDateFormat dayFormat() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        format.setTimeZone(QUOTA_ZONE);
        format.setLenient(false);
        return format;
    }

    /** True for a real date written "yyyy-MM-dd". */
    public static boolean validDay(String day) {
        // The regex requires the whole string in fixed width, which the text comparisons depend
        // on; parse on its own would accept trailing text.
        if (day == null || !day.matches("\\d{4}-\\d{2}-\\d{2}")) return false;
        try {
            dayFormat().parse(day);
            return true;
        } catch (ParseException e) {
            return false;
        }
    }

    /** The quota day at time {@code ms}. */
    public static String dayAt(long ms) {
        return dayFormat().format(ms);
    }

    /**
     * Gives midnight in QUOTA_ZONE of the day that contains ms, by formatting and then parsing
     * again; the parse cannot fail on a string this class formatted itself.
     */
    private static long startOfDay(long ms) {
        try {
            return dayFormat().parse(dayAt(ms)).getTime();
        } catch (ParseException e) {
            throw new IllegalStateException(e);
        }
    }
}
