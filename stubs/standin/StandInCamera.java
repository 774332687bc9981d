package standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.util.Range;
import android.util.Size;

import java.util.function.Supplier;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

/**
 * Stand-in for the camera hardware: the colour that every stand-in camera shows (one solid
 * colour, as YUV, BT.601 limited range), and a Camera2 camera "0" to plug into Robolectric.
 */
public final class StandInCamera {
  private StandInCamera() {}

  /** The frame colour; the default is red (RGB 255, 0, 0). */
  public static int y = 81, u = 90, v = 240;

  /** The camera's JPEG as the stream map takes it (HAL_PIXEL_FORMAT_BLOB). */
  private static final int BLOB = 0x21;

  /** Adds back camera "0" to the context's CameraManager. */
  @SuppressWarnings("unchecked")
  public static void plugIn(Context context) {
    CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
    ShadowCameraCharacteristics shadow = Shadow.extract(characteristics);
    shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
        StreamConfigurationMapBuilder.newBuilder()
            .addOutputSize(ImageFormat.YUV_420_888, new Size(1280, 720))
            .addOutputSize(ImageFormat.YUV_420_888, new Size(640, 480))
            .addOutputSize(BLOB, new Size(1280, 720))
            .addOutputSize(BLOB, new Size(640, 480))
            .build());
    shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
    shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
    shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL,
        CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL);
    shadow.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES,
        new Range[] {new Range<>(15, 15), new Range<>(7, 30), new Range<>(30, 30)});
    shadowOf((CameraManager) context.getSystemService(Context.CAMERA_SERVICE))
        .addCamera("0", characteristics);
  }

  /**
   * Frames come on the camera's own thread: waits up to 2 s for a non-empty one, looking each
   * millisecond, so it gets the first frame as soon as it is shown.
   */
  public static byte[] awaitFrame(Supplier<byte[]> frame) throws InterruptedException {
    for (int i = 0; i < 2000; i++) {
      byte[] bytes = frame.get();
      if (bytes != null && bytes.length > 0) {
        return bytes;
      }
      Thread.sleep(1);
    }
    return new byte[0];
  }
}
