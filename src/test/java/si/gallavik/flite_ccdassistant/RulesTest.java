/*
 * Checks the rules the jobs rest on: how NodeHolder's private parser rebuilds a node's text as
 * HTML and filters side-menu options, and how link text gets its anchors. It also covers how the
 * button grid picks columns and margins, and how the menu node splits its options. Further tests
 * cover which parts hide, what bad destinations and EXIT do, back with an empty history, and
 * clicks on a divider row. The parser is reached by reflection, grid layout by showing hand-built
 * nodes through show(), and the rest by clicking through the shipped guide from the start node
 * GuideTestBase sets up.
 */
package si.gallavik.flite_ccdassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.text.Spanned;
import android.text.style.URLSpan;
import android.util.Xml;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ListView;

import java.io.StringReader;
import java.lang.reflect.Method;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.xmlpull.v1.XmlPullParser;

/** The rules and error paths that the jobs rest on. */
public class RulesTest extends GuideTestBase {

    /** Parses one <node> element with NodeHolder's own parser. */
    private static Node parseNode(String xml) throws Exception {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new StringReader(xml));
        // nextTag moves the parser onto the opening node tag, where parseNode expects to start.
        // parseNode is static, so it is invoked with a null receiver.
        parser.nextTag();
        Method parseNode = NodeHolder.class.getDeclaredMethod("parseNode", XmlPullParser.class);
        parseNode.setAccessible(true);
        return (Node) parseNode.invoke(null, parser);
    }

    @Test
    public void nodeTextIsRebuiltAsHtmlAndIgnoreInSideMenuCountsByPresence() throws Exception {
        Node node = parseNode("<node name=\"n\"><text>\n"
                + "<p class=\"c\">a <b>b</b></p><img src=\"x.png\"/><img src=\"y.png\" width=\"10\"/></text>\n"
                + "<options><option text=\"A\" destination=\"a\" ignoreInSideMenu=\"false\"/>"
                + "<option text=\"B\" destination=\"b\"/></options></node>");

        // The text is rebuilt with explicit closing tags and its leading newline kept. The img
        // without a width gains width 80%, while the one with a width keeps its own.
        assertEquals("\n<p class=\"c\">a <b>b</b></p><img src=\"x.png\" width=\"80%\"></img>"
                + "<img src=\"y.png\" width=\"10\"></img>", node.text);
        assertEquals(2, node.options.length);
        // ignoreInSideMenu excludes an option whenever it is present, even with the value "false",
        // so A is dropped and only B remains.
        List<Option> sideMenu = node.getOptionsForSideMenu();
        assertEquals(1, sideMenu.size());
        assertEquals("B", sideMenu.get(0).getText());

        // </text> right before the next element or </node> leaves the rest of the node to be read
        node = parseNode("<node name=\"m\"><text>t</text><comment>c</comment><text>u</text></node>");
        assertEquals("c", node.comment);
        assertEquals("u", node.text);
    }

    @Test
    public void linksTextIsNullWithoutLinksAndAnchorsEachLink() {
        Node node = new Node();
        node.links = new Link[0];
        // An empty links array yields null rather than an empty Spanned.
        assertNull(node.generateLinksText());

        Link anchor = new Link();
        anchor.text = "Page";
        anchor.href = "https://a.example.org/";
        Link bare = new Link();
        bare.text = "See www.example.com";
        bare.href = "https://b.example.org/";
        node.links = new Link[] {anchor, bare};
        Spanned text = node.generateLinksText();

        assertEquals("Page\nSee www.example.com\n", text.toString());
        List<String> urls = new ArrayList<>();
        for (URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) {
            urls.add(text.getSpanStart(span) + ":" + span.getURL());
        }
        assertTrue(urls.toString(), urls.containsAll(Arrays.asList(
                "0:https://a.example.org/", "5:https://b.example.org/", "9:http://www.example.com")));
    }

    private static Node nodeWithOptions(String... marginsAbove) {
        Node node = new Node();
        node.name = "test";
        node.links = new Link[0];
        node.question = "?";
        node.options = new Option[marginsAbove.length];
        for (int i = 0; i < marginsAbove.length; i++) {
            // Every option leads to start and takes its margin-above string as given, including
            // null.
            node.options[i] = new Option("option " + i, "start", marginsAbove[i]);
        }
        return node;
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void buttonsFillTwoColumnsForTwoToFourOptionsWithTheirMarginsAbove() {
        // Four options give two columns. Under xhdpi the expected margins are 18 dp for "8", and
        // plain 10 dp for "0", "-3" and the non-numeric "x".
        show(nodeWithOptions("8", "0", "-3", "x"));
        assertEquals(2, grid().getColumnCount());
        int[][] cells = {{0, 0}, {0, 1}, {1, 0}, {1, 1}};
        int[] topMargins = {18, 10, 10, 10};
        // Margins are expected as dp times density 2, truncated by the int cast.
        float density = activity.getResources().getDisplayMetrics().density;
        int gap = (int) activity.getResources().getDimension(R.dimen.space_between_two_buttons);
        Button first = (Button) grid().getChildAt(0);
        // The first button's top minus its margin gives the top edge of row 0, the reference for
        // the row checks.
        int cellTop = first.getTop() - ((GridLayout.LayoutParams) first.getLayoutParams()).topMargin;
        int cellLeft = first.getLeft();
        for (int i = 0; i < cells.length; i++) {
            Button button = (Button) grid().getChildAt(i);
            GridLayout.LayoutParams params = (GridLayout.LayoutParams) button.getLayoutParams();
            assertEquals("top margin " + i, (int) (topMargins[i] * density), params.topMargin);
            // Only a button in the right column gets the gap between two buttons as its left
            // margin.
            assertEquals("left margin " + i, cells[i][1] == 1 ? gap : 0, params.leftMargin);
            // A button in the same row or column as the first shares its cell's top or left edge.
            assertEquals("row " + i, cells[i][0] == 0, button.getTop() - params.topMargin == cellTop);
            assertEquals("column " + i, cells[i][1] == 0, button.getLeft() - params.leftMargin == cellLeft);
        }

        // Five options fall back to one column with all five buttons in the grid.
        show(nodeWithOptions(null, null, null, null, null));
        assertEquals(1, grid().getColumnCount());
        assertEquals(5, grid().getChildCount());
    }

    @Test
    public void menuNodePutsAllButTheLastOptionInRows() {
        click("OPEN THE MENU");
        assertEquals(View.VISIBLE, menuRows().getVisibility());
        // The menu node puts its first four options in rows and leaves only the last option, EXIT,
        // in the grid.
        assertEquals(4, menuRows().getChildCount());
        assertEquals("BACK TO THE START", ((Button) menuRows().getChildAt(3)).getText().toString());
        assertEquals(1, grid().getChildCount());
        assertEquals("EXIT", ((Button) grid().getChildAt(0)).getText().toString());

        // Visited again, the rows are rebuilt, not added twice; elsewhere they are hidden.
        click("SEVERAL OPTIONS");
        assertEquals(View.GONE, menuRows().getVisibility());
        activity.onBackPressed();
        // On returning, the rows are rebuilt to four, not added to eight.
        assertEquals(4, menuRows().getChildCount());
    }

    @Test
    public void nodeWithoutHeaderOrTextHidesThoseParts() {
        click("OPEN THE MENU");
        click("NODE WITHOUT A HEADER");
        // The header title becomes INVISIBLE and keeps its space, while the icon, title and body
        // become GONE.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.headerTitle_textView).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.headerIcon_imageView).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.title_layout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.body_layout).getVisibility());
    }

    @Test
    public void badDestinationsShowAToastAndStay() {
        click("OPEN THE MENU");
        click("SEVERAL OPTIONS");
        click("UNKNOWN DESTINATION");
        // The toast names the missing destination. Neither bad click changes the node or pushes
        // history, since back still returns to menu.
        assertEquals("Destination does not exist (missing)", ShadowToast.getTextOfLatestToast());
        assertEquals("choices", shownNode());
        click("NO DESTINATION");
        assertEquals("No destination specified", ShadowToast.getTextOfLatestToast());
        assertEquals("choices", shownNode());
        activity.onBackPressed();
        assertEquals("menu", shownNode());
    }

    @Test
    public void exitEndsTheProcess() {
        // Allows every permission except exit, turning System.exit into a SecurityException that
        // carries the status. The manager is cleared in finally so later tests in the same JVM can
        // run.
        SecurityManager noExit = new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        };
        System.setSecurityManager(noExit);
        try {
            click("EXIT");
            fail("EXIT did not end the process");
        } catch (SecurityException e) {
            assertEquals("exit 0", e.getMessage());
        } finally {
            System.setSecurityManager(null);
        }
    }

    @Test
    public void backWithNoHistoryFinishesTheActivity() {
        // With nothing on the history stack, back finishes the activity instead of changing the
        // node.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void dividerRowIgnoresAClick() {
        click("OPEN THE MENU");
        activity.findViewById(R.id.menuButton).performClick();
        settle();
        ListView list = activity.findViewById(R.id.sidePanelListView);
        // Position 4 is the divider row. Clicking it leaves the drawer open and the node
        // unchanged.
        list.performItemClick(list.getChildAt(4), 4, 4);
        assertTrue(settle().isDrawerOpen(Gravity.LEFT));
        assertEquals("menu", shownNode());
    }
}
