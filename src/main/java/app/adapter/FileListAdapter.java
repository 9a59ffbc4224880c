/*
 * Shows WebDAV items as one_webdav_res_row_layout rows. getView inflates a row only when no
 * recycled one is given, gets its cached ItemHolder through holderFor and fills it with the static
 * bind; FileListAdapter2 reuses holderFor for its own rows. A tap on a row hands the item to the
 * ItemCallback, while the menu button and its layout carry the item in their tags for the shared
 * menu listener to read. setShowDateAndSize changes the details line of every row at once.
 */
package app.adapter;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

import app.marks.AppSettings;
import app.ui.ResourceUtils;
import app.ui.ViewUtils;
import app.util.StringUtils;
import ru.talvovan.app_288000054410.BaseActivity;
import ru.talvovan.app_288000054410.R;

/**
 * The public files list (one_webdav_res_row_layout rows): icon, name, and the date and size when
 * asked; a tap on the row opens the item, the menu button gets the item as its tag.
 */
public class FileListAdapter extends ArrayAdapter<FileItem> {

    /** A row tapped: a folder to open or a file to open. */
    public interface ItemCallback {
        void onItemSelected(FileItem item);
    }

    /** The views of one row. */
    public static class ItemHolder {
        View row;
        ImageView icon;
        TextView caption;
        LinearLayout detailsLayout;
        TextView details;
        View menuLayout;
        ImageView menuButton;
    }

    private final BaseActivity activity;
    private final ItemCallback callback;
    private final View.OnClickListener menuListener;
    /**
     * Not final: setShowDateAndSize switches it later, and every bind reads the current value.
     */
    private boolean showDateAndSize;

    public FileListAdapter(BaseActivity activity, ArrayList<FileItem> items, ItemCallback callback,
                           View.OnClickListener menuListener, boolean showDateAndSize) {
        super(activity, 0, items);
        this.activity = activity;
        this.callback = callback;
        this.menuListener = menuListener;
        this.showDateAndSize = showDateAndSize;
    }

    public void setShowDateAndSize(boolean show) {
        showDateAndSize = show;
        // Redraws the visible rows so their details line follows the new setting at once.
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = BaseActivity.getInflater(activity).inflate(R.layout.one_webdav_res_row_layout, parent, false);
        }
        bind(activity, getItem(position), holderFor(row), position, getCount(), null, callback, menuListener, showDateAndSize);
        return row;
    }

    /** The row's holder, made once and kept in its tag. */
    public static ItemHolder holderFor(View row) {
        // The holder is kept under a keyed tag, so a plain setTag on the row (FileListAdapter2
        // stores its item there) does not replace it.
        Object tag = row.getTag(R.id.oneWebdavResContentLayout);
        if (tag instanceof ItemHolder) {
            return (ItemHolder) tag;
        }
        ItemHolder holder = new ItemHolder();
        holder.row = row;
        holder.icon = (ImageView) row.findViewById(R.id.oneWebdavResImageView);
        holder.caption = (TextView) row.findViewById(R.id.oneWebdavResCaptionTextView);
        holder.detailsLayout = (LinearLayout) row.findViewById(R.id.oneWebdavResActionTextLayout);
        holder.details = (TextView) row.findViewById(R.id.oneWebdavResActionTextView);
        holder.menuLayout = row.findViewById(R.id.oneWebdavResMenuBtnLayout);
        holder.menuButton = (ImageView) row.findViewById(R.id.oneWebdavResMenuBtn);
        row.setTag(R.id.oneWebdavResContentLayout, holder);
        return holder;
    }

    /** Fills a row with the item; the parent entry shows as the "up" row. */
    public static void bind(BaseActivity activity, final FileItem item, ItemHolder holder, int position, int count,
                            Object unused, final ItemCallback callback, View.OnClickListener menuListener, boolean showDateAndSize) {
        // With a null item or holder the row keeps whatever an earlier bind put in it.
        if (item == null || holder == null) {
            return;
        }
        // The parent entry is checked first, so the up row gets the up icon whatever its folder
        // flag says.
        String icon = item.isParentEntry() ? "@drawable;vmg_webdav_up" : item.isDirectory() ? "@drawable;vmg_webdav_folder" : "@drawable;vmg_webdav_file";
        holder.icon.setImageDrawable(ResourceUtils.getDrawable(icon));

        ViewUtils.applyFont(holder.caption, activity);
        ViewUtils.setTextSize(holder.caption, AppSettings.getTextSize());
        // The row whose URL matched the selected one is drawn in a fixed blue; the others take the
        // text colour from the settings.
        holder.caption.setTextColor(item.selected ? Color.parseColor("#1E6FD9") : AppSettings.getTextColor());
        holder.caption.setText(item.name);

        // The up row never gets details, and an empty string hides the whole details layout: for
        // example, a folder whose date is 0 gets "" from describe and so shows no second line.
        String details = showDateAndSize && !item.isParentEntry() ? describe(item) : "";
        holder.detailsLayout.setVisibility(details.length() > 0 ? View.VISIBLE : View.GONE);
        ViewUtils.setTextSize(holder.details, AppSettings.getCaptionFontSize());
        holder.details.setText(details);

        // Listeners are set anew on every bind because rows are recycled; this one captures the
        // current item, so a reused row never reports the item it showed before.
        holder.row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onItemSelected(item);
                }
            }
        });
        holder.menuButton.setImageDrawable(ResourceUtils.getDrawable("@drawable;vmg_menu_dots_icon"));
        // Both the button and its layout carry the item, so the menu listener can read it from the
        // tag of whichever view was tapped.
        holder.menuButton.setTag(item);
        holder.menuLayout.setTag(item);
        holder.menuButton.setOnClickListener(menuListener);
        holder.menuLayout.setOnClickListener(menuListener);
    }

    /** "12.05.2026 10:00, 2,1 КБ" for a file, the date alone for a folder. */
    static String describe(FileItem item) {
        // A date of 0 or less counts as unknown and gives an empty date, so a file then shows its
        // size alone and a folder shows nothing.
        String date = item.date > 0 ? DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(item.date)) : "";
        if (item.isDirectory()) {
            return date;
        }
        String size = StringUtils.formatFileSize(item.size);
        return date.length() == 0 ? size : date + ", " + size;
    }
}
