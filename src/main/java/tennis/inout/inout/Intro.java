/*
 * Start screen of a Wear app: it offers Stats, Line Call and Screencast, and a single discover
 * button that joins a Wi-Fi network whose SSID begins with "InOut-". A background thread moves
 * mWifiStatus through the WIFI_* stages: pre-setup, scanning, setup, then success or failure.
 * After each change it posts myRunnablePing, and updateUI redraws the button label, icon and
 * message from that status on the UI thread. The discover button's action depends on the status:
 * it disconnects when connected, cancels while scanning, and otherwise starts the worker. The
 * worker and the UI thread share mWifiStatus, mWifiStop, mSSIDName and isThreadRunning.
 */
package tennis.inout.inout;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.wearable.activity.WearableActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import java.util.List;

public class Intro extends WearableActivity {
    private boolean isThreadRunning;
    private TextView mStatsT,mLineCallT,mScreencastT,mDiscoverT;
    private TextView mMessage;
    private ImageButton mStatsB,mLineCallB,mScreencastB,mDiscoverB;
    private LinearLayout mDiscover;
    private WifiManager mWifi;
    private Thread mWifiThread;
    /**
     * Set by the Cancel tap or by onDestroy. The worker reads it only inside its scan loop, once
     * per one-second pass, and clears it when it acts on it or when a run starts.
     */
    private boolean mWifiStop;
    /**
     * Kept in the quoted form that WifiInfo.getSSID and WifiConfiguration.SSID use, e.g. a scan
     * result InOut-A is stored as "\"InOut-A\"", so that exact comparisons against saved profiles
     * and connection info match.
     */
    private String mSSIDName;

    /**
     * Holds one of the WIFI_* codes below. The worker writes it during a run, the discover
     * listener resets it on Disconnect, and updateUI and the click handlers read it.
     */
    private int mWifiStatus;
    private static final int WIFI_FAILURE = -1;
    private static final int WIFI_NOTHING = 0;
    private static final int WIFI_SUCCESS = 1;
    private static final int WIFI_TRY_PRESETUP = 2;
    private static final int WIFI_TRY_LIST = 3;
    private static final int WIFI_TRY_SETUP = 4;
    /**
     * Lets the anonymous listeners reach the activity, since this inside them is the listener.
     */
    private Intro mIntro;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mIntro = this;

        setContentView(R.layout.intro);
        // needed permission for WiFi
        mWifi = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        // The request is asynchronous and its result is not awaited here, so getInOutWC checks the
        // permission again before reading saved networks.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 0);
        }
        mStatsT=  findViewById(R.id.tvStats);
        mStatsB=  findViewById(R.id.ibStats);
        mStatsB.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(mIntro, Stats.class);
                mIntro.startActivity(intent);
            }
        });
        mLineCallT=  findViewById(R.id.tvLineCall);
        mLineCallB=  findViewById(R.id.ibLineCall);
        mLineCallB.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(mIntro, LineCall.class);
                mIntro.startActivity(intent);
            }
        });
        mScreencastT=  findViewById(R.id.tvScreencast);
        mScreencastB=  findViewById(R.id.ibScreencast);
        mScreencastB.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Taps do nothing until a network has been joined.
                if (mWifiStatus==WIFI_SUCCESS) {
                    Intent intent = new Intent(mIntro, Screencast.class);
                    mIntro.startActivity(intent);
                }
            }
        });

        mDiscover=  findViewById(R.id.llDiscover);
        mDiscoverB= findViewById(R.id.ibDiscover);
        mDiscoverT= findViewById(R.id.tvDiscover);
        mDiscoverB.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Disconnect turns Wi-Fi off and Bluetooth back on, then returns to the idle
                // layout. runOnUiThread from the UI thread runs the redraw immediately.
                if (mWifiStatus==WIFI_SUCCESS) {
                    mWifi.setWifiEnabled(false);
                    BluetoothAdapter.getDefaultAdapter().enable();
                    mWifiStatus=WIFI_NOTHING;
                    runOnUiThread(myRunnablePing);
                } else if (mWifiStatus==WIFI_TRY_LIST) {
                    // Cancel only raises the flag. The worker sees it after its current one-second
                    // sleep, restores Bluetooth and Wi-Fi itself, and redraws.
                    mWifiStop = true;
                } else {
                    // Reached in the idle and failure states. doWifi ignores the call if a worker
                    // is already running.
                    doWifi();
                }
            }
        });
        mMessage = findViewById(R.id.tvMessage);
        isThreadRunning = false;
        // Starts idle, so updateUI shows the Associate button.
        mWifiStatus=WIFI_NOTHING;
        updateUI();
    }

    @Override
    protected void onDestroy() {
        // Stops a search still running, as Cancel does.
        mWifiStop = true;
        super.onDestroy();
    }

    private void doWifi() {
        // Only one worker may run. The flag is set before it starts and cleared on every return
        // path of run().
        if (isThreadRunning)
            return;
        isThreadRunning = true;
        // thread doing Wifi scanning stuff
        mWifiThread = new Thread("doWifi") {
            public void run() {
                // Discards a stale cancel request before the new run reports its first stage.
                mWifiStop = false;
                mWifiStatus=WIFI_TRY_PRESETUP;
                runOnUiThread(myRunnablePing);
                // Bluetooth has to be disabled to do wifi scanning.
                BluetoothAdapter bA = BluetoothAdapter.getDefaultAdapter();
                if (bA.isEnabled()) {
                    bA.disable();
                    // The disable request is repeated every second until the adapter reports it is
                    // off, with no time limit.
                    while (bA.isEnabled()) {
                        try {
                            sleep(1000);
                        } catch (InterruptedException e) {
                        }
                        bA.disable();
                    }
                }
                // enable Wifi
                if (!mWifi.isWifiEnabled()) {
                    mWifi.setWifiEnabled(true);
                    // Likewise, enabling is retried every second until Wi-Fi reports it is on.
                    while(!mWifi.isWifiEnabled()) {
                        try {sleep(1000);} catch(InterruptedException e) {}
                        mWifi.setWifiEnabled(true);
                    }
                }
                WifiInfo info = mWifi.getConnectionInfo();
                if (info!=null) {
                    String name=info.getSSID();
                    Log.i("InOut_", "Intro Connected Wifi: "+name);
                    // If the device is already joined to an InOut network, the scan and setup
                    // stages are skipped. The prefix starts with a quote because getSSID returns
                    // UTF-8 names in quotes.
                    if (name.startsWith("\"InOut-")) {
                        if (info.getSupplicantState() == SupplicantState.COMPLETED) {
                            mWifiStatus = WIFI_SUCCESS;
                            mSSIDName=name;
                            runOnUiThread(myRunnablePing);
                            isThreadRunning = false;
                            return;
                        }
                    }
                }
                mWifiStatus = WIFI_TRY_LIST;
                runOnUiThread(myRunnablePing);
                // Cleared so that the isEmpty test below only sees a name found during this run.
                mSSIDName ="";
                // The loop ends either by the break once a name is found or by the return on
                // cancel.
                while(mWifiStatus==WIFI_TRY_LIST) {
                    List<ScanResult> r = mWifi.getScanResults();
                    // Walking from the last result to the first, each match overwrites the
                    // previous one, so the match with the lowest index wins when several InOut
                    // networks are in range.
                    for (int n = r.size() - 1; n >= 0; n--) {
                        if (r.get(n).SSID.length() > 5) {
                            if (r.get(n).SSID.startsWith("InOut-")) {
                                // found the InOut SSID with possible correct Pass
                                mSSIDName ="\""+r.get(n).SSID+"\"";
                            }
                        }
                    }
                    if (!mSSIDName.isEmpty())
                        break;
                    // The first pass reads whatever results are cached. Each later pass sees the
                    // scan requested here one second earlier.
                    mWifi.startScan();
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    }
                    // cancel Pressed
                    if (mWifiStop) {
                        mWifiStop = false;
                        mWifi.setWifiEnabled(false);
                        bA.enable();
                        mWifiStatus = WIFI_NOTHING;
                        runOnUiThread(myRunnablePing);
                        isThreadRunning = false;
                        return;
                    }
                }
                Log.i("InOut_", "Intro Wifi SSID found in air: "+ mSSIDName);
                mWifiStatus =WIFI_TRY_SETUP;
                runOnUiThread(myRunnablePing);
                // check if already present in network addresses
                WifiConfiguration c=getInOutWC();
                if (c==null) {
                    // need to create profile on the fly
                    WifiConfiguration w = new WifiConfiguration();
                    w.SSID = mSSIDName;
                    w.preSharedKey = "\"<wifi-passphrase>\"";
                    // Builds a WPA2-PSK (RSN) profile that accepts TKIP or CCMP. hiddenSSID lets
                    // it reach the network even if the SSID is not broadcast.
                    w.hiddenSSID = true;
                    w.status = WifiConfiguration.Status.ENABLED;
                    w.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                    w.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                    w.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                    w.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                    w.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                    w.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                    // addNetwork returns the new network id or -1. The value is only logged, and
                    // the lookup that follows decides whether to continue.
                    int res = mWifi.addNetwork(w);
                    Log.i("InOut_", "Intro Adding Wifi "+w.SSID+" "+res);
                    c=getInOutWC();
                }
                // With no profile found, the code goes straight to the final check, which passes
                // only if the device already happens to be on an InOut network.
                if (c != null) {
                    // Passing true disables the other saved networks, so the device tries to
                    // associate with this one.
                    boolean b = mWifi.enableNetwork(c.networkId, true);
                    Log.i("InOut_", "Intro Enabling Wifi "+b);
                    // The join is checked every second, for at most 10 s, until it completes. A
                    // slower association ends in WIFI_FAILURE.
                    for (int i = 0; i < 10; i++) {
                        try { sleep(1000); } catch(InterruptedException e) {}
                        info = mWifi.getConnectionInfo();
                        if (info!=null && info.getSSID().startsWith("\"InOut-")
                                && info.getSupplicantState() == SupplicantState.COMPLETED)
                            break;
                    }
                }
                // Uses the same test as the early check. On success the name actually reported by
                // the connection replaces the scanned one.
                info = mWifi.getConnectionInfo();
                if (info!=null) {
                    String name=info.getSSID();
                    if (name.startsWith("\"InOut-")) {
                        if (info.getSupplicantState() == SupplicantState.COMPLETED) {
                            mSSIDName=name;
                            Log.i("InOut_", "Intro Connected Wifi: "+ mSSIDName);
                            mWifiStatus = WIFI_SUCCESS;
                            runOnUiThread(myRunnablePing);
                            isThreadRunning = false;
                            return;
                        }
                    }
                }
                // On failure Wi-Fi stays on and Bluetooth stays off. The button becomes Connect,
                // which runs doWifi again.
                mWifiStatus = WIFI_FAILURE;
                runOnUiThread(myRunnablePing);
                isThreadRunning = false;
            } // end of run
        };
        mWifiThread.start();
    } // end of doWifi()

    /**
     * Returns the saved network whose SSID equals mSSIDName exactly, quotes included. It returns
     * null when the location permission is missing or when nothing matches.
     */
    private WifiConfiguration getInOutWC() {
        // check user has given Location permission (needed for Wifi)
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Log.e("InOut_", "Intro Permission error ACCESS_FINE_LOCATION");
            return null;
        }
        for (WifiConfiguration wifiConfiguration : mWifi.getConfiguredNetworks()) {
            if (wifiConfiguration.SSID != null && wifiConfiguration.SSID.compareTo(mSSIDName) == 0)
                return wifiConfiguration;
        }
        return null;
    }

    /**
     * The worker thread may not touch views, so after each status change it hands this to
     * runOnUiThread, and the redraw runs on the UI thread.
     */
    Runnable myRunnablePing = new Runnable() {
        @Override
        public void run() {
            updateUI();
        }
    };
    /**
     * Each branch sets only the views that stage changes. A code outside the six listed leaves the
     * screen as it was.
     */
    private void updateUI() {
        if (mWifiStatus==WIFI_NOTHING) {
            mDiscover.setVisibility(View.VISIBLE);
            mDiscoverT.setText("Associate");
            mDiscoverB.setImageResource(R.drawable.discover);
            mMessage.setText("Hello, this is In/Out\nfor your Smart Watch!");
        } else if (mWifiStatus==WIFI_TRY_PRESETUP) {
            mDiscover.setVisibility(View.INVISIBLE);
            mMessage.setText("Disabling Bluetooth\nand enabling Wi-Fi...");
        } else if (mWifiStatus==WIFI_TRY_LIST) {
            mDiscover.setVisibility(View.VISIBLE);
            mDiscoverT.setText("Cancel");
            mDiscoverB.setImageResource(R.drawable.cancel);
            // Without 5 GHz support, the message also asks for a 2.4 GHz hotspot.
            if (mWifi.is5GHzBandSupported())
                mMessage.setText("Searching In/Out...");
            else
                mMessage.setText("Searching In/Out...\nThe Net Device needs\nto be in Hotspot 2.4GHz");
        } else if (mWifiStatus==WIFI_TRY_SETUP) {
            mDiscover.setVisibility(View.INVISIBLE);
            mDiscoverB.setImageResource(R.drawable.cancel);
            // Quotes are stripped for display, e.g. "\"InOut-A\"" shows as "Connecting
            // to\nInOut-A...".
            mMessage.setText("Connecting to\n"+mSSIDName.replace("\"", "")+"...");
        } else if (mWifiStatus==WIFI_SUCCESS) {
            // The feature buttons get their active icons and white labels only here.
            mStatsB.setImageResource(R.drawable.stats);
            mStatsT.setTextColor(Color.WHITE);
            mLineCallB.setImageResource(R.drawable.linecall);
            mLineCallT.setTextColor(Color.WHITE);
            mScreencastB.setImageResource(R.drawable.screencast);
            mScreencastT.setTextColor(Color.WHITE);
            mDiscover.setVisibility(View.VISIBLE);
            mDiscoverT.setText("Disconnect");
            mDiscoverB.setImageResource(R.drawable.disconnect);
            // Both the quotes and the prefix are removed, so "\"InOut-A\"" is shown as "Connected
            // A".
            mMessage.setText("Connected "+mSSIDName.replace("\"", "").replace("InOut-", "")+"\nWear the watch on the\nwrist you are playing with");
        } else if (mWifiStatus==WIFI_FAILURE) {
            mDiscover.setVisibility(View.VISIBLE);
            mDiscoverT.setText("Connect");
            mDiscoverB.setImageResource(R.drawable.discover);
            mMessage.setText("An error occured!");
        }
    }
}
