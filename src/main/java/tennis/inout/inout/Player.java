/*
 * A fragment that shows a live video surface and a replay surface backed by native code, records
 * the session to a file, and mirrors a remote screen over a WebSocket. onCreateView wires the
 * views, starts native recording into a file named from mRecordStart, and connects the socket. The
 * live switch moves between the live surface (valve opened) and the second native pipeline, which
 * opens that same file only after the user presses the message button. Touch listeners either pan
 * and zoom (and report the visible rectangle to native code) or step through paused replay.
 * onDestroy tears down the socket and native side and asks the media scanner to index the
 * recording.
 */
package tennis.inout.inout;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.core.math.MathUtils;
import androidx.fragment.app.Fragment;

import com.codebutler.android_websockets.WebSocketClient;

import java.io.File;
import java.net.URI;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.http.message.BasicNameValuePair;

public class Player extends Fragment {
    private GStreamerSurfaceView mSurface;
    private GStreamerSurfaceView mSurface2;
    private TextView mtvVideo;
    private TextView mtvTotal;
    private SeekBar msbVideo;
    private Switch mLive;
    private LinearLayout mllMessage;
    private Button mbMessage;
    private TextView mtvMessage;
    /**
     * Chooses what the message button does: 1 only hides the panel (no-stream notice), 2 hides it
     * and opens the recording for replay; any other value does nothing.
     */
    private int mMessage;
    private SurfaceView mScreenCast;
    /**
     * Set to this in onCreateView; onBackPressed runs teardown through it.
     */
    private Player mPlayer;
    /**
     * Replay pause state, flipped by the play button and reset to false whenever the live switch
     * changes.
     */
    private boolean mPaused;
    /**
     * Wall-clock milliseconds taken once in onCreateView. onCreateView, messageOK2 and onDestroy
     * each format this same instant as "yyyyMMdd-HHmmss", so all three name the same recording
     * file. Live mode also measures elapsed time from it.
     */
    private long mRecordStart;
    /**
     * Null until websocketConnect and after an error or disconnect; every sender checks for null
     * first.
     */
    private WebSocketClient mWebsocket=null;
    /**
     * Latest mirrored frame; each new frame recycles the previous one before replacing it.
     */
    private Bitmap mBitmap=null;
    private ImageButton mibPlay;
    /**
     * False while the user drags the seek bar, so refreshUI does not overwrite the thumb or labels
     * mid-drag.
     */
    private boolean mRefreshUIauthorized;
    /**
     * Created once and swapped onto mSurface2 by the play button, so each keeps its state across
     * pause toggles.
     */
    private NavOnTouchListeners mTouchNav;
    private ZoomOnTouchListeners mTouchZoom;

    //**********************************************************************
    // Lifecyle
    //**********************************************************************
    public Player() {
        // Seek-bar refreshes are allowed until the user starts dragging.
        mRefreshUIauthorized = true;
    }

    @Override
    public void onDestroy() {
        // Teardown order: close the socket, finalize native code, then broadcast so the finished
        // file is indexed. The path is rebuilt from mRecordStart exactly as in onCreateView.
        websocketDisconnect();
        nativeFinalize();
        Intent scanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HHmmss");
        File storedFile = new File("/sdcard/DCIM/InOut/" + sdf.format(new Date(mRecordStart)) + ".mpg");
        Uri uri = Uri.fromFile(storedFile);
        Log.i("InOut", "Broadcast video save " + storedFile.getAbsolutePath());
        scanIntent.setData(uri);
        //noinspection ConstantConditions
        getActivity().sendBroadcast(scanIntent);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // setChecked fires the switch listener, which stops and finalizes the replay pipeline and
        // reopens the live valve; the check skips the call when live is already on, where it would
        // change nothing.
        if (!mLive.isChecked()) {
            mLive.setChecked(true);
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
   }

    public View onCreateView(LayoutInflater _inflater, ViewGroup _container, Bundle _savedInstance) {
        mPlayer = this;
        // The native class is initialised before any surface callback or nativeInit can reach
        // native code.
        nativeClassInitPlay();
        View imported = _inflater.inflate(R.layout.player, _container, false);
        mSurface = imported.findViewById(R.id.svMain);
        // Hands the live surface to the native pipeline when it is created and releases it when
        // destroyed; size changes need no action.
        mSurface.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                nativeSurfaceInit(holder.getSurface());
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                nativeSurfaceFinalize();
            }
        });
        // A separate zoom listener instance from mTouchZoom, so live zoom state is independent of
        // replay zoom; its onTouch still reports through native2Rect.
        mSurface.setOnTouchListener(new ZoomOnTouchListeners(getContext()));

        mSurface2 = imported.findViewById(R.id.svMain2);
        // Same surface hand-off as above, but for the replay pipeline.
        mSurface2.getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {}

            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                Log.e("InOut", "surfaceCreated");
                native2SurfaceInit(holder.getSurface());
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                Log.e("InOut", "surfaceDestroyed");
                native2SurfaceFinalize();
            }
        });
        mTouchZoom=new ZoomOnTouchListeners(getContext());
        mTouchNav=new NavOnTouchListeners(getContext());

        mibPlay=imported.findViewById(R.id.ibPlay);
        mibPlay.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Paused replay gets the drag-to-step listener; playing replay gets pinch zoom.
                mPaused = !mPaused;
                if (mPaused) {
                    native2Pause();
                    mSurface2.setOnTouchListener(mTouchNav);
                    mibPlay.setImageResource(R.drawable.iconplay);
                } else {
                    native2Play();
                    mSurface2.setOnTouchListener(mTouchZoom);
                    mibPlay.setImageResource(R.drawable.iconpause);
                }
            }
        });

        mtvVideo=imported.findViewById(R.id.tvVideo);
        mtvTotal=imported.findViewById(R.id.tvTotal);
        msbVideo=imported.findViewById(R.id.sbVideo);
        msbVideo.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar _sbv, int _progress, boolean _fromUser) {
                // Only seeks on user changes. refreshUI's own setProgress calls arrive with
                // _fromUser false, so they do not seek again.
                if (_fromUser) {
                    native2SetPosition(_progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar _sbv) {
                // Blocks refreshUI until the drag ends.
                mRefreshUIauthorized = false;
            }

            @Override
            public void onStopTrackingTouch(SeekBar _sbv) {
                mRefreshUIauthorized = true;
            }
        });

        mLive=imported.findViewById(R.id.sLive);
        mLive.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            public void onCheckedChanged(CompoundButton s, boolean checked) {
                if (checked) {
                    msbVideo.setVisibility(View.INVISIBLE);
                    mtvVideo.setVisibility(View.INVISIBLE);
                } else {
                    msbVideo.setVisibility(View.VISIBLE);
                    mtvVideo.setVisibility(View.VISIBLE);
                }
                mibPlay.setVisibility(checked?View.INVISIBLE:View.VISIBLE);
                // Both directions reset the time labels, seek bar, play icon and pause flag before
                // switching pipelines.
                mtvVideo.setText("00:00");
                mtvTotal.setText("00:00");
                msbVideo.setProgress(0);
                mibPlay.setImageResource(R.drawable.iconpause);
                mPaused=false;

                if (checked) {
                    // Enable live stream
                    native2Stop();
                    native2Finalize();
                    mSurface2.setVisibility(View.GONE);
                    mSurface.setVisibility(View.VISIBLE);
                    nativeValve(true);
                } else {
                    // Disable live stream
                    nativeValve(false);
                    mSurface.setVisibility(View.GONE);
                    mtvMessage.setText(R.string.pinch_to_zoom);
                    mMessage=2;
                    mllMessage.setVisibility(View.VISIBLE);
                }
            }
        });

        // Add the WebSocket screencast
        mScreenCast = imported.findViewById(R.id.svScreencast);
        mScreenCast.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View _view, MotionEvent event) {
                if ((event.getAction() == MotionEvent.ACTION_UP) && (mWebsocket != null)) {
                    // Maps the tap into a 240-unit grid per axis; the coordinate is cast to int
                    // before scaling. Example: x 540 on a 1080-wide view gives 540*240/1080 = 120.
                    int x = ((int)event.getX()) * 240 / _view.getWidth();
                    int y = ((int)event.getY()) * 240 / _view.getHeight();
                    Log.i("InOut", "Sending click event (" + x + "," + y + ")");
                    mWebsocket.send("click " + x + " " + y);
                }
                // Consuming every event, including the down, keeps the gesture delivered to this
                // view so the up arrives.
                return true;
            }
        });

        mllMessage = imported.findViewById(R.id.llMessage);
        mtvMessage = imported.findViewById(R.id.tvMessage);
        mbMessage = imported.findViewById(R.id.bMessage);
        mbMessage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View _unused) {
                // Dispatches on the mode set by whichever path showed the panel.
                if (mMessage == 1) {
                    messageOK1();
                } else
                if (mMessage == 2) {
                    messageOK2();
                }
            }
        });


        // The folder must exist before nativeInit is given a path inside it.
        File inoutFolder = new File("/sdcard/DCIM/InOut/");
        inoutFolder.mkdir();

        // Record
        mRecordStart = System.currentTimeMillis();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HHmmss");
        Log.i("InOut", "Calling nativeInit");
        // Recording starts as soon as the view is created, into a file named by mRecordStart.
        nativeInit("/sdcard/DCIM/InOut/" + sdf.format(new Date(mRecordStart)) + ".mpg");
        // Connect Websocket
        websocketConnect();

        return imported;
    }

    //**********************************************************************
    // UI-based tasks
    //**********************************************************************

    private void messageOK1() {
        mllMessage.setVisibility(View.GONE);
    }

    /**
     * Opens the recording just written for replay, using the same mRecordStart-based path, then
     * shows the surface with pinch zoom.
     */
    private void messageOK2() {
        mllMessage.setVisibility(View.GONE);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HHmmss");
        native2Init("/sdcard/DCIM/InOut/" + sdf.format(new Date(mRecordStart)) + ".mpg");
        mSurface2.setVisibility(View.VISIBLE);
        mSurface2.setOnTouchListener(mTouchZoom);
    }

    /**
     * Hides the live view and shows the need-streaming notice with mMessage 1, whose button only
     * hides the panel. Work is posted via runOnUiThread, so the caller's thread does not matter.
     */
    private void noStream()
    {
        Log.i("InOut", "No Stream");
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mSurface.setVisibility(View.GONE);
                mtvMessage.setText(R.string.need_streaming_mode);
                mMessage=1;
                mllMessage.setVisibility(View.VISIBLE);
            }
        });
    }

    public void onBackPressed() {
        // Runs the full teardown (socket, native finalize, media-scan broadcast) through mPlayer.
        mPlayer.onDestroy();
    }

    /**
     * Updates time labels and the seek bar on the UI thread. _start, _current and _end are in
     * milliseconds, as the /1000 conversions show.
     */
    private void refreshUI(int _type, int _start, int _current, int _end) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Live mode ignores the arguments and shows time elapsed since mRecordStart.
                if (mLive.isChecked()) {
                    // Elapsed seconds since the recording started. Example: 125 s gives "02:05
                    // Live".
                    long seconds = (System.currentTimeMillis() - mRecordStart) / 1000;
                    String timeString;
                    long minutes = seconds / 60;
                    timeString = String.format("%02d:%02d Live", minutes, seconds - minutes * 60);
                    mtvTotal.setText(timeString);
                } else {
                    // Skips updates while the user drags, and while under one second, so the
                    // "00:00" set by the switch stays until then.
                    if ((!mRefreshUIauthorized) || (_current < 1000)) {
                        return;
                    }
                    String timeString;
                    // Splits milliseconds into h/min/s. Example: 3725000 gives h 1, minutes 2,
                    // s 5, shown as "1:02:05". Under an hour it shows "mm:ss".
                    long s = _current / 1000;
                    long h = s / 3600;
                    long m = s - h * 3600;
                    long minutes = m / 60;
                    s = s - minutes * 60 - h * 3600;
                    if (h > 0) {
                        timeString = String.format("%d:%02d:%02d", h, minutes, s);
                    } else {
                        timeString = String.format("%02d:%02d", minutes, s);
                    }
                    mtvVideo.setText(timeString);
                    // Same split as above, applied to the total length.
                    s = _end / 1000;
                    h = s / 3600;
                    m = s - h * 3600;
                    minutes = m / 60;
                    s = s - minutes * 60 - h * 3600;
                    if (h > 0) {
                        timeString = String.format("%d:%02d:%02d", h, minutes, s);
                    } else {
                        timeString = String.format("%02d:%02d", minutes, s);
                    }
                    mtvTotal.setText(timeString);

                    // Position as a percentage of the span, the same scale native2SetPosition gets
                    // on user seeks. Example: start 0, current 30000, end 120000 gives
                    // 100*30000/120000 = 25.
                    msbVideo.setProgress((int) (100 * (_current - _start) / (_end - _start)));
                }
            }
        });
    }

    /**
     * Draws the current mirror bitmap stretched over the whole screencast surface. It locks only
     * when the surface is valid, and every lock is paired with unlockCanvasAndPost; a null or
     * recycled bitmap posts the canvas without drawing.
     */
    private void updateMirror() {
        SurfaceHolder sh = mScreenCast.getHolder();
        if (sh.getSurface().isValid())
        {
            Canvas cv = sh.lockCanvas();
            if (mBitmap != null && !mBitmap.isRecycled()) {
                cv.drawBitmap(mBitmap, null, new Rect(0, 0, cv.getWidth(), cv.getHeight()), null);
            }
            sh.unlockCanvasAndPost(cv);
        }
    }

    //**********************************************************************
    // WebSocket
    //**********************************************************************
    private void websocketConnect() {
        // Requests the "inout" subprotocol in the handshake.
        List<BasicNameValuePair> extraHeaders = Arrays.asList(
                new BasicNameValuePair("Sec-WebSocket-Protocol", "inout")
        );

        // The server URI comes from the "inout.device" system property, with a built-in default
        // when unset.
        mWebsocket=new WebSocketClient(URI.create(System.getProperty("inout.device", "ws://10.10.10.1:80")), new WebSocketClient.Listener() {
            @Override
            public void onConnect() {
                // Immediately after connecting, sends the two update requests.
                mWebsocket.send("update");
                mWebsocket.send("update4");
            }
            @Override
            public void onMessage(String _message) {
            }
            @Override
            public void onMessage(byte[] data) {
                // Raw RGB frame, 3 bytes per pixel
                if ((data != null) && (data[0] == ',') && (data.length >= 172801)) {
                    int[] colors = new int[240 * 240];
                    for (int i = 0; i < 240 * 240; ++i) {
                        int r = data[3 * i + 0 + 1];
                        if (r < 0) {
                            r += 256;
                        }
                        int g = data[3 * i + 1 + 1];
                        if (g < 0) {
                            g += 256;
                        }
                        int b = data[3 * i + 2 + 1];
                        if (b < 0) {
                            b += 256;
                        }
                        colors[i] = Color.rgb(r, g, b);
                    }
                    if ((mBitmap!=null)&&(!mBitmap.isRecycled())) {
                        mBitmap.recycle();
                    }
                    mBitmap = Bitmap.createBitmap(colors, 240, 240, Bitmap.Config.ARGB_8888);
                    updateMirror();
                } else
                // Y plane followed by interleaved half-resolution U/V samples
                if ((data != null) && (data[0] == '-') && (data.length >= 240*240*3/2+1)) {
                    int[] colors = new int[240 * 240];
                    for (int y = 0; y < 240; y++) {
                        for (int x = 0; x < 240; x++) {
                            int index = y * 240 + x;
                            // Each U/V pair is shared by a 2x2 pixel block. Example: x 5, y 3
                            // gives 57600 + 1 + 1*240 + 2*2 = 57845 for U, with V at the next
                            // byte.
                            int uvp = 240 * 240 + 1 + (y / 2) * 240 + (x / 2) * 2;
                            int Y = data[index+1] & 0xFF;
                            int U = data[uvp] & 0xFF;
                            int V = data[uvp+1] & 0xFF;
                            // Limited-range BT.601 YUV to RGB. Y 16 with U and V 128 gives black.
                            // Results can leave 0..255, for example Y 255 gives luma about 278,
                            // hence the clamps.
                            float luma = (Y - 16) * 1.164f;
                            int cr = (int) (luma + 1.596f * (V - 128));
                            int cg = (int) ((luma - 0.813f * (V - 128) - 0.391f * (U - 128)));
                            int cb = (int) ((luma + 2.018f * (U - 128)));
                            colors[index] = Color.rgb(MathUtils.clamp(cr, 0, 255), MathUtils.clamp(cg, 0, 255), MathUtils.clamp(cb, 0, 255));
                        }
                    }
                    if ((mBitmap!=null)&&(!mBitmap.isRecycled())) {
                        mBitmap.recycle();
                    }
                    mBitmap = Bitmap.createBitmap(colors, 240, 240, Bitmap.Config.ARGB_8888);
                    updateMirror();
                } else
                // Encoded image
                if ((data != null) && (data[0] == '.') && (data.length >= 1)) {
                    if ((mBitmap!=null)&&(!mBitmap.isRecycled())) {
                        mBitmap.recycle();
                    }
                    mBitmap =BitmapFactory.decodeByteArray(data, 1, data.length-1);
                    updateMirror();
                } else
                if ((data != null) && (data[0] == 1) && (data.length >= 1)) {
                    // The string includes the tag byte at data[0]; the text after it is compared.
                    String message = new String(data, Charset.forName("UTF-8"));
                    Log.i("InOut", "Message " + message);
                    if (message.startsWith("vibrate", 1)) {
                        Vibrator v = (Vibrator) getContext().getSystemService(Context.VIBRATOR_SERVICE);
                        // Vibrate
                        long[] pattern = {0, 1000};
                        // No initial delay, then vibrate for 1000 ms; -1 means the pattern is not
                        // repeated.
                        v.vibrate(pattern, -1);
                    }
                }
            }

            @Override
            public void onDisconnect(int _code, String _reason) {
                Log.i("InOut", "onDisconnect");
            }
            @Override
            public void onError(Exception _error) {
                // Clearing the client makes every later send in this class skip.
                mWebsocket=null;
            }
        }, extraHeaders);
        mWebsocket.connect();

        // Screen cast
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                if (mWebsocket != null) {
                    mWebsocket.send("update-screen");
                }
            }
        }, 500);
    }

    /**
     * Null after disconnect, so a second call does nothing.
     */
    private void websocketDisconnect() {
        if (mWebsocket!=null) {
            mWebsocket.disconnect();
            mWebsocket=null;
        }
    }

    //**********************************************************************
    // Classes
    //**********************************************************************
    private class ZoomOnTouchListeners implements View.OnTouchListener {
        private static final int NONE = 0;
        private static final int DRAG = 1;
        private static final int ZOOM = 2;
        private float minScale = 1f;
        private float maxScale = 20f;
        /**
         * Cumulative zoom, kept between minScale and maxScale by onScale.
         */
        private float saveScale = 1f;
        private int mode = NONE;

        private Matrix matrix=new Matrix();
        private PointF last = new PointF();
        private PointF start = new PointF();

        /**
         * Largest pan in content pixels at the current scale. Example: scale 2 on 1920 width gives
         * right 1920.
         */
        private float right, bottom;
        /**
         * Fixed content size; the view's real size is not read.
         */
        private float mWidth=1920, mHeight=1440;
        private float[] m = new float[9];
        private ScaleGestureDetector mScaleDetector;

        public ZoomOnTouchListeners(Context _context) {
            mScaleDetector = new ScaleGestureDetector(_context, new ScaleListener());
        }

        private class ScaleListener
                extends ScaleGestureDetector.SimpleOnScaleGestureListener {

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                mode=ZOOM;
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // On overshoot, the factor is recomputed so the matrix lands exactly on the limit.
                // Example: saveScale 18 and factor 1.5 give 27, so saveScale becomes 20 and the
                // factor 20/18, about 1.11.
                float scaleFactor = detector.getScaleFactor();
                float origScale = saveScale;
                saveScale *= scaleFactor;
                if (saveScale > maxScale) {
                    saveScale = maxScale;
                    scaleFactor = maxScale / origScale;
                } else if (saveScale < minScale) {
                    saveScale = minScale;
                    scaleFactor = minScale / origScale;
                }

                // Pan limits are recomputed from the clamped scale before they are used below.
                right = mWidth * saveScale - mWidth;
                bottom = mHeight * saveScale - mHeight;
                // Only content smaller than the view (below scale 1) keeps one axis unclamped;
                // otherwise both translations are pulled back inside their limits.
                if (right < 0 || bottom < 0) {
                    matrix.postScale(scaleFactor, scaleFactor,  detector.getFocusX(), detector.getFocusY());

                    // Translation is pulled back only when shrinking, the case where the content
                    // edge can move inside the view.
                    if (scaleFactor < 1) {
                        matrix.getValues(m);
                        float x = m[Matrix.MTRANS_X];
                        float y = m[Matrix.MTRANS_Y];
                        if (right < 0) {
                            if (y < -bottom)
                                matrix.postTranslate(0, -(y + bottom));
                            else if (y > 0)
                                matrix.postTranslate(0, -y);
                        } else {
                            if (x < -right)
                                matrix.postTranslate(-(x + right), 0);
                            else if (x > 0)
                                matrix.postTranslate(-x, 0);
                        }
                    }
                }
                else {
                    // Normal case: scale about the pinch focus, then after shrinking pull both
                    // axes back inside their limits.
                    matrix.postScale(scaleFactor, scaleFactor, detector.getFocusX(), detector.getFocusY());
                    if (scaleFactor < 1) {
                        matrix.getValues(m);
                        float x = m[Matrix.MTRANS_X];
                        float y = m[Matrix.MTRANS_Y];
                        if (x < -right)
                            matrix.postTranslate(-(x + right), 0);
                        else if (x > 0)
                            matrix.postTranslate(-x, 0);
                        if (y < -bottom)
                            matrix.postTranslate(0, -(y + bottom));
                        else if (y > 0)
                            matrix.postTranslate(0, -y);
                    }
                }
                return true;
            }
        }

        @Override
        public boolean onTouch(View _view, MotionEvent _ev) {
            // The scale detector sees every event first, so onScale has updated the matrix before
            // the pan step reads its translation.
            mScaleDetector.onTouchEvent(_ev);
            matrix.getValues(m);
            float x = m[Matrix.MTRANS_X];
            float y = m[Matrix.MTRANS_Y];
            PointF curr = new PointF(_ev.getX(), _ev.getY());

            switch (_ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    last.set(_ev.getX(), _ev.getY());
                    start.set(last);
                    mode = DRAG;
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    last.set(_ev.getX(), _ev.getY());
                    start.set(last);
                    mode = ZOOM;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // At minScale the limits are 0, leaving no room to pan, so a one-finger drag
                    // pans only when zoomed in.
                    if ((mode == ZOOM) ||
                            (mode == DRAG && saveScale > minScale)) {
                        float deltaX = curr.x - last.x;
                        float deltaY = curr.y - last.y;
                        // Clamps each move to the limits. Example: y -100, bottom 500, deltaY 150
                        // would give 50 > 0, so deltaY becomes 100 and y lands on 0.
                        if (y + deltaY > 0) {
                            deltaY = -y;
                        } else if (y + deltaY < -bottom) {
                            deltaY = -(y + bottom);
                        }

                        if (x + deltaX > 0) {
                            deltaX = -x;
                        } else if (x + deltaX < -right) {
                            deltaX = -(x + right);
                        }
                        matrix.postTranslate(deltaX, deltaY);
                        last.set(curr.x, curr.y);
                    }
                    break;

                case MotionEvent.ACTION_UP:
                    mode = NONE;
                    break;

                case MotionEvent.ACTION_POINTER_UP:
                    mode = NONE;
                    break;
            }
            // Read the transformation
            RectF rect=new RectF(0, 0, mWidth, mHeight);
            Matrix mx=new Matrix();
            matrix.invert(mx);
            mx.mapRect(rect);
            native2Rect((int)rect.left,(int)rect.top,(int)rect.right,(int)rect.bottom);
            return true;
        }
    }

    /**
     * Turns a horizontal drag into step counts for native2PauseAdvance, one per 10 px, signed by
     * direction.
     */
    private class NavOnTouchListeners implements View.OnTouchListener {
        private static final int NONE = 0;
        private static final int DRAG = 1;
        private int mode = NONE;

        private int lastX;

        public NavOnTouchListeners(Context _context) {
        }

        @Override
        public boolean onTouch(View _view, MotionEvent _ev) {
            int x;
            switch (_ev.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    lastX = (int) _ev.getX();
                    mode = DRAG;
                    break;
                // A second finger leaves the drag as it is.
                case MotionEvent.ACTION_POINTER_DOWN:
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (mode == DRAG) {
                        x = (int) _ev.getX();
                        int distance = x - lastX;
                        // Moves under 10 px build up until they pass the threshold. Integer
                        // division drops the rest: 37 px sends 3, -25 px sends -2, and since lastX
                        // jumps to x the leftover pixels are not carried over.
                        if (Math.abs(distance) >= 10) {
                            native2PauseAdvance(distance / 10);
                            lastX = x;
                        }
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    mode = NONE;
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    mode = NONE;
                    break;
            }
            return true;
        }
    }

    //**********************************************************************
    // Native
    //**********************************************************************
    private native void nativeInit(String name);     // Initializes the native gstreamer pipeline
    private native void nativeFinalize();        // Finalizes the native code
    private native void nativeSurfaceInit(Object surface);
    private native void nativeSurfaceFinalize();
    private static native boolean nativeClassInitPlay();
    /**
     * Called with true when live mode is enabled and false when it is left.
     */
    private native void nativeValve(boolean end);
    private native void native2Init(String file);
    private native void native2SurfaceInit(Object surface);
    private native void native2SurfaceFinalize();
    private native void native2Pause();
    private native void native2Play();
    private native void native2Stop();
    private native void native2Finalize();
    private native void native2PauseAdvance(int _time);
    /**
     * Receives the seek-bar percentage on user seeks.
     */
    private native void native2SetPosition(int _percent);
    /**
     * Receives the visible area in the 1920x1440 content coordinates of ZoomOnTouchListeners.
     */
    private native void native2Rect(int left, int top, int right, int bottom);
}
