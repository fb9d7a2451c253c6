/*
 * Drives MainActivity through the shipped guide and checks what each step shows: the start node,
 * the menu node, the page with text, picture and links, and the choices node. Each test begins
 * from GuideTestBase with a fresh activity on the start node and an emptied history stack. It then
 * clicks buttons by their shown labels, presses back or works the side drawer, and calls settle()
 * wherever a drawer animation or scroll must finish before asserting. The NodeHolder singleton is
 * the shared state: clicks push onto its history stack and back pops it.
 */
package si.gallavik.flite_ccdassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.widget.DrawerLayout;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.lang.reflect.Method;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import si.gallavik.flite_ccdassistant.views.ContentHeightWebView;

/** One test for each of the app's jobs, on the shipped guide. */
public class JobsTest extends GuideTestBase {

    @Test
    public void startShowsStartNodeAndFillsSideMenu() {
        // On the start node the header is hidden, the start-page logo shows and the drawer is
        // locked closed, so the side menu cannot be opened there.
        assertEquals("start", shownNode());
        assertEquals(View.GONE, activity.findViewById(R.id.header_layout).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.startPageEuLogo).getVisibility());
        DrawerLayout drawer = activity.findViewById(R.id.drawerLayout);
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(Gravity.LEFT));

        assertEquals("Menu", ((TextView) activity.findViewById(R.id.sidePanelTextView)).getText().toString());
        ListView list = activity.findViewById(R.id.sidePanelListView);
        // The side menu lists its entries in order. A null marks a divider row, which has no text
        // or destination, so at position 4 only isDivider is checked.
        String[] texts = {"Text, picture and links", "Several options", "Node without a header", "Back to the start", null, "Start page"};
        String[] destinations = {"page", "choices", "plain", "start", null, "start"};
        assertEquals(texts.length, list.getCount());
        for (int i = 0; i < texts.length; i++) {
            Option entry = (Option) list.getItemAtPosition(i);
            assertEquals(texts[i] == null, entry.isDivider());
            if (texts[i] != null) {
                assertEquals(texts[i], entry.getText());
                assertEquals(destinations[i], entry.getDestination());
            }
        }
    }

    @Test
    @Config(qualifiers = "h320dp") // short enough that the menu node scrolls
    public void showsEveryPartOfANode() {
        // Kept so the test can later prove that showing a new node puts a fresh web view in place
        // rather than reusing this one.
        View originalWebView = activity.findViewById(R.id.text_webView);
        ScrollView scroll = activity.findViewById(R.id.main_scrollView);
        click("OPEN THE MENU");
        settle();
        // The h320dp screen makes the menu node tall enough to scroll to 100, so the next check
        // can see the new node reset the scroll to the top.
        scroll.scrollTo(0, 100);
        assertEquals(100, scroll.getScrollY());
        click("TEXT, PICTURE AND LINKS");
        settle();

        assertEquals("page", shownNode());
        assertEquals(0, scroll.getScrollY());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.header_layout).getVisibility());
        TextView header = activity.findViewById(R.id.headerTitle_textView);
        assertEquals("Text and links", header.getText().toString());
        assertEquals(View.VISIBLE, header.getVisibility());
        assertNotNull(((ImageView) activity.findViewById(R.id.headerIcon_imageView)).getDrawable());
        assertNotNull(((ImageView) activity.findViewById(R.id.title_imageView)).getDrawable());
        assertEquals("A title beside its picture", ((TextView) activity.findViewById(R.id.title_textView)).getText().toString());

        RelativeLayout webViewHolder = activity.findViewById(R.id.webViewHolder_relativeLayout);
        // The holder keeps exactly one child, the replacement web view.
        assertEquals(1, webViewHolder.getChildCount());
        View webView = webViewHolder.getChildAt(0);
        assertNotSame(originalWebView, webView);
        // The base URL is the asset folder, so the relative picture.png resolves among the app's
        // assets, and an img without a width is given width 80%.
        ShadowWebView.LoadDataWithBaseURL loaded = shadowOf((ContentHeightWebView) webView).getLastLoadDataWithBaseURL();
        assertEquals("file:///android_asset/", loaded.baseUrl);
        assertTrue(loaded.data, loaded.data.contains("<img src=\"picture.png\" width=\"80%\">"));

        TextView links = activity.findViewById(R.id.link_textView);
        assertEquals(View.VISIBLE, links.getVisibility());
        // Each link takes one line ending in a newline, and LinkMovementMethod is what makes the
        // spans clickable.
        assertEquals("Example web page\nAlso at www.example.com\n", links.getText().toString());
        assertTrue(links.getMovementMethod() instanceof LinkMovementMethod);

        assertEquals("One option, in one column, with a margin above it:",
                ((TextView) activity.findViewById(R.id.question_textView)).getText().toString());
        // A single option is laid out in one column.
        assertEquals(1, grid().getColumnCount());
        assertEquals(1, grid().getChildCount());
    }

    @Test
    public void optionGoesToItsDestinationAndRemembersTheNodeLeft() {
        click("OPEN THE MENU");
        assertEquals("menu", shownNode());
        assertFalse(holder.isEmptyStack());
        // Popping makes the remembered node current again, which proves the click pushed the node
        // it left, here start.
        holder.stackPop();
        assertEquals("start", holder.getCurrentNode().name);
    }

    @Test
    public void backReturnsToTheNodesBefore() {
        click("OPEN THE MENU");
        click("SEVERAL OPTIONS");
        // Each back press pops one node. After returning to start the activity must still be
        // running, because only back with an empty history finishes it.
        activity.onBackPressed();
        assertEquals("menu", shownNode());
        activity.onBackPressed();
        assertEquals("start", shownNode());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void sideMenuOpensClosesAndNavigates() {
        click("OPEN THE MENU");
        View menuButton = activity.findViewById(R.id.menuButton);
        // The same button toggles the drawer. settle() runs the slide so isDrawerOpen reflects the
        // finished state.
        menuButton.performClick();
        assertTrue(settle().isDrawerOpen(Gravity.LEFT));
        menuButton.performClick();
        assertFalse(settle().isDrawerOpen(Gravity.LEFT));

        menuButton.performClick();
        settle();
        ListView list = activity.findViewById(R.id.sidePanelListView);
        // Row 1 is "Several options", which goes to choices. Picking it closes the drawer, and
        // back returning to menu shows that the jump also pushed history.
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertFalse(settle().isDrawerOpen(Gravity.LEFT));
        assertEquals("choices", shownNode());
        activity.onBackPressed();
        assertEquals("menu", shownNode());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void bodyTakesTheContentHeightTimesDensity() throws Exception {
        click("OPEN THE MENU");
        click("TEXT, PICTURE AND LINKS");
        RelativeLayout webViewHolder = activity.findViewById(R.id.webViewHolder_relativeLayout);
        ContentHeightWebView webView = (ContentHeightWebView) webViewHolder.getChildAt(0);
        // Robolectric's WebView reports no page progress: start where the content height is known.
        Method setViewHeight = ContentHeightWebView.class.getDeclaredMethod("setViewHeight", int.class);
        setViewHeight.setAccessible(true);
        setViewHeight.invoke(webView, 150);

        // Under xhdpi the density is 2, so a content height of 150 becomes 300 px on both the web
        // view and its holder's LinearLayout params.
        assertEquals(300, webView.getLayoutParams().height);
        assertEquals(300, ((LinearLayout.LayoutParams) webViewHolder.getLayoutParams()).height);
    }
}
