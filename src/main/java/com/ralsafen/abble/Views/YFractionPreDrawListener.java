/*
 * Runs once at the next pre-draw: it unregisters itself from the layout's observer, then reapplies
 * the stored yFraction through setYFraction.
 */
package com.ralsafen.abble.Views;

import android.view.ViewTreeObserver;

class YFractionPreDrawListener implements ViewTreeObserver.OnPreDrawListener {
    final ABRelativeLayout layout;

    YFractionPreDrawListener(ABRelativeLayout layout) {
        this.layout = layout;
    }

    @Override
    public boolean onPreDraw() {
        layout.getViewTreeObserver().removeOnPreDrawListener(layout.preDrawListener);
        layout.setYFraction(layout.yFraction);
        return true;
    }
}
