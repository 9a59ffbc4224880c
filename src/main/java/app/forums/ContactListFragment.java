/*
 * Shows the contact list as an expandable list of groups. It rebuilds the group list from a
 * contacts cache and hands it to an adapter whose listeners open popup menus for groups and users.
 * The view is inflated once and cached, and initViews wires the adapter, the preloader and two
 * indicator strips. On start and resume, group expansion is restored from preferences; on pause
 * and stop, it is saved. handleMessage turns incoming messages into full refreshes, visible-row
 * refreshes or indicator updates. It also matches server responses against static soft references
 * to the last move or delete request and shows a toast when one of them failed.
 */
package app.forums;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.os.Message;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.adapter.ContactLayoutHelper;
import app.adapter.TextBadge;
import logging.Logger;
import app.core.ServerRequest;
import app.core.ServerResponse;
import app.core.ServerSync;
import account.AccountFlags;
import app.db.DatabaseHelper;
import app.db.ElementRepository;
import app.model.Contact;
import app.elements.ContactsCache;
import app.elements.ContactsRequests;
import model.ElementCodec;
import app.elements.ElementFactory;
import app.marks.AppSettings;
import app.marks.ElementTabsController;
import app.ui.AlarmIndicator;
import app.ui.AnimatorManager;
import app.ui.BackgroundHelper;
import app.ui.BundleUtils;
import app.ui.DialogFactory;
import app.ui.GroupRenameDialog;
import app.ui.ListMoveRules;
import app.ui.LogUtils;
import app.ui.MessageActions;
import app.ui.PopupMenu;
import app.ui.PopupMenu.MenuItem2;
import app.ui.PreferenceUtils;
import app.ui.ResourceStrings;
import app.ui.ResourceUtils;
import app.ui.ViewUtils;
import app.util.StringUtils;
import app.util.TextFormatter;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

import ru.talvovan.app_288000054410.BaseActivity;
import ru.talvovan.app_288000054410.TalvovanNotificationsActivity;
import ru.talvovan.app_288000054410.ContactsMainMenuActivity;
import ru.talvovan.app_288000054410.DialogActivity;
import ru.talvovan.app_288000054410.R;
import ru.talvovan.app_288000054410.UsersCatalogActivity;
import ru.talvovan.app_288000054410.utils.DialogInfo;
import utils.BitmapLoader;

/**
 * Экран с отображением списка контактов
 */
@SuppressWarnings("EmptyMethod")
public class ContactListFragment extends MarksBaseFragment
        implements View.OnClickListener {
    /**
     * Read from the "tab_name" argument in initViews and kept across recreation by saveState and
     * restoreSavedState. It is passed to the host's onTabEvent on create, start and resume.
     */
    private String tabName;

    /**
     * Stays null until initViews builds it, which is why every method that touches it checks for
     * null first.
     */
    private ContactLayoutHelper adapter;

    /**
     * The same list instance is passed to the adapter constructor in initViews.
     * invalidateContactsCache clears and refills it in place rather than replacing it. Group
     * indexes from the list view are looked up here by showGroupContextMenu and the long-click
     * handler.
     */
    private final ArrayList<ElementCodec> contactGroups = new ArrayList<>();
    /**
     * Created lazily on the first invalidateContactsCache call and reused after that; each call
     * reloads it.
     */
    private ContactsCache contactsCache;

    private ExpandableListView contactsList;
    private boolean viewInitialized = false;

    /**
     * The preloader row starts hidden in initViews and is shown or hidden only by onTokenChanged.
     */
    private LinearLayout preloaderLayout;
    private ImageView preloaderImage;

    //ссылки для переключения текста и счетчика важных уведомлений
    private LinearLayout notificationsLayout;
    private ImageView notificationsImage;
    private TextView notificationsCaption;
    private RelativeLayout notificationsAnimationLayout;
    private TextView notificationsCountText;
    /**
     * Created lazily by updateNotificationsIndicator, which rebinds its container, text view, tag
     * and owner on every call.
     */
    private TextBadge notificationsBlinker;

    //ссылки для переключения имени и счетчика в общих оповещениях
    private LinearLayout alarmsLayout;
    private ImageView alarmImage;
    private TextView alarmCaption;
    private RelativeLayout alarmAnimationLayout;
    private TextView alarmCountText;
    /**
     * Reassigned from the return value of AlarmIndicator.update on each call, so whatever that
     * method returns becomes the badge passed in next time.
     */
    private TextBadge alarmBlinker;

    /**
     * These static soft references keep the last move or delete request of each kind across all
     * instances, so handleMessage's response case can tell which request a response belongs to. Once the
     * garbage collector clears a reference, its response no longer matches and handleMessage
     * returns false for it.
     */
    private static SoftReference<ServerRequest> movedGroupRef = null;
    static SoftReference<ServerRequest> deletedContactRef = null;
    static SoftReference<ServerRequest> deletedGroupRef = null;

    static SoftReference<ServerRequest> movedContactRef = null;

    /**
     * Static, so there is at most one public-note dialog across all instances. Each new show first
     * dismisses the previous one.
     */
    private static Dialog toastDialog = null;

    /**
     * Also returned by getScreenName, so the screen name and the tab tag are the same string.
     */
    public static String getTabTag() {
        return "main:contacts";
    }

    /**
     * Returns false without showing anything when there is no anchor view, when the group id is
     * -1000, or when the group is not in contactGroups. Otherwise it fills the item list in
     * sections (element actions, the move submenu, group edits, the catalog), shows the popup
     * anchored to targetView and returns true. Item callbacks cast the host activity to
     * ContactsMainMenuActivity.
     */
    private boolean showGroupContextMenu(
            ElementCodec group, View targetView) {
        if(targetView == null) {
            return(false);
        }
        //для служебной группы с идентификатором -1000 меню не показываем
        if(group.getId() == -1000) {
            return(false);
        }
        //если здесь, значит меню работает только для групп из списка!
        final int groupIndex = contactGroups.indexOf(group);
        if(groupIndex < 0) {
            return(false);
        }

        final ElementCodec movedGroup = group;

        // The group at index 0 never gets a move submenu. For index 1, both "first" and "up" are
        // false because they need an index above 1, so only lower or end can appear, as
        // ListMoveRules decides from the index and the list size.
        boolean useMoveMenu = (groupIndex != 0);

        final boolean isMovedFirst = (groupIndex > 1);
        final boolean isMovedUp = (groupIndex > 1);
        final boolean isMovedDown = ListMoveRules.canMoveLower(groupIndex, contactGroups.size());
        final boolean isMovedLast = ListMoveRules.canMoveToEnd(groupIndex, contactGroups.size());

        // If every direction is disallowed, the submenu entry is dropped entirely instead of
        // opening an empty popup.
        if(useMoveMenu) {
            if(!isMovedFirst && !isMovedUp && !isMovedDown && !isMovedLast) {
                useMoveMenu = false;
            }
        }

        boolean useActionsMenu = false;

        //собираем элементы меню
        ArrayList<MenuItem2> menuItems =
              new ArrayList<>();
        ElementCodec abstractElement = null;
        // A linked element is kept only when its channel id or its own id is positive. Otherwise
        // it is cleared, and the info, channel, marks and files items are left out.
        if((group instanceof ElementCodec.ContactGroup)) {
            ElementCodec.ContactGroup contactGroup = (ElementCodec.ContactGroup) group;
            abstractElement = contactGroup.linkedElement;
            if(abstractElement == null) {
            } else if((abstractElement.getChannelId() > 0) || (abstractElement.getId() > 0)) {
            } else {
                abstractElement = null;
            }
        }
        if(abstractElement != null) {
            final ElementCodec mainElement = abstractElement;
            final String caption =
                    ElementTabsController.getElementTitle(mainElement);
            useActionsMenu = true;
            MenuItem2 menuItem2 = null;

            // The element's title from ElementTabsController is put into each action label, so all
            // four actions name the same linked element.
            menuItem2 = new MenuItem2(
                    "@drawable;vmg_empty;vmg_context_menu_info",
                    String.format("Информация о %s", caption),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(mainElement == null) {
                                return;
                            }

                            BaseActivity mainActivity =
                                    (BaseActivity) getActivity();
                            BaseActivity.showElementInfo(
                                    (ContactsMainMenuActivity) mainActivity,
                                    mainElement);
                        }
                    });
            menuItems.add(menuItem2);

            menuItem2 = new MenuItem2(
                    "@drawable;vmg_empty;vmg_forums_white",
                    String.format("Канал %s", caption),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(mainElement == null) {
                                return;
                            }
                            BaseActivity mainActivity =
                                    (BaseActivity) getActivity();
                            BaseActivity.openElementChannel(
                                    (ContactsMainMenuActivity) mainActivity,
                                    mainElement);
                        }
                    });
            menuItems.add(menuItem2);

            menuItem2 = new MenuItem2(
                    "@drawable;vmg_empty;vmg_main_menu_item_marks_group",
                    String.format("Пометки к %s", caption),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(mainElement == null) {
                                return;
                            }
                            BaseActivity mainActivity =
                                    (BaseActivity) getActivity();
                            BaseActivity.openElementMarks(
                                    (ContactsMainMenuActivity) mainActivity,
                                    mainElement,
                                    false);
                        }
                    });
            menuItems.add(menuItem2);

            // The files item appears only when files are enabled. It starts its own section with a
            // divider instead of joining the three items above.
            if(ResourceStrings.isFilesEnabled()) {
                menuItem2 = new MenuItem2(
                        "@drawable;vmg_empty;vmg_context_menu_common_files_lowered",
                        String.format("Файлы %s", caption),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if(mainElement == null) {
                                    return;
                                }
                                BaseActivity mainActivity =
                                        (BaseActivity) getActivity();
                                BaseActivity.openElementFiles(
                                        (ContactsMainMenuActivity) mainActivity,
                                        mainElement, 1,
                                        null, null);
                            }
                        });
                menuItem2.dividerBefore = true;
                menuItem2.joinWithPrevious = false;
                menuItems.add(menuItem2);
            }
        }

        // True when no action section was added. It decides whether the next section opens with a
        // divider or is joined to what came before.
        boolean isOptionsMenuEmpty = !useActionsMenu;

        if(useMoveMenu) {
            ArrayList<MenuItem2> moveMenuItems =
                    new ArrayList<>();
            MenuItem2 menuItem2 = null;
            // Each move item captures its own enabled flag and stores the resulting request in
            // movedGroupRef. The two boolean flags pair with the labels: true/true is start,
            // true/false is higher, false/false is lower and false/true is end.
            if(isMovedFirst) {
                final boolean itemEnabled = isMovedFirst;

                menuItem2 = new MenuItem2(
                        "@drawable;vmg_empty",
                        StringUtils.getString(R.string.action_move_item_to_list_start),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(movedGroup == null) {
                            return;
                        }
                        if(!itemEnabled) {
                            return;
                        }

                        ServerRequest arRequest =
                                ContactsRequests.moveGroup(movedGroup, true, true,
                                        getUiHandler(), null);
                        if(arRequest != null) {
                            // Only a non-null request is remembered, so a move that returned no
                            // request leaves the previous reference in place.
                            movedGroupRef = new SoftReference<>(arRequest);
                        }
                    }
                });
                moveMenuItems.add(menuItem2);
            }

            if(isMovedUp) {
                final boolean itemEnabled = isMovedUp;

                menuItem2 = new MenuItem2(
                        "@drawable;vmg_empty",
                        StringUtils.getString(R.string.action_move_item_in_list_higher),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(movedGroup == null) {
                            return;
                        }
                        if(!itemEnabled) {
                            return;
                        }

                        ServerRequest arRequest =
                                ContactsRequests.moveGroup(movedGroup, true, false,
                                        getUiHandler(), null);
                        if(arRequest != null) {
                            movedGroupRef = new SoftReference<>(arRequest);
                        }
                    }
                });
                moveMenuItems.add(menuItem2);
            }

            if(isMovedDown) {
                final boolean itemEnabled = isMovedDown;

                menuItem2 = new MenuItem2(
                        "@drawable;vmg_empty",
                        StringUtils.getString(R.string.action_move_item_in_list_lower),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(movedGroup == null) {
                            return;
                        }
                        if(!itemEnabled) {
                            return;
                        }

                        ServerRequest arRequest =
                                ContactsRequests.moveGroup(movedGroup, false, false,
                                        getUiHandler(), null);
                        if(arRequest != null) {
                            movedGroupRef = new SoftReference<>(arRequest);
                        }
                    }
                });
                moveMenuItems.add(menuItem2);
            }

            if(isMovedLast) {
                final boolean itemEnabled = isMovedLast;

                menuItem2 = new MenuItem2(
                        "@drawable;vmg_empty",
                        StringUtils.getString(R.string.action_move_item_to_list_end),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(movedGroup == null) {
                            return;
                        }
                        if(!itemEnabled) {
                            return;
                        }

                        ServerRequest arRequest =
                                ContactsRequests.moveGroup(movedGroup, false, true,
                                        getUiHandler(), null);
                        if(arRequest != null) {
                            movedGroupRef = new SoftReference<>(arRequest);
                        }
                    }
                });
                moveMenuItems.add(menuItem2);
            }

            // This parent entry opens moveMenuItems as a second popup. Its own click handler does
            // not move anything.
            menuItem2 = new MenuItem2(
                    "@drawable;vmg_empty",
                    StringUtils.getString(R.string.action_move_contacts_group_in_list),
            false,//без галочки
            false,//без таймера
            true,//с поддменю
            false,
            false,
            false,
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(movedGroup == null) {
                        return;
                    }
                    if(v == null) {
                        return;
                    }

                    View targetView = v;
                    int viewId = v.getId();
                    // A tap can land on a child of the row. In that case the parent is used as the
                    // anchor, which assumes the parent is a LinearLayout.
                    if(viewId != R.id.contextMenuItemLayoutTotalLayout) {
                        targetView = (LinearLayout) v.getParent();
                    }

                    //показываем разом все элементы подменю
                    BaseActivity mainActivity =
                            getMainActivity();

                    Point p = mainActivity.getScreenSize();
                    int screenWidth = p.x;
                    int screenHeight = p.y;
                    PopupMenu.show(moveMenuItems,
                            mainActivity,
                            (LinearLayout) targetView,
                            screenWidth, screenHeight,
                            mainActivity.getMenuTopOffset(),
                            mainActivity.getMenuBottomOffset(), true);
                }
            });
            // The submenu entry gets a divider only when an action section came before it;
            // otherwise it joins the top of the menu.
            menuItem2.dividerBefore = !isOptionsMenuEmpty;
            menuItem2.joinWithPrevious = isOptionsMenuEmpty;
            menuItems.add(menuItem2);

            // Set to true after the move section so the rename item below joins the move entry
            // instead of starting a new section.
            isOptionsMenuEmpty = true;
        }

        MenuItem2 menuItem2 = new MenuItem2(
                "@drawable;vmg_empty",
                StringUtils.getString(R.string.action_rename_contact_group_name),
        new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(movedGroup == null) {
                    return;
                }

                BaseActivity mainActivity =
                        getMainActivity();

                GroupRenameDialog.show(
                        mainActivity, movedGroup, null);
            }
        });
        // With neither an action nor a move section, rename joins the top. With actions but no
        // move submenu, it gets a divider.
        menuItem2.joinWithPrevious = isOptionsMenuEmpty;
        menuItem2.dividerBefore = !isOptionsMenuEmpty;
        menuItems.add(menuItem2);

        menuItem2 = new MenuItem2(
                "@drawable;vmg_empty",
                StringUtils.getString(R.string.action_add_user_contact_to_group_name),
        new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(movedGroup == null) {
                    return;
                }

                BaseActivity mainActivity =
                        getMainActivity();
                // Acts only while the activity is alive and is a ContactsMainMenuActivity;
                // otherwise the tap is ignored.
                if(BaseActivity.isAlive(mainActivity)) {
                    if(mainActivity instanceof ContactsMainMenuActivity) {
                        ((ContactsMainMenuActivity) mainActivity).showAddContactToGroup(
                                false, movedGroup);
                    }
                }
            }
        });
        menuItem2.joinWithPrevious = true;
        menuItem2.dividerBefore = false;
        menuItems.add(menuItem2);

        menuItem2 = new MenuItem2(
                "@drawable;vmg_empty;vmg_context_menu_delete",
                StringUtils.getString(R.string.action_delete_contacts_group_name),
        new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(movedGroup == null) {
                    return;
                }

                String caption = "Контакты";
                String message = null;
                // The prompt changes with the group's user count. For example, a count of 0 asks
                // only to delete the group, and any other count also mentions the users.
                if(movedGroup.getUserCount() == 0) {
                    message = "Удалить группу из контактов?";
                } else {
                    message = "Удалить группу вместе с пользователями из контактов?";
                }
                int availBtns = 2;
                DialogInfo dialogInfo =
                        new DialogInfo(
                                caption, message,
                                availBtns, -1);

                BaseActivity mainActivity =
                        (BaseActivity) getActivity();
                DialogActivity.showDialog(mainActivity,
                        dialogInfo, new DialogInfo.ConfirmCallback() {
                    @Override
                    public void onResult(DialogInfo dialogInfo,
                                         int buttonId) {
                        // Only button id 2 sends the delete request. The request is stored in
                        // deletedGroupRef so handleMessage can report its result.
                        if(buttonId == 2) {
                            ServerRequest arRequest =
                                    ContactsRequests.deleteGroup(movedGroup,
                                            getUiHandler(), null);
                            if(arRequest != null) {
                                deletedGroupRef = new SoftReference<>(arRequest);
                            }
                        }
                    }
                }, false);
            }
        });
        menuItem2.joinWithPrevious = true;
        menuItem2.dividerBefore = false;
        menuItems.add(menuItem2);

        menuItem2 = new MenuItem2(
                "@drawable;vmg_empty;vmg_plus_white",
                "Новая группа контактов",
        new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        menuItem2.joinWithPrevious = true;
        menuItem2.dividerBefore = false;
        menuItems.add(menuItem2);

        // Shown only while the catalog is enabled. A tap while the catalog is locked does nothing.
        if(AccountFlags.isCatalogEnabled()) {
            menuItem2 = new MenuItem2(
                    "@drawable;vmg_empty;vmg_com_app_icon_inverted",
                    "Справочник и добавление контактов",
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(AccountFlags.isCatalogLocked()) {
                        return;
                    }

                    Intent intent = new Intent(
                            (ContactsMainMenuActivity) getActivity(),
                            UsersCatalogActivity.class);
                    ContactsMainMenuActivity mainActivity =
                            (ContactsMainMenuActivity) getActivity();
                    BaseActivity.startActivitySafely(mainActivity, intent,
                            "cmma:userCatalogueMenuItemClick>app_catalogue");
                }
            });
            menuItem2.joinWithPrevious = false;
            menuItem2.dividerBefore = true;
            menuItems.add(menuItem2);
        }

        // Screen size and the activity's top and bottom menu offsets are passed to PopupMenu.show.
        // This call passes false for its final flag, while the submenu call passes true.
        BaseActivity mainActivity =
                getMainActivity();

        Point p = mainActivity.getScreenSize();
        int screenWidth = p.x;
        int screenHeight = p.y;
        PopupMenu.show(menuItems,
                mainActivity,
                targetView,
                screenWidth, screenHeight,
                mainActivity.getMenuTopOffset(),
                mainActivity.getMenuBottomOffset(), false);
        return(true);
    }

    /**
     * Remembers the first visible position and that row's top relative to the list padding,
     * reloads groups, and optionally restores the scroll afterwards. Example: a first child at top
     * -30 with 8 px top padding gives an offset of -38, so setSelectionFromTop(position, -38)
     * brings back the partly scrolled row.
     */
    private void refreshContacts(final boolean needRestoreScroll,
                                  String srcTag) {
        int index = -1;
        int top = 0;

        if(contactsList != null) {
            // With no child views (an empty or not yet laid-out list), index stays -1 and the
            // scroll restore below is skipped.
            View v = contactsList.getChildAt(0);
            if(v != null) {
                index = contactsList.getFirstVisiblePosition();
                top = v.getTop() - contactsList.getPaddingTop();
            }
        }

        final int savedPosition = index;
        final int savedOffset = top;

        //обновляем фрагмент
        if(adapter != null) {
            // The reload happens only when an adapter exists. Before initViews creates it, this
            // call reloads nothing, so initViews calls invalidateContactsCache itself.
            invalidateContactsCache("CLA.initCatalogs>" +
                    StringUtils.orDefault(srcTag, "(null)"));
            adapter.notifyDataSetChanged();
        }

        if(needRestoreScroll) {
            //восстанавливаем скролл
            Runnable updatedScrollCompleter = new Runnable() {
                @Override
                public void run() {
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                        restoreExpandedGroups();
                    }
                    if(savedPosition >= 0) {
                        if(contactsList != null) {
                            contactsList.setSelectionFromTop(savedPosition,
                                    savedOffset);
                        }
                    }
                }
            };
            BaseActivity.runOnUi(this,
                    updatedScrollCompleter);
        }
    }

    /**
     * Logs the caller tag, creates the cache on first use, reloads it, and copies its groups into
     * contactGroups in place. A null tag is logged as "(null)".
     */
    private void invalidateContactsCache(String callerTag) {
        Logger.log("CONTACTS_CHECK",
                String.format("invalidateContactsCache>%s",
                        StringUtils.orDefault(callerTag, "(null)")));

        if(contactsCache == null) {
            contactsCache = new ContactsCache();
        }
        contactsCache.reload("CLA.invalidateContactsCache>" +
                StringUtils.orDefault(callerTag, "(null)"));

        contactGroups.clear();
        contactGroups.addAll(contactsCache.getGroups());
    }

    /**
     * Stores the tab tag under "tab_name", the same key initViews reads through resolveBundle and
     * saveState writes.
     */
    public static ContactListFragment newInstance(String tabTag) {
        Bundle args = new Bundle();
        args.putString("tab_name", tabTag
        );

        ContactListFragment fragment =
                new ContactListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Posts a runnable that notifies the adapter. When isRecheckVisible is false, it notifies
     * whenever the list exists. When true, it notifies only if one visible row is the same element
     * as the given object, and a null object never matches. Example: rows 3 to 7 are visible and
     * row 5 matches, so the scan stops at 5 and notifies.
     */
    private void refreshVisibleItems(final boolean isRecheckVisible,
                                       final Object object) {
        Runnable completer = new Runnable() {
            @Override
            public void run() {
                if(contactsList != null) {
                    boolean isNeededUpgrade = !isRecheckVisible;
                    if(isRecheckVisible) {
                        int firstPosition =
                                contactsList.getFirstVisiblePosition();
                        int lastPosition =
                                contactsList.getLastVisiblePosition();
                        for(int i = firstPosition; i <= lastPosition; i++) {
                            Object rawObject =
                                    contactsList.getItemAtPosition(i);
                            // Every item the list returns is cast to ElementCodec, so group and
                            // child rows must both be ElementCodec instances.
                            ElementCodec element =
                                    (ElementCodec) rawObject;
                            if(object != null && ElementCodec.isSameElement(object, element)) {
                                isNeededUpgrade = true;
                                break;
                            }
                        }
                    }
                    if(isNeededUpgrade) {
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        };
        BaseActivity.runOnUi(this, completer);
    }

    /**
     * Reads the "|id=bool|" string written by saveExpandedGroups. A group is collapsed only when
     * its id is stored with false; every other group is expanded, including ones missing from the
     * string. Example: "|12=true||15=false|" collapses group 15 and expands 12 and any new group.
     */
    private void restoreExpandedGroups() {
        boolean isSuccess = true;
        String expandedGroups = PreferenceUtils.getString(
                "ini_section_contacts", "ini_expanded_groups_value",
                "", true);

        Logger.log("CLA",
                "restore:expand>" + expandedGroups);

        // The first group is expanded before the loop; the loop may still collapse it if its id is
        // stored as false.
        contactsList.expandGroup(0);

        // A do/while(false) block, so a missing list or adapter can break out to the failure log
        // below.
        do {
            if(contactsList == null) {
                isSuccess = false;
                break;
            }
            if(adapter == null) {
                isSuccess = false;
                break;
            }

            int groupsCount = adapter.getGroupCount();

            Logger.log("CLA",
                    "restore:expand>count=" + groupsCount);

            for(int i = 0; i < groupsCount; i++) {
                ElementCodec contactGroup =
                        (ElementCodec) adapter.getGroup(i);
                if(contactGroup == null) {
                    continue;
                }

                int groupId = contactGroup.getId();
                // Groups with id -1000 are skipped and keep whatever state they already had.
                if(groupId == -1000) {
                    continue;
                }

                boolean isExpanded = true;
                if(expandedGroups.length() > 0) {
                    // Both pipes are part of the search, so id 5 does not match "|15=false|". That
                    // string contains "5=false|" but not "|5=false|".
                    if(expandedGroups.contains(String.format(
                            "|%d=%s|", groupId, String.valueOf(false)))) {
                        isExpanded = false;
                    }
                }

                if(isExpanded) {
                    Logger.log("CLA", "restore:expand>group_" + i);
                    contactsList.expandGroup(i);
                } else {
                    Logger.log("CLA", "restore:collapse>group_" + i);
                    contactsList.collapseGroup(i);
                }
            }
        } while(false);

        if(!isSuccess) {
            Logger.log("CLA", "restore:!!!no lv or adapter");
        }
    }

    /*
    Показ публичной заметки пользователя по "долгому тапу"
    */
    private boolean showPublicNoteDialog(int contactId) {
        // Any dialog still showing is dismissed first. The method returns true only when a dialog
        // was shown; it returns false for a non-positive id, a missing contact, no public note,
        // empty text or an empty formatted date. The long-click listener returns this value.
        BaseActivity.dismissDialog(toastDialog);
        toastDialog = null;
        boolean canMonitorPublicNote;

        do {
            if(contactId <= 0) {
                canMonitorPublicNote = false;
                break;
            }
            Contact contact = (Contact) ElementFactory.create(
                    contactId, 2);
            if(contact == null) {
                canMonitorPublicNote = false;
                break;
            }
            if(!contact.hasPublicNote()) {
                canMonitorPublicNote = false;
                break;
            }
            Contact.PublicNote publicNote =
                    contact.publicNote;

            final String publicNoteText = publicNote.text;
            String publicNoteDateTime = StringUtils.formatDate(publicNote.date);
            if((publicNoteText == null) ||
                    (publicNoteText.length() == 0)) {
                canMonitorPublicNote = false;
                break;
            }
            if(publicNoteDateTime.length() == 0) {
                canMonitorPublicNote = false;
                break;
            }
            BaseActivity mainActivity =
                    getMainActivity();
            LinearLayout dialogLayout = (LinearLayout)
                    BaseActivity.getInflater(mainActivity).
                            inflate(R.layout.livemsg_toast_layout, null);
            // The dialog has no title and a transparent window background, so the nine-patch
            // frames set below give it its visible shape.
            toastDialog = DialogFactory.create(mainActivity, dialogLayout);
            toastDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            toastDialog.getWindow().setBackgroundDrawable(
                    new ColorDrawable(Color.TRANSPARENT));

            LinearLayout topLayout = dialogLayout.
                    findViewById(R.id.liveMsgToastTopLayout);
            NinePatchDrawable topImage = (NinePatchDrawable)
                    ResourceUtils.getDrawable(mainActivity, R.mipmap.login_top);
            BackgroundHelper.setBackground(topLayout, topImage);

            // 15 dp of bottom padding under the caption frame and 10 dp on the sides and bottom of
            // the middle frame, converted to pixels for this activity.
            int topCaptionHeight = ViewUtils.dpToPx(15.0f, mainActivity);
            topLayout = dialogLayout.findViewById(
                    R.id.liveMsgToastTopCaptionLayout);
            topImage = (NinePatchDrawable)
                    ResourceUtils.getDrawable(mainActivity, R.mipmap.login_top_content);
            BackgroundHelper.setBackground(topLayout, topImage);
            topLayout.setPadding(0, 0, 0, topCaptionHeight);

            int middlePadding = ViewUtils.dpToPx(10.0f, mainActivity);
            LinearLayout middleLayout = dialogLayout.findViewById(
                    R.id.liveMsgToastMiddlePartLayout);
            NinePatchDrawable middleImage = (NinePatchDrawable)
                    ResourceUtils.getDrawable(mainActivity, R.mipmap.login_bottom_content);
            BackgroundHelper.setBackground(middleLayout, middleImage);
            middleLayout.setPadding(
                    middlePadding, 0, middlePadding, middlePadding);

            LinearLayout bottomLayout = dialogLayout.
                    findViewById(R.id.liveMsgToastBottomLayout);
            NinePatchDrawable bottomImage = (NinePatchDrawable)
                    ResourceUtils.getDrawable(mainActivity, R.mipmap.login_bottom);
            BackgroundHelper.setBackground(bottomLayout, bottomImage);

            TextView textView = dialogLayout.findViewById(R.id.liveMsgToastCaptionText);
            ViewUtils.applyFont(textView, mainActivity);
            textView.setText("Публичная заметка");

            textView = dialogLayout.findViewById(R.id.liveMsgToastDateText);
            ViewUtils.applyFont(textView, mainActivity);
            textView.setText(publicNoteDateTime);

            ImageView imageView = (ImageView) dialogLayout.
                    findViewById(R.id.liveMsgToastImg);
            Drawable icon =
                    ResourceUtils.getDrawable("@drawable;vmg_live");
            // Copying through the constant state and calling mutate gives this image its own
            // drawable state instead of changing the shared one.
            imageView.setImageDrawable(
                    icon.getConstantState().newDrawable().mutate());

            textView = dialogLayout.findViewById(R.id.liveMsgToastText);
            ViewUtils.applyFont(textView, mainActivity);
            textView.setText(publicNoteText);
            // Lets a note longer than the text view scroll inside it.
            textView.setMovementMethod(new ScrollingMovementMethod());

            // One listener serves both the OK button and the caption close button; it dismisses
            // the dialog and clears the static field.
            View.OnClickListener closer = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BaseActivity.dismissDialog(toastDialog);
                    toastDialog = null;
                }
            };
            ImageButton closeBtn = dialogLayout.findViewById(R.id.liveMsgToastBtnOk);
            closeBtn.setOnClickListener(closer);
            closeBtn = dialogLayout.findViewById(R.id.liveMsgToastCaptionBtnClose);
            closeBtn.setOnClickListener(closer);

            LinearLayout ltBtns =
                    dialogLayout.findViewById(R.id.liveMsgToastBtnsLayout);
            // The generic button row is hidden, so the two close buttons or a dismiss are the only
            // ways out.
            ltBtns.setVisibility(View.GONE);
            toastDialog.setOnDismissListener(
                    new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // A dismiss from a dialog that is no longer the current one is
                            // ignored, so it cannot clear the reference to a newer dialog.
                            if (dialog != toastDialog) return;
                            BaseActivity.dismissDialog(toastDialog);
                            toastDialog = null;
                        }
                    });
            toastDialog.show();

            canMonitorPublicNote = true;
        } while(false);
        return canMonitorPublicNote;
    }

    /*
    Сохранение состояния раскрытия групп списка контактов
    */
    private void saveExpandedGroups() {
        // Writes one "|id=bool|" entry per group, starting from index 1 and skipping null groups
        // and id -1000. Example: group 12 expanded and group 15 collapsed give
        // "|12=true||15=false|". Index 0 is never saved, so restore treats it as expanded unless
        // the same id is stored from another index.
        int groupsCount = 0;

        StringBuilder expandedGroupsStringBuilder = new StringBuilder();
        do {
            if(contactsList == null) {
                break;
            }
            if(adapter == null) {
                break;
            }
            groupsCount = adapter.getGroupCount();
            int first_group = 1;
            for(int i = first_group; i < groupsCount; i++) {
                ElementCodec contactGroup =
                        (ElementCodec) adapter.getGroup(i);
                if(contactGroup == null) {
                    continue;
                }

                int groupId = contactGroup.getId();
                if(groupId == -1000) {
                    continue;
                }

                expandedGroupsStringBuilder.
                        append(String.format("|%d=%s|",
                                groupId, String.valueOf(contactsList.isGroupExpanded(i))));
            }
        } while(false);
        String expandedGroups = expandedGroupsStringBuilder.toString();

        Logger.log("CLA", "store:expand>" + expandedGroups);

        // An empty string is written when the list or adapter is missing, which restore reads as
        // expanding every group.
        PreferenceUtils.putString("ini_section_contacts", "ini_expanded_groups_value",
                expandedGroups, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Toggles the hide-offline check state. The adapter is updated and the preference saved
        // only when the adapter exists, but the menu check is flipped either way.
        switch(item.getItemId()) {
            case R.id.action_hide_offline:
                boolean isHidden = item.isChecked();
                if(adapter != null) {
                    adapter.setHideOffline(!isHidden);

                    PreferenceUtils.putBoolean(
                            "contact_list_settings",
                            "hide_offline_contacts", !isHidden, true);
                }
                item.setChecked(!isHidden);
                return(true);

            default:
                return(super.onOptionsItemSelected(item));
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        saveExpandedGroups();
    }

    /**
     * Counts the rows of the important-notifications query and keeps column 1 of the first row. No
     * rows give "", one row gives its plain text (or a placeholder when that is empty), and more
     * than one gives a generic message.
     */
    public String getLastNotificationText() {
        int importantNotificationsCount = 0;
        String lastNotificationText = null;

        Cursor cursor = null;
        try {
            cursor = DatabaseHelper.query(
                    ElementRepository.Notifications.
                            important());
            if(cursor != null) {
                if(cursor.getCount() > 0) {
                    if(cursor.moveToFirst()) {
                        do {
                            if(importantNotificationsCount == 0) {
                                lastNotificationText = cursor.getString(1);
                            }
                            importantNotificationsCount++;
                        } while(cursor.moveToNext());
                    }
                }
            }
        }
        finally {
            // The cursor is closed in finally, so a failure while reading still releases it.
            if(cursor != null) {
                cursor.close();
            }
            cursor = null;
        }
        String lastNotificationDescr = "";
        if(importantNotificationsCount > 0) {
            if(importantNotificationsCount == 1) {
                lastNotificationDescr = StringUtils.orDefault(
                        TextFormatter.toPlainText(lastNotificationText),
                        "<без текста>");
            } else {
                lastNotificationDescr = "Есть важные уведомления";
            }
        }
        return lastNotificationDescr;
    }

    /**
     * Runs once per inflated view. onCreateView resets viewInitialized whenever it inflates a new layout.
     * The flag is set only at the end, so an early return leaves it free to run again.
     */
    public void initViews(View v,
                            Bundle savedInstanceState) {
        if(viewInitialized) {
            return;
        }

        if(v == null) {
            return;
        }
        View rootView = v;

        // tabName is left unchanged when no bundle can be resolved.
        Bundle arguments = resolveBundle(savedInstanceState);
        if(arguments != null) {
            tabName = BundleUtils.getString(
                    arguments, "tab_name", "");
        }

        // On the first run the adapter is still null, so this refresh only reads the scroll state.
        // The explicit invalidate below is what fills contactGroups before the adapter is built
        // with it.
        refreshContacts(false, "CLA.onCreateView");
        invalidateContactsCache("CLA.onCreateView");

        View.OnClickListener userMenuClickListener =
                new UserMenuClickListener(
                        this);
        // Opens the group menu for the tapped view; the view's tag must be an ElementCodec, and
        // anything else is ignored.
        View.OnClickListener userMenuGroupClickListener =
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(v == null) {
                            return;
                        }

                        Object tagObject = v.getTag();
                        if(tagObject == null) {
                            return;
                        }
                        if(!(tagObject instanceof ElementCodec)) {
                            return;
                        }

                        ElementCodec group =
                                (ElementCodec) tagObject;

                        showGroupContextMenu(group, v);
                    }
                };
        // The view's tag is read as a user id with -1 as fallback. A missing tag leads to a false
        // result from showPublicNoteDialog, so the long click is not consumed.
        View.OnLongClickListener userMenuGroupLongClickListener =
                new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        int userId = StringUtils.getTagInt(v, -1);
                        return showPublicNoteDialog(userId);
                    }
                };
        // Both user listeners act only for a positive user id and ask the host activity to switch
        // to the matching tab.
        View.OnClickListener userMenuMyMessagesClickListener =
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(v == null) {
                            return;
                        }

                        int userId = StringUtils.getTagInt(v, -1);

                        boolean isNeedFocusToTab = true;

                        if(userId > 0) {
                            ((ContactsMainMenuActivity) getActivity()).openUserMessages(
                                    userId, isNeedFocusToTab);
                        }
                    }
                };
        View.OnClickListener userMenuUserInfoClickListener =
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int userId = StringUtils.getTagInt(v, -1);

                        boolean isNeedFocusToTab = true;

                        if(userId > 0) {
                            ((ContactsMainMenuActivity) getActivity()).showUserInfo(
                                    userId, isNeedFocusToTab);
                        }
                    }
                };

        // The adapter receives the shared group list, the user, group, long-click, messages and
        // info listeners, and this fragment.
        adapter = new ContactLayoutHelper(
                (BaseActivity) getActivity(), contactGroups,
                userMenuClickListener, userMenuGroupClickListener,
                userMenuGroupLongClickListener,
                userMenuMyMessagesClickListener,
                userMenuUserInfoClickListener,
                false, null, null, this);
        // The stored hide-offline choice is applied at creation, with the same key that
        // onOptionsItemSelected writes.
        adapter.setHideOffline(PreferenceUtils.getBoolean("contact_list_settings",
                "hide_offline_contacts",
                false, true));

        // Set up ListView
        contactsList = (ExpandableListView) rootView.
                findViewById(R.id.contactsListView);

        contactsList.setGroupIndicator(null);
        contactsList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        contactsList.setAdapter(adapter);
        contactsList.setDividerHeight(0);

        // Converts the flat position into a packed expandable position. Only group rows open the
        // menu, and child rows return false so the long click goes on to the row's own handling.
        contactsList.setOnItemLongClickListener(
                new AdapterView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent,
                                                   View v, int position, long id) {
                        long packedPosition =
                                contactsList.getExpandableListPosition(position);
                        int itemType = ExpandableListView.
                                getPackedPositionType(packedPosition);
                        int groupPosition = ExpandableListView.
                                getPackedPositionGroup(packedPosition);

                        if(itemType == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
                            if(groupPosition >= 0) {
                                if(groupPosition <= contactGroups.size()) {
                                    final ElementCodec group = contactGroups.get(
                                            groupPosition);
                                    if(group == null) {
                                        return(false);
                                    }

                                    // The menu is anchored on the group row's menu button view. If
                                    // the row has no such view, showGroupContextMenu gets null and
                                    // returns false.
                                    int targetId = R.id.
                                            contactListGroupLayoutMenuImgBtnLayout;
                                    View targetView =
                                            v.findViewById(targetId);

                                    return showGroupContextMenu(group, targetView);
                                }
                            }
                        }

                        return(false);
                    }
                });

        //прелоадер
        preloaderLayout = (LinearLayout) rootView.
                findViewById(R.id.contactListActivityPreloaderLayout);
        preloaderImage = (ImageView) rootView.
                findViewById(R.id.contactListActivityPreloaderImageView);
        // Hidden until onTokenChanged reports a token.
        preloaderLayout.setVisibility(View.GONE);
        BaseActivity.setupPreloader(preloaderImage);

        //оповещения
        alarmsLayout = (LinearLayout) rootView.
                findViewById(R.id.contactlistAlarmsLayout);
        alarmImage = (ImageView) rootView.
                findViewById(R.id.contactlistAlarmImage);
        alarmCaption = (TextView) rootView.
                findViewById(R.id.contactlistAlarmCaption);
        alarmAnimationLayout = (RelativeLayout) rootView.
                findViewById(R.id.contactlistAlarmAnimationLayout);
        alarmCountText = (TextView) rootView.
                findViewById(R.id.contactlistAlarmAnimationCountText);

        // The alarm caption uses the full text size, while both counters use five sixths of the
        // counter size. For example, a counter size of 18 gives 15. The notifications caption
        // below uses 0.75 of the text size, so 16 becomes 12.
        ViewUtils.applyFont(
                alarmCaption, getMainActivity());
        alarmCaption.setIncludeFontPadding(false);
        ViewUtils.setTextSize(
                alarmCaption, 1.0f * AppSettings.getTextSize());

        ViewUtils.applyFont(
                alarmCountText, getMainActivity());
        alarmCountText.setIncludeFontPadding(false);
        ViewUtils.setTextSize(
                alarmCountText, 5.0f * AppSettings.getCounterTextSize() / 6.0f);
        ViewUtils.applyCounterStyle(alarmCountText, getMainActivity());
        alarmCountText.setText("0");
        // Both strips start hidden and are shown only by updateAlarmsIndicator and
        // updateNotificationsIndicator.
        alarmsLayout.setVisibility(View.GONE);
        //важные уведомления
        notificationsLayout = (LinearLayout) rootView.
                findViewById(R.id.contactlistTalvovanNotificationsLayout);
        notificationsImage = (ImageView) rootView.
                findViewById(R.id.contactlistTalvovanNotificationsImage);
        notificationsCaption = (TextView) rootView.
                findViewById(R.id.contactlistTalvovanNotificationsCaption);
        notificationsAnimationLayout = (RelativeLayout) rootView.
                findViewById(R.id.contactlistTalvovanNotificationsAnimationLayout);
        notificationsCountText = (TextView) rootView.
                findViewById(R.id.contactlistTalvovanNotificationsCountText);

        ViewUtils.applyFont(
                notificationsCaption, getMainActivity());
        notificationsCaption.setIncludeFontPadding(false);
        ViewUtils.setTextSize(
                notificationsCaption, 0.75f * AppSettings.getTextSize());

        ViewUtils.applyFont(
                notificationsCountText, getMainActivity());
        notificationsCountText.setIncludeFontPadding(false);
        ViewUtils.setTextSize(
                notificationsCountText, 5.0f * AppSettings.getCounterTextSize() / 6.0f);
        ViewUtils.applyCounterStyle(notificationsCountText, getMainActivity());
        notificationsCountText.setText("0");
        notificationsLayout.setVisibility(View.GONE);

        // The test button is optional in the layout; when present, it goes to this fragment's
        // onClick.
        Button testButton =
                (Button) rootView.findViewById(R.id.contactlistButtonTest);
        if(testButton != null) {
            testButton.setOnClickListener(this);
        }

        ((ContactsMainMenuActivity) getActivity()).
                onTabEvent(tabName, "contactListActivity_create");

        viewInitialized = true;
    }

    @Override
    public void onResume() {
        // Order matters: refresh with scroll restore, report the resume, reapply expansion, notify
        // all rows, then update both indicators.
        super.onResume();

        //обновляем список
        refreshContacts(true, "CLA.onResume");

        ((ContactsMainMenuActivity) getActivity()).
                onTabEvent(tabName, "contactListActivity_resume");
        //воостанавливаем раскрытие групп
        restoreExpandedGroups();
        refreshVisibleItems(false, null);
        updateAlarmsIndicator();
        updateNotificationsIndicator();
    }

    /**
     * Delegates to AlarmIndicator. The click listener opens the alarms screen for this fragment.
     */
    public void updateAlarmsIndicator() {
        View.OnClickListener oca = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlarmIndicator.open(ContactListFragment.this);
            }
        };
        alarmBlinker = AlarmIndicator.update(
                this,
                null,
                alarmsLayout, alarmImage, alarmCaption,
                alarmBlinker,
                alarmAnimationLayout, alarmCountText, oca);
    }

    public void updateNotificationsIndicator() {
        getMainActivity();
        // The count is read before the view checks. Before initViews has run, any missing view
        // makes the method return without changes.
        int importantNotificationsCount = BaseActivity.getImportantNotificationsCount();

        if(notificationsLayout == null) {
            return;
        }
        if(notificationsImage == null) {
            return;
        }
        if(notificationsCaption == null) {
            return;
        }
        if(notificationsAnimationLayout == null) {
            return;
        }
        if(notificationsCountText == null) {
            return;
        }

        if(notificationsBlinker == null) {
            notificationsBlinker = new TextBadge();
        }
        notificationsBlinker.container = this.notificationsAnimationLayout;
        notificationsBlinker.textView = this.notificationsCountText;
        notificationsBlinker.tag =
                "CLA.TALVOVAN_IMPORTANT_NOTIFICATIONS_ICON_TAG";
        notificationsBlinker.owner =
                this.getMainActivity();

        // When the count is positive, the formatted count blinks if it is not empty. An empty
        // formatted count, like a zero count, stops the animation and hides the badge container.
        boolean isVisible = importantNotificationsCount > 0;
        if(isVisible) {
            String notificationCountText = StringUtils.formatCount(
                    importantNotificationsCount);
            this.notificationsCountText.setText(notificationCountText);

            if(notificationCountText.length() != 0) {
                AnimatorManager.updateTarget(
                        333,
                        notificationsBlinker,
                        true,
                        "talvovanNotifCountBlinnk",
                        this);
            } else {
                AnimatorManager.updateTarget(
                        333,
                        notificationsBlinker,
                        false,
                        "talvovanNotifCountBlinnk",
                        this);
                this.notificationsAnimationLayout.
                        setVisibility(View.GONE);
            }
        } else {
            AnimatorManager.updateTarget(333, notificationsBlinker,
                    false,
                    "talvovanNotifCountBlinnk", this);
            notificationsAnimationLayout.
                    setVisibility(View.GONE);
        }

        // The caption comes from a separate database query in getLastNotificationText, not from
        // the count read above.
        String notificationText = getLastNotificationText();
        notificationsCaption.setText(notificationText);
        Drawable notificationIcon = ResourceUtils.
                getDrawable("@drawable;vmg_menu_warning_yellow");
        notificationsImage.setImageDrawable(notificationIcon);

        // The whole strip is visible only for a positive count. The same click listener is
        // attached to the strip and all its parts on every call.
        notificationsLayout.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        View.OnClickListener talvovanNotificationClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openTalvovanNotifications();
            }
        };
        notificationsLayout.setOnClickListener(talvovanNotificationClickListener);
        notificationsImage.setOnClickListener(talvovanNotificationClickListener);
        notificationsCaption.setOnClickListener(talvovanNotificationClickListener);
        notificationsAnimationLayout.
                setOnClickListener(talvovanNotificationClickListener);
        notificationsCountText.
                setOnClickListener(talvovanNotificationClickListener);
    }

    @Override
    public void onStart() {
        super.onStart();

        ((ContactsMainMenuActivity) getActivity()).
                onTabEvent(tabName, "contactListActivity_start");
        // Reapplies expansion each time the fragment starts, paired with the save in onStop.
        restoreExpandedGroups();
    }

    @Override
    public void onStop() {
        super.onStop();
        saveExpandedGroups();
    }

    /**
     * Queries important notifications. With no rows, it does nothing. With exactly one row, it
     * passes that row's id from column 0; with several, it opens the list without an id. Example:
     * one row with id 42 adds id 42, and three rows add no id.
     */
    public void openTalvovanNotifications() {
        Intent showIntent = null;
        int notificationId = -1;
        do {
            boolean isNotificationOpened = false;
            boolean isSingleNotification = false;
            String notificationType = "Важные";

            Cursor cursor = null;
            try {
                cursor = DatabaseHelper.query(
                        ElementRepository.Notifications.
                                important());
                if(cursor != null) {
                    if(cursor.getCount() > 0) {
                        if(cursor.moveToFirst()) {
                            do {
                                if(!isNotificationOpened) {
                                    notificationId = cursor.getInt(0);
                                    isNotificationOpened = true;
                                    isSingleNotification = true;
                                } else {
                                    //уведомлений несколько - конкретное не открываем
                                    notificationId = -1;
                                    isSingleNotification = false;
                                }
                            } while(cursor.moveToNext());
                        }
                    }
                }
            }
            finally {
                if(cursor != null) {
                    cursor.close();
                }
                cursor = null;
            }
            if(!isNotificationOpened) {
                break;
            }

            showIntent =
                    new Intent(
                            getMainActivity(),
                            TalvovanNotificationsActivity.class);
            BundleUtils.putString(showIntent,
                    "talvovan_notification_type", notificationType);
            // The id extra is added only for a single notification with a non-negative id.
            if(isSingleNotification && notificationId >= 0) {
                BundleUtils.putInt(
                        showIntent, "talvovan_notification_id", notificationId);
            }
        } while(false);

        if(showIntent == null) {
            return;
        }
        BaseActivity.startForResult(this, showIntent,
                "cla:talvovan_notifications id=" + notificationId);
    }

    @Override
    public void saveState(Bundle bundle) {
        if(bundle == null) {
            return;
        }

        // A null tabName is saved as an empty string, and any exception during the write is
        // ignored.
        try {
            BundleUtils.putString(
                    bundle, "tab_name", StringUtils.orDefault(tabName, ""));
        } catch(Exception ex) {
        }
    }

    @Override
    protected void restoreSavedState(Bundle bundle) {
        super.restoreSavedState(bundle);
        if(bundle == null) {
            return;
        }

        BundleUtils.BundleValue bundleValue;
        // The current tabName is the fallback, and it is replaced only when the key is actually
        // found in the bundle.
        bundleValue = BundleUtils.readString(
                bundle, "tab_name", tabName);

        if(bundleValue != null) {
            if(bundleValue.found) {
                tabName = bundleValue.stringValue;
            }
        }
    }

    @Override
    public String getScreenName() {
        return(getTabTag());
    }

    @Override
    public String getDescription() {
        return "ContactListActivity";
    }

    @Override
    public String getInstanceTag() {
        return "Актуализация данных";
    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean isHandled = false;
        // A message consumed by the superclass is not processed here. Apart from the response case, every
        // case returns false even after acting, so the message stays available to other handlers.
        if(super.handleMessage(msg)) {
            return(true);
        }
        switch(msg.what) {
            // A sync rebuilds the whole list and keeps the scroll position.
            case ServerSync.MESSAGE_SYNCED: {
                System.out.println("contactlist changed");
                String srcTag = "CLA.RM_CONTACTLIST_CHANGED";
                refreshContacts(true, srcTag);
            }
            break;

            // A full refresh happens only when the int[] payload contains -1. For example, {3, -1}
            // refreshes once and {3, 4} does nothing; other payload types are ignored.
            case 1: {
                Object messageData = msg.obj;
                if(messageData == null) {
                    break;
                }
                if(!(messageData instanceof int[])) {
                    break;
                }
                int rootCatalogId = -1;

                int[] actualActivatedCatalogs = (int[]) messageData;
                for(int i = 0; i < actualActivatedCatalogs.length; i++) {
                    int catalogId = actualActivatedCatalogs[i];
                    if(catalogId != rootCatalogId) {
                        continue;
                    }

                    String srcTag = "CLA.RM_CATALOGS_LOADED";
                    refreshContacts(true, srcTag);
                    break;
                }
            }
            break;

            case 3: {
                // isRecheckVisible is false here, so msg.obj is not checked and the adapter is
                // always notified.
                refreshVisibleItems(false, msg.obj);
            }
            break;

            case BitmapLoader.MSG_IMAGE_LOADED: {
                refreshVisibleItems(false, msg.obj);
            }
            break;

            case 66: {
                // Acts only when arg1 is 36 or 37.
                int scopeId = msg.arg1;
                if(scopeId != 36 && scopeId != 37) {
                    break;
                }
                refreshVisibleItems(false, null);
            }
            break;

            // Codes 56, 64 and 67 refresh the rows; only 64 also updates the alarm strip.
            case 56:
            case 64:
            case 67: {
                refreshVisibleItems(false, null);
                if(msg.what == 64) {
                    this.updateAlarmsIndicator();
                }
            }
            break;

            case 60: {
                updateAlarmsIndicator();
            }
            break;

            case 65: {
                refreshVisibleItems(false, null);
                updateAlarmsIndicator();
            }
            break;

            case 78: {
                this.updateNotificationsIndicator();
            }
            break;

            // The payload must be a ServerResponse whose handler is this fragment's UI handler.
            // The stored references are checked in order (contact move, contact delete, group
            // move, group delete), and the first match supplies the message. With no match, it
            // returns false. A failure shows the message as a toast, a success stays silent, and a
            // match returns true.
            case ServerRequest.MESSAGE_RESPONSE: {
                Object messageData = msg.obj;

                do {
                    if(!(messageData instanceof ServerResponse)) {
                        break;
                    }

                    ServerResponse changed =
                            (ServerResponse) messageData;
                    if(changed.getHandler() != getUiHandler()) {
                        break;
                    }

                    // Status 0 counts as success; any other status produces the failure toast.
                    boolean isSuccess = (changed.status == 0);

                    do {
                        String message = null;

                        do {
                            if(movedContactRef != null) {
                                if(movedContactRef.get() != null) {
                                    if(movedContactRef.get().
                                            equals(changed)) {
                                        String status = isSuccess ?
                                                "перемещен" :
                                                "не перемещен";
                                        message = String.format(
                                                "Контакт %s", status);
                                        break;
                                    }
                                }
                            }

                            if(deletedContactRef != null) {
                                if(deletedContactRef.get() != null) {
                                    if(deletedContactRef.get().
                                            equals(changed)) {
                                        String status = isSuccess ?
                                                "удален" :
                                                "не удален";
                                        message = String.format(
                                                "Контакт %s", status);
                                        break;
                                    }
                                }
                            }

                            if(movedGroupRef != null) {
                                if(movedGroupRef.get() != null) {
                                    if(movedGroupRef.get().
                                            equals(changed)) {
                                        String status = isSuccess ?
                                                "перемещена" :
                                                "не перемещена";
                                        message = String.format(
                                                "Группа %s", status);
                                        break;
                                    }
                                }
                            }

                            if(deletedGroupRef != null) {
                                if(deletedGroupRef.get() != null) {
                                    if(deletedGroupRef.get().
                                            equals(changed)) {
                                        String status = isSuccess ?
                                                "удалена" :
                                                "не удалена";
                                        message = String.format(
                                                "Группа %s", status);
                                        break;
                                    }
                                }
                            }

                            //это событие не предназначалось для текущего фрагмента
                            return(false);
                        } while(false);

                        //показываем результат
                        if(!isSuccess) {
                            int duration = Toast.LENGTH_SHORT;
                            Toast toast = Toast.makeText(
                                    getActivity(),
                                    message, duration);
                            toast.show();
                        }
                        isHandled = true;
                        break;
                    } while(false);

                } while(false);
            }
            return(isHandled);

            // The visible rows are rechecked against msg.obj, then the adapter updates statuses
            // from the same object and is notified whenever it exists.
            case 9: {
                System.out.println("RM_USER_STATUS_CHANGED");
                String filer = "STATUSES";
                LogUtils.logEvent(filer, "RM_USER_STATUS_CHANGED");
                refreshVisibleItems(true, msg.obj);
                if(adapter != null) {
                    adapter.updateStatus(msg.obj);
                    adapter.notifyDataSetChanged();
                }
            }
            break;

            default:
                break;
        }
        // Every case except the server response falls through to false.
        return(false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Logs a start and end timing pair; nothing else happens between them.
        long startTime = Logger.timing(
                "CLA.onActivityCreated>", 0L);
        startTime = Logger.timing("CLA.onActivityCreated<", startTime);
    }

    @Override
    public void onClick(View v) {
        // The test button builds two changed elements and sends them through MessageActions.send
        // with code 9.
        switch(v.getId()) {
            case R.id.contactlistButtonTest: {
                List<ElementCodec> changedElements =
                        new ArrayList<>();

                int groupId = 0;
                int userId = 7;

                ElementCodec element =
                        ElementFactory.create(
                                groupId, -1);
                element.update(
                        "gr 0 changed",
                        "", 0);
                ElementCodec userElement = ElementFactory.create(userId,
                        2);
                userElement.update("user 7 changed",
                        "", 0);
                changedElements.add(element);
                changedElements.add(userElement);

                MessageActions.send(
                        9,
                        0,
                        2,
                        changedElements);
            }
            break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Required for onCreateOptionsMenu to be called, so the hide-offline item appears.
        setHasOptionsMenu(true);
    }

    /**
     * Returns early before initViews has bound the preloader views. When a token is present, the
     * preloader is shown and its animation is updated with true; otherwise it is updated with
     * false and hidden.
     */
    @Override
    public void onTokenChanged(boolean hasToken) {
        if(preloaderLayout == null) {
            return;
        }

        if(preloaderImage == null) {
            return;
        }

        int visibility = !hasToken ? View.GONE : View.VISIBLE;

        if(hasToken) {
            AnimatorManager.updateTarget(
                    444,
                    preloaderImage,
                    true,
                    "cla.load->show",
                    this);
        } else {
            AnimatorManager.updateTarget(
                    444,
                    preloaderImage,
                    false,
                    "cla.load->hide",
                    this);
        }

        preloaderLayout.setVisibility(visibility);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.contactlist_menu, menu);
        // The check state is read from the same preference key that onOptionsItemSelected writes.
        menu.findItem(R.id.action_hide_offline).setChecked(PreferenceUtils.getBoolean("contact_list_settings", "hide_offline_contacts", false, true));
    }

    /**
     * A cached view is invalidated and returned as is, without running initViews again. Otherwise
     * a new layout is inflated, viewInitialized is reset, the layout is cached and initViews runs.
     * The cached view is returned either way.
     */
    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = null;
        do {
            if(getCachedView() == null) {
            } else {
                invalidateView();
                break;
            }

            result = inflater.inflate(
                    R.layout.activity_contactlist, container, false);
            viewInitialized = false;

            setCachedView(result);

            initViews(result, savedInstanceState);
        } while(false);
        return(getCachedView());
    }
}
