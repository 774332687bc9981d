/*
 * Groups the frame sizes a camera offers for one pixel format, using the format codes also passed
 * to CamApi.DVTCamSetVideoFormat and checked by DvtCameraBridge: 1 MJPG, 2 YUYV, 3 H264, and 0 for
 * unknown. getFmtTypeStr and getFmtTypeInt map codes to names and back, and both send anything
 * else to the unknown value. Objects of this type come from CamApi.DVTCamGetFrameParameters, each
 * holding one fmtType and its list of FrameInfo.
 */
package com.calvedex.dvtcamerasdk;

import java.util.ArrayList;

public class FrameParam {
    // MJPEG
    public static final int FMT_MJPG = 1;
    // YUYV
    public static final int FMT_YUYV = 2;
    // h264
    public static final int FMT_H264 = 3;
    // 未知
    public static final int FMT_UNKOWN = 0;

    // 帧类型
    private int fmtType;
    // 帧数组
    private ArrayList<FrameInfo> frameList;

    public int getFmtType() {
        return fmtType;
    }

    public void setFmtType(int fmtType) {
        this.fmtType = fmtType;
    }

    public ArrayList<FrameInfo> getFrameList() {
        return frameList;
    }

    public void setFrameList(ArrayList<FrameInfo> frameList) {
        this.frameList = frameList;
    }


    /**
     * int转字符
     */
    public static String getFmtTypeStr(int fmtType) {
        if (fmtType == FMT_MJPG) {
            return "MJPG";
        } else if (fmtType == FMT_YUYV) {
            return "YUYV";
        } else if (fmtType == FMT_H264) {
            return "H264";
        } else {
            return "unkown";
        }
    }

    /**
     * 字符转int
     */
    public static int getFmtTypeInt(String fmtType) {
        // Matching is exact and case-sensitive, so "mjpg" gives FMT_UNKOWN; a null argument throws
        // NullPointerException because equals is called on it.
        if (fmtType.equals("MJPG")) {
            return FMT_MJPG;
        } else if (fmtType.equals("YUYV")) {
            return FMT_YUYV;
        } else if (fmtType.equals("H264")) {
            return FMT_H264;
        } else {
            return FMT_UNKOWN;
        }
    }


    @Override
    public String toString() {
        return "FrameParam{" +
                "fmtType=" + fmtType +
                ", frameList=" + frameList +
                '}';
    }
}
