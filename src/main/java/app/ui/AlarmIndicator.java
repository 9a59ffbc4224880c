package app.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.adapter.TextBadge;
import app.util.StringUtils;
import model.ElementCodec;
import ru.talvovan.app_288000054410.ContactsMainMenuActivity;
import ru.talvovan.app_288000054410.R;

/**
 * The strip of fired reminders over the contacts and marks lists: shown while alarms are due,
 * with the swinging bell (AnimatorManager id 111) and the blinking count (id 333); a tap opens the
 * marks tab on the active reminders.
 */
public class AlarmIndicator {

    public static final String TAG_PREFIX = "ALARMS_NOTIFICATIONS_ICON_TAG>";

    /**
     * Shows or hides the strip for the alarms of element (all alarms when null) and returns the
     * count badge to pass back on the next call.
     */
    public static TextBadge update(Fragment host, ElementCodec element, LinearLayout layout, ImageView image,
                                   TextView caption, TextBadge blinker, RelativeLayout countLayout,
                                   TextView countText, View.OnClickListener listener) {
        if (blinker == null) {
            blinker = new TextBadge();
        }
        blinker.container = countLayout;
        blinker.textView = countText;
        blinker.tag = TAG_PREFIX + (element == null ? "" : element.getType() + ":" + element.getId());
        blinker.owner = host == null ? null : host.getActivity();

        int count = element == null ? ElementCodec.getActiveMarkCount() : ElementCodec.countAlarms(element.getId(), element.getType());
        boolean visible = count > 0 && layout != null;
        if (!visible) {
            AnimatorManager.updateTarget(333, blinker, false, "alarms:hide", host);
            if (image != null) {
                AnimatorManager.updateTarget(111, image, false, "alarms:hide", host);
            }
            if (layout != null) {
                layout.setOnClickListener(null);
                layout.setVisibility(View.GONE);
            }
            return blinker;
        }

        if (caption != null) {
            caption.setText(R.string.alarms_indicator_caption);
        }
        if (countText != null) {
            countText.setText(StringUtils.formatCount(count));
        }
        layout.setOnClickListener(listener);
        layout.setVisibility(View.VISIBLE);
        if (image != null) {
            AnimatorManager.updateTarget(111, image, true, "alarms:show", host);
        }
        if (countLayout != null && countText != null) {
            AnimatorManager.updateTarget(333, blinker, true, "alarms:show", host);
        }
        return blinker;
    }

    /** Opens the marks tab of the main screen on the active reminders. */
    public static void open(Fragment host) {
        FragmentActivity activity = host == null ? null : host.getActivity();
        if (!(activity instanceof ContactsMainMenuActivity)) {
            LogUtils.warn("ALARMS", "no main screen to open the reminders on");
            return;
        }
        Bundle args = new Bundle();
        args.putString("NEED_TO_SHOW_ACTIVE_REMINDERS", String.valueOf(true));
        ((ContactsMainMenuActivity) activity).openTab("all_marks_fragment_code", args, true, true, "alarms");
    }
}
