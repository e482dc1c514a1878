/*
 * Mirrors the 240x240 screen of a remote app sent over the App's websocket and forwards taps to it
 * as click messages. receiveWebsocket decodes each frame, choosing raw RGB, condensed YUV or a
 * compressed image by its first byte, into mBitmap, then posts updateMirror to the UI thread to
 * draw it scaled to the SurfaceView. A touch lock guards the mirror: mLock, mShowLock and
 * timeLockDelay are shared by the touch listener, updateLock and the once-a-second updateLockDelay
 * countdown, so every unlock or forwarded tap restarts a timer that relocks the view. onResume
 * locks the view, starts the websocket in screencast mode and asks for a fresh screen half a
 * second later.
 */
package tennis.inout.inout;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.math.MathUtils;

public class Screencast extends ExActivity {
    /**
     * Latest mirrored frame; each new frame recycles the previous one before replacing it.
     */
    private Bitmap mBitmap = null;
    private TextView mLockTop, mLockBottom;
    private SurfaceView mMainView;
    private RelativeLayout mlrMain;
    /**
     * mLock keeps taps from reaching the remote app; mShowLock decides whether the lock icon is
     * drawn, is cleared by the first tap-unlock and is set again only in onCreate.
     */
    private boolean mLock, mShowLock;
    /**
     * 4 just after an unlock or tap, then 3, 2, 1 during the autolock countdown, and 0 while
     * locked.
     */
    private int timeLockDelay;
    private Handler handlerLockDelay = null;
    private Runnable runnableLockDelay = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("InOut_", "Screencast onCreate");

        setContentView(R.layout.screencast);
        mLockTop = findViewById(R.id.tvLockTop);
        mLockBottom = findViewById(R.id.tvLockBottom);
        mMainView = findViewById(R.id.svScreencast);
        mlrMain= findViewById(R.id.rlScreencast);
        mMainView.setZOrderOnTop(true);

        mShowLock = true;

        handlerLockDelay = new Handler();
        runnableLockDelay = new Runnable() {
            public void run() {
                updateLockDelay();
            }
        };

        // Drag-locks or unlocks, or tap interacts with tennis app
        mlrMain.setOnTouchListener(new View.OnTouchListener() {
            // Down position kept so the release can be classed as a tap or a drag.
            float downX, downY;
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    downX = event.getX(); downY = event.getY();
                }
                else if(event.getAction() == MotionEvent.ACTION_UP) {
                    // If you tap lock, unlock
                    if(mLock && Math.abs(downX - event.getX()) <= 10 && Math.abs(downY - event.getY()) <= 10) {
                        mLock = false; mShowLock = false;
                        updateLock();
                    }
                    // If you tap mirror, send interact click to tennis app
                    else if(Math.abs(downX - event.getX()) <= 10 && Math.abs(downY - event.getY()) <= 10){
                        // Clicks are forwarded only before the countdown starts; during 3, 2, 1 a
                        // tap just restarts the timer through updateLock.
                        if(timeLockDelay <= 0 || timeLockDelay >= 4) {
                            int x = ((int)event.getX() - mMainView.getLeft());
                            // Offsets from the surface's top-left are scaled by 240/320 into frame
                            // pixels, e.g. 160 px right and 80 px down gives (120, 60).
                            x = x*240/320;
                            int y = ((int)event.getY() - mMainView.getTop());
                            y = y*240/320;
                            if(x >= 0 && x <= 240 && y >= 0 && y <= 240) {
                                Log.i("InOut", "Screencast Sending click event (" + x + "," + y + ")");
                                String msg = "click " + x + " " + y;
                                ((App)getApplication()).sendWebsocket(msg);

                            }
                        }
                        updateLock();
                    }
                    // If you drag down, lock
                    else if(downY - event.getY() <= -100) {
                        // Reached only for a move over 10 px that ends at least 100 px below where
                        // the finger went down.
                        mLock = true;
                        updateLock();
                    }
                }
                // Consuming every event, ACTION_DOWN included, keeps the rest of the gesture
                // coming to this listener.
                return true;
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i("InOut_", "Screencast onResume");

        // Every resume starts locked.
        mLock = true;
        updateLock();

        startupWebsocket();
    }

    private void startupWebsocket() {

        ((App)getApplication()).startWebsocket(this, App.WEBSOCKET_SCREENCAST);

        // After 500 ms the remote side is asked to send the screen again.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                ((App)getApplication()).sendWebsocket("update-screen");
            }
        }, 500);
    }

    private void updateLock() {
        // Cancelling first leaves at most one pending autolock callback, so each call restarts the
        // 10 s wait.
        handlerLockDelay.removeCallbacks(runnableLockDelay);
        mLockTop.setText(mLock ? "Press to unlock" : "↓Lock↓");
        mLockBottom.setText(!mLock ? "↓Lock↓" : "Press to unlock");

        // Redrawn so the lock icon appears or vanishes at once.
        updateMirror();
        if(!mLock) {
            timeLockDelay = 4;
            // After 10 s without taps, updateLockDelay shows 3, 2, 1 a second apart and locks on
            // reaching 0.
            handlerLockDelay.postDelayed(runnableLockDelay, 10000);
        }
        else
            timeLockDelay = 0;
    }

    private void updateLockDelay() {
        // A lock set meanwhile ends the countdown.
        if(mLock)
            return;

        timeLockDelay--;
        if(timeLockDelay == 0) {
            mLock = true;
            updateLock();
            return;
        }

        mLockTop.setText("AutoLock " + timeLockDelay + "s");
        mLockBottom.setText("AutoLock " + timeLockDelay + "s");

        handlerLockDelay.postDelayed(runnableLockDelay, 1000);
    }

    private void updateMirror() {
        SurfaceHolder sh = mMainView.getHolder();
        // While the surface is not ready nothing is drawn; the frame stays in mBitmap for the next
        // update.
        if (sh.getSurface().isValid()) {
            Canvas canvas = sh.lockCanvas();
            if(mBitmap != null && !mBitmap.isRecycled())
                canvas.drawBitmap(mBitmap, null, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), null);

            if(mLock && mShowLock) {
                Drawable d = getResources().getDrawable(R.drawable.locked);
                // A 100x100 icon centred on the surface.
                d.setBounds(canvas.getWidth()/2-50, canvas.getHeight()/2-50, canvas.getWidth()/2+50, canvas.getHeight()/2+50);
                d.draw(canvas);
            }

            sh.unlockCanvasAndPost(canvas);
        }
    }

    Runnable myRunnableUpdateMirror = new Runnable() {
        public void run() {
            updateMirror();
        }
    };

    public void receiveWebsocket(byte[] bytes, boolean savedLine) {
        if(bytes == null)
            ;
        else if(bytes[0] == ',' && bytes.length >= 172801) { // Normal RGB
            int r, g, b;
            int[] colors = new int[240*240];
            for(int i = 0; i < 240 * 240; i++) {
                r = bytes[3*i + 0 +1];
                if (r < 0) r += 256;
                g = bytes[3*i + 1 +1];
                if (g < 0) g += 256;
                b = bytes[3*i + 2 +1];
                if (b < 0) b += 256;
                colors[i] = Color.rgb(r, g, b);
            }
            if(mBitmap != null && !mBitmap.isRecycled())
                mBitmap.recycle();
            mBitmap = Bitmap.createBitmap(colors, 240, 240, Bitmap.Config.ARGB_8888);
            // Posted with runOnUiThread so the drawing always runs on the UI thread.
            runOnUiThread(myRunnableUpdateMirror);
        }
        else if(bytes[0] == '-' && bytes.length >= 86401) { // Condensed YUV
            int r, g, b, y1, cr, cb;
            int[] colors = new int[240*240];
            for(int i = 0; i < 240 * 240; i++) {
                // '-' frame: header, 57600 luma bytes, then one cb, cr pair per 2x2 pixel block,
                // each pair of rows sharing a 240-byte chroma row (1 + 57600 + 28800 = 86401).
                // E.g. row 3, column 5 gives j = 1*240 + 2*2 = 244, so cb is byte 57845 and cr
                // byte 57846.
                int j = ((i/240)/2)*240+(i%240)/2*2;
                y1 = bytes[1+i] & 0xFF;
                cb = bytes[57600 + 1 + j] & 0xFF;
                cr = bytes[57600 + 1 + j+1] & 0xFF;

                // The BT.601 video-range YCbCr to RGB formula; results can leave 0..255 and are
                // clamped.
                float c = (y1 - 16) * 1.164F;
                float d = cb - 128;
                float e = cr - 128;

                r = (int) (1.596F*e + c);
                g = (int) (c - e*0.813F - 0.391F*d);
                b = (int) (c + d*2.018F);
                colors[i] = Color.rgb(MathUtils.clamp(r, 0, 255), MathUtils.clamp(g, 0, 255), MathUtils.clamp(b, 0, 255));
            }
            if(mBitmap != null && !mBitmap.isRecycled())
                mBitmap.recycle();
            mBitmap = Bitmap.createBitmap(colors, 240, 240, Bitmap.Config.ARGB_8888);
            runOnUiThread(myRunnableUpdateMirror);
        }
        else if(bytes[0] == '.' && bytes.length >= 1) {
            if(mBitmap != null && !mBitmap.isRecycled())
                mBitmap.recycle();
            // Everything after the header byte is decoded as a compressed image; if decoding fails
            // mBitmap is null and no frame is drawn.
            mBitmap = BitmapFactory.decodeByteArray(bytes, 1, bytes.length-1);
            runOnUiThread(myRunnableUpdateMirror);
        }
    }
}
