/*
 * Checks CameraSdk's Camera2 preview against StandInCamera's camera "0": frames of the requested
 * size come as RGBA, red by default, and a second start while streaming is refused.
 */
package com.belrevo.camerasdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInCamera;

@RunWith(RobolectricTestRunner.class)
public class CameraSdkTest {

  @After
  public void tearDown() {
    // CameraSdk keeps its camera and context across its static calls, so each test ends by
    // stopping the camera and clearing the context.
    CameraSdk.stopCamera();
    CameraSdk.initialize(null);
  }

  @Test
  public void previewGivesRgbaFramesOfTheCamera() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    CameraSdk.initialize(app);
    StandInCamera.plugIn(app);

    assertEquals("OK", CameraSdk.startCamera(640, 480, "0"));
    assertArrayEquals(new int[] {640, 480}, CameraSdk.getFrameDimensions());
    byte[] rgba = StandInCamera.awaitFrame(CameraSdk::getLatestFrameRGBA);
    // 640 × 480 pixels × 4 bytes = 1,228,800.
    assertEquals(640 * 480 * 4, rgba.length);
    assertArrayEquals(new byte[] {(byte) 255, 0, 0, (byte) 255},
        new byte[] {rgba[0], rgba[1], rgba[2], rgba[3]});
    assertEquals(rgba.length, CameraSdk.captureRGBA().length);

    // a frame came, so the camera has opened
    assertEquals("Camera already running", CameraSdk.startCamera(640, 480, "0"));
  }

  @Test
  public void startNeedsAContext() {
    CameraSdk.initialize(null);
    assertEquals("Context not initialized. Call initialize() first.",
        CameraSdk.startCamera(640, 480, "0"));
  }
}
