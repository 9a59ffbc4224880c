package app.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import app.counters.ForumMarks;
import app.state.ElementAccess;
import app.ui.ViewUtils;
import model.ElementCodec;
import ru.talvovan.app_288000054410.BaseActivity;
import ru.talvovan.app_288000054410.R;

/**
 * Rows of the channels tab over the fragment's own list: each entry is a Row holding a channel
 * (or a service item in service mode). A row shows the name, "not subscribed" for a channel the
 * user only sees, its unread count and pin mark; the row and its menu button are tagged "id;type".
 */
public class ForumsAdapter extends BaseItemAdapter {

    /** One entry of the list: the channel or service item, and what the caller attached to it. */
    public static class Row {
        public Object item;
        public Object extra;

        public Row(Object item, Object extra) {
            this.item = item;
            this.extra = extra;
        }

        @Override
        public String toString() {
            return String.valueOf(item);
        }
    }

    static final class ViewHolder {
        TextView pinned;
        TextView title;
        TextView subtitle;
        TextView unread;
        TextView menuButton;
    }

    private final BaseActivity activity;
    private final ArrayList<Object> rows;
    private final View.OnClickListener rowClick;
    private final View.OnClickListener menuClick;
    private final Fragment fragment;

    public ForumsAdapter(BaseActivity activity, ArrayList<Object> rows, View.OnClickListener rowClick,
                         View.OnClickListener menuClick, Fragment fragment) {
        super(activity, R.layout.forums_item_layout);
        this.activity = activity;
        this.rows = rows;
        this.rowClick = rowClick;
        this.menuClick = menuClick;
        this.fragment = fragment;
    }

    @Override
    public int getCount() {
        return rows == null ? 0 : rows.size();
    }

    /** The channel (or service item) of the row, not the Row itself. */
    @Override
    public Object getItem(int position) {
        if (position < 0 || position >= getCount()) {
            return null;
        }
        Object o = rows.get(position);
        return o instanceof Row ? ((Row) o).item : o;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ViewHolder holder;
        if (view == null) {
            view = inflateRow(parent);
            holder = new ViewHolder();
            holder.pinned = (TextView) view.findViewById(R.id.forumItemPinnedText);
            holder.title = (TextView) view.findViewById(R.id.forumItemTitleText);
            holder.subtitle = (TextView) view.findViewById(R.id.forumItemSubtitleText);
            holder.unread = (TextView) view.findViewById(R.id.forumItemUnreadText);
            holder.menuButton = (TextView) view.findViewById(R.id.forumOneItemPopupMenuBtn);
            ViewUtils.applyFont(holder.title, activity);
            ViewUtils.applyFont(holder.subtitle, activity);
            view.setOnClickListener(rowClick);
            holder.menuButton.setOnClickListener(menuClick);
            view.setTag(R.id.forumItemLayout, holder);
        } else {
            holder = (ViewHolder) view.getTag(R.id.forumItemLayout);
        }
        Object item = getItem(position);
        ElementCodec element = item instanceof ElementCodec ? (ElementCodec) item : null;
        String tag = element == null ? "" : element.getId() + ";" + element.getType();
        view.setTag(tag);
        holder.menuButton.setTag(tag);
        holder.title.setText(element == null ? "" : element.getTitle());
        // As ForumsFragment.isSelectable: a channel the user sees but is not subscribed to.
        boolean onlySeen = element != null && fragment != null && element.getType() != 9 && !ElementAccess.isSubscribed(element);
        holder.subtitle.setVisibility(onlySeen ? View.VISIBLE : View.GONE);
        holder.subtitle.setText(onlySeen ? "нет подписки" : "");
        int unread = element == null ? 0 : ForumMarks.getUnreadCount(element);
        holder.unread.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
        holder.unread.setText(String.valueOf(unread));
        holder.pinned.setVisibility(element != null && ForumMarks.isPinned(element) ? View.VISIBLE : View.GONE);
        return view;
    }
}
