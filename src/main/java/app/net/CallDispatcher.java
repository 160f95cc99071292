/*
 * Keeps four untyped fields whose meaning depends on the constructor used, and each method casts
 * them to what its own constructor stored. Built with no arguments it dispatches HTTP calls:
 * enqueue queues async calls, and promoteCalls moves them to running within limits of 64 in total
 * and 5 per host and submits them to a lazy pool. finished then frees their slots and promotes
 * again. Built from a Context it wraps a SharedPreferences file, and built from an
 * EntitlementManager it handles one account result.
 */
package app.net;

import android.content.Context;
import android.content.SharedPreferences;

import app.connection.ConnectionSession;
import app.http.HttpUtil;
import app.http.NamedThreadFactory;
import app.text.StringUtils;

import com.zalreza.solbelia.AccountCallback;
import com.zalreza.solbelia.BackgroundJob;
import com.zalreza.solbelia.EntitlementManager;
import com.zalreza.solbelia.PendingEvent;
import com.zalreza.solbelia.UsageRecord;

import java.io.InterruptedIOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * 请求调度器(Manages groups of calls) : Dispatcher
 */
public final class CallDispatcher implements AccountCallback {

    /**
     * Holds the prefs name, the Context or the name string, depending on the constructor; in the
     * dispatcher form it is null until executorService() stores the pool here.
     */
    public Object executorService;//也是sp名称

    /** Ready async calls in the order they'll be run. */
    public Object readyAsyncCalls = null;

    /** Running asynchronous calls. */
    public Object runningAsyncCalls = null;

    /**
     * Holds the sync-call deque, the Context, the EntitlementManager whose lock onAccountResult
     * holds, or the action string.
     */
    public final Object syncCalls;

    public CallDispatcher() {
        this.readyAsyncCalls = new ArrayDeque<>();
        this.runningAsyncCalls = new ArrayDeque<>();
        this.syncCalls = new ArrayDeque<>();
    }

    /**
     * A missing key, a value StringUtils.isEmpty reports as empty, and a null Context all give "".
     */
    public String getString(String key) {
        String value = "";
        if (readyAsyncCalls != null) {
            value = ((SharedPreferences)readyAsyncCalls).getString(key, value);
            if (StringUtils.isEmpty(value)) value = "";
        }
        return value;
    }

    /**
     * Commits the removals queued by removePref, then reloads the file by name; the editor is
     * kept, so later removals need another flush.
     */
    public void flushPrefs() {
        long s = System.currentTimeMillis();
        if (runningAsyncCalls != null) {
            ((SharedPreferences.Editor)runningAsyncCalls).commit();
        }

        if (readyAsyncCalls != null && syncCalls != null) {
            readyAsyncCalls = ((Context)syncCalls).getSharedPreferences((String) executorService, Context.MODE_PRIVATE);
        }
    }

    /**
     * Queues a removal on a lazily made editor, which only flushPrefs writes; empty keys and the
     * key "t" are ignored.
     */
    public void removePref(String key) {
        if (StringUtils.isEmpty(key)) return;
        if (key.equals("t")) return;
        if (runningAsyncCalls == null) {
            if (readyAsyncCalls != null) {
                SharedPreferences sp = (SharedPreferences) readyAsyncCalls;
                runningAsyncCalls = sp.edit();
            }
        }
        if (runningAsyncCalls != null) {
            ((SharedPreferences.Editor)runningAsyncCalls).remove(key);
        }
    }

    public CallDispatcher(String name, String portNumber, String schemeName, String action) {
        this.executorService = name;
        this.readyAsyncCalls = portNumber;
        // Null becomes "". Otherwise CR and LF become spaces before trimming, so "a\r\nb " ends as
        // "a  b", and the result is cut to 160 characters.
        if (schemeName == null) schemeName = "";
        else schemeName = schemeName.replace('\r', ' ').replace('\n', ' ').trim();
        if (schemeName.length() > 160)
            schemeName = schemeName.substring(0, 160);
        this.runningAsyncCalls = schemeName;
        this.syncCalls = action;
    }

    public CallDispatcher(Context context, String spName) {
        this.executorService = spName;
        this.syncCalls = context;

        // With a null Context no preferences exist, so getString returns "" and the other prefs
        // methods do nothing.
        if (context != null) {
            SharedPreferences sp = context.getSharedPreferences(spName, Context.MODE_PRIVATE);
            this.readyAsyncCalls = sp;
        }
    }

    public CallDispatcher(EntitlementManager host, Context context, PendingEvent pending, ConnectionSession session) {
        this.syncCalls = host;
        this.executorService = context;
        this.readyAsyncCalls = pending;
        this.runningAsyncCalls = session;
    }

    /**
     * Cancels every ready, running and sync call but removes none of them from their deques.
     */
    public synchronized void cancelAll() {
        for (AsyncCall call : (ArrayDeque<AsyncCall>)readyAsyncCalls) {
            call.realCall.cancel();
        }

        for (AsyncCall call : (ArrayDeque<AsyncCall>)runningAsyncCalls) {
            call.realCall.cancel();
        }

        for (RealCall call : (ArrayDeque<RealCall>)syncCalls) {
            call.cancel();
        }
    }

    /**
     * Under the manager lock it clears uploadInFlight and compares the event's stored session with
     * this object's. Then, without the lock, it calls uploadPendingEvent and posts a BackgroundJob
     * if a retry delay was chosen.
     */
    @Override
    public void onAccountResult(String pendingKey, boolean needsVerification) {
        PendingEvent pending;
        String fingerprint;
        long retryDelayMs = -1L;
        synchronized (((EntitlementManager) this.syncCalls).lock) {
            ((EntitlementManager) this.syncCalls).uploadInFlight = false;
            pending = (PendingEvent) this.readyAsyncCalls;
            fingerprint = ((ConnectionSession) this.runningAsyncCalls).sessionId;
            ConnectionSession current = EntitlementManager.loadEvent(((Context) this.executorService), pending);
            // Verified for the same session: clear the stored entry, and drop the retry record
            // only if it belongs to this session.
            if (needsVerification && current != null && current.sessionId.equals(fingerprint)) {
                EntitlementManager.clearPending(((Context) this.executorService), pending, fingerprint);
                UsageRecord item = ((EntitlementManager) this.syncCalls).pendingByEvent.get(pending);
                if (item != null && fingerprint.equals(item.key)) {
                    ((EntitlementManager) this.syncCalls).pendingByEvent.remove(pending);
                }
            } else {
                // A different stored session makes this result stale, so its record is dropped;
                // with no stored event nothing changes.
                if (current != null && !current.sessionId.equals(fingerprint)) {
                    ((EntitlementManager) this.syncCalls).pendingByEvent.remove(pending);
                } else if (!needsVerification && current != null) {
                    // Unverified for the current session: reuse this session's record, otherwise
                    // store a new one for it.
                    UsageRecord item = ((EntitlementManager) this.syncCalls).pendingByEvent.get(pending);
                    if (item == null || !fingerprint.equals(item.key)) {
                        item = new UsageRecord();
                        item.key = fingerprint;
                        ((EntitlementManager) this.syncCalls).pendingByEvent.put(pending, item);
                    }
                    // Back-off depends on prior attempts: count 0 waits 30 000 ms, count 1 waits
                    // 300 000 ms, and 2 or more wait 1 800 000 ms. The count is capped so it
                    // cannot wrap negative.
                    int attempts = item.count;
                    if (attempts <= 0) {
                        retryDelayMs = 30_000L;
                    } else if (attempts == 1) {
                        retryDelayMs = 5 * 60_000L;
                    } else {
                        retryDelayMs = 30 * 60_000L;
                    }
                    if (attempts < Integer.MAX_VALUE) {
                        item.count = attempts + 1;
                    }
                    item.updatedAt = System.currentTimeMillis() + retryDelayMs;
                }
            }
        }
        ((EntitlementManager) this.syncCalls).uploadPendingEvent(((Context) this.executorService));
        // retryDelayMs stays -1 outside the unverified branch, so only that case posts a retry.
        if (retryDelayMs >= 0L) {
            ((EntitlementManager) this.syncCalls).mainHandler.postDelayed(
                new BackgroundJob(((EntitlementManager) this.syncCalls), ((Context) this.executorService), pending, fingerprint),
                retryDelayMs
            );
        }
    }

    public void enqueue(AsyncCall asyncCall) {
        synchronized (this) {
            ((ArrayDeque)readyAsyncCalls).add(asyncCall);

            // Calls to an equal host share one counter, so the limit of 5 in promoteCalls counts
            // them together. If no earlier call matches, findCall returns this call itself and the
            // assignment changes nothing.
            AsyncCall call = findCall(asyncCall.host());//同一 host 共享计数
            if (call != null) asyncCall.callsPerHost = call.callsPerHost;
        }

        promoteCalls();
    }

    /**
     * Sync calls count in runningCount and cancelAll but never against the 64 or per-host limits.
     */
    public synchronized void enqueueSync(RealCall realCall) {
        ((ArrayDeque)syncCalls).add(realCall);
    }

    /**
     * Built once under the lock with no core threads, no thread cap, a 60 s idle timeout and a
     * SynchronousQueue, so every submit reuses an idle thread or starts a new one.
     */
    public synchronized ExecutorService executorService() {
        if ((ThreadPoolExecutor)executorService == null) {
            TimeUnit timeUnit = TimeUnit.SECONDS;
            //快速传递的阻塞队列
            SynchronousQueue<Runnable> synchronousQueue = new SynchronousQueue<>();
            byte[] emptyBytes = HttpUtil.EMPTY_BYTE_ARRAY;
            NamedThreadFactory threadFactory = new NamedThreadFactory("OkHttp Dispatcher", false);
            executorService = new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60, timeUnit, synchronousQueue, threadFactory);
        }
        return (ThreadPoolExecutor) executorService;
    }

    /**
     * Checks running calls before ready ones and returns the first with an equal host, or null;
     * enqueue calls it under the lock.
     */
    public AsyncCall findCall(String name) {
        for (AsyncCall asyncCall : (ArrayDeque<AsyncCall>)runningAsyncCalls) {
            if (asyncCall.host().equals(name)) {
                return asyncCall;
            }
        }
        for (AsyncCall asyncCall : (ArrayDeque<AsyncCall>)readyAsyncCalls) {
            if (asyncCall.host().equals(name)) {
                return asyncCall;
            }
        }
        return null;
    }

    /**
     * The host slot is freed before removal so the promotion in finish already sees it.
     */
    public void finished(AsyncCall call) {
        call.callsPerHost.decrementAndGet();
        finish((ArrayDeque)runningAsyncCalls, call);
    }

    /**
     * An AssertionError marks a call absent from the deque, such as one finished twice; promotion
     * runs after the lock is released.
     */
    public void finish(ArrayDeque calls, Object call) {
        synchronized (this) {
            if (!calls.remove(call)) {
                throw new AssertionError("Call wasn't in-flight!");
            }
        }

        promoteCalls();
    }

    //把就绪请求提升到运行队列
    public void promoteCalls() {
        // Calls chosen under the lock are submitted after it is released, so executor work and
        // failure callbacks run unlocked.
        ArrayList<AsyncCall> arrayList = new ArrayList<>();

        synchronized (this) {
            Iterator<AsyncCall> iterator = ((ArrayDeque<AsyncCall>)readyAsyncCalls).iterator();
            // A full host's calls are skipped but stay queued in order, and 64 running calls stop
            // the scan. With host A at 4 and three A calls ready, one is promoted and two wait.
            while (iterator.hasNext()) {
                AsyncCall next = iterator.next();
                //一个运行的请求数量,超过64 跳出
                if (((ArrayDeque)runningAsyncCalls).size() >= 64) break;
                //同一个host 的请求数量 , 超过5
                if (next.callsPerHost.get() >= 5) continue;
                //把当前的请求 iterator 去除,放入运行列表
                iterator.remove();
                next.callsPerHost.incrementAndGet();
                arrayList.add(next);
                ((ArrayDeque) runningAsyncCalls).add(next);
            }
            runningCount();
        }

        int size = arrayList.size();
        for (int i = 0; i < size; i++) {
            AsyncCall asyncCall = (AsyncCall) arrayList.get(i);
            ExecutorService executorService = executorService();
            RealCall realCall = asyncCall.realCall;
            //执行请求
            try {
                try {
                    ((ThreadPoolExecutor) executorService).execute(asyncCall);
                    // After a successful submit the loop moves on, so finished(asyncCall) runs
                    // only after a rejection or before rethrowing another Throwable.
                    continue;
                } catch (RejectedExecutionException e) {
                    // The call is cancelled and the rejection is reported to the callback as an
                    // InterruptedIOException with the original cause attached.
                    InterruptedIOException interruptedIOException = new InterruptedIOException("executor rejected");
                    interruptedIOException.initCause(e);
                    realCall.cancel();
                    asyncCall.callback.onFailure(realCall, interruptedIOException);
                }
            } catch (Throwable t) {
                realCall.client.dispatcher.finished(asyncCall);
                throw t;
            }
            // Reached only after a rejection; freeing the slots may promote further ready calls.
            realCall.client.dispatcher.finished(asyncCall);
        }
    }

    /** Returns the number of running calls. */
    public synchronized int runningCount() {
        return ((ArrayDeque)runningAsyncCalls).size() + ((ArrayDeque)syncCalls).size();
    }
}
