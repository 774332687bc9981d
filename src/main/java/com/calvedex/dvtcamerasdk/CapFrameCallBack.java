package com.calvedex.dvtcamerasdk;

/**
 * 帧数据回调接口
 */
public interface CapFrameCallBack {
    /**
     * 帧数据回调接口
     *
     * @param handle      相机句柄
     * @param frameData   帧数据
     * @param frameSize   帧数据大小
     * @param width       帧宽
     * @param height      帧高
     */
    void onNativeVideoData(long handle, byte[] frameData, int frameSize, int width, int height);
}
