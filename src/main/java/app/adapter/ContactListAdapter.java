/*
 * Binds ContactItem rows: each non-isMore, non-external item is resolved to a Contact through
 * ElementFactory, and the row shows an avatar, a status image, an in-contacts badge, a menu
 * button, a name and a company, while the isMore row shows only a centered bold label. Unlike
 * ApplicationListAdapter, all click and long-click listeners and item tags are set on every
 * getView call, and listeners are removed for the isMore row so a recycled row does not keep the
 * ones it had. Avatars are shared through the caller's avatarCache, accessed under a lock on the
 * map. The alarm, typing and unread indicators are always hidden here.
 */
package app.adapter;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

import app.model.Contact;
import model.ElementCodec;
import app.elements.ElementFactory;
import core.CurrentUser;
import logging.Logger;
import app.marks.AppSettings;
import app.ui.BackgroundHelper;
import app.ui.ContactNameFormatter;
import app.ui.ResourceUtils;
import app.ui.ViewUtils;

import ru.talvovan.app_288000054410.BaseActivity;
import ru.talvovan.app_288000054410.R;

public class ContactListAdapter extends ArrayAdapter
{
    private View.OnClickListener onItemClick;
    private View.OnClickListener onContentClick;
    private View.OnClickListener onInContactsClick;
    private View.OnLongClickListener onLongClick;

    /**
     * Static, so one drawable is shared by every instance and every row that shows the status
     * image.
     */
    private static Drawable defaultAvatar;

    private List<ContactItem> items;
    private BaseActivity activity;
    /**
     * Image hash to avatar drawable, supplied by the caller; when null, every bind loads the image
     * again.
     */
    private HashMap<String, Drawable> avatarCache;

    public ContactListAdapter(BaseActivity activity, List<ContactItem> _items, HashMap<String, Drawable> avatarCache, View.OnClickListener onItemClick, View.OnClickListener onContentClick, View.OnClickListener onInContactsClick, View.OnLongClickListener onLongClick) {
        super(activity, R.layout.contactlist_user_layout);
        this.items = _items;
        this.activity = activity;
        this.avatarCache = avatarCache;

        this.onItemClick = onItemClick;
        this.onContentClick = onContentClick;
        this.onInContactsClick = onInContactsClick;
        this.onLongClick = onLongClick;
    }

    public static final class ViewHolder {
        LinearLayout userLayout;
        LinearLayout infoLayout;
        LinearLayout divider;
        LinearLayout orgLayout;

        TextView nameText;
        TextView companyText;

        ImageView photoImage;
        ImageView statusImage;

        ImageView alarmAnimationImage;

        ImageView typingAnimationImage;
        RelativeLayout inContactsLayout;
        ImageView inContactsImage;

        TextView unreadText;
        RelativeLayout unreadLayout;

        RelativeLayout menuButtonLayout;
        ImageView menuButton;
    }

    /**
     * Loads lazily on first need; if the lookup returns null it is tried again on the next call.
     */
    private void ensureDefaultAvatar() {
        if(defaultAvatar == null)
            defaultAvatar = ResourceUtils.getDrawable(Contact.getStatusIconSpec());
    }

    /**
     * Zeroes both text margins for the isMore row, undoing adjustMargins from an earlier use of a
     * recycled view; both params must be LinearLayout params because of the cast.
     */
    public void resetMargins(TextView userNameText, TextView userCompanyText) {
        if(userNameText == null || userCompanyText == null)
            return;
        ViewGroup.MarginLayoutParams lpName = (LinearLayout.LayoutParams) userNameText.getLayoutParams();
        ViewGroup.MarginLayoutParams lpCompany = (LinearLayout.LayoutParams) userCompanyText.getLayoutParams();
        lpName.setMargins(0, 0, 0, 0);
        userNameText.setLayoutParams(lpName);
        lpCompany.setMargins(0, 0, 0, 0);
        userCompanyText.setLayoutParams(lpCompany);
    }

    @Override
    public int getCount() {
        // A null list is treated as empty, and getItem then returns null, which makes getView
        // return convertView.
        if (items == null)
            return 0;
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        if (items == null)
            return null;
        return items.get(position);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ContactItem item = (ContactItem) getItem(position);
        if (item == null)
            return convertView;

        // Used only to hide the divider below the final row.
        boolean isLastPosition = position == getCount() - 1;

        View view;
        ViewHolder holder;
        if(convertView == null) {
            view = BaseActivity.getInflater(this.activity).inflate(R.layout.contactlist_user_layout, parent, false);
            holder = new ViewHolder();
            holder.nameText = (TextView) view.findViewById(R.id.ContactsUserName);
            holder.companyText = (TextView) view.findViewById(R.id.ContactsUserCompany);
            holder.photoImage = (ImageView) view.findViewById(R.id.ContactsUserPhoto);
            holder.statusImage = (ImageView) view.findViewById(R.id.ContactsUserStatus);
            holder.alarmAnimationImage = (ImageView) view.findViewById(R.id.ContactsUserAlarmAnimationImg);
            holder.typingAnimationImage = (ImageView) view.findViewById(R.id.ContactsUserTypingAnimationImg);
            holder.inContactsLayout = (RelativeLayout) view.findViewById(R.id.ContactsUserInContactsStatusLayout);
            holder.inContactsImage = (ImageView) view.findViewById(R.id.ContactsUserInContactsStatusImage);
            holder.unreadText = (TextView) view.findViewById(R.id.ContactsUserUnreadMsgsAnimationText);
            holder.unreadLayout = (RelativeLayout) view.findViewById(R.id.ContactsUserUnreadMsgsAnimationLayout);
            holder.userLayout = (LinearLayout) view.findViewById(R.id.contactListUserLayout);
            holder.infoLayout = (LinearLayout) view.findViewById(R.id.contactListUserInfoLayout);
            holder.divider = (LinearLayout) view.findViewById(R.id.contactListUserInfoDivider);
            holder.orgLayout = (LinearLayout) view.findViewById(R.id.ContactsUserOrgLayout);
            holder.menuButtonLayout = (RelativeLayout) view.findViewById(R.id.ContactsUserMenuImgBtnLayout);
            holder.menuButton = (ImageView) view.findViewById(R.id.ContactsUserMenuImgBtn);
            view.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
            view = convertView;
        }

        final boolean isMore = item.isMore;
        // c is null for the isMore row and for external items; for the rest the factory result is
        // cast, so it must be a Contact.
        final Contact c = isMore || item.isExternal ? null : (Contact) ElementFactory.find(item.userId, item.elementType, item.name);

        // With a resolved contact its own flag decides; without one, the isMore row and unresolved
        // internal items get false, and external items take hasStatusIcon, e.g. external with
        // hasStatusIcon true gives c null, then isMore false and isExternal true, so true.
        boolean inContacts = c != null ? c.isContact() :
                isMore || !item.isExternal ? false :
                        item.hasStatusIcon;

        if(holder.statusImage != null) {
            boolean showHolder = false;
            // The status image is shown only for inContacts rows and always uses the shared
            // default drawable.
            if(inContacts) {
                ensureDefaultAvatar();
                holder.statusImage.setImageDrawable(defaultAvatar);

                holder.statusImage.setTag(item);
                holder.statusImage.setOnClickListener(this.onContentClick);

                showHolder = true;
            }
            holder.statusImage.setVisibility(showHolder ? View.VISIBLE : View.GONE);
        }

        // These indicators are hidden on every bind, which also clears any state a recycled row
        // carried.
        if(holder.alarmAnimationImage != null)
            holder.alarmAnimationImage.setVisibility(View.GONE);

        if(holder.typingAnimationImage != null)
            holder.typingAnimationImage.setVisibility(View.GONE);

        if(holder.unreadText != null)
            holder.unreadText.setVisibility(View.GONE);

        if(holder.unreadLayout != null)
            holder.unreadLayout.setVisibility(View.GONE);

        // For the isMore row userId stays -1 and isAnotherUser false, so the badge below stays
        // hidden.
        int userId = -1;
        boolean isAnotherUser = false;

        if(!isMore) {
            // The resolved contact's id wins over item.userId.
            userId = c != null ? c.getId() : item.userId;
            isAnotherUser = userId != CurrentUser.getId();
        }

        if(holder.inContactsLayout != null && holder.inContactsImage != null) {
            boolean inContactsStatusVisible = false;
            // The badge shows only when the global flag does not hide it, the row is another user,
            // and the row is not already inContacts; the icon is then chosen by
            // Contact.isInContacts(userId).
            if(!Logger.isContactsStatusHidden() && isAnotherUser) {
                inContactsStatusVisible = !inContacts;
                if(inContactsStatusVisible) {
                    String resId = Contact.isInContacts(userId) ? "vmg_check_in_contacts" : "vmg_check_not_in_contacts";
                    holder.inContactsImage.setImageDrawable(ResourceUtils.getDrawable(String.format("@drawable;vmg_empty_scale=2f;%s", resId)));
                }
            }
            holder.inContactsImage.setVisibility(inContactsStatusVisible ? View.VISIBLE : View.GONE);
            holder.inContactsLayout.setVisibility(inContactsStatusVisible ? View.VISIBLE : View.GONE);
            // Tags and listeners are set even when the badge is hidden.
            holder.inContactsImage.setTag(item);
            holder.inContactsLayout.setTag(item);
            holder.inContactsLayout.setOnClickListener(this.onInContactsClick);
            holder.inContactsImage.setOnClickListener(this.onInContactsClick);
        }

        if(holder.menuButton != null) {
            holder.menuButton.setTag(item);
            // The listener is cleared for the isMore row rather than left over from a recycled
            // row.
            holder.menuButton.setOnClickListener(isMore ? null : this.onItemClick);
            holder.menuButton.setVisibility(isMore ? View.GONE : View.VISIBLE);
        }

        if(holder.menuButtonLayout != null) {
            holder.menuButtonLayout.setTag(item);
            holder.menuButtonLayout.setOnClickListener(isMore ? null : this.onItemClick);
            holder.menuButtonLayout.setVisibility(isMore ? View.GONE : View.VISIBLE);
        }

        if(holder.photoImage != null) {
            if (isMore) holder.photoImage.setVisibility(View.GONE);
            else {
                String imgHash = item.imageHash;
                Drawable image = null;
                // Lookup runs only for a non-empty hash and a non-null cache.
                if (imgHash != null && imgHash.length() > 0 && this.avatarCache != null) {
                    synchronized (this.avatarCache) {
                        image = this.avatarCache.get(imgHash);
                    }
                }
                if (image == null) {
                    // Last-update time and image info come from the contact when resolved,
                    // otherwise from the item; the key passed with the request is the item's type
                    // and id.
                    String lastUpdated = c != null ? c.getLastUpdated() : item.lastUpdated;
                    ElementCodec.ImageResult imageResult = ElementCodec.loadImage(imgHash, true, true, null, c != null ? c.getImageInfo() : null, lastUpdated, new Logger.ElementKey(item.elementType, item.userId));
                    image = imageResult.drawable;
                    // Only results flagged cacheable are stored, so the rest are loaded again on
                    // each bind.
                    if (imageResult.cacheable && this.avatarCache != null) {
                        synchronized (this.avatarCache) {
                            this.avatarCache.put(imgHash, image);
                        }
                    }
                }

                holder.photoImage.setImageDrawable(image);

                holder.photoImage.setTag(item);
                holder.photoImage.setOnClickListener(this.onContentClick);
                holder.photoImage.setVisibility(View.VISIBLE);
            }
        }

        if(holder.orgLayout != null) {
            // The isMore row is centered both ways and gets no long-click handler.
            holder.orgLayout.setGravity(isMore ? Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL : Gravity.CENTER_VERTICAL);
            holder.orgLayout.setTag(item);
            holder.orgLayout.setOnClickListener(this.onContentClick);
            holder.orgLayout.setOnLongClickListener(isMore ? null : this.onLongClick);
        }

        // White for the isMore row, otherwise the codec's text color for c, which may be null for
        // external items.
        String color = isMore ? "#FFFFFF" :
                ElementCodec.getTextColor(c);

        if(holder.nameText != null) {
            BackgroundHelper.setBackground(holder.nameText, null);
            ViewUtils.applyFont(holder.nameText, this.activity);
            ViewUtils.setTextSize(holder.nameText, AppSettings.getPrimaryTextSize());
            String name = "";
            // The isMore label is bold with a rounded background and 5dp by 20dp padding, e.g.
            // 10px and 40px at density 2.
            if(isMore) {
                holder.nameText.setTypeface(holder.nameText.getTypeface(), Typeface.BOLD);
                holder.nameText.setText("Ещё");
                Drawable drawable = ResourceUtils.getDrawable(this.activity, R.drawable.create_talvovan_community_btn_more_rounded);
                if (drawable != null) BackgroundHelper.setBackground(holder.nameText, drawable);
                int vPadding = ViewUtils.dpToPx(5, this.activity);
                int hPadding = vPadding * 4;
                holder.nameText.setPadding(hPadding, vPadding, hPadding, vPadding);
            } else {
                // Resolved contacts get a formatted name; external or unresolved items use the raw
                // item name.
                name = c != null ? ContactNameFormatter.format(c) : item.name;

                holder.nameText.setText(name);
                holder.nameText.setPadding(0, 0, 0, 0);
            }
            holder.nameText.setTextColor(Color.parseColor(color));
            holder.nameText.setTag(item);
            holder.nameText.setOnClickListener(this.onContentClick);
            holder.nameText.setOnLongClickListener(isMore ? null : this.onLongClick);
        }

        if(holder.companyText != null) {
            // Company text is cleared and hidden for the isMore row.
            if (isMore) {
                holder.companyText.setText("");
                holder.companyText.setVisibility(View.GONE);
            } else {
                ViewUtils.applyFont(holder.companyText, this.activity);
                ViewUtils.setTextSize(holder.companyText, AppSettings.getSecondaryTextSize());
                holder.companyText.setText(item.company);
                holder.companyText.setTextColor(Color.parseColor(color));
                holder.companyText.setVisibility(View.VISIBLE);
            }
        }

        if(holder.divider != null)
            holder.divider.setVisibility(isLastPosition ? View.GONE : View.VISIBLE);

        if(holder.userLayout != null)
            holder.userLayout.setBackgroundColor(Color.parseColor("#F3F4F7"));

        if(holder.infoLayout != null) {
            // Normal rows get a 10dp left padding before the text; the isMore row gets none.
            if(isMore) holder.infoLayout.setPadding(0, 0, 0, 0);
            else {
                int padding = ViewUtils.dpToPx(10, activity);
                holder.infoLayout.setPadding(padding, 0, 0, 0);
            }
            holder.infoLayout.setTag(item);
            holder.infoLayout.setOnClickListener(this.onContentClick);
            holder.infoLayout.setOnLongClickListener(isMore ? null : this.onLongClick);
        }

        // Normal rows get adjusted margins and the isMore row zeroed ones, so a recycled view is
        // reset whichever kind it was before.
        if(!isMore) ContactLayoutHelper.adjustMargins(holder.infoLayout, holder.nameText, holder.companyText);
        else resetMargins(holder.nameText, holder.companyText);

        return view;
    }
}
