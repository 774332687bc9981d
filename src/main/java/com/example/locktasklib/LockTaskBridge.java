/*
 * Static entry point holding one shared helper; init must run before startLock or stopLock, which
 * otherwise do nothing.
 */
package com.example.locktasklib;

import android.app.Activity;

public class LockTaskBridge {
    private static LockTaskHelper lockTaskHelper;

    /**
     * Each call replaces the shared helper, so later calls act on the most recent activity.
     */
    public static void init(Activity activity) {
        lockTaskHelper = new LockTaskHelper(activity);
    }

    public static void startLock() {
        if (lockTaskHelper != null) {
            lockTaskHelper.startLockTaskMode();
        }
    }

    public static void stopLock() {
        if (lockTaskHelper != null) {
            lockTaskHelper.stopLockTaskMode();
        }
    }
}
