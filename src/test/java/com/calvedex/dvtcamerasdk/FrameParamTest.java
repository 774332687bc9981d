/*
 * Checks that FrameParam's format names and codes map back and forth. An unknown code gives
 * "unkown", and the name lookup is case-sensitive, so "yuyv" gives FMT_UNKOWN.
 */
package com.calvedex.dvtcamerasdk;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FrameParamTest {

  @Test
  public void formatNamesMapBothWays() {
    for (int fmt : new int[] {FrameParam.FMT_MJPG, FrameParam.FMT_YUYV, FrameParam.FMT_H264}) {
      assertEquals(fmt, FrameParam.getFmtTypeInt(FrameParam.getFmtTypeStr(fmt)));
    }
    assertEquals("YUYV", FrameParam.getFmtTypeStr(2));
    assertEquals("unkown", FrameParam.getFmtTypeStr(7));
    assertEquals(FrameParam.FMT_UNKOWN, FrameParam.getFmtTypeInt("yuyv"));
  }
}
