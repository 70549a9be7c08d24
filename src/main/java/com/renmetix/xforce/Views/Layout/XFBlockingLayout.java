package com.renmetix.xforce.Views.Layout;

/**
 * Implemented by the frame, linear and relative layouts, each holding the intercept flag.
 */
public interface XFBlockingLayout {
    /**
     * Lets other parts of the app make a layout temporarily
     * block touch events.
     * @param shouldIntercept Should the layout intercept event.
     */
    public void setShouldInterceptAllTouchEvents(boolean shouldIntercept);

    /**
     * This method sets dummy/placeholder touch listener on layouts
     * making them block any touch events
     */
    public void setDummyTouchListener();
}
