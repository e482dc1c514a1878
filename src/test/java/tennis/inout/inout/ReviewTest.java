/*
 * Drives the Review activity, which asks the device for eight stored frames named after its
 * timestamp extra and plays them on the svReview surface. One test goes through the websocket
 * server and checks the request order and the paused state once frames arrive. The other feeds
 * frames straight into receiveWebsocket and reads the centre pixel of the surface to tell which
 * frame is drawn. Every helper needs start to have set review first.
 */
package tennis.inout.inout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import standin.Host;

public class ReviewTest extends WithDevice {
    private ActivityController<Review> controller;
    private Review review;

    private void start() throws Exception {
        // The timestamp T becomes the prefix of each requested name, T_01 to T_08.
        Intent intent = new Intent(app, Review.class).putExtra("mRequestTimestamp", "T");
        controller = Robolectric.buildActivity(Review.class, intent).setup();
        review = controller.get();
    }

    /**
     * Builds a '/' frame whose other bytes all equal value; at 57601 bytes such a frame draws as a
     * grey of that value, so the centre pixel names the frame.
     */
    private static byte[] raw(int value, int length) {
        byte[] frame = new byte[length];
        Arrays.fill(frame, (byte) value);
        frame[0] = '/';
        return frame;
    }

    private int shown() throws Exception {
        // Gives the activity 600 ms to draw, so the pixel reflects the play or step state the last
        // tap set.
        Host.run(600);
        Bitmap frame = frameOf(review.findViewById(R.id.svReview));
        return frame.getPixel(frame.getWidth() / 2, frame.getHeight() / 2);
    }

    private void tap(int id) {
        review.findViewById(id).performClick();
    }

    @Test
    public void asksForEightFramesAndShowsThemPaused() throws Exception {
        Host.prepare("InOut-Court1");
        app.startWebsocket(null, App.WEBSOCKET_LINECALL);
        waitFor(() -> device.received.contains("linecall"));
        start();
        // The requests start at T_06 and wrap round to T_05, after the linecall that App sent.
        waitFor(() -> device.received.size() == 9);
        assertEquals(Arrays.asList("linecall", "requestimg T_06", "requestimg T_07", "requestimg T_08", "requestimg T_01",
                "requestimg T_02", "requestimg T_03", "requestimg T_04", "requestimg T_05"), device.received);
        waitFor(() -> review.findViewById(R.id.ibPlayNext).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, review.findViewById(R.id.tvTransferring).getVisibility());
        assertEquals(View.VISIBLE, review.findViewById(R.id.rlPlay).getVisibility());
        assertNotNull(frameOf(review.findViewById(R.id.svReview)));
    }

    @Test
    public void rawFramesAreDecodedAndPlayedStoppedAndStepped() throws Exception {
        start();
        // The 100-byte frame comes first, yet 130 is what gets drawn below.
        review.receiveWebsocket(raw(5, 100), true);
        for (int i = 1; i <= 9; i++) review.receiveWebsocket(raw(120 + 10 * i, 57601), true);
        String log = file("inout-sw.log");
        // Nine pieces means eight requestimg lines were logged.
        assertEquals(9, log.split("sendWebsocket requestimg T_0", -1).length);
        assertEquals(Color.rgb(130, 130, 130), shown());

        tap(R.id.ibPlayNext);
        assertEquals(Color.rgb(140, 140, 140), shown());
        tap(R.id.ibPlay);
        Host.run(600);
        assertEquals(R.drawable.stop, shadowOf(((ImageView) review.findViewById(R.id.ibPlay)).getDrawable()).getCreatedFromResId());
        assertEquals(View.GONE, review.findViewById(R.id.ibPlayNext).getVisibility());
        tap(R.id.ibPlay);
        // Stopping goes back to the first frame, 130.
        assertEquals(Color.rgb(130, 130, 130), shown());
        tap(R.id.rlPlay);
        // While rlPlay has playback on, two reads 600 ms apart land on different frames.
        assertNotEquals(shown(), shown());
        tap(R.id.rlPlay);
        int paused = shown();
        assertEquals(paused, shown());

        controller.pause().stop().destroy();
        Bitmap last = frameOf(review.findViewById(R.id.svReview));
        Host.run(600);
        // After destroy no new bitmap is posted, so the same object remains.
        assertSame(last, frameOf(review.findViewById(R.id.svReview)));
    }
}
