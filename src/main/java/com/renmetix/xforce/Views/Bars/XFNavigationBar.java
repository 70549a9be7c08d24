/*
 * Builds a horizontal bar of left button, stretching title and right button, where each button
 * records the Action it was built for. Both buttons use this bar as their click listener. onClick
 * passes the tapped button's Action to the Delegate given to setDelegate, and ignores taps while
 * none is set. The right slot becomes a TextButton for the three text actions. An Action of NONE
 * hides its button but keeps a 15-unit spacer in its place.
 */
package com.renmetix.xforce.Views.Bars;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renmetix.xforce.D;
import com.renmetix.xforce.R;
import com.renmetix.xforce.XFColor;
import com.renmetix.xforce.XFFontProvider;

public class XFNavigationBar extends LinearLayout implements View.OnClickListener {
    /**
     * Null until setDelegate is called; onClick checks it before forwarding.
     */
    private Delegate delegate;

    TextView title;
    IconButton leftButton;
    /**
     * Typed as View because it holds either an IconButton or a TextButton, depending on the right
     * action.
     */
    View rightButton;

    public void setDelegate(Delegate delegate) {
        this.delegate = delegate;
    }

    public enum Action {
        NONE, CLOSE, BACK, ADD, SAVE, SIGN_OUT, SEND, UPLOAD, DISCLAIMER
    }

    protected static class IconButton extends ImageButton {
        public Action action = Action.NONE;

        /**
         * The constructor is private, yet the enclosing bar can still call it, so only the bar
         * creates these buttons.
         */
        private IconButton(Context c, Action action) {
            super(c);

            this.action = action;

            setScaleType(ScaleType.CENTER_INSIDE);
            setPadding(0, 0, 0, 0);

            // 0xCF0511
            setColorFilter(XFColor.APP_RED, PorterDuff.Mode.SRC_IN);

            // Stays 0 for NONE and for every action without an icon case, which leaves the image
            // empty below.
            int iconResId = 0;

            String contentDescription = "";

            switch (action) {
                case BACK:
                    iconResId = R.drawable.ic_arrow_back_black_36dp;
                    contentDescription = "Back";
                    break;
                case CLOSE:
                    iconResId = R.drawable.ic_close_black_36dp;
                    contentDescription = "Close";
                    break;
                case ADD:
                    iconResId = R.drawable.ic_add_black_36dp;
                    contentDescription = "Add";
                    break;
                case SAVE:
                    iconResId = R.drawable.ic_check_black_36dp;
                    contentDescription = "Save";
                    break;
                case NONE:
                    break;
                case UPLOAD:
                    iconResId = R.drawable.ic_cloud_upload_black_36dp;
                    contentDescription = "Upload";
                    break;
                default:
                    break;
            }

            if (iconResId != 0) {
                setImageResource(iconResId);
            }
            else {
                setImageDrawable(null);
            }

            setContentDescription(contentDescription);
            setBackgroundResource(R.drawable.navigation_selection);
        }

        /**
         * With int literals this resolves to ImageView's image alpha on a 0 to 255 scale. A
         * disabled button shows its icon at about 14 percent (35 / 255), and the background is
         * unchanged.
         */
        @Override
        public void setEnabled(boolean enabled) {
            super.setEnabled(enabled);

            if (enabled) {
                setAlpha(255);
            }
            else {
                setAlpha(35);
            }
        }
    }

    /**
     * Clickable text label whose caption comes from its Action. SEND is shown as ACTIVATE, but the
     * delegate still receives SEND, and any other action gets empty text. It has no setEnabled
     * override, so disabling it stops clicks without fading it.
     */
    protected static class TextButton extends TextView {
        public Action action = Action.NONE;

        private TextButton(Context c, Action action) {
            super(c);

            this.action = action;

            String buttonText = "";

            switch (action) {
                case SIGN_OUT:
                    buttonText = "SIGN OUT";
                    break;
                case SEND:
                    buttonText = "ACTIVATE";
                    break;
                case DISCLAIMER:
                    buttonText = "DISCLAIMER";
                    break;
                default:
                    break;
            }

            setText(buttonText);

            setBackgroundResource(R.drawable.navigation_text_selection);
            setGravity(Gravity.CENTER);

            setPadding(D.pxInt(10), 0, D.pxInt(10), 0);

            // 0xCF0511
            setTextColor(XFColor.APP_RED);
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        }
    }

    public XFNavigationBar(Context c, Action leftAction, Action rightAction) {
        super(c);

        setOrientation(HORIZONTAL);

        // 0x1B1B1B
        setBackgroundColor(XFColor.MATT_BLACK);

        // The left side ignores isTextButton, so a text action here yields a blank icon slot that
        // can still be clicked.
        leftButton = new IconButton(c, leftAction);
        // Icon slots start 64 units wide; a text right button wraps its label instead.
        int leftWidth = D.pxInt(64);
        int rightWidth = D.pxInt(64);

        if (isTextButton(rightAction)) {
            rightButton = new TextButton(c, rightAction);
            rightWidth = D.WRAP_CONTENT;
        }
        else {
            rightButton = new IconButton(c, rightAction);
        }

        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);

        // This runs after the width choice, so NONE overrides both 64 and wrap-content with 15.
        // INVISIBLE still reserves the slot, unlike GONE.
        if (rightAction == Action.NONE) {
            rightButton.setVisibility(INVISIBLE);
            rightWidth = D.pxInt(15);
        }

        if (leftAction == Action.NONE) {
            leftButton.setVisibility(INVISIBLE);
            leftWidth = D.pxInt(15);
        }

        title = new TextView(c);

        // 0xF5F5F5
        title.setTextColor(XFColor.WHITE_SMOKE);

        title.setTextSize(TypedValue.COMPLEX_UNIT_PX, D.pxInt(22));
        title.setTypeface(XFFontProvider.getDosis());
        title.setGravity(Gravity.CENTER_VERTICAL);

        // Views are added left, title, right. The title's weight of 1 gives it whatever width the
        // side slots leave.
        addView(leftButton, leftWidth, D.MATCH_PARENT);
        addView(title, new LayoutParams(D.MATCH_PARENT, D.MATCH_PARENT, 1));
        addView(rightButton, rightWidth, D.MATCH_PARENT);
    }

    /**
     * Must name the same actions that TextButton labels. A text action missing here would get an
     * IconButton with no icon, still clickable in a 64-unit slot.
     */
    private boolean isTextButton(Action action) {
        switch (action) {
            case SIGN_OUT:
            case SEND:
            case DISCLAIMER:
                return true;

            default:
                return false;
        }
    }

    public void setText(int resId) {
        title.setText(resId);
    }

    public void setText(String text) {
        title.setText(text);
    }

    public void setEnabledLeftButton(boolean enabled) {
        leftButton.setEnabled(enabled);
    }

    public void setEnabledRightButton(boolean enabled) {
        // An IconButton fades when disabled; a TextButton only stops taking clicks.
        rightButton.setEnabled(enabled);
    }

    public interface Delegate {
        void OnNavigationBarAction(XFNavigationBar bar, Action action);
    }

    @Override
    public void onClick(View v) {
        // Both branches forward the Action stored at construction; clicks from any other view are
        // ignored.
        if (v instanceof IconButton) {
            IconButton button = (IconButton)v;

            if (delegate != null) {
                delegate.OnNavigationBarAction(this, button.action);
            }
        }
        else if (v instanceof TextButton) {
            TextButton button = (TextButton)v;

            if (delegate != null) {
                delegate.OnNavigationBarAction(this, button.action);
            }
        }
    }
}
