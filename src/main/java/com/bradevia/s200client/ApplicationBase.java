/*
 * Keeps a weak reference to the application context for static lookups and installs a process-wide
 * uncaught-exception handler. The handler logs a banner and the stack trace, then passes the crash
 * on to whatever default handler was installed before it. onCreate must run before getAppContext
 * or getManifestPackageName can return a context.
 */
package com.bradevia.s200client;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.lang.ref.WeakReference;

/**
 * ApplicationBase -- the Application class needed for setting up the context
 */
@SuppressWarnings("WeakerAccess")
public class ApplicationBase extends Application {
    public static final String TAG = ApplicationBase.class.getSimpleName();

    /**
     * Static so getAppContext works without an instance, and weak so this holder does not itself
     * keep the context alive; it is set in onCreate.
     */
    private static WeakReference<Context> mContext;

    private Thread.UncaughtExceptionHandler mDefaultUEH;

    private Thread.UncaughtExceptionHandler mUncaughtExceptionHandler =
            new Thread.UncaughtExceptionHandler() {

                @Override
                public void uncaughtException(Thread thread, Throwable ex) {
                    Log.e(TAG, "===================================");
                    Log.e(TAG, "An uncaught exception has occurred!");
                    Log.e(TAG, "===================================");
                    ex.printStackTrace();
                    Log.e(TAG, "===================================");
                    Log.e(TAG, "===================================");
                    // Chaining to the saved handler keeps the previous handler's normal crash
                    // behaviour after the log lines.
                    mDefaultUEH.uncaughtException(thread, ex);
                }
            };

    @Override
    public void onCreate() {
        super.onCreate();
        mContext = new WeakReference<>(getApplicationContext());
        // The current handler is saved before it is replaced; if these two lines were swapped,
        // mDefaultUEH would point at the custom handler and it would call itself.
        mDefaultUEH = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(mUncaughtExceptionHandler);
    }

    /**
     * get the application context
     */
    @SuppressWarnings("unused")
    public static Context getAppContext() {
        return mContext.get();
    }

    /**
     * Get the code package name from the application manifest.
     * This implementation gets the application's package name
     * from the running environment itself
     */
    public static String getManifestPackageName() {
        // When the weak reference has been cleared, or the package lookup throws
        // NameNotFoundException, the method falls back to the fixed package string.
        if (ApplicationBase.getAppContext() != null) {
            try {
                PackageManager pm =
                        ApplicationBase.getAppContext().getPackageManager();
                PackageInfo packageInfo =
                        pm.getPackageInfo(ApplicationBase.getAppContext().
                                getPackageName(), 0);
                return packageInfo.packageName;
            }
            catch (PackageManager.NameNotFoundException nnfe) {
                nnfe.printStackTrace();
            }
        }
        return "com.bradevia.s200client";
    }
}
