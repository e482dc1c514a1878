/*
 * Hosts the app's single screen: a navigation drawer around a fragment container that starts with
 * a Web fragment, with a Player fragment added on top for streaming. A polling thread, started in
 * onResume and interrupted in onPause, checks the cloud and device status files every five
 * seconds. It keeps the connection flags that updateNav uses to enable, title and check drawer
 * items, and that navigation uses to choose which URL to load. Web pages pass login and port data
 * in through reloadNav and reloadPort. Firmware is fetched on worker threads that share version,
 * checksum, readiness and progress fields with UI runnables posted back to the main thread.
 */
package tennis.inout.inout;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.navigation.NavigationView;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.Security;

import org.freedesktop.gstreamer.GStreamer;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Set to this in onCreate; used as the Context for dialogs built inside listeners, where plain
     * this would be the listener.
     */
    public MainActivity mMainActivity;
    public DrawerLayout mdlDrawer;
    ActionBarDrawerToggle toggle;
    /**
     * Zero means no player is logged in; it is set only by reloadNav and gates the drawer header,
     * the avatar, the cloud items and the login page choice.
     */
    private int mplayerID;
    private String mfirstName;
    private String mlastName;
    private String memail;
    private LinearLayout mProgressBar;
    private ProgressBar mProgressBarPB;
    private ImageButton mProgressBarButton;
    private TextView mProgressBarText;
    /**
     * Download percentage, 0 to 100, written by the download thread and read by
     * myRunnableProgressBar on the UI thread.
     */
    private int mProgressBarPBVal;
    /**
     * Set by the progress button; the download loop checks it after each read and stops, and a
     * later tap while it is true reopens firmwareQuestion.
     */
    private boolean mProgressBarPBPause = false;
    /**
     * True when any polled port answered on the last poll; cloud and direct flags below are
     * written by the same thread.
     */
    private boolean misConnectedDevice = false;
    private boolean misConnectedCloud = false;
    /**
     * True only when port 80 itself answered; streaming requires this rather than any port.
     */
    private boolean misConnectedDeviceDirect = false;
    private String mDeviceName = "";
    private Thread mrtCheckConnection = null;
    private Thread mrtFirmwareDownload = null;
    private Thread mrtFirmwareInfo = null;
    /**
     * Hyphen-separated extra ports polled after 80; for example "8081-8082" makes the poll try 80,
     * 8081 and 8082 in that order.
     */
    private String mportList;
    /**
     * Last port in the list that answered; it stays null until some port answers and is sent as
     * the port query parameter to device pages.
     */
    private String mport;
    /**
     * Empty means the version is not known yet; that blocks the download prompt and makes the poll
     * thread retry the fetch.
     */
    private String mFirmwareVersion = "";
    private String mFirmwareMd5Sum = "";
    /**
     * True once the local firmware.bin has passed checkMD5 against mFirmwareMd5Sum; sent to the
     * upgrade page as fwReady.
     */
    private boolean mFirmwareReady = false;
    /**
     * The same host name serves both the cloud pages under /cloud and the device pages, so the
     * connection flags decide which of them a URL targets.
     */
    private final static String host = "player.vendor.example";

    static {
        // The native GStreamer libraries are loaded only on ARM; onCreate and the streaming menu
        // item use the same isARM test, so neither touches them elsewhere.
        if (isARM()) {
            System.loadLibrary("gstreamer_android");
            System.loadLibrary("inoutgstreamer");
        }
    }

    /**
     * Returns true if any supported ABI name contains "arm", so "arm64-v8a" or "armeabi-v7a" pass,
     * while a device listing only "x86_64" returns false.
     */
    private static boolean isARM() {
        for (String supportedAbi : Build.SUPPORTED_ABIS) {
            if (supportedAbi.contains("arm")) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isARM()) {
            try {
                // If initialisation throws, the activity finishes, and the return skips all layout
                // setup that follows.
                GStreamer.init(this);
            } catch (Exception e) {
                finish();
                return;
            }
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                // Request code 0; the result is not handled here, so the rest of onCreate runs
                // whether or not permission is granted.
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
            }
        }

        Log.i("InOut", "versionCode: 2023020204 versionName: 2023.02.02");
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        mMainActivity = this;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                m.invoke(null);
            } catch (Exception e) {
                Log.e("InOut", "disableDeathOnFileUriExposure " + e);
            }
        }

        // A TTL of zero for both successful and failed lookups makes every poll resolve host again
        // instead of reusing a cached answer or a cached failure.
        System.setProperty("networkaddress.cache.ttl", "0");
        System.setProperty("networkaddress.cache.negative.ttl", "0");
        Security.setProperty("networkaddress.cache.ttl", "0");
        Security.setProperty("networkaddress.cache.negative.ttl", "0");

        mdlDrawer = findViewById(R.id.drawer_layout);
        // The toggle draws the drawer icon in the toolbar; onOptionsItemSelected must offer it
        // each item first so the home button opens the drawer.
        toggle = new ActionBarDrawerToggle(this, mdlDrawer, R.string.open_navigation_drawer, R.string.close_navigation_drawer);
        mdlDrawer.addDrawerListener(toggle);
        toggle.syncState();

        setTitle("");
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The toolbar progress strip starts hidden; firmwareDownload and myRunnableProgressBar
        // show it and myRunnableProgressBarHide removes it.
        mProgressBar = mdlDrawer.findViewById(R.id.toolbar_progress);
        mProgressBar.setVisibility(View.INVISIBLE);
        mProgressBarPB = mdlDrawer.findViewById(R.id.toolbar_progress_bar);
        mProgressBarText = mdlDrawer.findViewById(R.id.toolbar_progress_text);
        mProgressBarButton = mdlDrawer.findViewById(R.id.toolbar_progress_button);
        mProgressBarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A first tap during a download only raises the pause flag, which the download
                // loop polls; a tap while paused goes back through firmwareQuestion, which may
                // restart the download.
                if (mProgressBarPBPause) {
                    firmwareQuestion();
                } else {
                    mProgressBarPBPause = true;
                }
            }
        });

        NavigationView nvNavBar = mdlDrawer.findViewById(R.id.nav_view);
        nvNavBar.setNavigationItemSelectedListener(this);

        // On leanback (TV) devices the drawer header with the player's name and avatar is hidden,
        // and onCreateOptionsMenu skips the toolbar menu.
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK)) {
            nvNavBar.getHeaderView(0).setVisibility(View.GONE);
        }

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // The Web fragment is the base of the container; Player is later added over it, and
        // getUrl, loadUrl and onKeyDown look at whichever is on top.
        ft.add(R.id.flFragment, new Web());
        ft.addToBackStack(null);
        ft.commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK)) {
            return true;
        }

        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back in a Web fragment asks it to go back and refreshes the drawer 500 ms later so the
        // checked item follows the new URL; back in Player removes it at once, and
        // executePendingTransactions makes updateNav see the Web fragment below.
        if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_BACK)) {
            FragmentManager fm = getSupportFragmentManager();
            Fragment fragment = fm.findFragmentById(R.id.flFragment);
            if (fragment instanceof Web) {
                Web web = (Web) fragment;
                web.tryGoBack();
                new Handler(Looper.getMainLooper()).postDelayed(
                        new Runnable() {
                            @Override
                            public void run() {
                                updateNav();}
                        }, 500);
                return true;
            } else if (fragment instanceof Player) {
                FragmentTransaction ft = fm.beginTransaction();
                ft.remove(fragment);
                ft.commit();
                fm.executePendingTransactions();
                updateNav();
                return true;
            }
        }
        // Any other key, or back when neither fragment type is on top, gets the default handling.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The drawer toggle consumes the home button before any menu id is checked.
        if (this.toggle.onOptionsItemSelected(item)) {
            return true;
        }

        switch (item.getItemId()) {
            case R.id.action_download:
                firmwareQuestion();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.llDashboard:
                navigation(0, "dashboard.html");
                break;
            case R.id.llActivity:
                navigation(0, "activity.html");
                break;
            case R.id.llCoaching:
                navigation(0, "coaching.html");
                break;
            case R.id.llProfile:
                navigation(0, "profile.html");
                break;
            case R.id.llLogout:
                navigation(0, "logout.html");
                break;
            case R.id.llDevice:
                navigation(1, "device.html");
                break;
            case R.id.llStats:
                navigation(1, "stats.html");
                break;
            case R.id.llVideo:
                navigation(1, "video.html");
                break;
            case R.id.llMirror:
                navigation(1, "mirror.html");
                break;
            case R.id.llStreaming:
                // Streaming needs the device answering on port 80; otherwise only a dialog is
                // shown and the current page stays.
                if (misConnectedDeviceDirect) {
                    loadStreaming();
                } else {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mMainActivity);
                    alertDialogBuilder.setTitle("In/Out");
                    alertDialogBuilder.setMessage(R.string.hotspot);
                    alertDialogBuilder.setPositiveButton(R.string.ok, null);
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                }
                break;
            case R.id.llUpgrade:
                navigation(1, "upgrade.html");
                break;
            case R.id.llDebug:
                navigation(1, "debug.html");
                break;
            case R.id.llHelp:
                navigation(2, "help.html");
                break;
            case R.id.llSendLog:
                sendLogcatMail();
                break;
            default:
                // Ids not listed above are passed to the superclass options handler and its result
                // is returned instead of true.
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new thread is created on each resume; onPause interrupts it, so at most one poller
        // runs while the activity is in the foreground.
        mrtCheckConnection = new Thread("CheckConnection") {
            public void run() {
                while (true) {
                    String messageCloud = checkUrl("http://" + host + "/cloud/iscloud.txt");
                    // Firmware info is fetched on the first cloud answer while the version is
                    // still empty; it runs inline on this thread and delays the device checks
                    // until it returns.
                    if (messageCloud!= null && mFirmwareVersion.equals("")) firmwareInfo_();

                    // Port 80 is always tried first, then the ports from mportList; with mportList
                    // null only port 80 is polled.
                    String portsList = "80-";
                    if (mportList != null) portsList += mportList;

                    String[] ports = portsList.split("-");
                    boolean isConnectedDevice = false;

                    String message = null;
                    for(String port : ports) {
                        // Port 80 is left out of the URL because it is the HTTP default; other
                        // ports are appended as ":port".
                        message = checkUrl("http://" + host + ((port.equals("80"))? "":":" + port) + "/isdevice.txt");
                        // Once any port has answered, later failing ports cannot clear the flag
                        // for this poll.
                        if (!isConnectedDevice) {
                            if (message != null) isConnectedDevice = true;
                            else isConnectedDevice = false;
                        }
                        if (port.equals("80")) misConnectedDeviceDirect = (message != null);
                        if (message != null) {
                            // The device name is taken only when the reply has at least two ";"
                            // fields; for "InOut-Court1;x" it becomes "Court1".
                            String[] messageArray = message.split(";");
                            if (messageArray.length > 1) {
                                mDeviceName = messageArray[0].replace("InOut-", "");
                            }
                            mport = port;
                        }
                    }
                    // The drawer is refreshed only when either flag changes; the comparison runs
                    // before the fields are overwritten so it sees the old values.
                    if ((misConnectedCloud != (messageCloud != null))
                            || (misConnectedDevice != isConnectedDevice)) {
                        runOnUiThread(myRunnableUpdateNav);
                    }
                    misConnectedCloud = (messageCloud != null);
                    misConnectedDevice = isConnectedDevice;
                    try {
                        // An interrupt during the sleep ends the thread; an interrupt that arrives
                        // during a network call leaves the interrupt flag set, so the next sleep
                        // throws at once.
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        };
        mrtCheckConnection.start();
    }

    @Override
    public void onPause() {
        super.onPause();
        if ((mrtCheckConnection != null) && mrtCheckConnection.isAlive()) {
            mrtCheckConnection.interrupt();
        }
    }

    private void sendLogcatMail() {
        File outputFile = new File(getExternalCacheDir(), "logcat.txt");
        try {
            // logcat dumps (-d) only lines tagged InOut (-s) into a file in the external cache;
            // any failure is ignored, so the mail is still offered even if the file was not
            // written.
            Process process = Runtime.getRuntime().exec("logcat -d -s InOut -f " + outputFile.getAbsolutePath());
            process.waitFor();
        } catch (Exception ignored) { }

        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("text/plain");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@vendor.example"});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "In/Out Logcat Android");
        emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(outputFile));
        startActivity(Intent.createChooser(emailIntent, getString(R.string.send_email)));
    }

    /**
     * Returns the first line of the response, "" when the body is empty, and null on any
     * exception; callers treat non-null as the endpoint being reachable.
     */
    private String checkUrl(String stringUrl) {
        try {
            URL url = new URL(stringUrl);
            BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
            String res = in.readLine();
            in.close();
            return (res == null)? "":res;
        } catch (Exception e) { return null; }
    }

    /**
     * Wraps updateNav so background threads can hand it to runOnUiThread, because the drawer views
     * must only be touched on the UI thread.
     */
    Runnable myRunnableUpdateNav = new Runnable() {
        @Override
        public void run() {
            updateNav();
        }
    };

    /**
     * Posted by the download thread after each chunk; while paused the button shows the play icon
     * but is hidden, and at 100 percent the text switches to the finished message.
     */
    Runnable myRunnableProgressBar = new Runnable() {
        @Override
        public void run() {
            mProgressBar.setVisibility(View.VISIBLE);
            mProgressBarText.setText(getString(R.string.downloading) + mFirmwareVersion);
            mProgressBarButton.setImageResource((mProgressBarPBPause)? R.drawable.icon_mini_play:R.drawable.icon_mini_stop);
            mProgressBarButton.setVisibility((mProgressBarPBPause)? View.INVISIBLE:View.VISIBLE);
            mProgressBarPB.setProgress(mProgressBarPBVal);
            if (mProgressBarPBVal >= 100) {
                mProgressBarText.setText(mFirmwareVersion + getString(R.string.downloaded));
                mProgressBarButton.setVisibility(View.INVISIBLE);
            }
        }
    };

    /**
     * Posted at the end of the download thread; it reopens the upgrade page so the page receives
     * the new fwReady value.
     */
    Runnable myRunnableProgressBarHide = new Runnable() {
        @Override
        public void run() {
            mProgressBar.setVisibility(View.GONE);
            navigation(1, "upgrade.html");
        }};

    /**
     * Called when the player id becomes 0, so the next logged-in player's avatar is downloaded
     * instead of reusing the old file.
     */
    private void removeAvatar() {
        File avatar = new File(getBaseContext().getFilesDir().getAbsolutePath() + "/avatar.jpg");
        avatar.delete();
    }

    /**
     * Uses the cached avatar.jpg if present; otherwise downloads it on a worker thread only when
     * the cloud is reachable, then posts the image update to the UI thread.
     */
    private void updateAvatar() {
        File avatar = new File(getBaseContext().getFilesDir().getAbsolutePath() + "/avatar.jpg");
        if (avatar.exists()) {
            NavigationView nvNavBar = mdlDrawer.findViewById(R.id.nav_view);
            ImageView ciAvatar = nvNavBar.getHeaderView(0).findViewById(R.id.ciAvatar);
            ciAvatar.setImageURI(Uri.fromFile(avatar));
        } else if (misConnectedCloud) {
            new Thread("downloadAvatar") {
                public void run() {
                    downloadUrlToFile("http://" + host + "/cloud/data/" + mplayerID + "/avatar.jpg", "avatar.jpg");
                    mdlDrawer.post(new Runnable() {
                        public void run() {
                            File avatar = new File(getBaseContext().getFilesDir().getAbsolutePath() + "/avatar.jpg");
                            NavigationView nvNavBar = mdlDrawer.findViewById(R.id.nav_view);
                            ImageView ciAvatar = nvNavBar.getHeaderView(0).findViewById(R.id.ciAvatar);
                            ciAvatar.setImageURI(Uri.fromFile(avatar));
                        }
                    });
                }
            }.start();
        }
    }

    /**
     * Returns the Web fragment's current URL, or "" when Player is on top or the URL is null, so
     * callers can call contains without a null check.
     */
    private String getUrl() {
        String domain = "";
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.flFragment);
        if (fragment instanceof Web) domain = ((Web)fragment).getUrl();
        if (domain == null) domain = "";
        return domain;
    }

    /**
     * When Player is on top it is removed synchronously first, so the URL is loaded into the Web
     * fragment underneath it.
     */
    private void loadUrl(String url) {
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.flFragment);
        if (fragment instanceof Web) {
            Web web = (Web) fragment;
            web.loadUrl(url);
        } else if (fragment instanceof Player) {
            FragmentTransaction ft = fm.beginTransaction();
            ft.remove(fragment);
            ft.commit();
            fm.executePendingTransactions();
            Fragment fragment2 = fm.findFragmentById(R.id.flFragment);
            if (fragment2 instanceof Web) {
                Web web = (Web) fragment2;
                web.loadUrl(url);
            }
        }
        mdlDrawer.closeDrawers();
        updateNav();
    }

    /**
     * Player is added over Web without a back stack entry; onKeyDown and loadUrl remove it
     * explicitly, and the 500 ms delay lets the commit finish before updateNav checks the fragment
     * type.
     */
    private void loadStreaming() {
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(R.id.flFragment, new Player());
        ft.commit();
        mdlDrawer.closeDrawers();
        new Handler(Looper.getMainLooper()).postDelayed(
                new Runnable() {
                    @Override
                    public void run() {
                        updateNav();}
                }, 500);
    }

    /**
     * Sets the enabled, visible, title and checked state of every drawer item from the connection
     * flags, mplayerID and the current URL; it must run on the UI thread.
     */
    public void updateNav() {
        NavigationView nvNavBar = mdlDrawer.findViewById(R.id.nav_view);

        //Avatar
        if (mplayerID != 0) {
            ((TextView) nvNavBar.getHeaderView(0).findViewById(R.id.tvName)).setText(mfirstName + " " + mlastName);
            ((TextView) nvNavBar.getHeaderView(0).findViewById(R.id.tvEmail)).setText(memail);
            // The avatar is refreshed only for a logged-in player; the header block itself is
            // hidden when mplayerID is 0.
            updateAvatar();
        }
        (nvNavBar.getHeaderView(0).findViewById(R.id.llAvatar)).setVisibility((mplayerID != 0)
                ? View.VISIBLE : View.GONE);

        // Disable menuitem when disconnected
        int disabledColor = Color.argb(128, 255, 255, 255); // 50% bg color

        // The dashboard item is always enabled; when the cloud is unreachable or no one is logged
        // in, it shows the cloud entry title and icon, and the login page also counts as checked
        // for it.
        nvNavBar.getMenu().findItem(R.id.llDashboard).setEnabled(true);
        nvNavBar.getMenu().findItem(R.id.llDashboard).setTitle((!misConnectedCloud || (mplayerID == 0))?
                R.string.in_out_cloud:R.string.dashboard);
        nvNavBar.getMenu().findItem(R.id.llDashboard).setIcon((!misConnectedCloud || (mplayerID == 0))?
                R.drawable.iconcloud:R.drawable.icondashboard);
        nvNavBar.getMenu().findItem(R.id.llDashboard).setCheckable(getUrl().contains("dashboard.html")
                || getUrl().contains("login.html"));
        nvNavBar.getMenu().findItem(R.id.llDashboard).setChecked(getUrl().contains("dashboard.html")
                || getUrl().contains("login.html"));
        // The activity, coaching and profile items, and the logout item below them, need both a
        // reachable cloud and a logged-in player.
        nvNavBar.getMenu().findItem(R.id.llActivity).setEnabled(misConnectedCloud && (mplayerID != 0));
        nvNavBar.getMenu().findItem(R.id.llActivity).setCheckable(getUrl().contains("activity.html"));
        nvNavBar.getMenu().findItem(R.id.llActivity).setChecked(getUrl().contains("activity.html"));
        nvNavBar.getMenu().findItem(R.id.llCoaching).setEnabled(misConnectedCloud && (mplayerID != 0));
        nvNavBar.getMenu().findItem(R.id.llCoaching).setCheckable(getUrl().contains("coaching.html"));
        nvNavBar.getMenu().findItem(R.id.llCoaching).setChecked(getUrl().contains("coaching.html"));
        nvNavBar.getMenu().findItem(R.id.llProfile).setEnabled(misConnectedCloud && (mplayerID != 0));
        nvNavBar.getMenu().findItem(R.id.llProfile).setCheckable(getUrl().contains("profile.html"));
        nvNavBar.getMenu().findItem(R.id.llProfile).setChecked(getUrl().contains("profile.html"));
        nvNavBar.getMenu().findItem(R.id.llLogout).setVisible(misConnectedCloud && (mplayerID != 0));
        nvNavBar.getMenu().findItem(R.id.llDevice).setEnabled(true);
        // Shows the device name from the last poll while connected, for example "In/Out Court1",
        // and the connect prompt otherwise; the needconnect page also counts as checked.
        nvNavBar.getMenu().findItem(R.id.llDevice).setTitle(misConnectedDevice ? "In/Out " + mDeviceName
                : getString(R.string.connect_in_out));
        nvNavBar.getMenu().findItem(R.id.llDevice).setCheckable(getUrl().contains("device.html")
                || getUrl().contains("needconnect.html"));
        nvNavBar.getMenu().findItem(R.id.llDevice).setChecked(getUrl().contains("device.html")
                || getUrl().contains("needconnect.html"));
        nvNavBar.getMenu().findItem(R.id.llStats).setEnabled(misConnectedDevice);
        nvNavBar.getMenu().findItem(R.id.llStats).setCheckable(getUrl().contains("stats.html"));
        nvNavBar.getMenu().findItem(R.id.llStats).setChecked(getUrl().contains("stats.html"));
        nvNavBar.getMenu().findItem(R.id.llVideo).setEnabled(misConnectedDevice);
        nvNavBar.getMenu().findItem(R.id.llVideo).setCheckable(getUrl().contains("video.html"));
        nvNavBar.getMenu().findItem(R.id.llVideo).setChecked(getUrl().contains("video.html"));
        nvNavBar.getMenu().findItem(R.id.llMirror).setEnabled(misConnectedDevice);
        nvNavBar.getMenu().findItem(R.id.llMirror).setCheckable(getUrl().contains("mirror.html"));
        nvNavBar.getMenu().findItem(R.id.llMirror).setChecked(getUrl().contains("mirror.html"));
        // Streaming is checked by fragment type rather than by URL, because Player has no URL.
        boolean isStreamingChecked = (getSupportFragmentManager().findFragmentById(R.id.flFragment) instanceof Player);
        // Streaming needs the native libraries (ARM) and a connected device;
        // onNavigationItemSelected also requires the port-80 direct connection.
        nvNavBar.getMenu().findItem(R.id.llStreaming).setEnabled(isARM() && misConnectedDevice);
        nvNavBar.getMenu().findItem(R.id.llStreaming).setCheckable(isStreamingChecked);
        nvNavBar.getMenu().findItem(R.id.llStreaming).setChecked(isStreamingChecked);
        nvNavBar.getMenu().findItem(R.id.llUpgrade).setEnabled(misConnectedDevice);
        nvNavBar.getMenu().findItem(R.id.llUpgrade).setCheckable(getUrl().contains("upgrade.html"));
        nvNavBar.getMenu().findItem(R.id.llUpgrade).setChecked(getUrl().contains("upgrade.html"));
        nvNavBar.getMenu().findItem(R.id.llDebug).setEnabled(misConnectedDevice);
        nvNavBar.getMenu().findItem(R.id.llDebug).setCheckable(getUrl().contains("debug.html"));
        nvNavBar.getMenu().findItem(R.id.llDebug).setChecked(getUrl().contains("debug.html"));
        nvNavBar.getMenu().findItem(R.id.llHelp).setEnabled(true);
        nvNavBar.getMenu().findItem(R.id.llHelp).setCheckable(getUrl().contains("help.html"));
        nvNavBar.getMenu().findItem(R.id.llHelp).setChecked(getUrl().contains("help.html"));
        // The send-log item is always hidden here, so sendLogcatMail is not reachable from the
        // drawer.
        nvNavBar.getMenu().findItem(R.id.llSendLog).setVisible(false);
    }

    /**
     * Builds the URL for a page: 2 loads from bundled assets, 1 targets the device, and 0 targets
     * the cloud; each branch falls back to a connect page when its target is offline.
     */
    public void navigation(int isdevice, String urllocation) {
        if (isdevice == 2) {
            loadUrl("file:///android_asset/web/" + urllocation);
        } else if (isdevice == 1) {
            if (!misConnectedDevice) {
                // Every device page is replaced by the cloud needconnect page while no port
                // answers.
                loadUrl("http://" + host + "/cloud/needconnect.html");
            } else if (urllocation.equals("upgrade.html")) {
                // The upgrade page gets the port and firmware state in its query, for example
                // "upgrade.html?port=80&fwVersion=1.2&fwReady=false"; a known version that is not
                // yet ready also triggers the download prompt.
                String url = urllocation + "?port=" + mport + "&fwVersion=" + mFirmwareVersion
                        + "&fwReady=" + mFirmwareReady;
                if (!mFirmwareVersion.equals("") && !mFirmwareReady) {
                    firmwareQuestion();
                }
                loadUrl("http://" + host +  "/" + url);
            } else {
                // For instance, stats.html with mport "8081" becomes the stats page on host with
                // "?port=8081".
                loadUrl("http://" + host + "/" + urllocation + "?port=" + mport);
            }
        } else if (isdevice == 0) {
            if (!misConnectedCloud) {
                // Without the cloud, a device on port 80 gets its own page; otherwise the bundled
                // offline page is shown and the dashboard is retried every second.
                if (misConnectedDeviceDirect) {
                    loadUrl("http://" + host + "/device.html");
                } else {
                    loadUrl("file:///android_asset/web/cloud-needconnect.html");
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            // Tried again only while this page is still shown.
                            if (getUrl().contains("cloud-needconnect.html"))
                                navigation(0, "dashboard.html");
                        }
                    }, 1000);
                }
            } else {
                // The cloud sends players who are not logged in (id 0) to login.html whatever page
                // was asked for.
                String loc = (mplayerID == 0)?"login.html":urllocation;
                loadUrl("http://" + host + "/cloud/" + loc);
            }
        }
        // Posted to the drawer's queue so the drawer closes and the items refresh after the load
        // call has returned on the UI thread.
        mdlDrawer.post(new Runnable() {
            @Override
            public void run() {
                mdlDrawer.closeDrawers();
                updateNav();
            }
        });
    }

    /**
     * Stores the login state and port list from the web side, clears the cached avatar when the id
     * is 0, and posts a dashboard navigation; View.post lets it be called from any thread.
     */
    public void reloadNav(int playerID, String firstName, String lastName, String email, String portList) {
        mplayerID = playerID;
        if (mplayerID == 0) {
            removeAvatar();
        }
        mfirstName = firstName;
        mlastName = lastName;
        memail = email;
        mportList = portList;
        mdlDrawer.post(new Runnable() {
            @Override
            public void run() {navigation(0, "dashboard.html");}
        });
    }

    /**
     * Only updates the port list; the poll thread picks it up on its next cycle.
     */
    public void reloadPort(String portList) {
        mportList = portList;
    }

    /**
     * Returns the first line of the response, or "" on an empty body or any error; the error is
     * logged.
     */
    private String downloadUrlToString(String url) {
        String out = "";
        try {
            URL urlConnectUrl = new URL(url);
            BufferedReader in = new BufferedReader(new InputStreamReader(urlConnectUrl.openStream()));
            out = in.readLine();
            in.close();
        } catch (Exception e) {
            Log.e("InOut", "Error firmwareDownload " + e);
        }
        return (out == null)? "":out;
    }

    /**
     * Streams the URL into a file in the app's files directory; it returns "" on success and on
     * failure alike, and the error is only logged.
     */
    private String downloadUrlToFile(String strurl, String filename) {
        try {
            URL srcUrl = new URL(strurl);
            DataInputStream in = new DataInputStream(srcUrl.openStream());

            String filepath = getBaseContext().getFilesDir().getAbsolutePath() + "/" + filename;
            File fileDest = new File(filepath);
            DataOutputStream out = new DataOutputStream(new FileOutputStream(fileDest));

            final int bufferSize = 8192;
            byte[] buffer = new byte[bufferSize];
            int count;

            // The loop stops when read returns 0 or -1.
            while((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }

            in.close();
            out.flush();
            out.close();

            return "";
        } catch (Exception e) {
            Log.e("InOut", "Error downloadUrlToFile " + e);
        }
        return "";
    }

    /**
     * Blocks on the network, so it runs only on worker threads; if the version fetch gives "", the
     * checksum fetch is skipped and the old checksum is kept.
     */
    private String firmwareInfo_() {
        mFirmwareVersion = downloadUrlToString("https://vendor.example/firmware/version");
        if(!mFirmwareVersion.equals("")) {
            mFirmwareMd5Sum = downloadUrlToString("https://vendor.example/firmware/firmware.md5sum");
            // The checksum file line is cut at its first space, so "abc123  firmware.bin" leaves
            // "abc123"; a line without a space is kept whole.
            int spaceIndex = mFirmwareMd5Sum.indexOf(" ");
            if (spaceIndex >= 0) {
                mFirmwareMd5Sum = mFirmwareMd5Sum.substring(0, spaceIndex);
            }
        }

        Log.i("InOut", "firmware version:" + mFirmwareVersion + " md5:" + mFirmwareMd5Sum);
        return mFirmwareVersion;
    }

    /**
     * Re-checks only whether the local firmware.bin matches the known checksum; it does not fetch
     * the version, and a thread that is still running is not started twice.
     */
    private void firmwareInfo() {
        if ((mrtFirmwareInfo != null) && mrtFirmwareInfo.isAlive()) {
            Log.i("InOut", "Thread mrtFirmwareInfo already alive");
            return;
        }
        mrtFirmwareInfo = new Thread("firmwareInfo") {
            public void run() {
                Log.v("InOut", "start of firmwareinfo");
                try {
                    String filepath = getBaseContext().getFilesDir().getAbsolutePath() + "/firmware.bin";
                    File fileDest = new File(filepath);

                    mFirmwareReady = fileDest.exists() && Md5Sum.checkMD5(mFirmwareMd5Sum, fileDest);
                } catch (Exception e) {
                    Log.e("InOut", "firmwareInfo " + e);
                }
            }
        };
        mrtFirmwareInfo.start();
    }

    /**
     * Gives no prompt while the version is unknown or a download thread is running; a matching
     * local file goes straight to the upgrade page, and otherwise the player is asked whether to
     * download.
     */
    private void firmwareQuestion() {
        if (mFirmwareVersion.equals("")) {
            Log.i("InOut", "No question because mFirmwareVesion is empty");
            firmwareInfo();
            return;
        }
        if ((mrtFirmwareDownload != null) && mrtFirmwareDownload.isAlive()) {
            Log.i("InOut", "No question because thread mrtFirmwareDownload already alive");
            return;
        }

        File fileDest = new File(getBaseContext().getFilesDir().getAbsolutePath() + "/firmware.bin");

        // checkMD5 runs on the UI thread here, and the file is checked again before any download
        // starts.
        if (fileDest.exists() && Md5Sum.checkMD5(mFirmwareMd5Sum, fileDest)) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mMainActivity);
            alertDialogBuilder.setTitle("In/Out");
            alertDialogBuilder.setMessage(R.string.firmware_already_downloaded);
            alertDialogBuilder.setPositiveButton(R.string.ok, null);
            AlertDialog alertDialog = alertDialogBuilder.create();
            alertDialog.show();
            mFirmwareReady = true;
            navigation(1, "upgrade.html");
            return;
        }
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mMainActivity);
        alertDialogBuilder.setTitle("In/Out");
        alertDialogBuilder.setMessage(getString(R.string.new_firmware) + mFirmwareVersion + getString(R.string.want_to_download));
        // Yes makes the progress button visible again and starts the download thread; No does
        // nothing.
        alertDialogBuilder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                mProgressBarButton.setVisibility(View.VISIBLE);
                firmwareDownload();
            }});
        alertDialogBuilder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) { }});
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Runs on the download thread: refreshes version and checksum, returns if the existing file
     * already matches, else streams the file with progress updates and checks it again afterwards.
     */
    private void firmwareDownload_() {
        Log.v("InOut", "Entry of firmwareDownload_");
        firmwareInfo_();
        String filepath = getBaseContext().getFilesDir().getAbsolutePath() + "/firmware.bin";
        File fileDest = new File(filepath);

        if (fileDest.exists() && Md5Sum.checkMD5(mFirmwareMd5Sum, fileDest)) {
            mFirmwareReady = true;
            return;
        }
        mProgressBarPBPause = false;
        mProgressBarPBVal = 0;
        runOnUiThread(myRunnableProgressBar);

        InputStream input = null;
        OutputStream output = null;
        HttpURLConnection connection = null;
        try {
            URL url = new URL("https://vendor.example/firmware/firmware.bin");
            connection = (HttpURLConnection) url.openConnection();
            connection.connect();

            // A non-200 response returns early; the finally block still releases the connection.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                Log.e("InOut", "firmwareDownload: connection error");
                return;
            }
            // getContentLength gives -1 when the server sends no length, and then no progress
            // updates are posted.
            int fileLength = connection.getContentLength();

            input = connection.getInputStream();
            output = new FileOutputStream(fileDest);

            byte data[] = new byte[4096];
            long total = 0;
            int count;
            while ((count = input.read(data)) != -1) {
                // The pause flag is checked after each read, before that chunk is written, and the
                // loop stops with the file written only up to the previous chunk.
                if (mProgressBarPBPause) {
                    output.close();
                    input.close();
                    return;
                }
                total += count;
                if (fileLength > 0) {
                    // total is a long, so total * 100 cannot overflow; for example 2,048,000 of
                    // 4,096,000 bytes gives 50.
                    mProgressBarPBVal = (int) (total * 100 / fileLength);
                    runOnUiThread(myRunnableProgressBar);
                }
                output.write(data, 0, count);
            }
            output.close();
            if (input != null) input.close();

            Log.i("InOut", "firmwareDownload md5 downloaded: " + Md5Sum.calculateMD5(fileDest));
            // A file that does not match the checksum is deleted, so the next attempt downloads it
            // again.
            mFirmwareReady = Md5Sum.checkMD5(mFirmwareMd5Sum, fileDest);
            if (!mFirmwareReady) {
                fileDest.delete();
            }
        } catch (Exception e) {
            Log.e("InOut", "firmwareDownload " + e);
        } finally {
            // Streams already closed in the loop are closed again; any exception from that is
            // ignored.
            try {
                if (output != null) output.close();
                if (input != null) input.close();
            } catch (Exception ignored) { }

            if(connection != null) connection.disconnect();
        }
    }

    /**
     * Shows the connecting state on the UI thread, then starts one download thread; the 10 second
     * sleep keeps the final status visible before the strip is hidden and the upgrade page
     * reloads.
     */
    private void firmwareDownload() {
        if (mrtFirmwareDownload != null && mrtFirmwareDownload.isAlive()) {
            Log.i("InOut", "Thread mrtFirmwareDownload already alive");
            return;
        }
        mProgressBar.setVisibility(View.VISIBLE);
        mProgressBarText.setText(R.string.connecting_server);
        mProgressBarPB.setProgress(0);
        mProgressBarButton.setVisibility(View.INVISIBLE);
        mrtFirmwareDownload = new Thread("firmwareDownload") {
            public void run() {
                firmwareDownload_();
                try {
                    Thread.sleep(10000);
                } catch (Exception e) { }
                runOnUiThread(myRunnableProgressBarHide);
            }
        };
        mrtFirmwareDownload.start();
    }
}
