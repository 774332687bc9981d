/*
 * Describes one frame size a camera supports: width, height, a default frame rate, and the
 * supported frame rates as a list plus a separate count. Plain getters and setters move the
 * values, and nothing here keeps nFpsCount equal to the list's size. getFpsList returns the stored
 * list itself, so changes made to it show in this object.
 */
package com.calvedex.dvtcamerasdk;

import java.util.ArrayList;

/**
 * 帧能力描述
 */
public class FrameInfo {
    // 宽
    private int nWidth;
    // 高
    private int nHeight;
    // 默认帧率
    private int nDefFps;
    // 帧率数量
    private int nFpsCount;
    // 帧率列表
    private ArrayList<Integer> FpsList;

    public int getnWidth() {
        return nWidth;
    }

    public void setnWidth(int nWidth) {
        this.nWidth = nWidth;
    }

    public int getnHeight() {
        return nHeight;
    }

    public void setnHeight(int nHeight) {
        this.nHeight = nHeight;
    }

    public int getnDefFps() {
        return nDefFps;
    }

    public void setnDefFps(int nDefFps) {
        this.nDefFps = nDefFps;
    }

    public int getnFpsCount() {
        return nFpsCount;
    }

    public void setnFpsCount(int nFpsCount) {
        this.nFpsCount = nFpsCount;
    }

    public ArrayList<Integer> getFpsList() {
        return FpsList;
    }

    public void setFpsList(ArrayList<Integer> fpsList) {
        FpsList = fpsList;
    }

    @Override
    public String toString() {
        return "FrameInfo{" +
                "nWidth=" + nWidth +
                ", nHeight=" + nHeight +
                ", nDefFps=" + nDefFps +
                ", nFpsCount=" + nFpsCount +
                ", FpsList=" + FpsList +
                '}';
    }
}
