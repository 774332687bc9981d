package standin;

import com.calvedex.dvtcamerasdk.CamApi;
import com.calvedex.dvtcamerasdk.CamInfo;
import com.calvedex.dvtcamerasdk.CapFrameCallBack;
import com.calvedex.dvtcamerasdk.FrameParam;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the USB camera's native SDK (libdvtcamerasdk) with one camera plugged in,
 * "/dev/video0". Only the methods that DvtCameraBridge calls. Frames are of StandInCamera's
 * colour: YUYV bytes for YUYV, a JPEG for MJPG, streamed on a thread of their own.
 */
@Implements(CamApi.class)
public class ShadowCamApi {
  private static final String DEVICE = "/dev/video0";

  private static volatile boolean initialised;
  private static final AtomicLong lastHandle = new AtomicLong();
  private static final Map<Long, Camera> opened = new ConcurrentHashMap<>();

  private static final class Camera {
    int format;
    int width;
    int height;
    int fps;
    CapFrameCallBack callback;
    volatile Thread streaming;
  }

  @Implementation
  protected static int DVTCamInit() {
    initialised = true;
    return 0;
  }

  @Implementation
  protected static void DVTCamUnInit() {
    for (long handle : opened.keySet()) {
      DVTCamClose(handle);
    }
    initialised = false;
  }

  @Implementation
  protected static int DVTCamGetCount() {
    return initialised ? 1 : 0;
  }

  @Implementation
  protected static CamInfo DVTCamGetCamInfo(int idx) {
    if (!initialised || idx != 0) {
      return null;
    }
    CamInfo info = new CamInfo();
    info.setsDevID(DEVICE);
    info.setsName("USB camera");
    return info;
  }

  @Implementation
  protected static long DVTCamOpen(String strDev) {
    if (!initialised || !DEVICE.equals(strDev)) {
      return 0;
    }
    long handle = lastHandle.incrementAndGet();
    opened.put(handle, new Camera());
    return handle;
  }

  @Implementation
  protected static int DVTCamClose(long handle) {
    DVTCamStopVideo(handle);
    return opened.remove(handle) != null ? 0 : -1;
  }

  @Implementation
  protected static int DVTCamSetVideoFormat(long handle, int nDataType, int nDataWidth,
      int nDataHeight, int nFrameRate) {
    Camera camera = opened.get(handle);
    if (camera == null || (nDataType != FrameParam.FMT_MJPG && nDataType != FrameParam.FMT_YUYV)
        || nDataWidth <= 0 || nDataHeight <= 0) {
      return -1;
    }
    camera.format = nDataType;
    camera.width = nDataWidth;
    camera.height = nDataHeight;
    camera.fps = nFrameRate > 0 ? nFrameRate : 30;
    return 0;
  }

  @Implementation
  protected static int DVTCamSetFrameReceiveCallback(long handle, CapFrameCallBack callBack) {
    Camera camera = opened.get(handle);
    if (camera == null) {
      return -1;
    }
    camera.callback = callBack;
    return 0;
  }

  @Implementation
  protected static int DVTCamStartVideo(long handle) {
    Camera camera = opened.get(handle);
    if (camera == null || camera.format == 0 || camera.callback == null
        || camera.streaming != null) {
      return -1;
    }
    byte[] frame = camera.format == FrameParam.FMT_YUYV
        ? yuyvFrame(camera.width, camera.height)
        : jpegFrame(camera.width, camera.height);
    Thread thread = new Thread(() -> {
      while (camera.streaming == Thread.currentThread()) {
        camera.callback.onNativeVideoData(handle, frame, frame.length, camera.width, camera.height);
        try {
          Thread.sleep(1000 / camera.fps);
        } catch (InterruptedException e) {
          return;
        }
      }
    }, "StandInUsbCamera");
    camera.streaming = thread;
    thread.start();
    return 0;
  }

  @Implementation
  protected static int DVTCamStopVideo(long handle) {
    Camera camera = opened.get(handle);
    if (camera == null || camera.streaming == null) {
      return -1;
    }
    Thread thread = camera.streaming;
    camera.streaming = null;
    thread.interrupt();
    try {
      thread.join();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
    return 0;
  }

  /** YUYV (Y0 U Y1 V for each two pixels) to RGB24, BT.601 limited range. */
  @Implementation
  protected static int DVTCamYUYVToRGB24(long handle, byte[] indata, byte[] outdata, int width,
      int height) {
    if (!opened.containsKey(handle) || indata.length < width * height * 2
        || outdata.length < width * height * 3) {
      return -1;
    }
    for (int pixel = 0; pixel < width * height; pixel++) {
      int pair = (pixel / 2) * 4;
      int[] rgb = toRgb(indata[pixel * 2] & 0xFF, indata[pair + 1] & 0xFF, indata[pair + 3] & 0xFF);
      outdata[pixel * 3] = (byte) rgb[0];
      outdata[pixel * 3 + 1] = (byte) rgb[1];
      outdata[pixel * 3 + 2] = (byte) rgb[2];
    }
    return 0;
  }

  private static int[] toRgb(int y, int u, int v) {
    int c = Math.max(y - 16, 0);
    int d = u - 128;
    int e = v - 128;
    return new int[] {
      clamp((298 * c + 409 * e + 128) >> 8),
      clamp((298 * c - 100 * d - 208 * e + 128) >> 8),
      clamp((298 * c + 516 * d + 128) >> 8)
    };
  }

  private static int clamp(int value) {
    return Math.min(255, Math.max(0, value));
  }

  private static byte[] yuyvFrame(int width, int height) {
    byte[] frame = new byte[width * height * 2];
    for (int i = 0; i < frame.length; i += 4) {
      frame[i] = (byte) StandInCamera.y;
      frame[i + 1] = (byte) StandInCamera.u;
      frame[i + 2] = (byte) StandInCamera.y;
      frame[i + 3] = (byte) StandInCamera.v;
    }
    return frame;
  }

  private static byte[] jpegFrame(int width, int height) {
    int[] rgb = toRgb(StandInCamera.y, StandInCamera.u, StandInCamera.v);
    BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    int colour = (rgb[0] << 16) | (rgb[1] << 8) | rgb[2];
    for (int row = 0; row < height; row++) {
      for (int col = 0; col < width; col++) {
        image.setRGB(col, row, colour);
      }
    }
    ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
    try {
      ImageIO.write(image, "jpg", jpeg);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
    return jpeg.toByteArray();
  }
}
