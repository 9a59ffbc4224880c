package listeners;

import model.ElementCodec;

/**
 * Told when an element (a user, a channel, a note, a file...) is chosen in a list, with the number
 * the list gives with it (its position, a request or an id).
 */
public interface ElementClickListener {
    void onElementClick(ElementCodec element, int value);
}
