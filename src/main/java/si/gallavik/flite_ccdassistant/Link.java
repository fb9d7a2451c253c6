/*
 * Target and visible text of one link, filled by NodeHolder's parser.
 */
package si.gallavik.flite_ccdassistant;

public class Link {
    String href, text;
}
