/*
 * Starts a WeChat Pay request built from a JSON string and tracks one outstanding request in
 * static state: its callback, request id and prepay id. The request ends in exactly one of four
 * ways: onResponse, the three-minute timer, a launch failure, or cancelWait. Through the first
 * three, complete delivers one status via the main-thread handler and clears the state, while
 * cancelWait clears it without calling back. State changes happen under the class lock.
 */
package com.melderel.studybag.payment;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONObject;

public final class WechatPayBridge {
    public static final String APP_ID = "YOUR_WECHAT_APP_ID";
    private static final Handler main = new Handler(Looper.getMainLooper());
    private static Callback pending;
    private static String pendingId, pendingPrepay;
    private static Runnable expiry;

    private WechatPayBridge() {}
    public static String version() { return "1"; }
    public interface Callback { void onResult(String status); }

    public static synchronized boolean pay(final Activity activity, final String paramsJson,
        final String requestId, final Callback callback) {
        // A non-null pending callback means another request is still waiting, so a second pay is
        // refused until it completes or is cancelled.
        if (activity == null || activity.isFinishing() || callback == null || pending != null
            || requestId == null || requestId.isEmpty()) return false;
        final PayReq req = new PayReq();
        try {
            // Any missing key makes getString throw, and the catch returns false before any state
            // is stored.
            JSONObject p = new JSONObject(paramsJson);
            req.appId = p.getString("appid"); req.partnerId = p.getString("partnerid");
            req.prepayId = p.getString("prepayid"); req.packageValue = p.getString("package");
            req.nonceStr = p.getString("noncestr"); req.timeStamp = p.getString("timestamp");
            // The request id travels in extData so that onResponse can match the reply to this
            // request.
            req.sign = p.getString("sign"); req.signType = "RSA"; req.extData = requestId;
            // The appid must equal APP_ID and the package must be the literal Sign=WXPay, besides
            // the SDK's own checkArgs.
            if (!APP_ID.equals(req.appId) || !"Sign=WXPay".equals(req.packageValue) || !req.checkArgs()) return false;
        } catch (Exception ignored) { return false; }
        pending = callback; pendingId = requestId; pendingPrepay = req.prepayId;
        // Without a response within three minutes the request is reported as PENDING
        expiry = new Runnable() { @Override public void run() { complete(requestId, "PENDING"); } };
        main.postDelayed(expiry, 180000L);
        // This work runs later on the main thread, after pay has already returned true, so launch
        // failures are reported through complete rather than the return value.
        main.post(new Runnable() { @Override public void run() {
            IWXAPI api = null;
            try {
                api = WXAPIFactory.createWXAPI(activity, APP_ID, true);
                if (!api.isWXAppInstalled()) complete(requestId, "NOT_INSTALLED");
                else if (!api.registerApp(APP_ID) || !api.sendReq(req)) complete(requestId, "FAILED");
            } catch (Exception ignored) { complete(requestId, "FAILED"); }
            finally { if (api != null) api.detach(); }
        }});
        return true;
    }

    public static synchronized void onResponse(PayResp response) {
        // A reply is dropped when nothing is pending, or when a non-empty extData or prepayId
        // differs from the stored one. Null or empty fields are not used to reject it.
        if (pending == null || (response.extData != null && !response.extData.isEmpty() && !response.extData.equals(pendingId)) ||
            (response.prepayId != null && !response.prepayId.isEmpty() && !response.prepayId.equals(pendingPrepay))) return;
        // The status is the decimal errCode, for example an errCode of -2 gives "-2".
        complete(pendingId, Integer.toString(response.errCode));
    }

    /**
     * The callback is dropped without being called, and the timer is removed.
     */
    public static synchronized void cancelWait(String requestId) {
        if (requestId != null && requestId.equals(pendingId)) clear();
    }

    /**
     * This method has no lock of its own and relies on callers that hold the class lock.
     */
    private static void clear() {
        if (expiry != null) main.removeCallbacks(expiry);
        pending = null; pendingId = null; pendingPrepay = null; expiry = null;
    }

    private static synchronized void complete(String requestId, final String status) {
        // A timer or launch failure for a request that already finished, or for an older id, does
        // nothing here.
        if (pending == null || !requestId.equals(pendingId)) return;
        // The callback is read before clear nulls it, and it is posted so it runs on the main
        // thread after the lock is released.
        final Callback callback = pending; clear();
        main.post(new Runnable() { @Override public void run() { callback.onResult(status); } });
    }
}
