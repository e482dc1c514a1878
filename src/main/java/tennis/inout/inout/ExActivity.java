/*
 * Base activity whose receiveWebsocket hook App calls with each binary message.
 */
package tennis.inout.inout;

import android.app.Activity;

public class ExActivity extends Activity {
	public void receiveWebsocket(byte[] data, boolean savedLine) {
	}
}
