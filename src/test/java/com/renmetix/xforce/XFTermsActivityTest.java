package com.renmetix.xforce;

import static org.junit.Assert.assertNotNull;

import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class XFTermsActivityTest {

    @Test
    public void termsScreenInflatesItsLayout() {
        XFTermsActivity activity = Robolectric.setupActivity(XFTermsActivity.class);
        Button accept = activity.findViewById(R.id.xf_accept_btn);
        assertNotNull(accept);
    }
}
