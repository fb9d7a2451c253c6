/*
 * Loads the app's page graph once from an XML asset and keeps the navigation state around it. The
 * constructor reads the root app element's startNode and menuNode attributes and parses each child
 * node element into a Node keyed by name. It then marks the start and menu nodes and builds the
 * drawer's option list. getNode resolves destination names, while currentNode and nodeStack
 * together form a back history: stackPush must run before setCurrentNode, and stackPop restores
 * the last pushed node. One instance serves the whole process through getInstance.
 */
package si.gallavik.flite_ccdassistant;

import android.content.Context;
import android.util.Xml;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Stack;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class NodeHolder {
    /**
     * Created by the first getInstance call; later calls get it back without reading their
     * arguments.
     */
    private static NodeHolder instance;
    /**
     * Keyed by each node's name attribute; a repeated name keeps the last node parsed.
     */
    private HashMap<String, Node> nodes = new HashMap<>();
    private String startNode;
    private String menuNode;
    private Node currentNode;
    private ArrayList<Option> optionsForNavigation;
    /**
     * Nodes pushed by stackPush, most recent on top; empty means there is no earlier page to go
     * back to.
     */
    private Stack<Node> nodeStack = new Stack<>();

    // constant for name space
    private static final String ns = null;
    private static boolean REPLACE_NEWLINES = false;

    public static NodeHolder getInstance(Context context, String xmlFileResource) throws IOException, XmlPullParserException {
        if (instance == null) {
            instance = new NodeHolder(context, xmlFileResource);
        }
        return instance;
    }

    private NodeHolder(Context context, String xmlFileResource) throws IOException, XmlPullParserException {
        InputStream fis = context.getAssets().open(xmlFileResource);
        InputStream in = new BufferedInputStream(fis);
        try {
            XmlPullParser parser = Xml.newPullParser();
            // Namespace processing is off, so ns is null and tags and attributes match by their
            // plain names.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(in, "UTF-8");
            // The first tag must be the root app element, or require throws.
            parser.nextTag();
            parser.require(XmlPullParser.START_TAG, ns, "app");
            this.startNode = parser.getAttributeValue(ns, "startNode");
            this.menuNode = parser.getAttributeValue(ns, "menuNode");

            // Each direct child of app is parsed as a node element until </app>; parseNode leaves
            // the parser on each </node>.
            while (parser.nextTag() != XmlPullParser.END_TAG) {
                Node newNode = parseNode(parser);
                nodes.put(newNode.name, newNode);
            }
        } finally {
            // Both streams are closed whether or not parsing fails.
            in.close();
            fis.close();
        }

        // The startNode and menuNode attributes must name parsed nodes, since the lookups are
        // dereferenced here. The start node becomes the first current node.
        currentNode = getStartNode();
        currentNode.setIsStartNode(true);
        Node menuNode = getMenuNode();
        menuNode.setIsMenuNode(true);
        optionsForNavigation = menuNode.getOptionsForSideMenu();
        // The drawer lists the menu node's options, then a divider, then an entry back to the
        // start node labelled with its header text; currentNode still holds the start node at this
        // point.
        optionsForNavigation.add(new Option("", "", "", true));
        optionsForNavigation.add(new Option(currentNode.headerTitle, currentNode.name, ""));
    }

    public String getMenuNodeTitle() {
        return getMenuNode().headerTitle;
    }

    public ArrayList<Option> getOptionsForNavigation() {
        return optionsForNavigation;
    }

    public void setCurrentNode(Node currentNode) {
        this.currentNode = currentNode;
    }

    public void stackPush() {
        // Saves the node being left; call this before setCurrentNode so the stack holds the
        // previous page.
        nodeStack.push(currentNode);
    }

    public void stackPop() {
        // Throws EmptyStackException when the stack is empty, so check isEmptyStack first.
        currentNode = nodeStack.pop();
    }

    public Node getCurrentNode() {
        return currentNode;
    }

    private Node getStartNode() {
        return nodes.get(this.startNode);
    }

    private Node getMenuNode() {
        return nodes.get(this.menuNode);
    }

    /**
     * Null when no node has this name.
     */
    public Node getNode(String name) {
        return nodes.get(name);
    }

    /**
     * Called with the parser on a node start tag. It reads the name, header and icon attributes,
     * then one child element per loop pass until </node>. Links and options keep document order
     * and end up as arrays, empty rather than null when absent.
     */
    private static Node parseNode(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, ns, "node");

        Node node = new Node();
        node.name = parser.getAttributeValue(ns, "name");
        node.headerTitle = parser.getAttributeValue(ns, "header");
        node.icon = parser.getAttributeValue(ns, "icon");

        LinkedList<Link> links = new LinkedList<>();
        LinkedList<Option> options = new LinkedList<>();

        String tagName;
        while (parser.nextTag() != XmlPullParser.END_TAG) {
            tagName = parser.getName();

            switch (tagName) {
                case "title":
                    // nextText reads the element's text and leaves the parser on its end tag, as
                    // each case must before the next loop pass.
                    node.title = parser.nextText();
                    break;
                case "picture":
                    // picture is an empty element whose src attribute is all that is used; nextTag
                    // moves onto its end tag so the loop continues with the next sibling.
                    node.picture = parser.getAttributeValue(ns, "src");
                    parser.nextTag();
                    break;
                case "question":
                    node.question = parser.nextText();
                    break;
                case "text":
                    node.text = parseXMLText(parser);
                    break;
                case "comment":
                    node.comment = parser.nextText();
                    break;
                case "links":
                    while (parser.nextTag() != XmlPullParser.END_TAG) {
                        parser.require(XmlPullParser.START_TAG, ns, "link");

                        Link link = new Link();
                        link.text = parser.getAttributeValue(ns, "text");
                        link.href = parser.getAttributeValue(ns, "href");
                        links.add(link);

                        // a link cannot have a value; its end tag is skipped
                        parser.nextTag();
                    }
                    break;
                case "options":
                    while (parser.nextTag() != XmlPullParser.END_TAG) {
                        parser.require(XmlPullParser.START_TAG, ns, "option");

                        Option option = new Option();
                        option.text = parser.getAttributeValue(ns, "text");
                        option.destination = parser.getAttributeValue(ns, "destination");
                        option.marginAbove = parser.getAttributeValue(ns, "marginAbove");
                        // The mere presence of ignoreInSideMenu hides the option from the drawer,
                        // whatever its value.
                        option.ignoreInSideMenu = parser.getAttributeValue(ns, "ignoreInSideMenu") != null;
                        options.add(option);

                        // an option cannot have a value; parse the end tag
                        parser.nextTag();
                    }
                    break;
                default:
                    break;
            }
        }

        node.links = links.toArray(new Link[0]);
        node.options = options.toArray(new Option[0]);

        return node;
    }

    /**
     * Rebuilds the markup inside <text> as a string so it can be shown as HTML. Called on the
     * <text> start tag; like nextText, it leaves the parser on </text>.
     */
    private static String parseXMLText(XmlPullParser parser) throws IOException, XmlPullParserException {
        StringBuilder sb = new StringBuilder();
        // Depth of the <text> element itself; its matching end tag reports the same depth, which
        // ends the loop.
        int depth = parser.getDepth();
        do {
            switch (parser.next()) {
                case XmlPullParser.START_TAG:
                    // if we have a child tag, we just output it
                    sb.append("<");
                    sb.append(parser.getName());
                    for (int i = 0; i < parser.getAttributeCount(); i++) {
                        sb.append(" ");
                        sb.append(parser.getAttributeName(i));
                        sb.append("=\"");
                        sb.append(parser.getAttributeValue(i));
                        sb.append("\"");
                    }
                    // An img without a width attribute gets width="80%" so the picture scales to
                    // the web view.
                    if (parser.getName().equals("img") && parser.getAttributeValue("", "width") == null) {
                        sb.append(" width=\"80%\"");
                    }
                    sb.append(">");
                    break;
                case XmlPullParser.TEXT:
                    if (REPLACE_NEWLINES) {
                        // replace every newline with a "<br />" and drop a leading
                        // break followed by indentation
                        String text = parser.getText().replaceAll("\n", "<br />")
                                .replaceAll("^<br /> +", "");
                        sb.append(text);
                    }
                    sb.append(parser.getText());
                    break;
                case XmlPullParser.END_TAG:
                    if (parser.getDepth() == depth) {
                        // we found the end tag of the text element
                        return sb.toString();
                    } else {
                        // we found an end tag, so just output it
                        sb.append("</");
                        sb.append(parser.getName());
                        sb.append(">");
                    }
                    break;
            }
        } while (true);
    }

    public boolean isEmptyStack() {
        return nodeStack.isEmpty();
    }
}
