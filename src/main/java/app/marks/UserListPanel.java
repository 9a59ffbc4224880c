/*
 * Shows the users in the blacklist as a list with a per-row context menu and a button that clears
 * the whole list. bindViews stores the views and then sets everything up: the item list is filled
 * synchronously first, and a BlacklistAdapter is built over that same list with three click
 * handlers. Later refreshes rebuild the list from AppUtils.blacklistIds and swap its contents in
 * place. They then notify the adapter and update which of the empty view, list container and
 * footer are visible. handleMessage reacts to specific message codes by redrawing rows or
 * reloading the list.
 */
package app.marks;

import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import app.adapter.BlacklistAdapter;
import app.ui.BackgroundHelper;
import app.ui.ListStyler;
import app.ui.PopupMenu;
import app.ui.PopupMenu.MenuItem2;
import app.ui.ResourceUtils;
import app.ui.ViewUtils;
import app.model.Contact;
import model.ElementCodec;
import app.elements.ElementFactory;
import ru.talvovan.app_288000054410.BaseActivity;
import ru.talvovan.app_288000054410.DialogActivity;
import ru.talvovan.app_288000054410.R;
import ru.talvovan.app_288000054410.utils.AppUtils;
import ru.talvovan.app_288000054410.utils.DialogInfo;
import core.CurrentUser;
import app.util.StringUtils;
import utils.BitmapLoader;

public class UserListPanel {
    /**
     * Shared with the adapter, which is why reloads clear and refill this list instead of
     * replacing it.
     */
    private ArrayList<ElementCodec> items = new ArrayList();
    private BaseActivity host = null;
    private TextView clearButton;
    private LinearLayout contentFrame;
    private LinearLayout container;
    private LinearLayout emptyView;
    private LinearLayout footer;
    private ListView listView;
    private BlacklistAdapter adapter;
    private TextView titleView;

    public UserListPanel(BaseActivity host) {
        this.host = host;
    }

    /**
     * Loads items first and synchronously, so that the adapter and updateEmptyState see current
     * data on first display. Any bound view may be null, and its styling is then skipped.
     */
    private void setupViews() {
        int padding = 0;
        reload(false);
        // The three handlers passed to the adapter each act on the clicked view's tag: the first
        // opens user info for an ElementCodec, the second opens messages for a Contact, and the
        // third builds a context menu for a Contact.
        adapter = new BlacklistAdapter(host, items, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v == null) {
                    return;
                }

                Object tag = v.getTag();
                // The isAlive check stops the action from running against a host that is no longer
                // alive.
                if (tag != null && (tag instanceof ElementCodec) && BaseActivity.isAlive(host)) {
                    BaseActivity.showUserInfo(host, (ElementCodec) tag);
                }
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v == null) {
                    return;
                }

                Object tag = v.getTag();
                if (tag != null && (tag instanceof Contact) && BaseActivity.isAlive(host)) {
                    BaseActivity.openMessages(host, ((Contact) tag).getId());
                }
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v == null) {
                    return;
                }

                Object tag = v.getTag();
                if (tag != null && (tag instanceof Contact)) {
                    final Contact contact = (Contact) tag;
                    final int id = contact.getId();

                    // The menu order is fixed: an optional unblock entry, messages, an optional
                    // forum entry, marks, info, and an optional complaint entry.
                    ArrayList<MenuItem2> menuItems = new ArrayList<>();

                    // The unblock entry appears only while the contact's blacklist status is
                    // positive. The status is checked again on click because it may change while
                    // the menu is open, and the contact is removed only when the dialog answers 2.
                    if (AppUtils.blacklistStatus(contact.getId()) > 0) {
                        menuItems.add(new MenuItem2("@drawable;vmg_empty;vmg_context_menu_black_list", "Убрать из черного списка", new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (AppUtils.blacklistStatus(contact.getId()) > 0) {
                                    DialogActivity.showDialog(host, new DialogInfo("\"Черный список\"", "Убрать пользователя из черного списка?",
                                                    2, -3),
                                            new DialogInfo.ConfirmCallback() {
                                                @Override
                                                public void onResult(DialogInfo dialog, int answer) {
                                                    if (answer == 2) {
                                                        AppUtils.setBlacklisted(contact.getId(), false);
                                                    }
                                                }
                                            }, false);
                                }
                            }
                        }));
                    }

                    menuItems.add(new MenuItem2("@drawable;vmg_empty;vmg_new_messages",
                            StringUtils.getString(R.string.action_messages_name),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    BaseActivity.openMessages(host, contact.getId());
                                }
                            }));
                    if (contact.hasForum()) {
                        menuItems.add(new MenuItem2("@drawable;vmg_empty;vmg_forums_white",
                                StringUtils.getString(R.string.action_show_user_forum),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        BaseActivity.showUserForum(host, contact);
                                    }
                                }));
                    }
                    menuItems.add(new MenuItem2("@drawable;vmg_empty;vmg_main_menu_item_marks_group",
                            StringUtils.getString(R.string.action_show_user_marks),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    BaseActivity.showUserMarks(host,
                                            contact, false);
                                }
                            }));
                    menuItems.add(new MenuItem2("@drawable;vmg_empty;vmg_context_menu_info",
                            StringUtils.getString(R.string.action_show_user_info),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    BaseActivity.showUserInfo(host, contact);
                                }
                            }));
                    // There is no complaint entry for ids of 0 or below or for the current user,
                    // and the click handler repeats the same test.
                    boolean canComplain = id > 0 && id != CurrentUser.getId();
                    if (canComplain) {
                        menuItems.add(new MenuItem2("@drawable;vmg_empty;vmg_context_menu_complaint",
                                StringUtils.getString(R.string.action_user_complain),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (id > 0 && id != CurrentUser.getId()) {
                                            AppUtils.reportElement(host, contact, true, null, "ms_user");
                                        }
                                    }
                                }));
                    }

                    // The menu receives the screen size and the host's top and bottom offsets so
                    // it can be positioned around the tapped view.
                    Point size = host.getScreenSize();
                    PopupMenu.show(menuItems, host, v, size.x, size.y, host.getMenuTopOffset(), host.getMenuBottomOffset(), false);
                }
            }
        });
        if (listView != null) {
            listView.setTranscriptMode(0);
            listView.setScrollbarFadingEnabled(false);
            listView.setDivider(null);
            ListStyler.apply(listView, host, true);
            listView.setAdapter(adapter);
        }
        if (clearButton != null) {
            // The resource drawable is copied with mutate before use, and the button's background
            // is copied again before it is recolored, so the color change stays on this button and
            // does not affect the shared resource. The cast requires that background to be a
            // GradientDrawable.
            Drawable bgDrawable = ResourceUtils.getDrawable(host, R.drawable.create_talvovan_community_btn_more_rounded);
            if (bgDrawable != null) {
                Drawable drawable = bgDrawable.getConstantState().newDrawable().mutate();
                BackgroundHelper.setBackground(clearButton, drawable);
                drawable = clearButton.getBackground();
                drawable = drawable.getConstantState().newDrawable().mutate();
                ((GradientDrawable) drawable).setColor(ResourceUtils.getColor(host, R.color.talvovanNavigationColor));
                BackgroundHelper.setBackground(clearButton, drawable);
            }
            ViewUtils.applyFont(clearButton, host);
            clearButton.setTextColor(Color.parseColor("#FFFFFF"));
            ViewUtils.setTextSize(clearButton, AppSettings.getTextSize());
            clearButton.setTypeface(clearButton.getTypeface(), Typeface.BOLD);
            // A single listener serves both the button and the footer, so a tap anywhere on the
            // footer asks for the same confirmation; the blacklist is cleared only when the dialog
            // answers 2.
            View.OnClickListener askClearBlacklist = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogActivity.showDialog(host, new DialogInfo("\"Черный список\"",
                            "Убрать всех пользователей из черного списка?", 2,
                            -3), new DialogInfo.ConfirmCallback() {
                        @Override
                        public void onResult(DialogInfo dialog, int answer) {
                            if (answer == 2) {
                                AppUtils.clearBlacklist();
                            }
                        }
                    }, false);
                }
            };
            clearButton.setOnClickListener(askClearBlacklist);
            if (footer != null) {
                footer.setOnClickListener(askClearBlacklist);
            }
            // Uses 5 dp as the base unit, giving 5 dp of padding above and below and 20 dp on each
            // side.
            int vpad = ViewUtils.dpToPx(5.0F, host);
            clearButton.setPadding(vpad * 4, vpad, vpad * 4, vpad);
        }
        if (titleView != null) {
            ViewUtils.applyFont(titleView, host);
            float fontSize = AppSettings.getTextSize();
            ViewUtils.setTextSize(titleView, fontSize);
            titleView.setIncludeFontPadding(false);
            ViewUtils.applyFont(titleView, host);
            // The content padding equals the title's text size in pixels; without a title it stays
            // 0.
            padding = (int) titleView.getTextSize();
        }
        if (contentFrame != null) {
            contentFrame.setPadding(padding, padding, padding, padding);
            contentFrame.setBackground(null);
        }
        updateEmptyState();
    }

    /**
     * The empty view and the list container switch at one item, while the footer with the
     * clear-all action appears only from two items up. So 0 items shows only the empty view, 1
     * item shows the list, and 2 or more also show the footer.
     */
    private void updateEmptyState() {
        boolean hasItems = items.size() > 0;
        boolean visible = items.size() > 1;
        if (emptyView != null) {
            emptyView.setVisibility(hasItems ? View.GONE : View.VISIBLE);
        }
        if (footer != null) {
            footer.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        if (container != null) {
            container.setVisibility(hasItems ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Builds the new contents from a copy of the id list, so later changes to
     * AppUtils.blacklistIds cannot disturb the loop, and null ids are skipped. With async set, the
     * swap into items and the adapter notify are deferred through BaseActivity.runWhenReady.
     * Otherwise the list is swapped at once without a notify, which suits setupViews, where the
     * adapter does not exist yet.
     */
    private void reload(boolean async) {
        final ArrayList<ElementCodec> result = new ArrayList<>();
        ArrayList<Integer> ids = new ArrayList<>();
        if (AppUtils.blacklistIds != null) {
            ids.addAll(AppUtils.blacklistIds);
        }
        if (ids.size() > 0) {
            for (Integer value : ids) {
                if (value != null) {
                    result.add(ElementFactory.create(value, 2));
                }
            }
        }
        if (async) {
            BaseActivity.runWhenReady(host, new Runnable() {
                @Override
                public void run() {
                    items.clear();
                    items.addAll(result);
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    updateEmptyState();
                }
            });
        } else {
            items.clear();
            items.addAll(result);
            updateEmptyState();
        }
    }

    /**
     * Codes 3 and BitmapLoader.MSG_IMAGE_LOADED only redraw the rows, while 153 rebuilds the list;
     * every case returns false.
     */
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 3:
            case BitmapLoader.MSG_IMAGE_LOADED:
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return false;
            case 153:
                reload(true);
                return false;
            default:
                return false;
        }
    }

    public void onPause() {
    }

    /**
     * Always reloads asynchronously, so items change only once the host runs the deferred work.
     */
    public void refresh() {
        reload(true);
    }

    public void onResume() {
    }

    public void onDestroy() {
    }

    /**
     * Must be called with the panel's views before the list can appear, and any of them may be
     * null. It ends by running setupViews, which builds and attaches the adapter.
     */
    public void bindViews(LinearLayout container, LinearLayout footer, TextView clearButton,
                          ListView listView, LinearLayout emptyView, LinearLayout contentFrame, TextView titleView) {
        this.container = container;
        this.footer = footer;
        this.clearButton = clearButton;
        this.listView = listView;
        this.emptyView = emptyView;
        this.contentFrame = contentFrame;
        this.titleView = titleView;
        setupViews();
    }
}
