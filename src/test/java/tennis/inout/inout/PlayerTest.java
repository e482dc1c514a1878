/*
 * Opens the Player fragment through MainActivity's streaming entry, waiting until the device has
 * been asked for its screen, then checks the live and playback switch with its message panel, the
 * mirror of the device's screen and the taps sent back, and that zooming out after a pan brings
 * the live view's translation back within bounds.
 */
package tennis.inout.inout;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowScaleGestureDetector;
import org.robolectric.util.ReflectionHelpers;

import standin.Device;
import standin.Host;

public class PlayerTest extends WithDevice {
    private ActivityController<MainActivity> controller;
    private View player;

    private void start() throws Exception {
        Host.prepare("InOut-Court1");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        NavigationView nav = controller.get().findViewById(R.id.nav_view);
        // Streaming stays disabled until the device is found.
        waitFor(() -> nav.getMenu().findItem(R.id.llStreaming).isEnabled());
        nav.getMenu().performIdentifierAction(R.id.llStreaming, 0);
        waitFor(() -> device.received.contains("update-screen"));
        player = ((Player) controller.get().getSupportFragmentManager().findFragmentById(R.id.flFragment)).getView();
    }

    @After
    public void pause() {
        controller.pause();
    }

    private int visibility(int id) {
        return player.findViewById(id).getVisibility();
    }

    private View screen() {
        return player.findViewById(R.id.svScreencast);
    }

    @Test
    public void liveSwitchAndMessageButtonTurnToPlayback() throws Exception {
        start();
        ((Switch) player.findViewById(R.id.sLive)).setChecked(false);
        // With live off the seek bar shows and the live surface hides behind a gesture hint;
        // dismissing the hint reveals the playback surface, and play then shows the iconplay
        // image.
        assertEquals(View.VISIBLE, visibility(R.id.sbVideo));
        assertEquals(View.GONE, visibility(R.id.svMain));
        assertEquals("Pinch to zoom, drag to move.", ((TextView) player.findViewById(R.id.tvMessage)).getText().toString());
        player.findViewById(R.id.bMessage).performClick();
        assertEquals(View.GONE, visibility(R.id.llMessage));
        assertEquals(View.VISIBLE, visibility(R.id.svMain2));
        player.findViewById(R.id.ibPlay).performClick();
        assertEquals(R.drawable.iconplay, shadowOf(((ImageView) player.findViewById(R.id.ibPlay)).getDrawable()).getCreatedFromResId());

        ((Switch) player.findViewById(R.id.sLive)).setChecked(true);
        // Turning live back on reverses this, leaving the seek bar invisible rather than gone.
        assertEquals(View.VISIBLE, visibility(R.id.svMain));
        assertEquals(View.GONE, visibility(R.id.svMain2));
        assertEquals(View.INVISIBLE, visibility(R.id.sbVideo));
    }

    @Test
    public void mirrorsTheDeviceScreenAndSendsTaps() throws Exception {
        start();
        waitFor(() -> frameOf(screen()) != null);
        // an image that does not decode leaves the mirror blank
        assertEquals(0, mirrored(screen(), new byte[] {'.', 1, 2, 3}));
        // YUV frames follow the video-range BT.601 formula: e.g. 1.164 × (180 − 16) ≈ 190.9 gives
        // grey 190, and Y 81, U 90, V 240 gives 254, 0, 0 once negative green and blue are
        // clamped.
        assertEquals(Color.rgb(200, 30, 255), mirrored(screen(), rgbFrame()));
        assertEquals(Color.rgb(190, 190, 190), mirrored(screen(), yuvFrame(180, 128, 128)));
        assertEquals(Color.rgb(254, 0, 0), mirrored(screen(), yuvFrame(81, 90, 240)));

        // A tap at 60, 30 reaches the device as click 120 60, scaled by two to the device's screen
        // here, and a vibrate frame from the device vibrates for 1000 ms.
        screen().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 60, 30, 0));
        waitFor(() -> device.received.contains("click 120 60"));
        device.send(Device.frame("vibrate"));
        waitFor(() -> vibration() != null);
        assertArrayEquals(new long[] {0, 1000}, vibration());
    }

    @Test
    public void zoomingOutAfterAPanKeepsTheLiveViewInBounds() throws Exception {
        start();
        View live = player.findViewById(R.id.svMain);
        View.OnTouchListener zoom = shadowOf(live).getOnTouchListener();
        // The listener's private detector and matrix are reached by reflection to drive the
        // gesture without real touches.
        ScaleGestureDetector detector = ReflectionHelpers.getField(zoom, "mScaleDetector");
        ShadowScaleGestureDetector pinch = shadowOf(detector);
        // Zoom 2× about the origin, drag 900 px left, then zoom by half: the x translation must
        // return to 0 rather than stay shifted past the view's edge.
        pinch.setFocusXY(0, 0);
        pinch.setScaleFactor(2);
        pinch.getListener().onScale(detector);
        zoom.onTouch(live, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1000, 500, 0));
        zoom.onTouch(live, MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 100, 500, 0));
        pinch.setScaleFactor(0.5f);
        pinch.getListener().onScale(detector);
        float[] values = new float[9];
        ReflectionHelpers.<Matrix>getField(zoom, "matrix").getValues(values);
        assertEquals(0, values[Matrix.MTRANS_X], 0);
    }
}
