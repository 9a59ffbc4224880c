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

    /** Starts an activity; a failure is logged with the caller's tag instead of thrown. */
    public static boolean startActivitySafely(Activity activity, Intent intent, String tag) {
        try {
            LogUtils.debug("START", tag + " -> " + intent.getComponent());
            activity.startActivity(intent);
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
            return BaseActivity.this.handleMessage(msg);
        }
    });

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
                keyboardVisible = height > 0 && height - frame.bottom > height / 4;
            }
        });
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
        Point size = new Point();
        getWindowManager().getDefaultDisplay().getSize(size);
        return size;
    }

    /**
     * Keeps the account's credentials (login, password, name) and the session's user id and token
     * when given; signIn starts the sign-in and the sync of the store in the background.
     */
    public static void storeCredentials(boolean signIn, String login, String password, int userId, String token, String name) {
        ApplicationCustom.getAppContext().getSharedPreferences("credentials", Context.MODE_PRIVATE).edit()
                .putString("login", login).putString("password", password).putString("name", name).apply();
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
}
