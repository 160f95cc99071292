/*
 * Keeps reconnect incident records as versioned, pipe-separated strings in one private preferences
 * file, each under a key built from its id and status, plus an "active" slot whose record and
 * process snapshot describe an incident still in progress. stageUnexpected writes a started
 * one-shot record, saveRecord writes later statuses, and recordTerminalExit turns the active
 * record into a terminal one using process exit evidence before calling uploadPending. Every
 * read-modify-write of the file, and every change to the in-flight set, record cache and retry
 * flag, happens under the shared lock. Loading prunes malformed, misfiled and expired entries, and
 * each record write first evicts records of other ids while the count would exceed twelve.
 */
package app.aoa;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.upload.UploadCallback;
import app.compare.RecordComparator;
import app.connection.ConnectionSession;
import app.log.DiagUploader;
import app.log.ExitEvidence;
import app.log.InstallMarker;
import app.log.Log2;
import app.log.StartupTask;
import app.network.NetworkUtils;
import app.util2.ProcessExitUtils;
import app.util2.StatsUtils;

import com.zalreza.solbelia.SolbeLiaApp;
import com.zalreza.solbelia.net.MainService;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Durable local storage for reconnect incident records, kept in shared
 * preferences until they are uploaded. The number and age of stored records
 * are bounded.
 */
public abstract class ReconnectIncidentStore {
    /**
     * parseRecord splits on the regex "\\|" rather than on this constant, so changing the
     * separator means changing that split too; a stored field must not contain it.
     */
    static final String FIELD_SEPARATOR = "|";

    /**
     * The "v1" tag plus the thirteen fields serializeRecord writes; the two display labels are not
     * stored and are rebuilt when parsing.
     */
    static final int FIELD_COUNT = 14;

    static final String RECONNECT_PREFS_NAME = "RECONNECT_INCIDENT_OUTBOX";

    /**
     * Only preference keys with this prefix are read as records, and evictOverflow expects the
     * 32-character id to follow it directly.
     */
    static final String RECONNECT_RECORD_PREFIX = "event_";

    /**
     * Holds the serialized record of the incident in progress; the four keys below are its process
     * snapshot, and every removal in this class drops all five together.
     */
    static final String RECONNECT_ACTIVE_RECORD_KEY = "active";

    static final String RECONNECT_ACTIVE_PROCESS_ID_KEY = "active_process_id";

    static final String RECONNECT_ACTIVE_LAST_SEEN_KEY = "active_last_seen_at";

    static final String RECONNECT_ACTIVE_VERSION_CODE_KEY = "active_version_code";

    static final String RECONNECT_ACTIVE_UPDATE_TIME_KEY = "active_last_update_time";

    /**
     * Five minutes between a failed upload start and the retry task.
     */
    static final long RECONNECT_RETRY_DELAY_MS = 300_000L;

    /**
     * Cap applied by evictOverflow, counting the record about to be written.
     */
    static final int MAX_RECONNECT_RECORDS = 12;

    /**
     * Fourteen days, that is 1,209,600,000 ms; loadRecords drops ids whose newest time is older
     * than this.
     */
    static final long MAX_PENDING_RECONNECT_AGE_MS = 2L * 7L * 24L * 60L * 60L * 1000L;

    /**
     * Token that marks records staged by stageUnexpected; findOneShotRecord only matches started
     * records carrying it.
     */
    static final String ONE_SHOT_TRIGGER = "one_shot_unexpected";

    /**
     * Guards the preference file's read-modify-write steps and the three static fields below.
     */
    public static final Object lock = new Object();

    /**
     * Keys whose upload uploadPending has started; such a key is skipped by later passes, and this
     * class clears it in removeRecord or when starting the upload throws.
     */
    public static final HashSet<String> inFlightKeys = new HashSet<>();

    /**
     * In-memory copies keyed by recordKey; uploadPending sends the cached copy when present and
     * reports it as not fresh.
     */
    public static final HashMap<String, IncidentRecord> pendingRecords = new HashMap<>();

    /**
     * True while a retry task is posted; uploadPending does nothing while it is set, and
     * scheduleRetry clears it only when posting fails.
     */
    public static boolean retryScheduled;

    /**
     * Returns the reason field, not the target, of the active record when that record is still
     * started and belongs to sessionId; every other case, including a malformed active slot, gives
     * an empty string.
     */
    @Nullable
    public static String findActiveTarget(@NonNull final SolbeLiaApp application,
                                          @Nullable final String sessionId) {
        synchronized (lock) {
            final String active = incidentPrefs(application)
                    .getString(RECONNECT_ACTIVE_RECORD_KEY, "");
            // An empty id is rejected here even though isSessionId accepts it, so records staged
            // without a session never match.
            if (sessionId == null || sessionId.isEmpty() || !isSessionId(sessionId)) {
                return "";
            }
            final IncidentRecord record = parseRecord(active);
            return record != null
                    && "started".equals(record.status)
                    && sessionId.equals(record.sessionKey)
                    ? record.reason : "";
        }
    }

    /**
     * Turns stored snake_case values into labels, e.g. "wifi_client" becomes "wifi client";
     * parseRecord uses it to rebuild the labels that are not serialized.
     */
    @NonNull
    public static String toDisplayText(@Nullable final String value) {
        return value == null ? "" : value.replace('_', ' ');
    }

    /**
     * Trims and lower-cases before matching, so " WiFi " becomes "wifi"; anything outside the five
     * known transports becomes empty, which isValidRecord rejects.
     */
    @NonNull
    public static String normalizeTransport(@Nullable final String transport) {
        final String value = transport == null ? "" : transport.trim().toLowerCase(Locale.US);
        switch (value) {
            case "wifi":
            case "wifi_client":
            case "aoa":
            case "rndis":
            case "host":
                return value;
            default:
                return "";
        }
    }

    /**
     * Returns null instead of throwing for empty, wrongly tagged, wrongly sized, non-numeric or
     * invalid input, so callers can treat null as "no usable record".
     */
    @Nullable
    public static IncidentRecord parseRecord(@Nullable final String raw) {
        if (raw == null || raw.isEmpty()) {
            return null;
        }
        // The -1 limit keeps trailing empty fields, so a record ending in an empty token still
        // splits into 14 parts; a field containing the separator changes the count and is
        // rejected.
        final String[] fields = raw.split("\\|", -1);
        if (fields.length != FIELD_COUNT || !"v1".equals(fields[0])) {
            return null;
        }
        try {
            // The display labels are not stored, so they are rebuilt from reason and target with
            // underscores turned into spaces.
            final IncidentRecord record = new IncidentRecord(fields[1], fields[2], fields[3],
                    fields[4], fields[5], fields[6], toDisplayText(fields[4]),
                    fields[7], toDisplayText(fields[5]), fields[8], fields[9],
                    Long.parseLong(fields[10]), Long.parseLong(fields[11]),
                    Long.parseLong(fields[12]), Integer.parseInt(fields[13]));
            return isValidRecord(record) ? record : null;
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /**
     * Deletes the record's key, and the whole active slot when the active record has the same id
     * whatever its status, in one synchronous commit, then forgets the key in the cache and the
     * in-flight set. A null record does nothing.
     */
    public static void removeRecord(@Nullable final Context service,
                                    @Nullable final IncidentRecord record) {
        if (record == null) {
            return;
        }
        synchronized (lock) {
            final SharedPreferences prefs = incidentPrefs(service);
            final IncidentRecord active = parseRecord(prefs.getString(RECONNECT_ACTIVE_RECORD_KEY, ""));
            final SharedPreferences.Editor editor = prefs.edit();
            if (active != null && record.id.equals(active.id)) {
                editor.remove(RECONNECT_ACTIVE_RECORD_KEY)
                        .remove(RECONNECT_ACTIVE_PROCESS_ID_KEY)
                        .remove(RECONNECT_ACTIVE_LAST_SEEN_KEY)
                        .remove(RECONNECT_ACTIVE_VERSION_CODE_KEY)
                        .remove(RECONNECT_ACTIVE_UPDATE_TIME_KEY);
            }
            final String key = recordKey(record);
            editor.remove(key).commit();
            pendingRecords.remove(key);
            inFlightKeys.remove(key);
        }
    }

    /**
     * Writes the 14 fields in the order parseRecord reads them; an invalid record yields an empty
     * string, which each caller in this class treats as nothing to store.
     */
    @NonNull
    public static String serializeRecord(@Nullable final IncidentRecord record) {
        if (!isValidRecord(record)) {
            return "";
        }
        return "v1" + FIELD_SEPARATOR
                + record.id + FIELD_SEPARATOR + record.status + FIELD_SEPARATOR
                + record.transport + FIELD_SEPARATOR + record.reason + FIELD_SEPARATOR
                + record.target + FIELD_SEPARATOR + record.sessionKey + FIELD_SEPARATOR
                + record.stage + FIELD_SEPARATOR + record.kind + FIELD_SEPARATOR
                + record.token + FIELD_SEPARATOR + record.startedAt + FIELD_SEPARATOR
                + record.lastSeenAt + FIELD_SEPARATOR + record.durationMillis + FIELD_SEPARATOR
                + record.count;
    }

    /**
     * One key per id and status, e.g. "event_" + id + "_terminal", so the started and later
     * records of one incident are stored side by side.
     */
    @NonNull
    public static String recordKey(@NonNull final IncidentRecord record) {
        return RECONNECT_RECORD_PREFIX + record.id + "_" + record.status;
    }

    /**
     * Stores a recovered or terminal record; started records are ignored here, and stageUnexpected
     * stages those.
     */
    public static void saveRecord(@NonNull final Context context,
                                  @NonNull final IncidentRecord record) {
        if ("started".equals(record.status)) {
            return;
        }
        synchronized (lock) {
            final String serialized = serializeRecord(record);
            if (serialized.isEmpty()) {
                return;
            }
            final SharedPreferences incidentPrefs = incidentPrefs(context);
            final IncidentRecord active = parseRecord(incidentPrefs.getString(RECONNECT_ACTIVE_RECORD_KEY, ""));
            final SharedPreferences.Editor editor = incidentPrefs.edit();
            // Eviction is staged on the same editor before the write and is given the incoming
            // key, so the new record is counted and its own id is spared; evictions, slot clearing
            // and the write land in one commit.
            evictOverflow(incidentPrefs, editor, recordKey(record));
            if (active != null && record.id.equals(active.id)) {
                editor.remove(RECONNECT_ACTIVE_RECORD_KEY)
                        .remove(RECONNECT_ACTIVE_PROCESS_ID_KEY)
                        .remove(RECONNECT_ACTIVE_LAST_SEEN_KEY)
                        .remove(RECONNECT_ACTIVE_VERSION_CODE_KEY)
                        .remove(RECONNECT_ACTIVE_UPDATE_TIME_KEY);
            }
            editor.putString(recordKey(record), serialized);
            editor.commit();
            // Cached after committing, so uploadPending sends this object and reports it as not
            // fresh.
            pendingRecords.put(recordKey(record), record);
        }
    }

    /**
     * Reads every stored record, deleting entries that fail to parse or sit under a key other than
     * their own recordKey, then drops expired ids and sorts the rest with RecordComparator. It
     * changes both the file and pendingRecords, and each caller in this class holds the lock.
     */
    @NonNull
    public static ArrayList<IncidentRecord> loadRecords(@Nullable final SharedPreferences prefs) {
        final ArrayList<IncidentRecord> records = new ArrayList<>();
        final Map<String, ?> all = prefs.getAll();
        for (final Map.Entry<String, ?> entry : all.entrySet()) {
            if (!entry.getKey().startsWith(RECONNECT_RECORD_PREFIX)
                    || !(entry.getValue() instanceof String)) {
                continue;
            }
            final IncidentRecord record = parseRecord((String) entry.getValue());
            if (record == null || !entry.getKey().equals(recordKey(record))) {
                // Each bad entry is removed with its own asynchronous apply.
                prefs.edit().remove(entry.getKey()).apply();
                continue;
            }
            records.add(record);
        }

        final String activeRaw = prefs.getString(RECONNECT_ACTIVE_RECORD_KEY, "");
        final IncidentRecord active = parseRecord(activeRaw);
        final String activeId = active == null ? "" : active.id;
        final HashMap<String, Long> latest = new HashMap<>();
        for (final IncidentRecord record : records) {
            // An id's age is its newest time: startedAt for a started record, lastSeenAt for later
            // ones.
            final long generation = "started".equals(record.status)
                    ? record.startedAt : record.lastSeenAt;
            final Long current = latest.get(record.id);
            if (current == null || generation > current) {
                latest.put(record.id, generation);
            }
        }
        final long now = System.currentTimeMillis();
        final HashSet<String> expiredIds = new HashSet<>();
        for (final Map.Entry<String, Long> entry : latest.entrySet()) {
            // The active incident is never expired, however old.
            if (entry.getKey().equals(activeId)) {
                continue;
            }
            final long latestTime = entry.getValue();
            // Example: now - latestTime = 1,296,000,000 ms (15 days) exceeds the limit, so the id
            // expires; a latest time of zero or less expires whenever now is positive, and a
            // future latest time never does.
            if (now > 0 && (latestTime <= 0
                    || (now >= latestTime && now - latestTime > MAX_PENDING_RECONNECT_AGE_MS))) {
                expiredIds.add(entry.getKey());
            }
        }
        if (!expiredIds.isEmpty()) {
            final SharedPreferences.Editor cleanup = prefs.edit();
            // Walks backwards so removing by index does not skip the next element.
            for (int index = records.size() - 1; index >= 0; index--) {
                final IncidentRecord record = records.get(index);
                if (expiredIds.contains(record.id)) {
                    final String key = recordKey(record);
                    cleanup.remove(key);
                    pendingRecords.remove(key);
                    records.remove(index);
                }
            }
            cleanup.apply();
        }
        // findOneShotRecord and evictOverflow take the first match or first victim in this order.
        Collections.sort(records, new RecordComparator(3));
        return records;
    }

    /**
     * Returns the target of the session's started one-shot record, which stageUnexpected sets to
     * the normalized reason, or an empty string.
     */
    @Nullable
    public static String findPendingSessionLabel(@NonNull SolbeLiaApp application,
                                                 @Nullable String sessionId) {
        if (sessionId == null || sessionId.isEmpty() || !isSessionId(sessionId)) {
            return "";
        }
        synchronized (lock) {
            final SharedPreferences prefs = incidentPrefs(application);
            // An empty record id makes the search match on the session key alone.
            final IncidentRecord record = findOneShotRecord(prefs, sessionId, "");
            return record == null ? "" : record.target;
        }
    }

    /**
     * Scans in loadRecords order, which also prunes the file, and returns the first started
     * one-shot record matching recordId when that is non-empty, or sessionKey when that is
     * non-empty; null if none matches.
     */
    @Nullable
    public static IncidentRecord findOneShotRecord(
            @NonNull final SharedPreferences prefs,
            @Nullable final String sessionKey,
            @NonNull final String recordId) {
        final ArrayList<IncidentRecord> records = loadRecords(prefs);
        for (final IncidentRecord record : records) {
            if ("started".equals(record.status)
                    && ONE_SHOT_TRIGGER.equals(record.token)
                    && ((!recordId.isEmpty() && recordId.equals(record.id))
                    || (sessionKey != null && !sessionKey.isEmpty()
                    && sessionKey.equals(record.sessionKey)))) {
                return record;
            }
        }
        return null;
    }

    @NonNull
    public static SharedPreferences incidentPrefs(@NonNull Context context) {
        // The application context makes every caller, whatever its context type, reach the same
        // private file.
        return context.getApplicationContext().getSharedPreferences(RECONNECT_PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Removes whole ids, first to last in loadRecords order and skipping the incoming key's id,
     * until the stored count plus the incoming record is at most twelve. Example: twelve stored
     * plus a new key gives 13, so the first other id goes; if it had a started and a terminal
     * record the count drops to 11. File removals are only staged on editor, while cache entries
     * are dropped at once.
     */
    public static void evictOverflow(@NonNull final SharedPreferences prefs,
                                     @NonNull final SharedPreferences.Editor editor,
                                     @Nullable final String incomingKey) {
        final ArrayList<IncidentRecord> records = loadRecords(prefs);
        int retainedCount = records.size();
        if (!prefs.contains(incomingKey)) {
            // A new key adds one record; an overwrite keeps the count.
            retainedCount++;
        }
        // The id is the 32 characters right after the prefix; a shorter key gives an empty id,
        // which no valid record id equals.
        final String incomingId = incomingKey != null && incomingKey.length() >= RECONNECT_RECORD_PREFIX.length() + 32
                ? incomingKey.substring(RECONNECT_RECORD_PREFIX.length(), RECONNECT_RECORD_PREFIX.length() + 32) : "";
        final HashSet<String> evictedIds = new HashSet<>();
        for (final IncidentRecord candidate : records) {
            if (retainedCount <= MAX_RECONNECT_RECORDS) {
                break;
            }
            final String victimId = candidate.id;
            // evictedIds keeps an id with several records from being processed twice.
            if (victimId.equals(incomingId) || !evictedIds.add(victimId)) {
                continue;
            }
            for (final IncidentRecord record : records) {
                if (victimId.equals(record.id)) {
                    final String key = recordKey(record);
                    editor.remove(key);
                    pendingRecords.remove(key);
                    retainedCount--;
                }
            }
        }
    }

    /**
     * Converts the active incident into a terminal record ending at the observed process exit,
     * clears the slot, stores the record and then starts uploads. A missing or malformed slot is
     * only cleared; a terminal record that fails validation leaves the slot in place and uploads
     * nothing.
     */
    public static void recordTerminalExit(@NonNull final SolbeLiaApp application) {
        final Context context = application.getApplicationContext();
        final boolean saved;
        synchronized (lock) {
            final SharedPreferences incidentPrefs = incidentPrefs(context);
            final IncidentRecord record = parseRecord(incidentPrefs.getString(RECONNECT_ACTIVE_RECORD_KEY, ""));
            if (record == null) {
                clearActiveRecord(incidentPrefs.edit()).apply();
                return;
            }
            final int snapshotProcessId = incidentPrefs.getInt(RECONNECT_ACTIVE_PROCESS_ID_KEY, 0);
            // Defaults to the record's start time when no last-seen time was stored.
            final long snapshotLastSeenAt = incidentPrefs.getLong(RECONNECT_ACTIVE_LAST_SEEN_KEY, record.startedAt);
            final ExitEvidence info = ProcessExitUtils.buildExitInfo(
                    context, snapshotProcessId, snapshotLastSeenAt,
                    incidentPrefs.getLong(RECONNECT_ACTIVE_VERSION_CODE_KEY, 0L),
                    incidentPrefs.getLong(RECONNECT_ACTIVE_UPDATE_TIME_KEY, 0L));
            // Example: startedAt 1,000, now 5,000, no exit timestamp and last seen 4,000 give
            // min(65,000, 4,000) = 4,000, so end is 4,000 and duration 3,000; a now near
            // Long.MAX_VALUE is clamped instead of overflowing when the minute is added.
            final long now = System.currentTimeMillis();
            // The exit time is capped at one minute past now and never precedes the start.
            final long end = Math.max(0L, Math.max(record.startedAt, Math.min(
                    now > Long.MAX_VALUE - 60_000L ? Long.MAX_VALUE
                            : Math.max(0L, now) + 60_000L,
                    info.timestamp > 0L ? info.timestamp : snapshotLastSeenAt)));
            // The token packs exit kind, reason and importance and must still pass isValidRecord's
            // token rule or nothing is saved; labels are rebuilt from reason and target, and the
            // record is not cached, so its upload is reported as fresh.
            final IncidentRecord terminal = new IncidentRecord(record.id,
                    "terminal", record.transport, record.reason,
                    record.target, record.sessionKey, toDisplayText(record.reason), record.stage,
                    toDisplayText(record.target), record.kind,
                    "process_exit:" + info.kind + ":" + info.reason + ":" + info.importance,
                    record.startedAt, end, Math.max(0L, end - record.startedAt), record.count);
            final String serialized = serializeRecord(terminal);
            if (serialized.isEmpty()) {
                saved = false;
            } else {
                final SharedPreferences.Editor editor = incidentPrefs.edit();
                evictOverflow(incidentPrefs, editor, recordKey(terminal));
                clearActiveRecord(editor);
                editor.putString(recordKey(terminal), serialized);
                saved = editor.commit();
            }
        }
        // Uploads start after the lock is released.
        if (saved) {
            uploadPending(context);
        }
    }

    /**
     * Called when the tunnel connects: re-stamps the active incident's process snapshot (pid,
     * last seen, build) so recordTerminalExit in a later process judges the right process. Does
     * nothing without an active incident.
     */
    public static void refreshActive(@NonNull final MainService service) {
        synchronized (lock) {
            final SharedPreferences prefs = incidentPrefs(service);
            if (parseRecord(prefs.getString(RECONNECT_ACTIVE_RECORD_KEY, "")) == null) {
                return;
            }
            final InstallMarker version = StatsUtils.getAppVersionInfo(service);
            prefs.edit()
                    .putInt(RECONNECT_ACTIVE_PROCESS_ID_KEY, android.os.Process.myPid())
                    .putLong(RECONNECT_ACTIVE_LAST_SEEN_KEY, System.currentTimeMillis())
                    .putLong(RECONNECT_ACTIVE_VERSION_CODE_KEY, version.versionCode)
                    .putLong(RECONNECT_ACTIVE_UPDATE_TIME_KEY, version.lastUpdateTime)
                    .commit();
        }
    }

    /**
     * Stages removal of the active record and its four snapshot keys on the caller's editor
     * without writing; the caller commits or applies.
     */
    @NonNull
    public static SharedPreferences.Editor clearActiveRecord(@NonNull final SharedPreferences.Editor editor) {
        return editor.remove(RECONNECT_ACTIVE_RECORD_KEY)
                .remove(RECONNECT_ACTIVE_PROCESS_ID_KEY)
                .remove(RECONNECT_ACTIVE_LAST_SEEN_KEY)
                .remove(RECONNECT_ACTIVE_VERSION_CODE_KEY)
                .remove(RECONNECT_ACTIVE_UPDATE_TIME_KEY);
    }

    /**
     * Sends at most one record per id in each pass: the first in loadRecords order whose key is
     * not in flight, using the cached copy when one exists. Does nothing while a retry is pending;
     * a record whose upload cannot start is unmarked and a retry is scheduled.
     */
    public static void uploadPending(@NonNull final Context context) {
        final Context appContext = context.getApplicationContext();
        final ArrayList<IncidentRecord> records;
        synchronized (lock) {
            if (retryScheduled) {
                return;
            }
            // Loading happens under the lock, but the uploads themselves run outside it.
            records = loadRecords(incidentPrefs(appContext));
        }
        final HashSet<String> attemptedRecords = new HashSet<>();
        for (final IncidentRecord persisted : records) {
            // Other records of an id already tried wait for a later pass.
            if (!attemptedRecords.add(persisted.id)) {
                continue;
            }
            final String key = recordKey(persisted);
            final IncidentRecord record;
            final boolean fresh;
            synchronized (lock) {
                if (inFlightKeys.contains(key)) {
                    continue;
                }
                // Marking the key in the same locked step as the check keeps two passes from
                // uploading the same record.
                inFlightKeys.add(key);
                final IncidentRecord cached = pendingRecords.get(key);
                record = cached != null ? cached : persisted;
                fresh = cached == null;
            }
            try {
                DiagUploader.reportReconnect(appContext, record, fresh, new UploadCallback(key, appContext, persisted, 8));
            } catch (RuntimeException failure) {
                synchronized (lock) {
                    inFlightKeys.remove(key);
                }
                Log2.error(failure, "ReconnectIncidentStore", "Reconnect diagnostic upload could not start");
                scheduleRetry(appContext);
            }
        }
    }

    /**
     * Posts one delayed StartupTask on the main looper after five minutes; the flag is set under
     * the lock first so concurrent callers post only one task, and it is reset when postDelayed
     * returns false or throws, so a later call can try again.
     */
    public static void scheduleRetry(@NonNull final Context context) {
        final Context appContext = context.getApplicationContext();
        synchronized (lock) {
            if (retryScheduled) {
                return;
            }
            retryScheduled = true;
        }
        boolean scheduled = false;
        try {
            scheduled = new Handler(Looper.getMainLooper()).postDelayed(
                    new StartupTask(appContext, 1),
                    RECONNECT_RETRY_DELAY_MS);
        } catch (RuntimeException failure) {
            Log2.error(failure, "ReconnectIncidentStore", "Unable to schedule reconnect diagnostic retry");
        }
        if (!scheduled) {
            synchronized (lock) {
                retryScheduled = false;
            }
        }
    }

    /**
     * Stages a started one-shot record for an unexpected disconnect and returns it, or returns the
     * one already staged for the same id or session. Returns null when the record fails validation
     * or cannot be committed.
     */
    @Nullable
    public static IncidentRecord stageUnexpected(@NonNull final ContextWrapper reader,
                                                 @Nullable String transport,
                                                 @Nullable String reason,
                                                 @Nullable final String sessionId,
                                                 @Nullable final String recoveryDetail,
                                                 @NonNull String stage,
                                                 final long timestamp) {
        final Context context = reader.getApplicationContext();
        String normalizedTransport = normalizeTransport(transport);
        // An unknown transport falls back to the current network's transport; any failure leaves
        // it empty, which makes validation fail and the method return null.
        if (normalizedTransport.isEmpty()) {
            try {
                normalizedTransport = normalizeTransport(
                        NetworkUtils.describeTransport(NetworkUtils.getConnectivityManager(context)));
            } catch (RuntimeException ignored) {
                normalizedTransport = "";
            }
        }
        String normalizedReason = reason == null ? "" : reason.trim().toLowerCase(Locale.US);
        final String normalizedSessionId = isSessionId(sessionId) ? sessionId : "";
        // These are the stage values isValidRecord accepts; anything else becomes "unknown".
        switch (stage) {
            case "healthcheck":
            case "tunnel":
            case "unknown":
            case "discovery":
            case "":
            case "auth":
            case "handshake":
            case "relay":
            case "connect":
            case "resolve":
                break;
            default:
                stage = "unknown";
                break;
        }
        // A non-positive timestamp is replaced with the current time.
        final long fallbackStartedAt = timestamp > 0L ? timestamp : System.currentTimeMillis();
        // With a session the id depends only on it, so repeat calls for one session map to one
        // record; without one, transport, reason and start time make each call distinct unless all
        // three repeat.
        final String identityScope = normalizedSessionId == null || normalizedSessionId.isEmpty()
                ? "fallback:" + normalizedTransport + ":" + normalizedReason + ":" + fallbackStartedAt
                : "session:" + normalizedSessionId;
        // A name-based UUID with hyphens removed is 32 lowercase hex characters, the id form
        // isValidRecord requires.
        final String id = UUID.nameUUIDFromBytes(NetworkUtils.prefixedInput(
                "solbelia-unexpected:", identityScope).getBytes(StandardCharsets.UTF_8)).toString().replace("-", "");
        final String safeRecoveryDetail = recoveryDetail == null ? "" : recoveryDetail;
        // The detail is cut to 4096 characters and fills both labels; labels are not serialized,
        // so it survives only in the cached copy.
        final String boundedRecoveryDetail = safeRecoveryDetail.length() > 4096 ? safeRecoveryDetail.substring(0, 4096) : safeRecoveryDetail;
        final String detail = boundedRecoveryDetail.isEmpty() ? toDisplayText(normalizedReason) : boundedRecoveryDetail;
        final IncidentRecord record = new IncidentRecord(id, "started",
                normalizedTransport, normalizedReason, normalizedReason,
                normalizedSessionId, detail, stage, detail, stage, ONE_SHOT_TRIGGER,
                fallbackStartedAt, fallbackStartedAt, 0L, 0);
        final String serialized = serializeRecord(record);
        if (serialized.isEmpty()) {
            return null;
        }
        synchronized (lock) {
            final SharedPreferences prefs = incidentPrefs(context);
            // An existing record for this id or session wins and nothing is written.
            final IncidentRecord existing = findOneShotRecord(prefs, normalizedSessionId, id);
            if (existing != null) {
                return existing;
            }
            final String key = recordKey(record);
            final SharedPreferences.Editor editor = prefs.edit();
            evictOverflow(prefs, editor, key);
            editor.putString(key, serialized);
            // The record is cached only after a successful commit; a failed commit logs and
            // returns null.
            if (!editor.commit()) {
                Log2.error(null, "ReconnectIncidentStore", "One-shot unexpected diagnostic was not durably staged");
                return null;
            }
            pendingRecords.put(key, record);
            return record;
        }
    }

    /**
     * Orders the three storable statuses; any other value, null included, ranks 3 and is rejected
     * by isValidRecord.
     */
    public static int stateRank(@Nullable final String status) {
        if ("started".equals(status)) {
            return 0;
        }
        if ("recovered".equals(status)) {
            return 1;
        }
        if ("terminal".equals(status)) {
            return 2;
        }
        return 3;
    }

    /**
     * Gatekeeper for both serializing and parsing: an id of 32 lowercase hex characters, a status
     * ranked below 3, a non-empty known transport, reason and target accepted by
     * ConnectionSession.isValidReasonCause, a valid session key, stage and kind from the same ten
     * values, a token of at most 96 characters in [a-z0-9_:], non-negative startedAt, lastSeenAt
     * not before it, non-negative duration and a count from 0 to 1,000,000.
     */
    public static boolean isValidRecord(@Nullable final IncidentRecord record) {
        if (record == null) {
            return false;
        }
        if (record.id == null
                || !(record.id.matches("[a-f0-9]{32}"))
                || stateRank(record.status) >= 3
                || record.transport == null
                || record.transport.isEmpty()
                || !(record.transport.equals(normalizeTransport(record.transport)))
                || !(ConnectionSession.isValidReasonCause("unexpected", record.reason))
                || !(ConnectionSession.isValidReasonCause("unexpected", record.target))
                || !(isSessionId(record.sessionKey))
                || !("unknown".equals(record.stage)
                || "healthcheck".equals(record.stage)
                || "discovery".equals(record.stage)
                || "resolve".equals(record.stage)
                || "connect".equals(record.stage)
                || "auth".equals(record.stage)
                || "handshake".equals(record.stage)
                || "tunnel".equals(record.stage)
                || "relay".equals(record.stage)
                || "".equals(record.stage))
                || !("unknown".equals(record.kind)
                || "healthcheck".equals(record.kind)
                || "discovery".equals(record.kind)
                || "resolve".equals(record.kind)
                || "connect".equals(record.kind)
                || "auth".equals(record.kind)
                || "handshake".equals(record.kind)
                || "tunnel".equals(record.kind)
                || "relay".equals(record.kind)
                || "".equals(record.kind))
                || record.token == null
                || record.token.length() > 96
                || !(record.token.matches("[a-z0-9_:]*"))
                || record.startedAt < 0
                || record.lastSeenAt < record.startedAt
                || record.durationMillis < 0
                || record.count < 0
                || record.count > 1000000) {
            return false;
        }
        return true;
    }

    /**
     * Accepts the empty string as no session, otherwise exactly 64 lowercase hex characters; null
     * gives false.
     */
    public static boolean isSessionId(@Nullable final String value) {
        return value != null && (value.isEmpty() || value.matches("[a-f0-9]{64}"));
    }


}
