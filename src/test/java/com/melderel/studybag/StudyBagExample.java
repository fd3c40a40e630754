/*
 * Builds a test activity with a logo, attaches a startup tagline beneath it, and prints the
 * tagline's text, colour, anchor and margins. It then starts an Alipay payment and idles the main
 * looper until that payment's status callback fires. Last it starts a WeChat payment, optionally
 * feeds the bridge a simulated response or cancels the wait, and prints that status. System
 * properties can replace each input, and the two callbacks write into separate slots of one shared
 * array.
 */
package com.melderel.studybag;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melderel.studybag.payment.AlipayBridge;
import com.melderel.studybag.payment.WechatPayBridge;
import com.melderel.studybag.startup.StartupTagline;
import com.tencent.mm.opensdk.modelpay.PayResp;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

/** Does the hybrid app runtime's part: a splash, then a page's Alipay and WeChat Pay calls. */
@RunWith(RobolectricTestRunner.class)
public class StudyBagExample {
  /**
   * Default order for the Alipay call when the "order" property is unset; AlipayBridgeTest expects
   * a 79-character prefix of it to be refused.
   */
  public static final String ORDER = "app_id=2021000000000000&biz_content=%7B%22out_trade_no%22%3A%22SB1%22%7D"
      + "&charset=utf-8&method=alipay.trade.app.pay&sign_type=RSA2&version=1.0&sign=c2lnbg%3D%3D";
  /**
   * The appid field is built from WechatPayBridge.APP_ID, and WechatPayBridgeTest expects a
   * refusal once that value is replaced.
   */
  public static final String WECHAT = "{\"appid\":\"" + WechatPayBridge.APP_ID + "\",\"partnerid\":\"1900000109\","
      + "\"prepayid\":\"wx1212100000000000000000000000\",\"package\":\"Sign=WXPay\","
      + "\"noncestr\":\"5K8264ILTKCH16CQ2502SI8ZNMTM67VS\",\"timestamp\":\"1797069600\",\"sign\":\"c2lnbg==\"}";

  /**
   * Slot 0 takes the Alipay status and slot 1 the WeChat status; null means no callback has
   * arrived yet.
   */
  private final String[] status = new String[2];

  /** Idles the main looper until done, about a minute at most, while other threads post to it. */
  public static void idleUntil(BooleanSupplier done) throws InterruptedException {
    // Allows at most 1200 rounds of 50 ms sleep, about 60 s plus idle time; each idle runs tasks
    // that other threads have posted to the main looper.
    for (int i = 0; !done.getAsBoolean() && i < 1200; i++) {
      shadowOf(getMainLooper()).idle();
      Thread.sleep(50);
    }
  }

  @Test
  public void run() throws Exception {
    String qualifiers = System.getProperty("qualifiers");
    // Qualifiers must be applied before the activity is built, so that the activity picks up that
    // device configuration.
    if (qualifiers != null) RuntimeEnvironment.setQualifiers(qualifiers);
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    RelativeLayout root = new RelativeLayout(activity);
    TextView logo = new TextView(activity);
    logo.setId(View.generateViewId());
    // The logo's colour is set so the printed tagline colour can be compared with it, since
    // StartupTaglineTest expects the tagline to copy it.
    logo.setTextColor(Color.parseColor(System.getProperty("logoColor", "#3366CC")));
    root.addView(logo);
    activity.setContentView(root);
    // The "attaches" property defaults to 1; raising it shows whether repeated attaches still give
    // a single tagline.
    for (int i = Integer.getInteger("attaches", 1); i > 0; i--) StartupTagline.attach(root, logo);
    // Child 0 is the logo, so fewer than two children means no tagline was added.
    if (root.getChildCount() < 2) {
      System.out.println("tagline: views=0");
    } else {
      TextView tagline = (TextView) root.getChildAt(1);
      RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tagline.getLayoutParams();
      // The view count excludes the logo; the colour is printed as eight hex ARGB digits, and
      // "below" should equal the logo's generated id.
      System.out.println("tagline: views=" + (root.getChildCount() - 1) + " text=" + tagline.getText()
          + String.format(" color=#%08X", tagline.getCurrentTextColor())
          + " below=" + params.getRules()[RelativeLayout.BELOW]
          + " margins=" + params.topMargin + "," + params.leftMargin + "," + params.rightMargin);
    }

    // The Alipay SDK answers 5000 to any call within 3 s of the uptime's start
    ShadowSystemClock.advanceBy(Duration.ofSeconds(4));
    // A false return means the bridge refused the call, so no callback will come and the wait
    // below is skipped.
    boolean alipay = AlipayBridge.pay(activity, System.getProperty("order", ORDER), s -> status[0] = s);
    if (alipay) idleUntil(() -> status[0] != null);
    System.out.println("alipay: pay=" + alipay + " status=" + (status[0] == null ? "none" : status[0]));

    String params = System.getProperty("wechat", WECHAT);
    String requestId = System.getProperty("requestId", "r1");
    boolean wechat = WechatPayBridge.pay(activity, params, requestId, s -> status[1] = s);
    // Simulates WeChat's reply: extData defaults to the request id and prepayId is taken from the
    // params, so both agree with the pending payment.
    if (System.getProperty("wechatErrCode") != null) {
      PayResp response = new PayResp();
      response.errCode = Integer.getInteger("wechatErrCode");
      response.extData = System.getProperty("wechatExtData", requestId);
      response.prepayId = new JSONObject(params).optString("prepayid");
      WechatPayBridge.onResponse(response);
    }
    // Cancelling drops the pending request, so its status is never delivered.
    if (Boolean.getBoolean("cancel")) WechatPayBridge.cancelWait(requestId);
    // One idle is enough to deliver whatever status the WeChat bridge posted.
    shadowOf(getMainLooper()).idle();
    System.out.println("wechat: pay=" + wechat + " status=" + (status[1] == null ? "none" : status[1]));
  }
}
