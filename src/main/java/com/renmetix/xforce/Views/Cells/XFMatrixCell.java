/*
 * A list cell for a matrix profile that, like the geo cell, switches among a profile row, a
 * loading spinner and a text message, rebuilding children only when the mode changes. The profile
 * row is built in code: a tinted download icon followed by a single-line name that takes the
 * remaining width. The isValue flag picks between two looks of that row. Because the row views are
 * reused across calls, the flag is applied on every call rather than only when the row is built.
 */
package com.renmetix.xforce.Views.Cells;

import android.content.Context;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renmetix.xforce.D;
import com.renmetix.xforce.GeoHelpers.XFMatrixProfile;
import com.renmetix.xforce.R;
import com.renmetix.xforce.XFColor;

public class XFMatrixCell extends LinearLayout{

    private int mode = -1;

    private ImageView iconView;
    private TextView profileName;

    private TextView messageView = null;

    public XFMatrixCell(Context context) {
        super(context);

        setMinimumHeight(D.pxInt(64));
        setBackgroundColor(XFColor.MATT_BLACK);
    }

    public ImageView getIconView(){
        return iconView;
    }

    public void setMatrixProfile(XFMatrixProfile profile, boolean isValue){
        if(mode != 0){
            removeAllViews();


            iconView = new ImageView(getContext());
            iconView.setImageResource(R.drawable.ic_cloud_download_black_36dp);
            iconView.setColorFilter(XFColor.APP_RED, PorterDuff.Mode.SRC_IN);
            // The icon fills the cell height, and CENTER keeps the drawable unscaled in the middle
            // of it.
            iconView.setScaleType(ImageView.ScaleType.CENTER);
            iconView.setPadding(D.pxInt(20), 0, D.pxInt(20), 0);

            addView(iconView, D.WRAP_CONTENT, D.MATCH_PARENT);

            profileName = new TextView(getContext());

            profileName.setTextColor(0xFFFFFFFF);
            profileName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
            profileName.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            profileName.setPadding(0, 0,D.pxInt(20), 0);
            profileName.setLines(1);
            profileName.setEllipsize(TextUtils.TruncateAt.END);

            // Weight 1 lets the name take whatever width the icon leaves, which is all of it when
            // the icon is GONE.
            addView(profileName, new LayoutParams(D.MATCH_PARENT, D.MATCH_PARENT, 1f));
        }
        mode = 0;

        setMinimumHeight(D.pxInt(64));
        iconView.setVisibility(isValue ? GONE : VISIBLE);
        profileName.setText(profile.getName());

        // With isValue true the icon is GONE, so the name needs its own left padding of
        // D.pxInt(20); with false the icon supplies that space and left padding returns to 0. Both
        // branches are needed because a reused cell can switch between the two looks.
        if(isValue)
            profileName.setPadding(D.pxInt(20), 0,D.pxInt(20), 0);
        else
            profileName.setPadding(0, 0,D.pxInt(20), 0);

    }

    public void setLoading(){
        if(mode != 1){
            removeAllViews();

            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            inflater.inflate(R.layout.view_small_progress_spinner, this, true);
        }
        mode = 1;

        setMinimumHeight(D.pxInt(64));

    }

    public void setMessage(String message){
        if(mode != 2){
            removeAllViews();

            TextView tv = new TextView(getContext());
            tv.setTextColor(0xFFFFFFFF);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);

            tv.setPadding(D.pxInt(15), D.pxInt(10), D.pxInt(15), D.pxInt(10));

            addView(tv, D.MATCH_PARENT, D.WRAP_CONTENT);

            messageView = tv;
        }
        setMinimumHeight(D.pxInt(48));

        mode = 2;
        if(messageView != null)
            messageView.setText(message);
    }
}
