/*
 * Shows the about-application screen. onCreate looks up the screen's views, hides the tech-info
 * block and creates an AboutAppPanel. It gives the panel an element-click callback that forwards
 * to openElement, and an AboutAppListener that overrides nothing. It then binds the views and
 * calls close() and refresh(). Later, messages, activity results and resume are forwarded to the
 * panel. The base class gets the first chance at each message. If the panel is missing,
 * Logger.logNull records it instead.
 */
package ru.talvovan.app_288000054410;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.marks.AboutAppPanel;

import model.ElementCodec;

import listeners.ElementClickListener;

import logging.Logger;

import app.util.StringUtils;

import ru.talvovan.app_288000054410.utils.TextViewWithCustomDraw;

public class AboutApplicationActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Page key for this screen. getScreenKey() returns the same value, so static and instance lookups
     * agree.
     */
    public static String getPageKey() {
        return "about_application";
    }

    @Override
    public String getScreenKey() {
        return getPageKey();
    }

    /**
     * Null until onCreate assigns it, so each forwarding method checks it first.
     */
    private AboutAppPanel representationController;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_application);
        // The views are passed positionally to bindViews. The argument order in that call, not the
        // order of these lookups, decides which role each view gets.
        TextViewWithCustomDraw infoName = (TextViewWithCustomDraw) findViewById(R.id.aboutAppInfoName);
        ImageView infoIcon = (ImageView) findViewById(R.id.aboutAppIcon);
        TextViewWithCustomDraw infoDesc = (TextViewWithCustomDraw) findViewById(R.id.aboutAppInfoDesc);
        TextViewWithCustomDraw infoVersion = (TextViewWithCustomDraw) findViewById(R.id.aboutAppInfoVersion);
        ImageView updateImg = (ImageView) findViewById(R.id.aboutAppInfoUpgradeImg);
        TextView updateTv = (TextView) findViewById(R.id.aboutAppInfoUpgradeText);
        LinearLayout updateLay = (LinearLayout) findViewById(R.id.aboutAppInfoUpgradeLayout);
        ImageView playMarketIconImg = (ImageView) findViewById(R.id.aboutAppInfoUpgradePlayMarketIconImg);
        ImageView updateFromPlayMarketImageView = (ImageView) findViewById(R.id.aboutAppInfoUpgradeFromPlayMarketImg);
        TextView updateFromPlayMarketTextView = (TextView) findViewById(R.id.aboutAppInfoUpgradeFromPlayMarketText);
        LinearLayout updateFromPlayMarketLayout = (LinearLayout) findViewById(R.id.aboutAppInfoUpgradeFromPlayMarketLayout);
        ScrollView aboutAppScrollView = (ScrollView) findViewById(R.id.aboutAppScrollView);
        ImageView infoTechImg = (ImageView) findViewById(R.id.aboutAppInfoTechImg);
        LinearLayout infoTechLayout = (LinearLayout) findViewById(R.id.aboutAppInfoTechLayout);
        // The block is hidden only when the layout contains it. Its image and text views are still
        // passed to the panel.
        if (infoTechLayout != null) {
            infoTechLayout.setVisibility(View.GONE);
        }
        TextView infoTechTv = (TextView) findViewById(R.id.aboutAppInfoTechText);
        this.representationController = new AboutAppPanel(this, new ElementClickListener() {
            @Override
            public void onElementClick(ElementCodec codec, int i) {
                // The clicked element and its index are passed unchanged to the activity's
                // openElement.
                AboutApplicationActivity.this.openElement(codec, i);
            }
        }, new AboutAppPanel.AboutAppListener() {
        });
        this.representationController.bindViews(infoName, infoIcon, infoDesc, infoVersion, updateImg, updateTv, updateLay, aboutAppScrollView, infoTechImg, infoTechTv, playMarketIconImg, updateFromPlayMarketImageView, updateFromPlayMarketTextView, updateFromPlayMarketLayout);
        // close() runs before the first refresh(). onResume, which follows onCreate, also calls
        // onRefresh() on the panel.
        this.representationController.close();
        this.representationController.refresh();
    }

    @Override
    public void invalidateActionBarForActivity() {
        super.invalidateActionBarForActivity();
        setActionBarTitle(StringUtils.getString(this, R.string.action_about_application));
        // The title is set first, and refreshActionBar() then applies it.
        refreshActionBar();
    }

    public boolean handleMessage(Message msg) {
        // When the base activity handles the message, the panel never sees it. Otherwise the
        // panel's answer is returned, or false if there is no panel.
        if (super.handleMessage(msg)) {
            return true;
        }
        if (this.representationController != null) {
            return this.representationController.handleMessage(msg);
        }
        Logger.logNull("aboutApplicationRepresentationController", "handleMessage");
        return false;
    }

    @Override // android.app.Activity
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The base result handling runs first, then the panel gets the same request code, result
        // code and data.
        super.onActivityResult(requestCode, resultCode, data);
        if (this.representationController != null) {
            this.representationController.handleActivityResult(requestCode, resultCode, data);
        } else {
            Logger.logNull("aboutApplicationRepresentationController", "onActivityResult");
        }
    }

    @Override // android.app.Activity
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    @Override // android.app.Activity
    public void onStart() {
        super.onStart();
    }

    @Override // android.app.Activity
    public void onResume() {
        super.onResume();
        if (this.representationController != null) {
            this.representationController.onRefresh();
        } else {
            Logger.logNull("aboutApplicationRepresentationController", "onResume");
        }
    }

    /**
     * Required by View.OnClickListener, but clicks delivered here have no effect.
     */
    public void onClick(View view) {
    }

    @Override
    public String getTag() {
        return "AboutApplicationActivity";
    }
}
