package tennis.inout.inout;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Vibrator;
import android.view.View;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

import standin.Device;
import standin.Host;
import standin.ShadowSurfaceView;

/** Tests with the device and cloud stand-in running, started afresh for each test; its ball file
 * is too slow to reach them, so that the tests send the frames. */
@RunWith(RobolectricTestRunner.class)
public abstract class WithDevice {
    protected Device device;
    protected App app;

    @Before
    public void startDevice() throws Exception {
        serve(new File("stubs/device"));
        app = (App) RuntimeEnvironment.getApplication();
    }

    /** Starts the stand-in serving the files of folder. */
    protected void serve(File folder) throws Exception {
        device = Device.start(folder, 3600000);
    }

    @After
    public void stopDevice() throws Exception {
        device.stopAll();
        new File(app.getExternalFilesDir(null), "log-sw.txt").delete();
    }

    /** Runs the main looper until done, for at most 10 s. */
    protected static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) Host.run(40);
        assertTrue(done.getAsBoolean());
    }

    /** The text of one of the app's files. */
    protected String file(String name) throws Exception {
        return new String(Files.readAllBytes(new File(app.getExternalFilesDir(null), name).toPath()));
    }

    /** The last vibration pattern, or null before any. */
    protected long[] vibration() {
        return shadowOf(app.getSystemService(Vibrator.class)).getPattern();
    }

    /** The last frame posted on a SurfaceView. */
    protected static Bitmap frameOf(View surface) {
        return ((ShadowSurfaceView) Shadow.extract(surface)).getFrame();
    }

    /** Sends a screen frame and gives a pixel of the mirror that it draws on surface. */
    protected int mirrored(View surface, byte[] frame) throws InterruptedException {
        Bitmap before = frameOf(surface);
        device.send(frame);
        waitFor(() -> frameOf(surface) != before);
        return frameOf(surface).getPixel(5, 5);
    }

    /** A ',' screen frame of RGB (200, 30, 255). */
    protected static byte[] rgbFrame() {
        byte[] rgb = new byte[172801];
        rgb[0] = ',';
        for (int i = 1; i < rgb.length; i += 3) {
            rgb[i] = (byte) 200;
            rgb[i + 1] = 30;
            rgb[i + 2] = (byte) 255;
        }
        return rgb;
    }

    /** A '-' screen frame of one colour: Y, then U and V for each 2x2 block. */
    protected static byte[] yuvFrame(int y, int u, int v) {
        byte[] yuv = new byte[86401];
        Arrays.fill(yuv, 1, 57601, (byte) y);
        for (int i = 57601; i < yuv.length; i += 2) {
            yuv[i] = (byte) u;
            yuv[i + 1] = (byte) v;
        }
        yuv[0] = '-';
        return yuv;
    }

    protected void ball(String row) throws InterruptedException {
        int rows = app.mReceivedStrings.size();
        device.send(Device.frame("linecall " + row));
        waitFor(() -> app.mReceivedStrings.size() > rows);
    }
}
