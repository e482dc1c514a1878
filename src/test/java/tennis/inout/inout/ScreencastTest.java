package tennis.inout.inout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadow.api.Shadow;

import standin.Host;
import standin.ShadowSurfaceView;

public class ScreencastTest extends WithDevice {
    private Screencast screencast;

    private void start() throws Exception {
        Host.prepare("InOut-Court1");
        screencast = (Screencast) Host.start(Screencast.class);
        waitFor(() -> device.received.size() == 3);
    }

    private Bitmap mirror() {
        return ((ShadowSurfaceView) Shadow.extract(screencast.findViewById(R.id.svScreencast))).getFrame();
    }

    private String lock() {
        return ((TextView) screencast.findViewById(R.id.tvLockTop)).getText().toString();
    }

    private void touch(float x, float y, float upY) {
        View view = screencast.findViewById(R.id.rlScreencast);
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, upY, 0));
    }

    private int mirrored(byte[] frame) throws Exception {
        Bitmap before = mirror();
        device.send(frame);
        waitFor(() -> mirror() != before);
        return mirror().getPixel(5, 5);
    }

    @Test
    public void mirrorsTheDeviceScreenLocked() throws Exception {
        start();
        assertEquals(Arrays.asList("update", "update4", "update-screen"), device.received);
        waitFor(() -> mirror() != null && mirror().getPixel(5, 5) == Color.rgb(0x26, 0x32, 0x38));
        assertEquals("Press to unlock", lock());
    }

    @Test
    public void rgbYuvFramesAreDecoded() throws Exception {
        start();
        byte[] rgb = new byte[172801];
        rgb[0] = ',';
        for (int i = 1; i < rgb.length; i += 3) {
            rgb[i] = 10;
            rgb[i + 1] = 100;
            rgb[i + 2] = 50;
        }
        assertEquals(Color.rgb(10, 100, 50), mirrored(rgb));
        byte[] yuv = new byte[86401];
        Arrays.fill(yuv, (byte) 100);
        Arrays.fill(yuv, 1, 57601, (byte) 116);
        yuv[0] = '-';
        assertEquals(Color.rgb(71, 150, 59), mirrored(yuv));
    }

    @Test
    public void tapsUnlockClickAndDragDownOrTimeLock() throws Exception {
        start();
        touch(160, 200, 200);
        assertEquals("↓Lock↓", lock());
        touch(160, 200, 200);
        waitFor(() -> device.received.contains("click 120 120"));
        touch(160, 100, 250);
        assertEquals("Press to unlock", lock());
        assertEquals(4, device.received.size());

        touch(160, 200, 200);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("AutoLock 3s", lock());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(lock().equals("Press to unlock"));
    }
}
