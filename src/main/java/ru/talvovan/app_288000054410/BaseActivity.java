package ru.talvovan.app_288000054410;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.app.Dialog;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.PopupWindow;

import androidx.fragment.app.Fragment;

import androidx.appcompat.app.AppCompatActivity;

import app.ui.LogUtils;
import app.ui.MessageActions;

/**
 * Base of the app's screens: safe activity starts, the inflater, the screen size and running work
 * on the UI thread.
 */
public class BaseActivity extends AppCompatActivity {

    private static final Handler uiHandler = new Handler(Looper.getMainLooper());

    public static LayoutInflater getInflater(Context context) {
        return LayoutInflater.from(context);
    }

    /**
     * Starts an activity (a screen that is left goes through its postToMain first); a failure is
     * logged with the caller's tag instead of thrown.
     */
    public static boolean startActivitySafely(final Activity activity, final Intent intent, String tag) {
        try {
            LogUtils.debug("START", tag + " -> " + intent.getComponent());
            Runnable start = new Runnable() {
                @Override
                public void run() {
                    activity.startActivity(intent);
                }
            };
            if (!(activity instanceof BaseActivity) || ((BaseActivity) activity).postToMain(start)) {
                start.run();
            }
            return true;
        } catch (Exception e) {
            LogUtils.error("START", "start failed: " + tag, e);
            return false;
        }
    }

    public static boolean isAlive(Activity activity) {
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    public static void runOnUi(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            uiHandler.post(runnable);
        }
    }

    /**
     * An action that takes the user off this screen: the base posts it to the main thread (runs it
     * there) and returns false. A screen with unsaved work settles that first and runs the action
     * itself once it is settled, or returns true when nothing was pending: the caller runs it then.
     */
    public boolean postToMain(Runnable action) {
        runOnUi(action);
        return false;
    }

    /** The screen's name in the log and in error reports; screens override it. */
    public String getTag() {
        return getClass().getSimpleName();
    }

    /** The top edge of the screen a popup menu leaves free: status bar and action bar. */
    public int getMenuTopOffset() {
        android.graphics.Rect frame = new android.graphics.Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        androidx.appcompat.app.ActionBar bar = getSupportActionBar();
        return frame.top + (bar != null && bar.isShowing() ? bar.getHeight() : 0);
    }

    /** The bottom edge of the screen a popup menu leaves free: navigation bar or keyboard. */
    public int getMenuBottomOffset() {
        android.graphics.Rect frame = new android.graphics.Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        int height = getResources().getDisplayMetrics().heightPixels;
        return frame.bottom > 0 ? Math.max(0, height - frame.bottom) : 0;
    }

    /** This screen's handler on the app's message bus (MessageActions) while it lives. */
    private final Handler messageHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (BaseActivity.this.handleMessage(msg)) {
                return true;
            }
            // A message the screen leaves goes on to its visible fragments.
            for (Object fragment : visibleFragments.toArray()) {
                if (fragment instanceof Handler.Callback && ((Handler.Callback) fragment).handleMessage(msg)) {
                    return true;
                }
            }
            return false;
        }
    });

    /** The fragments now shown on this screen (told by notifyFragmentVisibility). */
    private final java.util.LinkedHashSet<Object> visibleFragments = new java.util.LinkedHashSet<>();

    /** A fragment tells that it is shown or hidden; shown ones get the bus messages the screen leaves. */
    public void notifyFragmentVisibility(Object fragment, boolean visible) {
        if (visible) {
            visibleFragments.add(fragment);
        } else {
            visibleFragments.remove(fragment);
        }
    }

    /** Stops the animations of an owner's targets (views by message id) and forgets them. */
    public static void removeMessageTargets(java.util.HashMap<Integer, java.util.HashSet<Object>> targets, String tag) {
        if (targets == null) {
            return;
        }
        for (java.util.HashSet<Object> set : targets.values()) {
            for (Object target : set) {
                if (target instanceof View) {
                    ((View) target).clearAnimation();
                }
            }
        }
        LogUtils.debug("BA", "targets of " + tag + " removed");
        targets.clear();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MessageActions.register(messageHandler);
        final View root = getWindow().getDecorView();
        root.getViewTreeObserver().addOnGlobalLayoutListener(new android.view.ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                android.graphics.Rect frame = new android.graphics.Rect();
                root.getWindowVisibleDisplayFrame(frame);
                int height = root.getRootView().getHeight();
                boolean wasVisible = keyboardVisible;
                keyboardVisible = height > 0 && height - frame.bottom > height / 4;
                if (keyboardVisible != wasVisible) {
                    if (keyboardVisible) {
                        onKeyboardShow(height - frame.bottom);
                    } else {
                        onKeyboardHide(height - frame.bottom);
                    }
                }
            }
        });
    }

    /** The soft keyboard came up; deltaHeight is the height it covers. Screens override it. */
    public void onKeyboardShow(int deltaHeight) {
        LogUtils.debug("BA", getTag() + " keyboard shown " + deltaHeight);
    }

    /** The soft keyboard went down. Screens override it. */
    public void onKeyboardHide(int deltaHeight) {
        LogUtils.debug("BA", getTag() + " keyboard hidden " + deltaHeight);
    }

    /** Whether the soft keyboard covers part of the screen, as the last layout showed. */
    public boolean keyboardVisible = false;

    @Override
    protected void onDestroy() {
        MessageActions.unregister(messageHandler);
        super.onDestroy();
    }

    /** A message from the bus; screens override it and return true when they handled it. */
    public boolean handleMessage(Message msg) {
        return false;
    }

    public Handler getHandler() {
        return messageHandler;
    }

    /** Runs the work on the UI thread if the fragment is still attached to a live activity. */
    public static void runOnUi(final Fragment fragment, final Runnable runnable) {
        if (fragment == null || runnable == null) {
            return;
        }
        runOnUi(new Runnable() {
            @Override
            public void run() {
                if (fragment.isAdded() && isAlive(fragment.getActivity())) {
                    runnable.run();
                }
            }
        });
    }

    /** Runs the work on the UI thread if the activity is still alive. */
    public static void runOnUi(final Activity activity, final Runnable runnable) {
        if (runnable == null) {
            return;
        }
        runOnUi(new Runnable() {
            @Override
            public void run() {
                if (isAlive(activity)) {
                    runnable.run();
                }
            }
        });
    }

    /** Starts an activity from a fragment, for a result the fragment receives; failures are logged. */
    public static boolean startForResult(Fragment fragment, Intent intent, String tag) {
        return startActivityForResultLogged(fragment, intent, REQUEST_FROM_FRAGMENT, tag);
    }

    public static final int REQUEST_FROM_FRAGMENT = 1;

    public static boolean startActivityForResultLogged(Object owner, Intent intent, int requestCode, String tag) {
        try {
            LogUtils.debug("START", tag + " -> " + intent.getComponent() + " for " + requestCode);
            if (owner instanceof Fragment) {
                ((Fragment) owner).startActivityForResult(intent, requestCode);
            } else {
                ((Activity) owner).startActivityForResult(intent, requestCode);
            }
            return true;
        } catch (Exception e) {
            LogUtils.error("START", "start failed: " + tag, e);
            return false;
        }
    }

    /** Closes a dialog if it is showing; a null one or a gone window is ignored. */
    public static void dismissDialog(Dialog dialog) {
        if (dialog == null || !dialog.isShowing()) {
            return;
        }
        try {
            dialog.dismiss();
        } catch (IllegalArgumentException e) {
            LogUtils.warn("DIALOG", "dismiss after the window was gone");
        }
    }

    public static void dismissPopup(PopupWindow popup) {
        if (popup == null || !popup.isShowing()) {
            return;
        }
        try {
            popup.dismiss();
        } catch (IllegalArgumentException e) {
            LogUtils.warn("POPUP", "dismiss after the window was gone");
        }
    }

    public static void showKeyboard(Activity activity, View view) {
        if (activity == null || view == null) {
            return;
        }
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    public static void hideKeyboard(Activity activity, View view) {
        if (activity == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View target = view != null ? view : activity.getCurrentFocus();
        if (imm != null && target != null) {
            imm.hideSoftInputFromWindow(target.getWindowToken(), 0);
        }
    }

    /** The usable screen size in pixels. */
    public Point getScreenSize() {
        return app.ui.DisplayUtils.getWindowDisplaySize(this);
    }

    /**
     * Keeps the account's login and name (the password only goes to the sign-in) and the session's
     * user id and token when given; signIn starts the sign-in and the sync of the store in the
     * background.
     */
    public static void storeCredentials(boolean signIn, String login, String password, int userId, String token, String name) {
        ApplicationCustom.getAppContext().getSharedPreferences("credentials", Context.MODE_PRIVATE).edit()
                .putString("login", login).putString("name", name).apply();
        if (token != null && token.length() > 0) {
            logging.Logger.setToken(token);
        }
        if (userId > 0) {
            core.CurrentUser.setId(userId);
        }
        if (signIn) {
            new app.core.ServerSync.SyncTask(login, password).execute();
        }
    }

    /** Badge colours: the counter's fill, its alternate (blink) fill, their text and the border. */
    public static final int BADGE_COLOR = 0xFFE53935;
    public static final int BADGE_ALT_COLOR = 0xFFFFFFFF;
    public static final int BADGE_TEXT_COLOR = 0xFFFFFFFF;
    public static final int BADGE_ALT_TEXT_COLOR = 0xFFE53935;
    public static final int BADGE_BORDER_COLOR = 0xFFE53935;

    /**
     * Sizes a badge to hold text of the given size: a circle for short text, a pill for longer,
     * with a wider margin when highlighted.
     */
    public static void resizeBadge(View container, int textHeight, int textWidth, boolean highlight) {
        if (container == null) {
            return;
        }
        int pad = app.ui.ViewUtils.dpToPx(highlight ? 4 : 3, container.getContext());
        int height = textHeight + pad;
        int width = Math.max(height, textWidth + pad * 2);
        app.ui.ViewUtils.setViewSize(container, width, height);
    }

    /** Sizes a badge to the text it shows now. */
    public static void fitBadge(View container, android.widget.TextView text, boolean highlight) {
        if (container == null || text == null) {
            return;
        }
        text.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        resizeBadge(container, text.getMeasuredHeight(), text.getMeasuredWidth(), highlight);
    }

    /** Stops the animations of all the targets recorded in the owner's map and empties it. */
    public static void clearPendingTasks(java.util.HashMap<Integer, java.util.HashSet<Object>> pending, String tag) {
        if (pending == null) {
            return;
        }
        for (java.util.Map.Entry<Integer, java.util.HashSet<Object>> entry : pending.entrySet()) {
            for (Object target : entry.getValue()) {
                app.ui.AnimatorManager.updateTarget(entry.getKey(), target, false, tag, null);
            }
        }
        pending.clear();
    }

    /** Records (or drops) an animation target in the owner's map, so it can be cleared when the owner closes. */
    public static void addPendingTarget(int id, Object target, boolean add, java.util.HashMap<Integer, java.util.HashSet<Object>> pending) {
        if (pending == null || target == null) {
            return;
        }
        java.util.HashSet<Object> set = pending.get(id);
        if (add) {
            if (set == null) {
                set = new java.util.HashSet<>();
                pending.put(id, set);
            }
            set.add(target);
        } else if (set != null) {
            set.remove(target);
        }
    }

    /** Puts the swinging alarm image at its rest frame (pivot in the middle, upright) for the animation to move. */
    public static void startAlarmAnimation(android.widget.ImageView image) {
        if (image == null) {
            return;
        }
        image.setPivotX(image.getWidth() * 0.5f);
        image.setPivotY(image.getHeight() * 0.5f);
        image.setRotation(0);
        image.invalidate();
    }

    /** Gives a loading image the preloader drawable, at rest. */
    public static void setupPreloader(android.widget.ImageView image) {
        if (image == null) {
            return;
        }
        image.setImageDrawable(app.ui.ResourceUtils.getDrawable("@drawable;vmg_preloader"));
        stopLoadingAnimation(image);
    }

    /** Stops a loading image's turning and puts it upright. */
    public static void stopLoadingAnimation(android.widget.ImageView image) {
        if (image != null) {
            image.clearAnimation();
            image.setRotation(0);
        }
    }

    /** Runs the work after the activity's window has been laid out, if the activity still lives. */
    public static void runWhenReady(final Activity activity, final Runnable runnable) {
        if (!isAlive(activity) || runnable == null) {
            return;
        }
        activity.getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                if (isAlive(activity)) {
                    runnable.run();
                }
            }
        });
    }

    // --- The action bar: a title (defaultActionBarView) or a screen's own views
    // (customActionBarContainer) inside actionBarView, shown as the support action bar's custom view.

    public android.widget.LinearLayout actionBarView;
    public android.widget.TextView defaultActionBarView;
    public android.widget.LinearLayout customActionBarContainer;
    private String actionBarTitle = "";

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        setupActionBar();
    }

    /** Builds the bar's views once and fills them. */
    public void setupActionBar() {
        androidx.appcompat.app.ActionBar bar = getSupportActionBar();
        if (bar != null && actionBarView == null) {
            actionBarView = new android.widget.LinearLayout(this);
            actionBarView.setGravity(android.view.Gravity.CENTER_VERTICAL);
            defaultActionBarView = new android.widget.TextView(this);
            defaultActionBarView.setSingleLine(true);
            defaultActionBarView.setTextColor(0xFFFFFFFF);
            defaultActionBarView.setTextSize(18);
            customActionBarContainer = new android.widget.LinearLayout(this);
            customActionBarContainer.setVisibility(View.GONE);
            actionBarView.addView(defaultActionBarView);
            actionBarView.addView(customActionBarContainer, new android.widget.LinearLayout.LayoutParams(
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT));
            bar.setDisplayShowTitleEnabled(false);
            bar.setDisplayShowCustomEnabled(true);
            bar.setCustomView(actionBarView, new androidx.appcompat.app.ActionBar.LayoutParams(
                    android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT));
        }
        updateTitle();
        updateActionBar();
        invalidateActionBarForActivity();
    }

    /** Shows the plain title bar again with the title set last. */
    public void updateActionBar() {
        setCustomActionBarShown(false);
        refreshActionBar();
    }

    /** Sets the screen's title; screens override it and call setActionBarTitle. */
    public void updateTitle() {
        setActionBarTitle(getPageTitle());
        refreshActionBar();
    }

    public String getPageTitle() {
        return getTitle() == null ? "" : getTitle().toString();
    }

    public void setActionBarTitle(String title) {
        actionBarTitle = title == null ? "" : title;
    }

    /** Puts the title set last into the bar ("<~>" breaks its lines, as StringUtils.wrapText joins them). */
    public void refreshActionBar() {
        if (defaultActionBarView != null) {
            defaultActionBarView.setText(actionBarTitle.replace("<~>", "\n"));
        }
        setTitle(actionBarTitle.replace("<~>", " "));
    }

    public boolean isActionBarHidden() {
        androidx.appcompat.app.ActionBar bar = getSupportActionBar();
        return bar == null || !bar.isShowing() || actionBarView == null;
    }

    /** Shows the screen's own bar views (true) or the plain title (false). */
    public void setCustomActionBarShown(boolean shown) {
        if (customActionBarContainer != null) {
            customActionBarContainer.setVisibility(shown ? View.VISIBLE : View.GONE);
            defaultActionBarView.setVisibility(shown ? View.GONE : View.VISIBLE);
        }
    }

    /** After a screen changed its bar: the options menu may depend on it. */
    public void onActionBarUpdated() {
        invalidateOptionsMenu();
    }

    /** The bar's back action; screens with pages go one page back instead. */
    public void goToPreviousPage() {
        onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        return processOptionClick(item.getItemId()) || handleAction(item.getItemId()) || super.onOptionsItemSelected(item);
    }

    /** An options-menu or bar action by id; true when handled. */
    public boolean handleAction(int id) {
        if (id == android.R.id.home) {
            goToPreviousPage();
            return true;
        }
        return false;
    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        refreshLayout();
    }

    /** Lays the screen out again (after a rotation or a size change). */
    public void refreshLayout() {
        getWindow().getDecorView().requestLayout();
    }

    // --- State: the parameters a screen starts with, and what it keeps when it is recreated.

    /** The saved state when the screen is recreated, else its intent's extras (null if none). */
    public Bundle getStartBundle(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            return savedInstanceState;
        }
        return getIntent() != null ? getIntent().getExtras() : null;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        saveState(outState);
    }

    /** Screens write what they need to be recreated. */
    public void saveState(Bundle outState) {
        if (outState != null) {
            outState.putString("screen_tag", getTag());
        }
    }

    /** A line about the screen's state for logs and error reports. */
    public String getDebugInfo() {
        return getTag();
    }

    /** The screen's progress indicator, when it has one (shown while a search overlay loads). */
    public View loadingView;

    /** The height of a tab row (tab bars, the search box over them). */
    public int getTabHeight() {
        return app.ui.ViewUtils.dpToPx(48, this);
    }

    /** Asks for a name and creates a marks folder with it. */
    public void createMarksFolder() {
        final android.widget.EditText name = new android.widget.EditText(this);
        name.setSingleLine(true);
        new androidx.appcompat.app.AlertDialog.Builder(this).setTitle("Новая папка пометок").setView(name)
                .setPositiveButton("Создать", new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(android.content.DialogInterface dialog, int which) {
                        String title = name.getText().toString().trim();
                        if (title.length() > 0) {
                            app.store.MarksStore.getFolders().add(title);
                            MessageActions.send(67, 0, 0, null);
                        }
                    }
                }).setNegativeButton("Отмена", null).show();
    }

    /** The back-stack name of a page switch: its title, marked when the switch was forced. */
    public static String buildBreadCrumbTitle(String title, boolean forced) {
        return forced ? title + ":forced" : title;
    }

    // --- Hooks of the screens that show an element's pages (OneElementActivity, OtherUserActivity).

    /** A popup or bottom panel the screen shows over its pages, when it has one. */
    public View popupView;

    /** Closes the screen's popup or bottom panel. */
    public void closePopup() {
        if (popupView != null) {
            popupView.setVisibility(View.GONE);
        }
    }

    /** Shows or hides the screen's bar and controls. */
    public void showControls(boolean show) {
        androidx.appcompat.app.ActionBar bar = getSupportActionBar();
        if (bar != null) {
            if (show) {
                bar.show();
            } else {
                bar.hide();
            }
        }
    }

    /** The back icon of the bar. */
    public void onBackIconClick() {
        goToPreviousPage();
    }

    /** The current page's own action (the bar's action button); true when a page took it. */
    public boolean handleFragmentAction() {
        return false;
    }

    /** The pages are laid out again. */
    public void refreshPager() {
        refreshLayout();
    }

    /** The marks shown are read again. */
    public void refreshMarks() {
        refreshLayout();
    }

    /** Whether the other user is typing (screens with a chat show it). */
    public void setTyping(boolean typing) {
        LogUtils.debug("TYPING", getTag() + " " + typing);
    }

    /** A link to what the screen shows (its key, for screens with no element). */
    public String getCurrentObjectLink() {
        return getTag();
    }

    /** The global search page this screen continues in (0 elements, 1 messages, 2 channels, 3 marks). */
    public int getGlobalSearchType() {
        return getDisplayMode();
    }

    /** What the screen shows, numbered as the global search pages (3 marks); 0 by default. */
    public int getDisplayMode() {
        return 0;
    }

    /** The element the screen shows, null for none. */
    public model.ElementCodec getCurrentElement() {
        return null;
    }

    /** The element the screen's actions apply to, null for none. */
    public model.ElementCodec getTargetElement() {
        return getCurrentElement();
    }

    /**
     * The images the screen holds for an element key ("<img_url_N>..</img_url_N>..<img_count>N</img_count>",
     * as the link of one of them names it: ImageKeys), null when it holds none.
     */
    public String getImageUrls(logging.Logger.ElementKey elementKey) {
        return null;
    }

    /** A caption for an element or message key shown on the screen; the element's title by default. */
    public String getElementCaption(logging.Logger.ElementKey key) {
        return key == null ? null : app.elements.ElementFactory.create(key.second, key.first).getTitle();
    }

    /** Notifications not read yet (the badge of the screen's bar). */
    public int getBadgeCount() {
        return getNotificationsCount();
    }

    /** Unread chat messages, all users together. */
    public int getUnreadMessagesCount() {
        return sumOf(app.model.Contact.unreadMessages);
    }

    /** Chats with unread messages. */
    public int getUnreadChatsCount() {
        int n = 0;
        synchronized (app.model.Contact.unreadMessages) {
            for (Integer count : app.model.Contact.unreadMessages.values()) {
                n += count != null && count > 0 ? 1 : 0;
            }
        }
        return n;
    }

    /** Feeds with unread messages. */
    public int getUnreadForumsCount() {
        int count = 0;
        synchronized (app.counters.ForumMarks.unreadCounts) {
            for (Integer n : app.counters.ForumMarks.unreadCounts.values()) {
                count += n != null && n > 0 ? 1 : 0;
            }
        }
        return count;
    }

    // A notification about what the screen already shows may be held back; by default all pass.
    public boolean shouldNotifyMessages(int elementId, int type) { return !isFinishing(); }
    public boolean shouldNotifyInfo(int elementId, int type) { return !isFinishing(); }
    public boolean shouldNotifyMarks(int elementId, int type, int option) { return !isFinishing(); }
    public boolean shouldNotifyForum(int elementId) { return !isFinishing(); }
    public boolean isMessageNotificationAllowed(int userId) { return !isFinishing(); }
    public boolean isInfoNotificationAllowed(int userId, int kind) { return !isFinishing(); }
    public boolean isMarkNotificationAllowed(int userId, int kind, int favType) { return !isFinishing(); }
    public boolean isForumNotificationAllowed(int userId, int kind) { return !isFinishing(); }

    // --- Element pages.

    /** Opens the page of an element: a user's (type 2) or another element's. */
    public static boolean openElement(BaseActivity activity, int id, int type) {
        if (activity == null || id <= 0) {
            return false;
        }
        Intent intent = new Intent(activity, type == model.ElementCodec.TYPE_USER ? OtherUserActivity.class : OneElementActivity.class);
        intent.putExtra("bundle_param_element", model.ElementCodec.encode(type, id));
        return startActivitySafely(activity, intent, "ba:open_element " + type + ":" + id);
    }

    /** Opens an element chosen on this screen; source tells where it was chosen (for the log). */
    public void openElement(model.ElementCodec element, int source) {
        if (element != null) {
            LogUtils.debug("OPEN", getTag() + " element " + element.getKey() + " from " + source);
            openElement(this, element.getId(), element.getType());
        }
    }

    /** The key the screen is known by (in its settings and logs); screens override it. */
    public String getScreenKey() {
        return getTag();
    }

    // --- Web pages, sign-up and communities: steps in the log, the screen's own bar views
    // and its options menu.

    /** Writes a step of the user's way through a screen to the log. */
    public static void logStep(String step) {
        LogUtils.info("STEP", step);
    }

    /** Before a loading popup covers the screen: the keyboard goes away. */
    public static void prepareLoading(Activity activity) {
        hideKeyboard(activity, null);
    }

    /** The height of all a list's rows and dividers as its adapter gives them now. */
    public static int getListContentHeight(android.widget.ListView listView) {
        android.widget.ListAdapter adapter = listView == null ? null : listView.getAdapter();
        if (adapter == null) {
            return 0;
        }
        int width = View.MeasureSpec.makeMeasureSpec(Math.max(listView.getWidth(), 0),
                listView.getWidth() > 0 ? View.MeasureSpec.AT_MOST : View.MeasureSpec.UNSPECIFIED);
        int height = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, listView);
            row.measure(width, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            height += row.getMeasuredHeight();
        }
        return height + listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1);
    }

    /** An intent for the page of a community or another element (type:id), as OneElementActivity reads it. */
    public static Intent createCommunityIntent(Context context, int id, int type, boolean fromPush, String tab) {
        if (context == null || id <= 0) {
            return null;
        }
        Intent intent = new Intent(context, OneElementActivity.class);
        intent.putExtra("bundle_param_element", model.ElementCodec.encode(type, id));
        intent.putExtra("bundle_param_from_push", fromPush);
        if (tab != null && tab.length() > 0) {
            intent.putExtra("user_activity", tab);
        }
        return intent;
    }

    /** Set by screens that run the sign-up (a web page registering a user). */
    public boolean isRegisterUserActivity = false;

    private boolean actionBarPrepared = false;

    /** Whether the screen has put its own views into the bar. */
    public boolean isActionBarPrepared() {
        return actionBarPrepared;
    }

    public void setActionBarPrepared(boolean prepared) {
        actionBarPrepared = prepared;
        onActionBarUpdated();
    }

    /** True when there are no bar views of the app's own to fill (the system bar or none is shown). */
    public boolean usesDefaultActionBar() {
        return actionBarView == null;
    }

    /**
     * Screens put their own views into the bar here (called once the bar's views exist); the base
     * gives a screen opened from another one the back icon it names.
     */
    public void invalidateActionBarForActivity() {
        androidx.appcompat.app.ActionBar bar = getSupportActionBar();
        if (bar != null && !isTaskRoot()) {
            android.graphics.drawable.Drawable back = app.ui.ResourceUtils.getDrawable(getBackIconName());
            if (back != null) {
                bar.setHomeAsUpIndicator(back);
            }
            bar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /** The back icon of the bar, as "@drawable;name". */
    public String getBackIconName() {
        return "@drawable;vmg_ic_arrow_back";
    }

    /** The key of what the screen shows (a screen for one element names the element). */
    public String getActivityKey() {
        return getClass().getName();
    }

    /** Whether the screen may sign a new user up. */
    public boolean isRegistrationAllowed() {
        return isRegisterUserActivity;
    }

    /** Sends the screen's state as a log report; screens with their own log send that instead. */
    public boolean ownSendLog() {
        app.ui.ErrorReporter.sendReport(this, getDebugInfo(), "журнала", false, null, null);
        return true;
    }

    /** An entry of the options menu: its id and how it is drawn (the checks, the icon, its sub-options). */
    public static class OptionItem {
        public final int id;
        public final boolean checkable;
        public final boolean separatedBefore;
        public final boolean separatedAfter;
        public final String iconName;
        public final java.util.ArrayList<?> children;
        public final boolean checked;
        public final boolean bold;
        public final boolean hasChildren;
        public final boolean enabled;

        public OptionItem(int id, boolean checkable, boolean separatedBefore, boolean separatedAfter, String iconName,
                          java.util.ArrayList<?> children, boolean checked, boolean bold, boolean hasChildren, boolean enabled) {
            this.id = id;
            this.checkable = checkable;
            this.separatedBefore = separatedBefore;
            this.separatedAfter = separatedAfter;
            this.iconName = iconName;
            this.children = children;
            this.checked = checked;
            this.bold = bold;
            this.hasChildren = hasChildren;
            this.enabled = enabled;
        }
    }

    public OptionItem createOptionItem(int id, boolean checkable, boolean separatedBefore, boolean separatedAfter, String iconName,
                                       java.util.ArrayList<?> children, boolean checked, boolean bold, boolean hasChildren, boolean enabled) {
        return new OptionItem(id, checkable, separatedBefore, separatedAfter, iconName, children, checked, bold, hasChildren, enabled);
    }

    /** An option item that is enabled. */
    public OptionItem createOptionItem(int id, boolean checkable, boolean separatedBefore, boolean separatedAfter, String iconName,
                                       java.util.ArrayList<?> children, boolean checked, boolean bold, boolean hasChildren) {
        return new OptionItem(id, checkable, separatedBefore, separatedAfter, iconName, children, checked, bold, hasChildren, true);
    }

    /** The screen's option ids, in menu order. */
    public void addOptionIds(java.util.ArrayList<Integer> ids) {
    }

    /** How an option is drawn; null for a plain entry. */
    public OptionItem getOptionItem(int id) {
        return null;
    }

    public boolean isOptionVisible(int id) {
        return false;
    }

    public String getOptionCaptionById(int id) {
        return null;
    }

    /** An option chosen; true when the screen handled it. */
    public boolean processOptionClick(int id) {
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        java.util.ArrayList<Integer> ids = new java.util.ArrayList<>();
        addOptionIds(ids);
        int order = 0;
        for (int id : ids) {
            String caption = getOptionCaptionById(id);
            if (!isOptionVisible(id) || caption == null) {
                continue;
            }
            OptionItem item = getOptionItem(id);
            if (item != null && item.children != null) {
                // An entry with sub-entries (a page's tabs) opens them as its sub-menu.
                android.view.SubMenu sub = menu.addSubMenu(0, id, order++, caption);
                for (Object child : item.children) {
                    int childId = ((OptionItem) child).id;
                    if (isOptionVisible(childId) && getOptionCaptionById(childId) != null) {
                        sub.add(0, childId, sub.size(), getOptionCaptionById(childId));
                    }
                }
                continue;
            }
            android.view.MenuItem entry = menu.add(0, id, order++, caption);
            if (item != null) {
                entry.setEnabled(item.enabled);
                entry.setCheckable(item.checkable && item.checked);
                entry.setChecked(item.checked);
            }
        }
        return super.onCreateOptionsMenu(menu) || order > 0;
    }

    // --- A user's or an element's page opened on one of its tabs (contacts tab, blacklist).

    /**
     * Opens the page of the element (a user's: OtherUserActivity, else OneElementActivity) on the
     * tab with the title given (none: the page's first tab), with the extra values given.
     */
    public static boolean openElementTab(Activity activity, model.ElementCodec element, int tabTitle, Bundle extras) {
        if (activity == null || element == null || element.getId() <= 0) {
            return false;
        }
        boolean user = element.getType() == model.ElementCodec.TYPE_USER;
        Intent intent = new Intent(activity, user ? OtherUserActivity.class : OneElementActivity.class);
        intent.putExtra("bundle_param_element", model.ElementCodec.encode(element.getType(), element.getId()));
        if (tabTitle != 0) {
            intent.putExtra(user ? "user_activity" : "one_element_start_fragment", activity.getString(tabTitle));
        }
        if (extras != null) {
            intent.putExtras(extras);
        }
        return startActivitySafely(activity, intent, "ba:open_tab " + element.getKey() + " " + intent.getExtras());
    }

    public static boolean showUserInfo(Activity activity, model.ElementCodec user) {
        return openElementTab(activity, user, R.string.action_other_user_info, null);
    }

    /** The messages with the user. */
    public static boolean openMessages(Activity activity, int userId) {
        return openElementTab(activity, app.elements.ElementFactory.create(userId, model.ElementCodec.TYPE_USER),
                R.string.action_messages_with_user, null);
    }

    public static boolean showUserForum(Activity activity, model.ElementCodec user) {
        return openElementTab(activity, user, R.string.action_forum_with_user, null);
    }

    /** The user's marks; withReminder opens the first reminder among them. */
    public static boolean showUserMarks(Activity activity, model.ElementCodec user, boolean withReminder) {
        Bundle extras = new Bundle();
        extras.putString("marks_try_open_reminder", String.valueOf(withReminder));
        return openElementTab(activity, user, R.string.action_marks_with_user, extras);
    }

    /** The information tab of an element (a user's or another's page). */
    public static boolean showElementInfo(Activity activity, model.ElementCodec element) {
        return openElementTab(activity, element, element != null && element.getType() == model.ElementCodec.TYPE_USER
                ? R.string.action_other_user_info : R.string.action_element_info, null);
    }

    /** The element's channel (feed). */
    public static boolean openElementChannel(Activity activity, model.ElementCodec element) {
        return openElementTab(activity, element, element != null && element.getType() == model.ElementCodec.TYPE_USER
                ? R.string.action_forum_with_user : R.string.action_element_forums, null);
    }

    /** The element's marks; withReminder opens the first reminder among them. */
    public static boolean openElementMarks(Activity activity, model.ElementCodec element, boolean withReminder) {
        Bundle extras = new Bundle();
        extras.putString("marks_try_open_reminder", String.valueOf(withReminder));
        return openElementTab(activity, element, element != null && element.getType() == model.ElementCodec.TYPE_USER
                ? R.string.action_marks_with_user : R.string.action_element_marks, extras);
    }

    /**
     * The element's files; mode picks the folders of a user's files (1 the element's, 2 shared
     * with the user, 3 the user's, 7 one's own); startUrl and element (may be null) pick a folder.
     */
    public static boolean openElementFiles(Activity activity, model.ElementCodec element, int mode, String startUrl,
                                           model.ElementCodec filesElement) {
        Bundle extras = new Bundle();
        extras.putInt("WEBDAV_USER_PUBLIC_FILES_USER_FOLDERS_MODE", mode);
        if (startUrl != null) {
            extras.putString("WEBDAV_USER_PUBLIC_FILES_START_URL", startUrl);
        }
        if (filesElement != null) {
            extras.putString("WEBDAV_USER_PUBLIC_FILES_ELEMENT_INFO", filesElement.getKey());
        }
        return openElementTab(activity, element, element != null && element.getType() == model.ElementCodec.TYPE_USER
                ? R.string.action_public_files_with_user : R.string.action_element_public_files, extras);
    }

    /** Important notifications not read yet (the strip on the contacts tab). */
    public static int getImportantNotificationsCount() {
        android.database.Cursor c = app.db.DatabaseHelper.query(app.db.ElementRepository.Notifications.important());
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }

    /** The screen's list scrolled away from its top (true) or back to it; screens with a strip to hide override it. */
    public void onScrolledChanged(boolean scrolled) {
        LogUtils.debug("SCROLL", getTag() + " scrolled=" + scrolled);
    }

    // ---- public files (WebDAV) ----

    /**
     * Whether the public files of an element can be opened: WebDAV is on, and a user's files are
     * enabled, or the element is the organization or has the files flag.
     */
    public static boolean canOpenFiles(int id, int type) {
        if (!app.ui.WebdavSupport.isWebdavSupported()) {
            return false;
        }
        if (type == 2) {
            return app.ui.ResourceStrings.isFilesEnabled();
        }
        if (app.model.ElementKinds.isOrganization(type, id)) {
            return true;
        }
        model.ElementCodec element = app.elements.ElementFactory.create(id, type);
        return element != null && element.getBoolean(app.model.ElementKinds.getFilesKey(), false);
    }

    /** What the screen's background tasks report to: the screen itself. */
    public Object getTaskOwner() {
        return this;
    }
    // --- Services (the services tab and the channels' menus).

    /** What a list item does when tapped instead of opening its page. */
    public interface ItemAction {
        void run(BaseActivity activity);
    }

    /**
     * Opens a service (application) at its start URL in the app's web view (WebAppUrlActivity); a
     * path starting with "/" is taken on the app's server. False when the service has no URL.
     */
    public static boolean openApplication(model.ElementCodec service, BaseActivity activity) {
        if (service == null || activity == null) {
            return false;
        }
        String url = service.getString("EL_START_URL", "");
        if (url.length() == 0) {
            android.widget.Toast.makeText(activity, String.format("Не задана стартовая ссылка для сервиса (%d:%d)",
                    service.getType(), service.getId()), android.widget.Toast.LENGTH_LONG).show();
            return false;
        }
        return openWebApp(activity, service.getTitle(), url.startsWith("/") ? app.ui.Settings.urlFor(url) : url,
                service.getString("EL_OWN_URLS", ""), service, "ba:open_application " + service.getKey());
    }

    /** The server's editor page of a service, in the app's web view. */
    public static boolean openServiceEditor(BaseActivity activity, int id, int type) {
        if (activity == null || id < 0 || type < 0) {
            return false;
        }
        String url = app.ui.Settings.urlFor("/web/service/edit?type=" + type + "&id=" + id);
        return openWebApp(activity, "Редактирование сервиса", url, "", app.elements.ElementFactory.create(id, type),
                "ba:service_editor " + type + ":" + id);
    }

    /** The page of the element (a service) in the app's web view, with its name and avatar, which the screen sets on it. */
    static boolean openWebApp(Activity activity, String title, String url, String ownUrls, model.ElementCodec element, String tag) {
        Intent intent = new Intent(activity, WebAppUrlActivity.class);
        intent.putExtra("web_app_title_param", title == null ? "" : title);
        intent.putExtra("web_app_start_url_param", url);
        intent.putExtra("web_app_own_urls_param", ownUrls == null ? "" : ownUrls);
        intent.putExtra("web_app_element_ids_param", model.ElementCodec.encode(element.getType(), element.getId()));
        intent.putExtra("web_app_element_name_param", element.getTitle());
        intent.putExtra("web_app_element_avatar_url_param", element.getImageKey());
        return startActivitySafely(activity, intent, tag);
    }

    /** Closes the screen; screens that keep more state override it. */
    public void finishActivity() {
        finish();
    }

    /** A state change of the given kind reached the screen: its title and bar are set again. */
    public void applyState(int type) {
        updateTitle();
        updateActionBar();
    }
    // --- Events and loading: a screen takes the bus's events while it is in front.

    @Override
    protected void onResume() {
        super.onResume();
        setAcceptEvents(true);
    }

    @Override
    protected void onPause() {
        setAcceptEvents(false);
        super.onPause();
    }

    /** Whether the screen reacts to events now; screens with controllers pass it on. */
    public void setAcceptEvents(boolean acceptEvents) {
    }

    /** A long piece of work of the screen started (true) or ended; screens show their preloader. */
    public void setLoadingState(boolean loading) {
        if (loading) {
            prepareLoading(this);
        }
        setSearchOpen(loading);
    }

    /** The screen's search opened (true) or closed, told with setLoadingState's work: screens with a search show their progress. */
    public void setSearchOpen(boolean searchExpanded) {
    }

    /** Whether an element is known here and neither deleted nor hidden. */
    public static boolean isElementAvailable(int id, int type) {
        model.ElementCodec element = app.elements.ElementFactory.create(id, type);
        return element != null && !element.isDeleted() && !element.isHidden();
    }

    /** A dialog of the screen closed: the keyboard it may have opened goes too. */
    public void onDialogDismissed() {
        hideKeyboard(this, getCurrentFocus());
    }

    // --- Counters of the badges AnimatorManager blinks (action bar icons, main tabs); screens that
    // show one element override them to leave that element out.

    private static int sumOf(java.util.Map<?, Integer> counts) {
        int sum = 0;
        synchronized (counts) {
            for (Integer n : counts.values()) {
                sum += n == null ? 0 : n;
            }
        }
        return sum;
    }

    /** The badges' unread chat messages: getUnreadMessagesCount (a user page leaves out its open chat). */
    public int getNewMessagesCount() {
        return getUnreadMessagesCount();
    }

    /** The badges' conversations with unread messages (the messages history tab): getUnreadChatsCount. */
    public int getHistoryMessagesCount() {
        return getUnreadChatsCount();
    }

    /** Contacts in the list with unread messages (the contacts tab). */
    public static int getContactsCount() {
        int n = 0;
        synchronized (app.model.Contact.unreadMessages) {
            for (java.util.Map.Entry<app.model.Contact, Integer> e : app.model.Contact.unreadMessages.entrySet()) {
                n += e.getValue() != null && e.getValue() > 0 && app.model.Contact.isInContacts(e.getKey().getId()) ? 1 : 0;
            }
        }
        return n;
    }

    /** Unread feed messages of the channels. */
    public int getNewForumMessagesCount() {
        return sumOf(app.counters.ForumMarks.unreadCounts);
    }

    /** Unread answers to the user's own feed messages. */
    public int getForumAnswersCount() {
        return app.db.ElementRepository.intOf("SELECT TOTAL(answers) FROM forum_state WHERE answers > ?", "0");
    }

    /** Notifications not read yet. */
    public int getNotificationsCount() {
        return app.db.ElementRepository.intOf("SELECT COUNT(*) FROM notifications WHERE read = ?", "0");
    }

    private final java.util.HashMap<Integer, java.util.HashSet<Object>> animationTargets = new java.util.HashMap<>();
    private boolean animationTargetsObserved = false;

    /** An animation target of this screen was added or removed; the ones left go when the screen is destroyed. */
    public void onAnimationTargetChanged(int id, Object target, boolean add) {
        if (!animationTargetsObserved && add) {
            animationTargetsObserved = true;
            getLifecycle().addObserver(new androidx.lifecycle.LifecycleEventObserver() {
                @Override
                public void onStateChanged(androidx.lifecycle.LifecycleOwner owner, androidx.lifecycle.Lifecycle.Event event) {
                    if (event == androidx.lifecycle.Lifecycle.Event.ON_DESTROY) {
                        for (java.util.Map.Entry<Integer, java.util.HashSet<Object>> e : animationTargets.entrySet()) {
                            app.ui.AnimatorManager.removeTargets(e.getKey(), new java.util.ArrayList<Object>(e.getValue()), getTag());
                        }
                        animationTargets.clear();
                    }
                }
            });
        }
        addPendingTarget(id, target, add, animationTargets);
    }
}
