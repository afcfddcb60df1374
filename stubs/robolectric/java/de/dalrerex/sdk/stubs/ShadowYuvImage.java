// Stands in for YuvImage's native JPEG encoder, which Robolectric lacks: compressToJpeg encodes NV21 with javax.imageio.
package de.dalrerex.sdk.stubs;

import android.graphics.Rect;
import android.graphics.YuvImage;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import javax.imageio.ImageIO;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Encodes the image as JPEG through javax.imageio, reading it as NV21 whatever its format; quality
 * is ignored, and unlike YuvImage no IllegalArgumentException is thrown for a quality outside 0 to
 * 100 or a rectangle outside the image.
 */
@Implements(YuvImage.class)
public class ShadowYuvImage {
  @RealObject YuvImage real;

  @Implementation
  protected boolean compressToJpeg(Rect r, int quality, OutputStream out) {
    byte[] d = real.getYuvData();
    int w = real.getWidth(), h = real.getHeight();
    BufferedImage img = new BufferedImage(r.width(), r.height(), BufferedImage.TYPE_INT_RGB);
    for (int y = r.top; y < r.bottom; y++) {
      for (int x = r.left; x < r.right; x++) {
        int c = w * h + y / 2 * w + x / 2 * 2; // NV21: V then U for each 2 x 2 block
        float l = d[y * w + x] & 255, v = at(d, c) - 128, u = at(d, c + 1) - 128;
        img.setRGB(x - r.left, y - r.top, rgb(l + 1.402f * v) << 16 | rgb(l - 0.344f * u - 0.714f * v) << 8 | rgb(l + 1.772f * u));
      }
    }
    try {
      return ImageIO.write(img, "jpg", out);
    } catch (IOException e) {
      return false;
    }
  }

  static int at(byte[] d, int i) {
    return i < d.length ? d[i] & 255 : 128;
  }

  static int rgb(float f) {
    return Math.max(0, Math.min(255, Math.round(f)));
  }
}
