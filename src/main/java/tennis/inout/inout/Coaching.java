/*
 * Screen that turns on raw sensor logging for its lifetime and requests the line-calling stream
 * each time it resumes, while ignoring the messages passed back to activities.
 */
package tennis.inout.inout;

import android.os.Bundle;
import android.util.Log;

public class Coaching extends ExActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.coaching);

		((App) getApplication()).mLogData = true;

    Log.i("InOut_", "Coaching onCreate");
	}

	@Override
	public void onResume() {
		super.onResume();
		startupWebsocket();
	}

	@Override
	public void onDestroy() {
    Log.i("InOut_", "Coaching onDestroy");
		((App) getApplication()).mLogData = false;

		super.onDestroy();
	}

	private void startupWebsocket() {
		App app = ((App) getApplication());
		// A null receiver stops App from passing messages to the previous screen.
		app.startWebsocket(null, App.WEBSOCKET_LINECALL);
	}

	@Override
	public void receiveWebsocket(byte[] data, boolean savedLine) {
	}
}
