/*
 * Fills the rows of a list whose entries are plain objects, each either an
 * ApplicationModel.ApplicationItem or a ServiceItem. getView inflates a row once, keeps its child
 * views in a ViewHolder stored as the row's tag, and on every call binds again the icon, status
 * image, alarm animation, texts, colors, click targets and divider line. The private getItem
 * helpers turn either kind of entry into ids, name, description and element, and
 * ElementFactory.create(sectionId, forumId) builds an element from those ids wherever one is
 * needed. The row menu opens a popup whose entries depend on position, unread counts and what the
 * element allows, and reports moves and removals through MoveListener and RemoveListener. When
 * Logger.isReadOnly() is true the status image, alarm and menu are hidden.
 */
package app.adapter;

import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.element.AvatarLoader;
import model.ElementCodec;
import app.elements.ElementFactory;
import app.model.ElementKinds;
import app.element.ForumIcons;
import app.element.ServiceItem;
import logging.Logger;
import account.AccountFlags;
import app.marks.AppSettings;
import app.model.ApplicationModel;
import app.state.ElementAccess;
import app.counters.ForumMarks;
import app.ui.AnimatorManager;
import app.ui.ContactNameFormatter;
import app.ui.PopupMenu;
import app.ui.ResourceUtils;
import app.ui.ViewUtils;
import app.util.StringUtils;
import ru.talvovan.app_288000054410.BaseActivity;
import ru.talvovan.app_288000054410.R;

public class ServiceListAdapter extends BaseItemAdapter {
    private final BaseActivity activity;
    /**
     * Attached to each row's main layout, whose tag is set to that row's item, so the listener
     * finds the clicked item through view.getTag().
     */
    View.OnClickListener itemClickListener;
    /**
     * Attached to the icon and status images, each tagged with the row's item; the icon only gets
     * it when a drawable was found for it.
     */
    View.OnClickListener iconClickListener;
    /**
     * Kept by reference; getCount, getItem and the menu's move checks all read this list directly,
     * so its size sets the valid positions.
     */
    private List<Object> items;
    /**
     * When null, the row menu is hidden and the popup has no move entries.
     */
    private MoveListener moveListener;
    /**
     * When null, the popup has no remove entry.
     */
    private RemoveListener removeListener;
    /**
     * Passed unchanged to every AnimatorManager.updateTarget call made for the alarm image.
     */
    private Object alarmTarget;

    /**
     * Only stores the arguments; the layout given to super is the same one getView inflates itself
     * when it has no row to reuse.
     */
    public ServiceListAdapter(BaseActivity activityArg, List<Object> itemsArg, View.OnClickListener itemClickListenerArg, MoveListener moveListenerArg, RemoveListener removeListenerArg, View.OnClickListener iconClickListenerArg, Object alarmTargetArg) {
        super(activityArg, R.layout.service_item_layout);
        this.activity = activityArg;
        itemClickListener = itemClickListenerArg;
        iconClickListener = iconClickListenerArg;
        items = itemsArg;
        moveListener = moveListenerArg;
        removeListener = removeListenerArg;
        alarmTarget = alarmTargetArg;
    }

    /**
     * Returns null unless both ids are zero or more, so entries with id -1 or the special -3 entry
     * get no element, and every popup entry that checks for an element is left out.
     */
    private ElementCodec findService(int sectionId, int forumId) {
        ElementCodec forum = null;
        if (sectionId >= 0 && forumId >= 0) {
            forum = ElementFactory.create(sectionId, forumId);
        }
        return forum;
    }

    /**
     * Returning false makes the list ask whether each position is enabled, instead of assuming
     * that all of them are.
     */
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }


    @Override
    public int getCount() {
        return items.size();
    }

    /**
     * Throws IndexOutOfBoundsException for a position outside the list, as List.get does.
     */
    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    /**
     * Returns the forum and section ids of an item; both stay -1 for items of other kinds.
     */
    private Logger.ElementKey getItemInfo(Object item) {
        // Returns null for a null item. For an ApplicationItem, first gets appType and second gets
        // elementId; for example appType 5 with elementId 12 gives (5, 12), which getView reads as
        // forumId 5 and sectionId 12.
        Logger.ElementKey itemInfo = null;
        if (item != null) {
            itemInfo = new Logger.ElementKey(-1, -1);
            int sectionId;
            if (item instanceof ApplicationModel.ApplicationItem) {
                ApplicationModel.ApplicationItem application = (ApplicationModel.ApplicationItem) item;
                itemInfo.first = application.appType;
                sectionId = application.elementId;
            } else {
                if (!(item instanceof ServiceItem)) {
                    return itemInfo;
                }
                ServiceItem service = (ServiceItem) item;
                itemInfo.first = service.getType();
                sectionId = service.getId();
            }
            itemInfo.second = sectionId;
        }
        return itemInfo;
    }

    /**
     * Returns null for items of other kinds; getView turns that into an empty string and hides the
     * name view.
     */
    private String getItemName(Object item) {
        String name = null;
        if (item != null) {
            if (item instanceof ApplicationModel.ApplicationItem) {
                name = ((ApplicationModel.ApplicationItem) item).name;
            } else if (item instanceof ServiceItem) {
                name = ((ServiceItem) item).getTitle();
            }
        }
        return name;
    }

    /**
     * Only an ApplicationItem carries an element; a ServiceItem yields null, and its icon comes
     * from AvatarLoader instead.
     */
    private ElementCodec getItemForum(Object item) {
        ElementCodec forum = null;
        if (item != null) {
            if (item instanceof ApplicationModel.ApplicationItem) {
                forum = ((ApplicationModel.ApplicationItem) item).element;
            }
        }
        return forum;
    }

    /**
     * For an ApplicationItem the text comes from ContactNameFormatter, given an element built from
     * (elementId, appType), the item's own element and a fixed fallback label; a ServiceItem uses
     * its text or the same label. Items of other kinds give null.
     */
    private String getItemDescription(Object item) {
        String description = null;
        if (item != null) {
            if (item instanceof ApplicationModel.ApplicationItem) {
                ApplicationModel.ApplicationItem application = (ApplicationModel.ApplicationItem) item;
                ElementCodec service = ElementFactory.create(application.elementId, application.appType);
                Logger.logElement(service);
                Logger.logElement(application.element);
                ContactNameFormatter formatter = ContactNameFormatter.formatName(service, application.element, "Сервис");
                description = formatter.text;
            } else if (item instanceof ServiceItem) {
                description = StringUtils.orDefault(((ServiceItem) item).getText(), "Сервис");
            }
        }
        return description;
    }

    /**
     * Reads a text color only when the argument is an ElementCodec; null or anything else gets the
     * fixed default color.
     */
    private String getItemColor(Object item) {
        if (item != null && (item instanceof ElementCodec)) {
            return ElementCodec.getTextColor((ElementCodec) item);
        }
        return "#4653C8";
    }

    /**
     * The cast needs the view's layout params to be LinearLayout.LayoutParams. It sets the left
     * margin and sets top, right and bottom to zero, changing the params object in place.
     */
    private void setLeftMargin(LinearLayout view, int leftMargin) {
        if (view != null) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) view.getLayoutParams();
            if (params != null) {
                params.setMargins(leftMargin, 0, 0, 0);
            }
        }
    }

    /**
     * Rows are recycled: each branch below sets visibility, tags and listeners on both paths, so a
     * reused row keeps nothing from the item it showed before. A null item returns the passed view
     * unchanged and unbound.
     */
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        View cellView = view;
        Object item = getItem(position);
        if (item != null) {
            ViewHolder holder;
            // Only a new row looks up its child views; the holder stored as the tag saves those
            // lookups when the row is reused.
            if (view == null) {
                cellView = BaseActivity.getInflater(activity).inflate(R.layout.service_item_layout, parent, false);
                ImageView iconImage = (ImageView) cellView.findViewById(R.id.serviceItemIconImage);
                ImageView statusImage = (ImageView) cellView.findViewById(R.id.serviceItemStatusImage);
                ImageView alarmImage = (ImageView) cellView.findViewById(R.id.serviceItemAlarmAnimationImg);
                TextView nameText = (TextView) cellView.findViewById(R.id.serviceItemNameText);
                TextView descriptionText = (TextView) cellView.findViewById(R.id.serviceItemDescriptionText);
                LinearLayout mainLayout = (LinearLayout) cellView.findViewById(R.id.serviceItemMainLayout);
                LinearLayout totalLayout = (LinearLayout) cellView.findViewById(R.id.serviceItemTotalLayout);
                RelativeLayout menuLayout = (RelativeLayout) cellView.findViewById(R.id.serviceItemMenuLayout);
                ImageView menuImage = (ImageView) cellView.findViewById(R.id.serviceItemMenuImage);
                LinearLayout bottomLine = (LinearLayout) cellView.findViewById(R.id.serviceItemBottomLine);
                LinearLayout clickableLayout = (LinearLayout) cellView.findViewById(R.id.serviceItemClickableLayout);
                holder = new ViewHolder();
                holder.iconImage = iconImage;
                holder.statusImage = statusImage;
                holder.alarmImage = alarmImage;
                holder.nameText = nameText;
                holder.descriptionText = descriptionText;
                holder.mainLayout = mainLayout;
                holder.totalLayout = totalLayout;
                holder.menuLayout = menuLayout;
                holder.menuImage = menuImage;
                holder.bottomLine = bottomLine;
                holder.clickableLayout = clickableLayout;
                cellView.setTag(holder);
            } else {
                // A reused row must carry the holder set when it was inflated; its views are bound
                // again below.
                cellView = view;
                holder = (ViewHolder) view.getTag();
            }
            ElementCodec element = getItemForum(item);

            // Both ids start at -1 and keep that value when getItemInfo finds no ids.
            Logger.ElementKey itemInfo = getItemInfo(item);
            int forumId = -1;
            int sectionId = -1;
            if (itemInfo != null) {
                forumId = itemInfo.first;
                sectionId = itemInfo.second;
            }

            // A ServiceItem always takes its avatar, appType -3 takes a fixed drawable, and only
            // an ApplicationItem with both ids zero or more gets an element for the fallback
            // lookup below.
            Drawable iconDrawable = null;
            ElementCodec forum = null;
            if (item instanceof ServiceItem) {
                iconDrawable = AvatarLoader.loadAvatar((ServiceItem) item);
            } else if (forumId == -3) {
                // the special entry with forum id -3 gets a fixed icon
                iconDrawable = ResourceUtils.getDrawable("$user_image;@drawable;vmg_empty;vmg_main_menu_item_apps*scale=1.5f");
            } else if (sectionId >= 0 && forumId >= 0 && (item instanceof ApplicationModel.ApplicationItem)) {
                forum = ElementFactory.create(sectionId, forumId);
            }

            // Fallback order: the built element's icon if it has an icon path, then the item's own
            // element, then the built element again even without a path. An ApplicationItem with
            // an empty icon path and a null element therefore still tries iconOf on the built
            // element.
            if (iconDrawable == null) {
                if (forum != null) {
                    String iconName = forum.getIconPath();
                    if (iconName != null && iconName.length() > 0) {
                        iconDrawable = ElementCodec.iconOf(forum);
                    }
                }
                if (iconDrawable == null && element != null) {
                    iconDrawable = ElementCodec.iconOf(element);
                }
                if (iconDrawable == null && forum != null) {
                    iconDrawable = ElementCodec.iconOf(forum);
                }
            }
            // Without a drawable the icon turns INVISIBLE rather than GONE, so it keeps its space
            // and the rows stay aligned; it then also keeps whatever click listener an earlier
            // binding gave it.
            if (iconDrawable != null) {
                holder.iconImage.setImageDrawable(iconDrawable);
                holder.iconImage.setVisibility(View.VISIBLE);
                holder.iconImage.setTag(item);
                holder.iconImage.setOnClickListener(iconClickListener);
            } else {
                holder.iconImage.setImageDrawable(ResourceUtils.getDrawable("@drawable;vmg_empty"));
                holder.iconImage.setVisibility(View.INVISIBLE);
            }

            if (Logger.isReadOnly()) {
                holder.statusImage.setVisibility(View.GONE);
            } else {
                // The status drawable is built for the row's ids even when they are -1, and it
                // shares the icon's click listener and item tag.
                Drawable statusDrawable = ForumIcons.loadIcon(ElementFactory.create(sectionId, forumId), false);
                holder.statusImage.setImageDrawable(statusDrawable);
                holder.statusImage.setVisibility(View.VISIBLE);
                holder.statusImage.setTag(item);
                holder.statusImage.setOnClickListener(iconClickListener);
            }

            if (holder.alarmImage != null) {
                if (Logger.isReadOnly()) {
                    holder.alarmImage.setVisibility(View.GONE);
                } else {
                    // The alarm shows only when getUnreadCount(3) is above zero; the same
                    // updateTarget call is made in both branches, with hasAlarm telling it which
                    // state applies.
                    boolean hasAlarm = ElementFactory.create(sectionId, forumId).getUnreadCount(3) > 0;
                    if (hasAlarm) {
                        int action = AnimatorManager.updateTarget(111, holder.alarmImage, hasAlarm, "serviceInListAlarm", alarmTarget);
                        // A negative result leaves the image as it was; zero or more makes it
                        // visible and starts the animation, and a positive result also sets its
                        // drawable first.
                        if (action >= 0) {
                            if (action > 0) {
                                final int top = 3;

                                // The same pixel value feeds both offsets in the format and 3
                                // fills the scale field; for example 6 px gives offsetx=6 and
                                // offsety=6.
                                int topMargin = ViewUtils.dpToPx(3.0f, activity);
                                holder.alarmImage.setImageDrawable(ResourceUtils.getDrawable(String.format("@drawable;vmg_alarm_scale=%d*ALIGN=TL|offsetx=%d|offsety=%d", top, topMargin, topMargin)));
                            }
                            holder.alarmImage.setVisibility(View.VISIBLE);
                            BaseActivity.startAlarmAnimation(holder.alarmImage);
                        }
                    } else {
                        int action = AnimatorManager.updateTarget(111, holder.alarmImage, hasAlarm, "serviceInListAlarm", alarmTarget);
                        // When updateTarget returns 0, the pivot and rotation are set back to zero
                        // so a recycled image does not keep a tilt from an earlier animation.
                        if (action == 0) {
                            holder.alarmImage.setPivotX(0.0f);
                            holder.alarmImage.setPivotY(0.0f);
                            holder.alarmImage.setRotation(0.0f);
                        }
                        holder.alarmImage.setVisibility(View.GONE);
                    }
                }
            }

            // In read-only mode the item itself is passed; otherwise the element built above,
            // which is null for ServiceItems and for special ids, so those rows get the default
            // color.
            String color = getItemColor(Logger.isReadOnly() ? item : forum);
            if (holder.nameText != null) {
                String name = StringUtils.orDefault(getItemName(item), "");
                ViewUtils.applyFont(holder.nameText, activity);
                ViewUtils.setTextSize(holder.nameText, AppSettings.getPrimaryTextSize());
                holder.nameText.setSingleLine(true);
                holder.nameText.setEllipsize(TextUtils.TruncateAt.END);
                holder.nameText.setTextColor(Color.parseColor(color));
                holder.nameText.setText(name);
                // INVISIBLE keeps the row height when the name is empty.
                holder.nameText.setVisibility(name.length() > 0 ? View.VISIBLE : View.INVISIBLE);
            }
            if (holder.descriptionText != null) {
                String description = getItemDescription(item);
                ViewUtils.applyFont(holder.descriptionText, activity);
                ViewUtils.setTextSize(holder.descriptionText, AppSettings.getSecondaryTextSize());
                holder.descriptionText.setSingleLine(true);
                holder.descriptionText.setEllipsize(TextUtils.TruncateAt.END);
                // Description uses the same color as the name, with the secondary text size from
                // AppSettings.
                holder.descriptionText.setTextColor(Color.parseColor(color));
                holder.descriptionText.setText(description);
                holder.descriptionText.setVisibility(description.length() > 0 ? View.VISIBLE : View.INVISIBLE);
            }
            if (holder.mainLayout != null) {
                // The item tag is what itemClickListener reads to know which row was tapped.
                holder.mainLayout.setTag(item);
                holder.mainLayout.setOnClickListener(itemClickListener);
                holder.mainLayout.setBackgroundColor(Color.parseColor("#F3F4F7"));
            }
            if (holder.totalLayout != null) {
                holder.totalLayout.setBackgroundColor(Color.parseColor("#F3F4F7"));
            }
            // Both views must exist for the menu to be bound; when either is missing, nothing on
            // this branch touches them.
            if (holder.menuLayout != null && holder.menuImage != null) {
                if (Logger.isReadOnly()) {
                    holder.menuLayout.setVisibility(View.GONE);
                } else {
                    holder.menuLayout.setVisibility(moveListener != null ? View.VISIBLE : View.GONE);
                    holder.menuLayout.setTag(item);
                    holder.menuImage.setTag(item);
                    // One listener serves both the menu area and its image, and it reads the item
                    // from the tapped view's tag at click time, not from the variables of this
                    // getView call.
                    final View.OnClickListener listener = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (view == null) {
                                return;
                            }
                            Object tag = view.getTag();
                            // Only an ApplicationItem tag opens a popup; a tap on a row of another
                            // kind does nothing.
                            if (tag instanceof ApplicationModel.ApplicationItem) {
                                ApplicationModel.ApplicationItem appItem = (ApplicationModel.ApplicationItem) tag;
                                ElementCodec service = findService(appItem.elementId, appItem.appType);
                                boolean exists = service != null;
                                ArrayList<PopupMenu.MenuItem2> menuItems = new ArrayList<>();

                                // Uses the position of the getView call that made this listener.
                                // With three rows, row 0 gets only the move down entry, row 2 only
                                // move up, and row 1 both; direction 0 means up and 1 means down.
                                if (moveListener != null && position > 0) {
                                    menuItems.add(new PopupMenu.MenuItem2("@drawable;vmg_empty", StringUtils.getString(R.string.action_move_application_up), new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            moveListener.moveItem(appItem, 0);
                                        }
                                    }));
                                }
                                if (moveListener != null && position < getCount() - 1) {
                                    menuItems.add(new PopupMenu.MenuItem2("@drawable;vmg_empty", StringUtils.getString(R.string.action_move_application_down), new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            moveListener.moveItem(appItem, 1);
                                        }
                                    }));
                                }
                                // The unread count is checked again when the entry is tapped, so
                                // if it has dropped to zero by then the tap does nothing.
                                if (exists && ForumMarks.getUnreadCount(service) > 0) {
                                    menuItems.add(new PopupMenu.MenuItem2("@drawable;vmg_empty", StringUtils.getString(R.string.action_application_mark_forum_as_read), new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            if (exists && ForumMarks.getUnreadCount(service) > 0) {
                                                ForumMarks.markAllRead(service);
                                            }
                                        }
                                    }));
                                }
                                // Checks the item of this getView call rather than the tag. The -3
                                // entry, which gets the fixed icon above, can never be removed;
                                // removals always pass type 0.
                                boolean canRemove = removeListener != null && item != null && (item instanceof ApplicationModel.ApplicationItem) && ((ApplicationModel.ApplicationItem) item).appType != -3;
                                if (canRemove) {
                                    menuItems.add(new PopupMenu.MenuItem2("@drawable;vmg_empty;vmg_context_menu_delete", StringUtils.getString(R.string.action_remove_application), new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            removeListener.removeItem(appItem, 0);
                                        }
                                    }));
                                }
                                // The open entry depends only on ElementAccess, which is asked
                                // even when no element was found; the check is repeated when the
                                // entry is tapped.
                                if (ElementAccess.isAccessible(service)) {
                                    menuItems.add(new PopupMenu.MenuItem2("@drawable;vmg_empty;vmg_main_menu_item_apps_inverted", StringUtils.getString(R.string.action_application_open), new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            if (ElementAccess.isAccessible(service)) {
                                                BaseActivity.openApplication(service, activity);
                                            }
                                        }
                                    }));
                                }
                                if (exists && service.hasForum()) {
                                    menuItems.add(new PopupMenu.MenuItem2("@drawable;vmg_empty;vmg_forums_white", StringUtils.getString(R.string.action_application_forum), new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            if (exists) {
                                                BaseActivity.openElementChannel(activity, service);
                                            }
                                        }
                                    }));
                                }
                                // The label is one of three fixed strings: shared-folder kinds get
                                // one of two, chosen by the account flags, and all other kinds get
                                // the third.
                                if (exists && BaseActivity.canOpenFiles(service.getId(), service.getType())) {
                                    String subject = "Файлы отдела";
                                    if (ElementKinds.isSharedFolder(service.getType(), service.getId())) {
                                        subject = (AccountFlags.isCompanyAccount() || AccountFlags.isCommunityAccount()) ? "Файлы сообщества" : "Файлы организации";
                                    }
                                    menuItems.add(new PopupMenu.MenuItem2("@drawable;vmg_empty;vmg_context_menu_common_files_lowered", subject, new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            if (exists && BaseActivity.canOpenFiles(service.getId(), service.getType())) {
                                                BaseActivity.openElementFiles(activity, service, 1, null, null);
                                            }
                                        }
                                    }));
                                }
                                // Marks and info are added together, and only when an element
                                // exists.
                                if (exists) {
                                    menuItems.add(new PopupMenu.MenuItem2("@drawable;vmg_empty;vmg_main_menu_item_marks_group", StringUtils.getString(R.string.action_application_marks), new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            if (exists) {
                                                BaseActivity.openElementMarks(activity, service, false);
                                            }
                                        }
                                    }));
                                    menuItems.add(new PopupMenu.MenuItem2("@drawable;vmg_empty;vmg_context_menu_info", StringUtils.getString(R.string.action_application_info), new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            if (exists) {
                                                BaseActivity.showElementInfo(activity, service);
                                            }
                                        }
                                    }));
                                }
                                // The popup is placed using the screen size and the activity's top
                                // and bottom offsets, anchored to the tapped view.
                                Point point = activity.getScreenSize();
                                PopupMenu.show(menuItems, activity, view, point.x, point.y, activity.getMenuTopOffset(), activity.getMenuBottomOffset(), false);
                            }
                        }
                    };
                    holder.menuLayout.setOnClickListener(listener);
                    holder.menuImage.setOnClickListener(listener);
                }
            }
            if (holder.mainLayout != null) {
                // Copied to a final local so the long-press listener holds this row's menu image.
                final ImageView menuImage = holder.menuImage;
                // A long press on the row simulates a click on the menu image and opens the same
                // popup. Nothing happens when the row has no menu image. The long press is reported
                // as consumed only when the menu image's click opened the popup.
                holder.mainLayout.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        return menuImage != null && menuImage.performClick();
                    }
                });
            }
            // Every row except the last shows a divider; with five rows, position 4 hides it.
            boolean lineBottom = position != getCount() - 1;
            if (holder.bottomLine != null) {
                int topInset = ResourceUtils.getScreenInfo().topInset;
                // Left indent is 1 dp, plus the screen's top inset, plus 10 dp; for example, with
                // dpToPx giving 2 and 20 and an inset of 0, the margin is 22 px.
                int leftMargin = ViewUtils.dpToPx(1.0f, activity) + topInset + ViewUtils.dpToPx(10.0f, activity);
                setLeftMargin(holder.bottomLine, leftMargin);
                holder.bottomLine.setVisibility(lineBottom ? View.VISIBLE : View.GONE);
            }
        }
        return cellView;
    }

    /**
     * The menu passes 0 to move the item up and 1 to move it down.
     */
    public interface MoveListener {
        void moveItem(ApplicationModel.ApplicationItem item, int direction);
    }

    /**
     * Caches a row's child views so recycled rows skip findViewById; a view missing from the
     * layout stays null and is skipped where getView checks for null.
     */
    public static final class ViewHolder {
        ImageView iconImage;
        ImageView statusImage;
        ImageView alarmImage;
        TextView nameText;
        TextView descriptionText;
        LinearLayout mainLayout;
        LinearLayout totalLayout;
        RelativeLayout menuLayout;
        ImageView menuImage;
        LinearLayout bottomLine;
        LinearLayout clickableLayout;
    }

    /**
     * The type is always 0 when this adapter calls it.
     */
    public interface RemoveListener {
        void removeItem(ApplicationModel.ApplicationItem item, int type);
    }
}
