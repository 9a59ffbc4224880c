package app.ui;

import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;

/**
 * The movement method of texts whose links open when tapped (notes, marks, forms): the platform's
 * link movement, which opens a link's URL.
 */
public class LinkMethods {

    public static MovementMethod create(Context context) {
        return LinkMovementMethod.getInstance();
    }
}
