/*
 * Checks each of Installer's install paths against Robolectric's package installer, with
 * ShadowInstallerSession capturing the session bytes and answering commit with success only for
 * zip data. Every result reaches the game as one UnityPlayer message, and only after the main
 * looper is idled. Before each test the unknown-apps permission is granted, the messages are
 * emptied and a fresh zip is written; after each test FileProvider's cache is emptied.
 */
package com.belrevo.autoinstaller;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Looper;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

import standin.ShadowInstallerSession;
import standin.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class InstallerTest {
  /**
   * UnityPlayer joins game object and method with a dot and the message with a space, so every
   * result reads "InstallerListener.OnInstallResult status|text", for example
   * "0|INSTALL_SUCCEEDED" for PackageInstaller.STATUS_SUCCESS (0).
   */
  private static final String RESULT = "InstallerListener.OnInstallResult ";

  private Application app;
  private File apk;

  @Before
  public void setUp() throws Exception {
    app = RuntimeEnvironment.getApplication();
    shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
    // messages is a static list shared by all tests, and each test asserts the whole list, so it
    // is emptied first.
    UnityPlayer.messages.clear();
    apk = new File(app.getFilesDir(), "update.apk");
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
      zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
      zip.write(new byte[] {3, 0, 8, 0});
    }
  }

  @After
  public void clearFileProviderCache() throws Exception {
    // FileProvider keeps its roots in a static map; each test has new folders.
    Field cache = FileProvider.class.getDeclaredField("sCache");
    // sCache is private, hence reflection. An entry left in it would still resolve paths under the
    // previous test's folders, so update.apk in this test's files folder could fail to map to a
    // content URI.
    cache.setAccessible(true);
    ((Map<?, ?>) cache.get(null)).clear();
  }

  /**
   * Takes the last session the PackageInstaller lists, opens it again and asks its
   * ShadowInstallerSession for the captured bytes. With no session listed, sessions.get(-1)
   * throws.
   */
  private byte[] lastSessionBytes() throws IOException {
    PackageInstaller installer = app.getPackageManager().getPackageInstaller();
    List<PackageInstaller.SessionInfo> sessions = installer.getAllSessions();
    PackageInstaller.Session session =
        installer.openSession(sessions.get(sessions.size() - 1).getSessionId());
    return ((ShadowInstallerSession) Shadow.extract(session)).getWrittenBytes();
  }

  private static void idleMain() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void installFromFileReportsSuccessToTheGame() throws Exception {
    assertTrue(Installer.installFromFilePath(app, apk.getAbsolutePath()));
    idleMain();
    assertArrayEquals(Files.readAllBytes(apk.toPath()), lastSessionBytes());
    assertEquals(List.of(RESULT + "0|INSTALL_SUCCEEDED"), UnityPlayer.messages);
  }

  @Test
  public void installOfNoApkReportsTheFailure() throws Exception {
    Files.write(apk.toPath(), "not an apk".getBytes());
    assertTrue(Installer.installFromFilePath(app, "file://" + apk.getAbsolutePath()));
    idleMain();
    assertEquals(1, UnityPlayer.messages.size());
    assertTrue(UnityPlayer.messages.get(0),
        UnityPlayer.messages.get(0).startsWith(RESULT + PackageInstaller.STATUS_FAILURE_INVALID + "|"));
  }

  @Test
  public void unknownSourcesNotAllowedOpensTheSettings() {
    shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
    assertFalse(Installer.installFromFilePath(app, apk.getAbsolutePath()));
    Intent settings = shadowOf(app).getNextStartedActivity();
    assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
    assertEquals("package:" + app.getPackageName(), settings.getDataString());
    // The server for this URL is never started in this test, so this line alone does not show
    // which check refuses the download.
    assertFalse(Installer.downloadAndInstall(app, "http://127.0.0.1:1/update.apk"));
  }

  @Test
  public void missingFileIsNotInstalled() {
    assertFalse(Installer.installFromFilePath(app, apk.getAbsolutePath() + ".missing"));
  }

  @Test
  public void debugInstallReturnsItsTrace() {
    // The trace letters are compared exactly, so any change to the steps installFromFilePathDebug
    // records means changing these strings. size is the zip's length in bytes.
    assertEquals("OK ACDEFGHIJKLMNOPQ size=" + apk.length(),
        Installer.installFromFilePathDebug(app, apk.getAbsolutePath()));
    idleMain();
    assertEquals(List.of(RESULT + "0|INSTALL_SUCCEEDED"), UnityPlayer.messages);
    String missing = apk.getAbsolutePath() + ".missing";
    assertEquals("ERR_NOFILE " + missing + " ACD", Installer.installFromFilePathDebug(app, missing));
    shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
    assertEquals("ERR_UNKNOWN_SOURCES AB",
        Installer.installFromFilePathDebug(app, apk.getAbsolutePath()));
  }

  @Test
  public void downloadAndInstallStreamsTheServedApk() throws Exception {
    byte[] served = Files.readAllBytes(apk.toPath());
    try (UpdateServer server = new UpdateServer("/update.apk", served)) {
      assertTrue(Installer.downloadAndInstall(app, server.url("/update.apk")));
      idleMain();
      assertArrayEquals(served, lastSessionBytes());
      assertEquals(List.of(RESULT + "0|INSTALL_SUCCEEDED"), UnityPlayer.messages);
      assertFalse(Installer.downloadAndInstall(app, server.url("/missing.apk")));
    }
  }

  @Test
  public void installerUiGetsAContentUri() {
    for (String path : new String[] {apk.getAbsolutePath(), "file://" + apk.getAbsolutePath()}) {
      assertTrue(Installer.launchInstallerUI(app, path));
      Intent view = shadowOf(app).getNextStartedActivity();
      assertEquals(Intent.ACTION_VIEW, view.getAction());
      assertEquals("content://com.BelreVo.Qbot_App.autoinstaller.fileprovider/files/update.apk",
          view.getDataString());
      assertEquals("application/vnd.android.package-archive", view.getType());
      assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }
    assertFalse(Installer.launchInstallerUI(app, apk.getAbsolutePath() + ".missing"));
  }

  @Test
  public void pendingUserActionStartsTheConfirmation() {
    Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
    app.sendBroadcast(new Intent(app, InstallResultReceiver.class)
        .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
        .putExtra(Intent.EXTRA_INTENT, confirm));
    idleMain();
    Intent started = shadowOf(app).getNextStartedActivity();
    assertEquals(confirm.getAction(), started.getAction());
    // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a receiver's context. The -1 in
    // the message is PackageInstaller.STATUS_PENDING_USER_ACTION.
    assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    assertEquals(List.of(RESULT + "-1|PENDING_USER_ACTION"), UnityPlayer.messages);
  }
}
