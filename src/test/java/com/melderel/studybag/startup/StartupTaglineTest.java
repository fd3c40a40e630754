/*
 * Attaches the tagline twice under a logo and checks that only one view is added, with the logo's
 * colour, centred text, full width, a place below the logo and margins. The xhdpi qualifier fixes
 * the density at 2, so the pixel values asserted below are fixed.
 */
package com.melderel.studybag.startup;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class StartupTaglineTest {
  @Test
  public void addsOneTaglineBelowTheLogoInItsColour() {
    RelativeLayout root = new RelativeLayout(RuntimeEnvironment.getApplication());
    TextView logo = new TextView(root.getContext());
    // A fixed id lets the BELOW rule be compared against a known value.
    logo.setId(7);
    logo.setTextColor(Color.RED);
    root.addView(logo);
    StartupTagline.attach(root, logo);
    // The second attach must not add another tagline.
    StartupTagline.attach(root, logo);

    assertEquals(2, root.getChildCount());
    TextView tagline = (TextView) root.getChildAt(1);
    assertEquals(Color.RED, tagline.getCurrentTextColor());
    // At density 2, 28 px is 14 scaled units.
    assertEquals(28f, tagline.getTextSize(), 0.01f);
    assertEquals(Gravity.CENTER, tagline.getGravity());
    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) tagline.getLayoutParams();
    assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, params.width);
    assertEquals(7, params.getRules()[RelativeLayout.BELOW]);
    // At density 2, these are 8 units above and 16 units on each side.
    assertEquals(16, params.topMargin);
    assertEquals(32, params.leftMargin);
    assertEquals(32, params.rightMargin);
  }
}
