/*
 * Shows the marks screen: it inflates its layout once, keeps it in the base class's weak view
 * cache and, on first build, reads the tab name, reminder flag, view mode and two filter values,
 * then creates a MarksController and hands it every widget. From then on the controller does the
 * work: messages the base class does not consume go to it, pausing drops its pending requests,
 * resuming restores its defaults, and refresh re-syncs its spinners. saveState writes the
 * controller's current mode and filters under the same keys initViews reads, so a recreated
 * fragment starts with them.
 */
package app.forums;

import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import app.marks.MarksController;
import app.ui.BundleUtils;

import ru.talvovan.app_288000054410.ContactsMainMenuActivity;
import ru.talvovan.app_288000054410.R;

/**
 * The host activity must be a ContactsMainMenuActivity, because resume, start and view setup cast
 * getActivity() to it to report tab events. onClick is empty, so clicks are handled by the
 * controller's bound views.
 */
public class AllMarksFragment extends MarksBaseFragment implements View.OnClickListener {

    /**
     * Guards initViews so binding runs once per inflated view; onCreateView clears it before
     * binding a freshly inflated layout.
     */
    private boolean viewCreated = false;
    /**
     * Null until initViews runs; every use below checks for null first, so calls made before the
     * view is built do nothing.
     */
    private MarksController presenter;
    /**
     * Read from the bundle in initViews; before that it is null, and a bundle without the key
     * gives the empty string.
     */
    private String tabName;

    /**
     * Also returned by getScreenName, so the base class reports this key as the active screen name
     * on start and resume.
     */
    public static String getMainTabKey() {
        return "main:all_marks";
    }


    /**
     * The flag is stored as the string "true" or "false". initViews compares it with
     * String.valueOf(true), so a missing key, which reads as "", counts as false. No view mode or
     * filters are put here, so a new instance starts with mode 1 and both filters 0.
     */
    public static AllMarksFragment newInstance(String tabName, boolean isNeedToShowActiveReminders) {
        Bundle args = new Bundle();
        args.putString("tab_name", tabName);
        args.putString("NEED_TO_SHOW_ACTIVE_REMINDERS", String.valueOf(isNeedToShowActiveReminders));
        AllMarksFragment fragment = new AllMarksFragment();
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onPause() {
        // The base pause runs first and unregisters message targets and posted runnables; after
        // that the controller's outstanding requests are dropped.
        super.onPause();
        if (presenter != null) {
            presenter.resetPendingRequests();
        }
    }

    @Override
    public void onResume() {
        // The base resume runs first: it applies any one-shot saved state and reports the screen,
        // and only then is the tab event sent and the controller reset.
        super.onResume();
        ((ContactsMainMenuActivity) getActivity()).onTabEvent(tabName, "allMarksFragment_resume");
        if (presenter != null) {
            presenter.restoreDefaults();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        ((ContactsMainMenuActivity) getActivity()).onTabEvent(tabName, "allMarksFragment_start");
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void saveState(Bundle bundle) {
        // The base onSaveInstanceState calls this; without a bundle there is nowhere to write, so
        // it returns.
        if (bundle == null) {
            return;
        }

        // Any exception is swallowed, so the bundle may hold only the keys written before the
        // failure. Before initViews, only the tab name is saved.
        try {
            BundleUtils.putString(bundle, "tab_name", tabName);
            if (presenter != null) {
                BundleUtils.putInt(bundle, "MARKS_VIEW_MODE", presenter.getViewMode());
                BundleUtils.putInt(bundle, "COLOR_FILTER_VALUE", presenter.getTypeFilter());
                BundleUtils.putInt(bundle, "REMINDER_FILTER_VALUE", presenter.getStateFilter());
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public String getScreenName() {
        return getMainTabKey();
    }

    @Override
    public boolean handleMessage(Message msg) {
        // The base class consumes only message 20 whose token equals this fragment's instance tag;
        // every other message goes to the controller, or is reported as unhandled when none exists
        // yet.
        if (super.handleMessage(msg)) {
            return true;
        }

        if (presenter != null) {
            return presenter.handleMessage(msg);
        }

        return false;
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * If the weakly cached view is gone, either on first use or after onDestroyView cleared it, a
     * new layout is inflated, cached and bound. Otherwise the old view is detached from its parent
     * via invalidateView so the same instance can be returned and attached again.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root;
        if (getCachedView() == null) {
            root = inflater.inflate(R.layout.all_marks_fragment_layout, container, false);
            // Needed because viewCreated may still be true from a previous view; without the reset
            // initViews would return early and leave the new layout unbound.
            viewCreated = false;
            setCachedView(root);
            initViews(root, savedInstanceState);
        } else {
            invalidateView();
        }

        return getCachedView();
    }

    /**
     * Returns early if already run or given no view. It chooses a state source, registers a query,
     * finds every widget by id and passes them all to a new controller.
     */
    public void initViews(View v, Bundle savedInstanceState) {
        if (viewCreated) {
            return;
        }

        if (v == null) {
            return;
        }

        int viewMode;
        boolean needToShowActiveReminders;
        int typeFilterValue;
        int stateFilterValue;

        // resolveBundle prefers the saved instance state and falls back to the fragment arguments.
        // saveState does not write NEED_TO_SHOW_ACTIVE_REMINDERS, so a fragment rebuilt from saved
        // state reads "" and gets false. A fragment created by newInstance("x", true) gets true,
        // mode 1 and filters 0.
        Bundle args = resolveBundle(savedInstanceState);
        if (args != null) {
            tabName = BundleUtils.getString(args, "tab_name", "");
            String needToShowActiveRemindersString = BundleUtils.getString(args, "NEED_TO_SHOW_ACTIVE_REMINDERS", "");
            needToShowActiveReminders = needToShowActiveRemindersString.equals(String.valueOf(true));
            viewMode = BundleUtils.getInt(args, "MARKS_VIEW_MODE", 1);
            typeFilterValue = BundleUtils.getInt(args, "COLOR_FILTER_VALUE", 0);
            stateFilterValue = BundleUtils.getInt(args, "REMINDER_FILTER_VALUE", 0);
        } else {
            viewMode = 1;
            needToShowActiveReminders = false;
            typeFilterValue = 0;
            stateFilterValue = 0;
        }
        // Adds a query with a null codec and type 3 to the base set; the base onStart attaches it
        // and onStop detaches it.
        registerQuery(null, 3);

        LinearLayout allMarksAlarmsLayout = v.findViewById(R.id.allMarksAlarmsLayout);
        ImageView allMarksAlarmImage = v.findViewById(R.id.allMarksAlarmImage);
        TextView allMarksAlarmCaption = v.findViewById(R.id.allMarksAlarmCaption);
        RelativeLayout allMarksAlarmAnimationLayout = v.findViewById(R.id.allMarksAlarmAnimationLayout);
        TextView allMarksAlarmAnimationCountText = v.findViewById(R.id.allMarksAlarmAnimationCountText);

        LinearLayout allMarksFragmentSearchLayout = v.findViewById(R.id.allMarksFragmentSearchLayout);
        ImageView allMarksFragmentSearchBtn = v.findViewById(R.id.allMarksFragmentSearchBtn);
        LinearLayout allMarksFragmentSearchEditLayout = v.findViewById(R.id.allMarksFragmentSearchEditLayout);
        EditText allMarksFragmentSearchText = v.findViewById(R.id.allMarksFragmentSearchText);
        LinearLayout allMarksFragmentSearchBtnDefaultLayout = v.findViewById(R.id.allMarksFragmentSearchBtnDefaultLayout);
        ImageView allMarksFragmentSearchBtnDefault = v.findViewById(R.id.allMarksFragmentSearchBtnDefault);
        ImageView allMarksFragmentSearchProgress = v.findViewById(R.id.allMarksFragmentSearchProgress);

        LinearLayout allMarksFragmentSearchNavigationLayout = v.findViewById(R.id.allMarksFragmentSearchNavigationLayout);
        TextView allMarksFragmentSearchNavigationText = v.findViewById(R.id.allMarksFragmentSearchNavigationText);
        ImageView allMarksFragmentSearchNavigationNextButton = v.findViewById(R.id.allMarksFragmentSearchNavigationNextBtn);
        ImageView allMarksFragmentSearchNavigationPrevButton = v.findViewById(R.id.allMarksFragmentSearchNavigationPrevBtn);

        LinearLayout allMarksFragmentSearchCloseLayout = v.findViewById(R.id.allMarksFragmentSearchCloseLay);
        ImageView allMarksFragmentSearchCloseButton = v.findViewById(R.id.allMarksFragmentSearchClose);

        LinearLayout allMarksFragmentDropFiltersImgLayout = v.findViewById(R.id.allMarksFragmentDropFiltersImgLayout);
        ImageView allMarksFragmentDropFiltersImg = v.findViewById(R.id.allMarksFragmentDropFiltersImg);

        LinearLayout allMarksFragmentFilterLayout = v.findViewById(R.id.allMarksFragmentFilterLayout);
        LinearLayout allMarksFragmentColorFilterLayout = v.findViewById(R.id.allMarksFragmentColorFilterLayout);
        Spinner allMarksFragmentColorFilter = v.findViewById(R.id.allMarksFragmentColorFilter);
        ImageView allMarksFragmentColorFilterImage = v.findViewById(R.id.allMarksFragmentColorFilterImage);
        LinearLayout allMarksFragmentReminderFilterLayout = v.findViewById(R.id.allMarksFragmentReminderFilterLayout);
        Spinner allMarksFragmentReminderFilter = v.findViewById(R.id.allMarksFragmentReminderFilter);
        ImageView allMarksFragmentReminderFilterImage = v.findViewById(R.id.allMarksFragmentReminderFilterImage);
        LinearLayout allMarksFragmentSearchBtnLay = v.findViewById(R.id.allMarksFragmentSearchBtnLay);
        ImageView allMarksFragmentSearchBtnFromFilters = v.findViewById(R.id.allMarksFragmentSearchBtnFromFilters);

        LinearLayout allMarksFragmentTotalMarksListViewLayout = v.findViewById(R.id.allMarksFragmentTotalMarksListViewLayout);
        ListView allMarksFragmentTotalMarksListView = v.findViewById(R.id.allMarksFragmentTotalMarksListView);

        LinearLayout allMarksFragmentLastMarksListViewLayout = v.findViewById(R.id.allMarksFragmentLastMarksListViewLayout);
        ExpandableListView allMarksFragmentLastMarksExpandableListView = v.findViewById(R.id.allMarksFragmentLastMarksExpandableListView);

        LinearLayout allMarksFragmentNoMarksTotalLayout = v.findViewById(R.id.allMarksFragmentNoMarksTotalLayout);

        LinearLayout allMarksFragmentNoMarksReminderLayout = v.findViewById(R.id.allMarksFragmentNoMarksReminderLayout);
        TextView allMarksFragmentNoMarksReminderMessage = v.findViewById(R.id.allMarksFragmentNoMarksReminderMessage);
        TextView allMarksFragmentNoMarksReminderButtonHide = v.findViewById(R.id.allMarksFragmentNoMarksReminderButtonHide);
        TextView allMarksFragmentNoMarksCaptionText = v.findViewById(R.id.allMarksFragmentNoMarksCaptionText);

        LinearLayout allMarksFragmentPreloaderLayout = v.findViewById(R.id.allMarksFragmentPreloaderLayout);
        ImageView allMarksFragmentPreloaderImageView = v.findViewById(R.id.allMarksFragmentPreloaderImageView);

        LinearLayout allMarksFragmentFavoriteLayout = v.findViewById(R.id.allMarksFragmentFavoriteLayout);
        ImageView allMarksFragmentFavoriteImage = v.findViewById(R.id.allMarksFragmentFavoriteImg);

        // getMainActivity returns null when the host is not a BaseActivity; the controller then
        // receives null.
        presenter = new MarksController(getMainActivity(), this, viewMode, needToShowActiveReminders, typeFilterValue, stateFilterValue);

        // The arguments are positional and must keep the order of bindViews' parameters. A view
        // whose id is missing from the layout arrives as null.
        presenter.bindViews(
                allMarksAlarmsLayout, allMarksAlarmImage, allMarksAlarmCaption, allMarksAlarmAnimationLayout, allMarksAlarmAnimationCountText,
                allMarksFragmentSearchLayout, allMarksFragmentSearchBtn, allMarksFragmentSearchEditLayout, allMarksFragmentSearchText,
                allMarksFragmentSearchBtnDefaultLayout, allMarksFragmentSearchBtnDefault, allMarksFragmentSearchProgress,
                allMarksFragmentSearchNavigationLayout, allMarksFragmentSearchNavigationText, allMarksFragmentSearchNavigationNextButton,
                allMarksFragmentSearchNavigationPrevButton, allMarksFragmentSearchCloseLayout, allMarksFragmentSearchCloseButton,
                allMarksFragmentDropFiltersImgLayout, allMarksFragmentDropFiltersImg,
                allMarksFragmentFilterLayout, allMarksFragmentColorFilterLayout, allMarksFragmentColorFilter, allMarksFragmentColorFilterImage,
                allMarksFragmentReminderFilterLayout, allMarksFragmentReminderFilter,allMarksFragmentReminderFilterImage,
                allMarksFragmentSearchBtnLay, allMarksFragmentSearchBtnFromFilters,
                allMarksFragmentTotalMarksListViewLayout, allMarksFragmentTotalMarksListView,
                allMarksFragmentLastMarksListViewLayout, allMarksFragmentLastMarksExpandableListView,
                allMarksFragmentNoMarksTotalLayout,
                allMarksFragmentNoMarksReminderLayout, allMarksFragmentNoMarksReminderMessage,  allMarksFragmentNoMarksReminderButtonHide, allMarksFragmentNoMarksCaptionText,
                allMarksFragmentPreloaderLayout, allMarksFragmentPreloaderImageView,
                allMarksFragmentFavoriteLayout, allMarksFragmentFavoriteImage
        );

        ((ContactsMainMenuActivity) getActivity()).onTabEvent(tabName, "allMarksFragment_create");

        // Set only after binding and the create event, so later calls for this view return at the
        // top.
        viewCreated = true;
    }

    /**
     * Does nothing until initViews has created the controller.
     */
    public void refresh() {
        if (presenter != null){
            presenter.syncSpinnerFilters();
        }
    }
}
