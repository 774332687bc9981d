/*
 * Checks DvtCameraBridge against ShadowCamApi, which offers one camera "/dev/video0" and streams
 * StandInCamera's colour on a thread of its own. YUYV frames are expected as RGB24 and as a JPEG,
 * MJPG frames come unchanged, and start errors come as negative codes. uninit runs after each test
 * because ShadowCamApi keeps its open cameras, their streaming threads and its initialised flag in
 * static fields.
 */
package com.belrevo.dvtunity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.calvedex.dvtcamerasdk.FrameParam;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInCamera;

@RunWith(RobolectricTestRunner.class)
public class DvtCameraBridgeTest {

  @After
  public void tearDown() {
    DvtCameraBridge.uninit();
  }

  @Test
  public void initListsTheCamera() {
    assertEquals(0, DvtCameraBridge.init(null));
    assertArrayEquals(new String[] {"/dev/video0"}, DvtCameraBridge.listDeviceIds());
  }

  @Test
  public void yuyvPreviewGivesRgbAndJpeg() throws Exception {
    assertEquals(0, DvtCameraBridge.start("", 640, 480, FrameParam.FMT_YUYV, 30));
    // the first frame a caller gets is already whole: its last pixel is converted too
    byte[] rgb = StandInCamera.awaitFrame(DvtCameraBridge::getLatestPreviewRGB24);
    assertEquals(640 * 480 * 3, rgb.length);
    // The red matches ShadowCamApi.toRgb on StandInCamera's default y=81, u=90, v=240: R = (298·65
    // + 409·112 + 128) >> 8 = 255, while G and B fall below 0 and clamp to 0.
    assertArrayEquals(new byte[] {(byte) 255, 0, 0}, new byte[] {rgb[0], rgb[1], rgb[2]});
    assertArrayEquals(new byte[] {(byte) 255, 0, 0},
        Arrays.copyOfRange(rgb, rgb.length - 3, rgb.length));
    assertEquals(640, DvtCameraBridge.getLatestWidth());
    assertEquals(480, DvtCameraBridge.getLatestHeight());
    assertEquals(FrameParam.FMT_YUYV, DvtCameraBridge.getCurrentFormat());

    byte[] jpeg = DvtCameraBridge.captureCurrentImageJpeg(90);
    // FF D8 is the JPEG start-of-image marker.
    assertEquals((byte) 0xFF, jpeg[0]);
    assertEquals((byte) 0xD8, jpeg[1]);
    Bitmap picture = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    assertEquals(640, picture.getWidth());
    assertEquals(480, picture.getHeight());
    int pixel = picture.getPixel(320, 240);
    assertTrue(Integer.toHexString(pixel),
        Color.red(pixel) > 200 && Color.green(pixel) < 50 && Color.blue(pixel) < 50);

    DvtCameraBridge.stop();
    // After stop, all three getters give empty arrays rather than the last frame.
    assertEquals(0, DvtCameraBridge.getLatestPreviewBytes().length);
    assertEquals(0, DvtCameraBridge.getLatestPreviewRGB24().length);
    assertEquals(0, DvtCameraBridge.captureCurrentImageJpeg(90).length);
  }

  @Test
  public void mjpgFramesComeAsTheCameraSentThem() throws Exception {
    assertEquals(0, DvtCameraBridge.start("/dev/video0", 320, 240, FrameParam.FMT_MJPG, 30));
    byte[] raw = StandInCamera.awaitFrame(DvtCameraBridge::getLatestPreviewBytes);
    assertEquals((byte) 0xFF, raw[0]);
    assertEquals((byte) 0xD8, raw[1]);
    assertArrayEquals(raw, DvtCameraBridge.captureCurrentImageJpeg(90));
    // No RGB24 frame is made from MJPG data, so that getter stays empty.
    assertEquals(0, DvtCameraBridge.getLatestPreviewRGB24().length);
  }

  @Test
  public void startErrorCodes() {
    // ShadowCamApi opens only /dev/video0 and accepts only the MJPG or YUYV format. The bridge is
    // expected to report these failures as -2 and -3.
    assertEquals(-2, DvtCameraBridge.start("/dev/video9", 640, 480, FrameParam.FMT_YUYV, 30));
    assertEquals(-3, DvtCameraBridge.start("", 640, 480, FrameParam.FMT_H264, 30));
    DvtCameraBridge.uninit();
    // after uninit, start initialises the SDK again
    assertEquals(0, DvtCameraBridge.start("", 640, 480, FrameParam.FMT_YUYV, 30));
  }
}
