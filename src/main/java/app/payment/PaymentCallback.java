/*
 * Serves as one callback object for HTTP calls, rewarded ads, feedback uploads and a web-pay
 * download, with primary and secondary holding whatever objects the chosen role needs. For HTTP,
 * the final kind picks the handling: 3 reports a delivery status to an EntitlementManager, 5 turns
 * a session response into an Alipay native order or web fallback, 6 opens a checkout URL, and any
 * other value parses through a ResultCallback. The ad methods share an AtomicBoolean in primary
 * with a MemberActivity in secondary: onRewardEarned may arm it, and onClosedAfterReward consumes
 * it to open login.
 */
package app.payment;

import app.net.Call;
import app.net.Callback;
import app.net.RealCall;
import app.net.Response;
import app.net.ResponseBody;
import app.net.ResultHandler;

import task.ResponseTask;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.alipay.android.phone.mrpc.core.ab;
import com.alipay.android.phone.mrpc.core.h_2;
import com.alipay.tscenter.biz.rpc.deviceFp.BugTrackMessageService;
import com.alipay.tscenter.biz.rpc.report.general.DataReportService;
import com.alipay.tscenter.biz.rpc.report.general.model.DataReportResult;
import com.zalreza.solbelia.EntitlementManager;
import com.zalreza.solbelia.R;
import com.zalreza.solbelia.activity.LoginActivity;
import com.zalreza.solbelia.activity.MemberActivity;
import com.zalreza.solbelia.billing.AlipayPurchaser;

import app.rewardad.RewardCallback;

import app.checkout.CheckoutLauncher;

import app.log.UploadCallback;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

import app.aoa.ForwardTask;

import org.json.JSONObject;

import app.http.callback.ResultCallback;

import app.relay.DownloadResult;
import app.relay.RelayTunnel;
import app.callback.AppCallbackHandler;
import app.ui.event.FeedbackSubmitCallback;
import app.storage.EncryptedPrefs;
import app.util2.CryptoUtils;
import app.util2.StatsUtils;
import support.logging.LogWriter;
import webpay.LocalWebPayConfig;
import executor.TaskExecutor;

public final class PaymentCallback implements Callback, RewardCallback, UploadCallback {

    public static PaymentCallback instance;
    public static DataReportResult lastReport;
    /**
     * Fixed at construction; onFailure and onResponse switch on it, with 3, 5 and 6 handled
     * explicitly and every other value, including the 0 set by the Context constructor, taking the
     * default branch.
     */
    public final int kind;
    /**
     * Its role depends on kind and on which callback interface fires; it is cast to the expected
     * type at each use, so a mismatched object fails with ClassCastException only when that
     * callback runs.
     */
    public Object primary;
    public Object secondary;

    /**
     * Sets kind to 0, passes serviceName into a new ab instance, and stores the results of h_2's a
     * method for BugTrackMessageService and DataReportService in primary and secondary
     * respectively.
     */
    public PaymentCallback(Context context, String serviceName) {
        this.kind = 0;
        this.primary = null;
        this.secondary = null;
        ab rpcConfig = new ab();
        rpcConfig.a(serviceName);
        h_2 factory = new h_2(context);
        primary = factory.a(BugTrackMessageService.class, rpcConfig);
        secondary = factory.a(DataReportService.class, rpcConfig);
    }

    @Override
    public void onFailure(Call request, IOException exception) {
        switch (kind) {
            // The delivery-status check is reported as not ok with no status and the error
            // "network", the same error string used when a response cannot be parsed.
            case 3:
                ((EntitlementManager) secondary).postCallback(
                        (RelayTunnel) primary, false, null, "network");
                break;
            // For kinds 5 and 6 the failure is tracked with the reason "session_network" before
            // the user-facing message is shown.
            case 5:
                ((AlipayPurchaser) secondary).trackFailure(
                        (String) primary, "session_network");
                ((AlipayPurchaser) secondary).notifyResult(
                        false, "支付服务连接失败，请检查网络后重试");
                break;
            case 6:
                ((CheckoutLauncher) secondary).trackFailure(
                        (String) primary, "session_network");
                ((CheckoutLauncher) secondary).notifyResult(
                        "收银台连接失败，请检查网络后重试");
                break;
            default:
                ((AppCallbackHandler) secondary).notifyFailure(
                        request, exception, (ResultCallback) primary);
        }
    }

    @Override
    public void onResponse(Call request, Response response) {
        switch (kind) {
            case 3:
                // These defaults stand if the body cannot be read or parsed, so such a failure is
                // reported as statusOk false with a null status.
                boolean statusOk = false;
                String status = null;
                String errorMessage = "";
                try (Response closable = response) {
                    ResponseBody body = closable.body;
                    String bodyString = body != null ? body.string() : "";
                    JSONObject json = new JSONObject(bodyString);
                    // Missing keys fall back: "ok" to false, "status" and "error" to null, so a
                    // body of {} reports not ok with a null error rather than "network".
                    statusOk = json.optBoolean("ok", false);
                    status = json.optString("status", null);
                    errorMessage = json.optString("error", null);
                } catch (Exception ex) {
                    Log.w("Entitlement", "invalid delivery-status response", ex);
                    errorMessage = "network";
                }
                ((EntitlementManager) secondary).postCallback((RelayTunnel) primary, statusOk, status, errorMessage);
                break;
            case 5:
                // The order number in primary is threaded through every tracking and result call
                // of the Alipay session branch.
                String orderNo = (String) primary;
                AlipayPurchaser purchaser = (AlipayPurchaser) secondary;
                try {
                    ResponseBody body = response.body;
                    String bodyContent;
                    if (body != null) {
                        bodyContent = body.string();
                    } else {
                        bodyContent = "";
                    }

                    JSONObject respJson = new JSONObject(bodyContent);
                    String token = respJson.optString("checkoutToken", "");
                    // Both the HTTP status and the body's ok flag must pass; a 200 with
                    // {"ok":false} goes to the else branch and is tracked as "session".
                    if (response.isSuccessful() && respJson.optBoolean("ok")) {
                        // A non-empty checkoutToken wins over checkoutUrl; the URL is only checked
                        // when the token is absent, and it is not passed on, since
                        // webFallback.purchase receives only the order number.
                        if (!token.isEmpty()) {
                            purchaser.createNativeOrder(orderNo, token);
                        } else {
                            // token 为空，检查是否有 H5 降级链接
                            String checkoutUrl = respJson.optString("checkoutUrl", "");
                            if (!checkoutUrl.isEmpty()) {
                                // 后端降级到 H5，使用 AlipayWebFallback
                                purchaser.webFallback.purchase(orderNo);
                            } else {
                                // 既无 token 也无 H5 URL，异常
                                String errorMsg = "支付服务响应异常，请稍后重试";
                                purchaser.trackFailure(orderNo, "session_response");
                                purchaser.notifyResult(false, errorMsg);
                            }
                        }
                    } else {
                        int httpCode = response.code;
                        String msg;
                        // Only 401 gets the re-login message; every other refused response gets
                        // the generic unavailable message, e.g. a 500, or a 200 whose body has ok
                        // false.
                        if (httpCode == 401) {
                            msg = "登录已失效，请重新登录";
                        } else {
                            msg = "支付服务暂不可用，请稍后重试";
                        }
                        purchaser.trackFailure(orderNo, "session");
                        purchaser.notifyResult(false, msg);
                    }
                } catch (Exception ex) {
                    // 支付服务响应异常
                    purchaser.trackFailure(orderNo, "session_response");
                    purchaser.notifyResult(false, "支付服务响应异常，请稍后重试");
                } finally {
                    // Runs after the success path, the error paths and the catch alike, so the
                    // response is released whichever branch ran.
                    response.close();
                }
                break;
            case 6:
                // 收银台
                String outTradeNo = (String) primary;
                CheckoutLauncher launcher = (CheckoutLauncher) secondary;
                try {
                    ResponseBody body = response.body;
                    String bodyContent;
                    if (body != null) {
                        bodyContent = body.string();
                    } else {
                        bodyContent = "";
                    }

                    JSONObject respJson = new JSONObject(bodyContent);
                    String checkoutUrl = respJson.optString("checkoutUrl", "");
                    // All three checks must pass: HTTP success, ok true and a non-empty
                    // checkoutUrl; failing any is tracked as "session", so a 200 with ok true but
                    // no URL is handled like a refusal.
                    if (response.isSuccessful() && respJson.optBoolean("ok") && !checkoutUrl.isEmpty()) {
                        ForwardTask task = new ForwardTask(this, checkoutUrl, outTradeNo, 2);
                        // The ForwardTask, given this callback, the URL, the trade number and 2,
                        // is posted through the launcher's activity so it runs on that activity's
                        // UI thread rather than the thread delivering the response.
                        launcher.activity.runOnUiThread(task);
                    } else {
                        launcher.trackFailure(outTradeNo, "session");
                        String error;
                        // Same 401 split as the Alipay branch, with checkout-specific wording.
                        if (response.code == 401) {
                            error = "登录已失效，请重新登录";
                        } else {
                            error = "收银台暂不可用，请稍后重试";
                        }
                        launcher.notifyResult(error);
                    }
                } catch (Exception ex) {
                    // Read or parse errors are tracked as "session_response", distinct from the
                    // "session" reason used for refused responses.
                    launcher.trackFailure(outTradeNo, "session_response");
                    launcher.notifyResult("收银台响应异常，请稍后重试");
                } finally {
                    response.close();
                }
                break;
            default:
                // In the generic request path, the ResultCallback parses the response and the
                // AppCallbackHandler owns failure reporting and supplies the executor used for
                // delivery.
                ResponseBody body = response.body;
                AppCallbackHandler handler = (AppCallbackHandler) secondary;
                ResultCallback callback = (ResultCallback) primary;
                try {
                    // Cancellation is checked before the status, so a canceled call is reported as
                    // the IOException "Canceled!" even if the server answered successfully; the
                    // cast expects the call to be a RealCall.
                    if (!((RealCall) request).canceler.isCanceled()) {
                        if (response.isSuccessful()) {
                            // Parsing happens on the current thread; only the parsed result is
                            // handed to the executor taken from handler.context, wrapped in a
                            // ResponseTask with 6 and false.
                            Object result = callback.parseResponse(response);
                            ((TaskExecutor) handler.context).getExecutor().execute(
                                    new ResponseTask(callback, result, 6, false));
                        } else {
                            // A non-2xx status becomes an IOException carrying the code, e.g.
                            // "request failed , reponse's code is : 404", so callers see one
                            // failure path for both transport and HTTP errors.
                            IOException exception = new IOException("request failed , reponse's code is : " + response.code);
                            handler.notifyFailure(request, exception, callback);
                        }
                    } else {
                        IOException exception = new IOException("Canceled!");
                        handler.notifyFailure(request, exception, callback);
                    }
                } catch (Exception ex) {
                    // Exceptions from parseResponse or from the executor also go to notifyFailure,
                    // so the callback receives a failure instead of nothing.
                    handler.notifyFailure(request, ex, callback);
                } finally {
                    // Only the body is closed here, whereas the other branches close the whole
                    // response; a missing body needs no closing.
                    if (body != null) {
                        body.close();
                    }
                }
                break;
        }
    }

    @Override
    public void onClosedAfterReward() {
        AtomicBoolean pendingReward = (AtomicBoolean) primary;
        if (!pendingReward.compareAndSet(true, false)) {
            return;
        }

        Log.i("SolbeLiaRewardTrace", "rewarded ad closed; screen=" + "member" + "; action=open_login");
        MemberActivity gateway = (MemberActivity) secondary;
        // Resets the member screen's purchasing state and refreshes the plan display before the
        // toast, whether or not the login screen can be opened.
        gateway.purchasing = false;
        gateway.updatePlanDisplay();
        Toast.makeText(gateway, gateway.getString(R.string.reward_complete_login), Toast.LENGTH_SHORT).show();
        // Starting an activity from a finishing or destroyed activity is skipped; the toast above
        // has already been shown in that case.
        if (!gateway.isFinishing() && !gateway.isDestroyed()) {
            Intent intent = new Intent(gateway, LoginActivity.class);
            intent.putExtra("com.zalreza.solbelia.extra.REWARD_AFTER_LOGIN", true);
            gateway.startActivity(intent);
        }
    }

    @Override
    public void onRewardEarned() {
        EntitlementManager entitlementManager = EntitlementManager.instance;
        MemberActivity gateway = (MemberActivity) secondary;
        if (EntitlementManager.getToken(gateway) != null) {
            entitlementManager.requestReward(gateway,
                    new ResultHandler(4, this));
            return;
        }
        ((AtomicBoolean) primary).set(true);
        Log.i("SolbeLiaRewardTrace", "reward earned; screen=" + "member" + "; action=wait_for_close_then_login");
    }

    @Override
    public void onUploadFinished(String message, boolean isSuccess) {
        ((FeedbackSubmitCallback) primary).showSubmitResult((String) secondary, message, isSuccess);
    }

    @Override
    public void onClosedWithoutReward() {
        ((AtomicBoolean) primary).set(false);
        MemberActivity gateway = (MemberActivity) secondary;
        gateway.purchasing = false;
        gateway.updatePlanDisplay();
        Toast.makeText(gateway, gateway.getString(R.string.reward_unavailable), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onError(String message) {
        ((AtomicBoolean) primary).set(false);
        MemberActivity gateway = (MemberActivity) secondary;
        gateway.purchasing = false;
        gateway.updatePlanDisplay();
        Toast.makeText(gateway, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Checks the downloaded zip against the SHA-256 in the DownloadResult and only then unpacks it
     * into unzipDir and moves that directory to targetDir; a hash mismatch leaves everything in
     * place and records no error.
     */
    public void verifyAndUnzip() {
        LogWriter.flushPending("LocalWebPayManager", "checkAndUpdateLocalData downloadListener onSuccess");
        LocalWebPayConfig pay = (LocalWebPayConfig) secondary;
        DownloadResult result = (DownloadResult) primary;

        if (result != null) {
            String dataSHA256 = result.sha256;
            LogWriter.flushPending("LocalWebPayManager", "unzipAndCheckSHA256 dataSHA256:" + dataSHA256);
            // 先校验再解压
            try {
                // 校验
                File[] files = (new File(pay.unzipDir)).listFiles();
                File resultFolder = null;
                // If unzipDir is missing or not a directory, listFiles returns null and the length
                // access throws, which the catch below records; when several zips are present, the
                // last one in listFiles order wins.
                for (int i = 0; i < files.length; ++i) {
                    if (files[i].getName().endsWith(".zip")) {
                        resultFolder = files[i];
                    }
                }
                String fileSha256 = CryptoUtils.sha256(resultFolder);
                LogWriter.flushPending("LocalWebPayManager", "unzipAndCheckSHA256 fileSha256:" + fileSha256);
                // The unzip runs only on an exact, case-sensitive match, so an uppercase hex
                // digest compared against a lowercase one fails.
                if (TextUtils.equals(fileSha256, dataSHA256)) {
                    // 解压并更新网站资源
                    LogWriter.flushPending("LocalWebPayManager", "unzipAndCheckSHA256 unzip");
                    // Extracts into unzipDir itself, the directory that also holds the zip, so the
                    // whole directory, zip included, is what gets renamed.
                    StatsUtils.unzip(resultFolder.getAbsolutePath(), pay.unzipDir);

                    // 重命名解压目录为真实目录名
                    File targetDir = new File(pay.targetDir);
                    File unzipDir = new File(pay.unzipDir);
                    // Any existing targetDir is deleted before the rename so renameTo is not
                    // blocked by it; the rename result is only logged, so a failed rename leaves
                    // the new content under unzipDir.
                    if (targetDir.exists()) {
                        EncryptedPrefs.deleteDirectory(pay.targetDir);
                    }
                    boolean resultReNameTo = unzipDir.renameTo(targetDir);
                    LogWriter.flushPending("LocalWebPayManager", "unzipAndCheckSHA256 resultReNameTo:" + resultReNameTo);
                }
            } catch (Throwable e) {
                // Throwable is caught so that errors as well as exceptions are logged and
                // recorded, and the method still reaches the flag reset below.
                LogWriter.formatStackTrace(e);
                StatsUtils.recordError(pay.statsTask, "biz", "LocalWebPayManager.unzipAndCheckSHA256Error", e);
            }
        }

        // Releases the checking flag on every path, including a null result, a hash mismatch and a
        // caught error.
        pay.checking = false;
    }

    /**
     * Takes secondary first, while the four-argument constructor takes primary first; swapping the
     * two would make the casts in the callbacks fail.
     */
    public PaymentCallback(Object secondary, Object primary, int kind) {
        this.kind = kind;
        this.secondary = secondary;
        this.primary = primary;
    }

    /**
     * The boolean is ignored; it only sets this primary-first signature apart from the
     * three-argument secondary-first one.
     */
    public PaymentCallback(Object primary, Object secondary, int kind, boolean unused) {
        this.kind = kind;
        this.primary = primary;
        this.secondary = secondary;
    }
}
