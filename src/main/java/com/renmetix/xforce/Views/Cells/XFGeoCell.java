/*
 * A list cell that shows one of three layouts: a geo profile row, a loading spinner or a text
 * message. It swaps its children only when the requested layout differs from the one built last.
 * The mode field records that last layout (-1 none yet, 0 profile, 1 loading, 2 message), so
 * repeated calls of the same setter only update text and minimum height on views already present.
 * getIconView returns the profile icon only once setGeoProfile has built it, and null before that.
 */
package com.renmetix.xforce.Views.Cells;

import android.content.Context;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renmetix.xforce.D;
import com.renmetix.xforce.GeoHelpers.XFGeoProfile;
import com.renmetix.xforce.R;
import com.renmetix.xforce.XFFontProvider;
import com.renmetix.xforce.XFColor;

public class XFGeoCell extends LinearLayout{

    /**
     * Starts at -1 so the first setter call always builds its layout.
     */
    private int mode = -1;

    private ImageView iconView;
    private TextView profileName;
    private TextView profileAddress;

    private TextView messageView = null;

    public XFGeoCell(Context context) {
        super(context);

        setMinimumHeight(D.pxInt(64));
        setBackgroundColor(XFColor.MATT_BLACK);
    }

    public ImageView getIconView(){
        return iconView;
    }

    public void setGeoProfile(XFGeoProfile profile){
        if(mode != 0){
            removeAllViews();

            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            LinearLayout textLayout = (LinearLayout) inflater.inflate(R.layout.view_regions_cell, this, false);

            // The inflated row contains a switch this cell does not use, so it is removed before
            // the row is added.
            textLayout.removeView(textLayout.findViewById(R.id.xf_regions_switch));

            iconView = textLayout.findViewById(R.id.xf_regions_icon);

            iconView.setImageResource(R.drawable.ic_cloud_download_black_36dp);
            iconView.setColorFilter(XFColor.APP_RED, PorterDuff.Mode.SRC_IN);
            iconView.setPadding(D.pxInt(20), 0, D.pxInt(20), 0);

            profileName = textLayout.findViewById(R.id.xf_regions_title);
            profileName.setTypeface(XFFontProvider.getDosis());
            profileName.setLines(1);
            profileName.setEllipsize(TextUtils.TruncateAt.END);
            profileName.setTextColor(0xFFFFFFFF);

            profileAddress = textLayout.findViewById(R.id.xf_regions_address);
            profileAddress.setTypeface(XFFontProvider.getDosis());
            profileAddress.setMaxLines(2);
            profileAddress.setTextColor(0xFFFFFFFF);

            // Views are built only here; in mode 0 later calls reuse profileName and
            // profileAddress, which stay non-null from this point.
            addView(textLayout, D.MATCH_PARENT, D.MATCH_PARENT);

        }
        mode = 0;

        setMinimumHeight(D.pxInt(72));

        // Joins the profile name with its geo mode title, e.g. name "Home" and mode title "Auto"
        // give "Home (Auto)".
        profileName.setText(String.format("%s (%s)", profile.getName(), profile.getGeoModeData().getTitle()));
        profileAddress.setText(profile.getGeoModeData().getDetailText());

    }

    public void setLoading(){
        if(mode != 1){
            removeAllViews();

            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The spinner layout is inflated straight into this cell (attach true), so no
            // reference needs keeping for later updates.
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

            // Kept so a later setMessage in mode 2 can change the text without rebuilding.
            messageView = tv;
        }
        setMinimumHeight(D.pxInt(48));

        mode = 2;
        if(messageView != null)
            messageView.setText(message);
    }
}
