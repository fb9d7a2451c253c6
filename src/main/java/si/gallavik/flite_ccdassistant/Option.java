/*
 * One choice on a page: the label on its button, the name of the destination node, an optional
 * extra top margin kept as unparsed text, and flags for drawer dividers and for leaving it out of
 * the drawer. The parser fills fields directly after the no-argument constructor, while NodeHolder
 * builds drawer entries through the constructors with arguments.
 */
package si.gallavik.flite_ccdassistant;

public class Option {
    String text;
    String destination;
    String marginAbove;
    /**
     * True only for the blank separator row in the drawer, which item clicks ignore.
     */
    boolean isDivider;
    boolean ignoreInSideMenu;

    public Option() {
        this.isDivider = false;
    }

    public Option(String text, String destination, String marginAbove) {
        this(text, destination, marginAbove, false);
    }

    public Option(String text, String destination, String marginAbove, boolean isDivider) {
        this.text = text;
        this.destination = destination;
        this.marginAbove = marginAbove;
        this.isDivider = isDivider;
        this.ignoreInSideMenu = false;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getDestination() {
        return destination;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public String getMarginAbove() {
        return this.marginAbove;
    }

    public void setMarginAbove(String marginAbove) {
        this.marginAbove = marginAbove;
    }

    public boolean isDivider() {
        return isDivider;
    }

    public void setIsDivider(boolean isDivider) {
        this.isDivider = isDivider;
    }

    public boolean isIgnoringInSideMenu() {
        return this.ignoreInSideMenu;
    }
}
