/*
 * Runs one Camera2 preview stream into a YUV ImageReader and keeps the most recent frame as RGBA
 * bytes for callers to poll. initialize stores the application Context that startCamera needs.
 * startCamera picks an output size, starts a handler thread and opens the camera asynchronously,
 * so it returns before the device is open. When the device opens, createSession sets a repeating
 * preview request, and each frame arriving on the handler thread is converted and swapped into a
 * shared atomic reference that getLatestFrameRGBA and captureRGBA read. All state is static, so
 * there is one camera at a time, shared by all callers, and stopCamera tears it down.
 */
package com.belrevo.camerasdk;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Size;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

public class CameraSdk {
    private static final String TAG = "CameraSdk";

    // Camera id (currently unused)
    private static String cameraId;
    /**
     * Set only in onOpened and cleared by disconnect, error and stopCamera; while it is non-null,
     * startCamera refuses to start again.
     */
    private static CameraDevice cameraDevice;
    private static CameraCaptureSession captureSession;

    // Off-UI thread
    private static HandlerThread camThread;
    /**
     * Handler on camThread; the preview listener, device state callbacks, session callbacks and
     * the repeating request all run on it.
     */
    private static Handler camHandler;

    // Preview reader for live frames
    private static ImageReader previewReader;

    // App context set via initialize(context)
    private static Context appCtx;

    // Latest preview frame size and its RGBA data (ImageReader gives YUV; converted here)
    private static int previewWidth = 0;
    /**
     * Set from the chosen preview size in startCamera and not reset by stopCamera, so they keep
     * the last run's size after a stop.
     */
    private static int previewHeight = 0;
    /**
     * Replaced whole by the listener thread and read by callers on any thread; stays null until
     * the first frame and keeps the last frame after stopCamera.
     */
    private static final AtomicReference<byte[]> latestRGBA = new AtomicReference<>(null);

    // Call before startCamera()
    public static void initialize(Context context) {
        // A null argument leaves appCtx null, which makes startCamera fail with its
        // not-initialized message.
        appCtx = (context != null) ? context.getApplicationContext() : null;
    }

    // Start camera: picks closest size to requested and opens the device
    public static String startCamera(int reqW, int reqH, String camId) {
        if (appCtx == null) {
            return "Context not initialized. Call initialize() first.";
        }
        if (cameraDevice != null) {
            return "Camera already running";
        }
        // Releases what a camera that disconnected or failed left behind.
        stopCamera();

        try {
            CameraManager mgr = (CameraManager) appCtx.getSystemService(Context.CAMERA_SERVICE);
            CameraCharacteristics ch = mgr.getCameraCharacteristics(camId);
            StreamConfigurationMap smap = ch.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
            if (smap == null) {
                return "No valid stream configuration map";
            }
            Size[] yuv = smap.getOutputSizes(ImageFormat.YUV_420_888);
            // chooseSize ranks by area difference, so a 1280x720 request on a camera offering
            // 1920x1080 and 640x480 gets 640x480 (difference 614400 against 1152000).
            Size previewSize = chooseSize(yuv, reqW, reqH);

            previewWidth = previewSize.getWidth();
            previewHeight = previewSize.getHeight();

            camThread = new HandlerThread("CameraSDKThread");
            camThread.start();
            camHandler = new Handler(camThread.getLooper());

            // Three buffers let the listener hold one image while the camera fills others; the
            // reader size fixes the RGBA array at width*height*4 bytes.
            previewReader = ImageReader.newInstance(previewWidth, previewHeight, ImageFormat.YUV_420_888, 3);
            previewReader.setOnImageAvailableListener(reader -> {
                Image image = null;
                try {
                    // acquireLatestImage skips older queued frames, so a slow conversion drops
                    // frames instead of falling behind.
                    image = reader.acquireLatestImage();
                    if (image != null) {
                        byte[] rgba = yuv420ToRgba(image);
                        latestRGBA.set(rgba);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Preview listener error", e);
                } finally {
                    // Closing returns the buffer to the reader; once three images are held
                    // unclosed, no more frames can be acquired.
                    if (image != null) {
                        image.close();
                    }
                }
            }, camHandler);

            // The callbacks below run later on camHandler, and startCamera has already returned
            // "OK" by then, so an open failure shows only in the log.
            mgr.openCamera(camId, new CameraDevice.StateCallback() {
                @Override public void onOpened(CameraDevice cam) {
                    cameraDevice = cam;
                    // The session can only be built once the device exists, which is why it is
                    // created here and not in startCamera.
                    createSession();
                    Log.d(TAG, "Camera opened");
                }
                @Override public void onDisconnected(CameraDevice cam) {
                    try { cam.close(); } catch (Exception ignored) {}
                    cameraDevice = null;
                    Log.e(TAG, "Camera disconnected");
                }
                @Override public void onError(CameraDevice cam, int error) {
                    try { cam.close(); } catch (Exception ignored) {}
                    cameraDevice = null;
                    Log.e(TAG, "Camera error: " + error);
                }
            }, camHandler);

            // "OK" means the open request was sent, not that frames flow; getLatestFrameRGBA
            // returns null, or a previous run's frame, until the first frame converts.
            return "OK";
        } catch (SecurityException e) {
            // Undoes the thread and reader already created above, so a later startCamera starts
            // from empty state.
            stopCamera();
            return "SecurityException: " + e.getMessage();
        } catch (CameraAccessException e) {
            stopCamera();
            return "CameraAccessException: " + e.getMessage();
        } catch (Exception e) {
            stopCamera();
            // Some exceptions carry no message; the class name keeps the returned text
            // informative.
            String msg = e.getMessage();
            if (msg == null) {
                msg = e.getClass().getSimpleName();
            }
            return "Exception: " + msg;
        }
    }

    private static void createSession() {
        try {
            if (cameraDevice == null) {
                return;
            }

            List<Surface> surfaces = new ArrayList<>();
            // The preview reader's surface is the only output, so this session serves preview
            // frames and nothing else.
            surfaces.add(previewReader.getSurface());

            cameraDevice.createCaptureSession(surfaces, new CameraCaptureSession.StateCallback() {
                @Override public void onConfigured(CameraCaptureSession session) {
                    captureSession = session;
                    try {
                        CaptureRequest.Builder reqBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                        reqBuilder.addTarget(previewReader.getSurface());
                        reqBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                        reqBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
                        // Keeps frames flowing into previewReader until the session or device
                        // closes; no capture callback is passed because frames are read from the
                        // reader, not from result metadata.
                        session.setRepeatingRequest(reqBuilder.build(), null, camHandler);
                    } catch (Exception e) {
                        Log.e(TAG, "Set repeating request failed", e);
                    }
                }
                @Override public void onConfigureFailed(CameraCaptureSession session) {
                    Log.e(TAG, "Capture session configuration failed");
                }
            }, camHandler);
        } catch (Exception e) {
            Log.e(TAG, "createSession error", e);
        }
    }

    /**
     * Closes in reverse order of setup: session, device, reader, then in the finally block the
     * thread, so the thread stops even if a close throws. Also runs at the start of startCamera
     * and on its error paths, where some fields may still be null.
     */
    public static void stopCamera() {
        try {
            if (captureSession != null) {
                captureSession.close();
                captureSession = null;
            }
            if (cameraDevice != null) {
                try { cameraDevice.close(); } catch (Exception ignored) {}
                cameraDevice = null;
            }
            if (previewReader != null) {
                previewReader.close();
                previewReader = null;
            }
        } finally {
            if (camThread != null) {
                camThread.quitSafely();
                // join waits for the looper to finish; an interrupt is swallowed and the thread
                // fields are cleared regardless.
                try { camThread.join(); } catch (InterruptedException ignored) {}
                camThread = null;
                camHandler = null;
            }
        }
    }

    // Returns {width, height} of the preview frames, or null if not started
    public static int[] getFrameDimensions() {
        // Zero means no start has reached size selection yet; after a stop the last size is still
        // returned.
        if (previewWidth != 0 && previewHeight != 0) {
            return new int[]{previewWidth, previewHeight};
        }
        return null;
    }

    // Returns the latest preconverted RGBA frame from ImageReader
    public static byte[] getLatestFrameRGBA() {
        // The same array the listener published, not a copy, so writes by the caller are seen by
        // other readers until the next frame replaces it.
        return latestRGBA.get();
    }


    // Returns the latest preview frame converted to RGBA (not JPEG).
    public static byte[] captureRGBA() {
        // Identical to getLatestFrameRGBA: the shared array or null, with no separate still
        // capture.
        return latestRGBA.get();
    }

    // -------------------- Helpers --------------------

    private static Size chooseSize(Size[] sizes, int reqW, int reqH) {
        // With no YUV sizes reported, the requested size is used as is.
        if (sizes == null || sizes.length == 0) {
            return new Size(reqW, reqH);
        }
        // Arrays.asList is a view over the array, so sorting the list also reorders the passed
        // array.
        List<Size> list = Arrays.asList(sizes);
        Collections.sort(list, (a, b) -> {
            // Ranks by absolute difference in pixel count, ignoring aspect ratio; Collections.sort
            // is stable, so of two equal scores the earlier entry wins.
            int da = Math.abs(a.getWidth() * a.getHeight() - reqW * reqH);
            int db = Math.abs(b.getWidth() * b.getHeight() - reqW * reqH);
            return Integer.compare(da, db);
        });
        return list.get(0);
    }

    // Minimal YUV to RGBA conversion (per-pixel; replace with faster native conversion if needed)
    private static byte[] yuv420ToRgba(Image image) {
        int width = image.getWidth();
        int height = image.getHeight();
        Image.Plane[] planes = image.getPlanes();

        ByteBuffer yBuf = planes[0].getBuffer();
        ByteBuffer uBuf = planes[1].getBuffer();
        ByteBuffer vBuf = planes[2].getBuffer();

        int yRowStride = planes[0].getRowStride();
        int yPixStride = planes[0].getPixelStride();
        int uvRowStride = planes[1].getRowStride();
        int uvPixStride = planes[1].getPixelStride();
        int vRowStride = planes[2].getRowStride();
        int vPixStride = planes[2].getPixelStride();

        // Four bytes per pixel in R, G, B, A order with rows packed and no padding, so a 640x480
        // frame gives 1228800 bytes.
        byte[] out = new byte[width * height * 4];

        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                // Chroma is subsampled 2x2, so pixels (0,0), (0,1), (1,0) and (1,1) all share the
                // chroma sample at offset 0.
                int uvOffset = (row / 2) * uvRowStride + (col / 2) * uvPixStride;
                // Masking with 0xFF turns Java's signed byte into 0..255.
                int yVal = (yBuf.get(row * yRowStride + col * yPixStride)) & 0xFF;
                int uVal = (uBuf.get(uvOffset)) & 0xFF;
                int vVal = (vBuf.get(uvOffset)) & 0xFF;

                // YUV to RGB conversion (BT.601)
                int u = uVal - 128;
                int v = vVal - 128;
                // Fixed-point BT.601 limited range: coefficients are scaled by 256, +128 rounds
                // and >>8 divides back. Y=16 with U=V=128 gives 0,0,0; Y=235 gives
                // (298*219+128)>>8 = 255.
                int c = yVal - 16;

                int r = (298 * c + 409 * v + 128) >> 8;
                int g = (298 * c - 100 * u - 208 * v + 128) >> 8;
                int b = (298 * c + 516 * u + 128) >> 8;

                // Saturated colours overshoot: Y=255, U=255 gives b=(298*239+516*127+128)>>8 =
                // 534, clamped to 255.
                if (r < 0) {
                    r = 0;
                } else if (r > 255) {
                    r = 255;
                }
                if (g < 0) {
                    g = 0;
                } else if (g > 255) {
                    g = 255;
                }
                if (b < 0) {
                    b = 0;
                } else if (b > 255) {
                    b = 255;
                }

                // The output index uses the unpadded width, unlike the strided source reads.
                int idx = (row * width + col) * 4;
                out[idx]     = (byte) r;
                out[idx + 1] = (byte) g;
                out[idx + 2] = (byte) b;
                // Alpha is always opaque.
                out[idx + 3] = (byte) 255;
            }
        }
        return out;
    }
}
