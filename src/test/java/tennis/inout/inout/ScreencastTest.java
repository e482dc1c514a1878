/*
 * Starts Screencast against the websocket server and checks that it mirrors the device screen,
 * decodes RGB and YUV frames to the right colours, and turns touches into unlock, click and lock.
 * The lock state is read from the tvLockTop text. start must run first, as it waits for the three
 * requests that open the mirror.
 */
package tennis.inout.inout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;

import standin.Host;

public class ScreencastTest extends WithDevice {
    private Screencast screencast;

    private void start() throws Exception {
        Host.prepare("InOut-Court1");
        screencast = (Screencast) Host.start(Screencast.class);
        // The three texts are update, update4 and update-screen, each answered with a '.' frame.
        waitFor(() -> device.received.size() == 3);
    }

    private View screen() {
        return screencast.findViewById(R.id.svScreencast);
    }

    private String lock() {
        return ((TextView) screencast.findViewById(R.id.tvLockTop)).getText().toString();
    }

    /**
     * Down and up share x; equal y and upY make a tap, a larger upY a downward drag.
     */
    private void touch(float x, float y, float upY) {
        View view = screencast.findViewById(R.id.rlScreencast);
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, upY, 0));
    }

    @Test
    public void mirrorsTheDeviceScreenLocked() throws Exception {
        start();
        assertEquals(Arrays.asList("update", "update4", "update-screen"), device.received);
        waitFor(() -> frameOf(screen()) != null && frameOf(screen()).getPixel(5, 5) == Color.rgb(0x26, 0x32, 0x38));
        assertEquals("Press to unlock", lock());
    }

    @Test
    public void rgbYuvFramesAreDecoded() throws Exception {
        start();
        assertEquals(Color.rgb(200, 30, 255), mirrored(screen(), rgbFrame()));
        // Y 180 with neutral chroma 128 comes out as 190, not 180, so luma is rescaled rather than
        // copied.
        assertEquals(Color.rgb(190, 190, 190), mirrored(screen(), yuvFrame(180, 128, 128)));
        assertEquals(Color.rgb(254, 0, 0), mirrored(screen(), yuvFrame(81, 90, 240)));
    }

    @Test
    public void tapsUnlockClickAndDragDownOrTimeLock() throws Exception {
        start();
        touch(160, 200, 200);
        assertEquals("↓Lock↓", lock());
        touch(160, 200, 200);
        // The second tap, on an unlocked screen, is passed on as a click, (160, 200) arriving as
        // 120 120.
        waitFor(() -> device.received.contains("click 120 120"));
        touch(160, 100, 250);
        assertEquals("Press to unlock", lock());
        // Dragging down locks without sending anything: three updates plus the one click.
        assertEquals(4, device.received.size());

        touch(160, 200, 200);
        // Ten idle seconds after unlocking bring the countdown text, and three more relock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals("AutoLock 3s", lock());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(lock().equals("Press to unlock"));
    }
}
