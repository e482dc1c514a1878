/*
 * An activity that draws the most recent ball bounces, taken from the application's
 * `mReceivedStrings` list, onto a court image, and shows a large In, Out or Net call for one
 * selected bounce. `onCreate` decodes every bitmap once. `onResume` rebuilds the layout through
 * `createUI` and starts the application's websocket in line-call mode. `updateUI` then renders the
 * court, the practice percentages, the markers and the button states. `mBounceNumber` is shared by
 * the buttons, the court tap and `receiveWebsocket`: it counts back from the newest entry, and -1
 * means no entry is selected.
 */
package tennis.inout.inout;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * In/Out Line Call
 */
public class LineCall extends ExActivity
{
	/**
	 * Holds this activity so the anonymous click listeners can pass it as the `Intent` context and
	 * start `Review` from it.
	 */
	private LineCall mLineCall;
    private SurfaceView mCourt;
    private ImageView mLeft;
    private Bitmap mCourtB;
    private Bitmap mCourtRB;
    /**
     * Stays true until the helper overlay has been drawn once; it is read from preferences with a
     * default of true.
     */
    private boolean mCourtFirstTime;
    private Bitmap mCourtFirstTimeB;
    private Bitmap mInB;
    private Bitmap mInCircleB;
    private Bitmap mOutB;
    private Bitmap mOutCircleB;
    private ImageView mCall;
    /**
     * Counts back from the newest received entry, so 0 is the newest one; the previous button caps
     * it at 10, which matches the 11 markers drawn.
     */
    private int mBounceNumber;
    /**
     * 0 selects the upright layout and any other value selects the rotated layout; `updateUI`
     * narrows a nonzero value to 1 or 3.
     */
    private int mRotation;
    private ImageButton mPrevious, mNext;
    private TextView mTime;

	
	@Override
    public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);
        mLineCall=this;
        // A missing key reads as 0, and a stored 2 is folded into 0, so the saved value only
        // decides between the two layouts.
        mRotation=settingsReadI("rotation"); if (mRotation==2) mRotation=0;

        mCourtB=BitmapFactory.decodeResource(getResources(), R.drawable.court);
        mCourtRB=BitmapFactory.decodeResource(getResources(), R.drawable.courtr);
        mCourtFirstTimeB=BitmapFactory.decodeResource(getResources(), R.drawable.courthelper);
        mInB=BitmapFactory.decodeResource(getResources(), R.drawable.ballin);
        mInCircleB=BitmapFactory.decodeResource(getResources(), R.drawable.ballincircle);
        mOutB=BitmapFactory.decodeResource(getResources(), R.drawable.ballout);
        mOutCircleB=BitmapFactory.decodeResource(getResources(), R.drawable.balloutcircle);
        mBounceNumber=-1;
        mCourtFirstTime=settingsReadB("CourtFirstTime");
    }
    
    
	/**
	 * Replaces the whole content view, so every view field and listener is looked up and attached
	 * again on each call; `doMore` decides whether a redraw is scheduled.
	 */
	private void createUI(boolean doMore)
	{
		if (mRotation==0)
			setContentView(R.layout.linecall);
		else
			setContentView(R.layout.linecallr);

        mCourt=findViewById(R.id.svCourt);
        // Places the surface above the window, which together with the transparent format set in
        // `updateUI` lets the cleared areas show through.
        mCourt.setZOrderOnTop(true);
        mCall=findViewById(R.id.ivCall);
        mLeft=findViewById(R.id.ivLeft);
        mTime=findViewById(R.id.tvTime);
        mPrevious=findViewById(R.id.ibPrev);
        mPrevious.setOnClickListener(new View.OnClickListener()
    	{
            public void onClick(View v)
            {
            	if (((App)getApplication()).mReceivedStrings.size()==0) mBounceNumber=-1;
            	else
            	{
            		// Previous steps to an older bounce: with 5 entries and a selection of 4, the
            		// index becomes 5 and is then clamped to 4; with 20 entries it stops at 10.
            		mBounceNumber++;
            		if (mBounceNumber>=10) mBounceNumber=10;
            		if (mBounceNumber>((App)getApplication()).mReceivedStrings.size()-1) mBounceNumber=((App)getApplication()).mReceivedStrings.size()-1;
            	}
            	updateUI(false);
            }
        });
        mNext=findViewById(R.id.ibNext);
        mNext.setOnClickListener(new View.OnClickListener()
    	{
            public void onClick(View v)
            {
            	if (((App)getApplication()).mReceivedStrings.size()==0) mBounceNumber=-1;
            	else
            	{
            		// Next steps toward the newest bounce and never goes below 0.
            		mBounceNumber--;
            		if (mBounceNumber<0) mBounceNumber=0;
            	}
            	updateUI(false);
            }
        });
        mCourt.setOnClickListener(new View.OnClickListener()
    	{
            public void onClick(View v)
            {
            	// Entries are tab-separated as call, two coordinates and a timestamp, and they are
            	// read from the end of the list. Only a call of 0 or more opens `Review`, so a net
            	// entry (-1) does nothing when tapped.
            	if (mBounceNumber!=-1 && mBounceNumber<=((App)getApplication()).mReceivedStrings.size()-1)
            	{
	            	String[] receivedSplit = ((App)getApplication()).mReceivedStrings.get(((App)getApplication()).mReceivedStrings.size()-1-mBounceNumber).split("\t");
	            	int inout=Integer.parseInt(receivedSplit[0]);
	            	if (inout>=0)
	            	{
	            		Intent intent = new Intent(mLineCall, Review.class);
	            		intent.putExtra("mRequestTimestamp", receivedSplit[3]);
	            		mLineCall.startActivity(intent);
	            	}
            	}
            }
        });
        mLeft.setOnClickListener(new View.OnClickListener()
    	{
            public void onClick(View v)
            {
            	// Switches between the upright layout and rotation 3, saves the choice and
            	// rebuilds the layout, which also schedules a redraw.
            	mRotation=mRotation==0?3:0;
            	settingsWriteI("rotation", mRotation);
                createUI(true);
            }
        });
        // Every layout rebuild moves the selection back to the newest bounce, or to none when the
        // list is empty.
        mBounceNumber=((App)getApplication()).mReceivedStrings.size()==0?-1:0;
        // `updateUI` draws only when the surface is valid, so the first redraw is posted 500 ms
        // after the layout is set instead of running inside this call.
        if (doMore)
	        new Handler().postDelayed(new Runnable()
	    	{
	            public void run()
	            {
	                updateUI(false);
	            }
	        }, 500);
	}
	
	
    private boolean settingsReadB(String name)
    {
    	SharedPreferences settings=getSharedPreferences("wearInOutWatch", MODE_PRIVATE);
    	// The default of true means a fresh install shows the helper overlay.
    	return(settings.getBoolean(name, true));
    }
    
    private void settingsWriteB(String name, boolean value)
    {
    	SharedPreferences settings=getSharedPreferences("wearInOutWatch", MODE_PRIVATE);
    	SharedPreferences.Editor edSettings=settings.edit();
    	// Only this key changes; the other keys of this preferences file are kept.
    	edSettings.putBoolean(name, value);
    	edSettings.commit();
    }
    
    
    private int settingsReadI(String name)
    {
    	SharedPreferences settings=getSharedPreferences("wearInOutWatch", MODE_PRIVATE);
    	return(settings.getInt(name, 0));
    }
    
    private void settingsWriteI(String name, int value)
    {
    	SharedPreferences settings=getSharedPreferences("wearInOutWatch", MODE_PRIVATE);
    	SharedPreferences.Editor edSettings=settings.edit();
    	edSettings.putInt(name, value);
    	edSettings.commit();
    }
    
    
    @Override
    public void onPause()
    {
        super.onPause();
    }


    @Override
    public void onResume()
    {
        super.onResume();
        // Runs on every resume, so the saved rotation is applied and the selection returns to the
        // newest bounce before the websocket is started.
        createUI(true);
        startupWebsocket();
    }
    
    
    private void startupWebsocket()
    {
        ((App)getApplication()).startWebsocket(this, App.WEBSOCKET_LINECALL);
    }
    
    
    private void drawTextMiddle(String text, int x, int y, Paint paint, Canvas canvas)
    {
    	// Subtracts half the measured text width to center the text on `x`; `y` stays the
    	// baseline.
    	canvas.drawText(text, x-paint.measureText(text)/2, y, paint);
    }
    
    
    /**
     * Only the websocket path passes `doVibrate` as true; button presses and layout redraws pass
     * false.
     */
    private void updateUI(boolean doVibrate)
	{
    	Canvas c;
    	// Any rotated layout is turned to 3 when `mMyselfSide` is 0 and to 1 otherwise, so the
    	// court's orientation follows the player's side.
    	if (mRotation!=0) mRotation=((App)getApplication()).mMyselfSide==0?3:1;
    	Date d=new Date();
		// Takes the device's localized time pattern, so the clock shows in 12-hour or 24-hour form
		// as the user has set it.
		String s=((SimpleDateFormat)DateFormat.getTimeFormat(getApplicationContext())).toLocalizedPattern();
		SimpleDateFormat formatter=new SimpleDateFormat(s, Locale.getDefault());
		String dateString=formatter.format(d);
    	// Whole minutes since `mTimeStart`: 150 s of play shows as "2min".
    	long seconds=(d.getTime()-((App)getApplication()).mTimeStart)/1000;
    	if (mRotation==0 || mRotation==2) mTime.setText(dateString+" ("+seconds/60+"min)");
    	else mTime.setText(dateString+"\n("+seconds/60+"min)");
        SurfaceHolder holder=mCourt.getHolder();
        holder.setFormat(PixelFormat.TRANSPARENT);
        // When the surface is not ready, nothing is drawn, but the call image and the button
        // states below are still refreshed.
        if (holder.getSurface().isValid())
        {
        c=holder.lockCanvas();
        c.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        c.drawBitmap(mRotation!=1&&mRotation!=3?mCourtB:mCourtRB, null, new Rect(0, 0, c.getWidth(), c.getHeight()), null);
        Paint p=new Paint();
        p.setColor(Color.BLUE);
        // A blue dot marks the player's end: at 7.5% or 92.5% of the width in the rotated layouts,
        // and at 92.5% of the height in the upright one. For example, a width of 400 gives x = 30.
        if (mRotation==3 && ((App)getApplication()).mMyselfSide!=-1)
        	c.drawCircle(75*c.getWidth()/1000, c.getHeight()/2+1, 10, p);
        else if (mRotation==1 && ((App)getApplication()).mMyselfSide!=-1)
        	c.drawCircle(925*c.getWidth()/1000, c.getHeight()/2+1, 10, p);
        else if (mRotation==0)
        	c.drawCircle(c.getWidth()/2+1, 925*c.getHeight()/1000, 10, p);
        
        if (((App)getApplication()).mMyselfSide!=-1)
        {
        	String inOutMyself=null;
        	// Integer percentage, shown only when both counts are nonzero, which also avoids a
        	// division by zero: 7 in out of 9 gives 700/9 = 77, shown as "77% In".
        	if (((App)getApplication()).practiceTotalMyself!=0 && ((App)getApplication()).practiceInMyself!=0)
        		inOutMyself=(100*((App)getApplication()).practiceInMyself/((App)getApplication()).practiceTotalMyself)+"% In";
        	String inOutOpponent=null;
        	if (((App)getApplication()).practiceTotalOpponent!=0 && ((App)getApplication()).practiceInOpponent!=0)
        		inOutOpponent=(100*((App)getApplication()).practiceInOpponent/((App)getApplication()).practiceTotalOpponent)+"% In";
        	p.setTextSize(20);
            p.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
	        p.setColor(Color.CYAN);
	        if (mRotation==0)
	    		{
	    			c.save();
	            	// The canvas is turned 90° about its center, so the text positions use the
	            	// height for x and the width for y, and `mMyselfSide` swaps which label goes
	            	// to which end.
	            	c.rotate(90, c.getWidth()/2, c.getHeight()/2);
            		drawTextMiddle("Me"+(inOutMyself!=null?" "+inOutMyself:""), 100*c.getHeight()/100, ((App)getApplication()).mMyselfSide==0?((-20*c.getWidth())/100):(73*c.getWidth()/100), p, c);
            		drawTextMiddle("Opp."+(inOutOpponent!=null?" "+inOutOpponent:""), 100*c.getHeight()/100, ((App)getApplication()).mMyselfSide==0?(73*c.getWidth())/100:((-20*c.getWidth())/100), p, c);
	            	c.restore();
	    		}
	        else if (mRotation==1 || mRotation==3)
	    		{
            		drawTextMiddle("Me"+(inOutMyself!=null?" "+inOutMyself:""), 50*c.getWidth()/100, 95*c.getHeight()/100, p, c);
            		drawTextMiddle("Opp."+(inOutOpponent!=null?" "+inOutOpponent:""), 50*c.getWidth()/100, 10*c.getHeight()/100, p, c);
	    		}
        }
        
        // Draws at most the 11 newest entries; i = 0 is the newest.
        for (int i=0; i<=10; i++)
        {
        	if (i<((App)getApplication()).mReceivedStrings.size())
        	{
            	String[] receivedSplit = ((App)getApplication()).mReceivedStrings.get(((App)getApplication()).mReceivedStrings.size()-1-i).split("\t");
            	int inout=Integer.parseInt(receivedSplit[0]);
            	float location0=Float.parseFloat(receivedSplit[1]);
            	float location1=Float.parseFloat(receivedSplit[2]);
            	Vibrator vi=(Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
                if (mBounceNumber==i)
                {
                	// The phone vibrates only for an Out call on the newest bounce that arrived by
                	// websocket. The pattern means no delay, then one second of vibration, and -1
                	// turns off repeating.
                	if (doVibrate && inout==0 && mBounceNumber==0) vi.vibrate(new long[] { 0, 1000 }, -1);
                	// A call of 1 or more shows In and -1 shows Net; any other value, 0 included,
                	// shows Out.
                	mCall.setImageResource(inout>=1?(mRotation==1||mRotation==3?R.drawable.inr:R.drawable.in):(inout==-1?(mRotation==1||mRotation==3?R.drawable.netr:R.drawable.net):(mRotation==1||mRotation==3?R.drawable.outr:R.drawable.out)));
                }
                // One coordinate unit is 1/100 of the court's short side: with a width of 300 in
                // the upright layout, location0 = 10 gives x = 150 − 30 = 120.
                float factor=(mRotation==1||mRotation==3?c.getHeight():c.getWidth())*4/400f;
                float x=0f; float y=0f;
                if (mRotation==3)
                {
	                x=c.getWidth()/2f-(location1)*factor;
	                y=c.getHeight()/2f-(location0)*factor;
                }
                else if (mRotation==2)
                {
	                x=c.getWidth()/2f+(location0)*factor;
	                y=c.getHeight()/2f-(location1)*factor;
                }
                else if (mRotation==1)
                {
	                x=c.getWidth()/2f+(location1)*factor;
	                y=c.getHeight()/2f+(location0)*factor;
                }
                else if (mRotation==0)
                {
	                x=c.getWidth()/2f-(location0)*factor;
	                y=c.getHeight()/2f+(location1)*factor;
                }
                // Both In and Out markers are sized from the In bitmaps, with the circled size
                // used for the selected bounce.
                int w=mBounceNumber==i?mInCircleB.getWidth():mInB.getWidth();
                int h=mBounceNumber==i?mInCircleB.getHeight():mInB.getHeight();
                // Clamps the center so the whole marker stays on the canvas: with w = 20, an x of
                // 3 becomes 10.
                if (x<w/2f) x=w/2f;
                if (x>c.getWidth()-w/2f) x=c.getWidth()-w/2f;
                if (y<h/2f) y=h/2f;
                if (y>c.getHeight()-h/2f) y=c.getHeight()-h/2f;
	            // Only a call of exactly 1 uses the In bitmap; every other value, net included, is
	            // drawn with the Out bitmap.
	            c.drawBitmap(mBounceNumber==i?(inout==1?mInCircleB:mOutCircleB):(inout==1?mInB:mOutB), null, new Rect(Math.round(x)-w/2, Math.round(y)-h/2, Math.round(x)+w/2, Math.round(y)+h/2), null);
        	}
        }
        
        // The helper is drawn only once, on the first render that has a bounce, and the cleared
        // flag is saved so it does not return on a later launch.
        if (mCourtFirstTime && ((App)getApplication()).mReceivedStrings.size()>0)
        {
	        c.drawBitmap(mCourtFirstTimeB, null, new Rect(c.getWidth()/2-40, c.getHeight()/2-40, c.getWidth()/2+40, c.getHeight()/2+40), null);
	        mCourtFirstTime=false;
	        settingsWriteB("CourtFirstTime", false);
        }
        
        // Must follow every successful `lockCanvas`, otherwise the surface stays locked and
        // nothing is shown.
        holder.unlockCanvasAndPost(c);
        }
        if (((App) getApplication()).mReceivedStrings.size()==0) mCall.setImageResource(mRotation==1||mRotation==3?R.drawable.readyr:R.drawable.ready);
        // Previous is enabled only when an older entry exists and the selection is still below the
        // cap of 10.
        mPrevious.setImageResource(((App)getApplication()).mReceivedStrings.size()>1 && mBounceNumber<((App)getApplication()).mReceivedStrings.size()-1 && mBounceNumber<10 ? R.drawable.iconprevious : R.drawable.iconpreviousdisabled);
        // Next is enabled only when a newer bounce than the selected one exists.
        mNext.setImageResource(((App)getApplication()).mReceivedStrings.size()==0 || mBounceNumber<=0 ? R.drawable.iconnextdisabled : R.drawable.iconnext);
    }
    
    
    /**
     * A single shared runnable is posted for websocket updates, and it redraws with vibration
     * allowed.
     */
    Runnable myRunnableUpdateUI = new Runnable()
	{
    	public void run()
    	{
    		updateUI(true);
    	}
	};

	@Override
	public void receiveWebsocket(byte[] data, boolean savedLine) 
	{
		Log.i("InOut_", "LineCall receiveWebsocket "+savedLine);
		if (savedLine)
		{
			// A frame saved as a ball resets the selection to the newest bounce. The redraw is
			// posted to the UI thread because it changes views, and it allows vibration. Other
			// frames are ignored.
			mBounceNumber=0;
			runOnUiThread(myRunnableUpdateUI);
		}
	}
}
