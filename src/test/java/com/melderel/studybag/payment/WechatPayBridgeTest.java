/*
 * Checks the WeChat bridge's validation, its one-pending-payment rule, and how it matches
 * responses and cancellations. Statuses collect in order in results and are read after idling the
 * main looper. With no WeChat app in the test environment, an accepted payment reports
 * NOT_INSTALLED.
 */
package com.melderel.studybag.payment;

import static android.os.Looper.getMainLooper;
import static com.melderel.studybag.StudyBagExample.WECHAT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.tencent.mm.opensdk.modelpay.PayResp;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WechatPayBridgeTest {
  /**
   * Equals the prepayid inside WECHAT.
   */
  private static final String PREPAY = "wx1212100000000000000000000000";
  private final List<String> results = new ArrayList<>();
  private Activity activity;

  @Before
  public void setUp() {
    activity = Robolectric.buildActivity(Activity.class).setup().get();
  }

  private boolean pay(String params, String requestId) {
    return WechatPayBridge.pay(activity, params, requestId, results::add);
  }

  private static PayResp response(int errCode, String extData, String prepayId) {
    PayResp response = new PayResp();
    response.errCode = errCode;
    response.extData = extData;
    response.prepayId = prepayId;
    return response;
  }

  /**
   * Runs the callbacks posted to the main looper, then returns every status collected so far.
   */
  private List<String> idle() {
    shadowOf(getMainLooper()).idle();
    return results;
  }

  @Test
  public void reportsNotInstalledWithoutWechat() {
    assertTrue(pay(WECHAT, "r1"));
    assertEquals(List.of("NOT_INSTALLED"), idle());
  }

  @Test
  public void rejectsBadParamsAndASecondPayment() {
    // Each refused call has a wrong appid, a different package, unparseable JSON, no sign key or
    // an empty request id; none leaves a payment pending, so the first valid call is accepted.
    assertFalse(pay(WECHAT.replace(WechatPayBridge.APP_ID, "other"), "r1"));
    assertFalse(pay(WECHAT.replace("Sign=WXPay", "prepay_id=1"), "r1"));
    assertFalse(pay("{", "r1"));
    assertFalse(pay(WECHAT.replace("\"sign\"", "\"signature\""), "r1"));
    assertFalse(pay(WECHAT, ""));
    assertTrue(pay(WECHAT, "r1"));
    assertFalse(pay(WECHAT, "r2"));
    assertEquals(List.of("NOT_INSTALLED"), idle());
  }

  @Test
  public void firstMatchingResponseWins() {
    assertTrue(pay(WECHAT, "r1"));
    // A wrong extData and a wrong prepayId are both ignored, while a reply with empty extData and
    // null prepayId is accepted. Once it wins, the later success and the NOT_INSTALLED report are
    // dropped, so only "-2" arrives.
    WechatPayBridge.onResponse(response(-1, "r2", PREPAY));
    WechatPayBridge.onResponse(response(-1, "r1", "other"));
    WechatPayBridge.onResponse(response(-2, "", null));
    WechatPayBridge.onResponse(response(0, "r1", PREPAY));
    assertEquals(List.of("-2"), idle());
  }

  @Test
  public void cancelWaitDropsOnlyThePendingRequest() {
    assertTrue(pay(WECHAT, "r1"));
    // Cancelling a different id leaves r1 pending, so r2 is still refused.
    WechatPayBridge.cancelWait("r2");
    assertFalse(pay(WECHAT, "r2"));
    // Cancelling r1 frees the bridge and suppresses r1's status; the list stays empty.
    WechatPayBridge.cancelWait("r1");
    assertEquals(List.of(), idle());
    assertTrue(pay(WECHAT, "r2"));
    assertEquals(List.of("NOT_INSTALLED"), idle());
  }
}
