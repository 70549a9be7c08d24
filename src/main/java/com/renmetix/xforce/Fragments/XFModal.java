package com.renmetix.xforce.Fragments;

/**
 * Simple modal interface for adding required controls to an XF fragment
 */

public interface XFModal {
    /**
     * Returns true when the back press has been handled here and must go no further.
     */
    boolean consumedBackPressed();
}
