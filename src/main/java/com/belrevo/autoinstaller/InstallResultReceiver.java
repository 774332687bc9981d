/*
 * Reports the outcome of a PackageInstaller session commit to a Unity scene when Unity is present.
 * The commit's PendingIntent delivers the broadcast here, and onReceive reads the status and
 * message extras. If the user must still confirm, it starts the system confirmation screen and
 * sends an interim message. Otherwise it forwards the final status. notifyUnity builds a
 * "status|message[:extra]" string and calls UnitySendMessage through reflection, so the class also
 * loads and runs in apps without Unity.
 */
package com.belrevo.autoinstaller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.util.Log;

import java.lang.reflect.Method;

/**
 * Receiver untuk menerima hasil sesi installer.
 *
 * Berusaha mengirim pesan ke Unity lewat:
 *  - Receiver GameObject: "InstallerListener"
 *  - Handler method:      "OnInstallResult"
 *  - Payload string:      "code|message"
 *
 * Tanpa ketergantungan compile ke UnityPlayer (akses via reflection).
 */
public class InstallResultReceiver extends BroadcastReceiver {
  private static final String TAG = "AutoInstaller";

  @Override
  public void onReceive(Context context, Intent intent) {
    // A missing status extra is treated as STATUS_FAILURE, so the Unity side always gets a number.
    int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS,
      PackageInstaller.STATUS_FAILURE);
    String msg = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);

    // The session is not finished yet: the user must approve in the system installer UI. A later
    // broadcast carries the final result.
    if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
      Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
      if (confirm != null) {
        // A receiver Context is not an Activity, so the confirmation screen needs its own task to
        // start.
        confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
          context.startActivity(confirm);
          Log.i(TAG, "Launched Package Installer confirmation UI.");
        } catch (Exception e) {
          Log.e(TAG, "Failed to start confirmation UI: " + e);
        }
      } else {
        Log.e(TAG, "STATUS_PENDING_USER_ACTION but EXTRA_INTENT is null.");
      }
      // Sends the marker as the message and the system text as the extra. For example, status -1
      // with message "x" gives "-1|PENDING_USER_ACTION:x".
      notifyUnity(status, "PENDING_USER_ACTION", msg);
      return;
    }

    // Hasil akhir (SUCCESS/FAILURE/ABORTED/BLOCKED/ERROR_CONFLICT/INVALID)
    notifyUnity(status, msg, null);
  }

  private void notifyUnity(int status, String message, String extra) {
    // A null message becomes empty and a null extra adds nothing, so a final success with no
    // message yields "0|".
    final String payload = status + "|" + (message != null ? message : "")
      + (extra != null ? (":" + extra) : "");
    // If the UnityPlayer class or its method is absent, the exception is swallowed and nothing is
    // reported.
    try {
      Class<?> u = Class.forName("com.unity3d.player.UnityPlayer");
      Method send = u.getMethod("UnitySendMessage", String.class, String.class, String.class);
      send.invoke(null, "InstallerListener", "OnInstallResult", payload);
    } catch (Exception ignored) {
      // Bukan Unity, abaikan.
    }
  }
}
