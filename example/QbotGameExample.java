/*
 * Runs every plug-in the game uses in one Robolectric test and prints each return value instead of
 * asserting it. A resumed Activity is the shared context. LockTaskBridge locks and unlocks it.
 * Installer installs a generated zip four ways: from a file path, through its debug trace, through
 * the system installer UI, and by download from a local UpdateServer. The three camera bridges
 * then run one after another against StandInCamera's frames, each camera stopped before the next
 * starts.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Looper;

import com.belrevo.autoinstaller.Installer;
import com.belrevo.camerasdk.CameraSdk;
import com.belrevo.dvtunity.DeviceCameraBridge;
import com.belrevo.dvtunity.DvtCameraBridge;
import com.calvedex.dvtcamerasdk.FrameParam;
import com.example.locktasklib.LockTaskBridge;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInCamera;
import standin.UpdateServer;

/**
 * Plays the game's part once for each job: calls the plug-ins as the game does and prints what
 * each call gave back. Run it with: mvn test -Dtest=QbotGameExample
 */
@RunWith(RobolectricTestRunner.class)
public class QbotGameExample {

  @Test
  public void playTheGame() throws Exception {
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);

    // Kiosk lock
    LockTaskBridge.init(activity);
    LockTaskBridge.startLock();
    // getLockTaskModeState prints the platform constant: LockTaskBridgeTest expects
    // LOCK_TASK_MODE_LOCKED (1) here and LOCK_TASK_MODE_NONE (0) after stopLock.
    System.out.println("startLock: lock task state " + am.getLockTaskModeState());
    LockTaskBridge.stopLock();
    System.out.println("stopLock: lock task state " + am.getLockTaskModeState());

    // Auto-installer; the player has allowed unknown apps
    shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
    // ZipOutputStream makes the file begin with the zip signature PK 3 4, and
    // ShadowInstallerSession.commit looks only at that signature when it answers
    // INSTALL_SUCCEEDED.
    File apk = new File(activity.getFilesDir(), "qbot-update.apk");
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
      zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
      zip.write(new byte[] {3, 0, 8, 0});
    }
    // The install result reaches the game through a status broadcast that runs on the main looper,
    // so the idle() after each install is what prints its UnitySendMessage line.
    System.out.println("installFromFilePath: "
        + Installer.installFromFilePath(activity, apk.getAbsolutePath()));
    shadowOf(Looper.getMainLooper()).idle();
    System.out.println("installFromFilePathDebug: "
        + Installer.installFromFilePathDebug(activity, apk.getAbsolutePath()));
    shadowOf(Looper.getMainLooper()).idle();
    // The installer UI is only started, not run: getNextStartedActivity takes the ACTION_VIEW
    // intent Robolectric recorded, and its data is the content URI handed to the installer.
    System.out.println("launchInstallerUI: "
        + Installer.launchInstallerUI(activity, apk.getAbsolutePath()) + ", started "
        + shadowOf(activity).getNextStartedActivity().getData());

    try (UpdateServer updateServer =
        new UpdateServer("/qbot-update.apk", Files.readAllBytes(apk.toPath()))) {
      System.out.println("downloadAndInstall: "
          + Installer.downloadAndInstall(activity, updateServer.url("/qbot-update.apk")));
      shadowOf(Looper.getMainLooper()).idle();
    }

    // Camera2 through DeviceCameraBridge
    StandInCamera.plugIn(activity);
    System.out.println("DeviceCameraBridge.initialize: " + DeviceCameraBridge.initialize(activity));
    System.out.println("getCameraCount: " + DeviceCameraBridge.getCameraCount());
    System.out.println("getAllCameraInfo: " + Arrays.toString(DeviceCameraBridge.getAllCameraInfo()));
    System.out.println("startCamera: " + DeviceCameraBridge.startCamera(1280, 720, "0"));
    // If no frame comes in time, awaitFrame returns an empty array, which firstPixel prints as
    // "(no frame)".
    byte[] rgba = StandInCamera.awaitFrame(DeviceCameraBridge::getLatestPreviewRGBA);
    System.out.println("preview " + DeviceCameraBridge.getPreviewWidth() + "x"
        + DeviceCameraBridge.getPreviewHeight() + ", first pixel " + firstPixel(rgba, 4));
    // Camera "0" is released here before CameraSdk opens the same camera id.
    DeviceCameraBridge.stopCamera();

    // Camera2 through CameraSdk
    CameraSdk.initialize(activity);
    System.out.println("CameraSdk.startCamera: " + CameraSdk.startCamera(640, 480, "0"));
    System.out.println("getFrameDimensions: " + Arrays.toString(CameraSdk.getFrameDimensions()));
    rgba = StandInCamera.awaitFrame(CameraSdk::getLatestFrameRGBA);
    System.out.println("getLatestFrameRGBA: first pixel " + firstPixel(rgba, 4));
    CameraSdk.stopCamera();

    // USB camera
    System.out.println("DvtCameraBridge.init: " + DvtCameraBridge.init(activity));
    System.out.println("listDeviceIds: " + Arrays.toString(DvtCameraBridge.listDeviceIds()));
    // An empty device id still starts the camera (DvtCameraBridgeTest expects 0), and YUYV frames
    // come out as RGB24, hence three channels per pixel below.
    System.out.println("start: " + DvtCameraBridge.start("", 640, 480, FrameParam.FMT_YUYV, 30));
    byte[] rgb = StandInCamera.awaitFrame(DvtCameraBridge::getLatestPreviewRGB24);
    System.out.println("frame " + DvtCameraBridge.getLatestWidth() + "x"
        + DvtCameraBridge.getLatestHeight() + " "
        + FrameParam.getFmtTypeStr(DvtCameraBridge.getCurrentFormat())
        + ", first pixel " + firstPixel(rgb, 3));
    byte[] jpeg = DvtCameraBridge.captureCurrentImageJpeg(90);
    // A JPEG begins with the start-of-image marker FF D8. jpeg[0] is safe here only because a
    // frame was awaited above, since captureCurrentImageJpeg gives an empty array once stopped.
    System.out.println("captureCurrentImageJpeg: " + jpeg.length + " bytes, starting "
        + String.format("%02X %02X", jpeg[0] & 0xFF, jpeg[1] & 0xFF));
    System.out.println("stop: " + DvtCameraBridge.stop());
    DvtCameraBridge.uninit();
  }

  /**
   * Prints the first channels bytes as unsigned values, so a red RGBA pixel stored as signed bytes
   * (-1, 0, 0, -1) becomes "(255, 0, 0, 255)". An array shorter than one pixel gives "(no frame)".
   */
  private static String firstPixel(byte[] frame, int channels) {
    if (frame.length < channels) {
      return "(no frame)";
    }
    StringBuilder pixel = new StringBuilder("(");
    for (int i = 0; i < channels; i++) {
      pixel.append(i > 0 ? ", " : "").append(frame[i] & 0xFF);
    }
    return pixel.append(")").toString();
  }
}
