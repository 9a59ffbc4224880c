/*
 * Marks list screen: onCreate reads a reminder flag from the launching intent, looks up the views
 * of the marks layout and hands them to a MarksListController. The controller gets a click
 * listener that opens the tapped element. New intents, messages, activity results and lifecycle
 * events are then forwarded to the controller, with a null-controller log entry where it is
 * absent. The activity reports display mode 3 and the screen key all_marks to its base class.
 */
package ru.talvovan.app_288000054410;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import model.ElementCodec;

import listeners.ElementClickListener;

import logging.Logger;

import app.util.StringUtils;

import app.ui.BundleUtils;

import app.marks.MarksListController;

public class AttentionOnActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Static, so callers can get the key without an instance; getScreenKey returns the same
     * string.
     */
    public static String allMarksScreenKey() {
        return "all_marks";
    }

    @Override
    public int getDisplayMode() {
        return 3;
    }

    @Override
    public String getScreenKey() {
        return allMarksScreenKey();
    }

    @Override
    public void updateTitle() {
        super.updateTitle();

        String title = StringUtils.getString(this, R.string.action_attention_on_name);
        setActionBarTitle(title);
        refreshActionBar();
    }
    @Override
    public void setSearchOpen(boolean searchExpanded) {
        if (representationController != null) {
            representationController.setLoading(searchExpanded);
        }
    }
    @Override
    public String getTag() {
        return "AttentionOnActivity";
    }

    /**
     * Created in onCreate and null before that, which is why every forwarding method checks it
     * first.
     */
    private MarksListController representationController;

    @Override
    public boolean handleMessage(Message msg) {
        // The base activity gets the message first; the controller only sees messages the base did
        // not consume, and without a controller the message is reported as not handled.
        if (super.handleMessage(msg)) {
            return true;
        } else if (representationController != null) {
            return representationController.handleMessage(msg);
        } else {
            Logger.logNull("attentionOnRepresentationController", "handleMessage");
            return false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The base class handles the result first, then the controller receives the same request
        // code, result code and intent.
        super.onActivityResult(requestCode, resultCode, data);
        if (representationController != null) {
            representationController.onActivityResult(requestCode, resultCode, data);
        } else {
            Logger.logNull("attentionOnRepresentationController", "onActivityResult");
        }
    }



    @Override
    protected void onNewIntent(Intent intent) {
        // A new intent delivered to the running activity goes to the controller's handleIntent;
        // onCreate does not run again for it.
        super.onNewIntent(intent);
        if (representationController != null) {
            representationController.handleIntent(intent);
        } else {
            Logger.logNull("attentionOnRepresentationController", "onNewIntent");
        }
    }

    @Override
    public void onStart() {
        // After the base start handling, the controller's onShown hook runs.
        super.onStart();
        if (representationController != null) {
            representationController.onShown();
        } else {
            Logger.logNull("attentionOnRepresentationController", "onStart");
        }
    }

    @Override
    public void onStop() {
        // After the base stop handling, the controller's search mode is reset.
        super.onStop();
        if (representationController != null) {
            representationController.resetSearchMode();
        } else {
            Logger.logNull("attentionOnRepresentationController", "onStop");
        }
    }

    @Override
    public void onPause() {
        // Calls the same onShown hook as onStart, after the base pause handling.
        super.onPause();
        if (representationController != null) {
            representationController.onShown();
        } else {
            Logger.logNull("attentionOnRepresentationController", "onPause");
        }
    }

    @Override
    public void onClick(View view) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.other_user_marks_fragment_layout);

        Intent intent = getIntent();
        // Stays false when there is no intent; with an intent, false is the fallback for the
        // "marks_try_open_reminder" extra.
        boolean tryOpenReminder = false;
        if (intent != null) {
            tryOpenReminder = BundleUtils.getBoolean(
                    intent, "marks_try_open_reminder", false
            );
        }

        // The generic findViewById infers each target type, so no casts are needed; an id missing
        // from the layout gives null.
        LinearLayout baseLayout = findViewById(R.id.otherUserMarksBaseLayout);
        LinearLayout listViewLayout = findViewById(R.id.otherUserMarksListViewLayout);
        ListView listView = findViewById(R.id.otherUserMarksListView);
        ScrollView noMarksLayout = findViewById(R.id.otherUserMarksNoMarksScrollView);
        LinearLayout noMarksReminderLayout = findViewById(R.id.otherUserMarksNoMarksReminderLayout);
        TextView noMarksReminderMessage = findViewById(R.id.otherUserMarksNoMarksReminderMessage);
        TextView noMarksReminderButtonHide = findViewById(R.id.otherUserMarksNoMarksReminderButtonHide);
        TextView noMarksCaption = findViewById(R.id.otherUserMarksNoMarksCaptionText);
        TextView noMarksCaptionInvisible = findViewById(R.id.otherUserMarksNoMarksCaptionTextInvisible);
        LinearLayout noMarksAddMarkLayout = findViewById(R.id.otherUserMarksNoMarksAddMarkLayout);
        LinearLayout noMarksTotalLayout = findViewById(R.id.otherUserMarksNoMarksTotalLayout);
        LinearLayout noMarksDummyBottomLayout = findViewById(R.id.otherUserMarksNoMarksDummyBottomLayout);
        LinearLayout filterLayout = findViewById(R.id.otherUserMarksFilterLayout);
        ImageView addMarkImg = findViewById(R.id.otherUserMarksAddMarkImg);
        LinearLayout sendMarkPanel = findViewById(R.id.otherUserMarksSendMarkPanel);
        LinearLayout searchLayout = findViewById(R.id.otherUserMarksSearchLayout);
        LinearLayout colorFilterLayout = findViewById(R.id.otherUserMarksColorFilterLayout);
        Spinner colorFilter = findViewById(R.id.otherUserMarksColorFilter);
        ImageView colorFilterImg = findViewById(R.id.otherUserMarksColorFilterImage);
        LinearLayout reminderFilterLayout = findViewById(R.id.otherUserMarksReminderFilterLayout);
        Spinner reminderFilter = findViewById(R.id.otherUserMarksReminderFilter);
        ImageView reminderFilterImg = findViewById(R.id.otherUserMarksReminderFilterImage);
        LinearLayout searchModeMainLayout = findViewById(R.id.otherUserMarksSearchNavigationLayout);
        LinearLayout searchModeCloseLayout = findViewById(R.id.otherUserMarksSearchCloseLay);
        ImageView searchClose = findViewById(R.id.otherUserMarksSearchClose);
        LinearLayout searchInputLayout = findViewById(R.id.otherUserMarksSearchEditLayout);
        EditText searchEditText = findViewById(R.id.otherUserMarksSearchText);
        ImageView searchImg = findViewById(R.id.otherUserMarksSearchBtn);
        ImageView searchPreloader = findViewById(R.id.otherUserMarksSearchProgress);
        ImageView searchImgDefault = findViewById(R.id.otherUserMarksSearchBtnDefault);
        LinearLayout searchBtnLay = findViewById(R.id.otherUserMarksSearchBtnLay);
        ImageView searchBtnFromFilters = findViewById(R.id.otherUserMarksSearchBtnFromFilters);
        ImageView searchNavPrevBtn = findViewById(R.id.otherUserMarksSearchNavigationPrevBtn);
        ImageView searchNavNextBtn = findViewById(R.id.otherUserMarksSearchNavigationNextBtn);
        TextView searchNavText = findViewById(R.id.otherUserMarksSearchNavigationText);
        LinearLayout llProgressBar = findViewById(R.id.oneElementMarksFragmentPreloaderLayout);
        ImageView progressBar = findViewById(R.id.oneElementMarksFragmentPreloaderImageView);

        // Null-checked because the lookup can return null; hidden before binding, so the
        // controller starts with this button gone.
        if (searchImg != null) {
            searchImg.setVisibility(View.GONE);
        }

        // The listener hands the tapped element and its id to openElement. tryOpenReminder is
        // passed at construction, so it is read once, from the intent that created the activity.
        representationController = new MarksListController(this, new ElementClickListener() {
            @Override
            public void onElementClick(ElementCodec element, int elementId) {
                openElement(element, elementId);
            }
        }, tryOpenReminder);
        // Arguments are positional and many share a type, so the order must match the bindViews
        // parameters; the slot after addMarkImg receives null.
        representationController.bindViews(
                baseLayout, listViewLayout, listView, noMarksLayout, noMarksReminderLayout, noMarksReminderMessage,
                noMarksReminderButtonHide, noMarksCaption, noMarksCaptionInvisible, noMarksAddMarkLayout,
                noMarksTotalLayout, noMarksDummyBottomLayout, filterLayout, addMarkImg, null, sendMarkPanel,
                searchLayout, searchModeMainLayout, searchModeCloseLayout, searchClose, searchInputLayout,
                searchEditText, searchImg, searchPreloader, searchImgDefault, searchNavPrevBtn, searchNavNextBtn,
                searchNavText, colorFilterLayout, colorFilter, colorFilterImg, searchBtnLay, searchBtnFromFilters,
                reminderFilterLayout, reminderFilter, reminderFilterImg, llProgressBar, progressBar
        );
    }

    @Override
    public void onResume() {
        // The list is refreshed on every resume, including the first one right after onCreate.
        super.onResume();
        if (representationController != null) {
            representationController.refresh();
        } else {
            Logger.logNull("attentionOnRepresentationController", "onResume");
        }
    }
}
