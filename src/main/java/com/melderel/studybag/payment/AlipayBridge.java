/*
 * Runs one Alipay payment at a time on a background thread and hands the resulting status string
 * to the callback on the UI thread. A shared AtomicBoolean makes a second pay call fail fast with
 * false while one is in progress.
 */
package com.melderel.studybag.payment;

import android.app.Activity;

import com.alipay.sdk.app.PayTask;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public final class AlipayBridge {
    private static final AtomicBoolean active = new AtomicBoolean(false);
    private AlipayBridge() {}
    public static String version() { return "1"; }

    public interface Callback { void onResult(String resultStatus); }

    public static boolean pay(final Activity activity, final String orderInfo, final Callback callback) {
        // The compareAndSet comes last, so the busy flag is only claimed once every other check
        // has passed, and a rejected call never leaves it set.
        if (activity == null || activity.isFinishing() || callback == null || orderInfo == null
            || orderInfo.length() < 80 || !active.compareAndSet(false, true)) return false;
        new Thread(new Runnable() {
            @Override public void run() {
                // Reported when the SDK call fails or returns no status
                String status = "6002";
                try {
                    // The SDK call blocks until the payment ends, which is why it runs on its own
                    // thread rather than the caller's.
                    Map<String, String> result = new PayTask(activity).payV2(orderInfo, true);
                    if (result != null && result.get("resultStatus") != null) status = result.get("resultStatus");
                } catch (Exception ignored) {
                } finally { active.set(false); }
                final String finalStatus = status;
                activity.runOnUiThread(new Runnable() {
                    @Override public void run() { callback.onResult(finalStatus); }
                });
            }
        }, "studybag-payment").start();
        return true;
    }
}
