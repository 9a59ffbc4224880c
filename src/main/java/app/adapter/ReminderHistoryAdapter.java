/*
 * Fills one row per history item: the date, the text (grey when removed, black otherwise) and an
 * icon chosen from the item's order and flag. Rows are inflated from one layout or reused from a
 * recycled view.
 */
package app.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import app.ui.AttentionOnController;
import app.ui.ResourceUtils;
import ru.talvovan.app_288000054410.BaseActivity;
import ru.talvovan.app_288000054410.R;

/** The rows of a user's reminder and attention-flag history: date, icon and what was done. */
public class ReminderHistoryAdapter extends ArrayAdapter<JsonUtils> {
    private final Activity activity;

    public ReminderHistoryAdapter(Activity activity, List<JsonUtils> items) {
        // Resource id 0 is passed because getView inflates its own row layout instead of letting
        // ArrayAdapter do it.
        super(activity, 0, items);
        this.activity = activity;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused, so every field set below must be set for each item to
        // overwrite the old values.
        View row = convertView != null ? convertView
                : BaseActivity.getInflater(activity).inflate(R.layout.reminder_history_row_layout, parent, false);
        JsonUtils item = getItem(position);
        ((TextView) row.findViewById(R.id.reminderHistoryDate)).setText(item.date);
        TextView text = row.findViewById(R.id.reminderHistoryText);
        text.setText(item.text);
        text.setTextColor(item.removed ? Color.GRAY : Color.BLACK);
        ImageView icon = row.findViewById(R.id.reminderHistoryIcon);
        // Order 0 takes the alarm drawable, or its inactive form when removed; any other order
        // takes AttentionOnController's icon for the flag, or for 0 when removed.
        String spec = item.order == 0 ? (item.removed ? "@drawable;vmg_alarm_inactive" : "@drawable;vmg_alarm")
                : AttentionOnController.iconFor(item.removed ? 0 : item.flag);
        icon.setImageDrawable(ResourceUtils.getDrawable(spec));
        return row;
    }
}
