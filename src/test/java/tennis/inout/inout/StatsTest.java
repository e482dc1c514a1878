/*
 * Seeds the app's list of received ball rows, starts Stats or StatsGraph, and reads back what they
 * show: percentages and last speeds per player, the two graph series, and the activities the
 * buttons start. Rows are tab-separated, and in these tests their second field, -1 or 1, splits
 * them between Myself and Opponent. One test then sends a further linecall through the websocket
 * to check the figures refresh.
 */
package tennis.inout.inout;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.series.DataPointInterface;
import com.jjoe64.graphview.series.Series;

import java.util.Iterator;
import java.util.List;

import org.junit.Test;

import standin.Device;
import standin.Host;

public class StatsTest extends WithDevice {
    private Stats stats;

    /**
     * The rows go into mReceivedStrings before the activity starts, so Stats finds them when it is
     * created.
     */
    private void start(String... rows) throws Exception {
        for (String row : rows) app.mReceivedStrings.add(row);
        Host.prepare("InOut-Court1");
        stats = (Stats) Host.start(Stats.class);
    }

    private String text(int id) {
        return ((TextView) stats.findViewById(id)).getText().toString();
    }

    @Test
    public void showsPercentagesAndLastSpeedsRefreshedOnEachBall() throws Exception {
        start("1\t-1\t0\t1\t80.4\t0\t1", "0\t-1\t0\t2\t70\t0\t1", "0\t1\t0\t3\t60\t0\t1", "2\t1\t0\t4\t90.6\t0\t1");
        assertEquals("50%", text(R.id.tvPracticeMyself));
        assertEquals("50%", text(R.id.tvPracticeOpponent));
        // Speeds show as whole numbers, rounded: 90.6 gives 91.
        assertEquals("70", text(R.id.tvPracticeMyselfLast));
        assertEquals("91", text(R.id.tvPracticeOpponentLast));
        app.mMyselfSide = 1;
        waitFor(() -> device.received.contains("linecall"));
        device.send(Device.frame("linecall 3\t-1\t0\t5\t100\t0"));
        // Two of three gives 66%, so the percentage is truncated, not rounded as the speeds are.
        waitFor(() -> text(R.id.tvPracticeMyself).equals("66%"));
        assertEquals("100", text(R.id.tvPracticeMyselfLast));
    }

    @Test
    public void aCountOfZeroLeavesTheTextAlone() throws Exception {
        start("0\t-1\t0\t1\t0\t0\t1", "-1\t-1\t0\t1\t0\t0\t1");
        assertEquals("-", text(R.id.tvPracticeMyself));
        assertEquals("-", text(R.id.tvPracticeOpponent));
        assertEquals("-", text(R.id.tvPracticeMyselfLast));
    }

    @Test
    public void buttonsOpenTheGraphAndCoaching() throws Exception {
        start();
        stats.findViewById(R.id.ibStatsGraph).performClick();
        assertEquals(StatsGraph.class.getName(), shadowOf(stats).getNextStartedActivity().getComponent().getClassName());
        stats.findViewById(R.id.ibCoaching).performClick();
        assertEquals(Coaching.class.getName(), shadowOf(stats).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Walks the points from 0 up to x and gives the y of the first whose x reaches x; if none
     * does, next throws.
     */
    private static double y(Series<?> series, double x) {
        Iterator<?> points = series.getValues(0, x);
        DataPointInterface point = (DataPointInterface) points.next();
        while (point.getX() < x) point = (DataPointInterface) points.next();
        return point.getY();
    }

    @Test
    public void graphShowsPercentInForMyselfAndTheOpponent() throws Exception {
        app.mReceivedStrings.add("1\t-1\t0\t1\t80\t0\t1");
        app.mReceivedStrings.add("0\t1\t0\t1\t80\t0\t1");
        app.mReceivedStrings.add("0\t-1\t0\t1\t80\t0\t1");
        StatsGraph graph = (StatsGraph) Host.start(StatsGraph.class);
        List<Series> series = ((GraphView) graph.findViewById(R.id.graph)).getSeries();
        assertEquals("% In", ((GraphView) graph.findViewById(R.id.graph)).getTitle());
        assertEquals("Myself", series.get(0).getTitle());
        // Myself is cumulative: row 0 gives 100, and by row 2 one of its two rows counts, giving
        // 50.
        assertEquals(100, y(series.get(0), 0), 0);
        assertEquals(50, y(series.get(0), 2), 0);
        assertEquals("Opponent", series.get(1).getTitle());
        assertEquals(0, y(series.get(1), 1), 0);
        // The opponent's series begins at its own first row, index 1, not at 0.
        assertEquals(1, series.get(1).getLowestValueX(), 0);
    }
}
