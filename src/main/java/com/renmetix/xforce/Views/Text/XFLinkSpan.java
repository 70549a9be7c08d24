package com.renmetix.xforce.Views.Text;

import android.text.style.ClickableSpan;
import android.view.View;

/**
 * Clickable span that hands its own link text to the listener. The colour is the TextView's link
 * colour, as ClickableSpan draws it.
 */
public class XFLinkSpan extends ClickableSpan {

    public interface OnXFLinkClickListener {
        void onXFLinkClick(View view, String linkText);
    }

    private String linkText;
    private OnXFLinkClickListener listener;

    public XFLinkSpan(String linkText, OnXFLinkClickListener listener) {
        this.linkText = linkText;
        this.listener = listener;
    }

    @Override
    public void onClick(View widget) {
        if (listener != null) {
            listener.onXFLinkClick(widget, linkText);
        }
    }
}
