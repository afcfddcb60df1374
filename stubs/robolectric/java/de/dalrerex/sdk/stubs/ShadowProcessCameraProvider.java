// Stands in for the device camera, which CameraX cannot find under Robolectric: bindToLifecycle returns a stand-in
// Camera and keeps the screen's analyzer, and frame() hands that analyzer frames as the camera would.
package de.dalrerex.sdk.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Rect;
import android.media.Image;
import android.os.Looper;
import androidx.camera.core.*;
import androidx.camera.core.impl.TagBundle;
import androidx.camera.core.impl.utils.futures.Futures;
import androidx.camera.core.internal.ImmutableZoomState;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import com.google.zxing.common.BitMatrix;
import java.lang.reflect.*;
import java.nio.ByteBuffer;
import java.util.*;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.*;
import org.robolectric.util.ReflectionHelpers;

@Implements(ProcessCameraProvider.class)
public class ShadowProcessCameraProvider {
  /** The bound camera, and what the screen asked of it: torch state, zoom ratios, focus-and-metering actions. */
  public static Camera camera;
  public static Boolean torch;
  public static final List<Float> zoomRatios = new ArrayList<>();
  public static final List<FocusMeteringAction> focusActions = new ArrayList<>();
  static ImageAnalysis.Analyzer analyzer;
  static Executor executor;
  static boolean noCamera;
  static Application app;

  /** Makes binding fail as on a device without a camera. */
  public static void noCamera() {
    state();
    noCamera = true;
  }

  @Resetter
  public static void reset() {
    camera = null; torch = null; analyzer = null; executor = null; noCamera = false;
    zoomRatios.clear(); focusActions.clear();
  }

  static void state() { // Robolectric runs no @Resetter of a configured shadow: a new application is a new test
    if (app != RuntimeEnvironment.getApplication()) reset();
    app = RuntimeEnvironment.getApplication();
  }

  @Implementation
  protected void unbindAll() {
    state();
    camera = null; analyzer = null; executor = null;
  }

  @Implementation
  protected Camera bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCase... useCases) {
    state();
    if (noCamera) throw new IllegalArgumentException("No available camera can be found");
    for (UseCase u : useCases) {
      if (u instanceof ImageAnalysis) {
        analyzer = ReflectionHelpers.getField(u, "mSubscribedAnalyzer");
        executor = ReflectionHelpers.getField(u, "mSubscribedAnalyzerExecutor");
      }
    }
    MutableLiveData<ZoomState> zoom = new MutableLiveData<>(ImmutableZoomState.create(1f, 8f, 1f, 0f));
    Object done = Futures.immediateFuture(null);
    CameraControl control = proxy(CameraControl.class, Map.of(
        "enableTorch", f(a -> { torch = (Boolean) a[0]; return done; }),
        "setZoomRatio", f(a -> {
          zoomRatios.add((Float) a[0]);
          zoom.setValue(ImmutableZoomState.create(Math.max(1f, Math.min(8f, (Float) a[0])), 8f, 1f, 0f));
          return done;
        }),
        "startFocusAndMetering", f(a -> { focusActions.add((FocusMeteringAction) a[0]); return done; })));
    CameraInfo info = proxy(CameraInfo.class, Map.of("getZoomState", zoom, "hasFlashUnit", true,
        "getCameraState", new MutableLiveData<>(CameraState.create(CameraState.Type.OPEN))));
    return camera = proxy(Camera.class, Map.of("getCameraControl", control, "getCameraInfo", info));
  }

  /** A white grey-level picture of w x h pixels. */
  public static byte[] picture(int w, int h) {
    byte[] p = new byte[w * h];
    Arrays.fill(p, (byte) 255);
    return p;
  }

  /** Draws m (a zxing writer's output, say) into picture p of width w, centred at (cx, cy). */
  public static byte[] draw(byte[] p, int w, BitMatrix m, int cx, int cy) {
    for (int y = 0; y < m.getHeight(); y++) {
      for (int x = 0; x < m.getWidth(); x++) p[(cy - m.getHeight() / 2 + y) * w + cx - m.getWidth() / 2 + x] = (byte) (m.get(x, y) ? 0 : 255);
    }
    return p;
  }

  /**
   * Hands the screen's analyzer, on its executor, a YUV_420_888 frame (NV21 layout) that turned rotation degrees
   * clockwise shows the upright grey picture p (w x h). Call it on the test thread: it first idles the main looper
   * until the screen has bound the camera (at most 5 s).
   */
  public static ImageProxy frame(byte[] p, int w, int h, int rotation) throws InterruptedException {
    state();
    settle(() -> analyzer != null);
    if (analyzer == null) throw new IllegalStateException("no ImageAnalysis is bound");
    int fw = rotation % 180 == 0 ? w : h, fh = w * h / fw;
    byte[] nv21 = Arrays.copyOf(rotate(p, w, h, (360 - rotation) % 360), fw * fh * 3 / 2);
    Arrays.fill(nv21, fw * fh, nv21.length, (byte) 128);
    Frame image = new Frame(nv21, fw, fh);
    ImageInfo info = proxy(ImageInfo.class, Map.of("getTagBundle", TagBundle.emptyBundle(), "getRotationDegrees", rotation));
    ImageProxy proxy = proxy(ImageProxy.class, Map.of("getImage", image, "getImageInfo", info, "getFormat", 35,
        "getWidth", fw, "getHeight", fh, "getCropRect", new Rect(0, 0, fw, fh), "close", f(a -> { image.closes++; return image.valid(false); })));
    ImageAnalysis.Analyzer a = analyzer;
    executor.execute(() -> a.analyze(proxy));
    return proxy;
  }

  /** Idles the main looper until done holds, while the screen's background work runs (at most 5 s). */
  public static void settle(BooleanSupplier done) throws InterruptedException {
    for (int i = 0; i < 250; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      if (done.getAsBoolean()) return;
      Thread.sleep(20);
    }
  }

  /** Whether the screen released frame, as it does once it has handled its codes. */
  public static boolean closed(ImageProxy frame) {
    try {
      frame.getImage().getPlanes();
      return false;
    } catch (IllegalStateException e) {
      return true;
    }
  }

  /** How often the screen has closed frame; CameraX expects each frame to be closed once. */
  public static int closes(ImageProxy frame) {
    return ((Frame) frame.getImage()).closes;
  }

  /** Turns a w x h grey picture clockwise by deg (0, 90, 180, 270) degrees. */
  static byte[] rotate(byte[] s, int w, int h, int deg) {
    byte[] d = new byte[w * h];
    for (int y = 0; y < h; y++) {
      for (int x = 0; x < w; x++) {
        int dx = deg == 90 ? h - 1 - y : deg == 180 ? w - 1 - x : deg == 270 ? y : x;
        int dy = deg == 90 ? x : deg == 180 ? h - 1 - y : deg == 270 ? w - 1 - x : y;
        d[dy * (deg % 180 == 0 ? w : h) + dx] = s[y * w + x];
      }
    }
    return d;
  }

  static Function<Object[], Object> f(Function<Object[], Object> f) {
    return f;
  }

  /** An implementation of interface c that answers each method by name from v: a value or a Function of the args. */
  @SuppressWarnings("unchecked")
  static <T> T proxy(Class<T> c, Map<String, ?> v) {
    return (T) Proxy.newProxyInstance(c.getClassLoader(), new Class<?>[] {c}, (self, m, a) -> {
      if (m.getName().equals("equals")) return self == a[0];
      if (m.getName().equals("hashCode")) return System.identityHashCode(self);
      if (m.getName().equals("toString")) return c.getSimpleName() + " stand-in";
      Object r = v.get(m.getName());
      Class<?> t = m.getReturnType();
      if (r instanceof Function) return ((Function<Object[], Object>) r).apply(a);
      return r != null || !t.isPrimitive() || t == void.class ? r : Array.get(Array.newInstance(t, 1), 0);
    });
  }

  /** A camera frame in NV21 memory: plane 0 is Y, plane 2 is V (VU interleaved), plane 1 is U one byte later. */
  static class Frame extends Image {
    final int w, h;
    final Plane[] planes;
    int closes;

    Frame(byte[] nv21, int w, int h) {
      this.w = w; this.h = h;
      valid(true);
      planes = new Plane[] {plane(nv21, 0, w * h, 1), plane(nv21, w * h + 1, w * h / 2 - 1, 2), plane(nv21, w * h, w * h / 2 - 1, 2)};
    }

    Plane plane(byte[] d, int off, int len, int pixelStride) {
      return new Plane() {
        @Override public int getRowStride() { return w; }
        @Override public int getPixelStride() { return pixelStride; }
        @Override public ByteBuffer getBuffer() { return ByteBuffer.wrap(d, off, len).slice(); }
      };
    }

    Object valid(boolean v) {
      return mIsImageValid = v;
    }

    @Override public int getFormat() { return 35; } // ImageFormat.YUV_420_888
    @Override public int getWidth() { return w; }
    @Override public int getHeight() { return h; }
    @Override public long getTimestamp() { return 0; }
    @Override public int getTransform() { return 0; }
    @Override public int getScalingMode() { return 0; }
    @Override public void close() { valid(false); }
    @Override public Plane[] getPlanes() {
      throwISEIfImageIsInvalid(); // as a closed camera image does
      return planes;
    }
  }
}
