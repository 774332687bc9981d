/*
 * Drives a Camera2 device that streams preview frames into a YUV reader, turning each into an RGBA
 * array that callers poll, and also reports which cameras the device has. initialize must run
 * first to obtain the CameraManager. startCamera then stops any earlier run, starts the background
 * handler thread, picks preview and JPEG sizes and opens the camera, blocking on a latch until the
 * session is configured or fails or a timeout passes. Camera and session callbacks and the frame
 * listener all run on that thread and share the static volatile fields with callers. stopCamera
 * closes everything, clears the last frame and ends the thread.
 */
package com.belrevo.dvtunity;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Range;
import android.util.Size;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/** Camera2 wrapper: one preview ImageReader (for live frames) + one JPEG ImageReader for still. */
public final class DeviceCameraBridge {
  private DeviceCameraBridge() {}

  private static volatile CameraManager cameraManager;
  private static volatile HandlerThread bgThread;
  private static volatile Handler bgHandler;

  /**
   * volatile because the background thread writes these while callers read them from their own
   * threads.
   */
  private static volatile CameraDevice cameraDevice;
  private static volatile CameraCaptureSession session;

  private static volatile ImageReader previewReader; // YUV_420_888
  private static volatile ImageReader jpegReader;    // JPEG

  /**
   * Set on each start and not reset by stopCamera; 0 before any start.
   */
  private static volatile int prevW = 0, prevH = 0;
  /**
   * null before the first frame and after stopCamera; every getter except captureCurrentImageJpeg
   * turns null into an empty array.
   */
  private static final AtomicReference<byte[]> latestRGBA = new AtomicReference<>(null);

  /** init with a Context (Application or Activity). */
  public static String initialize(Context ctx) {
    // ctx must be non-null; a null throws NullPointerException out of this method, since nothing
    // catches it.
    cameraManager =
        (CameraManager) ctx.getApplicationContext().getSystemService(Context.CAMERA_SERVICE);
    return (cameraManager != null) ? "OK" : "CameraManager null";
  }

  public static String startCamera(int desiredW, int desiredH, String cameraId) {
    // The default asks for an auto-exposure FPS range that contains 30.
    return startCamera(desiredW, desiredH, cameraId, 30);
  }

  public static String startCamera(int desiredW, int desiredH, String cameraId, int fpsMax) {
    if (cameraManager == null) return "Not initialized. Call initialize() first.";
    // Running stop first makes a second start replace the old device, readers and thread; it also
    // clears the last frame.
    stopCamera(); // idempotent
    // The background thread must exist before the readers and openCamera, which all take
    // bgHandler.
    startBg();

    try {
      CameraCharacteristics cc = cameraManager.getCameraCharacteristics(cameraId);
      StreamConfigurationMap map = cc.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
      if (map == null) return "No StreamConfigurationMap";

      // The preview size is matched to the request and the JPEG size to the chosen preview size,
      // so both outputs end up near the same dimensions.
      Size prevSize =
          closest(map.getOutputSizes(ImageFormat.YUV_420_888), desiredW, desiredH);
      Size jpegSize =
          closest(map.getOutputSizes(ImageFormat.JPEG), prevSize.getWidth(), prevSize.getHeight());

      prevW = prevSize.getWidth();
      prevH = prevSize.getHeight();

      // Two buffers suffice because the listener takes only the latest image and closes it in
      // finally.
      previewReader = ImageReader.newInstance(prevW, prevH, ImageFormat.YUV_420_888, 2);
      previewReader.setOnImageAvailableListener(reader -> {
        Image img = null;
        try {
          img = reader.acquireLatestImage();
          if (img == null) return;
          // Each frame is converted into a new array, published once whole, so a caller copying or
          // holding the previous one never sees it change.
          byte[] rgba = yuv420888ToRgba(img, /*flipVertical=*/false);
          latestRGBA.set(rgba);
        } catch (Throwable ignored) {}
        finally { if (img != null) img.close(); }
      }, bgHandler);

      jpegReader = ImageReader.newInstance(jpegSize.getWidth(), jpegSize.getHeight(),
                                           ImageFormat.JPEG, 2);

      // Turns the asynchronous open into a blocking call: each callback path counts it down once,
      // on success or failure.
      CountDownLatch ready = new CountDownLatch(1);
      // A one-element array lets the anonymous callbacks store an error that startCamera reads
      // after await; countDown before await returns orders the write before the read.
      final String[] err = new String[] { null };

      cameraManager.openCamera(cameraId, new CameraDevice.StateCallback() {
        @Override public void onOpened(CameraDevice camera) {
          cameraDevice = camera;
          try {
            ArrayList<Surface> targets = new ArrayList<>();
            targets.add(previewReader.getSurface());
            // A capture request can only target surfaces the session was configured with, so the
            // JPEG surface is included here although the repeating request uses only the preview.
            targets.add(jpegReader.getSurface());

            camera.createCaptureSession(targets, new CameraCaptureSession.StateCallback() {
              @Override public void onConfigured(CameraCaptureSession s) {
                session = s;
                try {
                  CaptureRequest.Builder b =
                      camera.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                  b.addTarget(previewReader.getSurface());
                  b.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_VIDEO);
                  b.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);

                  Range<Integer>[] fpsRanges = cc.get(
                      CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);
                  // Takes the first range containing fpsMax, else the first listed. For fpsMax 30
                  // with [15-15],[7-30],[30-30] it picks [7-30]; for 60 with none containing it,
                  // [15-15] stays.
                  if (fpsRanges != null && fpsRanges.length > 0) {
                    Range<Integer> pick = fpsRanges[0];
                    for (Range<Integer> r : fpsRanges) {
                      if (r.contains(fpsMax)) { pick = r; break; }
                    }
                    b.set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, pick);
                  }
                  s.setRepeatingRequest(b.build(), null, bgHandler);
                } catch (Throwable t) {
                  err[0] = "setRepeatingRequest: " + t.getMessage();
                } finally {
                  // Counting down in finally releases the waiting caller even when the request
                  // fails, with err set.
                  ready.countDown();
                }
              }
              @Override public void onConfigureFailed(CameraCaptureSession s) {
                err[0] = "configureFailed";
                ready.countDown();
              }
            }, bgHandler);
          } catch (Throwable t) {
            err[0] = "createCaptureSession: " + t.getMessage();
            ready.countDown();
          }
        }
        @Override public void onDisconnected(CameraDevice camera) {
          try { camera.close(); } catch (Throwable ignored) {}
          // A disconnect or error before configuration wakes startCamera with the reason; after
          // startCamera has returned, the string is set but not read.
          err[0] = "disconnected"; ready.countDown();
        }
        @Override public void onError(CameraDevice camera, int error) {
          try { camera.close(); } catch (Throwable ignored) {}
          err[0] = "camera error " + error; ready.countDown();
        }
      }, bgHandler);

      // The await result is ignored: if 2500 ms pass with no callback, err[0] is still null and
      // "OK" is returned while opening continues in the background. An interrupt lands in the
      // Throwable catch below.
      ready.await(2500, TimeUnit.MILLISECONDS);
      return err[0] == null ? "OK" : err[0];

    } catch (SecurityException se) {
      // openCamera throws this when the app lacks the CAMERA permission.
      return "CAMERA permission missing";
    } catch (Throwable t) {
      // Throwable also covers, for example, an unknown camera id; a null message gives "open
      // failed: null".
      return "open failed: " + t.getMessage();
    }
  }

  /**
   * Each close has its own try, so one failure does not skip the rest; every field is
   * null-checked, so this can run when nothing is started.
   */
  public static void stopCamera() {
    try { if (session != null) session.close(); } catch (Throwable ignored) {}
    try { if (cameraDevice != null) cameraDevice.close(); } catch (Throwable ignored) {}
    try { if (previewReader != null) previewReader.close(); } catch (Throwable ignored) {}
    try { if (jpegReader != null) jpegReader.close(); } catch (Throwable ignored) {}
    session = null; cameraDevice = null; previewReader = null; jpegReader = null;
    // After a stop, getLatestPreviewRGBA returns an empty array rather than the last frame.
    latestRGBA.set(null);
    stopBg();
  }

  public static byte[] getLatestPreviewRGBA() {
    byte[] b = latestRGBA.get();
    // Returns a copy, so the caller may change it. Returns an empty array, not null, before the
    // first frame or after stop.
    return (b == null) ? new byte[0] : Arrays.copyOf(b, b.length);
  }
  /**
   * Like prevW and prevH, these keep the last run's values after stopCamera.
   */
  public static int getPreviewWidth()  { return prevW; }
  public static int getPreviewHeight() { return prevH; }

  /** Despite the name, returns the latest RGBA buffer itself, not a copy (don't overwrite it). */
  public static byte[] captureCurrentImageJpeg() {
    return latestRGBA.get();
  }

  /**
   * Same as getLatestPreviewRGBA: a fresh copy, or an empty array when there is no frame.
   */
  public static byte[] captureRGBA() {
    byte[] b = latestRGBA.get();
    return (b == null) ? new byte[0] : Arrays.copyOf(b, b.length);
  }

  // ==== private utils ====

  private static void startBg() {
    // Does nothing if a thread already exists; stopBg clears it, so each startCamera gets a new
    // thread.
    if (bgThread != null) return;
    bgThread = new HandlerThread("Cam2Bg");
    bgThread.start();
    bgHandler = new Handler(bgThread.getLooper());
  }
  private static void stopBg() {
    if (bgThread != null) {
      bgThread.quitSafely();
      // join blocks until the looper has quit; an interrupt is ignored and the fields are cleared
      // anyway.
      try { bgThread.join(); } catch (InterruptedException ignored) {}
    }
    bgThread = null; bgHandler = null;
  }

  /**
   * Picks the smallest |dw|+|dh|; ties keep the earlier entry because only a strictly lower score
   * replaces it. For 1280x720, 1920x1080 scores 640+360=1000 and 640x480 scores 640+240=880, so
   * 640x480 wins. With nothing supported, the requested size comes back unchecked.
   */
  private static Size closest(Size[] supported, int w, int h) {
    if (supported == null || supported.length == 0) return new Size(w, h);
    Size best = supported[0];
    int score = Math.abs(best.getWidth() - w) + Math.abs(best.getHeight() - h);
    for (int i = 1; i < supported.length; i++) {
      Size s = supported[i];
      int sc = Math.abs(s.getWidth() - w) + Math.abs(s.getHeight() - h);
      if (sc < score) { best = s; score = sc; }
    }
    return best;
  }

  /** Fast-ish YUV_420_888 -> RGBA (BT.601) into a new array. */
  private static byte[] yuv420888ToRgba(Image image, boolean flipVertical) {
    final int w = image.getWidth();
    final int h = image.getHeight();
    final Image.Plane yPlane = image.getPlanes()[0];
    final Image.Plane uPlane = image.getPlanes()[1];
    final Image.Plane vPlane = image.getPlanes()[2];

    final ByteBuffer yBuf = yPlane.getBuffer();
    final ByteBuffer uBuf = uPlane.getBuffer();
    final ByteBuffer vBuf = vPlane.getBuffer();

    final int yRow = yPlane.getRowStride();
    final int yPix = yPlane.getPixelStride();
    final int uRow = uPlane.getRowStride();
    final int uPix = uPlane.getPixelStride();
    final int vRow = vPlane.getRowStride();
    final int vPix = vPlane.getPixelStride();

    // Offsets start from each buffer's current position, and absolute get calls leave that
    // position unchanged.
    final int baseY = yBuf.position();
    final int baseU = uBuf.position();
    final int baseV = vBuf.position();

    // Uses 4 bytes per pixel.
    byte[] rgba = new byte[w * h * 4];

    for (int row = 0; row < h; row++) {
      final int yRowOff = baseY + row * yRow;
      // Rows 2k and 2k+1 read chroma row k; col>>1 does the same horizontally.
      final int uvRow = row >> 1;
      final int uRowOff = baseU + uvRow * uRow;
      final int vRowOff = baseV + uvRow * vRow;
      // With flipVertical, source row 0 lands in the last output row; the index is the pixel index
      // times 4.
      int outIdx = ((flipVertical ? (h - 1 - row) : row) * w) << 2;

      for (int col = 0; col < w; col++) {
        int y = yBuf.get(yRowOff + col * yPix) & 0xFF;
        int u = uBuf.get(uRowOff + (col >> 1) * uPix) & 0xFF;
        int v = vBuf.get(vRowOff + (col >> 1) * vPix) & 0xFF;

        // BT.601 limited-range
        int c = y - 16; if (c < 0) c = 0;
        // c is floored at 0, so Y below 16 gives black. Y=16 with U=V=128 gives c=d=e=0 and
        // r=g=b=128>>8=0; Y=235 gives (298*219+128)>>8 = 255.
        int d = u - 128;
        int e = v - 128;
        int r = (298 * c + 409 * e + 128) >> 8;
        int g = (298 * c - 100 * d - 208 * e + 128) >> 8;
        int b = (298 * c + 516 * d + 128) >> 8;

        // Out-of-gamut values are clamped: Y=235, U=255 gives b=(65262+516*127+128)>>8 = 511,
        // stored as 255.
        if (r < 0) r = 0; else if (r > 255) r = 255;
        if (g < 0) g = 0; else if (g > 255) g = 255;
        if (b < 0) b = 0; else if (b > 255) b = 255;

        rgba[outIdx++] = (byte) r;
        rgba[outIdx++] = (byte) g;
        rgba[outIdx++] = (byte) b;
        // Alpha is always opaque.
        rgba[outIdx++] = (byte) 0xFF;
      }
    }
    return rgba;
  }

  /** Helper to return the number of cameras. */
  public static int getCameraCount() {
    // Returns 0 before initialize or when listing cameras fails.
    if (cameraManager == null) return 0;
    try {
      String[] ids = cameraManager.getCameraIdList();
      return (ids != null) ? ids.length : 0;
    } catch (CameraAccessException e) {
      return 0;
    }
  }

  public static String[] getAllCameraInfo() {
    if (cameraManager == null) {
      return new String[0];
    }

    try {
      // Any failure, even for a single camera, drops the whole result to an empty array through
      // the Throwable catch.
      final String[] ids = cameraManager.getCameraIdList();
      if (ids == null || ids.length == 0) {
        return new String[0];
      }

      final String[] out = new String[ids.length];

      for (int i = 0; i < ids.length; i++) {
        final String id = ids[i];
        final CameraCharacteristics cc = cameraManager.getCameraCharacteristics(id);

        final Integer lensFacing =
            cc.get(CameraCharacteristics.LENS_FACING);
        final Integer orientation =
            cc.get(CameraCharacteristics.SENSOR_ORIENTATION);
        final Integer hwLevel =
            cc.get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
        final Range<Integer>[] fpsRanges =
            cc.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES);

        // Missing data prints as "[]" for sizes and FPS ranges and as "null" for a missing
        // orientation.
        final StreamConfigurationMap map =
            cc.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);

        Size[] yuvSizes = null;
        Size[] jpegSizes = null;
        if (map != null) {
          yuvSizes = map.getOutputSizes(ImageFormat.YUV_420_888);
        }
        if (map != null) {
          jpegSizes = map.getOutputSizes(ImageFormat.JPEG);
        }

        // Each entry reads like "id=0; facing=BACK; orientation=90; hwLevel=FULL;
        // fps=[15-30,30-30]; yuv=[...]; jpeg=[...]".
        final StringBuilder sb = new StringBuilder(256)
            .append("id=").append(id)
            .append("; facing=").append(facingToString(lensFacing))
            .append("; orientation=").append(orientation)
            .append("; hwLevel=").append(hwLevelToString(hwLevel))
            .append("; fps=").append(fpsRangesToString(fpsRanges))
            .append("; yuv=").append(sizesToString(yuvSizes, 12))
            .append("; jpeg=").append(sizesToString(jpegSizes, 12));

        out[i] = sb.toString();
      }

      return out;
    } catch (Throwable t) {
      return new String[0];
    }
  }

  private static String facingToString(Integer lens) {
    if (lens == null) return "unknown";
    // The switch unboxes the Integer, so the null check above must come first to avoid a
    // NullPointerException.
    switch (lens) {
      case CameraCharacteristics.LENS_FACING_FRONT:
        return "FRONT";
      case CameraCharacteristics.LENS_FACING_BACK:
        return "BACK";
      case CameraCharacteristics.LENS_FACING_EXTERNAL:
        return "EXTERNAL";
      default:
        return "unknown";
    }
  }

  private static String hwLevelToString(Integer level) {
    if (level == null) return "unknown";
    switch (level) {
      case CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_FULL:
        return "FULL";
      case CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY:
        return "LEGACY";
      case CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED:
        return "LIMITED";
      case CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_EXTERNAL:
        return "EXTERNAL";
      case CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_3:
        return "LEVEL_3";
      default:
        return "unknown";
    }
  }

  private static String fpsRangesToString(Range<Integer>[] ranges) {
    if (ranges == null || ranges.length == 0) return "[]";
    final StringBuilder sb = new StringBuilder(64).append("[");
    for (int i = 0; i < ranges.length; i++) {
      if (i > 0) sb.append(",");
      sb.append(ranges[i].getLower()).append("-").append(ranges[i].getUpper());
    }
    return sb.append("]").toString();
  }

  private static String sizesToString(Size[] sizes, int maxItems) {
    // With 20 sizes and maxItems 12, the first 12 are printed, then ",...(20 total)" inside the
    // brackets.
    if (sizes == null || sizes.length == 0) return "[]";
    final StringBuilder sb = new StringBuilder(128).append("[");
    final int limit = Math.min(sizes.length, maxItems);
    for (int i = 0; i < limit; i++) {
      if (i > 0) sb.append(",");
      sb.append(sizes[i].getWidth()).append("x").append(sizes[i].getHeight());
    }
    if (sizes.length > maxItems) {
      sb.append(",...(").append(sizes.length).append(" total)");
    }
    return sb.append("]").toString();
  }
}
