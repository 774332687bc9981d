package standin;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.impl.CameraCaptureSessionImpl;
import android.os.Handler;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;

/**
 * Stand-in for the camera's streaming: a repeating request puts a frame on each of its target
 * surfaces (an ImageReader's surface then hands it to the reader's listener).
 */
@Implements(CameraCaptureSessionImpl.class)
public class ShadowStreamingCaptureSession extends ShadowCameraCaptureSessionImpl {

  @Implementation
  @Override
  protected int setRepeatingRequest(CaptureRequest request,
      CameraCaptureSession.CaptureCallback listener, Handler handler)
      throws CameraAccessException {
    for (Surface surface : request.getTargets()) {
      surface.unlockCanvasAndPost(surface.lockCanvas(null));
    }
    return super.setRepeatingRequest(request, listener, handler);
  }
}
