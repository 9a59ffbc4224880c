package app.adapter;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.marks.AppSettings;
import app.model.Contact;
import app.ui.ContactNameFormatter;
import app.ui.ResourceUtils;
import app.ui.ViewUtils;
import logging.Logger;
import model.ElementCodec;
import ru.talvovan.app_288000054410.BaseActivity;
import ru.talvovan.app_288000054410.R;

/**
 * The contacts tab's list: the contact groups (given by the caller and refilled by it) with their
 * users from the store as children. A group row has a menu button (tag: the group); a user row
 * has a menu button (tag "userId;groupId"), the name and status that open the user's messages and
 * show the public note on a long press, and the photo that opens the user's info (tags: the user
 * id). Offline users can be hidden.
 */
public class ContactLayoutHelper extends BaseExpandableListAdapter {

    private final BaseActivity activity;
    private final ArrayList<ElementCodec> groups;
    private final View.OnClickListener userMenuClick;
    private final View.OnClickListener groupMenuClick;
    private final View.OnLongClickListener publicNoteClick;
    private final View.OnClickListener messagesClick;
    private final View.OnClickListener userInfoClick;
    /** When set, groups that show no user (none in it, or all hidden as offline) are left out. */
    private final boolean hideEmptyGroups;
    private final HashMap<String, Drawable> avatarCache;

    private boolean hideOffline = false;
    /** The groups shown and the users of each, rebuilt on every notifyDataSetChanged. */
    private final ArrayList<ElementCodec> shownGroups = new ArrayList<>();
    private final ArrayList<List<Contact>> children = new ArrayList<>();

    public ContactLayoutHelper(BaseActivity activity, ArrayList<ElementCodec> groups,
                               View.OnClickListener userMenuClick, View.OnClickListener groupMenuClick,
                               View.OnLongClickListener publicNoteClick, View.OnClickListener messagesClick,
                               View.OnClickListener userInfoClick, boolean hideEmptyGroups,
                               HashMap<String, Drawable> avatarCache, View.OnClickListener photoClick,
                               Fragment owner) {
        // owner: the fragment showing the list (the contacts tab); the rows need nothing from it.
        this.activity = activity;
        this.groups = groups;
        this.userMenuClick = userMenuClick;
        this.groupMenuClick = groupMenuClick;
        this.publicNoteClick = publicNoteClick;
        this.messagesClick = messagesClick;
        this.userInfoClick = photoClick != null ? photoClick : userInfoClick;
        this.hideEmptyGroups = hideEmptyGroups;
        this.avatarCache = avatarCache != null ? avatarCache : new HashMap<String, Drawable>();
        rebuild();
    }

    /** Hides (or shows again) the users who are not online, and redraws. */
    public void setHideOffline(boolean hide) {
        if (hideOffline != hide) {
            hideOffline = hide;
            notifyDataSetChanged();
        }
    }

    /**
     * A user's status changed (message 9: one element or a list of them): the shown users among
     * them are read again from the store.
     */
    public void updateStatus(Object changed) {
        ArrayList<Object> list = new ArrayList<>();
        if (changed instanceof List) {
            list.addAll((List<?>) changed);
        } else if (changed != null) {
            list.add(changed);
        }
        for (Object o : list) {
            for (List<Contact> users : children) {
                for (Contact user : users) {
                    if (ElementCodec.isSameElement(o, user)) {
                        user.load();
                    }
                }
            }
        }
    }

    @Override
    public void notifyDataSetChanged() {
        rebuild();
        super.notifyDataSetChanged();
    }

    private void rebuild() {
        shownGroups.clear();
        children.clear();
        for (ElementCodec group : groups) {
            if (group == null) {
                continue;
            }
            ArrayList<ElementCodec> members = group.getChildren().toList();
            ArrayList<Contact> users = new ArrayList<>();
            for (ElementCodec member : members) {
                if (!(member instanceof Contact) || member.isDeleted()) {
                    continue;
                }
                if (hideOffline && !((Contact) member).isOnline()) {
                    continue;
                }
                users.add((Contact) member);
            }
            if (hideEmptyGroups && users.isEmpty()) {
                continue;
            }
            java.util.Collections.sort(users, ElementCodec.getComparator());
            shownGroups.add(group);
            children.add(users);
        }
    }

    @Override
    public int getGroupCount() {
        return shownGroups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return groupPosition < children.size() ? children.get(groupPosition).size() : 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return shownGroups.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return children.get(groupPosition).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // The contacts tab expands group 0 even while the list is empty (no groups synced yet), so
        // the list asks for a group that is not there (here and in getChildrenCount).
        return groupPosition < shownGroups.size() ? shownGroups.get(groupPosition).getId() : -1;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return children.get(groupPosition).get(childPosition).getId();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : BaseActivity.getInflater(activity).inflate(R.layout.contactlist_group_layout, parent, false);
        ElementCodec group = shownGroups.get(groupPosition);
        TextView name = view.findViewById(R.id.contactListGroupLayoutName);
        ViewUtils.applyFont(name, activity);
        ViewUtils.setTextSize(name, AppSettings.getGroupTextSize());
        name.setText(ContactNameFormatter.format(group));
        TextView count = view.findViewById(R.id.contactListGroupLayoutCount);
        count.setText(String.valueOf(children.get(groupPosition).size()));
        ImageView arrow = view.findViewById(R.id.contactListGroupLayoutArrowImg);
        arrow.setRotation(isExpanded ? 0f : -90f);
        View menu = view.findViewById(R.id.contactListGroupLayoutMenuImgBtnLayout);
        menu.setTag(group);
        menu.setOnClickListener(groupMenuClick);
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : BaseActivity.getInflater(activity).inflate(R.layout.contactlist_user_layout, parent, false);
        ElementCodec group = shownGroups.get(groupPosition);
        Contact user = children.get(groupPosition).get(childPosition);
        Integer userId = user.getId();

        ImageView photo = view.findViewById(R.id.ContactsUserPhoto);
        String key = user.getImageKey();
        Drawable image = key.length() > 0 ? avatarCache.get(key) : null;
        if (image == null) {
            ElementCodec.ImageResult result = ElementCodec.loadImage(key, true, true, null, user.getImageInfo(),
                    user.getLastUpdated(), new Logger.ElementKey(user.getType(), user.getId()));
            image = result.drawable;
            if (result.cacheable && key.length() > 0) {
                avatarCache.put(key, image);
            }
        }
        photo.setImageDrawable(image);
        photo.setTag(userId);
        photo.setOnClickListener(userInfoClick);

        ImageView status = view.findViewById(R.id.ContactsUserStatus);
        status.setVisibility(user.isOnline() ? View.VISIBLE : View.GONE);
        if (user.isOnline()) {
            status.setImageDrawable(ResourceUtils.getDrawable("@drawable;vmg_empty;vmg_live"));
        }
        // The bell on a user with due reminders (of the marks on the user).
        ImageView bell = view.findViewById(R.id.ContactsUserAlarmAnimationImg);
        bell.setImageDrawable(ResourceUtils.getDrawable("@drawable;vmg_alarm"));
        bell.setVisibility(user.getUnreadCount(ElementCodec.COUNT_ALARMS) > 0 ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.ContactsUserTypingAnimationImg).setVisibility(user.isTyping() ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.ContactsUserInContactsStatusLayout).setVisibility(View.GONE);

        int unread = user.getUnreadCount(ElementCodec.COUNT_UNREAD);
        RelativeLayout unreadLayout = view.findViewById(R.id.ContactsUserUnreadMsgsAnimationLayout);
        TextView unreadText = view.findViewById(R.id.ContactsUserUnreadMsgsAnimationText);
        unreadLayout.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
        unreadText.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
        unreadText.setText(app.util.StringUtils.formatCount(unread));
        unreadLayout.setTag(userId);
        unreadLayout.setOnClickListener(messagesClick);

        TextView name = view.findViewById(R.id.ContactsUserName);
        ViewUtils.applyFont(name, activity);
        ViewUtils.setTextSize(name, AppSettings.getPrimaryTextSize());
        name.setText(ContactNameFormatter.format(user));
        name.setTextColor(Color.parseColor(ElementCodec.getTextColor(user)));
        TextView company = view.findViewById(R.id.ContactsUserCompany);
        ViewUtils.setTextSize(company, AppSettings.getSecondaryTextSize());
        company.setText(user.getNameInfo().text);

        LinearLayout info = view.findViewById(R.id.contactListUserInfoLayout);
        for (View v : new View[] {info, name, company}) {
            v.setTag(userId);
            v.setOnClickListener(messagesClick);
            v.setOnLongClickListener(publicNoteClick);
        }
        adjustMargins(info, name, company);

        String menuTag = user.getId() + ";" + group.getId();
        view.findViewById(R.id.ContactsUserMenuImgBtnLayout).setTag(menuTag);
        view.findViewById(R.id.ContactsUserMenuImgBtnLayout).setOnClickListener(userMenuClick);
        view.findViewById(R.id.ContactsUserMenuImgBtn).setTag(menuTag);
        view.findViewById(R.id.ContactsUserMenuImgBtn).setOnClickListener(userMenuClick);
        view.findViewById(R.id.contactListUserInfoDivider).setVisibility(isLastChild ? View.GONE : View.VISIBLE);
        return view;
    }

    /**
     * Spaces a user row's name and second line: with a second line the name keeps a small gap
     * under it; without one the name is centred alone. Both views must have LinearLayout params.
     */
    public static void adjustMargins(LinearLayout infoLayout, TextView nameText, TextView companyText) {
        if (infoLayout == null || nameText == null || companyText == null) {
            return;
        }
        boolean twoLines = companyText.getText() != null && companyText.getText().length() > 0;
        int gap = ViewUtils.dpToPx(2, infoLayout.getContext());
        LinearLayout.LayoutParams name = (LinearLayout.LayoutParams) nameText.getLayoutParams();
        name.setMargins(0, 0, 0, twoLines ? gap : 0);
        nameText.setLayoutParams(name);
        LinearLayout.LayoutParams company = (LinearLayout.LayoutParams) companyText.getLayoutParams();
        company.setMargins(0, 0, 0, 0);
        companyText.setLayoutParams(company);
        companyText.setVisibility(twoLines ? View.VISIBLE : View.GONE);
    }
}
