/*
 * Binds archived note rows: each shows a date, a labeled caption and a labeled text on a
 * nine-patch background, plus a drop-down button wired to the caller's listener. getView reuses
 * the ViewHolder kept in the row's tag and reapplies the background, fonts and texts on every
 * call, always leaving the content layout collapsed.
 */
package app.adapter;

import android.app.Activity;
import android.graphics.drawable.NinePatchDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import app.ui.BackgroundHelper;
import app.ui.ResourceUtils;
import app.ui.ViewUtils;

import ru.talvovan.app_288000054410.BaseActivity;
import ru.talvovan.app_288000054410.R;

public class NoteArchiveAdapter extends ArrayAdapter {
    private final Activity activity;
    private View.OnClickListener onButtonClick;
    private List<NoteItem> items;

    public NoteArchiveAdapter(Activity activity, List<NoteItem> items, View.OnClickListener onButtonClick) {
        super(activity, R.layout.note_archive_item_layout);
        this.activity = activity;
        this.onButtonClick = onButtonClick;
        this.items = items;
    }

    public static final class ViewHolder {
        TextView dateText;
        TextView captionText;

        ImageView dropButton;

        TextView mainText;
        LinearLayout contentLayout;

        LinearLayout mainLayout;
    }

    /**
     * Tells the list that not every row is enabled.
     */
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int position) {
        return this.items.get(position);
    }

    /**
     * Writes "label: text", or "label: default" when text is null or empty, e.g. a null caption
     * becomes the caption label, a colon and the placeholder.
     */
    private void setLabeledText(TextView textView, String label, String text, String defaultText) {
        if (textView != null) {
            textView.setText(text == null || text.length() == 0 ? label + ": " + defaultText : label + ": " + text);
        }
    }

    @Override
    public View getView(int position, View rowView, ViewGroup parent) {
        NoteItem item = (NoteItem) getItem(position);
        if (item == null) {
            return rowView;
        }
        ViewHolder holder;
        if (rowView == null) {
            rowView = BaseActivity.getInflater(this.activity).inflate(R.layout.note_archive_item_layout, parent, false);

            TextView dateInfo = (TextView) rowView.findViewById(R.id.noteArchiveItemDate);
            TextView captionText = (TextView) rowView.findViewById(R.id.noteArchiveItemCaption);
            TextView mainText = (TextView) rowView.findViewById(R.id.noteArchiveItemText);

            ImageView dropDownButton = (ImageView) rowView.findViewById(R.id.noteArchiveItemDropBtn);
            LinearLayout textLayout = (LinearLayout) rowView.findViewById(R.id.noteArchiveItemContentLayout);
            LinearLayout mainLayout = (LinearLayout) rowView.findViewById(R.id.noteArchiveItemMainLayout);

            holder = new ViewHolder();
            holder.dateText = dateInfo;
            holder.captionText = captionText;
            holder.mainText = mainText;
            holder.dropButton = dropDownButton;
            holder.contentLayout = textLayout;
            holder.mainLayout = mainLayout;
            rowView.setTag(holder);
        } else holder = (ViewHolder) rowView.getTag();

        // The cast requires that resource to be a nine-patch; the background is set on every bind.
        NinePatchDrawable noteItemBackground = (NinePatchDrawable) ResourceUtils.getDrawable(activity, R.drawable.msg_bg_in);
        BackgroundHelper.setBackground(holder.mainLayout, noteItemBackground);

        // Holder views are used without null checks, so the layout must contain every one of these
        // ids.
        ViewUtils.applyFont(holder.dateText, activity);
        ViewUtils.applyFont(holder.captionText, activity);
        ViewUtils.applyFont(holder.mainText, activity);

        holder.dateText.setText(item.getDate());
        holder.dropButton.setImageDrawable(ResourceUtils.getDrawable("@drawable;vmg_arrow_drop_down_scale=4f"));
        setLabeledText(holder.captionText, "Имя", item.caption, "<не задано>");
        setLabeledText(holder.mainText, "Текст", item.text, "<не задан>");
        // Collapsed on each bind, so a row expanded before recycling starts collapsed at its new
        // position.
        holder.contentLayout.setVisibility(View.GONE);
        // A null listener leaves any listener the recycled button already had.
        if (this.onButtonClick != null) holder.dropButton.setOnClickListener(onButtonClick);
        return rowView;
    }
}
