/*
 * Builds a TabLayout with four fixed tabs: manual, matrix, geo fence and account, in that order,
 * each with an icon and a string label. It then tints every icon from one color state list, so
 * icon color tracks tab state. The badge methods act on whichever tab is last, which is the
 * account tab given init's order, and they need at least one tab to exist.
 */
package com.renmetix.xforce.Views.Bars;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.core.graphics.drawable.DrawableCompat;

import com.renmetix.xforce.R;
import com.renmetix.xforce.XFColor;
import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.tabs.TabLayout;

public class XFModesBar extends TabLayout {
    public XFModesBar(Context context) {
        // Each constructor chains to the three-argument one, so init runs exactly once per
        // instance.
        this(context, null, 0);
    }

    public XFModesBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public XFModesBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context);
    }

    private void init(Context c) {
        // Manual Mode
        Tab manual = newTab();
        manual.setIcon(R.drawable.ic_gamepad_black_48dp);
        manual.setText(R.string.tab_manual_mode);
        addTab(manual);

        // Matrix Mode
        Tab matrix = newTab();
        matrix.setIcon(R.drawable.ic_apps_black_48dp);
        matrix.setText(R.string.tab_matrix_mode);
        addTab(matrix);

        // Geo Fence Mode
        Tab geo = newTab();
        geo.setIcon(R.drawable.ic_pin_drop_black_48dp);
        geo.setText(R.string.tab_geo_mode);
        addTab(geo);

        // Tab Account
        Tab account = newTab();
        account.setIcon(R.drawable.ic_account_circle_black_48dp);
        account.setText(R.string.tab_account);
        addTab(account);

        // Tab Unselected Color Mode
        ColorStateList colors = getResources().getColorStateList(R.color.color_tablayout_icon);

        // This loop runs only during init, so tabs added later get no tint.
        for (int ii = 0; ii < getTabCount(); ++ii) {
            Drawable icon = getTabAt(ii).getIcon();

            // Tabs without an icon are skipped.
            if (icon != null) {
                DrawableCompat.setTintList(DrawableCompat.wrap(icon), colors);
            }
        }
    }

    public void showFirmwareUpdateBadge() {
        // Show notifications (only for firmware update)
        BadgeDrawable notificationBadge = getTabAt(getTabCount() - 1).getOrCreateBadge();

        notificationBadge.setBackgroundColor(XFColor.APP_RED);
        notificationBadge.setBadgeTextColor(XFColor.WHITE_SMOKE);
        notificationBadge.setVisible(true);
    }

    public void removeFirmwareUpdateBadge() {
        // Hiding before any show still creates the badge, only invisible.
        getTabAt(getTabCount() - 1).getOrCreateBadge().setVisible(false);
    }
}
