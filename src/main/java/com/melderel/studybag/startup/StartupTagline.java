/*
 * Adds a centered tagline below a given logo inside a RelativeLayout, copying the logo's current
 * text color.
 */
package com.melderel.studybag.startup;

import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

public final class StartupTagline {
  private static final String TAG = "melderel-startup-tagline";

  private StartupTagline() {
  }

  public static void attach(RelativeLayout root, TextView logo) {
    // The tag lookup makes repeated attach calls add the tagline only once.
    if (root.findViewWithTag(TAG) != null) return;
    TextView tagline = new TextView(root.getContext());
    tagline.setTag(TAG);
    tagline.setText("装着成长的大数据");
    tagline.setTextSize(14);
    tagline.setTextColor(logo.getCurrentTextColor());
    tagline.setGravity(Gravity.CENTER);
    DisplayMetrics metrics = root.getResources().getDisplayMetrics();
    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    // The BELOW rule positions the tagline through the logo's view id.
    params.addRule(RelativeLayout.BELOW, logo.getId());
    // The margins are density-independent. At a density of 2.0, the top margin becomes 16 px and
    // each side margin 32 px.
    params.topMargin = Math.round(8 * metrics.density);
    params.leftMargin = params.rightMargin = Math.round(16 * metrics.density);
    root.addView(tagline, params);
  }
}
