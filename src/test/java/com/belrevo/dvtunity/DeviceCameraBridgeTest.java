/*
 * Checks DeviceCameraBridge against StandInCamera's camera "0": the description it builds from the
 * camera's characteristics, the choice of preview size, RGBA frames and an error for an unknown
 * id. Each test plugs the camera in and initialises the bridge first, and stops the camera after.
 */
package com.belrevo.dvtunity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Application;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInCamera;

@RunWith(RobolectricTestRunner.class)
public class DeviceCameraBridgeTest {

  @Before
  public void setUp() {
    Application app = RuntimeEnvironment.getApplication();
    StandInCamera.plugIn(app);
    assertEquals("OK", DeviceCameraBridge.initialize(app));
  }

  @After
  public void tearDown() {
    DeviceCameraBridge.stopCamera();
  }

  @Test
  public void listsTheCameras() {
    assertEquals(1, DeviceCameraBridge.getCameraCount());
    // Each part comes from StandInCamera.plugIn: the back lens, sensor orientation 90, FULL level,
    // the three fps ranges and the two YUV and two JPEG sizes.
    assertArrayEquals(new String[] {"id=0; facing=BACK; orientation=90; hwLevel=FULL;"
            + " fps=[15-15,7-30,30-30]; yuv=[1280x720,640x480]; jpeg=[1280x720,640x480]"},
        DeviceCameraBridge.getAllCameraInfo());
  }

  @Test
  public void previewPicksTheClosestSizeAndGivesRgba() throws Exception {
    // 1200x700 is nearer 1280x720 (80 and 20 off) than 640x480 (560 and 220 off), and the test
    // expects the bridge to choose it.
    assertEquals("OK", DeviceCameraBridge.startCamera(1200, 700, "0"));
    assertEquals(1280, DeviceCameraBridge.getPreviewWidth());
    assertEquals(720, DeviceCameraBridge.getPreviewHeight());
    byte[] rgba = StandInCamera.awaitFrame(DeviceCameraBridge::getLatestPreviewRGBA);
    assertEquals(1280 * 720 * 4, rgba.length);
    assertArrayEquals(new byte[] {(byte) 255, 0, 0, (byte) 255},
        new byte[] {rgba[0], rgba[1], rgba[2], rgba[3]});
    assertEquals(rgba.length, DeviceCameraBridge.captureRGBA().length);

    DeviceCameraBridge.stopCamera();
    assertEquals(0, DeviceCameraBridge.getLatestPreviewRGBA().length);
  }

  @Test
  public void unknownCameraIsAnError() {
    assertNotEquals("OK", DeviceCameraBridge.startCamera(640, 480, "7", 15));
  }
}
