package com.calvedex.dvtcamerasdk;

/**
 * 相机操作
 */
public class CamApi {
    static {
        // The library loads once, when the class loads. If it is missing, the error is swallowed
        // and each native method then throws UnsatisfiedLinkError on its first call.
        try {
            // The bridge wraps most calls in catch Throwable, so listDeviceIds returns an empty
            // array and start returns an error code instead of crashing. DVTCamInit, DVTCamUnInit
            // and the YUYV conversion call are the exceptions: init and uninit do not catch, and a
            // failed conversion is only logged.
            System.loadLibrary("dvtcamerasdk");
        } catch (UnsatisfiedLinkError e) {
            // ignore
        }
    }

    /**
     * 初始化相机API
     *
     * @return ret == 0 --- 初始化成功.   ret != 0 --- 初始化失败
     */
    public static native int DVTCamInit();

    /**
     * 去初始化相机API
     */
    public static native void DVTCamUnInit();

    /**
     * 相机个数
     *
     * @return 相机个数
     */
    public static native int DVTCamGetCount();

    /**
     * 相机信息
     *
     * @param idx 相机索引
     * @return 相机信息
     */
    public static native CamInfo DVTCamGetCamInfo(int idx);

    /**
     * 打开相机--返回相机句柄
     *
     * @param strDev 相机ID
     * @return （相机句柄）句柄>0：success; 句柄<=0：failed
     */
    public static native long DVTCamOpen(String strDev);

    /**
     * 关闭相机
     *
     * @param HCHandle 相机句柄
     */
    public static native int DVTCamClose(long HCHandle);

    /**
     * YUYV转换RGB24(必须在SetVideoFormat和setFrameReceiveCallback成功后调用)
     *
     * @param HCHandle 相机句柄
     * @param indata   输入数据
     * @param outdata  输出数据
     * @param width  宽
     * @param height 高
     */
    public static native int DVTCamYUYVToRGB24(long HCHandle, byte[] indata, byte[] outdata,
                                               int width, int height);

    /**
     * 获取帧参数(成功SetVideoFormat后调用)
     *
     * */
    public static native FrameParam[] DVTCamGetFrameParameters(long HCHandle);

    /**
     * 设置帧接收回调接口
     *
     * @param HCHandle 相机句柄
     * @param callBack 帧数据回调接口
     */
    public static native int DVTCamSetFrameReceiveCallback(long HCHandle, CapFrameCallBack callBack);

    /**
     * 视频预览---预览参数
     *
     * @param HCHandle    句柄
     * @param nDataType   数据格式（1-MJPG/2-YUYV）
     * @param nDataWidth  宽
     * @param nDataHeight 高
     * @param nFrameRate  帧率
     * @return 0 ---- 成功     非0 --- 失败
     */
    public static native int DVTCamSetVideoFormat(long HCHandle, int nDataType, int nDataWidth,
                                                  int nDataHeight, int nFrameRate);

    /**
     * 开启预览接口
     *
     * @param HCHandle 相机句柄
     * @return 0 ---- 成功     非0 --- 失败
     */
    public static native int DVTCamStartVideo(long HCHandle);

    /**
     * 停止预览接口
     *
     * @param HCHandle 相机句柄
     */
    public static native int DVTCamStopVideo(long HCHandle);

    /**
     * 获取属性参数
     *
     * @param HCHandle     句柄
     * @param V4L2_PROP_ID 属性ID
     * @return 属性参数
     */
    public static native PropertyParam DVTCamPropGet(long HCHandle, int V4L2_PROP_ID);

    /**
     * 设置属性参数
     *
     * @param HCHandle     句柄
     * @param V4L2_PROP_ID 属性ID
     * @param value        要设置的值
     */
    public static native int DVTCamPropSet(long HCHandle, int V4L2_PROP_ID, int value);

    /**
     * （手动曝光）---获取当前曝光和增益值
     *
     * @param HCHandle 句柄
     * @return 曝光数据
     */
    public static native ExposureData EPExtGetManualCurrent(long HCHandle);

    /**
     * （手动曝光）---获取曝光时间范围
     *
     * @param HCHandle 句柄
     * @return 曝光数据
     */
    public static native ExposureData EPExtGetManualExposureRange(long HCHandle);

    /**
     * （手动曝光）---获取增益范围
     *
     * @param HCHandle 句柄
     * @return 曝光数据
     */
    public static native ExposureData EPExtGetManualGainRange(long HCHandle);

    /**
     * （手动曝光）模式
     *
     * @param HCHandle 句柄
     */
    public static native int EPExtSetManualExposureModel(long HCHandle);

    /**
     * （手动曝光）设置曝光时间
     *
     * @param HCHandle     句柄
     * @param Exposurevalu 曝光值
     */
    public static native int EPExtSetManualExposure(long HCHandle, int Exposurevalu);

    /**
     * （自动曝光）---获取曝光时间范围
     *
     * @param HCHandle 句柄
     * @return 曝光数据
     */
    public static native ExposureData EPExtGetAutoExposureRange(long HCHandle);

    /**
     * （自动曝光）模式
     *
     * @param HCHandle 句柄
     */
    public static native int EPExtSetAutoExposureModel(long HCHandle);

    /**
     * （自动曝光）设置最大曝光时间限制
     *
     * @param HCHandle 句柄
     * @param maxValue 最大曝光值
     */
    public static native int EPExtSetAutoExposureMax(long HCHandle, int maxValue);

    /**
     * （自动曝光）取消自动曝光最大设置
     *
     * @param HCHandle 句柄
     */
    public static native int EPExtCancelAutoExposureMax(long HCHandle);

    /**
     * （手动曝光）保存参数
     *
     * @param HCHandle 句柄
     */
    public static native int EPExtSaveManualParam(long HCHandle);

    /**
     * （手动增益）设置
     *
     * @param HCHandle 句柄
     * @param Gainvalu 增益值
     */
    public static native int EPExtSetManualGain(long HCHandle, int Gainvalu);
}
