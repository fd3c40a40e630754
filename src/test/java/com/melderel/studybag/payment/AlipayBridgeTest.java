/*
 * Checks under Robolectric that the Alipay bridge allows one payment at a time and delivers the
 * SDK status on the main thread. It also checks that bad input gets no callback at all. setUp
 * moves the clock 4 s past its start, so the first call isn't answered with 5000.
 */
package com.melderel.studybag.payment;

import static android.os.Looper.getMainLooper;
import static com.melderel.studybag.StudyBagExample.ORDER;
import static com.melderel.studybag.StudyBagExample.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class AlipayBridgeTest {
  private Activity activity;
  private String status;

  @Before
  public void setUp() {
    activity = Robolectric.buildActivity(Activity.class).setup().get();
    ShadowSystemClock.advanceBy(Duration.ofSeconds(4));
  }

  private AlipayBridge.Callback record() {
    // Any callback from another thread records a sentinel, so the assertion on the status fails.
    return s -> status = Looper.myLooper() == getMainLooper() ? s : "off the main thread";
  }

  @Test
  public void paysOnceAtATimeAndReportsTheSdkStatusOnTheMainThread() throws Exception {
    assertTrue(AlipayBridge.pay(activity, ORDER, record()));
    // The first payment is still outstanding, so a second call is refused.
    assertFalse(AlipayBridge.pay(activity, ORDER, record()));
    idleUntil(() -> status != null);
    assertEquals("4000", status);

    // The SDK answers 5000 to a call within 3 s of the one before
    ShadowSystemClock.advanceBy(Duration.ofSeconds(4));
    status = null;
    // Once the first payment has reported, the bridge accepts a new one.
    assertTrue(AlipayBridge.pay(activity, ORDER, record()));
    idleUntil(() -> status != null);
    assertEquals("4000", status);
  }

  @Test
  public void rejectsShortOrdersMissingCallbacksAndFinishingActivities() {
    assertFalse(AlipayBridge.pay(activity, ORDER.substring(0, 79), record()));
    assertFalse(AlipayBridge.pay(activity, ORDER, null));
    activity.finish();
    assertFalse(AlipayBridge.pay(activity, ORDER, record()));
    // Running posted tasks before checking proves that the refused calls queued no callback.
    shadowOf(getMainLooper()).idle();
    assertNull(status);
  }
}
