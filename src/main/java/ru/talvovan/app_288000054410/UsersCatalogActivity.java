/*
 * Shows the user catalog screen and delegates it to a CatalogController. onCreate reads up to
 * three optional intent extras: a default group element, an element to scroll to first, and how
 * many groups to show at start. It passes them to the controller's constructor, then binds the
 * search, list, empty-state, filter and preloader views. Lifecycle events, scroll changes and
 * handler messages go to the controller whenever it exists. saveState writes the default group
 * element back as a "type:id" string under the same key name onCreate reads from the intent.
 */
package ru.talvovan.app_288000054410;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import marks.CatalogController;

import model.ElementCodec;
import app.elements.ElementFactory;

import logging.Logger;

import app.ui.BundleUtils;
import app.ui.ViewUtils;

import java.util.HashMap;
import java.util.Map;

public class UsersCatalogActivity extends BaseActivity implements View.OnClickListener {
    private CatalogController catalogController;

    /**
     * Null, or -1 for the count, means the matching intent extra was absent or invalid.
     */
    private ElementCodec defaultGroupElement = null;
    private ElementCodec initialScrollElement = null;
    private int groupsToShowOnStart = -1;

    @Override
    public String getDebugInfo() {
        return "UsersCatalogActivity";
    }

    @Override
    public void invalidateActionBarForActivity() {
        super.invalidateActionBarForActivity();
        setActionBarTitle("Справочник");
        refreshActionBar();
    }

    /**
     * Forwards the scroll state only when the controller exists, and unlike the other callbacks it
     * logs nothing otherwise.
     */
    @Override
    public void onScrolledChanged(boolean pIsScrolled) {
        if (null != catalogController) {
            catalogController.setScrolled(pIsScrolled);
        }
    }

    /**
     * Skips a null bundle and writes nothing when no default group is set. For type 3 and id 42 it
     * stores "3:42", with the char ':' formatted through %s. Any exception from the element or the
     * bundle is swallowed, so saving state cannot abort.
     */
    @Override
    public void saveState(Bundle pStateToSave) {
        if (null == pStateToSave) {
            return;
        }
        try {
            if (null != defaultGroupElement) {
                BundleUtils.putString(pStateToSave, "USER_CATALOG_ACTIVITY_DEFAULT_GROUP_ELEMENT",
                        String.format("%d%s%d", defaultGroupElement.getType(),
                                ':',
                                defaultGroupElement.getId()
                        ));
            }
        } catch (Exception e) {
        }
    }

    @Override
    public boolean handleMessage(Message pMsg) {
        if(super.handleMessage(pMsg)) {
            return true;
        }
        if (null != catalogController) {
            return catalogController.handleMessage(pMsg);
        } else {
            Logger.logNull("userCatalogRepresentationController", "handleMessage");
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LayoutInflater inflater = BaseActivity.getInflater(this);
        View contentView = inflater.inflate(R.layout.activity_users_catalog, null);
        setContentView(contentView);
        Intent intent = this.getIntent();
        defaultGroupElement = null;
        initialScrollElement = null;
        groupsToShowOnStart = -1;
        // Declared here and not passed to anything else shown in this method.
        Map<String, ElementCodec> dictionary = new HashMap<String, ElementCodec>();
        if (null != intent) {
            ElementCodec.CountPair countPair;
            // Each extra is parsed as a pair and used only when isValidPair accepts it. The
            // element is created with the pair's second value as the first argument and its first
            // value as the second.
            countPair = ElementCodec.parsePair(
                    BundleUtils.getString(intent, "USER_CATALOG_ACTIVITY_DEFAULT_GROUP_ELEMENT", ""));
            if (ElementCodec.isValidPair(countPair)) {
                defaultGroupElement = ElementFactory.create(countPair.second, countPair.first);
            }
            countPair = ElementCodec.parsePair(
                    BundleUtils.getString(intent, "USER_CATALOG_INITIAL_ELEMENT_TO_SCROLL_TO", ""));
            if (ElementCodec.isValidPair(countPair)) {
                initialScrollElement = ElementFactory.create(countPair.second, countPair.first);
            }
            // Stays -1 when the extra is absent.
            groupsToShowOnStart = BundleUtils.getInt(intent,
                    "USER_CATALOG_NUMBER_OF_GROUPS_TO_SHOW_ON_START",
                    -1);
        }

        LinearLayout usersCatalogBtnSearch =
                (LinearLayout) findViewById(R.id.usersCatalogBtnSearch);
        ImageView usersCatalogGlobalSearchBtn =
                (ImageView) findViewById(R.id.usersCatalogGlobalSearchBtn);
        ImageView usersCatalogImgSearch =
                (ImageView) findViewById(R.id.usersCatalogImgSearch);
        EditText usersCatalogSearchText =
                (EditText) findViewById(R.id.usersCatalogSearchText);
        ImageView usersCatalogSearchTextClearImage =
                (ImageView) findViewById(R.id.usersCatalogSearchTextClearImage);
        ViewUtils.applyFont(usersCatalogSearchText);

        ExpandableListView usersCatalogAvailableUsersListView =
                (ExpandableListView) contentView.findViewById(R.id.usersCatalogAvailableUsersListView);
        ExpandableListView usersCatalogAvailableUsersFromDBListView =
                (ExpandableListView) contentView.findViewById(R.id.usersCatalogAvailableUsersFromDBListView);
        ListView usersCatalogCurrentSearchListView =
                (ListView) contentView.findViewById(R.id.usersCatalogCurrentSearchListView);
        LinearLayout usersCatalogNothingAvailableLayout =
                (LinearLayout) contentView.findViewById(R.id.usersCatalogNothingAvailableLayout);
        LinearLayout usersCatalogNothingAvailableCaptionLayout =
                (LinearLayout) contentView.findViewById(R.id.usersCatalogNothingAvailableCaptionLayout);
        TextView usersCatalogNothingAvailableCaption =
                (TextView) contentView.findViewById(R.id.usersCatalogNothingAvailableCaption);
        ViewUtils.applyFont(usersCatalogNothingAvailableCaption);

        HorizontalScrollView usersCatalogFiltersCBScroll =
                (HorizontalScrollView) contentView.findViewById(R.id.usersCatalogFiltersCBScroll);
        LinearLayout usersCatalogFiltersCBLayout =
                (LinearLayout) contentView.findViewById(R.id.usersCatalogFiltersCBLayout);

        LinearLayout usersCatalogActivityPreloaderLayout =
                (LinearLayout) contentView.findViewById(R.id.usersCatalogActivityPreloaderLayout);
        ImageView usersCatalogActivityPreloaderImageView =
                (ImageView) contentView.findViewById(R.id.usersCatalogActivityPreloaderImageView);

        // The item listener overrides nothing. The three intent-derived values reach the
        // controller at construction, before any views are bound.
        catalogController = new CatalogController(this, new CatalogController.ItemListener() {
        }, defaultGroupElement, initialScrollElement, groupsToShowOnStart);

        catalogController.bindViews(usersCatalogNothingAvailableLayout,
                usersCatalogNothingAvailableCaption, usersCatalogAvailableUsersListView,
                usersCatalogAvailableUsersFromDBListView, usersCatalogCurrentSearchListView,
                usersCatalogGlobalSearchBtn, usersCatalogSearchText,
                usersCatalogSearchTextClearImage, usersCatalogBtnSearch, usersCatalogImgSearch,
                usersCatalogNothingAvailableCaptionLayout, usersCatalogFiltersCBScroll,
                usersCatalogFiltersCBLayout, usersCatalogActivityPreloaderLayout,
                usersCatalogActivityPreloaderImageView);

    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onPause() {
        super.onPause();
        // Each lifecycle callback calls the base class first, then the controller's method of the
        // same name, and logs instead when the controller is null.
        if (null != catalogController) {
            catalogController.onPause();
        } else {
            Logger.logNull("userCatalogRepresentationController", "onPause");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (null != catalogController) {
            catalogController.onResume();
        } else {
            Logger.logNull("userCatalogRepresentationController", "onResume");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (null != catalogController) {
            catalogController.onStart();
        } else {
            Logger.logNull("userCatalogRepresentationController", "onStart");
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (null != catalogController) {
            catalogController.onStop();
        } else {
            Logger.logNull("userCatalogRepresentationController", "onStop");
        }
    }

}
