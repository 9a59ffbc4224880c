/*
 * Shows the marks list of one element on another user's screen, with nearly all work handed to an
 * ElementMarksController. newInstance packs link parameters into the arguments bundle.
 * onCreateView inflates the layout once and calls initAllViews, which reads those arguments,
 * builds the controller with callbacks back into this fragment and binds every layout view to it.
 * Lifecycle, permission, activity-result, message, token and back-press events are then forwarded
 * to the controller, and most of these log when it is still null. saveState and restoreSavedState
 * carry the element key and folder id across recreation, and restore also pushes restored values
 * into the live controller's fields.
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

import app.adapter.ElementArgs;
import listeners.ElementClickListener;
import model.ElementCodec;
import logging.Logger;
import app.marks.ElementMarksController;
import app.ui.BundleUtils;
import app.elements.ElementFactory;
import app.util.StringUtils;

import ru.talvovan.app_288000054410.BaseActivity;
import ru.talvovan.app_288000054410.OtherUserActivity;
import ru.talvovan.app_288000054410.R;
import ru.talvovan.app_288000054410.utils.EditTextWithKeyPrelistener;
import ru.talvovan.app_288000054410.utils.FlowLayout;

public class OtherUserMarksFragment2 extends MarksBaseFragment implements View.OnClickListener {

	/**
	 * Created only in initAllViews, so it is null before the first view is built; every delegating
	 * method below checks it before use.
	 */
	private ElementMarksController representationController;
	/**
	 * Guards initAllViews so the controller is built and bound once per inflated view;
	 * onCreateView clears it before initialising a fresh view.
	 */
	private boolean viewsInitialized = false;
	/**
	 * Element type and id stay -1 until parsed from the arguments; restoreSavedState treats both
	 * being non-negative as "an element is already known".
	 */
	private int elementId = -1;
	private int elementType = -1;
	/**
	 * Folder from the arguments; it is also the default when restoring the folder id from a saved
	 * bundle.
	 */
	private int folderId = -1;
	/**
	 * The serial and number ids below are combined into one start-mark key only when both are
	 * non-negative.
	 */
	private int startSerId = -1;
	private int startNumId = -1;
	/**
	 * Passed to the controller on its own, with no check against the start-mark ids.
	 */
	private int startIncrementId = -1;

	/**
	 * Builds the screen key from type and id, for example type 3 and id 42 give "3:42=marks";
	 * getScreenName feeds it the controller's current values.
	 */
	public static String buildMarksKey(int elementType, int elementId) {
		return String.format("%d:%d=marks", elementType, elementId);
	}

	public OtherUserMarksFragment2() {
	}

	/**
	 * With null linkParams an empty arguments bundle is still set, so every read in initAllViews
	 * falls back to its default. These keys are shared with initAllViews, saveState and
	 * restoreSavedState, so renaming one means changing every reader and writer.
	 */
	public static OtherUserMarksFragment2 newInstance(ElementArgs.LinkParams linkParams) {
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
		OtherUserMarksFragment2 fragment = new OtherUserMarksFragment2();
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout is inflated only when no cached view exists; later calls reuse the cached
		// view and only invalidate it, so the controller is not rebuilt.
		if (getCachedView() == null) {
			View view = inflater.inflate(R.layout.other_user_marks_fragment_layout, container, false);
			// Cleared before init so the guard in initAllViews lets the newly inflated view be
			// bound.
			viewsInitialized = false;
			setCachedView(view);
			initAllViews(view, savedInstanceState);
		} else {
			invalidateView();
		}

		return getCachedView();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	public int getElementId() {
		return elementId;
	}

	public int getElementType() {
		return elementType;
	}

	/**
	 * Reports the controller's current folder rather than the folderId field, so saveState records
	 * the folder the user is in now; -1 when no controller exists.
	 */
	public int getCurrentPosition() {
		if (representationController != null) {
			return representationController.getMarksFolderId();
		}
		return -1;
	}

	public void initAllViews(View view, Bundle savedInstanceState) {
		Logger.log("MARKSTEST", "initAllViews ->");
		// A second call for an already bound view returns at once, keeping the existing
		// controller.
		if (viewsInitialized) {
			return;
		}
		if (view == null) {
			return;
		}
		// Reset to -1 so that keys missing from the bundle leave defaults rather than values from
		// an earlier run.
		elementId = -1;
		elementType = -1;
		folderId = -1;
		startSerId = -1;
		startNumId = -1;
		startIncrementId = -1;
		boolean isTryOpenReminder = false;
		String searchString = "";

		// When resolveBundle yields null, every value keeps the default set above and the
		// controller is built with -1 ids.
		Bundle args = resolveBundle(savedInstanceState);
		Logger.ElementKey startMarkId = null;
		if (args != null) {
			String param_a = BundleUtils.getString(args, "bundle_param_element", "");
			// The decoded key's first part is the element type and its second is the element id,
			// the same pairing ElementCodec.encode writes in saveState.
			Logger.ElementKey element = ElementCodec.parseKey(param_a);
			elementType = element.first;
			elementId = element.second;

			isTryOpenReminder = BundleUtils.getBoolean(args, "marks_try_open_reminder", false);
			searchString = BundleUtils.getString(args, "marks_search_string", "");
			folderId = BundleUtils.getInt(args, "marks_folder_id", -1);

			// For example ser 5 and num 0 give the key (5, 0), while ser 5 and num -1 leave
			// startMarkId null.
			startSerId = BundleUtils.getInt(args, "start_mark_ser_id", -1);
			startNumId = BundleUtils.getInt(args, "start_mark_num_id", -1);
			// a start mark is only given when both of its ids are present
			if (startSerId >= 0 && startNumId >= 0) {
				startMarkId = new Logger.ElementKey(startSerId, startNumId);
			}
			startIncrementId = BundleUtils.getInt(args, "start_mark_increment_id", -1);
		}

		// The same code, 18, is used for the storage permission request below, so the result
		// forwarded from onRequestPermissionsResult carries the code the controller was given.
		int requestCode = 18;

        representationController = new ElementMarksController(getMainActivity(), this, elementId,
                elementType, folderId, startMarkId, startIncrementId, isTryOpenReminder, searchString,
                requestCode, new ElementClickListener() {
            @Override
            public void onElementClick(ElementCodec file, int position) {
                // Clicks with a null element are ignored; otherwise the element is registered with
                // query kind 3.
                if (file != null) {
                    registerQuery(file, 3);
                }
            }
        }, new ElementMarksController.StoragePermissionListener() {
            @Override
            public void onRequestStoragePermission() {
                // Requested through the fragment, so the answer arrives in this fragment's
                // onRequestPermissionsResult, which forwards it to the controller.
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 18);
            }
        }, new ElementMarksController.ShareListener() {
            @Override
            public void onShare() {
                // The share callback passes this fragment's tag to the string callback.
                notifyStringCallback(getTag());
            }
        }, new ElementMarksController.PointProvider() {
            @Override
            public Point getPoint() {
                // The controller gets the screen size on demand through this provider instead of
                // holding a reference to the activity.
                return getScreenSize();
            }
        }, new ElementMarksController.UserInfoListener() {
            @Override
            public void onUserClick(int elementType, int elementId) {
                // The qualified names compare against the fragment's own fields, because the
                // callback parameters shadow them; a click on the element shown here opens the
                // info tab instead of reopening the same marks.
                if (OtherUserMarksFragment2.this.elementType == elementType && OtherUserMarksFragment2.this.elementId == elementId) {
                    BaseActivity activity = getMainActivity();
                    if (activity != null) {
                        // The tab is opened only when the host is an OtherUserActivity with a tabs
                        // controller; in any other host the click does nothing.
                        if (activity instanceof OtherUserActivity) {
                            if (((OtherUserActivity) getMainActivity()).tabsController != null) {
                                ((OtherUserActivity) getMainActivity()).tabsController.openTab(StringUtils.getString(activity, R.string.action_other_user_info), null, false);
                            }
                        }

                    }
                } else {
                    // A click on any other element opens that element's marks screen.
                    BaseActivity.openElementMarks(getMainActivity(), ElementFactory.create(elementId, elementType), false);
                }
            }
        });
		Logger.log("MARKSTEST", "initAllViews findViewById>");
		// Each lookup casts to the widget type the controller expects; if the layout declares a
		// different type for an id, this cast throws ClassCastException.
		LinearLayout otherUserMarksAlarmsLayout = (LinearLayout) view.findViewById(R.id.otherUserMarksAlarmsLayout);
		ImageView otherUserMarksAlarmImage = (ImageView) view.findViewById(R.id.otherUserMarksAlarmImage);
		TextView otherUserMarksAlarmCaption = (TextView) view.findViewById(R.id.otherUserMarksAlarmCaption);
		RelativeLayout otherUserMarksAlarmAnimationLayout = (RelativeLayout) view.findViewById(R.id.otherUserMarksAlarmAnimationLayout);
		TextView otherUserMarksAlarmAnimationCountText = (TextView) view.findViewById(R.id.otherUserMarksAlarmAnimationCountText);
		LinearLayout otherUserMarksBaseLayout = (LinearLayout) view.findViewById(R.id.otherUserMarksBaseLayout);
		LinearLayout otherUserMarksFilterLayout = (LinearLayout) view.findViewById(R.id.otherUserMarksFilterLayout);
		LinearLayout otherUserMarksDropFiltersImgLayout = (LinearLayout) view.findViewById(R.id.otherUserMarksDropFiltersImgLayout);
		ImageView otherUserMarksDropFiltersImg = (ImageView) view.findViewById(R.id.otherUserMarksDropFiltersImg);
		LinearLayout otherUserMarksColorFilterLayout = (LinearLayout) view.findViewById(R.id.otherUserMarksColorFilterLayout);
		Spinner otherUserMarksColorFilter = (Spinner) view.findViewById(R.id.otherUserMarksColorFilter);
		ImageView otherUserMarksColorFilterImage = (ImageView) view.findViewById(R.id.otherUserMarksColorFilterImage);
		LinearLayout otherUserMarksReminderFilterLayout = (LinearLayout) view.findViewById(R.id.otherUserMarksReminderFilterLayout);
		Spinner otherUserMarksReminderFilter = (Spinner) view.findViewById(R.id.otherUserMarksReminderFilter);
		ImageView otherUserMarksReminderFilterImage = (ImageView) view.findViewById(R.id.otherUserMarksReminderFilterImage);
		LinearLayout otherUserMarksSearchBtnLay = (LinearLayout) view.findViewById(R.id.otherUserMarksSearchBtnLay);
		ImageView otherUserMarksSearchBtnFromFilters = (ImageView) view.findViewById(R.id.otherUserMarksSearchBtnFromFilters);

		LinearLayout otherUserMarksSearchLayout = (LinearLayout) view.findViewById(R.id.otherUserMarksSearchLayout);
		ImageView otherUserMarksSearchBtn = (ImageView) view.findViewById(R.id.otherUserMarksSearchBtn);
		LinearLayout otherUserMarksSearchEditLayout = (LinearLayout) view.findViewById(R.id.otherUserMarksSearchEditLayout);
		EditText otherUserMarksSearchText = (EditText) view.findViewById(R.id.otherUserMarksSearchText);
		ImageView otherUserMarksSearchProgress = (ImageView) view.findViewById(R.id.otherUserMarksSearchProgress);
		LinearLayout otherUserMarksSearchBtnDefaultLayout = (LinearLayout) view
		        .findViewById(R.id.otherUserMarksSearchBtnDefaultLayout);
		ImageView otherUserMarksSearchBtnDefault = (ImageView) view.findViewById(R.id.otherUserMarksSearchBtnDefault);
		LinearLayout otherUserMarksSearchNavigationLayout = (LinearLayout) view
		        .findViewById(R.id.otherUserMarksSearchNavigationLayout);
		TextView otherUserMarksSearchNavigationText = (TextView) view.findViewById(R.id.otherUserMarksSearchNavigationText);
		ImageView otherUserMarksSearchNavigationNextBtn = (ImageView) view
		        .findViewById(R.id.otherUserMarksSearchNavigationNextBtn);
		ImageView otherUserMarksSearchNavigationPrevBtn = (ImageView) view
		        .findViewById(R.id.otherUserMarksSearchNavigationPrevBtn);
		LinearLayout otherUserMarksSearchCloseLay = (LinearLayout) view.findViewById(R.id.otherUserMarksSearchCloseLay);
		ImageView otherUserMarksSearchClose = (ImageView) view.findViewById(R.id.otherUserMarksSearchClose);

		ScrollView otherUserMarksNoMarksScrollView = (ScrollView) view
		        .findViewById(R.id.otherUserMarksNoMarksScrollView);
		LinearLayout otherUserMarksNoMarksTotalLayout = (LinearLayout) view
		        .findViewById(R.id.otherUserMarksNoMarksTotalLayout);
		LinearLayout otherUserMarksNoMarksCaptionTopLayout = (LinearLayout) view
		        .findViewById(R.id.otherUserMarksNoMarksCaptionTopLayout);
		LinearLayout otherUserMarksNoMarksReminderLayout = (LinearLayout) view
		        .findViewById(R.id.otherUserMarksNoMarksReminderLayout);
		TextView otherUserMarksNoMarksReminderMessage = (TextView) view
		        .findViewById(R.id.otherUserMarksNoMarksReminderMessage);
		TextView otherUserMarksNoMarksReminderButtonHide = (TextView) view
		        .findViewById(R.id.otherUserMarksNoMarksReminderButtonHide);

		TextView otherUserMarksNoMarksCaptionText = (TextView) view.findViewById(R.id.otherUserMarksNoMarksCaptionText);
		LinearLayout otherUserMarksNoMarksAddMarkLayout = (LinearLayout) view
		        .findViewById(R.id.otherUserMarksNoMarksAddMarkLayout);
		TextView otherUserMarksNoMarksAddMarkAddText = (TextView) view.findViewById(R.id.otherUserMarksNoMarksAddMarkAddText);
		LinearLayout otherUserMarksNoMarksDummyBottomLayout = (LinearLayout) view.findViewById(R.id.otherUserMarksNoMarksDummyBottomLayout);
		TextView otherUserMarksNoMarksCaptionTextInvisible = (TextView) view.findViewById(R.id.otherUserMarksNoMarksCaptionTextInvisible);

		LinearLayout otherUserMarksListViewLayout = (LinearLayout) view
		        .findViewById(R.id.otherUserMarksListViewLayout);
		LinearLayout otherUserMarksListViewUpFolderLayout = (LinearLayout) view
		        .findViewById(R.id.otherUserMarksListViewUpFolderLayout);
		LinearLayout otherUserMarksListViewCopyCutLayout = (LinearLayout) view.findViewById(R.id.otherUserMarksListViewCopyCutLayout);
		ListView otherUserMarksListView = (ListView) view.findViewById(R.id.otherUserMarksListView);
		LinearLayout otherUserMarksSendMarkPanel = (LinearLayout) view.findViewById(R.id.otherUserMarksSendMarkPanel);
		Spinner otherUserMarksDummySpinner = (Spinner) view.findViewById(R.id.otherUserMarksDummySpinner);
		ImageButton otherUserMarksBtnFlag = (ImageButton) view.findViewById(R.id.otherUserMarksBtnFlag);
		ImageButton otherUserMarksBtnReminder = (ImageButton) view.findViewById(R.id.otherUserMarksBtnReminder);
		LinearLayout otherUserMarksMarkTextLayout = (LinearLayout) view.findViewById(R.id.otherUserMarksMarkTextLayout);
		EditTextWithKeyPrelistener otherUserMarksMarkText = (EditTextWithKeyPrelistener) view.findViewById(R.id.otherUserMarksMarkText);
		ImageView otherUserMarksMenuImg = (ImageView) view.findViewById(R.id.otherUserMarksMenuImg);
		LinearLayout otherUserMarksBtnSendLayout = (LinearLayout) view.findViewById(R.id.otherUserMarksBtnSendLayout);
		ImageView otherUserMarksBtnSend = (ImageView) view.findViewById(R.id.otherUserMarksBtnSend);
		TextView otherUserMarksSendMarkPanelReminderText = (TextView) view
		        .findViewById(R.id.otherUserMarksSendMarkPanelReminderText);
		ScrollView otherUserMarksSendAttachmentsScrollView = (ScrollView) view.findViewById(
                R.id.otherUserMarksSendAttachmentsScrollView);
		FlowLayout otherUserMarksSendAttachmentsPanel = (FlowLayout) view.findViewById(
                R.id.otherUserMarksSendAttachmentsPanel);
		ImageView otherUserMarksAddMarkImg = (ImageView) view.findViewById(R.id.otherUserMarksAddMarkImg);

		LinearLayout oneElementMarksFragmentPreloaderLayout = (LinearLayout) view
		        .findViewById(R.id.oneElementMarksFragmentPreloaderLayout);
		ImageView oneElementMarksFragmentPreloaderImageView = (ImageView) view
		        .findViewById(R.id.oneElementMarksFragmentPreloaderImageView);
		LinearLayout otherUserMarksFavoriteLayout = (LinearLayout) view.findViewById(R.id.otherUserMarksFavoriteLayout);
		ImageView otherUserMarksFavoriteImg = (ImageView) view.findViewById(R.id.otherUserMarksFavoriteImg);

		// Arguments are positional, so their order must match the controller's parameter list
		// exactly; one slot, between the attachments panel and the add-mark image, is passed null.
		representationController.bindViews(otherUserMarksAlarmsLayout, otherUserMarksAlarmImage, otherUserMarksAlarmCaption,
		        otherUserMarksAlarmAnimationLayout, otherUserMarksAlarmAnimationCountText,

		        otherUserMarksBaseLayout,

		        otherUserMarksFilterLayout, otherUserMarksDropFiltersImgLayout, otherUserMarksDropFiltersImg,
                otherUserMarksColorFilterLayout, otherUserMarksColorFilter, otherUserMarksColorFilterImage,
                otherUserMarksReminderFilterLayout, otherUserMarksReminderFilter, otherUserMarksReminderFilterImage,

		        otherUserMarksSearchBtnLay, otherUserMarksSearchBtnFromFilters,

		        otherUserMarksSearchLayout, otherUserMarksSearchBtn, otherUserMarksSearchEditLayout,
                otherUserMarksSearchText, otherUserMarksSearchProgress, otherUserMarksSearchBtnDefaultLayout,
                otherUserMarksSearchBtnDefault, otherUserMarksSearchNavigationLayout, otherUserMarksSearchNavigationText,
                otherUserMarksSearchNavigationNextBtn, otherUserMarksSearchNavigationPrevBtn,
                otherUserMarksSearchCloseLay, otherUserMarksSearchClose,

		        otherUserMarksNoMarksScrollView, otherUserMarksNoMarksTotalLayout,
                otherUserMarksNoMarksCaptionTopLayout,
                otherUserMarksNoMarksReminderLayout, otherUserMarksNoMarksReminderMessage,
                otherUserMarksNoMarksReminderButtonHide,
                otherUserMarksNoMarksCaptionText, otherUserMarksNoMarksAddMarkLayout,
                otherUserMarksNoMarksAddMarkAddText, otherUserMarksNoMarksDummyBottomLayout,
                otherUserMarksNoMarksCaptionTextInvisible,

		        otherUserMarksListViewLayout, otherUserMarksListViewUpFolderLayout,
                otherUserMarksListViewCopyCutLayout, otherUserMarksListView, otherUserMarksSendMarkPanel,
                otherUserMarksDummySpinner, otherUserMarksBtnFlag, otherUserMarksBtnReminder,
                otherUserMarksMarkTextLayout,
                otherUserMarksMarkText,
                otherUserMarksMenuImg, otherUserMarksBtnSendLayout, otherUserMarksBtnSend,
                otherUserMarksSendMarkPanelReminderText,

		        otherUserMarksSendAttachmentsScrollView,
                otherUserMarksSendAttachmentsPanel, null, otherUserMarksAddMarkImg,

		        oneElementMarksFragmentPreloaderLayout, oneElementMarksFragmentPreloaderImageView,

		        otherUserMarksFavoriteLayout, otherUserMarksFavoriteImg);
		Logger.log("MARKSTEST", "initAllViews setViews<");
		// Set only after binding succeeds, so if anything above throws, the flag stays false and
		// the next call to initAllViews retries.
		viewsInitialized = true;
		Logger.log("MARKSTEST", "initAllViews <");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Calls super first, then lets the controller handle the result, including any request it
		// started with code 18.
		super.onActivityResult(requestCode, resultCode, data);
		if (representationController != null) {
			representationController.onActivityResult(requestCode, resultCode, data);
		} else {
			Logger.logNull("elementMarksRepresentationController", "user.onActivityResult");
		}
	}

	/**
	 * Empty: the fragment is a click listener but takes no action on clicks itself.
	 */
	@Override
	public void onClick(View view) {
	}

	/**
	 * Does nothing, without logging, when the controller has not been built yet.
	 */
	public void refreshMarks() {
		if (representationController != null) {
			representationController.refresh();
		}
	}

	/**
	 * Opens the create-folder dialog through the controller; when the controller is absent, the
	 * call is only logged.
	 */
	public void showCreateFolderDialog() {
		if (representationController != null) {
			representationController.showCreateFolderDialog();
		} else {
			Logger.logNull("elementMarksRepresentationController", "user.showCreateFolderDialog");
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Every lifecycle callback calls super first and then forwards the event to the
		// controller.
		if (representationController != null) {
			representationController.onPause();
		} else {
			Logger.logNull("elementMarksRepresentationController", "user.onPause");
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Super is not called; every permission result, of any request code, goes to the
		// controller.
		if (representationController != null) {
			representationController.onRequestPermissionsResult(requestCode, permissions, grantResults);
		} else {
			Logger.logNull("elementMarksRepresentationController", "user.onRequestPermissionsResult");
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		if (representationController != null) {
			representationController.onResume();
		} else {
			Logger.logNull("elementMarksRepresentationController", "user.onResume");
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		if (representationController != null) {
			representationController.onStart();
		} else {
			Logger.logNull("elementMarksRepresentationController", "user.onStart");
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (representationController != null) {
			representationController.onStop();
		} else {
			Logger.logNull("elementMarksRepresentationController", "user.onStop");
		}
	}

	@Override
	public void onTokenChanged(boolean logined) {
		// Login state changes are forwarded without logging when the controller is missing.
		if (representationController != null) {
			representationController.onTokenChanged(logined);
		}
	}

	@Override
	public void onKeyboardHidden(int responseCode) {
		// Only calls super.
		super.onKeyboardHidden(responseCode);
	}

	@Override
	public void saveState(Bundle outBundle) {
		// A null bundle is skipped, so the method never writes anything in that case.
		if (outBundle == null) {
			return;
		}
		// Any exception from either write is caught and ignored, so saving never throws, though
		// the bundle may then hold only the element key.
		try {
			// The element key is encoded in the format that parseKey reads back; the folder saved
			// is the controller's current folder, or -1 without a controller.
			BundleUtils.putString(outBundle, "bundle_param_element", ElementCodec.encode(elementType, elementId));
			BundleUtils.putInt(outBundle, "marks_folder_id", getCurrentPosition());
		} catch (Exception e) {

		}
	}

	@Override
	protected void restoreSavedState(Bundle savedState) {
		// Super runs first; with a null bundle nothing else is restored.
		super.restoreSavedState(savedState);
		if (savedState == null) {
			return;
		}
		BundleUtils.BundleValue element_property;
		// When both ids are known, the current key is the default, so the element is kept if the
		// key is absent; otherwise the default is an empty string.
		if (elementId >= 0 && elementType >= 0) {
			element_property = BundleUtils.readString(savedState, "bundle_param_element",
			        ElementCodec.encode(elementType, elementId));
		} else {
			element_property = BundleUtils.readString(savedState, "bundle_param_element", "");
		}
		// Only keys actually present in the bundle overwrite state; the controller already exists,
		// so its public fields and setters are updated directly.
		if (element_property != null && element_property.found) {
			Logger.ElementKey element = ElementCodec.parseKey(element_property.stringValue);
			elementType = element.first;
			elementId = element.second;
			if (representationController != null) {
				representationController.elementType = elementType;
				representationController.elementNumber = elementId;
			}
		}

		// saveState does not write the reminder flag or the search string, so these are applied
		// only when the bundle gets them from elsewhere.
		BundleUtils.BundleValue bundlePropertyBooleans = BundleUtils.readBoolean(savedState, "marks_try_open_reminder", false);
		if (bundlePropertyBooleans != null && bundlePropertyBooleans.found) {
			boolean isTryOpenReminder = bundlePropertyBooleans.booleanValue;
			if (representationController != null) {
				representationController.setTryOpenReminder(isTryOpenReminder);
			}
		}
		BundleUtils.BundleValue bundleProperty = BundleUtils.readString(savedState, "marks_search_string", "");
		if (bundleProperty != null && bundleProperty.found) {
			String searchString = bundleProperty.stringValue;
			if (representationController != null) {
				representationController.setSearchString(searchString);
			}
		}
		// The current folderId is the default, so a bundle without this key leaves the folder
		// unchanged.
		BundleUtils.BundleValue bundlePropertyInts = BundleUtils.readInt(savedState, "marks_folder_id", folderId);
		if (bundlePropertyInts != null && bundlePropertyInts.found) {
			folderId = bundlePropertyInts.intValue;
			if (representationController != null) {
				representationController.folderId = folderId;
			}
		}
	}

	@Override
	public boolean handleMessage(Message message) {
		// Returns the controller's verdict on the message, or false, meaning not handled, when
		// there is no controller.
		if (representationController != null) {
			return representationController.handleMessage(message);
		} else {
			Logger.logNull("elementMarksRepresentationController", "user.handleMessage");
			return false;
		}
	}

	@Override
	public boolean isModal() {
		// Asking whether the fragment is modal runs the controller's back-press handling; if the
		// controller consumed the press the answer is true, otherwise super decides.
		if (representationController != null) {
			if (representationController.handleBackPressed()) {
				return true;
			}
		} else {
			Logger.logNull("elementMarksRepresentationController", "user.handleBackPressed");
		}
		return super.isModal();
	}


	@Override
	public String getDescription() {
		// Uses the fragment's own fields, for example "OtherUserMarksFragment>3:42"; before
		// arguments are parsed it shows "-1:-1".
		return String.format("OtherUserMarksFragment>%s", String.format("%d:%d", elementType, elementId));
	}

	@Override
	public String getScreenName() {
		// Built from the controller's element type and number, which restoreSavedState keeps in
		// step, so it can differ from getDescription only if the controller changes them itself;
		// returns an empty string without a controller.
		if (representationController != null) {
			String result = buildMarksKey(representationController.elementType, representationController.elementNumber);
			return result;
		} else {
			Logger.logNull("elementMarksRepresentationController", "user.getActivityInfoForLast");
			return "";
		}
	}

	/**
	 * Asks the controller to adjust its filters so that the mark at the given position becomes
	 * visible; when the controller is absent, the call is only logged.
	 */
	public void setFilterForMark(int position) {
		if (representationController != null) {
			representationController.changeFiltersForMarkToBeVisible(position);
		} else {
			Logger.logNull("elementMarksRepresentationController", "user.changeFiltersForMarkToBeVisible");
		}
	}
}
