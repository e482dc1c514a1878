/*
 * Exercises the application object against the test device: the linecall websocket, storing and
 * counting ball rows, settling the player's side from bounces timed after a shot, spotting shots
 * from accelerometer spikes, and the coaching sensor logs. Tests that need the device call
 * connect, which joins InOut-Court1 and waits for the first frame, so frames a test sends start at
 * index 1 of handedOn.
 */
package tennis.inout.inout;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.wifi.WifiManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import standin.Device;
import standin.Host;

public class AppTest extends WithDevice {
    /**
     * Filled on the websocket's side while the test thread polls it, hence the synchronized
     * wrapper; each entry is the savedLine flag, a space and the frame text.
     */
    private final List<String> handedOn = Collections.synchronizedList(new ArrayList<String>());

    private void connect() throws Exception {
        Host.prepare("InOut-Court1");
        app.startWebsocket(new ExActivity() {
            @Override
            public void receiveWebsocket(byte[] data, boolean savedLine) {
                // substring(1) drops each frame's first character, which is why the raw "xlinecall
                // ..." bytes are recorded as "linecall ...".
                handedOn.add(savedLine + " " + new String(data).substring(1));
            }
        }, App.WEBSOCKET_LINECALL);
        waitFor(() -> device.received.contains("linecall") && handedOn.size() == 1);
    }

    private void sensor(int type, float x, float y, float z) {
        app.onSensorChanged(SensorEventBuilder.newBuilder(ShadowSensor.newInstance(type), new float[] {x, y, z})
                .setTimestamp(1).build());
    }

    /**
     * Sends a row whose first field is 3, at position x, with the bounce time in seconds as its
     * fourth field, then returns the side App settled on; e.g. shot 10000 ms and msAfterShot 600
     * give a fourth field of 10.6.
     */
    private int side(float x, long msAfterShot, long shot) throws Exception {
        ball("3\t" + x + "\t0\t" + (shot + msAfterShot) / 1000.0 + "\t50\t0");
        return app.mMyselfSide;
    }

    @Test
    public void startOpensTheLogsAndRegistersSensorsAndWifiReceiver() {
        for (String name : new String[] {"inout-sw.log", "log-sw.txt", "accel.csv", "gyro.csv"}) {
            assertTrue(name, new File(app.getExternalFilesDir(null), name).exists());
        }
        assertTrue(shadowOf(app.getSystemService(SensorManager.class)).hasListener(app));
        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)));
    }

    @Test
    public void ballCallIsStoredLoggedCountedAndHandedOn() throws Exception {
        app.mMyselfSide = 1;
        connect();
        // The row is stored with the current side appended as a seventh field, counted as an in
        // for myself, and handed on with savedLine true and only its six original fields.
        ball("1\t-20.5\t-60.0\t12.5\t95.2\t0");
        assertEquals(Arrays.asList("1\t-20.5\t-60.0\t12.5\t95.2\t0\t1"), app.mReceivedStrings);
        waitFor(() -> new File(app.getExternalFilesDir(null), "log-sw.txt").length() > 0);
        assertEquals("1\t-20.5\t-60.0\t12.5\t95.2\t0\t1\n", file("log-sw.txt"));
        assertEquals(1, app.practiceTotalMyself);
        assertEquals(1, app.practiceInMyself);
        assertEquals("true linecall 1\t-20.5\t-60.0\t12.5\t95.2\t0", handedOn.get(1));
    }

    @Test
    public void framesThatAreNotBallsAreHandedOnUnstored() throws Exception {
        connect();
        // A linecall with three fields and one sent without framing are handed on but not stored;
        // the time frame, ten seconds behind the clock, sets mDeltaTime to about 10000 ms.
        device.send(Device.frame("linecall 1\t2\t3"));
        device.send("xlinecall 1\t2\t3\t4\t5\t6".getBytes());
        device.send(Device.frame("time " + (System.currentTimeMillis() - 10000)));
        waitFor(() -> handedOn.size() == 4);
        assertEquals(Arrays.asList("false linecall 1\t2\t3", "false linecall 1\t2\t3\t4\t5\t6"), handedOn.subList(1, 3));
        assertTrue(app.mReceivedStrings.isEmpty());
        assertEquals(10000, app.mDeltaTime, 1000);
    }

    @Test
    public void noWebsocketWithoutWifi() throws Exception {
        app.startWebsocket(null, App.WEBSOCKET_LINECALL);
        Host.run(1000);
        assertTrue(device.received.isEmpty());
    }

    @Test
    public void countersAreRebuiltAlikeFromTheStoredRowsAtStart() throws Exception {
        app.mMyselfSide = 1;
        connect();
        for (String row : new String[] {"2\t-1\t0\t1\t50\t0", "0\t-1\t0\t1\t50\t0", "1\t1\t0\t1\t50\t0",
                "0\t1\t0\t1\t50\t0", "-1\t-1\t0\t1\t50\t0", "-1\t1\t0\t1\t50\t0"}) {
            ball(row);
        }
        app.mMyselfSide = 0;
        ball("1\t1\t0\t1\t50\t0");
        int[] live = {app.practiceTotalMyself, app.practiceInMyself, app.practiceTotalOpponent, app.practiceInOpponent};
        // With side 1 a negative x counts for myself and a positive one for the opponent, and side
        // 0 swaps them, so myself gets codes 2, 0, -1 and 1 (4 in all, 2 in, codes 1 and 2 being
        // in) and the opponent 1, 0, -1 (3 in all, 1 in).
        assertArrayEquals(new int[] {4, 2, 3, 1}, live);
        List<String> rows = new ArrayList<String>(app.mReceivedStrings);

        // onCreate rebuilds the rows and counters from what was stored and must reach the same
        // values.
        app.onCreate();
        assertEquals(rows, app.mReceivedStrings);
        assertArrayEquals(live, new int[] {app.practiceTotalMyself, app.practiceInMyself, app.practiceTotalOpponent,
                app.practiceInOpponent});
    }

    @Test
    public void bounceAfterShotSetsTheSideVibratesAndTellsTheDevice() throws Exception {
        connect();
        sensor(Sensor.TYPE_ACCELEROMETER, 0, 45, 0);
        long shot = System.currentTimeMillis();
        assertEquals(1, side(-0.5f, 600, shot));
        // The pattern is a zero delay followed by 3000 ms of vibration.
        assertArrayEquals(new long[] {0, 3000}, vibration());
        waitFor(() -> device.received.contains("myselfside 1"));
    }

    @Test
    public void sideFollowsTheConfidenceRule() throws Exception {
        connect();
        sensor(Sensor.TYPE_ACCELEROMETER, 0, 45, 0);
        long shot = System.currentTimeMillis();
        // Bounces 200 ms or 1600 ms after the shot leave the side undecided at -1 while 600 ms
        // decides it; after four agreeing bounces, three contrary ones keep side 1 and the fourth
        // flips it to 0.
        assertEquals(-1, side(-0.5f, 200, shot));
        assertEquals(-1, side(-0.5f, 1600, shot));
        for (int i = 0; i < 4; i++) assertEquals(1, side(-0.5f, 600, shot));
        for (int i = 0; i < 3; i++) assertEquals(1, side(0.5f, 600, shot));
        assertEquals(0, side(0.5f, 600, shot));
        // A bounce 40 s before the shot changes nothing, while the next in-window bounce at -0.5
        // sets side 1 at once; the device hears only each change.
        assertEquals(0, side(0.5f, -40000, shot));
        assertEquals(1, side(-0.5f, 600, shot));
        waitFor(() -> device.received.equals(Arrays.asList("linecall", "myselfside 1", "myselfside 0", "myselfside 1")));
    }

    @Test
    public void shotsAreSpikesOf40ApartAndClassifiedFromGyroAndHandedness() throws Exception {
        // These three readings must log exactly one shot, which the gyro reading held for 300 ms
        // classifies as a right-handed forehand.
        sensor(Sensor.TYPE_ACCELEROMETER, 39.9f, 0, -39.9f);
        sensor(Sensor.TYPE_ACCELEROMETER, 45, 0, 0);
        sensor(Sensor.TYPE_ACCELEROMETER, 0, 0, -50);
        sensor(Sensor.TYPE_GYROSCOPE, 0, -2, -1);
        Thread.sleep(300);
        sensor(Sensor.TYPE_GYROSCOPE, 0, 0, 0);
        String log = file("inout-sw.log");
        assertEquals(1, log.split("Accel shot Detected", -1).length - 1);
        assertTrue(log, log.contains("Shot: righty(1) forehand"));
    }

    @Test
    public void coachingLogsTheSensorsOnlyWhileOpen() throws Exception {
        // While Coaching is open each reading is appended as time,x,y,z to accel.csv or gyro.csv;
        // once it is destroyed, further readings leave both files as they were.
        ActivityController<Coaching> coaching = Robolectric.buildActivity(Coaching.class).setup();
        for (int i = 0; i < 3; i++) {
            sensor(Sensor.TYPE_ACCELEROMETER, 1, 2, 3);
            sensor(Sensor.TYPE_GYROSCOPE, 4, 5, 6);
        }
        coaching.pause().stop().destroy();
        String accel = file("accel.csv");
        String gyro = file("gyro.csv");
        assertTrue(accel.matches("(\\d+,1.0,2.0,3.0\n){3}"));
        assertTrue(gyro.matches("(\\d+,4.0,5.0,6.0\n){3}"));
        for (int i = 0; i < 3; i++) {
            sensor(Sensor.TYPE_ACCELEROMETER, 1, 2, 3);
            sensor(Sensor.TYPE_GYROSCOPE, 4, 5, 6);
        }
        assertEquals(accel, file("accel.csv"));
        assertEquals(gyro, file("gyro.csv"));
    }
}
