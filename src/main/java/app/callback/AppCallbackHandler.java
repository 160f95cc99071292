/*
 * Dispatches several unrelated callback roles through one class, choosing behavior from kind and
 * casting the untyped target and context fields to whatever that role expects. As a network
 * Callback, kind 3 turns a send-code reply into a CallbackPost posted to the entitlement main
 * handler, and every other kind handles an Alipay order reply. The remaining methods cover other
 * roles: a shared handler holding an executor, a log-directory uploader, a reflective constructor
 * chooser backed by a Map, a JS reply builder and an upload listener. Each role works only if its
 * constructor stored matching types in target and context; a wrong pair fails with
 * ClassCastException.
 */
package app.callback;

import app.net.BackoffState;
import app.net.Call;
import app.net.Callback;
import app.net.Response;
import app.net.ResponseBody;

import common.Options;

import factory.ObjectFactory;
import types.TypeResolver;

import android.util.Log;

import access.FlushTask;

import com.alipay.tscenter.biz.rpc.deviceFp.BugTrackMessageService;
import com.zalreza.solbelia.EntitlementManager;
import com.zalreza.solbelia.billing.AlipayPurchaser;

import construct.FallbackConstructor;
import app.ui.event.FeedbackSubmitCallback;
import executor.TaskExecutor;
import app.http.callback.ResultCallback;
import app.log.UploadCallback;
import app.ui.CallbackPost;
import app.payment.PaymentCallback;
import reflect.TypeToken;
import app.relay.RelayTunnel;
import storage.LogReader;
import task.ResponseTask;
import app.util2.CommonUtils;
import app.web.JsCallback;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.AccessibleObject;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ConcurrentNavigableMap;
import java.util.concurrent.Executor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 多用途回调，{@code kind} 决定行为：为 3 时网络回调处理中转 send-code 的结果，
 * 其他值时网络回调处理支付宝下单；为 2 时 {@code toString} 输出所持的 Map。
 */
public final class AppCallbackHandler implements Callback, UploadCallback {

    /**
     * Lazily built shared handler; volatile so the double-checked locking in getInstance publishes
     * a fully set handler to other threads.
     */
    public volatile static AppCallbackHandler instance;

    /**
     * Chooses the role in onFailure, onResponse and toString: 3 is send-code, 2 prints the map,
     * and any other value takes the Alipay branch in the network callbacks.
     */
    public final int kind;

    /**
     * Untyped role payload that each method casts as it needs, for example RelayTunnel, a product
     * id String, a File directory, a Map or a JsCallback.
     */
    public Object target;
    public Object context;

    public AppCallbackHandler(int kind) {
        this.kind = kind;
    }

    /**
     * Target comes first and context second here; the next constructor takes them in reverse
     * order, so the overload chosen decides which field gets which argument.
     */
    public AppCallbackHandler(Object target, Serializable context, int kind) {
        this.kind = kind;
        this.target = target;
        this.context = context;
    }

    public AppCallbackHandler(Object context, Object target, int kind) {
        this.kind = kind;
        this.context = context;
        this.target = target;
    }

    /**
     * Builds the kind 2 handler with an empty immutable map as target and FlushTask.INSTANCE as
     * context, which is the pair createConstructor reads.
     */
    public AppCallbackHandler() {
        this.kind = 2;
        Map map = Collections.EMPTY_MAP;
        this.context = FlushTask.INSTANCE;
        this.target = map;
    }

    /**
     * Returns the shared kind 0 handler and creates it once. The backoff argument matters only on
     * the first call: null becomes a new BackoffState, and later calls ignore the argument and
     * return the existing instance.
     */
    public static AppCallbackHandler getInstance(BackoffState backoff) {
        if (instance == null) {
            synchronized (AppCallbackHandler.class) {
                if (instance == null) {
                    AppCallbackHandler handler = new AppCallbackHandler(0);
                    Object target;
                    if (backoff == null) {
                        target = new BackoffState();
                    } else {
                        target = backoff;
                    }

                    handler.target = target;
                    // The TaskExecutor stored as context is what notifyFailure and
                    // FileDownloadCallback read through this shared instance.
                    TaskExecutor executor = TaskExecutor.INSTANCE;
                    handler.context = executor;
                    instance = handler;
                }
            }
        }

        return instance;
    }

    // 上传最新一份非当天日志；上传成功则连同它删除之前的日志，失败则保留它
    public static void uploadLogs(AppCallbackHandler handler) throws JSONException {
        // Locking on the handler serializes uploads and deletions that go through the same
        // handler; target must be the log File directory.
        synchronized (handler) {
            File dir = (File) handler.target;
            if (dir == null) {
                return;
            }

            // Returns quietly if the folder is missing or empty, so files.get below never sees an
            // empty list.
            if (!dir.exists() || !dir.isDirectory() || dir.list().length == 0) {
                return;
            }

            String[] fileArr = dir.list();

            ArrayList files = new ArrayList();
            int i = 0;

            for (int len = fileArr.length; i < len; ++i) {
                String fileName = fileArr[i];
                files.add(fileName);
            }

            // Names sort as text, so for yyyyMMdd.log files an earlier date sorts before a later
            // one and the last entry is the newest log.
            Collections.sort(files);
            String lastName = (String) files.get(files.size() - 1);
            int logCount = files.size();
            Date date = Calendar.getInstance().getTime();
            Format fmt = new SimpleDateFormat("yyyyMMdd");
            String todayLog = fmt.format(date) + ".log";
            // Today's log is skipped: the file before it is uploaded instead, and logCount drops
            // by one so today's file is never deleted. If today's log is the only file, nothing
            // happens.
            if (lastName.equals(todayLog)) {
                if (files.size() < 2) {
                    return;
                }

                lastName = (String) files.get(files.size() - 2);
                --logCount;
            }

            // At this point logCount is the number of sorted files up to and including lastName.
            String content = LogReader.readContent(dir.getAbsolutePath(), lastName);
            JSONObject body = new JSONObject();
            String payload;

            try {
                body.put("type", "id");
                body.put("error", content);
                payload = body.toString();
            } catch (Exception e) {
                payload = "";
            }

            // success stays false if the payload is blank, the service in bugTracker.primary is
            // null, or logCollect throws, because that throw is swallowed.
            PaymentCallback pc = Options.bugTracker;
            Boolean success = false;
            if (!CommonUtils.isBlank(payload)) {
                BugTrackMessageService service = (BugTrackMessageService) pc.primary;
                if (service != null) {
                    String base64 = null;

                    try {
                        base64 = service.logCollect(CommonUtils.gzipBase64(payload));
                    } catch (Throwable e) {
                    }

                    if (!CommonUtils.isBlank(base64)) {
                        JSONObject resp = new JSONObject(base64);
                        // A reply without a success key throws JSONException, which the method
                        // declares, and then no file is deleted.
                        success = (Boolean) resp.get("success");
                    }
                }
            }

            // Deletes the first index sorted files. Example: files a, b, c plus today's log gives
            // logCount 3, so success deletes a, b and c, while failure deletes only a and b and
            // leaves c on disk.
            int index = logCount;
            if (!success) {
                index = logCount - 1;
            }

            for (i = 0; i < index; i++) {
                String f = (String) files.get(i);
                File file = new File(dir, f);
                file.delete();
            }
        }
    }

    @Override
    public void onFailure(Call call, IOException exception) {
        switch (kind) {
            case 3: {
                RelayTunnel relay = (RelayTunnel) target;
                EntitlementManager entitlement = (EntitlementManager) context;
                entitlement.mainHandler.post(new CallbackPost(relay, false, "network", null, 1));
            }
            break;
            default:
                String productId = (String) target;
                AlipayPurchaser purchaser = (AlipayPurchaser) context;
                purchaser.trackFailure(productId, "order_network");
                purchaser.notifyResult(false, "支付宝下单失败，请检查网络后重试");
        }
    }

    @Override
    public void onResponse(Call call, Response response) {
        switch (kind) {
            case 3: {
                RelayTunnel relay = (RelayTunnel) target;
                EntitlementManager entitlement = (EntitlementManager) context;

                boolean ok = false;
                String deliveryId = null;
                String error;
                try (response) {
                    ResponseBody responseBody = response.body;
                    String text;
                    if (responseBody != null) {
                        text = responseBody.string();
                    } else {
                        text = "";
                    }

                    // A body that is empty or not JSON makes this throw, so the catch reports
                    // error "network" with ok still false.
                    JSONObject json = new JSONObject(text);
                    ok = json.optBoolean("ok", false);
                    if (!ok) {
                        error = json.optString("error", "unknown");
                    } else {
                        error = null;
                    }

                    // deliveryId stays null when the key is absent, because the fallback value is
                    // null.
                    deliveryId = json.optString("deliveryId", null);
                } catch (Exception e) {
                    Log.w("Entitlement", "invalid send-code response", e);
                    error = "network";
                }

                // Posts once on either path, so the relay always gets a result; error is null only
                // when ok is true.
                entitlement.mainHandler.post(new CallbackPost(relay, ok, error, deliveryId, 1));
            }
            break;
            default:
                AlipayPurchaser purchaser = (AlipayPurchaser) context;
                String reqId = (String) target;

                try {
                    String text;
                    if (response.body != null) {
                        text = response.body.string();
                    } else {
                        text = "";
                    }

                    JSONObject js = new JSONObject(text);
                    // The alipay_app_not_enabled error hands the same id to the web purchase path
                    // instead of reporting a failure.
                    if ("alipay_app_not_enabled".equals(js.optString("error", ""))) {
                        purchaser.webFallback.purchase(reqId);
                    } else {
                        String orderString = js.optString("orderString", "");
                        String outTradeNo = js.optString("outTradeNo", "");
                        // All four must hold: HTTP success, ok true, and non-empty orderString and
                        // outTradeNo. Missing any one reports an "order" failure.
                        if (response.isSuccessful() && js.optBoolean("ok") && !orderString.isEmpty() && !outTradeNo.isEmpty()) {
                            // outTradeNo and the product id are stored under pending_order and
                            // pending_product in solbelia_alipay before the event is reported and
                            // the SDK is launched; apply writes asynchronously.
                            purchaser.appContext
                                    .getSharedPreferences("solbelia_alipay", 0)
                                    .edit()
                                    .putString("pending_order", outTradeNo)
                                    .putString("pending_product", reqId)
                                    .apply();
                            EntitlementManager.instance.reportEvent(purchaser.appContext, "checkout_created", reqId + ":alipay", 1L);
                            purchaser.launchSdk(orderString, outTradeNo, reqId);
                        } else {
                            purchaser.trackFailure(reqId, "order");
                            purchaser.notifyResult(false, "支付宝暂不可用，请稍后重试");
                        }
                    }
                } catch (Exception e) {
                    // Any exception in parsing or launching, including a body that is not JSON, is
                    // reported as order_response.
                    purchaser.trackFailure(reqId, "order_response");
                    purchaser.notifyResult(false, "支付宝下单响应异常，请稍后重试");
                } finally {
                    response.close();
                }
        }
    }

    /**
     * Sends the JsCallback target an object with the success flag, the context string under
     * random, result under code and feedbackId under status. If building it throws JSONException,
     * nothing is sent.
     */
    public void replyResult(JSONObject result, String feedbackId, boolean success) {
        try {
            ((JsCallback) target).invoke((new JSONObject()).put("success", success).put("random", (String) context).put("code", result).put("status", feedbackId));
        } catch (JSONException e) {
        }
    }

    /**
     * Throws ClassCastException when the custom map has an entry for the full type or the raw
     * type. Otherwise it prefers the declared no-arg constructor, then a default chosen by
     * collection or map interface, and finally FallbackConstructor.
     */
    public ObjectFactory createConstructor(TypeToken type) {
        Map customs = (Map) target;
        if (customs.get(type.type) != null) {
            throw new ClassCastException();
        } else {
            if (customs.get(type.rawType) != null) {
                throw new ClassCastException();
            } else {
                Class clazz = type.rawType;
                Type temp = type.type;
                ObjectFactory custom = null;
                RelayTunnel reflect = null;

                try {
                    // Interfaces and classes without a no-arg constructor throw
                    // NoSuchMethodException here and fall through to the interface checks.
                    AccessibleObject ctor = clazz.getDeclaredConstructor();
                    if (!ctor.isAccessible()) {
                        ((FlushTask) context).makeAccessible(ctor);
                    }

                    reflect = new RelayTunnel(4, ctor);
                } catch (NoSuchMethodException e) {
                }

                if (reflect != null) {
                    return reflect;
                } else {
                    // The checks run from most to least specific because SortedSet and EnumSet are
                    // also Sets, so testing Set first would hide them. EnumSet also gets the full
                    // type.
                    if (Collection.class.isAssignableFrom(clazz)) {
                        if (SortedSet.class.isAssignableFrom(clazz)) {
                            custom = new Options(7);
                        } else if (EnumSet.class.isAssignableFrom(clazz)) {
                            custom = new RelayTunnel(5, temp);
                        } else if (Set.class.isAssignableFrom(clazz)) {
                            custom = new Options(8);
                        } else if (Queue.class.isAssignableFrom(clazz)) {
                            custom = new Options(9);
                        } else {
                            custom = new Options(10);
                        }

                        if (custom != null) {
                            return custom;
                        }
                    } else if (Map.class.isAssignableFrom(clazz)) {
                        // ConcurrentNavigableMap is tested before ConcurrentMap and SortedMap
                        // because it extends both.
                        if (ConcurrentNavigableMap.class.isAssignableFrom(clazz)) {
                            custom = new Options(11);
                        } else if (ConcurrentMap.class.isAssignableFrom(clazz)) {
                            custom = new Options(3);
                        } else if (SortedMap.class.isAssignableFrom(clazz)) {
                            custom = new Options(4);
                        } else {
                            // A plain Map picks by key type: for example Map<Integer,V> gets
                            // Options(5), while Map<String,V> or a raw Map falls to Options(6).
                            if (temp instanceof ParameterizedType) {
                                Type type1 = ((ParameterizedType) temp).getActualTypeArguments()[0];
                                Objects.requireNonNull(type1);
                                Type resolve = TypeResolver.resolve(type1);
                                Class resolveRaw = TypeResolver.rawType(resolve);
                                // 键类型不是 String 时使用另一种构造方式
                                if (!String.class.isAssignableFrom(resolveRaw)) {
                                    custom = new Options(5);
                                }
                            }

                            if (custom == null) {
                                custom = new Options(6);
                            }
                        }

                        if (custom != null) {
                            return custom;
                        }
                    }

                    return new FallbackConstructor(clazz, temp);
                }
            }
        }
    }

    /**
     * Runs a ResponseTask holding the call, error and callback on the executor taken from the
     * TaskExecutor context, as set up by getInstance.
     */
    public void notifyFailure(Call call, Exception error, ResultCallback callback) {
        ResponseTask task = new ResponseTask(call, error, callback);
        Executor executor = ((TaskExecutor) context).executor();
        executor.execute(task);
    }

    @Override
    public void onUploadFinished(String fileName, boolean success) {
        // Passes the upload outcome to the FeedbackSubmitCallback target, with the context string
        // as the first argument.
        FeedbackSubmitCallback callback = (FeedbackSubmitCallback) target;
        callback.showSubmitResult((String) context, fileName, success);
    }

    @Override
    public String toString() {
        switch (kind) {
            case 2 -> {
                Map map = (Map) target;
                return map.toString();
            }
            default -> {
                return super.toString();
            }
        }
    }
}
