/*
 * Downloads eight frames of a line call one at a time over the App's websocket and shows them as a
 * looping review on a SurfaceView. requestImg sends one request per frame. Each reply to
 * receiveWebsocket is decoded into mBitmaps at the current request count, and only then is the
 * next frame requested, so frames arrive strictly in order. mReviewNumber is shared by the buttons
 * and the draw loop: its sign means playing or paused, its size is the frame slot, and zero stops
 * the loop. The loop starts paused once the first frame is stored, and the play controls appear
 * only after all eight are in.
 */
package tennis.inout.inout;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class Review extends ExActivity {
    /**
     * Nine slots so counts 1 to 8 index it directly; while downloading, requestImg keeps
     * mRequestNumber in that range.
     */
    private Bitmap[] mBitmaps;
    private TextView mTransferring;
    private SurfaceView mReview;
    private ImageButton mPlay, mPlayNext;
    private RelativeLayout mrlPlay;
    /**
     * mRequestNumber counts requests sent and becomes -1 once all frames are stored; mReviewNumber
     * is positive while playing, negative while paused on that slot, 0 before the first frame and
     * after onDestroy.
     */
    private int mRequestNumber, mReviewNumber;
    private boolean mReviewDownloaded;
    private String mRequestTimestamp;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBitmaps = new Bitmap[9];
        mRequestNumber = mReviewNumber = 0;

        setContentView(R.layout.review);
        mReview = findViewById(R.id.svReview);
        mTransferring = findViewById(R.id.tvTransferring);
        mrlPlay = findViewById(R.id.rlPlay);
        mPlay = findViewById(R.id.ibPlay);
        mPlayNext = findViewById(R.id.ibPlayNext);

        mrlPlay.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                // Negating swaps play and pause on the same frame, e.g. paused at -5 resumes
                // playing from 5; a 0 stays 0.
                mReviewNumber = -mReviewNumber;
                mPlay.setImageResource(mReviewNumber>=0 ? R.drawable.stop : R.drawable.play);
            }
        });
        mPlay.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                // Playing becomes paused on frame 1; paused or 0 starts playing from frame 1.
                mReviewNumber = mReviewNumber>0 ? -1 : 1;
                mPlay.setImageResource(mReviewNumber>=0 ? R.drawable.stop : R.drawable.play);
            }
        });
        mPlayNext.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                // Steps only while paused: -1 to -2 and so on, with -8 wrapping back to -1.
                if(mReviewNumber >= 0)
                    return;
                else if(Math.abs(mReviewNumber) >= 8)
                    mReviewNumber = -1;
                else
                    mReviewNumber--;
            }
        });

        Intent intent = getIntent();
        mRequestTimestamp = intent.getStringExtra("mRequestTimestamp");

        requestImg();
    }

    /**
     * Maps the request count to the frame suffix sent to the server: counts 1 to 8 give 6, 7, 8,
     * 1, 2, 3, 4, 5, e.g. (3+4)%8+1 = 8, so slot 1 holds frame 6.
     */
    private int translateRequestNumber() {
        return (mRequestNumber+4)%8 + 1;
    }

    private void requestImg() {
        if(mRequestNumber == -1) {
            Log.i("InOut_", "LineCall requestImg -1 stopping");
            return;
        }

        // Incremented before sending, so the reply is stored by receiveWebsocket at this new
        // count.
        mRequestNumber++;
        if(mRequestNumber <= 8) {
            Log.i("InOut_", "LineCall requestImg #" + mRequestNumber + " " + mRequestTimestamp + "_0" + translateRequestNumber());
            ((App)getApplication()).sendWebsocket("requestimg " + mRequestTimestamp + "_0" + translateRequestNumber());

            // A count of 2 means the reply to request 1 has just been stored in slot 1, which -1
            // shows.
            if(mRequestNumber == 2) {
                mReviewNumber = -1; runOnUiThread(updateReview); // Start the review paused once the first image has arrived
            }
        }
        else {
            Log.i("InOut_", "LineCall requestImg end");
            // -1 makes receiveWebsocket drop later image replies, and mReviewDownloaded lets the
            // draw loop show the play controls.
            mRequestNumber = -1;
            mReviewDownloaded = true;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarted on every resume, registering this activity for line-call replies.
        startupWebsocket();
    }

    @Override
    public void onDestroy() {
        // Zero ends the display loop of updateReviewFn.
        mReviewNumber = 0;
        super.onDestroy();
    }

    private void startupWebsocket() {
        ((App)getApplication()).startWebsocket(this, App.WEBSOCKET_LINECALL);
    }

    Runnable updateReview = new Runnable() {
        public void run() {
            updateReviewFn();
        }
    };

    /**
     * Draws one frame, then schedules itself again after 500 ms on a new Handler.
     */
    private void updateReviewFn() {
        // Zero means no frame is ready yet, or the screen is gone. Once set, mReviewNumber returns
        // to 0 only in onDestroy, so the loop keeps going until then.
        if(mReviewNumber == 0)
            return;

        mTransferring.setVisibility(View.GONE);
        mReview.setVisibility(View.VISIBLE);
        // Play controls stay hidden until every frame is stored; the next button shows only while
        // paused.
        mrlPlay.setVisibility(mReviewDownloaded ? View.VISIBLE : View.GONE);
        mPlayNext.setVisibility(mReviewDownloaded && mReviewNumber<0 ? View.VISIBLE : View.GONE);

        // Each tick while playing advances one slot and wraps 9 to 1, so starting from 1 it shows
        // 2, 3 … 8, 1 at half-second steps.
        if(mReviewNumber > 0)
            mReviewNumber++;
        if(mReviewNumber >= 9)
            mReviewNumber = 1;

        SurfaceHolder sh = mReview.getHolder();
        if (sh.getSurface().isValid()) {
            Canvas canvas = sh.lockCanvas();
            canvas.drawColor(Color.BLACK);
            // The absolute value gives the slot whether playing or paused; a missing or recycled
            // frame leaves the surface black.
            if(mBitmaps[Math.abs(mReviewNumber)] != null && !mBitmaps[Math.abs(mReviewNumber)].isRecycled()) {
                canvas.drawBitmap(mBitmaps[Math.abs(mReviewNumber)], null, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), null);
            }
            sh.unlockCanvasAndPost(canvas);
        }

        if(mReviewNumber != 0)
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    updateReviewFn();
                }
            }, 500);
    }

    @Override
    public void receiveWebsocket(byte[] bytes, boolean savedLine) {
        if(bytes == null)
            ;
        else if(bytes[0] == '/' && bytes.length == 57601) {
            Log.i("InOut_", "LineCall onMessage Image[0]=47 #" + mRequestNumber);

            if(mRequestNumber == -1)
                return;

            int[] colors = new int[240*240];
            for(int y = 0; y < 120; y++)
                for(int x = 0; x < 120; x++) {
                    // E.g. the block at x=0, y=0 reads r from byte 1, g from 2, b from 241 and nIR
                    // from 242.
                    int r = bytes[(y*2)*240 + 1 + 2*x];
                    // Java bytes are signed; adding 256 maps -128..-1 to 128..255.
                    if(r < 0) r += 256;
                    int g = bytes[(y*2)*240 + 1 + 2*x+1];
                    if(g < 0) g += 256;
                    int b = bytes[(y*2+1)*240 + 1 + 2*x];
                    if(b < 0) b += 256;
                    int nIR = bytes[(y*2+1)*240 + 1 + 2*x+1];
                    if (nIR < 0) nIR += 256;
                    // Color.rgb gets nIR as red, g (top row) or b (bottom row) as green, and r as
                    // blue.
                    colors[(y*2)*240 + 2*x] = Color.rgb(nIR, g, r);
                    colors[(y*2)*240 + 2*x+1] = Color.rgb(nIR, g, r);
                    colors[(y*2+1)*240 + 2*x] = Color.rgb(nIR, b, r);
                    colors[(y*2+1)*240 + 2*x+1] = Color.rgb(nIR, b, r);
                }
            if(mBitmaps[mRequestNumber] != null && !mBitmaps[mRequestNumber].isRecycled())
                mBitmaps[mRequestNumber].recycle();
            mBitmaps[mRequestNumber] = Bitmap.createBitmap(colors, 240, 240, Bitmap.Config.ARGB_8888);

            // Asking for the next frame only after storing this one keeps mRequestNumber equal to
            // the slot of the pending reply.
            requestImg();
        }
        else if(bytes[0] == '.' && bytes.length >= 1) {
            Log.i("InOut_", "LineCall onMessage Image[0]=46 #" + mRequestNumber + " length: " + bytes.length);

            if(mRequestNumber == -1)
                return;

            if(mBitmaps[mRequestNumber] != null && !mBitmaps[mRequestNumber].isRecycled())
                mBitmaps[mRequestNumber].recycle();
            // Everything after the header byte is decoded; if BitmapFactory cannot decode it, the
            // slot becomes null and is drawn black.
            mBitmaps[mRequestNumber] = BitmapFactory.decodeByteArray(bytes, 1, bytes.length-1);
            requestImg();
        }
    }
}
