/*
 * Static helpers that build styled rows, labels and dividers, restyle substrings of a TextView,
 * and show or hide the soft keyboard. The span helpers read the text already on the view, so
 * setText must come first. Each one rebuilds a SpannableString from plain text, which drops spans
 * applied earlier. Row builders return unattached views sized with D.pxInt and give inner views
 * fixed R.id values. Callers should look these up with findViewById on the returned row, not on a
 * shared parent where several rows repeat the same IDs.
 */
package com.renmetix.xforce.Views;

import android.app.Service;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renmetix.xforce.D;
import com.renmetix.xforce.R;
import com.renmetix.xforce.Views.Bars.XFValveOpenBar;
import com.renmetix.xforce.Views.Text.XFControlLabel;
import com.renmetix.xforce.Views.Text.XFLinkSpan;
import com.renmetix.xforce.XFColor;

public class XFViewFactory {
    /**
     * Returns a 1-unit white line across the full width; with gap set it is inset 10 units from
     * the left, using LinearLayout params.
     */
    public static View getDivider(Context c, boolean gap) {
        View view = new View(c);

        view.setBackgroundColor(Color.WHITE);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(D.MATCH_PARENT, D.pxInt(1));

        if (gap) {
            lp.setMargins(D.pxInt(10), 0, 0, 0);
        }

        view.setLayoutParams(lp);

        return view;
    }

    public static void applyLinkRange(TextView target, XFLinkSpan.OnXFLinkClickListener listener) {
        // Uses the whole current text as the key, so it matches at index 0 and links everything.
        applyLinkRange(target, target.getText().toString(), listener);
    }

    /**
     * Links only the first occurrence of key. For the text "Read terms and terms" and key "terms",
     * indexOf gives 5, so the span covers 5 to 10 and the second match stays plain. If key is
     * absent the text is left untouched, but the movement method is still set.
     */
    public static void applyLinkRange(TextView target, String key, XFLinkSpan.OnXFLinkClickListener listener) {
        String targetStr = target.getText().toString();

        // LinkMovementMethod is what lets the clickable span receive taps.
        target.setMovementMethod(LinkMovementMethod.getInstance());

        SpannableString spannableString = SpannableString.valueOf(targetStr);

        int iStart = targetStr.indexOf(key);

        if (iStart >= 0) {
            Point range = new Point(iStart, iStart + key.length());

            spannableString.setSpan(new XFLinkSpan(targetStr.substring(range.x, range.y), listener), range.x, range.y, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

            target.setText(spannableString);
        }
    }

    /**
     * Works like the single-key form, with each key linking its first occurrence in the original
     * text. All spans build up on one SpannableString, and each setText after a match pushes the
     * spans added so far. Keys that are not found are skipped; if none is found, the text is never
     * replaced.
     */
    public static void applyLinkRange(TextView target, String[] keys, XFLinkSpan.OnXFLinkClickListener listener) {
        String targetStr = target.getText().toString();

        target.setMovementMethod(LinkMovementMethod.getInstance());

        SpannableString spannableString = SpannableString.valueOf(targetStr);

        for (int ii = 0; ii < keys.length; ++ii) {
            String key = keys[ii];

            int iStart = targetStr.indexOf(key);

            if (iStart >= 0) {
                Point range = new Point(iStart, iStart + key.length());

                spannableString.setSpan(new XFLinkSpan(targetStr.substring(range.x, range.y), listener), range.x, range.y, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

                target.setText(spannableString);
            }
        }
    }

    /**
     * Colors only the first occurrence of key and sets no movement method. Because it starts from
     * plain text, calling it after applyLinkRange on the same view removes the link.
     */
    public static void applyColorRange(TextView target, String key, int color) {
        String targetStr = target.getText().toString();

        SpannableString spannableString = SpannableString.valueOf(targetStr);

        int iStart = targetStr.indexOf(key);

        if (iStart >= 0) {
            Point range = new Point(iStart, iStart + key.length());

            spannableString.setSpan(new ForegroundColorSpan(color), range.x, range.y, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

            target.setText(spannableString);
        }
    }

    public static void hideKeyboard(Context c, EditText field) {
        // hideSoftInputFromWindow works from the field's window token, so the field should be
        // attached to a window.
        InputMethodManager imm = (InputMethodManager)c.getSystemService(Service.INPUT_METHOD_SERVICE);

        if (imm != null) {
            imm.hideSoftInputFromWindow(field.getWindowToken(), 0);
        }
    }

    public static void presentKeyboard(Context c, EditText field) {
        // Focus is requested first because showSoftInput applies to the view that has input focus.
        field.requestFocus();

        InputMethodManager imm = (InputMethodManager)c.getSystemService(Service.INPUT_METHOD_SERVICE);

        if (imm != null) {
            // SHOW_FORCED asks the keyboard to stay open until it is explicitly hidden, for
            // example with hideKeyboard.
            imm.showSoftInput(field, InputMethodManager.SHOW_FORCED);
        }
    }

    /**
     * Stacks a title label over the supplied custom view. For an XFValveOpenBar, the row gets
     * wider padding and the label a 7-unit bottom gap, but no listener or selection background, so
     * taps go only to the bar itself. Any other custom view makes the whole row tappable with
     * listener.
     */
    public static View getControlLabelCustom(Context c, String text, View custom, View.OnClickListener listener) {
        LinearLayout root = new LinearLayout(c);
        root.setPadding(D.pxInt(10), D.pxInt(5), D.pxInt(10), D.pxInt(5));
        root.setOrientation(LinearLayout.VERTICAL);

        TextView labelTV = getLabel(c, text, false);
        labelTV.setId(R.id.xf_regions_title);

        if (!(custom instanceof XFValveOpenBar)) {
            root.setOnClickListener(listener);
            root.setBackgroundResource(R.drawable.region_selection);
        }
        else {
            labelTV.setPadding(0, 0, 0, D.pxInt(7));

            root.setPadding(D.pxInt(15), D.pxInt(8), D.pxInt(10), D.pxInt(12));
        }

        // Overwrites any ID the custom view had, so callers find it as xf_regions_switch.
        custom.setId(R.id.xf_regions_switch);

        root.addView(labelTV, D.MATCH_PARENT, D.WRAP_CONTENT);
        root.addView(custom, D.MATCH_PARENT, D.WRAP_CONTENT);

        root.setLayoutParams(new LinearLayout.LayoutParams(D.MATCH_PARENT, D.WRAP_CONTENT));

        return root;
    }

    /**
     * displayStyle picks 16-unit light text and leaves the typeface unchanged. Otherwise the text
     * is 18 units and red.
     */
    public static TextView getLabel(Context c, String text, boolean displayStyle) {
        XFControlLabel tv = new XFControlLabel(c);
        tv.setAllCaps(true);
        tv.setGravity(Gravity.LEFT);
        tv.setText(text);

        if (displayStyle) {
            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, D.pxInt(16));

            // 0xF5F5F5
            tv.setTextColor(XFColor.WHITE_SMOKE);
        }
        else {
            // The grey set here is replaced by the red set below, so the final color is red.
            tv.setTextColor(XFColor.XF_GREY);

            tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, D.pxInt(18));

            // 0xCF0511
            tv.setTextColor(XFColor.APP_RED);
        }

        return tv;
    }

    /**
     * Builds a tappable row with one left-aligned, vertically centered red caption; the frame
     * carries the listener and the selection background.
     */
    public static View getControlLabel(Context c, String text, View.OnClickListener listener) {
        FrameLayout root = new FrameLayout(c);
        root.setPadding(D.pxInt(15), 0, D.pxInt(15), 0);
        root.setOnClickListener(listener);
        root.setBackgroundResource(R.drawable.region_selection);

        TextView tv = new TextView(c);
        tv.setAllCaps(true);
        tv.setGravity(Gravity.CENTER_VERTICAL);
        tv.setText(text);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, D.pxInt(18));

        // 0xCF0511
        tv.setTextColor(XFColor.APP_RED);
        tv.setPadding(0, 0, 0, 0);

        // The caption gets exactly 48 units of height and the frame the same minimum, so text
        // needing more height is cut off rather than growing the row.
        int minHeight = D.pxInt(48);

        root.addView(tv, D.MATCH_PARENT, minHeight);
        root.setMinimumHeight(minHeight);

        return root;
    }

    /**
     * Matches getControlLabel, except the caption is also centered horizontally.
     */
    public static View getActionLabel(Context c, String text, View.OnClickListener listener) {
        FrameLayout root = new FrameLayout(c);
        root.setPadding(D.pxInt(15), 0, D.pxInt(15), 0);
        root.setOnClickListener(listener);
        root.setBackgroundResource(R.drawable.region_selection);

        TextView tv = new TextView(c);
        tv.setAllCaps(true);
        tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        tv.setText(text);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, D.pxInt(18));

        // 0xCF0511
        tv.setTextColor(XFColor.APP_RED);
        tv.setPadding(0, 0, 0, 0);

        int minHeight = D.pxInt(48);

        root.addView(tv, D.MATCH_PARENT, minHeight);
        root.setMinimumHeight(minHeight);

        return root;
    }

    /**
     * Builds a tappable row with a red title over a sub-bar that holds a NEW tag and the badge
     * text. The sub-bar starts GONE, so it takes no space, and carries id xf_generic_view_1 so a
     * caller can find it and make it visible.
     */
    public static View getSubtitledLabel(Context c, String text, String badge, View.OnClickListener listener) {
        LinearLayout root = new LinearLayout(c);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(D.pxInt(15), D.pxInt(10), D.pxInt(15), D.pxInt(10));
        root.setOnClickListener(listener);
        root.setBackgroundResource(R.drawable.region_selection);

        TextView tv = new TextView(c);
        tv.setAllCaps(true);
        tv.setGravity(Gravity.CENTER_VERTICAL);
        tv.setText(text);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, D.pxInt(18));

        // 0xCF0511
        tv.setTextColor(XFColor.APP_RED);
        tv.setPadding(0, 0, 0, 0);

        root.addView(tv, D.MATCH_PARENT, D.WRAP_CONTENT);

        LinearLayout subBar = new LinearLayout(c);
        subBar.setOrientation(LinearLayout.HORIZONTAL);

        TextView newTag = new TextView(c);
        newTag.setText("NEW");
        newTag.setBackgroundResource(R.drawable.shape_rounded_new_badge);
        newTag.setTypeface(Typeface.DEFAULT_BOLD);
        newTag.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10);
        newTag.setTextColor(Color.WHITE);
        newTag.setPadding(D.pxInt(6), D.pxInt(2), D.pxInt(6), D.pxInt(2));

        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(D.WRAP_CONTENT, D.WRAP_CONTENT);
        blp.gravity = Gravity.CENTER_VERTICAL;
        subBar.addView(newTag, blp);

        TextView notifyLabel = new TextView(c);
        notifyLabel.setAllCaps(true);
        notifyLabel.setGravity(Gravity.CENTER_VERTICAL);
        notifyLabel.setText(badge);
        notifyLabel.setTextSize(TypedValue.COMPLEX_UNIT_PX, D.pxInt(14));

        // 0xF5F5F5
        notifyLabel.setTextColor(XFColor.WHITE_SMOKE);
        notifyLabel.setPadding(D.pxInt(4), 0, 0, 0);

        subBar.setPadding(0, D.pxInt(4), 0, 0);
        subBar.setId(R.id.xf_generic_view_1);
        subBar.setVisibility(View.GONE);

        // The badge text fills the width left after the tag.
        subBar.addView(notifyLabel, D.MATCH_PARENT, D.WRAP_CONTENT);
        subBar.setMinimumHeight(D.pxInt(24));

        root.addView(subBar, D.MATCH_PARENT, D.WRAP_CONTENT);

        root.setMinimumHeight(D.pxInt(48));

        return root;
    }
}
