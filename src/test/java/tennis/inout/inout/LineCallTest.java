/*
 * Tests the LineCall screen that shows stored and live calls on a court. start seeds
 * App.mReceivedStrings with one row per call code before opening the screen, and review taps the
 * court to see which stored timestamp Review is asked for. Covered are a live call from the
 * device, paging back and forth, the image for each code, and the rotation kept in the
 * wearInOutWatch preferences.
 */
package tennis.inout.inout;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;

import standin.Device;
import standin.Host;

public class LineCallTest extends WithDevice {
    private LineCall lineCall;

    private void start(String... calls) throws Exception {
        // Each row is the code, 10, 20, T plus its index, 50, 0 and side 1, tab-separated; e.g.
        // start("0", "-1") stores the T0 row and then the T1 row, the last being the newest.
        for (int i = 0; i < calls.length; i++) app.mReceivedStrings.add(calls[i] + "\t10\t20\tT" + i + "\t50\t0\t1");
        Host.prepare("InOut-Court1");
        lineCall = (LineCall) Host.start(LineCall.class);
        Host.run(600);
    }

    private int image(int id) {
        return shadowOf(((ImageView) lineCall.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private void tap(int id, int times) {
        for (int i = 0; i < times; i++) lineCall.findViewById(id).performClick();
    }

    /** The timestamp that a tap on the court asks Review for, or null when none opens. */
    private String review() {
        tap(R.id.svCourt, 1);
        Intent intent = shadowOf(lineCall).getNextStartedActivity();
        return intent == null ? null : intent.getStringExtra("mRequestTimestamp");
    }

    @Test
    public void ballFromTheDeviceIsShownOnTheCourtAndOpensReview() throws Exception {
        // A start 150 s ago appears as 2min in the time label.
        app.mTimeStart = System.currentTimeMillis() - 150000;
        start();
        assertEquals(R.drawable.ready, image(R.id.ivCall));
        assertTrue(((TextView) lineCall.findViewById(R.id.tvTime)).getText().toString().endsWith(" (2min)"));
        waitFor(() -> device.received.contains("linecall"));
        // A live out call (code 0) shows the out image, vibrates 1000 ms, clears CourtFirstTime
        // and makes a court tap ask Review for its time 12.5.
        device.send(Device.frame("linecall 0\t10\t20\t12.5\t80\t0"));
        waitFor(() -> image(R.id.ivCall) == R.drawable.out);
        assertArrayEquals(new long[] {0, 1000}, vibration());
        assertNotNull(frameOf(lineCall.findViewById(R.id.svCourt)));
        assertFalse(lineCall.getSharedPreferences("wearInOutWatch", 0).getBoolean("CourtFirstTime", true));
        assertEquals("12.5", review());
    }

    @Test
    public void previousStopsAtTenAndNextAtTheNewest() throws Exception {
        // With twelve rows, previous goes back at most ten, so from T11 it stops at T1 and greys
        // out, and next returns to T11.
        start("1", "1", "1", "1", "1", "1", "1", "1", "1", "1", "1", "1");
        assertEquals(R.drawable.iconnextdisabled, image(R.id.ibNext));
        tap(R.id.ibPrev, 12);
        assertEquals(R.drawable.iconpreviousdisabled, image(R.id.ibPrev));
        assertEquals("T1", review());
        tap(R.id.ibNext, 12);
        assertEquals(R.drawable.iconprevious, image(R.id.ibPrev));
        assertEquals(R.drawable.iconnextdisabled, image(R.id.ibNext));
        assertEquals("T11", review());
    }

    @Test
    public void previousStopsAtTheOldestAndShowsEachCall() throws Exception {
        // Newest first: code 2 shows in, -1 net and 0 out; the net call opens no review, and these
        // stored calls do not vibrate.
        start("0", "-1", "2");
        assertEquals(R.drawable.in, image(R.id.ivCall));
        tap(R.id.ibPrev, 1);
        assertEquals(R.drawable.net, image(R.id.ivCall));
        assertNull(review());
        tap(R.id.ibPrev, 5);
        assertEquals(R.drawable.out, image(R.id.ivCall));
        assertEquals(R.drawable.iconnext, image(R.id.ibNext));
        assertEquals("T0", review());
        assertNull(vibration());
    }

    @Test
    public void rotationIsKeptInThePreferences() throws Exception {
        start("1");
        // One left tap stores rotation 3 and, with side 1, swaps in the rotated inr image; a new
        // screen reads 3 back and lays the court out wider than tall, and a left tap there stores
        // 0.
        tap(R.id.ivLeft, 1);
        Host.run(600);
        assertEquals(3, lineCall.getSharedPreferences("wearInOutWatch", 0).getInt("rotation", 0));
        assertFalse(lineCall.getSharedPreferences("wearInOutWatch", 0).getBoolean("CourtFirstTime", true));
        assertEquals(R.drawable.inr, image(R.id.ivCall));
        lineCall = (LineCall) Host.start(LineCall.class);
        Host.run(600);
        View court = lineCall.findViewById(R.id.svCourt);
        assertTrue(court.getWidth() > court.getHeight());
        tap(R.id.ivLeft, 1);
        assertEquals(0, lineCall.getSharedPreferences("wearInOutWatch", 0).getInt("rotation", 3));
    }

    @Test
    public void firstHelperKeepsTheStoredRotation() throws Exception {
        // A rotation saved before the first visit is kept when CourtFirstTime is cleared.
        app.getSharedPreferences("wearInOutWatch", 0).edit().putInt("rotation", 3).commit();
        start("1");
        assertFalse(lineCall.getSharedPreferences("wearInOutWatch", 0).getBoolean("CourtFirstTime", true));
        assertEquals(3, lineCall.getSharedPreferences("wearInOutWatch", 0).getInt("rotation", 0));
    }
}
