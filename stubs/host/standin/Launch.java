package standin;

import android.app.Activity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start of either program under Robolectric, the Android host here, with the device and cloud
 * stand-in running: mvn -q test -Dtest=Launch -Dlaunch=Intro|MainActivity [-Dseconds=N]
 * [-Dtap=id,id,...]. It prints the texts on the screen and saves target/ACTIVITY.png.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() throws Exception {
        String name = System.getProperty("launch", "Intro");
        long ms = Long.getLong("seconds", 3) * 1000;
        Device device = Device.start(new File("stubs/device"), 1000);
        try {
            Host.prepare("InOut-Court1");
            Activity activity = Host.start(Class.forName("tennis.inout.inout." + name).asSubclass(Activity.class));
            Host.run(ms);
            for (String id : System.getProperty("tap", "").split(",")) {
                if (id.isEmpty()) continue;
                activity = Host.tap(activity, id);
                Host.run(ms);
            }
            System.out.println("--- " + activity.getLocalClassName() + " shows:\n" + Host.texts(activity));
            Host.save(activity, "target/" + activity.getClass().getSimpleName());
        } finally {
            device.stopAll();
        }
    }
}
