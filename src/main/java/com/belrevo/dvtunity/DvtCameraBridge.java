/*
 * Wraps the native camera SDK as a static, single-camera bridge: init adjusts device permissions
 * and initialises the SDK, start opens a device, sets its format, registers CALLBACK and starts
 * video, and stop tears all of that down. CALLBACK runs on each delivered frame, keeping a copy of
 * the raw bytes and, for YUYV, an RGB24 conversion in volatile fields. Callers pull copies of
 * those buffers, or a JPEG built from them, through the getters, which return an empty array when
 * no frame is cached. All state is static, so one camera is open at a time and start closes any
 * earlier one first.
 */
package com.belrevo.dvtunity;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.calvedex.dvtcamerasdk.CamApi;
import com.calvedex.dvtcamerasdk.CamInfo;
import com.calvedex.dvtcamerasdk.CapFrameCallBack;
import com.calvedex.dvtcamerasdk.FrameParam;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 相机桥接（基于 dvtcamerasdk）
 *
 *  - 打开相机 + 设置格式 + 注册帧回调 + 启动预览
 *  - 缓存最新一帧的原始数据 / 转好的 RGB24，按需编码为 JPEG，供调用方拉取
 */
public final class DvtCameraBridge {

    private static final String TAG = "DvtCameraBridge";

    /**
     * Set only after DVTCamInit returns 0, so a failed init is tried again by the next init or
     * start call; uninit clears it.
     */
    private static final AtomicBoolean inited   = new AtomicBoolean(false);
    /** 是否正在 streaming，防止重复 StopVideo */
    private static final AtomicBoolean streaming = new AtomicBoolean(false);
    /**
     * Handle from DVTCamOpen; 0 means no camera is open, and each failure path in start resets it
     * to 0 before returning.
     */
    private static long openedHandle = 0L;
    // 最新一帧缓存
    private static volatile byte[]    latestRaw   = null;   // 原始数据（MJPG/YUYV/H264）
    private static volatile byte[]    latestRGB   = null;
    /**
     * Length of the last frame; the getters treat 0, or a null latestRaw, as nothing cached.
     */
    private static volatile int       latestSize  = 0;
    /**
     * MJPG by default. start sets it before registering the callback, which reads it on each frame.
     */
    private static int currentFmt= FrameParam.FMT_MJPG;

    // 记录最近一次预览尺寸
    private static int currentW = 0;
    /**
     * start sets these to the requested size, then each frame overwrites them with the size the
     * camera delivered, which rgb24ToJpeg uses to rebuild the image.
     */
    private static int currentH = 0;

    /// 帧回调
    private static final CapFrameCallBack CALLBACK =
            new CapFrameCallBack() {
                @Override
                public void onNativeVideoData(long handle,
                                              byte[] frameData,
                                              int    frameSize,
                                              int    width,
                                              int    height) {
                    currentW = width;
                    currentH = height;

                    // Each frame gets a new buffer of its size, shown only once filled, so a caller
                    // copying the previous one never sees it change.
                    byte[] raw = new byte[frameSize];
                    System.arraycopy(frameData, 0, raw, 0, frameSize);
                    latestRaw = raw;
                    latestSize = frameSize;

                    // Only YUYV frames are converted, at three bytes per pixel: a 640x480 frame
                    // needs 640*480*3 = 921600 RGB bytes.
                    if (currentFmt == FrameParam.FMT_YUYV) {
                        int need = width * height * 3;
                        byte[] rgb = new byte[need];
                        try {
                            // CamApi requires SetVideoFormat and the frame callback to have
                            // succeeded before this call; start ensures both before StartVideo. On
                            // failure the error is logged and latestRGB keeps the previous frame.
                            CamApi.DVTCamYUYVToRGB24(openedHandle, frameData, rgb, width, height);
                            latestRGB = rgb;
                        } catch (Throwable th) {
                            Log.e(TAG, "YUYV->RGB24 convert failed", th);
                        }
                    } else {
                        // With no RGB buffer for MJPG or H264 frames, getLatestPreviewRGB24
                        // returns an empty array.
                        latestRGB = null;  // 其他格式不转 RGB
                    }
                }
            };

    // Lifecycle
    public static int init(Context appCtx) {
        // Calls after a successful init return 0 without running su again. The Context argument is
        // not read, which is why start can pass null.
        if (inited.get()) return 0;
        // Runs before DVTCamInit, so the chown and chmod on /dev/video* have finished before the
        // SDK initialises.
        runRootCommand();
        int ret = CamApi.DVTCamInit();
        if (ret == 0) inited.set(true);
        return ret;
    }

    public static void uninit() {
        // stop runs first so the stream is stopped and the handle closed while the SDK is still
        // initialised.
        stop();
        CamApi.DVTCamUnInit();
        inited.set(false);
    }

    // Camera ops

    public static String[] listDeviceIds() {
        int cnt = 0;
        // If the count call throws, cnt stays 0 and an empty array is returned instead of an
        // exception.
        try { cnt = CamApi.DVTCamGetCount(); } catch (Throwable ignored) {}
        List<String> out = new ArrayList<>(cnt);
        for (int i = 0; i < cnt; i++) {
            try {
                CamInfo info = CamApi.DVTCamGetCamInfo(i);
                if (info != null) {
                    String id = info.getsDevID();
                    // Entries with no ID are skipped, so a position in the returned array need not
                    // match the SDK index passed to DVTCamGetCamInfo.
                    if (id != null && !id.isEmpty()) out.add(id);
                }
            } catch (Throwable ignored) {}
        }
        return out.toArray(new String[0]);
    }

    // 打开摄像头、设置视频格式，启动预览

    public static int start(String deviceId, int width, int height, int fmtMode, int fps) {
        if (!inited.get()) {
            // start initialises on demand; a non-zero init code is returned to the caller
            // unchanged.
            int r = init(null);
            if (r != 0) return r;
        }
        // Only one handle is kept, so any open camera is stopped and closed before another is
        // opened.
        if (openedHandle != 0L) stop();
        // A null or empty ID picks the first listed camera; -1 means none was found.
        if (deviceId == null || deviceId.isEmpty()) {
            String[] ids = listDeviceIds();
            if (ids == null || ids.length == 0) return -1;
            deviceId = ids[0];
        }
        try {
            openedHandle = CamApi.DVTCamOpen(deviceId);
        } catch (Throwable t) {
            openedHandle = 0L;
        }
        // The SDK reports failure as a handle <= 0, and an exception counts the same; both end in
        // -2.
        if (openedHandle <= 0L) {
            openedHandle = 0L;
            return -2;
        }

        currentFmt= fmtMode;
        currentW  = width;
        currentH  = height;

        // 设置视频格式
        int rSet = -1;
        try {
            rSet = CamApi.DVTCamSetVideoFormat(openedHandle, fmtMode, width, height, fps);
        } catch (Throwable ignored) {}
        // Failure codes: -2 open failed, -3 format or callback rejected, -4 StartVideo failed;
        // each of these paths closes the handle first so no device is left open.
        if (rSet != 0) {
            try { CamApi.DVTCamClose(openedHandle); } catch (Throwable ignored) {}
            openedHandle = 0L;
            return -3;
        }

        // 注册帧回调
        try {
            CamApi.DVTCamSetFrameReceiveCallback(openedHandle, CALLBACK);
        } catch (Throwable t) {
            try { CamApi.DVTCamClose(openedHandle); } catch (Throwable ignored) {}
            openedHandle = 0L;
            return -3;
        }

        // 启动预览
        int rStart = -1;
        try {
            rStart = CamApi.DVTCamStartVideo(openedHandle);
        } catch (Throwable ignored) {}
        if (rStart != 0) {
            try { CamApi.DVTCamClose(openedHandle); } catch (Throwable ignored) {}
            openedHandle = 0L;
            return -4;
        }
        // Marked only after StartVideo succeeds, so stop calls StopVideo only for a stream that
        // actually started.
        streaming.set(true);
        return 0;
    }

    // StopVideo → Close

    public static int stop() {
        int code = 0;
        try {
            // StopVideo is skipped when nothing is streaming, so calling stop twice, or after a
            // failed start, only closes a handle if one is open, and code stays 0.
            if (streaming.get() && openedHandle != 0L) {
                code = CamApi.DVTCamStopVideo(openedHandle);
                streaming.set(false);
            }
        } catch (Throwable ignored) {}

        try {
            if (openedHandle != 0L) {
                CamApi.DVTCamClose(openedHandle);
                openedHandle = 0L;
            }
        } catch (Throwable ignored) {}

        // Clearing the cache makes every getter return an empty array until the next frame
        // arrives.
        latestRaw   = null;
        latestRGB   = null;
        latestSize  = 0;
        return code;
    }


    /**
     * These keep their last values after stop, since stop does not reset them.
     */
    public static int getLatestWidth()  { return currentW; }
    public static int getLatestHeight() { return currentH; }
    public static int getCurrentFormat(){ return currentFmt; }

    /**
     * 取最新一帧的原始字节（MJPG / YUYV / H264）。依赖 getCurrentFormat() 判断格式。
     */
    public static byte[] getLatestPreviewBytes() {
        byte[] src = latestRaw;
        // Returns an empty array, never null, when no frame is cached; otherwise a fresh copy the
        // caller may keep or modify.
        if (src == null || latestSize <= 0) return new byte[0];
        byte[] out = new byte[src.length];
        System.arraycopy(src, 0, out, 0, src.length);
        return out;
    }

    /**
     * 取转换成 RGB24 的预览帧（仅 YUYV 帧才会有）。
     */
    public static byte[] getLatestPreviewRGB24() {
        // Copies the whole buffer, which holds exactly the last converted frame.
        byte[] src = latestRGB;
        if (src == null) return new byte[0];
        byte[] out = new byte[src.length];
        System.arraycopy(src, 0, out, 0, src.length);
        return out;
    }

    /**
     * 拍照：把最新缓存帧编码 / 转换为 JPEG bytes（其他格式直接返回原始数据）。
     */
    public static byte[] captureCurrentImageJpeg(int quality) {
        byte[] raw = latestRaw;
        if (raw == null || latestSize <= 0) return new byte[0];
        try {
            // MJPG frames are already JPEG data, so they are copied as they are and quality is not
            // used.
            if (currentFmt == FrameParam.FMT_MJPG) {
                byte[] out = new byte[raw.length];
                System.arraycopy(raw, 0, out, 0, raw.length);
                return out;
            } else if (currentFmt == FrameParam.FMT_YUYV && latestRGB != null) {
                // A quality of 0 or below falls back to 90.
                return rgb24ToJpeg(latestRGB, currentW, currentH, quality <= 0 ? 90 : quality);
            } else {

                // H264 frames, and YUYV frames with no converted buffer, come back raw, so the
                // result is not JPEG in every case.
                byte[] out = new byte[raw.length];
                System.arraycopy(raw, 0, out, 0, raw.length);
                return out;
            }
        } catch (Throwable t) {
            Log.e(TAG, "captureCurrentImageJpeg failed", t);
            return new byte[0];
        }
    }

    // Internal helpers

    private static void runRootCommand() {
        try {
            // A failure here, such as su being unavailable, is only logged, so init still goes on
            // to DVTCamInit.
            Process process = Runtime.getRuntime().exec("su", null,null);
            DataOutputStream os = new DataOutputStream(process.getOutputStream());

            // Gives the app's own user read and write access to the video device nodes so the app
            // process can open them. Their group keeps its access; other apps get none.
            os.writeBytes("chown " + android.os.Process.myUid() + " /dev/video*\n");
            os.writeBytes("chmod 660 /dev/video*\n");
            os.writeBytes("exit\n");
            os.flush();
            os.close();

            // Waits for the shell to exit so the permission change is finished before this method
            // returns.
            process.waitFor();
            Log.i(TAG, "runRootCommand: su chmod done");
        } catch (Exception e) {
            Log.w(TAG, "runRootCommand failed (device not rooted?)");
        }
    }

    private static byte[] rgb24ToJpeg(byte[] rgb, int width, int height, int quality) {
        // Expects at least width*height*3 bytes packed as R, G, B per pixel; pixel p reads bytes
        // 3p to 3p+2.
        int[] pixels = new int[width * height];
        int r, g, b;
        for (int i = 0, p = 0; p < pixels.length; p++, i += 3) {
            r = rgb[i]   & 0xFF;
            g = rgb[i+1] & 0xFF;
            b = rgb[i+2] & 0xFF;
            // Packs into opaque ARGB: R=0x12, G=0x34, B=0x56 gives 0xFF123456.
            pixels[p] = 0xFF000000 | (r << 16) | (g << 8) | b;
        }
        Bitmap bmp = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // quality goes straight to Bitmap.compress, which takes 0 to 100.
        bmp.compress(Bitmap.CompressFormat.JPEG, quality, bos);
        return bos.toByteArray();
    }
}
