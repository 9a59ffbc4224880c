/*
 * Shows downloaded files in the same row layout and ItemHolder as FileListAdapter, with a fixed
 * file icon, the name joined with the title as the caption, and a state line built by describe.
 * The row itself carries the item as its tag, so the click listener and the menu listener both
 * read the item from the view they are given.
 */
package app.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

import app.marks.AppSettings;
import app.marks.DownloadsView;
import app.ui.ResourceUtils;
import app.ui.ViewUtils;
import app.util.StringUtils;
import ru.talvovan.app_288000054410.BaseActivity;
import ru.talvovan.app_288000054410.R;

/**
 * The downloaded files list (one_webdav_res_row_layout rows): name and extension, and the state
 * and time of the download. A tap goes to the click listener, the menu button and a long press to
 * the menu listener; both get the item as the view's tag.
 */
public class FileListAdapter2 extends ArrayAdapter<DownloadsView.FileItem> {

    private final BaseActivity activity;
    private final View.OnClickListener clickListener;
    private final View.OnClickListener menuListener;
    private final boolean showDetails;

    public FileListAdapter2(BaseActivity activity, ArrayList<DownloadsView.FileItem> items, View.OnClickListener clickListener,
                            View.OnClickListener menuListener, boolean showDetails) {
        super(activity, 0, items);
        this.activity = activity;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.showDetails = showDetails;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = BaseActivity.getInflater(activity).inflate(R.layout.one_webdav_res_row_layout, parent, false);
        }
        final DownloadsView.FileItem item = getItem(position);
        FileListAdapter.ItemHolder holder = FileListAdapter.holderFor(row);
        holder.icon.setImageDrawable(ResourceUtils.getDrawable("@drawable;vmg_webdav_file"));

        ViewUtils.applyFont(holder.caption, activity);
        ViewUtils.setTextSize(holder.caption, AppSettings.getTextSize());
        // A null name or title counts as empty, so the caption is whichever of the two is present,
        // or both run together.
        holder.caption.setText(StringUtils.orDefault(item.name, "") + StringUtils.orDefault(item.title, ""));

        // showDetails shows or hides the details line for all rows alike; unlike FileListAdapter,
        // the line is not hidden when its text is empty.
        holder.detailsLayout.setVisibility(showDetails ? View.VISIBLE : View.GONE);
        ViewUtils.setTextSize(holder.details, AppSettings.getCaptionFontSize());
        holder.details.setText(describe(item));

        // The plain tag holds the item, while the holder lives under the keyed tag set by
        // holderFor, so the two do not collide.
        row.setTag(item);
        row.setOnClickListener(clickListener);
        // A long press opens the same menu as the button, passing the row whose tag is the item;
        // returning true consumes the press so no click follows.
        row.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (menuListener != null) {
                    menuListener.onClick(v);
                }
                return true;
            }
        });
        holder.menuButton.setImageDrawable(ResourceUtils.getDrawable("@drawable;vmg_menu_dots_icon"));
        holder.menuButton.setTag(item);
        holder.menuButton.setOnClickListener(menuListener);
        return row;
    }

    /** "загружается", "загружен 12.05.2026 10:00" or "завершено ..."; cache files show their time. */
    static String describe(DownloadsView.FileItem item) {
        // Cache files carry ms, download records seconds.
        long ms = item.fromDatabase ? item.timestamp * 1000 : item.timestamp;
        // For example, a database timestamp of 5 becomes 5000 ms before formatting; 0 or less
        // leaves the time empty, giving "загружен " with a trailing space.
        String time = ms > 0 ? DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(ms)) : "";
        // An openable file wins over its type; otherwise type 0 means still downloading, and any
        // other type is reported as finished with its time.
        if (item.isOpenable()) {
            return "загружен " + time;
        }
        if (item.type == 0) {
            return "загружается";
        }
        return "завершено " + time;
    }
}
