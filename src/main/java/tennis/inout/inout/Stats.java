/*
 * Computes practice statistics from the ball records kept in the App's mReceivedStrings and shows
 * them in four labels, with two buttons that open StatsGraph and Coaching. updateUI reads every
 * stored tab-separated row to count balls per side and the share with a positive num, then walks
 * back from the newest row to find each side's latest speed. It runs once in onCreate and again,
 * on the UI thread, whenever receiveWebsocket reports a saved line; the websocket is restarted in
 * line-call mode on each resume.
 */
package tennis.inout.inout;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

public class Stats extends ExActivity {
    /**
     * Inside the anonymous listeners "this" is the listener, so they use this field as the
     * Context.
     */
    private Stats mStats;
    private TextView mStatsGraphT, mCoachingT;
    private ImageButton mStatsGraphB, mCoachingB;
    private TextView mPracticeMyself, mPracticeOpponent, mPracticeMyselfLast, mPracticeOpponentLast;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mStats = this;

        setContentView(R.layout.stats);

        mStatsGraphT = findViewById(R.id.tvStatsGraph);
        mStatsGraphB = findViewById(R.id.ibStatsGraph);
        mStatsGraphB.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                Intent intent = new Intent(mStats, StatsGraph.class);
                mStats.startActivity(intent);
            }
        });

        mCoachingT = findViewById(R.id.tvCoaching);
        mCoachingB = findViewById(R.id.ibCoaching);
        mCoachingB.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                Intent intent = new Intent(mStats, Coaching.class);
                mStats.startActivity(intent);
            }
        });

        mPracticeMyself = findViewById(R.id.tvPracticeMyself);
        mPracticeOpponent = findViewById(R.id.tvPracticeOpponent);
        mPracticeMyselfLast = findViewById(R.id.tvPracticeMyselfLast);
        mPracticeOpponentLast = findViewById(R.id.tvPracticeOpponentLast);

        updateUI();
    }

    /**
     * Rebuilds all labels from the whole list on each call; only rows with exactly 7 tab-separated
     * fields are used, reading num from field 0, field from 1, time from 3, speed from 4 and
     * bounce from 6.
     */
    private void updateUI() {
        int nPracticeMine = 0, nPracticeMineLeft = 0, nPracticeOpponent = 0, nPracticeOpponentLeft = 0;
        double fTimeOfLastHit = 0;
        int len = ((App) getApplication()).mReceivedStrings.size();

        if(len >= 1) {
            String all = ((App)getApplication()).mReceivedStrings.get(len-1);
            String[] rows = all.split("\t");
            if(rows.length == 7)
                fTimeOfLastHit = Double.parseDouble(rows[3]);
        }

        // Count practice balls for me and for the opponent
        for (int i = 0; i < len; i++) {
            String all = ((App) getApplication()).mReceivedStrings.get(i);
            String[] rows = all.split("\t");
            if (rows.length == 7) {
                // A 7-field row holding a non-numeric value makes the parse throw, which ends the
                // whole update.
                int num = Integer.parseInt(rows[0]);
                float field = Float.parseFloat(rows[1]);
                double fTime = Double.parseDouble(rows[3]);
                int bounce = Integer.parseInt(rows[6]);

                // Field 0 always falls into this first group, whatever the bounce; bounce values
                // other than 0 and 1 fall in neither group and are not counted.
                if ((field <= 0 && bounce == 1) || (field >= 0 && bounce == 0)) {
                    if(num == -1) { // I cannot hit this ball
                        nPracticeOpponent++;
                    }
                    else { // I can hit this ball
                        nPracticeMine++;

                        // Only a positive num adds to the left count; num 0 adds to the total
                        // alone.
                        if(num > 0)
                            nPracticeMineLeft++;
                    }
                } else if ((field >= 0 && bounce == 1) || (field <= 0 && bounce == 0)) {
                    if(num == -1) { // I hit this ball
                        nPracticeMine++;
                    }
                    else { // Opponent hit this ball
                        nPracticeOpponent++;

                        if(num > 0)
                            nPracticeOpponentLeft++;
                    }
                }

                if(fTimeOfLastHit != 0 && fTimeOfLastHit - fTime > 300) {
                    if ((field <= 0 && bounce == 1) || (field >= 0 && bounce == 0)) {
                        if(num == -1) {
                        }
                        else {
                            if(num > 0) {
                            }
                        }
                    } else if ((field >= 0 && bounce == 1) || (field <= 0 && bounce == 0)) {
                        if(num == -1) {
                        }
                        else {
                            if(num > 0) {
                            }
                        }
                    }
                }
            }
        }

        // Display percentage
        if(nPracticeMine != 0 && nPracticeMineLeft != 0)
            mPracticeMyself.setText((nPracticeMineLeft*100/nPracticeMine) + "%");
        // Integer division truncates, e.g. 3 left out of 8 gives 37%; as for me above, a zero on
        // either count leaves the label's earlier text.
        if(nPracticeOpponent != 0 && nPracticeOpponentLeft != 0)
            mPracticeOpponent.setText((nPracticeOpponentLeft*100/nPracticeOpponent) + "%");

        // Display last ball for me, last ball for opponent
        float fLastMine = 0;
        float fLastOpponent = 0;
        // Newest rows first; the loop stops once both speeds are found.
        for (int i = len-1; i >= 0; i--) {
            // A speed of exactly 0 counts as not found, so scanning goes on past such rows.
            if(fLastMine != 0 && fLastOpponent != 0)
                break;

            String all = ((App) getApplication()).mReceivedStrings.get(i);
            String[] rows = all.split("\t");
            if (rows.length == 7) {
                int num = Integer.parseInt(rows[0]);
                float field = Float.parseFloat(rows[1]);
                float speed = Float.parseFloat(rows[4]);
                int bounce = Integer.parseInt(rows[6]);

                // The newest speed of each side is kept.
                if ((field <= 0 && bounce == 1) || (field >= 0 && bounce == 0)) {
                    if(num == -1) {
                        if(fLastOpponent == 0) fLastOpponent = speed;
                    }
                    else { // I can hit this ball
                        if(fLastMine == 0) fLastMine = speed;
                    }
                } else if ((field >= 0 && bounce == 1) || (field <= 0 && bounce == 0)) {
                    if(num == -1) { // I hit this ball
                        if(fLastMine == 0) fLastMine = speed;
                    }
                    else { // Opponent hit this ball
                        if(fLastOpponent == 0) fLastOpponent = speed;
                    }
                }
            }
        }
        // Speeds are rounded to whole numbers, e.g. 87.5 shows as 88.
        if(fLastMine != 0)
            mPracticeMyselfLast.setText(Math.round(fLastMine) + "");
        if(fLastOpponent != 0)
            mPracticeOpponentLast.setText(Math.round(fLastOpponent) + "");
    }

    @Override
    public void onResume() {
        super.onResume();

        // Restarted on every resume in line-call mode, so saved-line reports keep reaching
        // receiveWebsocket.
        startupWebsocket();
    }

    private void startupWebsocket() {
        ((App) getApplication()).startWebsocket(this, App.WEBSOCKET_LINECALL);
    }


    Runnable myRunnableUpdateUI = new Runnable() {
        public void run() {
            updateUI();
        }
    };

    public void receiveWebsocket(byte[] bytes, boolean savedLine) {
        // Frames not saved as a ball are ignored. A saved ball only triggers a rebuild from the
        // stored rows, posted to the UI thread because it touches views.
        if(!savedLine) return;

        runOnUiThread(myRunnableUpdateUI);
    }
}
