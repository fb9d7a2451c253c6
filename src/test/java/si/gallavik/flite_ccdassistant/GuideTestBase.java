package si.gallavik.flite_ccdassistant;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts MainActivity as the launcher does, on the shipped assets/app.xml. NodeHolder is a
 * singleton for the whole JVM, so each test begins on the start node with no history.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GuideTestBase {
    NodeHolder holder;
    MainActivity activity;

    @Before
    public void startOnStartNode() throws Exception {
        holder = NodeHolder.getInstance(RuntimeEnvironment.getApplication(), "app.xml");
        while (!holder.isEmptyStack()) {
            holder.stackPop();
        }
        show(holder.getNode("start"));
    }

    /** Recreates the activity on a node of the test's own, as a recreated activity shows the current node. */
    void show(Node node) {
        holder.setCurrentNode(node);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    String shownNode() {
        return ((TextView) activity.findViewById(R.id.nodeID_textView)).getText().toString();
    }

    GridLayout grid() {
        return activity.findViewById(R.id.buttons_gridLayout);
    }

    LinearLayout menuRows() {
        return activity.findViewById(R.id.menu_buttons_container);
    }

    /** Clicks the button labelled text, in the grid or among the menu rows. */
    void click(String text) {
        for (ViewGroup group : new ViewGroup[] {grid(), menuRows()}) {
            for (int i = 0; i < group.getChildCount(); i++) {
                Button button = (Button) group.getChildAt(i);
                if (button.getText().toString().equals(text)) {
                    button.performClick();
                    return;
                }
            }
        }
        throw new AssertionError("no button " + text + " on " + shownNode());
    }

    /** Does the host's part between frames: moves the clock on, lays out, and moves the drawer and the
     * page's scroll on. */
    DrawerLayout settle() {
        DrawerLayout drawer = activity.findViewById(R.id.drawerLayout);
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            drawer.computeScroll();
            activity.findViewById(R.id.main_scrollView).computeScroll();
        }
        return drawer;
    }
}
