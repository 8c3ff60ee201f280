/*
 * Checks that the Robolectric application hands out itself as the app context and the manifest
 * package as its package name. It also checks that onCreate wraps whatever default
 * uncaught-exception handler was set before it: a crash is logged under ApplicationBase.TAG and
 * the same throwable then reaches the earlier handler exactly once.
 */
package com.bradevia.s200client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ApplicationBaseTest {
    @Test
    public void givesContextAndPackageAndHandsOnUncaughtExceptions() {
        ApplicationBase app = (ApplicationBase) RuntimeEnvironment.getApplication();
        assertSame(app, ApplicationBase.getAppContext());
        assertEquals("com.bradevia.s200client", ApplicationBase.getManifestPackageName());

        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> handedOn = new ArrayList<>();
        try {
            // The recording handler has to be the default before onCreate runs, since it is the
            // handler the app's own handler is expected to pass crashes on to.
            Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> handedOn.add(ex));
            app.onCreate();
            RuntimeException crash = new RuntimeException("crash");
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            assertEquals(List.of(crash), handedOn);
            assertFalse(ShadowLog.getLogsForTag(ApplicationBase.TAG).isEmpty());
        } finally {
            // Restores the earlier default so that later tests in the same JVM do not inherit the
            // recording handler.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }
}
