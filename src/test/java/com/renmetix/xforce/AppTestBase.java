package com.renmetix.xforce;

import java.lang.reflect.Field;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs under Robolectric, which makes a new XFApplication for each test in the same JVM.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /** XFApplication.onCreate installs EventBus's default instance, which the next test's application does again. */
    @After
    public void removeDefaultEventBus() throws Exception {
        Field instance = EventBus.class.getDeclaredField("defaultInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }
}
