/*
 * Installs an APK in three ways. installFromFilePath and downloadAndInstall first check the
 * install-unknown-apps permission; if it is missing, they open its settings screen and return
 * false. Otherwise they copy the APK bytes, from a file or from an HTTP stream, into a
 * PackageInstaller session entry named "base.apk", fsync, and commit. The commit passes a
 * broadcast PendingIntent aimed at InstallResultReceiver, so their true return only means the
 * commit was requested; the real result arrives later at that receiver. installFromFilePathDebug
 * follows the file path but returns a status-and-trace string. launchInstallerUI instead hands the
 * file to the system installer activity through a FileProvider content URI.
 */
package com.belrevo.autoinstaller;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Utilitas instalasi APK:
 * 1) installFromFilePath(...)    : pakai PackageInstaller Session (input absolute path)
 * 2) downloadAndInstall(...)     : stream dari URL ke PackageInstaller Session
 * 3) launchInstallerUI(...)      : fallback ACTION_VIEW dgn konten:// (FileProvider)
 *
 * Catatan izin: perlu REQUEST_INSTALL_PACKAGES di Manifest app kamu.
 * Perlu juga izin "Unknown sources" untuk app pemanggil (diberikan oleh user).
 */
public final class Installer {
  private Installer() {}

  private static final String TAG = "AutoInstaller";
  // Receiver pesan hasil sesi (Unity bisa tangkap lewat UnitySendMessage)
  public static final String RESULT_ACTION = "com.belrevo.autoinstaller.INSTALL_RESULT";

  // ===================== PUBLIC API =====================

  /** Instal APK dari absoluteFilePath pakai PackageInstaller Session. */
  public static boolean installFromFilePath(Context ctx, String absoluteFilePath) {
    // The caller's context is kept only so openUnknownSources can tell whether it is an Activity;
    // every other call uses the application context.
    Context uiCtx = ctx;
    ctx = ctx.getApplicationContext();
    // When the permission is missing, settings are opened and the method returns false, so the
    // caller must call again after the user grants it.
    if (!canInstallPackages(ctx)) {
      openUnknownSources(ctx, uiCtx);
      Log.e(TAG, "Unknown sources not allowed for this app");
      return false;
    }

    try {
      // Accepts "file:" URIs as well as plain paths. If parsing fails, the original string is used
      // as the path. A null path makes new File throw, which the outer catch turns into false.
      if (absoluteFilePath != null && absoluteFilePath.startsWith("file:")) {
        try { absoluteFilePath = Uri.parse(absoluteFilePath).getPath(); } catch (Exception ignored) {}
      }
      final File apk = new File(absoluteFilePath);
      if (!apk.exists() || !apk.isFile()) {
        Log.e(TAG, "APK file not found: " + absoluteFilePath);
        return false;
      }
      Log.i(TAG, "Installing from: " + absoluteFilePath + " (" + apk.length() + " bytes)");

      PackageManager pm = ctx.getPackageManager();
      PackageInstaller installer = pm.getPackageInstaller();
      PackageInstaller.SessionParams params =
        new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
      // From here on, write and commit failures abandon the session so it does not stay open
      // holding partial data.
      int sessionId = installer.createSession(params);
      PackageInstaller.Session session = installer.openSession(sessionId);

      try (InputStream in = new BufferedInputStream(new FileInputStream(apk));
           OutputStream out = session.openWrite("base.apk", 0, -1)) {
        byte[] buffer = new byte[64 * 1024];
        long total = 0;
        int n;
        while ((n = in.read(buffer)) != -1) {
          out.write(buffer, 0, n);
          // total is used only for the log line.
          total += n;
        }
        out.flush();
        // fsync makes sure the written bytes are persisted in the session before commit reads
        // them.
        session.fsync(out);
        Log.i(TAG, "Wrote " + total + " bytes to session " + sessionId);
      } catch (Exception e) {
        Log.e(TAG, "Write/fsync failed: " + e.getClass().getSimpleName() + ": " + e.getMessage(), e);
        try { session.abandon(); } catch (Exception ignored) {}
        return false;
      }

      Intent intent = new Intent(ctx, InstallResultReceiver.class)
        .setAction(RESULT_ACTION);

      try {
        // Using sessionId as the request code gives each session its own PendingIntent.
        // FLAG_MUTABLE is needed because the installer adds the status extras when it fires the
        // broadcast.
        PendingIntent pi = PendingIntent.getBroadcast(
          ctx, sessionId, intent,
          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE
        );
        session.commit(pi.getIntentSender());
        Log.i(TAG, "Commit requested for session " + sessionId);
      } catch (Exception e) {
        Log.e(TAG, "Commit failed: " + e.getClass().getSimpleName() + ": " + e.getMessage(), e);
        try { session.abandon(); } catch (Exception ignored) {}
        return false;
      } finally {
        // Closing runs after both success and failure. On failure, abandon has already been
        // called.
        try { session.close(); } catch (Exception ignored) {}
      }

      return true;
    } catch (Exception e) {
      Log.e(TAG, "installFromFilePath failed: " + e.getClass().getSimpleName() + ": " + e.getMessage(), e);
      return false;
    }
  }

  /** DEBUG: sama seperti installFromFilePath, tapi selalu balikin status + jejak untuk Unity log. */
  public static String installFromFilePathDebug(Context ctx, String absoluteFilePath) {
    // Unlike installFromFilePath, this variant never opens settings. Each step appends a letter to
    // trace so an error shows how far it got. A full run returns "OK ACDEFGHIJKLMNOPQ
    // size=<bytes>"; missing permission returns "ERR_UNKNOWN_SOURCES AB".
    ctx = ctx.getApplicationContext();
    String trace = "A";
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !ctx.getPackageManager().canRequestPackageInstalls()) {
        return "ERR_UNKNOWN_SOURCES " + trace + "B";
      }
      trace += "C";

      String path = absoluteFilePath;
      if (path != null && path.startsWith("file:")) {
        try { path = Uri.parse(path).getPath(); } catch (Exception ignored) {}
      }
      trace += "D";

      // A null path throws here and is reported by the outer catch as "ERR_TOP
      // NullPointerException ... ACD".
      File apk = new File(path);
      if (!apk.exists() || !apk.isFile()) {
        return "ERR_NOFILE " + path + " " + trace;
      }

      long size = apk.length();
      trace += "E";

      PackageInstaller installer = ctx.getPackageManager().getPackageInstaller();
      PackageInstaller.SessionParams params =
        new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);

      trace += "F";
      int sessionId = installer.createSession(params);
      trace += "G";

      // If openSession throws, the result is "ERR_TOP <exception> <message> ACDEFG", and the
      // created session is not abandoned by this method.
      PackageInstaller.Session session = installer.openSession(sessionId);
      trace += "H";

      try (InputStream in = new BufferedInputStream(new FileInputStream(apk));
           OutputStream out = session.openWrite("base.apk", 0, -1)) {
        trace += "I";
        byte[] buf = new byte[64 * 1024];
        int n;
        while ((n = in.read(buf)) != -1) {
          out.write(buf, 0, n);
        }
        trace += "J";
        out.flush();
        trace += "K";
        session.fsync(out);
        trace += "L";
      } catch (Exception t) {
        try { session.abandon(); } catch (Exception ignored) {}
        return "ERR_WRITE " + t.getClass().getSimpleName() + " " + safeMsg(t) + " " + trace;
      }

      trace += "M";
      Intent intent = new Intent(ctx, InstallResultReceiver.class).setAction(RESULT_ACTION);
      trace += "N";

      try {
        PendingIntent pi = PendingIntent.getBroadcast(
          ctx, sessionId, intent,
          PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE
        );
        trace += "O";
        session.commit(pi.getIntentSender());
        trace += "P";
      } catch (Exception t) {
        try { session.abandon(); } catch (Exception ignored) {}
        return "ERR_COMMIT " + t.getClass().getSimpleName() + " " + safeMsg(t) + " " + trace;
      } finally {
        try { session.close(); } catch (Exception ignored) {}
      }

      trace += "Q";
      return "OK " + trace + " size=" + size;
    } catch (Throwable t) {
      return "ERR_TOP " + t.getClass().getSimpleName() + " " + safeMsg(t) + " " + trace;
    }
  }

  /**
   * Returns an empty string for a missing message, so the status strings never contain the text
   * "null".
   */
  private static String safeMsg(Throwable t) {
    String m = (t==null? null : t.getMessage());
    return m==null? "" : m;
  }

  /** Stream langsung dari URL (menghemat storage), tanpa simpan file dulu. */
  public static boolean downloadAndInstall(Context ctx, String apkUrl) {
    // Uses the same permission gate as installFromFilePath. Any network, HTTP-status or session
    // error thrown by the helper becomes a logged false.
    Context uiCtx = ctx;
    ctx = ctx.getApplicationContext();
    if (!canInstallPackages(ctx)) {
      openUnknownSources(ctx, uiCtx);
      Log.e(TAG, "Unknown sources not allowed for this app");
      return false;
    }

    try {
      downloadStreamAndInstall(ctx, apkUrl);
      return true;
    } catch (Exception e) {
      Log.e(TAG, "downloadAndInstall failed: " + e.getClass().getSimpleName() + ": " + e.getMessage(), e);
      return false;
    }
  }

  // ====== ACTION_VIEW ======

  /** Fallback ACTION_VIEW: pakai absoluteFilePath + FileProvider konten */
  public static boolean launchInstallerUI(Context ctx, String absoluteFilePath) {
    // This path does no permission check and creates no session; the system installer activity
    // handles the install.
    try {
      if (absoluteFilePath != null && absoluteFilePath.startsWith("file:")) {
        try { absoluteFilePath = Uri.parse(absoluteFilePath).getPath(); } catch (Exception ignored) {}
      }
      File file = new File(absoluteFilePath);
      if (file.exists() && file.isFile()) {
        // The authority must match the one declared for AutoinstallerFileProvider in the manifest.
        // A file outside its configured paths makes this throw, and the outer catch returns false.
        Uri contentUri = FileProvider.getUriForFile(
          ctx,
          ctx.getPackageName() + ".autoinstaller.fileprovider",
          file
        );

        Intent intent = new Intent(Intent.ACTION_VIEW)
          .setDataAndType(contentUri, "application/vnd.android.package-archive")
          .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);

        // Grants read access explicitly to every activity that can handle the intent, on top of
        // the intent flag. Failures here are ignored and the launch still proceeds.
        try {
          List<ResolveInfo> ris =
            ctx.getPackageManager().queryIntentActivities(intent, 0);
          for (ResolveInfo ri : ris) {
            ctx.grantUriPermission(ri.activityInfo.packageName, contentUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
          }
        } catch (Throwable ignore) {}

        // FLAG_ACTIVITY_NEW_TASK, set above, lets this start from a non-Activity context.
        ctx.startActivity(intent);
        return true;
      } else {
        Log.e(TAG, "APK not found for ACTION_VIEW: " + absoluteFilePath);
        return false;
      }
    } catch (Throwable t) {
      Log.e(TAG, "launchInstallerUI failed", t);
      return false;
    }
  }

  // ===================== INTERNAL HELPERS =====================

  private static boolean canInstallPackages(Context ctx) {
    // canRequestPackageInstalls exists only from API 26. Earlier versions have no per-app setting
    // here, so true is returned.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      PackageManager pm = ctx.getPackageManager();
      return pm.canRequestPackageInstalls();
    }
    return true; // Pre-O: dianggap boleh
  }

  private static void openUnknownSources(Context appCtx, Context uiCtx) {
    try {
      Intent i = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
        .setData(Uri.parse("package:" + appCtx.getPackageName()));
      // An Activity can start settings inside its own task. An application context needs
      // FLAG_ACTIVITY_NEW_TASK.
      if (uiCtx instanceof Activity) {
        uiCtx.startActivity(i);
      } else {
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        appCtx.startActivity(i);
      }
    } catch (Exception e) {
      Log.e(TAG, "Failed to open Unknown Apps settings", e);
    }
  }

  /** Stream dari URL lalu commit ke PackageInstaller Session */
  private static void downloadStreamAndInstall(Context ctx, String apkUrl) throws Exception {
    URL url = new URL(apkUrl);
    // Waits up to 15 s to connect and 30 s for each read.
    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
    conn.setConnectTimeout(15000);
    conn.setReadTimeout(30000);
    conn.setInstanceFollowRedirects(true);
    conn.setRequestProperty("User-Agent", "AutoInstaller/1.0");
    conn.connect();

    int code = conn.getResponseCode();
    // Any non-2xx status, such as 404, throws "HTTP 404" before a session is created, so nothing
    // needs abandoning.
    if (code < 200 || code >= 300) throw new IllegalStateException("HTTP " + code);

    PackageManager pm = ctx.getPackageManager();
    PackageInstaller installer = pm.getPackageInstaller();
    PackageInstaller.SessionParams params =
      new PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL);
    int sessionId = installer.createSession(params);
    PackageInstaller.Session session = installer.openSession(sessionId);

    // Network bytes go straight into the session, and no temporary file is written to storage.
    try (InputStream in = new BufferedInputStream(conn.getInputStream());
         OutputStream out = session.openWrite("base.apk", 0, -1)) {
      byte[] buffer = new byte[64 * 1024];
      int n;
      long written = 0L;
      while ((n = in.read(buffer)) != -1) {
        out.write(buffer, 0, n);
        written += n;
      }
      out.flush();
      session.fsync(out);
      Log.i(TAG, "Wrote " + written + " bytes to session " + sessionId + " from network");
    } catch (Exception e) {
      // batalin session bila gagal nulis/flush
      try { session.abandon(); } catch (Exception ignored) {}
      // Rethrows after abandoning, so downloadAndInstall logs the error and returns false.
      throw e;
    }

    Intent intent = new Intent(ctx, InstallResultReceiver.class).setAction(RESULT_ACTION);
    PendingIntent pi = PendingIntent.getBroadcast(
      ctx, sessionId, intent,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE
    );

    // The session is closed after commit whether commit succeeds or throws. A commit exception
    // still propagates to the caller.
    try {
      session.commit(pi.getIntentSender());
    } finally {
      // tutup sesi setelah commit
      try { session.close(); } catch (Exception ignored) {}
    }
  }
}
