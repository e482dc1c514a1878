package standin;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.media.ImageReader;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Host stand-in: Robolectric's own SurfaceView holder has no surface (getSurface() and
 * lockCanvas() return null). This one, registered in robolectric.properties, keeps the callbacks
 * it is given, has a valid Surface (an ImageReader's: one made from a SurfaceTexture is not valid
 * in the native graphics mode), locks a Canvas on a Bitmap of the view's size and keeps the
 * last frame posted, so that the start can save it.
 */
@Implements(SurfaceView.class)
public class ShadowSurfaceView extends org.robolectric.shadows.ShadowSurfaceView {
    private final Holder holder = new Holder();
    private Bitmap locked;
    private Bitmap frame;

    @Implementation
    @Override
    protected SurfaceHolder getHolder() {
        return holder;
    }

    /** The last frame posted, or null before the first. */
    public Bitmap getFrame() {
        return frame;
    }

    private class Holder implements SurfaceHolder {
        private final List<Callback> callbacks = new ArrayList<Callback>();
        private Surface surface;

        @Override
        public void addCallback(Callback callback) {
            callbacks.add(callback);
        }

        @Override
        public void removeCallback(Callback callback) {
            callbacks.remove(callback);
        }

        @Override
        public boolean isCreating() {
            return false;
        }

        @Override
        public void setType(int type) {
        }

        @Override
        public void setFixedSize(int width, int height) {
        }

        @Override
        public void setSizeFromLayout() {
        }

        @Override
        public void setFormat(int format) {
        }

        @Override
        public void setKeepScreenOn(boolean screenOn) {
        }

        @Override
        public Canvas lockCanvas() {
            locked = Bitmap.createBitmap(Math.max(1, realView.getWidth()), Math.max(1, realView.getHeight()),
                    Bitmap.Config.ARGB_8888);
            return new Canvas(locked);
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            return lockCanvas();
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            frame = locked;
        }

        @Override
        public Rect getSurfaceFrame() {
            return new Rect(0, 0, realView.getWidth(), realView.getHeight());
        }

        @Override
        public synchronized Surface getSurface() {
            if (surface == null) {
                surface = ImageReader.newInstance(1, 1, PixelFormat.RGBA_8888, 1).getSurface();
            }
            return surface;
        }
    }
}
