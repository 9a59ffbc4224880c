package app.ui;

import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.TextView;

import ru.talvovan.app_288000054410.BaseActivity;

/**
 * Reports taps and long presses on a text with links: where the finger was (on the screen and in
 * the view) and the text touched. The listener finds the link under the finger and acts on it.
 */
public class LinkTouchHelper {

    public static class LinkTouch {
        public float rawX;
        public float rawY;
        public float x;
        public float y;
        public TextView view;
        public Spannable text;
    }

    public interface LinkClickListener {
        void onLinkTouch(LinkTouch touch, boolean longClick);
    }

    /** A movement method telling the listener of each tap (a press held past the long-press time is a long click). */
    public static MovementMethod createMovementMethod(BaseActivity activity, final LinkClickListener listener) {
        return new LinkMovementMethod() {
            private long downTime;

            @Override
            public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    downTime = event.getEventTime();
                    return true;
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    LinkTouch touch = new LinkTouch();
                    touch.rawX = event.getRawX();
                    touch.rawY = event.getRawY();
                    touch.x = event.getX();
                    touch.y = event.getY();
                    touch.view = widget;
                    touch.text = buffer;
                    listener.onLinkTouch(touch, event.getEventTime() - downTime >= ViewConfiguration.getLongPressTimeout());
                    return true;
                }
                return super.onTouchEvent(widget, buffer, event);
            }
        };
    }
}
