package tennis.inout.inout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

/**
 * The surface that the native pipeline draws the video on (svMain and svMain2 in the player
 * layout).
 */
public class GStreamerSurfaceView extends SurfaceView {
    public GStreamerSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
