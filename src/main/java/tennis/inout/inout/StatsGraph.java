package tennis.inout.inout;

import android.graphics.Color;
import android.os.Bundle;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.LegendRenderer;
import com.jjoe64.graphview.series.DataPoint;
import com.jjoe64.graphview.series.LineGraphSeries;

public class StatsGraph extends ExActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.statsgraph);
        GraphView graph = findViewById(R.id.graph);

        LineGraphSeries<DataPoint> mineseries = new LineGraphSeries<DataPoint>();
        LineGraphSeries<DataPoint> oppseries = new LineGraphSeries<DataPoint>();

        String[] sparts;
        int mypts = 0;
        int oppts = 0;
        int mypts_in = 0;
        int oppts_in = 0;
        int nptswon;
        float field;

        int size = ((App)getApplication()).mReceivedStrings.size();
        for (int point = 0;point < size;point++) {
            sparts = ((App) getApplication()).mReceivedStrings.get(point).split("\t");
            // Only rows with exactly seven tab-separated fields are counted. Other rows are
            // skipped, but their index still advances, which leaves gaps on the x axis. A
            // non-numeric field throws and ends onCreate.
            if (sparts.length == 7) {
                nptswon = Integer.parseInt(sparts[0]);
                field = Float.parseFloat(sparts[1]);
                int opponentServing = Integer.parseInt(sparts[6]);
                // A zero field always lands in this first branch. An opponentServing value other
                // than 0 or 1 matches neither branch, so that row is plotted with unchanged
                // totals.
                if ((field <= 0 && opponentServing == 1) ||
                        (field >= 0 && opponentServing == 0)) {
                    // this is my serve
                    if (nptswon == -1) {
                        // this is a point the opponent won
                        ++oppts;
                    }
                    else {
                        // An nptswon of -1 gives the point to the receiver. A value of 0 counts
                        // for the server but not as in, and a value above 0 counts as in.
                        ++mypts;
                        if (nptswon > 0) {
                            // in
                            ++mypts_in;
                        }
                    }
                }
                else if ((field >= 0 && opponentServing == 1) ||
                        (field <= 0 && opponentServing == 0)) {
                    // this is opponent serve
                    if (nptswon == -1) {
                        // this is a point we won
                        ++mypts;
                    }
                    else {
                        ++oppts;
                        if (nptswon > 0) {
                            // in
                            ++oppts_in;
                        }
                    }
                }
                // This skips the division until a side has a point. Integer division truncates, so
                // 2 in of 3 plots 66. Capping at size never drops a point, and x rises with each
                // row.
                if (mypts != 0)
                    mineseries.appendData(new DataPoint(point, mypts_in * 100 / mypts), true, size);
                if (oppts != 0)
                    oppseries.appendData(new DataPoint(point, oppts_in * 100 / oppts), true, size);
            }
        }
        mineseries.setTitle("Myself");
        mineseries.setColor(Color.CYAN);
        mineseries.setDrawDataPoints(false);
        graph.addSeries(mineseries);
        oppseries.setTitle("Opponent");
        oppseries.setColor(Color.BLUE);
        oppseries.setDrawDataPoints(false);
        graph.addSeries(oppseries);
        graph.setTitle("% In");
        graph.getViewport().setScrollable(true);
        graph.getLegendRenderer().setVisible(true);

        graph.getLegendRenderer().setAlign(LegendRenderer.LegendAlign.BOTTOM);
    }

    @Override
    public void onResume() {
        super.onResume();
        startupWebsocket();
    }

    private void startupWebsocket() {
        ((App)getApplication()).startWebsocket(null, App.WEBSOCKET_LINECALL);
    }

    @Override
    public void receiveWebsocket(byte[] bytes, boolean savedLine) {

    }

}
