/*
 * Runs MainActivity against the test device and cloud served from stubs/device. start joins
 * InOut-Court1 and builds the activity, connected waits for the drawer's device entry to take the
 * court name, and select picks a drawer entry and returns the URL the Web fragment then shows.
 * serve can swap in a copy of the folder with one file changed or removed, to test a missing cloud
 * marker, an empty firmware version and a wrong MD5. Other tests cover the JavaScript login
 * bridge, the firmware offer and download, the streaming Player and sending the log.
 */
package tennis.inout.inout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.Host;

public class MainActivityTest extends WithDevice {
    /**
     * Base URL of the served pages as the Web fragment reports them.
     */
    private static final String HOST = "http://player.vendor.example/";
    private ActivityController<MainActivity> controller;
    private MainActivity main;

    private void start() throws Exception {
        Host.prepare("InOut-Court1");
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
    }

    @After
    public void pause() {
        if (controller != null) controller.pause();
        // Removing the avatar and firmware keeps what one test downloads from changing what the
        // next finds.
        new File(main.getFilesDir(), "avatar.jpg").delete();
        new File(main.getFilesDir(), "firmware.bin").delete();
    }

    /** The device and cloud stand-in serving a copy of its files, with one changed or removed. */
    private void serve(String path, String content) throws Exception {
        Path folder = Files.createTempDirectory("device");
        Files.walk(new File("stubs/device").toPath()).forEach(from -> {
            try {
                // Files.walk visits each folder before its contents, so folders exist before their
                // files are copied; copying the root fails because the temp folder already exists,
                // and the catch absorbs that.
                Files.copy(from, folder.resolve(new File("stubs/device").toPath().relativize(from).toString()));
            } catch (Exception e) {
                // the folder itself
            }
        });
        if (content == null) Files.delete(folder.resolve(path));
        else Files.write(folder.resolve(path), content.getBytes());
        // The original folder stops being served before the altered copy is.
        device.stopAll();
        serve(folder.toFile());
    }

    private NavigationView nav() {
        return main.findViewById(R.id.nav_view);
    }

    private MenuItem item(int id) {
        return nav().getMenu().findItem(id);
    }

    private String select(int id) throws Exception {
        nav().getMenu().performIdentifierAction(id, 0);
        // Lets 100 ms pass so the chosen page is loading before its URL is read.
        Host.run(100);
        return web().getUrl();
    }

    private WebView web() {
        return (WebView) ((Web) main.getSupportFragmentManager().findFragmentById(R.id.flFragment)).getView();
    }

    private void connected() throws Exception {
        // The device entry is retitled with the court name once the connection watch finds the
        // device.
        waitFor(() -> item(R.id.llDevice).getTitle().toString().equals("In/Out Court1"));
    }

    private String dialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no dialog was shown or the latest one is closed.
        return dialog != null && dialog.isShowing() ? shadowOf(dialog).getMessage().toString() : null;
    }

    private String header(int id) {
        return ((TextView) nav().getHeaderView(0).findViewById(id)).getText().toString();
    }

    private void back() {
        // Back goes through onKeyDown, which steps the WebView back through its history.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void startShowsToolbarDrawerAndWeb() throws Exception {
        start();
        assertNotNull(main.getSupportActionBar());
        assertEquals(14, nav().getMenu().size());
        assertEquals(1, nav().getHeaderCount());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.flFragment) instanceof Web);
    }

    @Test
    public void connectionWatchFindsCloudAndDeviceAndLoadsTheirPages() throws Exception {
        start();
        connected();
        // The device enables Stats, while Activity stays disabled until a player logs in.
        assertTrue(item(R.id.llStats).isEnabled());
        assertFalse(item(R.id.llActivity).isEnabled());
        assertEquals("In/Out Cloud", item(R.id.llDashboard).getTitle().toString());
        assertEquals(HOST + "cloud/login.html", select(R.id.llDashboard));
        // Device pages carry the device's port, 80 here, and back from help returns to stats
        // through the two history entries pushed below.
        assertEquals(HOST + "device.html?port=80", select(R.id.llDevice));
        assertEquals(HOST + "stats.html?port=80", select(R.id.llStats));
        assertEquals("file:///android_asset/web/help.html", select(R.id.llHelp));
        shadowOf(web()).pushEntryToHistory(HOST + "stats.html?port=80");
        shadowOf(web()).pushEntryToHistory("file:///android_asset/web/help.html");
        back();
        assertEquals(HOST + "stats.html?port=80", web().getUrl());
    }

    @Test
    public void withoutCloudAndDeviceTheNeedConnectPagesLoad() throws Exception {
        device.stopAll();
        start();
        Host.run(500);
        // With nothing answering, the device entry loads the needconnect page under the player
        // host while the dashboard loads the bundled asset; two more seconds of the watch leave
        // the chosen help page alone.
        assertEquals(HOST + "cloud/needconnect.html", select(R.id.llDevice));
        assertEquals("file:///android_asset/web/cloud-needconnect.html", select(R.id.llDashboard));
        assertEquals("file:///android_asset/web/help.html", select(R.id.llHelp));
        Host.run(1500);
        assertEquals("file:///android_asset/web/help.html", web().getUrl());
        // Streaming without a device shows the hotspot message instead of opening the player.
        main.onNavigationItemSelected(item(R.id.llStreaming));
        assertEquals(main.getString(R.string.hotspot), dialog());
        // Serves stubs/device again, since stopAll ended it.
        serve(new File("stubs/device"));
    }

    @Test
    public void withoutCloudTheDashboardGoesToTheDirectDevice() throws Exception {
        // Without iscloud.txt the server looks like a bare device, so the dashboard entry opens
        // device.html without a port.
        serve("www/cloud/iscloud.txt", null);
        start();
        connected();
        assertEquals(HOST + "device.html", select(R.id.llDashboard));
    }

    @Test
    public void loginThroughTheJavaScriptInterfaceShowsThePlayer() throws Exception {
        start();
        connected();
        Web bridge = (Web) shadowOf(web()).getJavascriptInterface("Android");
        // A positive ID logs in: the header shows name and email, the dashboard page loads,
        // Activity is enabled and the avatar is saved to avatar.jpg and shown.
        bridge.reloadNav(1, "Jane", "Doe", "jane@example.com", "");
        waitFor(() -> header(R.id.tvName).equals("Jane Doe"));
        assertEquals("jane@example.com", header(R.id.tvEmail));
        assertEquals(HOST + "cloud/dashboard.html", web().getUrl());
        assertTrue(item(R.id.llActivity).isEnabled());
        File avatar = new File(main.getFilesDir(), "avatar.jpg");
        waitFor(() -> avatar.exists() && ((ImageView) nav().getHeaderView(0).findViewById(R.id.ciAvatar)).getDrawable() != null);

        // ID 0 logs out: the avatar row is gone, avatar.jpg is deleted and the login page returns.
        bridge.reloadNav(0, "", "", "", "");
        waitFor(() -> nav().getHeaderView(0).findViewById(R.id.llAvatar).getVisibility() == View.GONE);
        assertFalse(avatar.exists());
        assertEquals(HOST + "cloud/login.html", web().getUrl());
    }

    @Test
    public void firmwareIsDownloadedCheckedAndOffered() throws Exception {
        start();
        connected();
        // Retried because the firmware version arrives after the device is found; until
        // firmware.bin exists the upgrade page gets fwReady=false and a download is offered.
        waitFor(() -> {
            try {
                return select(R.id.llUpgrade).equals(HOST + "upgrade.html?port=80&fwVersion=2023.03.01&fwReady=false");
            } catch (Exception e) {
                return false;
            }
        });
        assertEquals("New firmware 2023.03.01. Do you want to download it?", dialog());
        // Accepting downloads firmware.bin, whose MD5 must equal the served one.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TextView progress = main.findViewById(R.id.toolbar_progress_text);
        waitFor(() -> progress.getText().toString().equals("2023.03.01 downloaded"));
        assertEquals("131a1436b75af692f89d5acc00bc7cd9", Md5Sum.calculateMD5(new File(main.getFilesDir(), "firmware.bin")));

        // A fresh activity finds the file already there, so the download action only says so and
        // the upgrade page gets fwReady=true.
        controller.pause();
        start();
        connected();
        Host.run(500);
        shadowOf(main).clickMenuItem(R.id.action_download);
        assertEquals(main.getString(R.string.firmware_already_downloaded), dialog());
        assertEquals(HOST + "upgrade.html?port=80&fwVersion=2023.03.01&fwReady=true", web().getUrl());
    }

    @Test
    public void emptyFirmwareVersionLeavesTheConnectionWatchRunning() throws Exception {
        // An empty version file must not stop the watch from finding the device.
        serve("www/firmware/version", "");
        start();
        connected();
    }

    @Test
    public void firmwareWhoseMd5DoesNotMatchIsDeleted() throws Exception {
        // With a served MD5 that differs from the file's, the download still completes and the
        // file is then deleted.
        serve("www/firmware/firmware.md5sum", "00000000000000000000000000000000  firmware.bin\n");
        start();
        connected();
        Host.run(500);
        shadowOf(main).clickMenuItem(R.id.action_download);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TextView progress = main.findViewById(R.id.toolbar_progress_text);
        waitFor(() -> progress.getText().toString().equals("2023.03.01 downloaded"));
        waitFor(() -> !new File(main.getFilesDir(), "firmware.bin").exists());
    }

    @Test
    public void streamingOpensPlayerWithTheMirrorAndBackClosesIt() throws Exception {
        start();
        connected();
        // Streaming swaps in the Player, which asks the device for its screen; back restores Web
        // and closes every connection to the device.
        nav().getMenu().performIdentifierAction(R.id.llStreaming, 0);
        waitFor(() -> device.received.contains("update-screen"));
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.flFragment) instanceof Player);
        back();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.flFragment) instanceof Web);
        waitFor(() -> device.getConnections().isEmpty());
    }

    @Test
    public void sendLogOpensTheMailChooserWithTheLog() throws Exception {
        start();
        // Send Log starts a chooser around an ACTION_SEND intent whose attachment is logcat.txt.
        select(R.id.llSendLog);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("logcat.txt", ((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment());
    }
}
