/*
 * Builds the popup menu for a tapped contact row. The row's tag is read as text holding a user id
 * and a group id separated by ";". Both ids are turned into elements, and the items are chosen by
 * whether the user is the current user. Other users get shared files, user files, move to group
 * and removal; the current user gets "my files". Each callback reaches the host through the
 * fragment, and a confirmed removal is stored in the fragment's static deletedContactRef so
 * handleMessage can match its response.
 */
package app.forums;

import android.content.Intent;
import android.graphics.Point;
import android.view.View;

import java.lang.ref.SoftReference;
import java.util.ArrayList;

import core.CurrentUser;
import app.core.ServerRequest;
import account.AccountFlags;
import app.model.ContactActions;
import model.ElementCodec;
import app.elements.ElementFactory;
import app.ui.PopupMenu;
import app.ui.PopupMenu.MenuItem2;
import app.ui.ResourceStrings;
import app.util.StringUtils;

import ru.talvovan.app_288000054410.BaseActivity;
import ru.talvovan.app_288000054410.ContactsMainMenuActivity;
import ru.talvovan.app_288000054410.DialogActivity;
import ru.talvovan.app_288000054410.UsersCatalogActivity;
import ru.talvovan.app_288000054410.utils.DialogInfo;
import ru.talvovan.app_288000054410.R;

class UserMenuClickListener implements View.OnClickListener {
    /**
     * Supplies the activity, main activity and UI handler to every item callback; item callbacks
     * cast the activity to ContactsMainMenuActivity.
     */
    final ContactListFragment fragment;

    UserMenuClickListener(ContactListFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {
        // A do/while(false) block, so each failed check can break out without showing a menu.
        do {
            if(v == null) {
                break;
            }
            Object object = v.getTag();
            if(object == null) {
                break;
            }

            // Example: the tag "42;7" gives user id 42 and group id 7. Both reads use -1 as the
            // fallback argument.
            String userTag = object.toString();

            StringUtils.LineReader stringTokenizer =
                    new StringUtils.LineReader(
                            userTag);

            int userId = stringTokenizer.readInt(
                    ";", -1);
            int groupId = stringTokenizer.readInt(
                    ";", -1);
            // A negative user id shows no menu; the group id is not checked.
            if(userId < 0) {
                break;
            }

            ElementCodec contact =
                    ElementFactory.create(userId,
                            2);
            ElementCodec group =
                    ElementFactory.create(groupId,
                            -1);

            // Chooses between the "my" and "user" label variants for info, messages, forum and
            // marks.
            boolean isMyContact =
                    (userId == CurrentUser.getId());

            ArrayList<MenuItem2> menuItems =
                    new ArrayList<>();
            MenuItem2 mi = new MenuItem2(
                    "@drawable;vmg_empty;vmg_context_menu_info",
                    StringUtils.
                            getString(isMyContact ?
                                            R.string.action_show_my_user_info :
                                            R.string.action_show_user_info),
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(contact == null) {
                        return;
                    }

                    ContactsMainMenuActivity mainActivity =
                            (ContactsMainMenuActivity) fragment.getActivity();
                    mainActivity.showUserInfo(
                            userId, true);
                }
            });
            menuItems.add(mi);

            mi = new MenuItem2(
                    "@drawable;vmg_empty;vmg_new_messages",
                    StringUtils.
                            getString((isMyContact ?
                                    R.string.action_my_messages_name :
                                    R.string.action_messages_name)),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if(contact == null) {
                                return;
                            }

                            ContactsMainMenuActivity mainActivity =
                                    (ContactsMainMenuActivity) fragment.getActivity();
                            boolean isNeedSwitchToTab = true;
                            mainActivity.openUserMessages(
                                    contact.getId(), isNeedSwitchToTab);

                        }
                    });
            menuItems.add(mi);

            // The forum item appears only when the contact element exists and has a forum.
            boolean isForumEnabled = (contact != null) ?
                    contact.hasForum() :
                    false;

            if(isForumEnabled) {
                mi = new MenuItem2(
                        "@drawable;vmg_empty;vmg_forums_white",
                        StringUtils.
                                getString(isMyContact ?
                                        R.string.action_show_my_user_forum :
                                        R.string.action_show_user_forum),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if(contact == null) {
                                    return;
                                }

                                ContactsMainMenuActivity mainActivity =
                                        (ContactsMainMenuActivity) fragment.getActivity();
                                boolean isNeedSwitchToTab = true;
                                mainActivity.openUserForum(
                                        contact.getId(), contact.getChannelId(),
                                        isNeedSwitchToTab);
                            }
                        });
                menuItems.add(mi);
            }

            mi = new MenuItem2(
                    "@drawable;vmg_empty;vmg_main_menu_item_marks_group",
                    StringUtils.getString(isMyContact ?
                            R.string.action_show_my_user_marks :
                            R.string.action_show_user_marks),
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(contact == null) {
                        return;
                    }

                    ContactsMainMenuActivity mainActivity =
                            (ContactsMainMenuActivity) fragment.getActivity();
                    boolean isNeedSwitchToTab = true;
                    mainActivity.openUserMarks(
                            userId, isNeedSwitchToTab);
                }
            });
            menuItems.add(mi);

            // Files items for another user: shared files (mode 2) starts a new section, and user
            // files (mode 3) follows it.
            boolean isFilesEnagled = ResourceStrings.isFilesEnabled() &&
                    (userId != CurrentUser.getId());
            if(isFilesEnagled) {
                mi = new MenuItem2(
                        "@drawable;vmg_empty;vmg_context_menu_common_files_lowered",
                        "Общие файлы с пользователем",
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(contact == null) {
                            return;
                        }

                        ContactsMainMenuActivity mainActivity =
                                (ContactsMainMenuActivity) fragment.getActivity();
                        BaseActivity.openElementFiles(mainActivity, contact,
                                2,
                                null, null);
                    }
                });
                mi.joinWithPrevious = false;
                mi.dividerBefore = true;
                menuItems.add(mi);

                mi = new MenuItem2(
                        "@drawable;vmg_empty;vmg_context_menu_files_of_user",
                        "Файлы пользователя",
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(contact == null) {
                            return;
                        }

                        ContactsMainMenuActivity mainActivity =
                                (ContactsMainMenuActivity) fragment.getActivity();
                        BaseActivity.openElementFiles(mainActivity, contact,
                                3,
                                null, null);
                    }
                });

                menuItems.add(mi);
            }

            // For the current user there is a single files item, with mode 7, also opening a new
            // section.
            isFilesEnagled = ResourceStrings.isFilesEnabled() &&
                    (userId == CurrentUser.getId());
            if(isFilesEnagled) {
                mi = new MenuItem2(
                        "@drawable;vmg_empty;vmg_context_menu_files_of_user",
                        "Мои файлы",
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(contact == null) {
                            return;
                        }

                        ContactsMainMenuActivity mainActivity =
                                (ContactsMainMenuActivity) fragment.getActivity();
                        BaseActivity.openElementFiles(mainActivity, contact,
                                7,
                                null, null);
                    }
                });
                mi.joinWithPrevious = false;
                mi.dividerBefore = true;
                menuItems.add(mi);
            }

            // Moving is offered only for other users. The flag records that the move item was
            // added, so the delete item can join it.
            boolean isNeedFlagForMoveUserMenu = false;
            if(userId != CurrentUser.getId()) {
                mi = new MenuItem2(
                        "@drawable;vmg_empty;vmg_context_menu_move_from",
                        StringUtils.getString(R.string.action_move_user_to_group_name),
                        new MoveUserToGroupListener(UserMenuClickListener.this, contact, group));
                mi.joinWithPrevious = false;
                mi.dividerBefore = true;
                menuItems.add(mi);

                isNeedFlagForMoveUserMenu = true;
            }

            if(userId != CurrentUser.getId()) {
                mi = new MenuItem2(
                        "@drawable;vmg_empty;vmg_context_menu_delete",
                        StringUtils.getString(R.string.action_remove_user_from_contacts),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(contact == null) {
                            return;
                        }

                        // Removal is ignored while the current user is not connected; no dialog is
                        // shown.
                        if(!CurrentUser.isConnected()) {
                            return;
                        }

                        String caption = "Контакты";
                        String message =
                                "Удалить пользователя из группы контактов?";
                        int availBtns = 2;
                        DialogInfo dialogInfo =
                                new DialogInfo(
                                        caption, message,
                                        availBtns, -1);

                        BaseActivity mainActivity =
                                (BaseActivity) fragment.getActivity();
                        DialogActivity.showDialog(mainActivity,
                                dialogInfo, new DialogInfo.ConfirmCallback() {
                            @Override
                            public void onResult(DialogInfo dialogInfo,
                                                 int buttonId) {
                                // Only button id 2 sends the removal. The request goes out on the
                                // fragment's UI handler so handleMessage accepts its response.
                                if(buttonId == 2) {
                                    ServerRequest arRequest =
                                            ContactActions.removeContact(contact,
                                                    group, fragment.getUiHandler(), null);
                                    if(arRequest != null) {
                                        ContactListFragment.deletedContactRef = new SoftReference<>(arRequest);
                                    }
                                }
                            }
                        }, false);
                    }
                });
                // Both items share the same user check, so the flag is true here and delete joins
                // the move item without a divider.
                mi.joinWithPrevious = isNeedFlagForMoveUserMenu;
                mi.dividerBefore = !isNeedFlagForMoveUserMenu;
                menuItems.add(mi);
            }

            // Shown only while the catalog is enabled. A tap while the catalog is locked does
            // nothing.
            if(AccountFlags.isCatalogEnabled()) {
                mi = new MenuItem2(
                        "@drawable;vmg_empty;vmg_com_app_icon_inverted",
                        "Справочник и добавление контактов",
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(AccountFlags.isCatalogLocked()) {
                            return;
                        }

                        Intent intent = new Intent(
                                (ContactsMainMenuActivity) fragment.getActivity(),
                                UsersCatalogActivity.class);
                        ContactsMainMenuActivity mainActivity =
                                (ContactsMainMenuActivity) fragment.getActivity();
                        BaseActivity.startActivitySafely(mainActivity, intent,
                                "cmma:userCatalogueMenuItemClick>app_catalogue");
                    }
                });
                mi.joinWithPrevious = false;
                mi.dividerBefore = true;
                menuItems.add(mi);
            }

            // The menu is anchored to the tapped row view, sized from the main activity's screen
            // size and menu offsets.
            BaseActivity mainActivity =
                    fragment.getMainActivity();
            Point p = mainActivity.getScreenSize();
            int screenWidth = p.x;
            int screenHeight = p.y;
            PopupMenu.show(menuItems,
                    mainActivity,
                    v,
                    screenWidth, screenHeight,
                    mainActivity.getMenuTopOffset(),
                    mainActivity.getMenuBottomOffset(), false);
        } while(false);
    }
}
