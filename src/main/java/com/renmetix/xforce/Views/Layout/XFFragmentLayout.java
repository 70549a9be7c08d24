/*
 * Provides a black, padded vertical container. Before measuring its children, it works out how
 * much height is left after otherLayout and hands that to the valve progress view so the view can
 * size itself. Callers set both references, and the extra step runs only when both are non-null.
 * getAsFlexiblePositionLayout wraps a view in a new FrameLayout pinned to the bottom centre at
 * full width.
 */
package com.renmetix.xforce.Views.Layout;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.renmetix.xforce.D;
import com.renmetix.xforce.Views.Progress.XFValveProgressView;

public class XFFragmentLayout extends LinearLayout {
    private XFValveProgressView valveProgressView;
    private View otherLayout;

    public XFFragmentLayout(Context context) {
        super(context);

        setBackgroundColor(Color.BLACK);
        setOrientation(VERTICAL);
        setPadding(D.pxInt(15), D.pxInt(15), D.pxInt(15), D.pxInt(15));
    }

    public void setValveProgressView(XFValveProgressView progressView) {
        valveProgressView = progressView;
    }

    public void setOtherLayout(View other) {
        otherLayout = other;
    }

    public ViewGroup getAsFlexiblePositionLayout(Context context) {
        return getAsFlexiblePositionLayout(context, this);
    }

    public ViewGroup getAsFlexiblePositionLayout(Context context, View view) {
        FrameLayout frameLayout = new FrameLayout(context);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(D.MATCH_PARENT, D.WRAP_CONTENT);
        params.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        // The view must not already have a parent, or addView throws IllegalStateException. The
        // one-argument overload wraps this layout itself.
        frameLayout.addView(view, params);

        return frameLayout;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightSpec) {
        //valveProgressView needs to know the height and width available to it
        if (otherLayout != null && valveProgressView != null) {
            int availableHeight = MeasureSpec.getSize(heightSpec);
            otherLayout.measure(widthMeasureSpec, heightSpec);
            int viewHeight = otherLayout.getMeasuredHeight();
            availableHeight -= viewHeight;
            // An 800 px spec and a 300 px otherLayout leave 500 px minus the top and bottom
            // padding. The spec size is used whatever the spec's mode is.
            availableHeight -= getPaddingBottom() + getPaddingTop();

            valveProgressView.setBestSizeForHeight(availableHeight, otherLayout.getMeasuredWidth());
        }

        // The valve view is told its size first so that the normal child measurement below sees
        // the updated size.
        super.onMeasure(widthMeasureSpec, heightSpec);
    }
}
