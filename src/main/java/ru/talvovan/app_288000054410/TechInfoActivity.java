/*
 * Shows the technical-info screen and hands its server text and four action views to a
 * TechInfoController. The controller's single callback handles a font-test request by opening a
 * password dialog. The dialog's validator checks the input against the key from expectedServerKey,
 * and the dialog's result decides whether FontTestActivity starts. The action-bar title comes from
 * a string resource.
 */
package ru.talvovan.app_288000054410;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import marks.TechInfoController;

import account.AccountFlags;

import app.util.StringUtils;

import app.ui.CheckPasswordDialog;

public class TechInfoActivity extends BaseActivity implements View.OnClickListener {
    private TechInfoController techInfoController;

    @Override
    public String getDebugInfo() {
        return "TechInfoActivity";
    }

    /**
     * Joins the AccountFlags prefix and suffix in that order. The validator compares input against
     * it with an exact, case-sensitive equals, so surrounding spaces make a match fail even though
     * the blank check trims.
     */
    public static String expectedServerKey() {
        return AccountFlags.getKeyPrefix() + AccountFlags.getKeySuffix();
    }

    @Override
    public void invalidateActionBarForActivity() {
        super.invalidateActionBarForActivity();
        setActionBarTitle(StringUtils.getString(this, R.string.action_tech_info));
        refreshActionBar();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set by resource id before the activity-level lookups below, which need it
        // in place.
        setContentView(R.layout.activity_tech_info);

        TextView serverText = (TextView) findViewById(R.id.activityTechInfoServerText);
        TextView sendLogButton = (TextView) findViewById(R.id.activityTechInfoSendLog);
        TextView sendScreenshotButton = (TextView) findViewById(R.id.activityTechInfoSendScreenshot);
        TextView clearIniButton = (TextView) findViewById(R.id.activityTechInfoClearIni);
        TextView fontTestButton = (TextView) findViewById(R.id.activityTechInfoFontTest);
        techInfoController = new TechInfoController(this, new TechInfoController.TechInfoCallback() {
            @Override
            public void onFontTestRequested() {
                CheckPasswordDialog.show(TechInfoActivity.this,
                        new CheckPasswordDialog.PasswordValidator() {
                            @Override
                            public int validate(String pass) {
                                // Null or whitespace-only input gives 0, an exact match with the
                                // key gives 2, and any other input gives 1.
                                if ((null == pass) || (0 == pass.trim().length())) {
                                    return 0;
                                }
                                return (pass.equals(expectedServerKey())) ? 2 : 1;
                            }
                        }, new CheckPasswordDialog.CheckPasswordCallback() {
                            @Override
                            public void onResult(int checkPasswordResult) {
                                // Only result 0 (the code was confirmed) opens the font test.
                                // Result 1 (cancel) and any other value do nothing.
                                switch (checkPasswordResult) {
                                    case 0:
                                        Intent fontTestIntent = new Intent(TechInfoActivity.this, FontTestActivity.class);
                                        // The font-test screen is started through
                                        // startActivitySafely with the "tia:font_test" tag.
                                        startActivitySafely(TechInfoActivity.this, fontTestIntent, "tia:font_test");
                                        break;
                                }

                            }
                        });

            }
        });

        // The five views are bound after the controller is built with its callback.
        techInfoController.bindViews(serverText, sendLogButton, sendScreenshotButton, clearIniButton, fontTestButton);
    }

    @Override
    public void onClick(View v) {
    }

}
