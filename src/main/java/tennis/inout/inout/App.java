/*
 * Keeps one websocket to a line-calling device, writes sensor and message data to files in the
 * app's external files directory, and keeps in/out practice counts for the wearer and the
 * opponent. onCreate opens the files, resets the side state, replays saved ball rows from
 * log-sw.txt into mReceivedStrings and the counters, then registers for accelerometer, gyroscope
 * and WiFi state events. Callers pass a receiver, which may be null, and a mode to startWebsocket.
 * Binary messages either set the clock offset or add a ball row, and each one is then passed to
 * that receiver. Accelerometer spikes mark the time of a shot, which ball rows use to decide which
 * court side is the wearer's, and gyroscope peaks classify the shot as forehand or backhand.
 */
package tennis.inout.inout;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Vibrator;
import android.util.Log;

import com.codebutler.android_websockets.WebSocketClient;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class App extends Application implements SensorEventListener 
{
	/**
	 * Appends ball rows to log-sw.txt, the only file kept across launches.
	 */
	private OutputStreamWriter moswData;
	private OutputStreamWriter moswAccel;
	private OutputStreamWriter moswGyro;
	/**
	 * Timestamped text log written by myLog.
	 */
	private OutputStreamWriter moswLog;
	
	/**
	 * -1 while a detected shot is not yet classified, 1 for forehand, 2 for backhand, 0 after a
	 * reset.
	 */
	private long mTypeLastShot;

	/**
	 * Phone time in ms of the last accelerometer shot; ball rows are timed against it.
	 */
	private long mLastShot;

	private Context mContext;

	/**
	 * Receives every binary message; replaced on each startWebsocket call, even when the
	 * connection is kept.
	 */
	public ExActivity mReceiver = null;
	/**
	 * 0 when WiFi was down at the last start attempt, otherwise the mode that decides what
	 * onConnect requests.
	 */
	private int mType = 0;
	static final int WEBSOCKET_SCREENCAST = 1;
	static final int WEBSOCKET_LINECALL = 2;
	private WebSocketClient mWebsocket = null;

	/**
	 * -1 until the first side decision, then 0 or 1, taken from the sign of a ball row's second
	 * column.
	 */
	public int mMyselfSide;

	/**
	 * Net count of strong x-axis accelerometer samples, +1 at 40 or more and -1 at -40 or less; a
	 * positive value is read as right-handed.
	 */
	private int mHandness;

	/**
	 * Phone-aligned time of the last linecall row, 0 until the first one after a reset.
	 */
	private long mLastBounce;

	/**
	 * Largest absolute gyroscope y+z sum since the last classification, with its sign below.
	 */
	private float mMaxLastGyro;
	private boolean mSignLastGyro;

	public int practiceTotalMyself;
	public int practiceInMyself;
	public int practiceTotalOpponent;
	public int practiceInOpponent;

	/**
	 * Every ball row from the file and the device: seven tab-separated columns, the last one being
	 * the side.
	 */
	public List<String> mReceivedStrings;

	/**
	 * Kept between 0 and 3; it only decreases while above 0 and is capped at 3 after each update.
	 */
	private int mMyselfSideConfidence;
	public long mTimeStart;
	/**
	 * Phone clock minus device clock in ms, added to device timestamps.
	 */
	public long mDeltaTime;

	/**
	 * While true, raw sensor samples go to accel.csv and gyro.csv.
	 */
	public boolean mLogData = false;
	
	private BroadcastReceiver	 mWiFiBR;

	@Override
	public void onCreate() {
		super.onCreate();

		mContext = this;

		// The files are opened before the first myLog call because myLog writes to moswLog.
		getFilePointer("inout-sw.log");
		getFilePointer("log-sw.txt");
		getFilePointer("accel.csv");
		getFilePointer("gyro.csv");

		resetMySelfSide();

		mReceivedStrings = new ArrayList<String>();
		// mReceivedStrings must exist before this call, which adds the saved rows to it.
		settingsReadData();

		SensorManager	sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		Sensor gyroscope = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
		sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
		sensorManager.registerListener(this, gyroscope, SensorManager.SENSOR_DELAY_NORMAL);

		myLog("InOut_", "App onCreate");


    // Only logs the WiFi state and the current client; it does not reconnect.
    mWiFiBR = new BroadcastReceiver()
			{
				@Override
				public void onReceive(Context context, Intent intent)
				{
					NetworkInfo ni = intent.getParcelableExtra(WifiManager. EXTRA_NETWORK_INFO);
					myLog("InOut_", "broadcast WiFi " + ni.isConnected() + " " + mWebsocket);
				}
			};
		registerReceiver(mWiFiBR, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
	}

	/**
	 * Prefixes seconds.millis, e.g. 5042 ms gives "5.042 "; write errors are ignored.
	 */
	private void myLog(String tag, String message) {
    Log.i(tag, message);
    Date now = new Date();
    long millis = now.getTime();
    try {
      moswLog.write(String.format("%d.%03d ", millis / 1000, millis % 1000) + message + "\n");
      moswLog.flush();
    } catch (Exception e) {
    }
  }


  /**
   * Deletes any existing file, so every launch starts that file empty, except log-sw.txt, whose
   * rows settingsReadData reads back and new rows are appended to. Only the four listed names
   * get a writer assigned.
   */
  private void getFilePointer(String what)  {
		String Path = mContext.getExternalFilesDir(null) + "/" + what;
		File file = new File(Path);
		if (!what.equals("log-sw.txt"))
			file.delete();
		try {
			FileOutputStream ofstr = new FileOutputStream(file, true);
			if(what.equals("accel.csv"))
				moswAccel = new OutputStreamWriter(ofstr);
			else if(what.equals("gyro.csv"))
				moswGyro = new OutputStreamWriter(ofstr);
			else if(what.equals("log-sw.txt"))
				moswData = new OutputStreamWriter(ofstr);
			else if (what.equals("inout-sw.log")) {
        moswLog = new OutputStreamWriter(ofstr);
      }
		} catch (Exception e) {
			// On failure the writer stays null, and later writes throw into their own empty
			// catches.
			Log.i("InOut_", "App getFilePointer " + e.getMessage());
		}
	}

	/**
	 * Clears side and shot state; mTimeStart holds now until the first bounce replaces it.
	 */
	private void resetMySelfSide() {
		Date now = new Date();
		long time = now.getTime();
		mTimeStart = time;
		mLastBounce = 0;
		mLastShot = 61000L;
		mMyselfSideConfidence = 0;
		mMyselfSide = -1;
		mHandness = 0;
		mTypeLastShot = 0;
		mMaxLastGyro = 0f;
	}

	/**
	 * Column 0 is the ball number (-1, 0 or positive), column 1 a signed value and column 6 the
	 * side. A row counts for the wearer when the sign agrees with the side (<=0 with side 1, >=0
	 * with side 0), and for the opponent otherwise. Ball -1 credits the other player's total, and
	 * a positive number also counts as in. E.g. "3, -0.5, …, 1" adds 1 to the wearer's total and 1
	 * to their in count. With side -1 neither branch matches.
	 */
	private void updateStats(String[] elems) {
    int ballNo = Integer.parseInt(elems[0]);
    float axisXprev = Float.parseFloat(elems[1]);
    int myswing = Integer.parseInt(elems[6]);

    if (((axisXprev <= 0) && (myswing == 1)) || ((axisXprev >= 0) && (myswing == 0))) {
      if (ballNo == -1) {
        practiceTotalOpponent += 1;
      } else {
        practiceTotalMyself += 1;
        if (ballNo > 0) {
          practiceInMyself += 1;
        }
      }
    }
    else
    if (((axisXprev >= 0) && (myswing == 1)) || ((axisXprev <= 0) && (myswing == 0))) {
      if (ballNo == -1) {
        practiceTotalMyself += 1;
      } else {
        practiceTotalOpponent += 1;
        if (ballNo > 0) {
          practiceInOpponent += 1;
        }
      }
    }
  }

	public void startWebsocket(ExActivity _receiver, int _type) {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		boolean isConnected = (info != null && info.getType() == ConnectivityManager.TYPE_WIFI && info.isConnected());
		myLog("InOut_", "App startWebsocket ea:" + _receiver + " type:" + _type + " mType:" + mType + " mWebsocket:" + mWebsocket + " isConnected:" + isConnected);
    if (!isConnected && (mWebsocket != null)) {
      myLog("InOut_", "App startWebsocket ERROR ERROR not connected and mWebsocket exists");
    }
		// Set before any early return, so messages always go to the latest caller.
		mReceiver = _receiver;

		// A non-null client is kept for the same mode whether or not it is still connected.
		if(mType == _type && mWebsocket != null)
			return;

		if(!isConnected) {
			// Resetting the mode means the next call with any mode reconnects instead of returning
			// early.
			mType = 0;
			return;
		}

		mType = _type;

		// The old client is closed first so that only one client exists at a time.
		if (mWebsocket != null) {
			websocketDisconnect();
		}
		websocketConnect();
	}

	public void sendWebsocket(String message) {
		myLog("InOut_", "App sendWebsocket " + message);
		// Messages are dropped when no client exists.
		if(mWebsocket != null) {
			mWebsocket.send(message);
		}
	}

	private void websocketConnect() {
		List<BasicNameValuePair> extraHeaders = Arrays.asList(
				new BasicNameValuePair("Sec-WebSocket-Protocol", "inout")
		);

		// The URI comes from the system property inout.device, or the default, and the client
		// connects at once.
		mWebsocket = new WebSocketClient(URI.create(System.getProperty("inout.device", "ws://10.10.10.1:80")), new WebSocketClient.Listener() {
			@Override
			public void onConnect()
			{
				myLog("InOut_", "App onConnect");
				// Once connected, the mode decides which stream is requested.
				if(mType == App.WEBSOCKET_SCREENCAST) {
					mWebsocket.send("update");
					mWebsocket.send("update4");
				} else
				if(mType == App.WEBSOCKET_LINECALL) {
					mWebsocket.send("linecall");
				}
			}

			@Override
			public void onMessage(String message) {
				// Text frames are only logged, never passed on.
				myLog("InOut_", "App onMessage String");
			}

			@Override
			public void onMessage(byte[] data) {
				String message;
				boolean line = false;

				// Only frames whose first byte is 1 are parsed, so the text checks start at offset
				// 1.
				if ((data != null) && (data.length >= 1) && (data[0] == 1)) {
					message = new String(data, Charset.forName("UTF-8"));
					if (message.startsWith("linecall ", 1)) {
						// "linecall " spans indices 1 to 9, so substring(10) keeps the fields. The
						// added tab lets the side become the seventh column.
						message = message.substring(10).trim() + "\t";
						// the last column is a placeholder for the side, filled in below
						String[] elems = (message + "-1").split("\t");
						// Rows that don't have seven columns are skipped, but the frame is still
						// passed on with line false.
						if (elems.length == 7) {
							int ballNo = Integer.parseInt(elems[0]);
							float axisZ = Float.parseFloat(elems[1]);
							// Column 3 is in seconds on the device clock: "12.5" becomes 12500 ms
							// plus mDeltaTime.
							long action = (long) (Double.parseDouble(elems[3]) * 1000.0) + mDeltaTime;
							myLog("InOut_", "App onMessage bounce-shot=" + (action - mLastShot));
							// The side is only reconsidered for a row 250 to 1500 ms after an
							// accelerometer shot whose ball number is not -1.
							if ((action - mLastShot) < 1500L && (action - mLastShot) > 250 && (ballNo != -1)) {
								int mySwing = 0;
								if (axisZ <= 0) {
									mySwing = 1;
								}

								// On disagreement, a fresh bounce (within 30 s) with confidence
								// above 0 only lowers the confidence. Otherwise the side switches,
								// the watch vibrates for 3 s, the device is told, and confidence
								// restarts at 1. From confidence 2, the third disagreeing row in a
								// row makes the switch.
								if (mySwing != mMyselfSide) {
									if (!(mMyselfSideConfidence > 0 && (action - mLastBounce) <= 30000)) {
										mMyselfSide = mySwing;
										myLog("InOut_", "App onMessage changing mMyselfSide to " + mMyselfSide);
										Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
										long[] pattern = {0, 3000};
										vibrator.vibrate(pattern, -1);
										sendWebsocket("myselfside " + mMyselfSide);
										mMyselfSideConfidence = 1;
									}
									else {
										mMyselfSideConfidence -= 1;
									}
								} else {
									mMyselfSideConfidence ++;
								}
								if (mMyselfSideConfidence >= 3) {
									mMyselfSideConfidence = 3;
								}
							}
							if (mLastBounce == 0)
								mTimeStart = action;
							mLastBounce = action;

							// The placeholder is overwritten with the current side, -1 if none has
							// been decided yet.
							elems[6] = "" + mMyselfSide;
							line = true;
							updateStats(elems);

							// Same seven-column form that settingsReadData reads back.
							String toSave = message + elems[6];
							mReceivedStrings.add(toSave);
							myLog("InOut_", "App onMessage adding ball " + toSave);

							try {
								moswData.write(message + elems[6] + "\n");
								moswData.flush();
							} catch (Exception e) {
							}
						}
					} else
					if (message.startsWith("time ", 1)) {
						// "time " ends at index 5, so the device time in ms starts at 6; phone
						// 10000 and device 9400 give a delta of 600.
						long watch = Long.parseLong(message.substring(6));
						Date now = new Date();
						mDeltaTime = now.getTime() - watch;
						myLog("InOut_", "Watch:" + now.getTime() + " Device:" + watch + " Delta:" + mDeltaTime) ;
					}
				}

				// Passed on whether or not the frame was parsed.
				if(mReceiver != null) {
					mReceiver.receiveWebsocket(data, line);
				}
			}

			@Override
			public void onDisconnect(int code, String reason) {
				myLog("InOut_", "App onDisconnect");
			}

			@Override
			public void onError(Exception error) {
				myLog("InOut_", "App onError " + error.getMessage());
			}
		}, extraHeaders);

		mWebsocket.connect();
	}

	private void websocketDisconnect() {
		myLog("InOut_", "App websocketDisconnect");
		if(mWebsocket != null) {
			mWebsocket.disconnect();
		}
		// Cleared so that startWebsocket sees no client.
		mWebsocket = null;
	}

	private void settingsReadData() {
		String FilePath = mContext.getExternalFilesDir(null) + "/" + "log-sw.txt";
		try  {
			File file = new File(FilePath);
			// A missing file is caught below and leaves the list empty.
			FileInputStream fIn = new FileInputStream(file);
			InputStreamReader isr = new InputStreamReader(fIn);
			BufferedReader buffreader = new BufferedReader(isr);

			String readString = buffreader.readLine() ;
			while (readString != null) {
				String[] elems = readString.split("\t");
				if (elems.length == 7) {
					updateStats(elems);
					mReceivedStrings.add(readString);
				}
				readString = buffreader.readLine();
			}

			isr.close();
			fIn.close();
		} catch (Exception e) {
		}

		myLog("InOut_", "App settingsReadData " + mReceivedStrings.size());

		// The counters are zeroed and rebuilt from the whole list by the loop below, using the
		// same side rule as updateStats.
		practiceTotalMyself = 0;
		practiceTotalOpponent = 0;
		practiceInMyself = 0;
		practiceInOpponent = 0;

		for (int i = 0, len = mReceivedStrings.size(); i < len; i++) {
			String line = mReceivedStrings.get(i);
			String[] elems = line.split("\t");
			if (elems.length == 7) {
				int ballNo = Integer.parseInt(elems[0]);
				float axisZ = Float.parseFloat(elems[1]);
				int myswing = Integer.parseInt(elems[6]);
				if (((axisZ <= 0) && (myswing == 1)) || ((axisZ >= 0) && (myswing == 0))) {
					if (ballNo == -1) {
						practiceTotalOpponent += 1;
					} else {
						practiceTotalMyself += 1;
						if (ballNo > 0) {
							practiceInMyself += 1;
						}
					}
				}
				else
				if (((axisZ >= 0) && (myswing == 1)) || ((axisZ <= 0) && (myswing == 0))) {
					if (ballNo == -1) {
						practiceTotalMyself += 1;
					} else {
						practiceTotalOpponent += 1;
						if (ballNo > 0) {
							practiceInOpponent += 1;
						}
					}
				}
			}
		}
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		int sensorType = event.sensor.getType();
		Date now = new Date();
		long time = now.getTime();

		// Runs on events from either sensor. Once a shot has been pending for over 250 ms, it is
		// classified from the strongest gyroscope sign collected so far.
		if(mTypeLastShot == -1 && (time - mLastShot) > 250) {
      // mHandness of 0 is treated as left-handed.
      boolean forehand = (mHandness > 0) ? !mSignLastGyro : mSignLastGyro;

      mTypeLastShot = (forehand)?1:2;
			// mSignLastGyro false means forehand for righties and backhand for lefties
      myLog("InOut_", "Shot: " + ((mHandness > 0)?"righty":"lefty") + "(" + mHandness + ") " + ((forehand)?"forehand":"backhand"));
      mMaxLastGyro = 0f;
		}

		if (sensorType == Sensor.TYPE_ACCELEROMETER) {
			// A spike of 40 or more on any axis starts a new shot only if more than 1000 ms have
			// passed since the last one.
			if ((time - mLastShot) > 1000 && (Math.abs(event.values[0]) >= 40.0 || Math.abs(event.values[1]) >= 40.0 || Math.abs(event.values[2]) >= 40.0)) {
        myLog("InOut_", "Accel shot Detected");
        mLastShot = time;
        mTypeLastShot = -1;
      }

			// Counted on every strong sample, including several within one shot.
			if(event.values[0] >= 40.0) {
				mHandness++;
			} else if(event.values[0] <= -40.0) {
				mHandness--;
			}

			try {
				if(mLogData) {
					moswAccel.write(time + "," + event.values[0] + "," + event.values[1] + "," + event.values[2] + "\n");
					moswAccel.flush();
				}
			} catch (Exception e) {
			}
		}

		else

		if (sensorType == Sensor.TYPE_GYROSCOPE) {
			// Tracks the y+z sum, so a peak in either direction can become the new maximum.
			if(Math.abs(event.values[1] + event.values[2]) > mMaxLastGyro) {
				mMaxLastGyro = Math.abs(event.values[1] + event.values[2]);
				mSignLastGyro = event.values[1] + event.values[2] >= 0.0;
			}

			try {
				if(mLogData) {
					moswGyro.write(time + "," + event.values[0] + "," + event.values[1] + "," + event.values[2] + "\n");
					moswGyro.flush();
				}

			} catch (Exception e) {
			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

}
