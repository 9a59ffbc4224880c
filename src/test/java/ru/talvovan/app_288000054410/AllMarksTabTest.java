/*
 * Exercises the marks tab of the main screen on a local store that is seeded before each test with
 * two marks on one element, with flags 1 and 3. Tests drive the tab's filters, search, row menu
 * and reminder list, and read results from the adapters and from the store. They wait with
 * StandInSession.await because the lists fill asynchronously. The store is static and outlives a
 * test, so it is emptied both before seeding and after each test. clickText lets a test click a
 * popup item by its caption.
 */
package ru.talvovan.app_288000054410;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.adapter.Mark;
import app.db.DatabaseHelper;
import app.store.MarksStore;
import model.ElementCodec;

/**
 * Jobs 1 and 2 on the marks tab: browse by element, filter by flag, search the text, go on to global search, delete a mark;
 * rows drawn as list rows; a periodic reminder whose time came counts as active.
 */
@RunWith(RobolectricTestRunner.class)
public class AllMarksTabTest {

    /** The store outlives a test: leave no marks or reminders behind for the next one. */
    @After
    public void clearStore() {
        // Emptied again after the test, so tests elsewhere do not see these marks.
        DatabaseHelper.deleteAllData();
    }
    /**
     * The main screen opened on the marks tab, built anew for each test.
     */
    private ContactsMainMenuActivity main;

    @Before
    public void openTab() {
        // Cleared first, so the counts below start from these two marks only.
        DatabaseHelper.deleteAllData();
        // Both marks go on this one element, so the grouped list shows a single group.
        ElementCodec ann = new ElementCodec(2, 15, "Анна");
        MarksStore.addMark(ann, "купить билеты", 1, 0, null, "", false, null, null, null);
        MarksStore.addMark(ann, "отчёт за квартал", 3, 0, null, "", false, null, null, null);
        Intent intent = new Intent().putExtra("start_tab_activity", "all_marks_fragment_code");
        main = Robolectric.buildActivity(ContactsMainMenuActivity.class, intent).setup().get();
    }

    @Test
    public void marksAreGroupedFilteredAndSearched() throws Exception {
        final ExpandableListView groups = main.findViewById(R.id.allMarksFragmentLastMarksExpandableListView);
        // One group for the one element, holding both marks.
        StandInSession.await(() -> groups.getExpandableListAdapter().getGroupCount() == 1);
        ExpandableListAdapter adapter = groups.getExpandableListAdapter();
        assertEquals(2, adapter.getChildrenCount(0));

        final ListView list = main.findViewById(R.id.allMarksFragmentTotalMarksListView);
        // Filter by flag 3; positionOfColor turns the flag into the spinner's position.
        main.<Spinner>findViewById(R.id.allMarksFragmentColorFilter).setSelection(MarksStore.positionOfColor(3));
        StandInSession.await(() -> list.getAdapter().getCount() == 1);
        assertEquals("отчёт за квартал", ((Mark) list.getAdapter().getItem(0)).text);

        // Dropping the filters brings back both marks before the search.
        main.findViewById(R.id.allMarksFragmentDropFiltersImg).performClick();
        // The first tap opens the search field; a second tap, further down, starts the global
        // search.
        main.findViewById(R.id.allMarksFragmentSearchBtn).performClick();
        EditText search = main.findViewById(R.id.allMarksFragmentSearchText);
        search.setText("билет");
        // The IME search action runs the search over the marks' text.
        search.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH);
        StandInSession.await(() -> list.getAdapter().getCount() == 1
                && "купить билеты".equals(((Mark) list.getAdapter().getItem(0)).text));

        // The magnifier goes on to the global search with the text.
        shadowOf(main).clearNextStartedActivities();
        // The started activities were cleared just before, so the next one read is the global
        // search from this tap.
        main.findViewById(R.id.allMarksFragmentSearchBtn).performClick();
        Intent global = shadowOf(main).getNextStartedActivity();
        assertEquals(GlobalSearchActivity.class.getName(), global.getComponent().getClassName());
        assertEquals("билет", global.getStringExtra("global_search_string"));
    }

    @Test
    public void tappedMarkOpensItsElementAndADeletedOneLeavesTheList() throws Exception {
        final ListView list = main.findViewById(R.id.allMarksFragmentTotalMarksListView);
        // Flag 1 leaves only the first mark.
        main.<Spinner>findViewById(R.id.allMarksFragmentColorFilter).setSelection(MarksStore.positionOfColor(1));
        StandInSession.await(() -> list.getAdapter().getCount() == 1);
        // The row is built directly from the adapter, so clicks go to its own listeners.
        View row = list.getAdapter().getView(0, null, list);
        // A tap opens the mark's element (the user's page) on its marks tab.
        row.performClick();
        // The mark's element is a user, so that user's page opens, on the tab named by the
        // marks-with-user string.
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(OtherUserActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(main.getString(R.string.action_marks_with_user), open.getStringExtra("user_activity"));
        // The row's menu button shows a popup with the mark's actions.
        row.findViewById(R.id.oneMarkMenuBtn).performClick();

        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // clickText finds the delete caption in the popup and clicks its clickable ancestor.
        clickText(menu.getContentView(), main.getString(R.string.action_mark_delete_name));
        Dialog confirm = ShadowDialog.getLatestDialog();
        // Clicking the dialog's view with id 2 goes ahead with the deletion.
        confirm.findViewById(2).performClick();

        StandInSession.await(() -> list.getAdapter().getCount() == 0);
        // The store keeps the other mark, so only the deleted one is gone.
        assertEquals(1, ElementCodec.countMarks());
    }

    @Test
    public void aMarkRowIsAListRowWithSmallIcons() throws Exception {
        final ListView list = main.findViewById(R.id.allMarksFragmentTotalMarksListView);
        main.<Spinner>findViewById(R.id.allMarksFragmentColorFilter).setSelection(MarksStore.positionOfColor(1));
        StandInSession.await(() -> list.getAdapter().getCount() == 1);
        View row = list.getAdapter().getView(0, null, list);
        int screenHeight = main.getResources().getDisplayMetrics().heightPixels;
        // Measured at the full screen width with free height, so the measured height is the row's
        // own.
        row.measure(View.MeasureSpec.makeMeasureSpec(main.getResources().getDisplayMetrics().widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // The icons are a third of a list row (not of the screen), and the row is not as tall as the screen.
        assertTrue(row.getMeasuredHeight() < screenHeight / 3);
        TextView text = row.findViewById(R.id.oneMarkTextView);
        assertEquals("купить билеты", text.getText().toString());
        // The favourite icon's set height is under half of the measured row.
        assertTrue(row.findViewById(R.id.oneMarkFavoriteImg).getLayoutParams().height < row.getMeasuredHeight() / 2);
    }

    @Test
    public void aPeriodicReminderWhoseTimeCameIsActive() throws Exception {
        // Daily at 08:00 from three days ago: its time has come.
        long begin = System.currentTimeMillis() - 3 * 86400000L;
        // The reminder string sets the start three days back (3 × 86400000 ms) and a time of
        // 08:00, so at least one due time has already passed.
        MarksStore.addMark(new ElementCodec(2, 16, "Борис"), "полить цветы", 0, 0, null, "", false, null, null,
                "type=0|date_begin=" + begin + "|hours_start=8|minutes_start=0|day=1");
        final View alarms = main.findViewById(R.id.allMarksAlarmsLayout);
        // The alarms bar appears once an active reminder exists.
        StandInSession.await(() -> alarms.getVisibility() == View.VISIBLE);
        assertEquals("1", main.<TextView>findViewById(R.id.allMarksAlarmAnimationCountText).getText().toString());
        final ListView list = main.findViewById(R.id.allMarksFragmentTotalMarksListView);
        // With the reminder filter at position 2, only this mark is listed.
        main.<Spinner>findViewById(R.id.allMarksFragmentReminderFilter).setSelection(2);
        StandInSession.await(() -> list.getAdapter().getCount() == 1);
        assertEquals("полить цветы", ((Mark) list.getAdapter().getItem(0)).text);
    }

    /**
     * Searches the tree depth-first for a TextView whose text equals the caption, then clicks the
     * nearest view, itself or an ancestor, that has a click listener. If none has one, the climb
     * stops at the topmost View parent and that view is clicked. Returns performClick's result, or
     * false if no caption matched.
     */
    public static boolean clickText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            View clickable = view;
            while (!clickable.hasOnClickListeners() && clickable.getParent() instanceof View) {
                clickable = (View) clickable.getParent();
            }
            return clickable.performClick();
        }
        // Children are searched in order, and the first match stops the search.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (clickText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
