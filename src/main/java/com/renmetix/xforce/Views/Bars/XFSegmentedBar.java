/*
 * Builds a horizontal row of toggle-style buttons, one per Segment, with at most one marked
 * selected. The constructor turns the segment list into XFSegmentButtons with rounded outer ends
 * and thin grey dividers between them, then selects the first. A click clears every button,
 * selects the tapped one, records its index and then tells the OnSegmentChangedListener.
 */
package com.renmetix.xforce.Views.Bars;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.renmetix.xforce.D;
import com.renmetix.xforce.Views.Buttons.XFButtonUtil;
import com.renmetix.xforce.XFColor;
import com.renmetix.xforce.XFFontProvider;

import java.util.ArrayList;

/**
 * The buttons list holds only the segment buttons, in order, so its positions match Segment.index
 * even though the layout also holds dividers and padding views.
 */
public class XFSegmentedBar extends LinearLayout implements View.OnClickListener{

    //Variables and Objects
    private ArrayList<XFSegmentButton> buttons = new ArrayList<XFSegmentButton>();
    private OnSegmentChangedListener listener = null;
    /**
     * Once set by disableAllControls this is never cleared, so clicks stay ignored even if
     * enableButtonAtIndex later re-enables a button.
     */
    private boolean disableAllTouch = false;
    private int selectedIndex = -1;

    // Constructors
    public XFSegmentedBar(Context context, ArrayList<Segment> segments) {
        super(context);

        // A null list falls back to the overridable getSegments, and that override runs during
        // this super constructor, before any subclass fields are initialised.
        if (segments == null) {
            segments = getSegments();
        }

        // One params object with weight 1 is shared by every button and padding view, so they
        // split the width equally.
        LayoutParams params = new LayoutParams(D.MATCH_PARENT,D.MATCH_PARENT,1);

        int capStyle = XFButtonUtil.FULL_CAP;
        int count = segments.size();

        for (int i = 0; i < count; i++) {
            Segment s = segments.get(i);
            s.index = i;

            // Each end button is rounded on its outer side only, so three segments get LEFT_CAP,
            // NO_CAP, RIGHT_CAP, and a lone segment gets FULL_CAP.
            if (count == 1) {
                capStyle = XFButtonUtil.FULL_CAP;
            } else if (i == 0) {
                capStyle = XFButtonUtil.LEFT_CAP;
            } else if (i == count-1) {
                capStyle = XFButtonUtil.RIGHT_CAP;
            } else {
                capStyle = XFButtonUtil.NO_CAP;
            }

            XFSegmentButton b = getSegmentButton(context, capStyle);
            b.segmentInfo = s;
            b.setText(s.title);
            b.setOnClickListener(this);
            buttons.add(b);
            addView(b,params);

            // Dividers go between buttons only, never after the last, and keep their own
            // zero-weight params.
            if (i < count-1) {
                addView(getDivider(context));
            }
        }

        // A single segment shares the bar with empty padding views
        // so that it does not fill the whole width
        if (count == 1) {
            // Four weight-1 blanks plus the button make five equal shares, so the button takes one
            // fifth of the width.
            for (int i = 0; i < 4; i++) {
                View padding = new View(context);
                addView(padding,params);
            }
        }

        // The first segment starts selected without calling the listener, which cannot be set yet.
        if (buttons.size() > 0) {
            buttons.get(0).setSelected(true);
            selectedIndex = 0;
        }
    }

    public void setListener(OnSegmentChangedListener listener) {
        this.listener = listener;
    }

    public void enableButtonAtIndex(int index, boolean enable) {
        if(index < 0 || index >= buttons.size())
            return;

        buttons.get(index).setEnabled(enable);
    }

    public void disableAllControls() {
        disableAllTouch = true;

        for (int i = 0; i < buttons.size(); i++) {
            buttons.get(i).setEnabled(false);
        }
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Everything is cleared first, so an index outside the buttons leaves the bar with no
     * selection and selectedIndex at -1.
     */
    public void selectSegment(int index) {
        unselectAll();

        int count = buttons.size();
        for (int i = 0; i < count; i++) {
            if (i == index) {
                buttons.get(i).setSelected(true);
                selectedIndex = i;
                break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (disableAllTouch)
            return;

        unselectAll();

        // The cast holds because the constructor attaches this listener only to XFSegmentButtons,
        // and their segments carry the button's position.
        XFSegmentedBar.XFSegmentButton b = (XFSegmentedBar.XFSegmentButton)v;
        b.setSelected(true);
        selectedIndex = b.segmentInfo.getIndex();

        if (listener != null) {
            listener.onSegmentClicked(this,b.segmentInfo);
        }
    }

    public void unselectAll() {
        selectedIndex = -1;

        for (XFSegmentButton b : buttons) {
            b.setSelected(false);
        }
    }

    public Segment getSegment(int index) {

        Segment rtn = null;

        if (index < 0 || index >= buttons.size()) {
            return rtn;
        }

        rtn = buttons.get(index).segmentInfo;

        return rtn;
    }

    protected XFSegmentButton getSegmentButton(Context context, int capStyle) {
        return new XFSegmentButton(context,capStyle);
    }

    protected View getDivider(Context context) {
        View rtn = new View(context);
        rtn.setBackgroundColor(0xFFAAAAAA);
        rtn.setLayoutParams(new LayoutParams(D.pxInt(1),D.MATCH_PARENT,0));
        return rtn;
    }

    /**
     * Only a list with exactly as many segments as buttons is applied, and any other size leaves
     * every label unchanged.
     */
    public void updateButtonTextFromSegments(ArrayList<Segment> segments) {
        if (segments.size() != buttons.size()) {
            return;
        }

        for (int i = 0; i < buttons.size(); i++) {
            updateButtonTextFromSegment(segments.get(i),i);
        }
    }

    /**
     * Rebinds the given Segment to the button and overwrites its index with this position, while
     * the current selection is left as it is.
     */
    public void updateButtonTextFromSegment(Segment s, int index) {
        if (index < 0 || index >= buttons.size()) {
            return;
        }

        XFSegmentedBar.XFSegmentButton b = buttons.get(index);
        s.index = index;
        b.setText(s.title);
        b.segmentInfo = s;
    }

    /**
     * This is the default source when the constructor gets null: an empty list, which builds a bar
     * with no buttons and no selection.
     */
    protected ArrayList<Segment> getSegments() {
        return new ArrayList<>();
    }

    /*
    ++++++++++++++++++++++++++++++++
    // CLASS: XFSegmentButton
    ++++++++++++++++++++++++++++++++
     */
    public static class XFSegmentButton extends Button {

        private int capStyle = 0;
        public Segment segmentInfo;

        /**
         * Both colour sets come from XFButtonUtil state lists, so the bar's setSelected calls
         * switch the colours.
         */
        public XFSegmentButton(Context context, int _capStyle, int _bgNormal, int _bgSelected, int _textNormal, int _textSelected) {

            super(context);

            capStyle = _capStyle;
            int bgNormal 	= _bgNormal;		//	Grey
            int bgSelected 	= _bgSelected; 	//	Red
            int fgNormal 	= _textNormal;
            int fgSelected 	= _textSelected; //	White

            // Backgrounds
            Drawable bg = XFButtonUtil.getBackgroundDrawable(bgNormal,bgSelected,capStyle);

            // Text
            this.setTextColor(XFButtonUtil.getTextColorStateList(fgNormal, fgSelected));
            this.setBackground(bg);
            this.setEllipsize(TextUtils.TruncateAt.END);
            this.setSingleLine();

            int textPx;
            // Screens whose smallest side is 320 dp or less get the 15 px base size, others 18,
            // both passed through D.pxInt.
            if (D.smallestScreenWidthDp <= 320) {
                textPx = 15;
            } else {
                textPx = 18;
            }

            this.setPadding(D.pxInt(5), 0, D.pxInt(5),0);
            this.setTextSize(TypedValue.COMPLEX_UNIT_PX,D.pxInt(textPx));
            this.setTypeface(XFFontProvider.getOswaldLight());
        }

        public XFSegmentButton(Context context, int _capStyle) {
            this(context,_capStyle, 0xFFDDDDDD,XFColor.APP_RED, Color.BLACK,XFColor.WHITE_SMOKE);
        }
    }

    /**
     * This image variant uses the same grey and red backgrounds per cap style but sets no click
     * handling or segment itself.
     */
    public static class XFSegmentImageButton extends ImageButton {

        private int capStyle = 0;
        public Segment segmentInfo;

        public XFSegmentImageButton(Context context, int _capStyle) {
            super(context);

            capStyle = _capStyle;
            int bgNormal 	= 0xFFDDDDDD;		//	Grey
            int bgSelected 	= XFColor.APP_RED; 	//	Red

            // Backgrounds
            this.setBackground(XFButtonUtil.getBackgroundDrawable(bgNormal, bgSelected, capStyle));
        }
    }

    /*
    ++++++++++++++++++++++++++++++++
    // CLASS: Segment
    ++++++++++++++++++++++++++++++++
     */
    public static class Segment {

        private String title = null;
        private String key = null;
        private int value = 0;
        private int index = -1;

        public Segment(String title, String key) {
            this.title = title;
            this.key = key;
        }

        public Segment(String title, String key, int value) {
            this.title = title;
            this.key = key;
            this.value = value;
        }

        public int getIndex() {
            return index;
        }

        public String getKey() {
            return key;
        }

        public String getTitle() {
            return title;
        }

        public int getValue() {
            return value;
        }
    }

    // Listener Interface
    public interface OnSegmentChangedListener {
        void onSegmentClicked(XFSegmentedBar segBar, Segment info);
    }
}
