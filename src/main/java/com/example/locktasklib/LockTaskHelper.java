/*
 * Wraps an activity's lock task start and stop calls, logging success or the exception message
 * instead of throwing.
 */
package com.example.locktasklib;

import android.app.Activity;
import android.util.Log;

public class LockTaskHelper {
    private Activity activity;

    public LockTaskHelper(Activity activity) {
        this.activity = activity;
    }

    public void startLockTaskMode() {
        try {
            // Any exception here is caught and only logged, so callers get no failure signal.
            activity.startLockTask();
            Log.d("LockTask", "Lock task started.");
        } catch (Exception e) {
            Log.e("LockTask", "Failed to start lock task: " + e.getMessage());
        }
    }

    public void stopLockTaskMode() {
        try {
            // Failures when leaving are likewise only logged under the same tag.
            activity.stopLockTask();
            Log.d("LockTask", "Lock task stopped.");
        } catch (Exception e) {
            Log.e("LockTask", "Failed to stop lock task: " + e.getMessage());
        }
    }
}
