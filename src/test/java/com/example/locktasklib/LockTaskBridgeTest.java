/*
 * Checks that LockTaskBridge, given a resumed activity by init, puts Robolectric's task into lock
 * task mode on startLock and takes it out on stopLock.
 */
package com.example.locktasklib;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LockTaskBridgeTest {

  @Test
  public void startAndStopLockTheActivity() {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);

    LockTaskBridge.init(activity);
    LockTaskBridge.startLock();
    // LOCK_TASK_MODE_LOCKED (1) is full lock task mode, as opposed to LOCK_TASK_MODE_PINNED (2)
    // for screen pinning.
    assertEquals(ActivityManager.LOCK_TASK_MODE_LOCKED, am.getLockTaskModeState());

    LockTaskBridge.stopLock();
    assertEquals(ActivityManager.LOCK_TASK_MODE_NONE, am.getLockTaskModeState());
  }
}
