package standin;

import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInstaller;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPackageInstaller;

/**
 * Stand-in for Android's package installer session: keeps the bytes written to the session and
 * answers commit as the platform does, with a status worked out from those bytes (an APK is a zip).
 */
@Implements(PackageInstaller.Session.class)
public class ShadowInstallerSession extends ShadowPackageInstaller.ShadowSession {
  private final ByteArrayOutputStream written = new ByteArrayOutputStream();

  @Implementation
  @Override
  protected OutputStream openWrite(String name, long offsetBytes, long lengthBytes)
      throws IOException {
    return new FilterOutputStream(super.openWrite(name, offsetBytes, lengthBytes)) {
      @Override public void write(int b) {
        written.write(b);
      }

      @Override public void write(byte[] b, int off, int len) {
        written.write(b, off, len);
      }
    };
  }

  @Implementation
  @Override
  protected void commit(IntentSender statusReceiver) {
    byte[] apk = written.toByteArray();
    boolean zip = apk.length >= 4 && apk[0] == 'P' && apk[1] == 'K' && apk[2] == 3 && apk[3] == 4;
    Intent result = new Intent()
        .putExtra(PackageInstaller.EXTRA_STATUS,
            zip ? PackageInstaller.STATUS_SUCCESS : PackageInstaller.STATUS_FAILURE_INVALID)
        .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE,
            zip ? "INSTALL_SUCCEEDED" : "INSTALL_PARSE_FAILED_NOT_APK: not a zip archive");
    try {
      statusReceiver.sendIntent(RuntimeEnvironment.getApplication(), 0, result, null, null);
    } catch (IntentSender.SendIntentException e) {
      throw new RuntimeException(e);
    }
  }

  /** What the installer wrote to this session. */
  public byte[] getWrittenBytes() {
    return written.toByteArray();
  }
}
