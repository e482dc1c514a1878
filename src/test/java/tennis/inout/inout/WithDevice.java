package tennis.inout.inout;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Device;
import standin.Host;

/** Tests with the device and cloud stand-in running, started afresh for each test; its ball file
 * is too slow to reach them, so that the tests send the frames. */
@RunWith(RobolectricTestRunner.class)
public abstract class WithDevice {
    protected Device device;
    protected App app;

    @Before
    public void startDevice() throws Exception {
        device = Device.start(new File("stubs/device"), 8765, 80, 3600000);
        app = (App) RuntimeEnvironment.getApplication();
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

    protected void ball(String row) throws InterruptedException {
        int rows = app.mReceivedStrings.size();
        device.send(Device.frame("linecall " + row));
        waitFor(() -> app.mReceivedStrings.size() > rows);
    }
}
