package app.adapter;

/**
 * A count badge the blink animation (AnimatorManager id 333) redraws: it shows the count its tag
 * names in textView on a coloured container. The owner (the screen's activity, or the element
 * the count belongs to) supplies the counts.
 */
public class TextBadge extends IconBadge {
    public Object owner;
}
