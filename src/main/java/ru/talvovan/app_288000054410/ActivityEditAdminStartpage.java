/*
 * Runs the admin screen for editing the start page. onCreate looks up about fifty views: text
 * fields, checkboxes, radio buttons, spinners and button layouts. It passes them, together with
 * the activity, to EditStartpageController.bindViews, and from then on the controller owns all
 * editing logic. The activity forwards back navigation, back presses, messages, activity results,
 * permission results, resume and configuration changes to the controller. If the controller is
 * null, each forward logs through Logger.logNull and does nothing else.
 * invalidateActionBarForActivity replaces the default action bar with a custom one that has a
 * fixed title and subtitle.
 */
package ru.talvovan.app_288000054410;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import app.marks.AppSettings;
import app.marks.EditStartpageController;

import logging.Logger;

import app.ui.ResourceUtils;
import app.ui.ViewUtils;

public class ActivityEditAdminStartpage extends BaseActivity implements View.OnClickListener {
    /**
     * Page key for this screen; getScreenKey() returns the same value.
     */
    public static String getPageKey() {
        return "main:editadminstartpage";
    }

    @Override
    public String getScreenKey() {
        return getPageKey();
    }

    /**
     * Assigned in onCreate and never reassigned here. The lifecycle forwards null-check it anyway.
     */
    private EditStartpageController representationController;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the lookups, or findViewById would return null.
        setContentView(R.layout.activity_edit_admin_startpage);
        ScrollView scrollView = (ScrollView) findViewById(R.id.activityEditAdminStartpageScrollView);
        LinearLayout totallay = (LinearLayout) findViewById(R.id.activityEditAdminStartpageTotalLayout);
        LinearLayout editlay = (LinearLayout) findViewById(R.id.activityEditAdminStartpageEditLayout);
        ImageView appIconImg = (ImageView) findViewById(R.id.activityEditAdminStartpageEditAppIconImg);
        TextView infoCaptionTv = (TextView) findViewById(R.id.activityEditAdminStartpageEditInfoCaptionText);
        LinearLayout infoEditlay = (LinearLayout) findViewById(R.id.activityEditAdminStartpageEditInfoLayout);
        EditText infoEditEt = (EditText) findViewById(R.id.activityEditAdminStartpageEditInfoEdit);
        LinearLayout pageNameEditlay = (LinearLayout) findViewById(R.id.activityEditAdminStartpageEditPageNameLayout);
        TextView pageNameEditCaptionTv = (TextView) findViewById(R.id.activityEditAdminStartpageEditPageNameCaptionText);
        LinearLayout pageNameEditEditlay = (LinearLayout) findViewById(R.id.activityEditAdminStartpageEditPageNameEditLayout);
        EditText pageNameEditEdit = (EditText) findViewById(R.id.activityEditAdminStartpageEditPageNameEdit);
        LinearLayout availableForOsLay = (LinearLayout) findViewById(R.id.activityEditAdminStartpageEditAvailableLayout);
        CheckBox availableForAndroidCheckBox = (CheckBox) findViewById(R.id.activityEditAdminStartpageEditAvailableForAndroidCheckBox);
        CheckBox availableForIOSCheckBox = (CheckBox) findViewById(R.id.activityEditAdminStartpageEditAvailableForIOSCheckBox);
        CheckBox useHomepageCheckBox = (CheckBox) findViewById(R.id.activityEditAdminStartpageEditUseHomePageCheckBox);
        LinearLayout homepageTypeLay = (LinearLayout) findViewById(R.id.activityEditAdminStartpageEditHomepageType);
        TextView homepageTypeCaption = (TextView) findViewById(R.id.activityEditAdminStartpageEditHomepageTypeCaptionText);
        RadioGroup homepageTypeRadioGroup = (RadioGroup) findViewById(R.id.activityEditAdminStartpageEditHomepageTypeRadioGroup);
        RadioButton homepageTypeStandardRadioButton = (RadioButton) findViewById(R.id.activityEditAdminStartpageEditHomepageTypeStandardRadioButton);
        RadioButton homepageTypeUrlRadioButton = (RadioButton) findViewById(R.id.activityEditAdminStartpageEditHomepageTypeUrlRadioButton);
        LinearLayout homepageTypeUrlLay = (LinearLayout) findViewById(R.id.activityEditAdminStartpageEditHomepageTypeUrlLayout);
        TextView urlCaption = (TextView) findViewById(R.id.activityEditAdminStartpageEditHomepageTypeUrlCaption);
        LinearLayout urlEditLay = (LinearLayout) findViewById(R.id.activityEditAdminStartpageEditHomepageTypeUrlEditLayout);
        EditText urlEdit = (EditText) findViewById(R.id.activityEditAdminStartpageEditHomepageTypeUrlEdit);
        RadioButton homepageTypeApplicationRadioButton = (RadioButton) findViewById(R.id.activityEditAdminStartpageEditHomepageTypeApplicationRadioButton);
        LinearLayout homepageTypeApplicationLay = (LinearLayout) findViewById(R.id.activityEditAdminStartpageEditHomepageTypeApplicationLayout);
        TextView applicationCaption = (TextView) findViewById(R.id.activityEditAdminStartpageEditHomepageTypeApplicationCaption);
        LinearLayout applicatioSpinnerLay = (LinearLayout) findViewById(R.id.activityEditAdminStartpageEditHomepageTypeApplicationSpinnerLayout);
        Spinner applicationSpinner = (Spinner) findViewById(R.id.activityEditAdminStartpageEditHomepageTypeApplicationSpinner);
        ImageView applicationSpinnerImg = (ImageView) findViewById(R.id.activityEditAdminStartpageEditHomepageTypeApplicationSpinnerImg);
        LinearLayout startTabLay = (LinearLayout) findViewById(R.id.activityEditAdminStartpageEditStartTab);
        TextView startTabCaption = (TextView) findViewById(R.id.activityEditAdminStartpageEditStartTabCaptionText);
        LinearLayout startTabSpinnerLay = (LinearLayout) findViewById(R.id.activityEditAdminStartpageEditStartTabSpinnerLayout);
        Spinner startTabSpinner = (Spinner) findViewById(R.id.activityEditAdminStartpageEditStartTabSpinner);
        ImageView startTabSpinnerImg = (ImageView) findViewById(R.id.activityEditAdminStartpageEditStartTabSpinnerImg);
        LinearLayout backgroundImageLay = (LinearLayout) findViewById(R.id.activityEditAdminStartpageEditBackgroundImageLayout);
        TextView backgroundImageCaptionTv = (TextView) findViewById(R.id.activityEditAdminStartpageEditBackgroundImageCaptionText);
        LinearLayout backgroundImageBtnLay = (LinearLayout) findViewById(R.id.activityEditAdminStartpageEditBackgroundImageBtnLayout);
        TextView backgroundImageBtnTv = (TextView) findViewById(R.id.activityEditAdminStartpageEditBackgroundImageBtnText);
        LinearLayout backgroundImageCancelBtnLay = (LinearLayout) findViewById(R.id.activityEditAdminStartpageEditBackgroundImageCancelBtnLayout);
        ImageView backgroundImageCancelBtnImg = (ImageView) findViewById(R.id.activityEditAdminStartpageEditBackgroundImageCancelBtnImage);
        LinearLayout fontColorLay = (LinearLayout) findViewById(R.id.activityEditAdminStartpageEditFontColorLayout);
        TextView fontColorCaption = (TextView) findViewById(R.id.activityEditAdminStartpageEditFontColorCaptionText);
        LinearLayout fontColorBtnLay = (LinearLayout) findViewById(R.id.activityEditAdminStartpageEditFontColorBtnLayout);
        TextView fontColorBtnTv = (TextView) findViewById(R.id.activityEditAdminStartpageEditFontColorBtnText);
        LinearLayout editLinksLay = (LinearLayout) findViewById(R.id.activityEditAdminStartpageEditLinksLayout);
        LinearLayout addLinkLay = (LinearLayout) findViewById(R.id.activityEditAdminStartpageAddLinkLayout);
        LinearLayout addLinkBtnLay = (LinearLayout) findViewById(R.id.activityEditAdminStartpageAddLinkBtnLayout);
        TextView addLinkBtnTv = (TextView) findViewById(R.id.activityEditAdminStartpageAddLinkBtnText);
        // Created with no arguments. Everything it works on arrives through bindViews on the next
        // line.
        this.representationController = new EditStartpageController();
        // bindViews takes the activity first and then the views in a fixed positional order.
        // Adding, removing or reordering a view means changing this call to match the controller's
        // signature.
        this.representationController.bindViews(this, scrollView, totallay, editlay, appIconImg, infoCaptionTv, infoEditlay, infoEditEt, pageNameEditlay, pageNameEditCaptionTv, pageNameEditEditlay, pageNameEditEdit, availableForOsLay, availableForAndroidCheckBox, availableForIOSCheckBox, useHomepageCheckBox, homepageTypeLay, homepageTypeCaption, homepageTypeRadioGroup, homepageTypeStandardRadioButton, homepageTypeUrlRadioButton, homepageTypeUrlLay, urlCaption, urlEditLay, urlEdit, homepageTypeApplicationRadioButton, homepageTypeApplicationLay, applicationCaption, applicatioSpinnerLay, applicationSpinner, applicationSpinnerImg, startTabLay, startTabCaption, startTabSpinnerLay, startTabSpinner, startTabSpinnerImg, backgroundImageLay, backgroundImageCaptionTv, backgroundImageBtnLay, backgroundImageBtnTv, backgroundImageCancelBtnLay, backgroundImageCancelBtnImg, fontColorLay, fontColorCaption, fontColorBtnLay, fontColorBtnTv, editLinksLay, addLinkLay, addLinkBtnLay, addLinkBtnTv);
    }

    @Override // ru.talvovan.app_288000054410.BaseActivity
    public void invalidateActionBarForActivity() {
        // The base class sets up the bar first. This override then only adds to it, and only when
        // the bar is not hidden.
        super.invalidateActionBarForActivity();
        if (!isActionBarHidden()) {
            // All three views must exist for the custom bar to be built. If any is missing, the
            // block is skipped, but setCustomActionBarShown(true) still runs when the bar is not
            // hidden.
            if (this.defaultActionBarView != null && this.customActionBarContainer != null && actionBarView != null) {
                // The default bar is hidden so the custom one takes its place.
                this.defaultActionBarView.setVisibility(View.GONE);
                // Clears earlier content so a repeated call does not stack copies of the
                // bar.
                this.customActionBarContainer.removeAllViews();
                // The bar reuses a message-form layout: its back button and the container of its
                // user photo are hidden, and its name and status text become the title and
                // subtitle.
                View view = BaseActivity.getInflater(this).inflate(R.layout.msg_form_action_bar_layout, null);
                ImageButton backButton = (ImageButton) view.findViewById(R.id.AppBarBackBtn);
                backButton.setVisibility(View.GONE);
                backButton.setImageDrawable(ResourceUtils.getDrawable("@drawable;vmg_menu_dots_icon"));
                ImageView imageView = (ImageView) view.findViewById(R.id.AppBarUserPhoto);
                // The photo's parent is hidden, not just the image, so its whole slot collapses.
                // The cast only happens when the parent is a View, because a ViewParent need not
                // be one.
                if (!(imageView == null || imageView.getParent() == null)) {
                    ViewParent parent = imageView.getParent();
                    if (parent instanceof View) {
                        ((View) parent).setVisibility(View.GONE);
                    }
                }
                TextView userName = (TextView) view.findViewById(R.id.AppBarUserName);
                ViewUtils.applyFont(userName, this);
                ViewUtils.applyTextStyle(userName, AppSettings.getTitleTextStyle());
                // The bold style is applied after applyTextStyle, so it builds on whatever
                // typeface that call set instead of being overwritten by it.
                userName.setTypeface(userName.getTypeface(), Typeface.BOLD);
                // The title and subtitle are fixed strings, not resources, so they do not follow
                // the device locale.
                userName.setText("Настройки");
                TextView userStatus = (TextView) view.findViewById(R.id.AppBarUserExStatus);
                ViewUtils.applyFont(userStatus, this);
                ViewUtils.applyTextStyle(userStatus, AppSettings.getSubtitleTextStyle());
                // Both values are 5dp converted to pixels. The container's left padding below is
                // twice that, about 10dp.
                int paddingH = ViewUtils.dpToPx(5.0f, this);
                int paddingV = ViewUtils.dpToPx(5.0f, this);
                userStatus.setText("Домашняя страница");
                actionBarView.setPadding(paddingH, 0, paddingV, 0);
                // The new bar view goes into the container that removeAllViews emptied above, so
                // the container holds only this one bar.
                this.customActionBarContainer.addView(view);
                this.customActionBarContainer.setVisibility(View.VISIBLE);
                this.customActionBarContainer.setGravity(Gravity.CENTER_VERTICAL);
                this.customActionBarContainer.setPadding(paddingH * 2, 0, 0, 0);
            }
            setCustomActionBarShown(true);
        }
        // requestLayout and invalidate make sure the newly added bar is measured and drawn. This
        // runs whenever the container exists, even if the bar was hidden or the build was skipped.
        if (this.customActionBarContainer != null) {
            this.customActionBarContainer.requestLayout();
            this.customActionBarContainer.invalidate();
        }
    }

    @Override // ru.talvovan.app_288000054410.BaseActivity
    public void goToPreviousPage() {
        if (this.representationController != null) {
            this.representationController.onBackIconClick();
        } else {
            Logger.logNull("editAdminStartpageController", "onBackIconClick");
        }
    }

    public boolean handleMessage(Message msg) {
        // The base activity sees each message first. When it returns true, the controller is
        // skipped. Otherwise the controller's result is returned, or false when there is no
        // controller.
        if (super.handleMessage(msg)) {
            return true;
        }
        if (this.representationController != null) {
            return this.representationController.handleMessage(msg);
        }
        Logger.logNull("editAdminStartpageController", "editadminstartpage.handleMessage");
        return false;
    }

    @Override // android.app.Activity
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The request code, result code and data go to the controller unchanged.
        if (this.representationController != null) {
            this.representationController.handleActivityResult(requestCode, resultCode, data);
        } else {
            Logger.logNull("editAdminStartpageController", "editadminstartpage.onActivityResult");
        }
    }

    @Override // android.app.Activity
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The controller receives the permission results unchanged, in the same arrays.
        if (this.representationController != null) {
            this.representationController.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else {
            Logger.logNull("editAdminStartpageController", "editadminstartpage.onRequestPermissionsResult");
        }
    }

    @Override // android.app.Activity
    public void onStart() {
        super.onStart();
    }

    @Override // android.app.Activity
    public void onResume() {
        super.onResume();
        // The controller's onResume runs after the base class has resumed.
        if (this.representationController != null) {
            this.representationController.onResume();
        } else {
            Logger.logNull("editAdminStartpageController", "editadminstartpage.onResume");
        }
    }

    @Override // android.app.Activity
    public void onBackPressed() {
        // Defaults to false, so with no controller the default back behavior runs.
        boolean isProcessing = false;
        if (this.representationController != null) {
            isProcessing = this.representationController.handleBackPressed();
        } else {
            Logger.logNull("editAdminStartpageController", "editadminstartpage.handleBackPressed");
        }
        // The controller returns true when it consumed the press. Only when it returns false does
        // the activity go back as usual.
        if (!isProcessing) {
            super.onBackPressed();
        }
    }

    @Override // android.app.Activity, android.content.ComponentCallbacks
    public void onConfigurationChanged(Configuration newConfig) {
        // The base class applies the change first. The controller is then notified without the
        // Configuration object, so it must read any values it needs on its own.
        super.onConfigurationChanged(newConfig);
        if (this.representationController != null) {
            this.representationController.onConfigurationChanged();
        } else {
            Logger.logNull("editAdminStartpageController", "editadminstartpage.onConfigurationChanged");
        }
    }

    /**
     * Required by View.OnClickListener, but clicks delivered here have no effect.
     */
    public void onClick(View view) {
    }

    @Override
    public String getTag() {
        return "ActivityEditAdminStartpage";
    }
}
