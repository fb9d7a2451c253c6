/*
 * Drives a screen-by-screen guide read from the app.xml asset. A NodeHolder supplies the current
 * node, the navigation stack and the side-menu options, and loadNode redraws the whole layout from
 * one node. Option buttons carry their destination name as a view tag. Clicking a button or a
 * side-panel entry calls goTo, which pushes the stack, changes the current node and redraws. Back
 * pops the stack and redraws until the stack is empty, after which the default back handling runs.
 * The body HTML sits in a web view that is rebuilt for each node and reports its content height so
 * its holder can grow to fit.
 */
package si.gallavik.flite_ccdassistant;

import android.app.Activity;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParserException;

import si.gallavik.flite_ccdassistant.adapters.OptionItemsAdapter;
import si.gallavik.flite_ccdassistant.views.ContentHeightWebView;

public class MainActivity extends Activity {
    /**
     * Loaded once in onCreate; every handler and loadNode read the current node and the stack from
     * it.
     */
    NodeHolder nodeHolder;
    // layouts
    ScrollView mainScrollView;
    ImageView headerIconImageView;  // icon / image
    TextView headerTitle;
    LinearLayout titleLayout;
    ImageView titleImageView;    // image
    TextView titleTextView; // title, this is smaller then headerTitle
    LinearLayout mainLayout;
    LinearLayout bodyLayout; // body and links
    /**
     * Reassigned in loadNode to each newly built web view, so after a node with body content it
     * names the view currently attached to webViewHolderRelativeLayout.
     */
    ContentHeightWebView textWebView; // body
    /**
     * Parent of the body web view; this holder's height, not the web view's, is set from the
     * reported content height.
     */
    RelativeLayout webViewHolderRelativeLayout;
    TextView linksTextView; // links
    LinearLayout questionLayout; // question and buttons
    TextView questionTextView; // question
    GridLayout buttonsGridLayout; // options
    View actionBar;
    View startPageEuLogo;
    View menuButton;
    /**
     * Holds the light, left-aligned buttons of a menu node; hidden for other nodes.
     */
    LinearLayout menuButtonContainer;

    TextView nodeIDTextView;

    DrawerLayout drawerLayout;
    LinearLayout sidePanel;
    ListView sidePanelListView;
    TextView sidePanelTitleView;
    OptionItemsAdapter sidePanelAdapter;

    /**
     * Toggles the left drawer: closes it when open, opens it otherwise.
     */
    private View.OnClickListener onMenuButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            boolean drawerOpen = drawerLayout.isDrawerOpen(Gravity.LEFT);
            if (drawerOpen) {
                drawerLayout.closeDrawers();
            } else {
                drawerLayout.openDrawer(Gravity.LEFT);
            }
        }
    };

    /**
     * Side-panel clicks: divider rows do nothing; any other row closes the drawer and navigates to
     * its option's destination, pushing the stack just like a button click.
     */
    private AdapterView.OnItemClickListener onNavigationItemClickListener
            = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Option option = sidePanelAdapter.getOptionFromView(view);
            if (!option.isDivider()) {
                drawerLayout.closeDrawers();

                Node destination = nodeHolder.getNode(option.destination);
                goTo(destination);
            }
        }
    };

    /**
     * Receives the web view's content height and sizes the holder to it, multiplied by screen
     * density; e.g. 300 at density 2 gives a 600-pixel holder.
     */
    ContentHeightWebView.OnHeightChangedListener onHeightChangedListener
            = new ContentHeightWebView.OnHeightChangedListener() {
        @Override
        public void onHeightChanged(int height) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    (int)(height*getResources().getDisplayMetrics().density));
            webViewHolderRelativeLayout.setLayoutParams(params);
        }
    };

    /**
     * Shared by every option button; the destination node name is read from the view tag set in
     * loadNode.
     */
    View.OnClickListener onNavigationButtonClickedListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String destinationFromView = (String) v.getTag();
            if (destinationFromView != null && !destinationFromView.isEmpty()) {
                // The literal tag EXIT ends the process instead of navigating.
                if (destinationFromView.equals("EXIT")) {
                    System.exit(0);
                }
                Node destination = nodeHolder.getNode(destinationFromView);

                // An unknown name only shows a toast and leaves the screen and the stack
                // unchanged.
                if (destination == null) {
                    showToast("Destination does not exist (" + destinationFromView + ")");
                } else {
                    goTo(destination);
                }
            } else {
                // Reached when an option's destination was null or empty, since that value was
                // stored as the tag.
                showToast("No destination specified");
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        menuButton = findViewById(R.id.menuButton);
        mainScrollView = (ScrollView) findViewById(R.id.main_scrollView);
        headerTitle = (TextView) findViewById(R.id.headerTitle_textView);
        titleLayout = (LinearLayout) findViewById(R.id.title_layout);
        titleImageView = (ImageView) findViewById(R.id.title_imageView);
        titleTextView = (TextView) findViewById(R.id.title_textView);
        mainLayout = (LinearLayout) findViewById(R.id.main_layout);
        bodyLayout = (LinearLayout) findViewById(R.id.body_layout);
        textWebView = (ContentHeightWebView) findViewById(R.id.text_webView);
        webViewHolderRelativeLayout = (RelativeLayout) findViewById(R.id.webViewHolder_relativeLayout);
        linksTextView = (TextView) findViewById(R.id.link_textView);
        headerIconImageView = (ImageView) findViewById(R.id.headerIcon_imageView);
        questionLayout = (LinearLayout) findViewById(R.id.question_layout);
        questionTextView = (TextView) findViewById(R.id.question_textView);
        buttonsGridLayout = (GridLayout) findViewById(R.id.buttons_gridLayout);
        nodeIDTextView = (TextView) findViewById(R.id.nodeID_textView);
        menuButtonContainer = (LinearLayout) findViewById(R.id.menu_buttons_container);
        actionBar = findViewById(R.id.header_layout);
        startPageEuLogo = findViewById(R.id.startPageEuLogo);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        sidePanel = (LinearLayout) findViewById(R.id.sidePanel);
        sidePanelTitleView = (TextView) sidePanel.findViewById(R.id.sidePanelTextView);
        sidePanelListView = (ListView) sidePanel.findViewById(R.id.sidePanelListView);
        sidePanelListView.setOnItemClickListener(onNavigationItemClickListener);

        // The node tree is parsed from the app.xml asset; the side panel and the first loadNode
        // below depend on it.
        try {
            nodeHolder = NodeHolder.getInstance(this, "app.xml");
        } catch (IOException e) {
            e.printStackTrace();
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        }

        // The side panel lists the navigation options under the menu node's title.
        sidePanelTitleView.setText(nodeHolder.getMenuNodeTitle());
        sidePanelAdapter = new OptionItemsAdapter(
                this, nodeHolder.getOptionsForNavigation());
        sidePanelListView.setAdapter(sidePanelAdapter);

        menuButton.setOnClickListener(onMenuButtonClickListener);
        // Draws whatever node NodeHolder reports as current at startup.
        loadNode();
    }

    /**
     * The push runs while the node being left is still current; only then does the new node become
     * current and get drawn.
     */
    private void goTo(Node node) {
        nodeHolder.stackPush();
        nodeHolder.setCurrentNode(node);
        loadNode();
    }

    /**
     * Pops the stack and redraws whatever node NodeHolder then reports as current.
     */
    private void goBack() {
        nodeHolder.stackPop();
        loadNode();
    }

    @Override
    public void onBackPressed() {
        // With nothing to go back to, the default handling runs and the activity finishes;
        // otherwise the back key steps back through the node history.
        if (nodeHolder.isEmptyStack()) {
            super.onBackPressed();
        } else {
            goBack();
        }
    }

    private void loadNode() {
        loadNode(nodeHolder.getCurrentNode());
    }

    /**
     * Redraws every section from the given node; each section is shown only when the node's fields
     * have content and hidden otherwise, so sections the previous node used disappear when this
     * node lacks them.
     */
    private void loadNode(Node node) {
        // The start page hides the header bar, shows the logo and locks the drawer closed so it
        // cannot be swiped open; other nodes reverse all three.
        if (node.isStartNode) {
            actionBar.setVisibility(View.GONE);
            startPageEuLogo.setVisibility(View.VISIBLE);
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        } else {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            actionBar.setVisibility(View.VISIBLE);
            startPageEuLogo.setVisibility(View.GONE);
        }

        // Each node opens scrolled to the top rather than at the previous node's scroll position.
        mainScrollView.fullScroll(ScrollView.FOCUS_UP);

        setImage(headerIconImageView, node.icon, getAssets());

        // The title row appears if either the title or the picture is present; setText and
        // setImage then hide whichever of the two is missing.
        if ((node.title != null && node.title.isEmpty() == false) ||
                (node.picture != null && node.picture.isEmpty() == false)) {
            titleLayout.setVisibility(View.VISIBLE);
            setText(titleTextView, node.title);
            setImage(titleImageView, node.picture, getAssets());
        } else {
            titleLayout.setVisibility(View.GONE);
        }

        nodeIDTextView.setText(node.name);
        if (node.headerTitle != null && node.headerTitle.isEmpty() == false) {
            headerTitle.setText(node.headerTitle);
            headerTitle.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the header title's space, so the rest of the header
            // does not shift.
            headerTitle.setVisibility(View.INVISIBLE);
        }

        // The body shows when there is HTML text or at least one link; node.links must be non-null
        // here or reading its length throws.
        if ((node.text != null && node.text.isEmpty() == false) || node.links.length != 0) {
            bodyLayout.setVisibility(View.VISIBLE);

            textWebView.disable();

            // the old web view is replaced by a fresh one for every node
            ContentHeightWebView newTextWebView = new ContentHeightWebView(this);
            newTextWebView.setVerticalScrollBarEnabled(false);
            newTextWebView.setHorizontalFadingEdgeEnabled(false);
            newTextWebView.getSettings().setJavaScriptEnabled(false);
            newTextWebView.setOnHeightChangedListener(onHeightChangedListener);
            // The asset base URL lets relative paths in the node's HTML load files from the app's
            // assets.
            newTextWebView.loadDataWithBaseURL("file:///android_asset/", node.text, "text/html", "utf-8", null);
            // 60 pixels is only the starting height; the holder is resized once the page reports
            // its content height.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT, 60);
            newTextWebView.setLayoutParams(params);
            // The new view is added before the old one is removed. textWebView then refers to the
            // attached view, so the next node disables and removes it.
            webViewHolderRelativeLayout.addView(newTextWebView, params);
            webViewHolderRelativeLayout.removeView(textWebView);
            textWebView = newTextWebView;

            // Null when the node has no links, in which case setText hides the links view.
            Spanned linksText = node.generateLinksText();

            setText(linksTextView, linksText);
            // LinkMovementMethod is needed for taps on the link spans to open them.
            linksTextView.setMovementMethod(LinkMovementMethod.getInstance());
            linksTextView.setLinksClickable(true);
        } else {
            bodyLayout.setVisibility(View.GONE);
        }

        // The question area shows when there is question text or any option; node.options must be
        // non-null here.
        if ((node.question != null && node.question.isEmpty() == false) || node.options.length != 0) {
            // Only a menu node clears and shows the menu container; for other nodes it is just
            // hidden and keeps its old buttons until the next menu node.
            if (node.isMenuNode) {
                menuButtonContainer.setVisibility(View.VISIBLE);
                menuButtonContainer.removeAllViews();
            } else {
                menuButtonContainer.setVisibility(View.GONE);
            }

            questionLayout.setVisibility(View.VISIBLE);

            setText(questionTextView, node.question);
            buttonsGridLayout.removeAllViews();

            // Two columns for two to four options; a single option, or more than four, gets one
            // full-width column, so five options stack vertically.
            int colCount = 2; // number of columns
            if (node.options.length > 4 || node.options.length == 1) {
                colCount = 1;
            }

            buttonsGridLayout.setColumnCount(colCount);

            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

            int vMarginTwoButtons = (int)(10*displayMetrics.density); // vertical margin above each button
            int hMarginTwoButtons = (int)(getResources().getDimension(R.dimen.space_between_two_buttons)); // horizontal space between two columns
            int buttonHeight = (int) getResources().getDimension(R.dimen.main_button_height);
            int textSize = (int) getResources().getDimension(R.dimen.text_size_1_12sp);
            // Before the first layout pass, such as when onCreate draws the first node, the width
            // reads 0, so it is estimated as the screen width minus the padding on both sides.
            int maxLayoutWidth = questionLayout.getWidth();
            if (maxLayoutWidth == 0) {
                maxLayoutWidth = displayMetrics.widthPixels - (int)(2*getResources().getDimension(R.dimen.main_padding));
            }

            for (int i = 0; i < node.options.length; i++) {
                Option option = node.options[i];

                // 1-based position of this button among those already in the grid; buttons placed
                // in menuButtonContainer are not counted.
                int numButtons = buttonsGridLayout.getChildCount()+1;

                // With two columns, buttons 1, 2, 3 map to rows 0, 0, 1 and columns 0, 1, 0, since
                // row is ceil(n/2)-1 and col is (n+1)%2; with one column col is always 0 and row
                // is n-1.
                int row = (int) Math.ceil((numButtons)/(colCount + 0.0)) - 1;
                int col = (numButtons +1) % (colCount);

                // Base gap of 10 dp in pixels; a positive marginAbove in dp is scaled and added,
                // e.g. "5" at density 2 gives 20+10=30 pixels. Non-numeric values are logged and
                // ignored, and zero or negative values add nothing.
                int verticalMarginAbove = vMarginTwoButtons;
                if (option.marginAbove != null) {
                    try {
                        int marginAbove = Integer.valueOf(option.marginAbove);
                        if (marginAbove > 0) {
                            verticalMarginAbove += marginAbove * displayMetrics.density;
                        }
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }


                int leftMargin = 0;
                int buttonWidth = maxLayoutWidth;
                // Two columns split the width minus the gap: for a width of 1000 and a 20-pixel
                // gap each button is 490 wide, and the right-hand one gets the 20-pixel left
                // margin, filling exactly 1000.
                if (colCount == 2) {
                    buttonWidth /= 2;
                    buttonWidth -= hMarginTwoButtons / 2;

                    leftMargin = col == 1 ? hMarginTwoButtons : 0;
                }

                GridLayout.Spec gRow = GridLayout.spec(row, 1);
                GridLayout.Spec gCol = GridLayout.spec(col, 1);
                GridLayout.LayoutParams params = new GridLayout.LayoutParams(gRow, gCol);

                Button button = new Button(this);

                params.setMargins(leftMargin, verticalMarginAbove, 0, 0);
                // Button text is shown in upper case; option.text must be non-null.
                button.setText(option.text.toUpperCase());
                // The destination rides on the tag, so one shared listener serves all buttons.
                button.setOnClickListener(onNavigationButtonClickedListener);
                button.setTag(option.destination);
                button.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                button.setTextColor(Color.WHITE);
                button.setHeight(buttonHeight);
                button.setWidth(buttonWidth);
                button.setMinHeight(buttonHeight);
                button.setSingleLine(false);

                button.setBackgroundResource(R.drawable.main_dark_button_style);
                // In a menu node every option except the last becomes a light, left-aligned,
                // row-wide button in the menu container; the last one stays a dark button in the
                // grid.
                if (node.isMenuNode) {
                    if (i < node.options.length - 1) {
                        button.setBackgroundResource(R.drawable.main_light_button_style);

                        LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(buttonWidth, buttonHeight);
                        lparams.setMargins(leftMargin, verticalMarginAbove, 0, 0);
                        button.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                        int padding = (int) (20 * displayMetrics.density);
                        button.setPadding(padding, 0, 0, 0);
                        menuButtonContainer.addView(button, lparams);
                    } else {
                        buttonsGridLayout.addView(button, params);
                    }
                } else {
                    buttonsGridLayout.addView(button, params);
                }


            }
            // Makes the grid re-measure after its children were replaced.
            buttonsGridLayout.requestLayout();
        } else {
            // With no question and no options, both button areas are hidden.
            questionLayout.setVisibility(View.GONE);
            menuButtonContainer.setVisibility(View.GONE);
        }


    }

    /**
     * Hides the view for null or empty text instead of showing a blank line; the String overload
     * below follows the same rule.
     */
    private static void setText(TextView textView, Spanned text) {
        if (text == null || text.length() == 0) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setText(text);
            textView.setVisibility(View.VISIBLE);
        }
    }

    private static void setText(TextView textView, String text) {
        if (text == null || text.isEmpty()) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setText(text);
            textView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Opens the image from the assets by relative path and decodes it; a null or empty path, or a
     * failed open, hides the view.
     */
    private static  void setImage(ImageView imageView, String path, AssetManager assetManager) {
        if (path == null || path.isEmpty()) {
            imageView.setVisibility(View.GONE);
        } else {
            try {
                InputStream is = assetManager.open(path);
                Bitmap bm = BitmapFactory.decodeStream(is);
                is.close();
                imageView.setImageBitmap(bm);
                imageView.setVisibility(View.VISIBLE);
            } catch (IOException e) {
                e.printStackTrace();
                imageView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Long-duration toast used for navigation errors.
     */
    private void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

}
