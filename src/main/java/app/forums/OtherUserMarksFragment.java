/*
 * Shows the marks list for one element and hands nearly all of its behaviour to an
 * ElementMarksController. newInstance packs link parameters into the arguments bundle. bindViews
 * reads them back from the bundle that resolveBundle returns, builds the controller with several
 * callback objects, and then passes it every view from the inflated layout. The lifecycle
 * callbacks from onStart to onStop, plus permission results, activity results, messages, back
 * handling and token changes, are forwarded to the controller. When the controller is missing,
 * most of these log through Logger.logNull instead. saveState and restoreSavedState write the
 * element key and folder id and read them back into both the fragment fields and the controller.
 */
package app.forums;

import android.Manifest;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import model.ElementCodec;
import listeners.ElementClickListener;
import app.marks.ElementMarksController;
import app.adapter.ElementArgs;
import logging.Logger;
import app.util.StringUtils;
import app.ui.BundleUtils;

import ru.talvovan.app_288000054410.BaseActivity;
import ru.talvovan.app_288000054410.OneElementActivity;
import ru.talvovan.app_288000054410.R;
import ru.talvovan.app_288000054410.utils.EditTextWithKeyPrelistener;
import ru.talvovan.app_288000054410.utils.FlowLayout;

public class OtherUserMarksFragment extends MarksBaseFragment implements View.OnClickListener {
    /**
     * Stays null until bindViews runs, so every delegating method below checks it before use; most
     * of them log the miss rather than fail.
     */
    private ElementMarksController controller;

    /**
     * Set only at the very end of bindViews and cleared only by onCreateView when it inflates a
     * fresh view, so one inflated view gets exactly one controller.
     */
    private boolean viewBound = false;
    /**
     * A value of -1 means unset for this field and the two below; restoreSavedState uses these
     * values to build its defaults.
     */
    private int elementNumber = -1;
    private int elementType = -1;
    private int folderId = -1;

    /**
     * serId and numId form the starting mark key only when both are at least 0; incrementId is
     * passed to the controller separately whatever its value.
     */
    private int serId = -1;
    private int numId = -1;
    private int incrementId = -1;


    /**
     * Builds the screen key from type first, then number; for example, type 2 and number 15 give
     * "2:15=marks". getScreenName calls it with the controller's copies of these values.
     */
    public static String marksKey(int elementType, int elementNumber) {
        return String.format("%d:%d=marks", elementType, elementNumber);
    }

    /**
     * A null linkParams yields an empty bundle, so bindViews falls back to its defaults: -1 ids,
     * no reminder flag and an empty search string. The keys written here are the same ones that
     * bindViews, saveState and restoreSavedState read.
     */
    public static OtherUserMarksFragment newInstance(ElementArgs.LinkParams linkParams) {
        Bundle args = new Bundle();
        if (linkParams != null) {
            args.putString("bundle_param_element", linkParams.elementKey);
            args.putString("marks_try_open_reminder", linkParams.tryOpenReminder);
            args.putString("marks_search_string", linkParams.searchString);
            args.putInt("marks_folder_id", linkParams.folderId);
            args.putInt("start_mark_increment_id", linkParams.startMarkIncrementId);
            args.putInt("start_mark_ser_id", linkParams.startMarkSerId);
            args.putInt("start_mark_num_id", linkParams.startMarkNumId);
        }
        OtherUserMarksFragment fragment = new OtherUserMarksFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Runs at most once per inflated view: the viewBound guard stops repeat calls, and onCreateView clears
     * it only when it inflates a new view. Each run builds a new controller.
     */
    public void bindViews(View view, Bundle savedInstanceState) {
        if (viewBound) return;
        if (view == null) return;

        // All fields are reset before reading, so a rebinding with a bundle that lacks some keys
        // does not carry over values from the previous binding.
        elementNumber = -1;
        elementType = -1;
        folderId = -1;
        serId = -1;
        numId = -1;
        incrementId = -1;
        // The returned bundle may be null; in that case every field keeps the -1 or empty default
        // set above, and the controller is still built from them.
        Bundle args = resolveBundle(savedInstanceState);

        Logger.ElementKey startKey = null;
        boolean tryOpenReminder = false;
        String searchString = "";
        if (args != null) {
            String serializedElement = BundleUtils.getString(args, "bundle_param_element", "");
            Logger.ElementKey elementKey = ElementCodec.parseKey(serializedElement);
            elementType = elementKey.first;
            elementNumber = elementKey.second;

            tryOpenReminder = BundleUtils.getBoolean(args, "marks_try_open_reminder", false);
            searchString = BundleUtils.getString(args, "marks_search_string", "");
            folderId = BundleUtils.getInt(args, "marks_folder_id", -1);
            serId = BundleUtils.getInt(args, "start_mark_ser_id", -1);
            numId = BundleUtils.getInt(args, "start_mark_num_id", -1);
            // Both ids must be valid for a start key; for example, ser 3 and num 7 give the key
            // (3, 7), while ser 3 and num -1 leave startKey null, so the controller gets no
            // starting mark.
            if (serId >= 0 && numId >= 0) {
                startKey = new Logger.ElementKey(serId, numId);
            }
            incrementId = BundleUtils.getInt(args, "start_mark_increment_id", -1);
        }
        // The constructor takes elementNumber before elementType, the reverse of marksKey and
        // ElementCodec.encode.
        controller = new ElementMarksController(getMainActivity(), this, elementNumber, elementType,
                folderId, startKey, incrementId, tryOpenReminder, searchString, 15,
                new ElementClickListener() {
                    @Override
                    public void onElementClick(final ElementCodec element, final int creatorId) {
                        // A null element is ignored; any other element is registered as a query
                        // with the fixed argument 3.
                        if (element != null) {
                            OtherUserMarksFragment.this.registerQuery(element, 3);
                        }
                    }
                },
                new ElementMarksController.StoragePermissionListener() {
                    @Override
                    public void onRequestStoragePermission() {
                        // The permission result comes back through onRequestPermissionsResult, which passes it to the
                        // controller.
                        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 15);
                    }
                },
                new ElementMarksController.ShareListener() {
                    @Override
                    public void onShare() {
                        // Uses this fragment's own tag as the string handed to the callback, so
                        // the receiver can tell which fragment asked to share.
                        notifyStringCallback(OtherUserMarksFragment.this.getTag());
                    }
                },
                new ElementMarksController.PointProvider() {
                    @Override
                    public Point getPoint() {
                        return OtherUserMarksFragment.this.getScreenSize();
                    }
                },
                new ElementMarksController.UserInfoListener() {
                    @Override
                    public void onUserClick(int creatorType, int creatorNumber) {
                        // Any difference in type or number opens the creator as its own element.
                        // For example, with element 2:15 shown and creator 2:16, openElement gets
                        // number 16 and then type 2, in that argument order.
                        if (elementType != creatorType || elementNumber != creatorNumber) {
                            BaseActivity.openElement(getMainActivity(), creatorNumber, creatorType);
                            return;
                        }
                        // The creator is the element shown here: switch to its info page
                        BaseActivity context = OtherUserMarksFragment.this.getMainActivity();
                        // The instanceof and null checks mean that in any other host activity,
                        // clicking the shown element's own creator does nothing.
                        if (context != null && context instanceof OneElementActivity &&
                                ((OneElementActivity) OtherUserMarksFragment.this.getMainActivity()).elementController != null) {
                            ((OneElementActivity) OtherUserMarksFragment.this.getMainActivity()).elementController.openTab(StringUtils.getString(context, R.string.action_element_info), null, false);
                        }
                    }
                });

        // All views come from other_user_marks_fragment_layout, inflated in onCreateView.
        LinearLayout ivAlarmsLayout = (LinearLayout) view.findViewById(R.id.otherUserMarksAlarmsLayout);
        ImageView ivAlarmImage = (ImageView) view.findViewById(R.id.otherUserMarksAlarmImage);
        TextView ivAlarmCaption = (TextView) view.findViewById(R.id.otherUserMarksAlarmCaption);
        RelativeLayout ivAlarmAnimationLayout = (RelativeLayout) view.findViewById(R.id.otherUserMarksAlarmAnimationLayout);
        TextView ivAlarmAnimationCountText = (TextView) view.findViewById(R.id.otherUserMarksAlarmAnimationCountText);
        LinearLayout rootLayout = (LinearLayout) view.findViewById(R.id.otherUserMarksBaseLayout);
        LinearLayout ivFilterLayout = (LinearLayout) view.findViewById(R.id.otherUserMarksFilterLayout);
        LinearLayout ivClearFilterLayout = (LinearLayout) view.findViewById(R.id.otherUserMarksDropFiltersImgLayout);
        ImageView dropfiltersimg = (ImageView) view.findViewById(R.id.otherUserMarksDropFiltersImg);
        LinearLayout ivColorFilterLayout = (LinearLayout) view.findViewById(R.id.otherUserMarksColorFilterLayout);
        Spinner colorfilterspinner = (Spinner) view.findViewById(R.id.otherUserMarksColorFilter);
        ImageView colorfilterimg = (ImageView) view.findViewById(R.id.otherUserMarksColorFilterImage);
        LinearLayout ivReminderFilterLayout = (LinearLayout) view.findViewById(R.id.otherUserMarksReminderFilterLayout);
        Spinner reminderFilterSpinner = (Spinner) view.findViewById(R.id.otherUserMarksReminderFilter);
        ImageView reminderFilterImage = (ImageView) view.findViewById(R.id.otherUserMarksReminderFilterImage);
        LinearLayout ivFilterBottomLayout = (LinearLayout) view.findViewById(R.id.otherUserMarksSearchBtnLay);
        ImageView searchBtnFromFilters = (ImageView) view.findViewById(R.id.otherUserMarksSearchBtnFromFilters);
        LinearLayout ivSearchLayout = (LinearLayout) view.findViewById(R.id.otherUserMarksSearchLayout);
        ImageView ivSearchShowBtn = (ImageView) view.findViewById(R.id.otherUserMarksSearchBtn);
        LinearLayout ivSearchEditBtnLayout = (LinearLayout) view.findViewById(R.id.otherUserMarksSearchEditLayout);
        EditText ivSearchEditText = (EditText) view.findViewById(R.id.otherUserMarksSearchText);
        ImageView searchProgDef = (ImageView) view.findViewById(R.id.otherUserMarksSearchProgress);
        LinearLayout ivSearchBtnLayout = (LinearLayout) view.findViewById(R.id.otherUserMarksSearchBtnDefaultLayout);
        ImageView ivSearchBtn = (ImageView) view.findViewById(R.id.otherUserMarksSearchBtnDefault);
        LinearLayout ivSearchresultsLayout = (LinearLayout) view.findViewById(R.id.otherUserMarksSearchNavigationLayout);
        TextView ivSearchresultsText = (TextView) view.findViewById(R.id.otherUserMarksSearchNavigationText);
        ImageView searchResultNextBtn = (ImageView) view.findViewById(R.id.otherUserMarksSearchNavigationNextBtn);
        ImageView searchResultPrevBtn = (ImageView) view.findViewById(R.id.otherUserMarksSearchNavigationPrevBtn);
        LinearLayout ivSearchCloseLayout = (LinearLayout) view.findViewById(R.id.otherUserMarksSearchCloseLay);
        ImageView ivSearchCloseBtn = (ImageView) view.findViewById(R.id.otherUserMarksSearchClose);
        ScrollView ivNoMarksAtAllScrollView = (ScrollView) view.findViewById(R.id.otherUserMarksNoMarksScrollView);
        LinearLayout ivNoMarksAtAllTotalLayout = (LinearLayout) view.findViewById(R.id.otherUserMarksNoMarksTotalLayout);
        LinearLayout ivNoMarksCaptionTopLayout = (LinearLayout) view.findViewById(R.id.otherUserMarksNoMarksCaptionTopLayout);
        LinearLayout ivNoMarksReminderLayout = (LinearLayout) view.findViewById(R.id.otherUserMarksNoMarksReminderLayout);
        TextView ivNoMarksReminderText = (TextView) view.findViewById(R.id.otherUserMarksNoMarksReminderMessage);
        TextView ivNoMarksReminderHideButton = (TextView) view.findViewById(R.id.otherUserMarksNoMarksReminderButtonHide);
        TextView ivNoMarksCaptionText = (TextView) view.findViewById(R.id.otherUserMarksNoMarksCaptionText);
        LinearLayout ivNoMarksAddMarkLayout = (LinearLayout) view.findViewById(R.id.otherUserMarksNoMarksAddMarkLayout);
        TextView ivNoMarksAddMarkAddText = (TextView) view.findViewById(R.id.otherUserMarksNoMarksAddMarkAddText);
        LinearLayout ivNoMarksDummyBottomLayout = (LinearLayout) view.findViewById(R.id.otherUserMarksNoMarksDummyBottomLayout);
        TextView ivNoMarksCaptionTextInvisible = (TextView) view.findViewById(R.id.otherUserMarksNoMarksCaptionTextInvisible);
        LinearLayout ivListViewLayout = (LinearLayout) view.findViewById(R.id.otherUserMarksListViewLayout);
        LinearLayout ivListViewUpFolderLayout = (LinearLayout) view.findViewById(R.id.otherUserMarksListViewUpFolderLayout);
        LinearLayout ivListViewCopyCutLayout = (LinearLayout) view.findViewById(R.id.otherUserMarksListViewCopyCutLayout);
        ListView listView = (ListView) view.findViewById(R.id.otherUserMarksListView);
        LinearLayout sendMarkPanel = (LinearLayout) view.findViewById(R.id.otherUserMarksSendMarkPanel);
        Spinner autoCancelSpinner = (Spinner) view.findViewById(R.id.otherUserMarksDummySpinner);
        ImageButton btnFlag = (ImageButton) view.findViewById(R.id.otherUserMarksBtnFlag);
        ImageButton btnReminder = (ImageButton) view.findViewById(R.id.otherUserMarksBtnReminder);
        LinearLayout ivMarkTextLayout = (LinearLayout) view.findViewById(R.id.otherUserMarksMarkTextLayout);
        EditTextWithKeyPrelistener ivMarkText = (EditTextWithKeyPrelistener) view.findViewById(R.id.otherUserMarksMarkText);
        ImageView ivMenuImg = (ImageView) view.findViewById(R.id.otherUserMarksMenuImg);
        LinearLayout btnSendLayout = (LinearLayout) view.findViewById(R.id.otherUserMarksBtnSendLayout);
        ImageView btnSend = (ImageView) view.findViewById(R.id.otherUserMarksBtnSend);
        TextView ivSelectedReminder = (TextView) view.findViewById(R.id.otherUserMarksSendMarkPanelReminderText);
        ScrollView ivSendAttachmentsScrollView = (ScrollView) view.findViewById(R.id.otherUserMarksSendAttachmentsScrollView);
        FlowLayout ivSendAttachmentsPanel = (FlowLayout) view.findViewById(R.id.otherUserMarksSendAttachmentsPanel);
        ImageView plusImg = (ImageView) view.findViewById(R.id.otherUserMarksAddMarkImg);
        LinearLayout preloaderLayout = (LinearLayout) view.findViewById(R.id.oneElementMarksFragmentPreloaderLayout);
        ImageView preloaderImageView = (ImageView) view.findViewById(R.id.oneElementMarksFragmentPreloaderImageView);
        LinearLayout ivFavoriteButtonLayout = (LinearLayout) view.findViewById(R.id.otherUserMarksFavoriteLayout);
        ImageView ivFavoriteButton = (ImageView) view.findViewById(R.id.otherUserMarksFavoriteImg);

        // The controller takes the views by position, so this order must match its parameter list
        // exactly. The literal null goes to the parameter between ivSendAttachmentsPanel and
        // plusImg.
        controller.bindViews(ivAlarmsLayout, ivAlarmImage, ivAlarmCaption, ivAlarmAnimationLayout, ivAlarmAnimationCountText,
                rootLayout, ivFilterLayout, ivClearFilterLayout, dropfiltersimg, ivColorFilterLayout, colorfilterspinner, colorfilterimg,
                ivReminderFilterLayout, reminderFilterSpinner, reminderFilterImage, ivFilterBottomLayout, searchBtnFromFilters,
                ivSearchLayout, ivSearchShowBtn, ivSearchEditBtnLayout, ivSearchEditText, searchProgDef, ivSearchBtnLayout,
                ivSearchBtn, ivSearchresultsLayout, ivSearchresultsText, searchResultNextBtn, searchResultPrevBtn, ivSearchCloseLayout,
                ivSearchCloseBtn, ivNoMarksAtAllScrollView, ivNoMarksAtAllTotalLayout, ivNoMarksCaptionTopLayout, ivNoMarksReminderLayout,
                ivNoMarksReminderText, ivNoMarksReminderHideButton, ivNoMarksCaptionText, ivNoMarksAddMarkLayout, ivNoMarksAddMarkAddText,
                ivNoMarksDummyBottomLayout, ivNoMarksCaptionTextInvisible, ivListViewLayout, ivListViewUpFolderLayout,
                ivListViewCopyCutLayout, listView, sendMarkPanel, autoCancelSpinner, btnFlag, btnReminder,
                ivMarkTextLayout, ivMarkText, ivMenuImg, btnSendLayout, btnSend, ivSelectedReminder, ivSendAttachmentsScrollView,
                ivSendAttachmentsPanel, null, plusImg, preloaderLayout, preloaderImageView, ivFavoriteButtonLayout, ivFavoriteButton);
        // This is reached only after the controller has all its views; the early return for a null
        // view leaves the flag false, so a later call can still bind.
        viewBound = true;
    }

    /**
     * Forwards to the controller; before binding it only logs.
     */
    public void showCreateFolderDialog() {
        if (controller != null) {
            controller.showCreateFolderDialog();
        } else {
            Logger.logNull("elementMarksRepresentationController", "showCreateFolderDialog");
        }
    }

    @Override
    public void onPause() {
        // super runs first and the controller pauses after it; the onResume, onStart and onStop
        // overrides below keep the same order.
        super.onPause();
        if (controller != null) {
            controller.onPause();
        } else {
            Logger.logNull("elementMarksRepresentationController", "onPause");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (controller != null) {
            controller.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else {
            Logger.logNull("elementMarksRepresentationController", "onRequestPermissionsResult");
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (controller != null) {
            controller.onResume();
        } else {
            Logger.logNull("elementMarksRepresentationController", "onResume");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (controller != null) {
            controller.onStart();
        } else {
            Logger.logNull("elementMarksRepresentationController", "onStart");
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (controller != null) {
            controller.onStop();
        } else {
            Logger.logNull("elementMarksRepresentationController", "onStop");
        }
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onKeyboardHidden(int height) {
        super.onKeyboardHidden(height);
    }

    @Override
    public void onTokenChanged(boolean isTokenValid) {
        if (controller != null) {
            controller.onTokenChanged(isTokenValid);
        }
    }

    @Override
    public void saveState(Bundle outState) {
        if (outState == null) {
            return;
        }
        // Saving state is best effort; failures are ignored
        try {
            BundleUtils.putString(outState, "bundle_param_element", ElementCodec.encode(elementType, elementNumber));
            BundleUtils.putInt(outState, "marks_folder_id", getMarksFolderId());
        } catch (Exception e) {
        }
    }

    @Override
    protected void restoreSavedState(Bundle savedInstanceState) {
        super.restoreSavedState(savedInstanceState);


        if (savedInstanceState == null) {
            return;
        }

        // The fallback is built from the current element; for example, type 2 and number 15 fall
        // back to ElementCodec.encode(2, 15), while -1 in either value falls back to "".
        BundleUtils.BundleValue result = BundleUtils.readString(savedInstanceState, "bundle_param_element",
                elementNumber >= 0 && elementType >= 0 ? ElementCodec.encode(elementType, elementNumber) : "");

        if (result != null && result.found) {
            String element = result.stringValue;
            Logger.ElementKey elementKey = ElementCodec.parseKey(element);
            elementType = elementKey.first;
            elementNumber = elementKey.second;
            if (controller != null) {
                controller.elementType = elementType;
                controller.elementNumber = elementNumber;
            }
        }

        // The same result variable is reused for each key. The reminder flag goes only to the
        // controller and is not kept in a field, so it is dropped when no controller exists yet.
        result = BundleUtils.readBoolean(savedInstanceState, "marks_try_open_reminder", false);
        if (result != null && result.found) {
            boolean flag = result.booleanValue;
            if (controller != null) {
                controller.setTryOpenReminder(flag);
            }
        }
        result = BundleUtils.readString(savedInstanceState, "marks_search_string", "");
        if (result != null && result.found) {
            String searchRequest = result.stringValue;
            if (controller != null) {
                controller.setSearchString(searchRequest);
            }
        }
        // Falls back to the current folderId, which keeps -1 if nothing was set before.
        result = BundleUtils.readInt(savedInstanceState, "marks_folder_id", folderId);
        if (result != null && result.found) {
            folderId = result.intValue;
            if (controller != null) {
                controller.folderId = folderId;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getCachedView() == null) {
            View view = inflater.inflate(R.layout.other_user_marks_fragment_layout, container, false);
            // Need to bind views again
            viewBound = false;
            setCachedView(view);
            bindViews(view, savedInstanceState);
        } else {
            invalidateView();
        }
        return getCachedView();
    }

    @Override
    public String getScreenName() {
        if (controller != null) {
            return marksKey(controller.elementType, controller.elementNumber);
        }
        Logger.logNull("elementMarksRepresentationController", "getActivityInfoForLast");
        return "";
    }

    @Override
    public String getDescription() {
        return String.format("OneElementMarksFragment>%s", String.format("element=%d:%d", elementType, elementNumber));
    }

    @Override
    public boolean isModal() {
        if (controller != null) {
            if (controller.handleBackPressed()) {
                return true;
            }
        } else {
            Logger.logNull("elementMarksRepresentationController", "handleBackPressed");
        }
        return super.isModal();
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (controller != null) {
            return controller.handleMessage(msg);
        }
        Logger.logNull("elementMarksRepresentationController", "handleMessage");
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        long totalStart = Logger.timing("OEMF.onActivityCreated>", 0L);
        Logger.timing("OEMF.onActivityCreated<", totalStart);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (controller != null) {
            controller.onActivityResult(requestCode, resultCode, data);
        } else {
            Logger.logNull("elementMarksRepresentationController", "onActivityResult");
        }
    }

    public void changeFilters(int filters) {
        // The filters value is passed unchanged to the controller, which changes its filters so
        // that a mark becomes visible.
        if (controller != null) {
            controller.changeFiltersForMarkToBeVisible(filters);
        } else {
            Logger.logNull("elementMarksRepresentationController", "changeFiltersForMarkToBeVisible");
        }
    }

    public int getMarksFolderId() {
        // Returns -1 without a controller, the same unset value the fields use, so saveState
        // writes -1 in that case.
        return controller != null ? controller.getMarksFolderId() : -1;
    }
}
