/*
 * Drives the Intro screen with Host: start joins a network and can put one SSID in the Wi-Fi scan
 * results, discover taps the discover button and waits for the message to begin with the given
 * text, and join reports the connection as completed on an SSID. Covered are the welcome texts,
 * connecting when the court network is already joined, adding and enabling a found one, failing
 * when it is never joined, and stopping the search by cancelling or leaving.
 */
package tennis.inout.inout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWifiInfo;

import standin.Host;

public class IntroTest extends WithDevice {
    private ActivityController<Intro> controller;
    private Intro intro;
    private WifiManager wifi;

    /**
     * A null found sets no scan results here; otherwise the scan holds only that SSID.
     */
    private void start(String ssid, String found) throws Exception {
        Host.prepare(ssid);
        wifi = app.getSystemService(WifiManager.class);
        if (found != null) {
            ScanResult result = new ScanResult();
            result.SSID = found;
            shadowOf(wifi).setScanResults(Arrays.asList(result));
        }
        controller = Robolectric.buildActivity(Intro.class).setup();
        intro = controller.get();
    }

    private String text(int id) {
        return ((TextView) intro.findViewById(id)).getText().toString();
    }

    private void discover(String message) throws Exception {
        intro.findViewById(R.id.ibDiscover).performClick();
        waitFor(() -> text(R.id.tvMessage).startsWith(message));
    }

    private void join(String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wifi).setConnectionInfo(info);
    }

    @Test
    public void startShowsTheWelcomeAndTheButtons() throws Exception {
        start("Home", null);
        assertEquals("Hello, this is In/Out\nfor your Smart Watch!", text(R.id.tvMessage));
        assertEquals("Associate", text(R.id.tvDiscover));
        assertEquals("Stats", text(R.id.tvStats));
        assertEquals("LineCall", text(R.id.tvLineCall));
        assertEquals("Screencast", text(R.id.tvScreencast));
        assertTrue(intro.findViewById(R.id.ibScreencast).isShown());
    }

    @Test
    public void alreadyJoinedConnectsThenScreencastOpensAndDisconnectEnds() throws Exception {
        start("InOut-Court1", null);
        intro.findViewById(R.id.ibScreencast).performClick();
        // Screencast starts nothing until a court is connected.
        assertNull(shadowOf(intro).getNextStartedActivity());

        discover("Connected Court1");
        // Connecting turns Bluetooth off and Wi-Fi on; tapping discover again disconnects and
        // reverses both.
        assertFalse(BluetoothAdapter.getDefaultAdapter().isEnabled());
        assertTrue(wifi.isWifiEnabled());
        intro.findViewById(R.id.ibScreencast).performClick();
        assertEquals(Screencast.class.getName(), shadowOf(intro).getNextStartedActivity().getComponent().getClassName());

        discover("Hello");
        assertEquals("Associate", text(R.id.tvDiscover));
        assertFalse(wifi.isWifiEnabled());
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
    }

    @Test
    public void foundNetworkIsAddedEnabledAndJoined() throws Exception {
        start("Home", "InOut-Court2");
        discover("Connecting to\nInOut-Court2...");
        // The join is reported only after 2.5 s, and the network must then be configured with its
        // SSID in quotes, the form WifiConfiguration uses for plain SSIDs, and be the one enabled.
        Host.run(2500);
        join("InOut-Court2");
        waitFor(() -> text(R.id.tvMessage).startsWith("Connected Court2"));
        assertEquals("\"InOut-Court2\"", wifi.getConfiguredNetworks().get(0).SSID);
        assertEquals(wifi.getConfiguredNetworks().get(0).networkId, (int) shadowOf(wifi).getLastEnabledNetwork().first);
    }

    @Test
    public void foundButNotJoinedEndsInTheError() throws Exception {
        start("Home", "InOut-Court2");
        discover("Connecting to");
        // With no join within 5 s the attempt ends in the error and the button offers Connect.
        Host.run(5000);
        waitFor(() -> text(R.id.tvMessage).equals("An error occured!"));
        assertEquals("Connect", text(R.id.tvDiscover));
    }

    @Test
    public void cancelStopsTheSearch() throws Exception {
        start("Home", null);
        discover("Searching In/Out...");
        // While searching, the discover button reads Cancel; tapping it returns to the welcome
        // with Wi-Fi off and Bluetooth on.
        assertEquals("Cancel", text(R.id.tvDiscover));
        discover("Hello");
        assertFalse(wifi.isWifiEnabled());
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
    }

    @Test
    public void leavingWhileSearchingStopsTheSearch() throws Exception {
        start("Home", null);
        discover("Searching In/Out...");
        // Destroying the screen mid-search must stop it just as Cancel does.
        controller.pause().stop().destroy();
        waitFor(() -> !wifi.isWifiEnabled());
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
    }
}
