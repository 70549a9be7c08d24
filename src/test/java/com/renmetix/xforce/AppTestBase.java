package com.renmetix.xforce;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.Sandbox;

/**
 * Runs under Robolectric, which makes a new XFApplication for each test in the same JVM.
 */
@RunWith(AppTestBase.Runner.class)
public abstract class AppTestBase {

    /**
     * XFApplication.onCreate installs EventBus's default instance, which a thread of the last test may
     * have made again by asking for it: it is removed just before the next application is made.
     */
    public static class Runner extends RobolectricTestRunner {
        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
            Class<?> eventBus = bootstrappedMethod.getDeclaringClass().getClassLoader().loadClass("org.greenrobot.eventbus.EventBus");
            Field instance = eventBus.getDeclaredField("defaultInstance");
            instance.setAccessible(true);
            instance.set(null, null);
            super.beforeTest(sandbox, method, bootstrappedMethod);
        }
    }
}
