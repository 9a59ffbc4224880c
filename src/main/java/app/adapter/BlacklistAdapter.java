/*
 * Binds a list of ElementCodec items to rows built from blacklist_user_layout and reuses row views
 * through a ViewHolder stored in each view's tag. For each item that is a Contact, getView shows
 * the avatar, the styled name and a menu button. It tags each of these views with the contact, so
 * the three listeners passed to the constructor can tell which row was clicked. Padding and
 * divider indent are converted from dp on first use and cached in fields. The divider's visibility
 * and margin are set again on every Contact bind, because a recycled view keeps the settings of
 * the row it last showed.
 */
package app.adapter;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import app.marks.AppSettings;
import app.element.AvatarLoader;
import app.model.Contact;
import model.ElementCodec;
import app.ui.ContactNameFormatter;
import app.ui.LogUtils;
import app.ui.ViewUtils;
import ru.talvovan.app_288000054410.BaseActivity;
import ru.talvovan.app_288000054410.R;

public class BlacklistAdapter extends ArrayAdapter {

    /**
     * Held by reference and not passed to super, so getCount and getItem are overridden to read
     * this list; a null list counts as empty.
     */
    private List<ElementCodec> items;
    private LayoutInflater inflater;
    /**
     * Static and shared by all instances; half of it, 5 dp, becomes the row's top and bottom
     * padding.
     */
    private static float baseSpacing = 10.0f;
    private int reservedSizeFirst = -1;
    private int reservedSizeSecond = -1;
    /**
     * A value of -1 means the value has not been computed yet; the getters below fill these fields
     * on their first call.
     */
    private int cachedVerticalPadding = -1;
    private int cachedDividerMargin = -1;
    private BaseActivity activity;
    private View.OnClickListener avatarClickListener;
    private View.OnClickListener nameClickListener;
    private View.OnClickListener menuClickListener;

    /**
     * The avatar listener serves the avatar image, the name listener serves both the name text and
     * its layout, and the menu listener serves both the menu button and its layout.
     */
    public BlacklistAdapter(BaseActivity baseActivity, List<ElementCodec> list, View.OnClickListener onClickListener, View.OnClickListener onClickListener2, View.OnClickListener onClickListener3) {
        super(baseActivity, R.layout.blacklist_user_layout);
        this.items = list;
        this.inflater = BaseActivity.getInflater(baseActivity);
        this.activity = baseActivity;
        this.avatarClickListener = onClickListener;
        this.nameClickListener = onClickListener2;
        this.menuClickListener = onClickListener3;
    }

    /**
     * Returns the base left indent for the divider, 20 dp in pixels; getView adds the avatar's
     * measured width to it.
     */
    public int getDividerBaseMargin() {
        if (this.cachedDividerMargin < 0) {
            this.cachedDividerMargin = ViewUtils.dpToPx(20.0f, this.activity);
        }
        return this.cachedDividerMargin;
    }

    public int getVerticalPadding() {
        if (this.cachedVerticalPadding < 0) {
            this.cachedVerticalPadding = ViewUtils.dpToPx(baseSpacing * 0.5f, this.activity);
        }
        return this.cachedVerticalPadding;
    }

    @Override
    public int getCount() {
        if (this.items == null) {
            return 0;
        }
        return this.items.size();
    }

    @Override
    public Object getItem(int i2) {
        if (this.items == null) {
            return null;
        }
        return this.items.get(i2);
    }

    @Override
    public long getItemId(int i2) {
        Object item = getItem(i2);
        // Only Contact items report their own id; any other item, or a null list, yields 0.
        if (item != null && (item instanceof Contact)) {
            return ((ElementCodec) item).getId();
        }
        return 0L;
    }

    @Override
    public View getView(int i2, View view, ViewGroup viewGroup) {
        ElementCodec elementCodec = (ElementCodec) getItem(i2);
        // If the item is not a Contact, the convertView is returned as given, which is null when
        // there is nothing to recycle.
        if (elementCodec != null && (elementCodec instanceof Contact)) {
            ViewHolder viewHolder;
            if (view == null) {
                // Inflating with the parent but without attaching gives the row the parent's
                // layout params while leaving the list to add the row itself.
                view = BaseActivity.getInflater(this.activity).inflate(R.layout.blacklist_user_layout, viewGroup, false);
                viewHolder = new ViewHolder();
                viewHolder.totalLayout = (LinearLayout) view.findViewById(R.id.blacklistUserTotalLayout);
                viewHolder.avatarView = (ImageView) view.findViewById(R.id.blacklistUserAvatar);
                viewHolder.nameTextLayout = (LinearLayout) view.findViewById(R.id.blacklistUserNameTextLayout);
                viewHolder.nameTextView = (TextView) view.findViewById(R.id.blacklistUserNameText);
                viewHolder.menuImgBtnLayout = (RelativeLayout) view.findViewById(R.id.blacklistUserMenuImgBtnLayout);
                viewHolder.menuImgBtnView = (ImageView) view.findViewById(R.id.blacklistUserMenuImgBtn);
                viewHolder.dividerLayout = (LinearLayout) view.findViewById(R.id.blacklistUserDividerLayout);
                view.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) view.getTag();
            }
            Contact contact = (Contact) elementCodec;
            if (viewHolder.avatarView != null) {
                Drawable drawable = AvatarLoader.loadAvatar(contact, true);
                viewHolder.avatarView.setImageDrawable(drawable);
                // Each clickable view carries the contact as its tag, so a shared listener can
                // find the clicked row through view.getTag().
                viewHolder.avatarView.setTag(contact);
                viewHolder.avatarView.setOnClickListener(this.avatarClickListener);
            }
            if (viewHolder.nameTextView != null) {
                ViewUtils.applyTextStyle(viewHolder.nameTextView, AppSettings.getTextStyle());
                viewHolder.nameTextView.setText(ContactNameFormatter.format(elementCodec));
                viewHolder.nameTextView.setTextColor(Color.parseColor("#000000"));
                viewHolder.nameTextView.setTag(contact);
                viewHolder.nameTextView.setOnClickListener(this.nameClickListener);
            }
            if (viewHolder.nameTextLayout != null) {
                viewHolder.nameTextLayout.setTag(contact);
                viewHolder.nameTextLayout.setOnClickListener(this.nameClickListener);
            }
            if (viewHolder.menuImgBtnLayout != null) {
                viewHolder.menuImgBtnLayout.setTag(contact);
                viewHolder.menuImgBtnLayout.setOnClickListener(this.menuClickListener);
            }
            if (viewHolder.menuImgBtnView != null) {
                viewHolder.menuImgBtnView.setTag(contact);
                viewHolder.menuImgBtnView.setOnClickListener(this.menuClickListener);
            }
            if (viewHolder.totalLayout != null) {
                int verticalPadding = getVerticalPadding();
                viewHolder.totalLayout.setPadding(0, verticalPadding, 0, verticalPadding);
            }
            int count = getCount();
            // The divider is shown under every row except the last one
            boolean showDivider = count > 1 && i2 != count + (-1);
            try {
                if (viewHolder.dividerLayout != null) {
                    // 0 is VISIBLE and 8 is GONE. Both branches are needed, because a recycled
                    // view may still hold the last row's hidden divider.
                    viewHolder.dividerLayout.setVisibility(showDivider ? 0 : 8);
                    if (showDivider) {
                        // Indent the divider so it starts after the avatar
                        int leftMargin = getDividerBaseMargin();
                        if (viewHolder.avatarView != null) {
                            // Measuring with UNSPECIFIED gives the avatar's natural width before
                            // any layout pass, so the indent equals the 20 dp base plus that
                            // width.
                            viewHolder.avatarView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                            leftMargin += viewHolder.avatarView.getMeasuredWidth();
                        }
                        // This cast needs the divider's params to be RelativeLayout params; if
                        // they are not, the exception is caught and logged, and the margin is left
                        // unchanged.
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) viewHolder.dividerLayout.getLayoutParams();
                        layoutParams.setMargins(leftMargin, 0, 0, 0);
                        viewHolder.dividerLayout.setLayoutParams(layoutParams);
                    }
                }
            } catch (Exception e2) {
                LogUtils.logException(e2);
            }
        }
        return view;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * Filled once when a row is inflated; a field is null if its id is absent from the layout,
     * which is why getView checks each one.
     */
    public static final class ViewHolder {
        LinearLayout totalLayout;
        ImageView avatarView;
        LinearLayout nameTextLayout;
        TextView nameTextView;
        RelativeLayout menuImgBtnLayout;
        ImageView menuImgBtnView;
        LinearLayout dividerLayout;
    }
}
