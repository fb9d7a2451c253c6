/*
 * Holds the parsed content of one guide screen, which MainActivity reads to decide which sections
 * to show. generateLinksText builds an HTML list of anchors from the links and passes it through
 * LinkifyExtra. LinkifyExtra also turns any patterns Linkify.ALL recognises into links, without
 * losing the anchors. getOptionsForSideMenu filters the options for the navigation drawer.
 */
package si.gallavik.flite_ccdassistant;

import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

public class Node {
    String name;
    String headerTitle;
    String icon;
    String picture;
    String title;
    String text;
    String comment;
    String question;
    Option[] options;
    Link[] links;
    boolean isStartNode = false;
    boolean isMenuNode = false;

    public void setIsMenuNode(boolean isMenuNode) {
        this.isMenuNode = isMenuNode;
    }

    public boolean isMenuNode() {
        return isMenuNode;
    }

    public void setIsStartNode(boolean isStartNode) {
        this.isStartNode = isStartNode;
    }

    public boolean isStartNode() {
        return this.isStartNode;
    }

    /**
     * Each link becomes an anchor followed by a line break, so there is one per line; returns null
     * when links is null or empty.
     */
    public Spanned generateLinksText() {
        Spanned linksText = null;

        if (links != null && links.length != 0) {
            StringBuilder builder = new StringBuilder();
            for (Link link : links) {
                builder.append("<a href=\"")
                        .append(link.href)
                        .append("\">")
                        .append(link.text)
                        .append("</a><br />");
            }
            linksText =  LinkifyExtra.addLinksHtmlAware(builder.toString());
        }

        return linksText;
    }

    /**
     * Keeps the options not flagged to be ignored in the side menu, in their original order;
     * options must be non-null.
     */
    public ArrayList<Option> getOptionsForSideMenu() {
        ArrayList<Option> result = new ArrayList<>();
        for (Option option : options) {
            if (!option.isIgnoringInSideMenu()) {
                result.add(option);
            }
        }
        return result;
    }

    /**
     * Linkify.addLinks removes the URLSpans already created by Html.fromHtml,
     * so they are remembered and set again afterwards.
     */
    private static class LinkifyExtra extends Linkify {
        public static Spanned addLinksHtmlAware(String htmlString) {
            Spanned spann = Html.fromHtml(htmlString);
            // The anchor spans from the HTML and their ranges are captured before addLinks runs.
            URLSpan[] old = spann.getSpans(0, spann.length(), URLSpan.class);

            List<Pair<Integer, Integer>> htmlLinks = new ArrayList<>();
            for (URLSpan span : old) {
                htmlLinks.add(new Pair<>(spann.getSpanStart(span), spann.getSpanEnd(span)));
            }

            addLinks((Spannable) spann, Linkify.ALL);

            // Each saved span is put back at its recorded range, so the anchors keep their hrefs
            // alongside any spans Linkify added.
            for (int i = 0; i < old.length; i++) {
                ((Spannable) spann).setSpan(old[i], htmlLinks.get(i).first, htmlLinks.get(i).second, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            return spann;
        }
    }

}
