/*
 * Binds a list of ApplicationItem rows, each showing either an item (icon, name, optional parent
 * name and an indented bottom line) or, when the item's isMore flag is set, a single centered bold
 * label in place of all of these. getView inflates the row layout only when no recycled view is
 * given, stores the looked-up child views in a ViewHolder kept as the view's tag, and passes every
 * row to bindItem. Icons come from the item's element or, failing that, from an ElementCodec found
 * through ElementFactory. Those results are shared through the caller's imageCache and keyCache,
 * and every access to either map locks on the map itself.
 */
package app.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import model.ElementCodec;
import app.elements.ElementFactory;
import app.marks.AppSettings;
import app.ui.BackgroundHelper;
import app.ui.ResourceUtils;
import app.ui.ViewUtils;
import app.util.StringUtils;

import ru.talvovan.app_288000054410.BaseActivity;
import ru.talvovan.app_288000054410.R;

public class ApplicationListAdapter extends BaseItemAdapter
{
    View.OnClickListener onItemClick;
    View.OnClickListener onPhotoClick;
    /**
     * Image hash to drawable, supplied by the caller; when null, cache lookups and stores are
     * skipped and every bind asks the codec.
     */
    private HashMap<String, Drawable> imageCache;
    /**
     * Codec to the hash its image was cached under; written only when a cacheable image is stored,
     * never read in this class.
     */
    private HashMap<ElementCodec, String> keyCache;
    private List<ApplicationItem> items;
    private final Activity activity;

    /**
     * Keeps the given list reference, so later changes to it show on the next getCount or getView;
     * items must not be null because getCount calls size on it.
     */
    public ApplicationListAdapter(Activity a, List<ApplicationItem> items, View.OnClickListener onItemClick, View.OnClickListener onPhotoClick, HashMap<String, Drawable> imageCache, HashMap<ElementCodec, String> keyCache) {
        super(a, R.layout.one_application_item_layout);
        this.activity = a;
        this.items = items;
        this.onItemClick = onItemClick;
        this.onPhotoClick = onPhotoClick;
        this.keyCache = keyCache;
        this.imageCache = imageCache;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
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
     * Child views looked up once per inflated row; any of them is null when the layout lacks its
     * id, which is why bindItem checks each one.
     */
    public static final class ViewHolder {
        ImageView image;

        LinearLayout moreLayout;
        TextView moreText;

        LinearLayout textLayout;
        TextView nameText;
        TextView parentNameText;

        LinearLayout mainLayout;
        LinearLayout clickLayout;
        LinearLayout bottomLine;
    }

    /**
     * Sets the left margin to s and the other three to zero, changing the existing params object
     * in place; does nothing when the layout or its params are null.
     */
    private void setLeftMargin(LinearLayout l, int s) {
        if(l == null)
            return;
        ViewGroup.MarginLayoutParams lp = (LinearLayout.LayoutParams) l.getLayoutParams();
        if(lp == null)
            return;
        lp.setMargins(s, 0, 0, 0);
    }

    /**
     * Every visible property is set on both branches because the holder may come from a recycled
     * row of the other kind; margin holds the icon width for normal rows and stays 0 for the
     * isMore row.
     */
    private void bindItem(ViewHolder holder, ApplicationItem item) {
        final boolean isMore = item.isMore;
        final String backgroundColor = "#F3F4F7";
        int margin = 0;

        if(holder.image != null) {
            if(!isMore) {
                margin = ResourceUtils.getIconSize().width;
                ViewUtils.setViewSize(holder.image, margin, ResourceUtils.getIconSize().height);
                Drawable drawable;
                holder.image.setScaleType(ImageView.ScaleType.FIT_XY);
                // With an element attached, its own image is used directly with a null hash,
                // bypassing both caches.
                if(item.getElement() != null) drawable = item.getElement().getImage(null).drawable;
                else {
                    String imgHash = item.getImageHash();
                    Drawable image = null;
                    // A null or empty hash skips the lookup, so such rows always go to the codec.
                    if(imgHash != null && imgHash.length() > 0 && this.imageCache != null) {
                        synchronized (this.imageCache) {
                            image = this.imageCache.get(imgHash);
                        }
                    }
                    if(image == null) {
                        // On a cache miss the codec is found by id, type and name and asked for
                        // the image by hash; only results flagged cacheable are stored, so the
                        // others are fetched again on every bind.
                        ElementCodec codec = ElementFactory.find(item.getId(), item.getType(), item.getName());
                        ElementCodec.ImageResult imageResult = codec.getImage(imgHash);
                        image = imageResult.drawable;
                        if(imageResult.cacheable) {
                            if(this.imageCache != null) {
                                synchronized (this.imageCache) {
                                    this.imageCache.put(imgHash, image);
                                }
                            }
                            if(this.keyCache != null) {
                                synchronized (this.keyCache) {
                                    this.keyCache.put(codec, imgHash);
                                }
                            }
                        }
                    }
                    drawable = image;
                }
                holder.image.setImageDrawable(drawable);
                // The item is kept as the tag so the photo click listener can tell which row was
                // tapped.
                holder.image.setTag(item);
                holder.image.setVisibility(View.VISIBLE);
            } else holder.image.setVisibility(View.GONE);
        }

        if(holder.mainLayout != null)
            holder.mainLayout.setBackgroundColor(Color.parseColor(backgroundColor));

        if(holder.clickLayout != null) {
            // The isMore row is centered both ways, normal rows only vertically.
            holder.clickLayout.setGravity(isMore ? Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL : Gravity.CENTER_VERTICAL);
            holder.clickLayout.setTag(item);
        }

        if(holder.moreLayout != null) {
            holder.moreLayout.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
            holder.moreLayout.setVisibility(isMore ? View.VISIBLE : View.GONE);
        }

        // Styling for the isMore label is reapplied on every bind; padding is 5dp vertical and
        // four times that horizontally, e.g. at density 2 that is 10px and 40px.
        if(holder.moreText != null && isMore) {
            ViewUtils.applyFont(holder.moreText, this.activity);
            ViewUtils.setTextSize(holder.moreText, AppSettings.getPrimaryTextSize());
            holder.moreText.setTypeface(holder.moreText.getTypeface(), Typeface.BOLD);
            holder.moreText.setText("Ещё");
            Drawable drawable = ResourceUtils.getDrawable(this.activity, R.drawable.create_talvovan_community_btn_more_rounded);
            if (drawable != null) BackgroundHelper.setBackground(holder.moreText, drawable);
            int vPadding = ViewUtils.dpToPx(5, this.activity);
            int hPadding = vPadding * 4;
            holder.moreText.setPadding(hPadding, vPadding, hPadding, vPadding);
            holder.moreText.setTextColor(Color.parseColor("#FFFFFF"));
        }

        if(holder.textLayout != null)
            holder.textLayout.setVisibility(isMore ? View.GONE : View.VISIBLE);

        if(holder.nameText != null) {
            // On the isMore row the name keeps whatever text it had and is only hidden below.
            if(!isMore) {
                BackgroundHelper.setBackground(holder.nameText, null);
                ViewUtils.applyFont(holder.nameText, this.activity);
                ViewUtils.setTextSize(holder.nameText, AppSettings.getPrimaryTextSize());
                String color = isMore ? "#FFFFFF" :
                        "#000000";

                holder.nameText.setText(item.getName());
                holder.nameText.setPadding(0, 0, 0, 0);
                holder.nameText.setTextColor(Color.parseColor(color));
            }
            holder.nameText.setVisibility(isMore ? View.GONE : View.VISIBLE);
        }

        if(holder.parentNameText != null) {
            if(isMore) holder.parentNameText.setVisibility(View.GONE);
            else {
                ViewUtils.applyFont(holder.parentNameText, this.activity);
                ViewUtils.setTextSize(holder.parentNameText, AppSettings.getSecondaryTextSize());
                String value = item.getParentName();
                // A null parent name becomes an empty string, and the view is shown only when the
                // name is non-empty.
                holder.parentNameText.setText(StringUtils.orDefault(value, ""));
                holder.parentNameText.setVisibility(value != null && value.length() > 0 ? View.VISIBLE : View.GONE);
            }
        }
        if(holder.bottomLine != null) {
            // Bottom line indent is 10dp plus 1dp plus the icon width, e.g. at density 2 with a
            // 48px icon: 20 + 2 + 48 = 70px; on the isMore row margin is 0 and the line is hidden
            // anyway.
            int left = ViewUtils.dpToPx(10, activity);
            left += ViewUtils.dpToPx(1, activity);
            left += margin;
            setLeftMargin(holder.bottomLine, left);
            holder.bottomLine.setVisibility(isMore ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ApplicationItem item = (ApplicationItem) getItem(position);
        // A null item returns the recycled view unchanged, which may itself be null.
        if(item == null)
            return convertView;

        View view;
        ViewHolder holder;

        if(convertView == null) {
            view = BaseActivity.getInflater(this.activity).inflate(R.layout.one_application_item_layout, parent, false);
            holder = new ViewHolder();
            holder.image = (ImageView) view.findViewById(R.id.applicationItemImage);
            holder.moreLayout = (LinearLayout) view.findViewById(R.id.applicationItemMoreLayout);
            holder.moreText = (TextView) view.findViewById(R.id.applicationItemMoreText);
            holder.textLayout = (LinearLayout) view.findViewById(R.id.applicationItemTextLayout);
            holder.nameText = (TextView) view.findViewById(R.id.applicationItemName);
            holder.parentNameText = (TextView) view.findViewById(R.id.applicationItemParentName);
            holder.mainLayout = (LinearLayout) view.findViewById(R.id.applicationItemMainLayout);
            holder.clickLayout = (LinearLayout) view.findViewById(R.id.applicationItemClickLayout);
            holder.bottomLine = (LinearLayout) view.findViewById(R.id.applicationItemBottomLine);
            // Listeners are attached only when a row is inflated, so recycled rows keep them and
            // changing the fields later affects only new rows; the handlers find the item through
            // the tags bindItem sets.
            if (this.onItemClick != null && holder.clickLayout != null)
                holder.clickLayout.setOnClickListener(this.onItemClick);
            if (this.onPhotoClick != null && holder.image != null)
                holder.image.setOnClickListener(this.onPhotoClick);
            view.setTag(holder);
        } else {
            // Assumes convertView came from this adapter and carries a ViewHolder tag.
            holder = (ViewHolder) convertView.getTag();
            view = convertView;
        }

        bindItem(holder, item);

        return view;
    }
}
