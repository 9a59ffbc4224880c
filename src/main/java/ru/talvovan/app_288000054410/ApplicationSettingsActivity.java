/*
 * Settings screen: onCreate inflates the settings layout, looks up its views and hands them to an
 * ApplicationSettingsController. The controller also receives three listeners, which call back
 * into this activity to open the about screen, the technical info screen or the current user's
 * element. Later messages, activity results and pause and resume events are forwarded to that
 * controller, and most forwarding methods write a null-controller log entry when it is missing.
 * getScreenKey and getPageTitle identify the screen to the base activity.
 */
package ru.talvovan.app_288000054410;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import core.CurrentUser;
import logging.Logger;

import app.util.StringUtils;

import app.ui.ScreenTitles;

import controllers.ApplicationSettingsController;

public class ApplicationSettingsActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Static, so callers can get the key without an instance; getScreenKey returns the same
     * string.
     */
    public static String mainScreenKey() {
        return "main:settings";
    }

    @Override
    public String getScreenKey() {
        return mainScreenKey();
    }

    @Override
    public void updateTitle() {
        // The base title update runs first, then the action bar title is set to the localized
        // settings caption and the action bar is refreshed.
        super.updateTitle();

        String title = StringUtils.getString(this, R.string.action_application_settings);
        setActionBarTitle(title);
        refreshActionBar();
    }
    @Override
    public String getPageTitle() {
        return ScreenTitles.forSettings();
    }
    @Override
    public String getTag() {
        return "ApplicationSettingsActivity";
    }

    /**
     * Created in onCreate and null before that, which is why every forwarding method checks it
     * first.
     */
    private ApplicationSettingsController representationController;

    public void openAboutScreen() {
        Intent intent = new Intent(ApplicationSettingsActivity.this, AboutApplicationActivity.class);
        // The last argument is a tag string that goes to startActivitySafely together with the
        // intent.
        startActivitySafely(this, intent, "asa:about_act");
    }

    public void showStartPageDialog() {
        // Acts only when CurrentUser.getId returns a positive id; with 0 or a negative id nothing
        // opens. The id is passed to openElement along with the value 2.
        int userId = CurrentUser.getId();
        if (userId > 0) {
            openElement(this, userId, 2);
        }
    }

    public void openTechInfoScreen() {
        Intent intent = new Intent(ApplicationSettingsActivity.this, TechInfoActivity.class);
        // Same launch path as openAboutScreen, differing only in the target activity and the tag
        // string.
        startActivitySafely(this, intent, "asa:tech_info");
    }

    @Override
    public boolean handleMessage(Message msg) {
        // The base activity gets the message first; the controller only sees messages the base did
        // not consume.
        if (super.handleMessage(msg)) {
            return true;
        } else if (representationController != null) {
            return representationController.handleMessage(msg);
        } else {
            // With no controller the message is logged as reaching a null controller and reported
            // as not handled.
            Logger.logNull("applicationSettingsRepresentationController", "handleMessage");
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
            Logger.logNull("applicationSettingsRepresentationController", "onActivityResult");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onPause() {
        // The controller is paused before the base class pause handling runs.
        if (representationController != null) {
            representationController.onPause();
        } else {
            Logger.logNull("applicationSettingsRepresentationController", "onPause");
        }
        super.onPause();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below; without it every lookup
        // returns null.
        setContentView(R.layout.activity_application_settings);

        // Each view comes from activity_application_settings. An id missing from that layout
        // yields null, and that null is passed on to the controller unchanged.
        LinearLayout appSettingTotalLayout = (LinearLayout) findViewById(R.id.appSettingTotalLayout);
        TextView myInformationCaption = (TextView) findViewById(R.id.appSettingsMyInformationCaption);
        TextView appElementSettingsLinkCaption = (TextView) findViewById(R.id.appSettingsAppElementSettingsLinkCaption);
        Spinner appSettingsStartPageSpinner = (Spinner) findViewById(R.id.appSettingsStartPageSpinner);
        TextView appSettingsStartPageCaption = (TextView) findViewById(R.id.appSettingsStartPageCaption);
        LinearLayout appSettingsHomePageTotalLayout = (LinearLayout) findViewById(R.id.appSettingsHomePageTotalLayout);
        CheckBox appSettingsHomePageCheckBox = (CheckBox) findViewById(R.id.appSettingsHomePageCheckBox);
        TextView appSettingsHomePageCaption = (TextView) findViewById(R.id.appSettingsHomePageCaption);
        CheckBox appSettingsSilentModeCheckBox = (CheckBox) findViewById(R.id.appSettingSilentModeCheckBox);
        TextView appSettingsSilentModeCaption = (TextView) findViewById(R.id.appSettingsSilentModeCaption);
        TextView appSettingsSilentModeTextAbout = (TextView) findViewById(R.id.appSettingsSilentModeTextAbout);
        TextView appSettingsSilentModeTextBefore = (TextView) findViewById(R.id.appSettingsSilentModeTextBefore);
        TextView appSettingsSilentModeStart = (TextView) findViewById(R.id.appSettingsSilentModeStart);
        TextView appSettingsSilentModeTextBetween = (TextView) findViewById(R.id.appSettingsSilentModeTextBetween);
        TextView appSettingsSilentModeEnd = (TextView) findViewById(R.id.appSettingsSilentModeEnd);
        TextView appSettingsStartTimeText = (TextView) findViewById(R.id.appSettingsStartTimeText);
        Spinner appSettingsStartTimeSpinner = (Spinner) findViewById(R.id.appSettingsStartTimeSpinner);
        ImageView appSettingsStartTimeSpinnerImg = (ImageView) findViewById(R.id.appSettingsStartTimeSpinnerImg);
        LinearLayout appSettingsAccountLayout = (LinearLayout) findViewById(R.id.appSettingsAccountLayout);
        LinearLayout appSettingsTechLayout = (LinearLayout) findViewById(R.id.appSettingsTechLayout);
        ImageView appSettingsAccountImg = (ImageView) findViewById(R.id.appSettingsAccountImg);
        ImageView appSettingsTechImg = (ImageView) findViewById(R.id.appSettingsTechImg);
        ImageView appSettingsAboutImg = (ImageView) findViewById(R.id.appSettingsAboutImg);
        TextView appSettingsAccountText = (TextView) findViewById(R.id.appSettingsAccountText);
        TextView appSettingsTechText = (TextView) findViewById(R.id.appSettingsTechText);
        TextView appSettingsAboutText = (TextView) findViewById(R.id.appSettingsAboutText);
        LinearLayout appSettingsBlackListLayout = (LinearLayout) findViewById(R.id.appSettingsBlackListLayout);
        ImageView appSettingsBlackListImg = (ImageView) findViewById(R.id.appSettingsBlackListImg);
        TextView appSettingsBlackListText = (TextView) findViewById(R.id.appSettingsBlackListText);
        ImageView appSettingsStartPageSpinnerImg = (ImageView) findViewById(R.id.appSettingsStartPageSpinnerImg);
        LinearLayout appSettingsStartPageSpinnerLayout = (LinearLayout) findViewById(R.id.appSettingsStartPageSpinnerLayout);
        CheckBox appSettingsShowReportDialogCheckBox = (CheckBox) findViewById(R.id.appSettingsShowReportDialogCheckBox);
        TextView appSettingsShowReportDialogText = (TextView) findViewById(R.id.appSettingsShowReportDialogText);
        ScrollView appSettingScrollView = (ScrollView) findViewById(R.id.appSettingScrollView);
        Spinner appSettingsHomePageSpinner = (Spinner) findViewById(R.id.appSettingsHomePageSpinner);
        ImageView appSettingsHomePageSpinnerImg = (ImageView) findViewById(R.id.appSettingsHomePageSpinnerImg);
        LinearLayout appSettingsHomePageSpinnerLayout = (LinearLayout) findViewById(R.id.appSettingsHomePageSpinnerLayout);

        // The three listeners send controller actions back to this activity: about opens
        // AboutApplicationActivity, tech info opens TechInfoActivity, and start page calls
        // showStartPageDialog.
        representationController = new ApplicationSettingsController(this, new ApplicationSettingsController.OnAboutListener() {
            @Override
            public void onAction() {
                openAboutScreen();
            }
        }, new ApplicationSettingsController.OnTechInfoListener() {
            @Override
            public void onAction() {
                openTechInfoScreen();
            }
        }, new ApplicationSettingsController.OnStartPageListener() {
            @Override
            public void onAction() {
                showStartPageDialog();
            }
        });
        // Arguments are positional and many share a type, so a swapped pair still compiles; the
        // order must match the parameter order of bindViews.
        representationController.bindViews(
                appSettingTotalLayout, myInformationCaption, appElementSettingsLinkCaption, appSettingsStartPageSpinner, appSettingsStartPageCaption, appSettingsHomePageTotalLayout,
                appSettingsHomePageCheckBox, appSettingsHomePageCaption, appSettingsSilentModeCheckBox, appSettingsSilentModeCaption, appSettingsSilentModeTextAbout, appSettingsSilentModeTextBefore,
                appSettingsSilentModeStart, appSettingsSilentModeTextBetween, appSettingsSilentModeEnd, appSettingsStartTimeText, appSettingsStartTimeSpinner, appSettingsStartTimeSpinnerImg,
                appSettingsAccountLayout, appSettingsTechLayout, appSettingsAccountImg, appSettingsTechImg, appSettingsAboutImg, appSettingsAccountText, appSettingsTechText,
                appSettingsAboutText, appSettingsStartPageSpinnerImg, appSettingsStartPageSpinnerLayout, appSettingsShowReportDialogCheckBox, appSettingsShowReportDialogText,
                appSettingScrollView, appSettingsHomePageSpinner, appSettingsHomePageSpinnerImg, appSettingsHomePageSpinnerLayout, appSettingsBlackListLayout,
                appSettingsBlackListImg, appSettingsBlackListText
        );
    }

    @Override
    public void onResume() {
        super.onResume();
        // The controller resumes after the base class. Unlike the other forwarding methods, a
        // missing controller is skipped here without a log entry.
        if (representationController != null) {
            representationController.onResume();
        }
    }

    @Override
    public void onClick(View view) {

    }
}
