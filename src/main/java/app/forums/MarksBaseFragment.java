/*
 * Base fragment that ties screen code to the host activity's lifecycle services. Between onStart
 * and onStop it keeps registered queries and pending listeners attached to QueryRegistry. Between
 * resume and pause it keeps a global layout listener watching for the soft keyboard and keeps
 * posted runnables live, and it unregisters message targets on pause. It holds the root view
 * weakly so subclasses can reuse it across onCreateView, and it routes token messages with what 20
 * to onTokenChanged. Subclasses fill hooks such as saveState, restoreState, restoreSavedState and
 * the keyboard callbacks; the calls that use them come from the lifecycle methods here.
 */
package app.forums;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import model.ElementCodec;
import logging.Logger;
import app.ui.DisplayUtils;
import app.ui.LogUtils;
import app.ui.MessageActions;
import ui.QueryRegistry;
import ui.ScreenTracker;
import ui.SharedState;
import app.ui.ViewUtils;

import ru.talvovan.app_288000054410.ApplicationCustom;
import ru.talvovan.app_288000054410.BaseActivity;
import ru.talvovan.app_288000054410.NotificationResponseActivity;

public class MarksBaseFragment extends Fragment implements Handler.Callback {
    /**
     * When true, pause and stop do not report the fragment as hidden to the activity.
     */
    protected boolean keepVisible = false;
    /**
     * Last keyboard state seen by the layout listener; pause and stop clear it because the
     * listener is removed at that point.
     */
    public boolean keyboardVisible = false;
    private View rootView = null;
    public boolean resumed = false;
    public boolean shouldShowNotifications = true;
    public boolean notificationsAllowed = true;
    /**
     * Filled by registerQuery, attached on each start and detached on each stop; this class never
     * empties it, so a query stays registered for the fragment's lifetime.
     */
    private Set<QueryRegistry.Query> queries;
    /**
     * Iterated alongside queries, attached in onStart and detached in onStop.
     */
    private Set<QueryRegistry.PendingListener> pendingListeners;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener = null;
    /**
     * Each pair holds a timeout and a runnable, posted on resume and removed on pause through
     * toggleRunnables.
     */
    private ArrayList<Pair<Integer, Runnable>> pendingRunnables = null;
    /**
     * Maps a message code to its targets. On pause the map is handed to
     * BaseActivity.removeMessageTargets and dropped, so targets must be added again after each
     * resume.
     */
    private HashMap<Integer, HashSet<Object>> messageTargets = null;
    /**
     * Weak, so the cached view does not keep a discarded layout alive; getCachedView returns null
     * once it is collected.
     */
    private WeakReference<View> viewRef = null;
    private StringCallback stringCallback = null;
    private VoidCallback voidCallback = null;
    private boolean stopped = false;
    /**
     * Set by onPause and cleared by onStop, so onStop hides the keyboard only when no pause
     * already did.
     */
    private boolean wasPaused = false;
    /**
     * One-shot state from setSavedState, passed to restoreSavedState on the next resume and then
     * cleared.
     */
    private Bundle savedState = null;
    /**
     * Result of restoreState for the instance state given to onCreate; false when there was none.
     */
    private boolean stateLoaded = false;

    private void clearSavedState() {
        savedState = null;
    }

    /**
     * Fragments of this class are named by getDescription, others by toString.
     */
    public static String getFragmentName(Fragment fragment) {
        if (fragment == null) {
            return "fragment_is_null";
        }
        if (fragment instanceof MarksBaseFragment) {
            MarksBaseFragment bf = (MarksBaseFragment) fragment;
            return bf.getDescription();
        }
        return fragment.toString();
    }

    public void onKeyboardShown(int height) {
    }

    public void onKeyboardHidden(int height) {
    }

    /**
     * The listener is created once and reused so that removal refers to the same instance that was
     * added. Without a root view nothing is registered or removed.
     */
    private void updateLayoutListener(boolean active) {
        if (layoutListener == null) {
            layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    int thresholdHeight;
                    boolean state;

                    if (rootView == null) {
                        return;
                    }

                    // A height difference above 200dp is taken as an open soft keyboard
                    int heightDiff = rootView.getRootView().getHeight() - rootView.getHeight();
                    thresholdHeight = ViewUtils.dpToPx(200.0F, ApplicationCustom.getAppContext());
                    if (heightDiff > thresholdHeight) {
                        state = true;

                        // The callbacks fire only on a change of state: repeated layouts with the
                        // keyboard open do not call onKeyboardShown again.
                        if (keyboardVisible) {
                            return;
                        }
                        onKeyboardShown(heightDiff);
                    } else {
                        state = false;

                        if (!keyboardVisible) {
                            return;
                        }
                        onKeyboardHidden(heightDiff);
                    }
                    keyboardVisible = state;
                }
            };
        }

        if (rootView == null) {
            return;
        }

        if (layoutListener == null) {
            return;
        }

        if (active) {
            ViewTreeObserver vto = rootView.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(layoutListener);
        } else {
            ViewTreeObserver vto = rootView.getViewTreeObserver();

            // On API 16 and later the current removal method is used; older versions only have the
            // deprecated one.
            if (Logger.isSdkAtLeast(Build.VERSION_CODES.JELLY_BEAN)) {
                vto.removeOnGlobalLayoutListener(layoutListener);
            } else {
                //noinspection deprecation
                vto.removeGlobalOnLayoutListener(layoutListener);
            }
        }
    }

    @Override
    public void onPause() {
        // Pause undoes resume: runnables are removed, message targets unregistered, the keyboard
        // hidden, the token reported as lost and the layout listener detached before the framework
        // pause.
        stopped = true;

        LogUtils.logEvent("EVENT", "onPause:" + this);

        resumed = false;
        if (!keepVisible) {
            setFragmentVisible(false);
        }
        toggleRunnables(false);
        BaseActivity.removeMessageTargets(messageTargets, "bf.onpause");
        messageTargets = null;

        hideKeyboard();
        // Tells the following onStop that the keyboard has already been hidden.
        wasPaused = true;
        ScreenTracker.trackScreenPaused(getInstanceTag());
        onTokenChanged(false);
        keyboardVisible = false;
        updateLayoutListener(false);

        super.onPause();
    }

    @Override
    public void onResume() {
        stopped = false;
        LogUtils.logEvent("EVENT", "onResume:" + this);

        super.onResume();
        Logger.flush();
        // Any state given through setSavedState is applied once here and then cleared, so a later
        // resume does not apply it again.
        restoreSavedState(savedState);
        clearSavedState();

        if (shouldShowNotifications) {
            NotificationResponseActivity.notifyScreenActive(getScreenName(), notificationsAllowed);
        }
        resumed = true;

        SharedState.reset();

        setFragmentVisible(true);
        toggleRunnables(true);
        updateLayoutListener(true);
    }

    public void onLoadComplete() {

    }

    /**
     * Falls back to (0, 0) if reading the display size throws, so callers must handle a zero size.
     */
    public Point getScreenSize() {
        Point out = new Point(0, 0);

        try {
            out = DisplayUtils.getWindowDisplaySize(getActivity());
        } catch (Exception ex) {
            LogUtils.logException(ex);
        }

        return out;
    }

    @Override
    public void onStart() {
        stopped = false;

        LogUtils.logEvent("EVENT", "onStart:" + this);

        super.onStart();

        if (shouldShowNotifications) {
            NotificationResponseActivity.notifyScreenActive(getScreenName(), notificationsAllowed);
        }

        SharedState.reset();

        // Re-attaches every registered query on each start, matching the detach done in onStop;
        // null entries are skipped.
        if (queries != null) {
            for (QueryRegistry.Query query : queries) {
                if (query != null) {
                    QueryRegistry.attachQuery(query.codec, query.key);
                }
            }
        }

        if (pendingListeners != null) {
            for (QueryRegistry.PendingListener listener : pendingListeners) {
                if (listener != null) {
                    QueryRegistry.attachListener(listener.getCodec(), listener.key, listener.extra);
                }
            }
        }
        setFragmentVisible(true);
    }

    /**
     * Detaches what onStart attached. Hides the keyboard only when no onPause preceded this stop,
     * and resets wasPaused for the next cycle.
     */
    @Override
    public void onStop() {
        stopped = true;
        LogUtils.logEvent("EVENT", "onStop:" + this);
        if (!keepVisible) {
            setFragmentVisible(false);
        }

        if (queries != null) {
            for (QueryRegistry.Query query : queries) {
                if (query != null) {
                    QueryRegistry.detachQuery(query.codec, query.key, -1);
                }
            }
        }

        if (pendingListeners != null) {
            for (QueryRegistry.PendingListener listener : pendingListeners) {
                if (listener != null) {
                    QueryRegistry.detachListener(listener.getCodec(), listener.key, listener.extra);
                }
            }
        }

        if (wasPaused) {
            wasPaused = false;
        } else {
            hideKeyboard();
        }
        keyboardVisible = false;
        updateLayoutListener(false);
        super.onStop();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The root view must be set before the listener is added, because updateLayoutListener
        // does nothing without it.
        rootView = view;
        super.onViewCreated(view, savedInstanceState);

        updateLayoutListener(true);
    }

    protected void registerQuery(ElementCodec codec, int type) {
        // The set is created on first use; each call adds a new Query object.
        if (queries == null) {
            queries = new HashSet<QueryRegistry.Query>();
        }

        QueryRegistry.Query query = new QueryRegistry.Query(codec, type, 0L, -1);
        queries.add(query);
    }

    protected void restoreSavedState(Bundle savedState) {
    }

    public String getScreenName() {
        return getClass().getSimpleName();
    }

    public String getDescription() {
        return toString();
    }

    @Override
    public void onDestroyView() {
        // Dropping the cached reference makes the next getCachedView return null, so a subclass
        // such as AllMarksFragment inflates a fresh layout.
        viewRef = null;
        rootView = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Returns null when the host is not a BaseActivity or the fragment is detached.
     */
    public Handler getUiHandler() {
        if (getActivity() instanceof BaseActivity) {
            return ((BaseActivity) getActivity()).getHandler();
        }

        return null;
    }

    public String getInstanceTag() {
        return toString();
    }

    public BaseActivity getMainActivity() {
        if (getActivity() == null) {
            return null;
        }

        if (getActivity() instanceof BaseActivity) {
            return (BaseActivity) getActivity();
        }

        return null;
    }

    /**
     * Saved state wins when present; otherwise the fragment arguments, which may themselves be
     * null.
     */
    public Bundle resolveBundle(Bundle bundle) {
        if (bundle == null) {
            return getArguments();
        }

        return bundle;
    }

    public View getCachedView() {
        if (viewRef == null) {
            return null;
        }

        return viewRef.get();
    }

    public void saveState(Bundle bundle) {

    }

    public boolean restoreState(Bundle bundle) {
        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        // A subclass's saveState that throws is logged nowhere and does not interrupt saving the
        // instance state.
        try {
            LogUtils.debug("BF", String.format("%s>save_state", toString()));
            saveState(bundle);
        } catch (Exception ignored) {

        }
    }

    public boolean isModal() {
        return false;
    }

    @Override
    public boolean handleMessage(Message msg) {
        // For code 20, obj carries a token string. A null obj reports a lost token without
        // consuming the message. A string equal to this fragment's instance tag reports success
        // when arg2 is 0 and consumes the message. Any other value falls through as unhandled.
        switch (msg.what) {
            case 20:
                if (msg.obj == null) {
                    onTokenChanged(false);
                    return false;
                }

                if (msg.obj instanceof String) {
                    String token = (String) msg.obj;
                    if (token.equals(getInstanceTag())) {
                        onTokenChanged(msg.arg2 == 0);
                        return true;
                    }
                }
                break;
        }

        return false;
    }

    public void hideKeyboard() {
        Activity activity = getActivity();

        if (activity == null) {
            return;
        }

        // The keyboard is hidden through the focused view's window token; with nothing focused,
        // nothing is hidden.
        View view = activity.getCurrentFocus();

        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public void runVoidCallback() {
        if (voidCallback != null) {
            voidCallback.run();
        }
    }

    public void notifyStringCallback(String value) {
        if (stringCallback != null) {
            stringCallback.onValue(value);
        }
    }

    public interface StringCallback {
        public void onValue(String value);
    }

    public interface VoidCallback {
        public void run();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        stateLoaded = false;

        // restoreState is asked only when the system supplied saved state; its result is kept in
        // stateLoaded.
        if (savedInstanceState != null) {
            LogUtils.debug("BF", String.format("%s>load_state", toString()));
            stateLoaded = restoreState(savedInstanceState);
        }
    }

    public void invalidateView() {
        try {
            View root = getCachedView();

            if (root == null) {
                return;
            }

            // Removing all of the parent's children detaches the cached view so it can be attached
            // again, but it also removes any sibling views in that parent. Exceptions are logged
            // and ignored.
            ViewGroup parent = (ViewGroup) root.getParent();

            if (parent != null) {
                parent.removeAllViews();
            }
        } catch (Exception e) {
            LogUtils.logException(e);
            LogUtils.warn("BFRAGM", String.format("%s invalidateTotalView e=%s", toString(), e.getMessage()));
        }
    }

    public void setFragmentVisible(boolean visible) {
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).notifyFragmentVisibility(this, visible);
        }
    }

    public void onTokenChanged(boolean success) {

    }

    public void setVoidCallback(VoidCallback callback) {
        voidCallback = callback;
    }

    public void setStringCallback(StringCallback callback) {
        stringCallback = callback;
    }

    public void setSavedState(Bundle bundle) {
        savedState = bundle;
    }

    public void setCachedView(View view) {
        viewRef = new WeakReference<View>(view);
    }

    /**
     * A null value is ignored. The map is created on first use and the set for the code is fetched
     * or created. The set is then added to or removed from under a lock on the map and stored
     * back, so a removal can leave an empty set under that code.
     */
    public void updateTarget(int what, Object value, boolean isAdd) {

        if (value == null) {
            return;
        }

        if (messageTargets == null) {
            messageTargets = new HashMap<Integer, HashSet<Object>>();
        }

        HashSet<Object> targets = messageTargets.get(what);

        if (targets == null) {
            targets = new HashSet<Object>();
        }

        if (messageTargets != null) {
            synchronized (messageTargets) {
                if (isAdd) {
                    targets.add(value);
                } else {
                    targets.remove(value);
                }

                messageTargets.put(what, targets);
            }
        }
    }

    /**
     * For each non-null pair, add posts the runnable with its timeout and removal cancels it with
     * the same timeout, so resume and pause stay symmetric. Without pending runnables nothing
     * happens.
     */
    public void toggleRunnables(boolean add) {
        if (pendingRunnables == null || pendingRunnables.size() == 0) {
            return;
        }

        Iterator<Pair<Integer, Runnable>> iterator = pendingRunnables.iterator();

        if (iterator == null) {
            return;
        }

        while (iterator.hasNext()) {
            Pair<Integer, Runnable> pair = iterator.next();

            if (pair != null) {
                int timeout = pair.first;
                Runnable runnable = pair.second;

                if (add) {
                    MessageActions.postRunnable(timeout, runnable);
                } else {
                    MessageActions.removeRunnable(timeout, runnable);
                }
            }
        }
    }

}
