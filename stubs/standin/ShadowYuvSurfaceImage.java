package standin;

import android.media.Image;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowImageReader;

/**
 * Stand-in for the camera's image data: an ImageReader image has three YUV_420_888 planes of
 * StandInCamera's colour, Y at full size, U and V at half size, pixel stride 1.
 */
@Implements(className = "android.media.ImageReader$SurfaceImage")
public class ShadowYuvSurfaceImage extends ShadowImageReader.ShadowSurfaceImage {

  @Implementation
  protected Image.Plane[] getPlanes() {
    int width = getWidth();
    int height = getHeight();
    return new Image.Plane[] {
      plane(width, height, StandInCamera.y),
      plane(width / 2, height / 2, StandInCamera.u),
      plane(width / 2, height / 2, StandInCamera.v)
    };
  }

  private static Image.Plane plane(int width, int height, int value) {
    byte[] samples = new byte[width * height];
    Arrays.fill(samples, (byte) value);
    return new Image.Plane() {
      @Override public int getRowStride() {
        return width;
      }

      @Override public int getPixelStride() {
        return 1;
      }

      @Override public ByteBuffer getBuffer() {
        return ByteBuffer.wrap(samples);
      }
    };
  }
}
