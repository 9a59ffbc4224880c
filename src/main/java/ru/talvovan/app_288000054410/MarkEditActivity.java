/*
 * Runs the edit screen for one mark. onCreate reads the mark's fields from the start bundle,
 * builds a MarkEditor with five listeners and a screen-size provider, binds every widget of the
 * inflated layout to it and starts a search with the passed text. Almost every lifecycle,
 * keyboard, menu, message and result callback then forwards to that controller, or logs a warning
 * when it is null. The reminder listener writes new identifiers back into the fields, and
 * saveState stores those fields under the same keys onCreate reads. Four option ids are added to
 * the base menu and given icons and enabled or checked state here.
 */
package ru.talvovan.app_288000054410;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.marks.AppSettings;
import app.marks.MarkEditor;

import app.ui.BundleUtils;
import app.ui.ViewUtils;

import model.ElementCodec;

import app.drafts.PointProvider;

import logging.Logger;

import app.util.StringUtils;

import java.util.ArrayList;

import ru.talvovan.app_288000054410.utils.EditTextWithKeyPrelistener;
import ru.talvovan.app_288000054410.utils.FlowLayout;

public class MarkEditActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Used in the activity key and the debug text; the reminder listener replaces it with the
	 * controller's long id cast to int.
	 */
	private int markIncrementId = -1;
	private int markSerId = -1;
	private int markNumId = -1;
	/**
	 * elementA and elementB are the first and second halves of the pair decoded from
	 * bundle_param_element; the MarkEditor constructor takes elementB before elementA, and
	 * saveState encodes them back as (elementA, elementB).
	 */
	private int elementB = -1;
	private int elementA = -1;
	private int markFolderId = -1;
	private int markFlag = 0;
	private int markReminder = 0;
	/**
	 * Null only until onCreate reads the bundle; a bundle without the key yields an empty string,
	 * and saveState writes null as an empty string.
	 */
	private String markPeriodicReminder = null;
	private int markDateModify = 0;
	private String markText = "";
	/**
	 * Created only in onCreate; each forwarding method below checks it for null and falls back to
	 * the base class or logs a warning.
	 */
	private MarkEditor markController;

	//-------------------------------------------------------------------------------

	@SuppressLint("DefaultLocale")
	public static String formatMarkTag(int  markIncrementId) {
		// For example, id 42 gives "mark=42" and the default -1 gives "mark=-1"; the lint
		// suppression covers formatting without an explicit locale.
		return String.format("mark=%d", markIncrementId);
	}

	@SuppressLint("DefaultLocale")
	@Override
	public String getActivityKey() {
		// The key follows markIncrementId, so it changes once the reminder listener updates the
		// id.
		return formatMarkTag(markIncrementId);
	}

	@Override
	public void refreshActionBar() {
		// The base refresh runs first; outside action mode the custom header is then rebuilt from
		// scratch on every call, because the container's children are removed before the new view
		// is added.
		super.refreshActionBar();
		// The custom header is built, and setActionBarPrepared(true) is called, only outside action
		// mode.
		if (!usesDefaultActionBar()) {
			// Default mode
			if ((defaultActionBarView != null) && (customActionBarContainer != null) && (actionBarView != null)) {
				defaultActionBarView.setVisibility(View.GONE);

				customActionBarContainer.removeAllViews();

				@SuppressWarnings("ConstantConditions") LayoutInflater inflater =  getInflater(this);
				// Inflated with a null parent, so the root layout params of the header are not
				// resolved against the container.
				@SuppressWarnings("ConstantConditions") View view = inflater.inflate(R.layout.msg_form_action_bar_layout, null);
				LinearLayout userClickableLayout = view.findViewById(R.id.AppBarUserClickableLayout);
				LinearLayout userLeftLayout =view.findViewById(R.id.AppBarUserLeftLayout);
				LinearLayout userRightLayout = view.findViewById(R.id.AppBarUserRightLayout);
				ImageButton backBtn = view.findViewById(R.id.AppBarBackBtn);
				backBtn.setVisibility(View.GONE);
				ImageView userPhoto = view.findViewById(R.id.AppBarUserPhoto);

				ImageView userStatus = view.findViewById(R.id.AppBarUserStatus);
				ImageView alarmAnimation = view.findViewById(R.id.AppBarUserAlarmAnimation);
				ImageView userTypingAnimation = view.findViewById(R.id.AppBarUserTypingAnimation);
				userTypingAnimation.setVisibility(View.GONE);
				TextView userName = view.findViewById(R.id.AppBarUserName);
				ViewUtils.applyFont(userName, this);
				ViewUtils.applyTextStyle(userName, AppSettings.getTitleTextStyle());
				// Bold is added on top of the typeface left by the title style instead of
				// replacing it.
				userName.setTypeface(userName.getTypeface(), Typeface.BOLD);
				// Listeners are cleared on the name and the clickable row so taps on the header do
				// nothing on this screen.
				userName.setOnClickListener(null);

				TextView userExStatus = view.findViewById(R.id.AppBarUserExStatus);
				ViewUtils.applyFont(userExStatus, this);
				ViewUtils.applyTextStyle(userExStatus, AppSettings.getSubtitleTextStyle());
				// 5 dp is converted to pixels for the current density; the action bar gets it on
				// both sides, the container only on the left.
				int left = ViewUtils.dpToPx(5.0F, this);
				int right = ViewUtils.dpToPx(5.0F, this);
				int top = 0;
				int bottom = 0;
				//noinspection ConstantConditions
				actionBarView.setPadding(left, top, right, bottom);

				if(userClickableLayout != null) {
					userClickableLayout.setOnClickListener(null);
				}
				if(userLeftLayout != null) {
					userLeftLayout.setVisibility(View.GONE);
				}
				if(userRightLayout != null) {
					userRightLayout.setVisibility(View.GONE);
				}
				customActionBarContainer.addView(view);
				customActionBarContainer.setVisibility(View.VISIBLE);
				customActionBarContainer.setGravity(Gravity.CENTER_VERTICAL);
				customActionBarContainer.setPadding(left, top, 0, bottom);

				// The controller is handed the new title and subtitle views on each rebuild, since
				// the old ones were just removed; it is then enabled and redraws its labels.
				if (markController!=null) {
					markController.bindLabels(userName, userExStatus);
					markController.setEnabledFlag(true);
					markController.refreshLabels();
				} else {
					Logger.warn("elementRepresentationController","element.invalidateActionBarForActivity - init");
				}
			}
			setActionBarPrepared(true);
		}

		// Labels are refreshed on every call, including action mode, where the header is not
		// rebuilt.
		if (markController!=null) {
			markController.refreshLabels();
		} else {
			Logger.warn("elementRepresentationController","element.invalidateActionBarForActivity - invalidate");
		}
		if (customActionBarContainer!=null) {
			// requestLayout and invalidate force a new measure and redraw after the container's
			// children changed.
			customActionBarContainer.requestLayout();
			customActionBarContainer.invalidate();
		}
	}

	//-------------------------------------------------------------------------------------------------------------------

	@Override
	public void onClick(View sender) {
	}

	/** Вызывает onBackPressed() базового класса, минуя переопределение в этом классе.
	 */
	public void callBackPressedSuper() {
		// Reached through the controller's finish listener, because onBackPressed in this class
		// only hands the key to the controller.
		super.onBackPressed();
	}

	/**
	 * An option is enabled only when visible; then 10022, 10024 and 10025 are enabled, 10023 only
	 * while 10022 is not visible, and every other id is disabled.
	 */
	@SuppressWarnings("SameReturnValue")
	public boolean isMenuItemEnabled(int optionId) {
		// Скрытый пункт недоступен
		if (!isOptionVisible(optionId)) {
			return false;
		}

		switch (optionId) {
			case 10022:
				return true;

			case 10023:
				return !isOptionVisible(10022);

			case 10024:
				return true;

			case 10025:
				return true;
		}

		return false;
	}

	/**
	 * Only 10022 can report checked, and it does whenever 10023 is visible.
	 */
	public boolean isFolderOptionSelected(int optionId) {
		if (optionId==10022) {
			return isOptionVisible(10023);
		} else {
			return false;
		}
	}

	public boolean isOptionSelected(final int optionId) {
		return false;
	}

	/**
	 * Mirror of isFolderOptionSelected: only 10023 can report checked, whenever 10022 is visible.
	 */
	public boolean isAlarmOptionSelected(int optionId) {
		if (optionId==10023) {
			return isOptionVisible(10022);
		} else {
			return false;
		}
	}

	@Override
	public String getImageUrls(Logger.ElementKey elementKey) {
		// Without a controller the result is an empty string, not null.
		if (markController!=null) {
			return markController.getImageUrlsXml(elementKey);
		}else {
			Logger.warn("markRepresentationController","getImageUrls");
			return "";
		}
	}

	@Override
	public void onKeyboardHide(int deltaHeight) {
		super.onKeyboardHide(deltaHeight);
		if (markController!=null) {
			markController.updateFlowHeight();
		} else {
			Logger.warn("markRepresentationController","beforeKeyboardHide");
		}
	}

	@Override
	public void onKeyboardShow(int deltaHeight) {
		super.onKeyboardShow(deltaHeight);
		if (markController!=null) {
			markController.updateFlowHeight();
		} else {
			Logger.warn("markRepresentationController","beforeKeyboardShow");
		}
	}

	@Override
	public boolean postToMain(Runnable action) {
		if (markController!=null) {
			return markController.saveChangesThen(action);
		} else {
			return super.postToMain(action);
		}
	}

	@Override
	public String getOptionCaptionById(int optionId) {
		// A null title from the controller, or no controller at all, falls through to the base
		// caption.
		if (markController!=null) {
			String result = markController.getMenuTitle(optionId);
			if (result!=null) {
				return result;
			}
		}else {
			Logger.warn("markRepresentationController","getOptionCaptionById");
		}
		return super.getOptionCaptionById(optionId);
	}

	@Override
	public boolean handleMessage(Message msg) {
		// The base class sees each message first; the controller gets only those the base class
		// did not consume.
		if (super.handleMessage(msg)) {
			return true;
		}
		if (markController!=null) {
			return markController.handleMessage(msg);
		}else {
			Logger.warn("markRepresentationController","handleMessage");
			return false;
		}
	}

	@Override
	public boolean isOptionVisible(int optionId) {
		// Visibility is an OR of controller and base class: the base is asked only when the
		// controller says false. isMenuItemEnabled and both checked tests build on this, so they
		// follow the controller's menu state.
		if (markController!=null) {
			boolean result = markController.isMenuEnabled(optionId);
			if (!result) {
				result = super.isOptionVisible(optionId);
			}
			return result;
		}else {
			Logger.warn("markRepresentationController","isOptionVisible");
			return super.isOptionVisible(optionId);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The base class runs first and the controller always receives the result as well.
		super.onActivityResult(requestCode, resultCode, data);
		if (markController!=null) {
			markController.onActivityResult(requestCode, resultCode, data);
		} else {
			Logger.warn("markRepresentationController","onActivityResult");
		}
	}

	@Override
	public void onBackPressed() {
		// The base back handling is not called here; closing the screen is left to the controller,
		// whose finish listener reaches the base implementation through callBackPressedSuper.
		if (markController!=null) {
			markController.onBackKey();
		}else {
			Logger.warn("markRepresentationController","onBackPressed");
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (markController!=null) {
			markController.onConfigurationChanged(newConfig);
		}else {
			Logger.warn("markRepresentationController","onConfigurationChanged");
		}
	}

	@SuppressLint("DefaultLocale")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		@SuppressWarnings("ConstantConditions") LayoutInflater inflater =  getInflater(this);
		// The same root view is searched below, both through the activity and directly through
		// view; after setContentView both lookups search this one tree.
		View view = inflater.inflate(R.layout.activity_mark_edit_layout, null);
		setContentView(view);
		LinearLayout mark_flag_layout = findViewById(R.id.activityMarkEditMarkFlagLayout);
		ImageView mark_flag_color = findViewById(R.id.activityMarkEditMarkFlagColor);
		TextView mark_flag_text = findViewById(R.id.activityMarkEditMarkFlagText);
		ImageView mark_flag_dropdown_img = findViewById(R.id.activityMarkEditMarkFlagDropdownImg);

		LinearLayout mark_reminder_layout = findViewById(R.id.activityMarkEditMarkReminderLayout);
		ImageView mark_reminder_icon = findViewById(R.id.activityMarkEditMarkReminder);
		TextView mark_reminder_text = findViewById(R.id.activityMarkEditMarkReminderText);
		ImageView mark_reminder_dropdown_img = findViewById(R.id.activityMarkEditMarkReminderDropdownImg);

		final EditTextWithKeyPrelistener mark_text = findViewById(R.id.activityMarkEditMarkText);
		LinearLayout mark_search_layout = findViewById(R.id.activityMarkEditMarkSearchLayout);
		ImageView mark_search_img = findViewById(R.id.activityMarkEditMarkSearchImg);
		LinearLayout search_layout = findViewById(R.id.markEditSearchLayout);
		ImageView search_btn_default = findViewById(R.id.markEditSearchBtnDefault);
		LinearLayout search_nav_layout = findViewById(R.id.markEditSearchNavigationLayout);
		ImageView search_nav_prev = findViewById(R.id.markEditSearchNavigationPrevBtn);
		ImageView search_nav_next = findViewById(R.id.markEditSearchNavigationNextBtn);;
		TextView search_nav_text = findViewById(R.id.markEditSearchNavigationText);;
		LinearLayout search_close_layout = findViewById(R.id.markEditSearchCloseLay);
		ImageView search_close_btn = findViewById(R.id.markEditSearchClose);
		EditText search_text = findViewById(R.id.markEditSearchText);
		ImageView search_btn = findViewById(R.id.markEditSearchBtn);

		ScrollView mark_scroll_view = findViewById(R.id.activityMarkEditScrollView);
		LinearLayout mark_alarm_layout = findViewById(R.id.activityMarkEditMarkAlarmCancelLayout);
		ImageView mark_alarm_img = findViewById(R.id.activityMarkEditMarkAlarmImg);
		TextView mark_alarm_prolong_btn = findViewById(R.id.activityMarkEditMarkAlarmProlongBtn);
		TextView mark_alarm_cancel_btn = findViewById(R.id.activityMarkEditMarkAlarmCancelBtn);
		ScrollView mark_attachments_scroll_view = findViewById(R.id.activityMarkEditAttachmentsScrollView);
		FlowLayout mark_attachments_layout = findViewById(R.id.activityMarkEditAttachmentsLayout);
		LinearLayout mark_add_img_layout =findViewById(R.id.activityMarkEditAddImgLayout);
		TextView mark_add_img_btn = findViewById(R.id.activityMarkEditAddImgBtn);
		TextView mark_alarm_cation = findViewById(R.id.activityMarkEditMarkAlarmCaption);
		Button btn_save = findViewById(R.id.activityMarkEditBtnSave);
		Button btn_delete = findViewById(R.id.activityMarkEditBtnDelete);
		Button btn_cancel = findViewById(R.id.activityMarkEditBtnCancel);
		LinearLayout buttons_layout = findViewById(R.id.activityMarkEditBtnLayout);
		RelativeLayout text_layout = view.findViewById(R.id.activityMarkEditTextLayout);
		Spinner mark_flag_spinner = view.findViewById(R.id.activityMarkEditFlagSpinner);
		Spinner mark_alarm_spinner = view.findViewById(R.id.activityMarkEditAlarmSpinner);
		LinearLayout mark_favorite_layout = view.findViewById(R.id.activityMarkEditFavoriteLayout);
		ImageView mark_favorite_img = view.findViewById(R.id.activityMarkEditFavoriteImg);

		LinearLayout mark_go_to_message_layout = view.findViewById(R.id.activityMarkEditMarkGoToMessageLayout);
		TextView mark_go_to_message_btn = view.findViewById(R.id.activityMarkEditMarkGoToMesssageBtn);

		// Fields are reset to their defaults so a null bundle or any missing key leaves the
		// default; markSearchText is local and is not written by saveState.
		markIncrementId = -1;
		markSerId = -1;
		markNumId = -1;
		elementB = -1;
		elementA = -1;
		markFolderId = -1;
		markFlag = 0;
		markReminder = 0;
		markPeriodicReminder = null;
		markText = "";
		String markSearchText = "";
		// The saved state is passed in here; saveState writes the same keys read below, except
		// mark_search_text.
		Bundle extras = getStartBundle(savedInstanceState);
		if(extras!=null) {
			markIncrementId = BundleUtils.getInt(extras, "mark_increment_id", -1);
			markSerId = BundleUtils.getInt(extras, "mark_ser_id", -1);
			markNumId = BundleUtils.getInt(extras, "mark_num_id", -1);
			// The element pair travels as one encoded string and is split into its first and
			// second halves.
			Logger.ElementKey elementKey =  ElementCodec.parseKey(BundleUtils.getString(extras,"bundle_param_element",""));
			elementA = elementKey.first;
			elementB = elementKey.second;
			markFlag = BundleUtils.getInt(extras, "mark_flag", 0);
			markReminder = BundleUtils.getInt(extras, "mark_reminder", 0);
			markDateModify = BundleUtils.getInt(extras, "mark_date_modify", 0);
			markText = BundleUtils.getString(extras, "mark_text", "");
			markFolderId = BundleUtils.getInt(extras, "mark_folder_id", -1);
			markSearchText = BundleUtils.getString(extras, "mark_search_text", "");
			markPeriodicReminder = BundleUtils.getString(extras, "mark_periodic_reminder", "");
		}
		// Submitting text opens global search with type 3 and the text, null turned into an empty
		// string; the text is also appended to the tag passed to startActivitySafely.
		MarkEditor.OnTextSubmitListener textSubmitListener = new MarkEditor.OnTextSubmitListener() {
			@Override
			public void onTextSubmit(String text) {
				Intent intent = new Intent(MarkEditActivity.this, GlobalSearchActivity.class);
				String tmpText = StringUtils.orDefault(text,"");
				BundleUtils.putInt(intent,"global_search_type",3);
				BundleUtils.putString(intent,"global_search_string",  tmpText);
				startActivitySafely(MarkEditActivity.this, intent, "mea:goto global_search from mark_edit t="+tmpText);
			}
		};
		// Copies the controller's new reminder and identifiers into the fields so saveState,
		// getActivityKey and getDebugInfo use them; the cast keeps only the low 32 bits, so
		// 4294967297 becomes 1.
		MarkEditor.OnReminderSetListener reminderSetListener = new MarkEditor.OnReminderSetListener() {
			@Override
			public void onReminderSet(int newMarkReminder, int newSerId, int newNumId, long newIncrementId) {
				markReminder = newMarkReminder; markSerId = newSerId; markNumId = newNumId; markIncrementId = (int) newIncrementId;
			}
		};
		// Two ways out: onComplete calls finish directly, while onFinish runs the base back
		// handling.
		MarkEditor.OnCompleteListener completeListener = new MarkEditor.OnCompleteListener() {
			@Override
			public void onComplete() {
				finish();
			}
		};
		MarkEditor.OnFinishListener finishListener = new MarkEditor.OnFinishListener() {
			@Override
			public void onFinish() {
				callBackPressedSuper();
			}
		};
		// Only a positive id sets RESULT_OK with the id under mark_edit_increment_id_param; zero
		// or a negative id leaves the result unchanged.
		MarkEditor.OnMarkIdListener markIdListener = new MarkEditor.OnMarkIdListener() {
			@Override
			public void onMarkId(int incrementId) {
				if (incrementId > 0) {
					Logger.log("MARKINCRID", "setModifyResult");
					Intent intent = new Intent();
					BundleUtils.putInt(intent, "mark_edit_increment_id_param", incrementId);
					MarkEditActivity.this.setResult(RESULT_OK, intent);
				}
			}
		};
		// The controller asks for the screen size when it needs it instead of getting a value
		// fixed at creation.
		PointProvider pointProvider = new PointProvider() {
			@Override
			public Point getPoint() {
				return getScreenSize();
			}
		};
		// Built after the bundle is read, so the controller starts from the restored or passed
		// values.
		markController = new MarkEditor(this, markIncrementId, markSerId, markNumId, elementB,
				elementA, markFlag, markReminder, markPeriodicReminder, markDateModify, markText,markFolderId,
				textSubmitListener, reminderSetListener, finishListener, completeListener, markIdListener, pointProvider);

		// notifyRemind runs before the widgets are bound, and startSearch only after bindViews,
		// with an empty string when no search text was passed.
		markController.notifyRemind();
		markController.bindViews(mark_flag_layout, mark_flag_color, mark_flag_text, mark_flag_dropdown_img, mark_reminder_layout,
				mark_reminder_icon, mark_reminder_text, mark_reminder_dropdown_img, mark_text, mark_scroll_view, btn_save,
				btn_delete, btn_cancel, mark_alarm_layout, mark_alarm_img, mark_alarm_cation, mark_alarm_prolong_btn, mark_alarm_cancel_btn, mark_attachments_scroll_view,
				mark_attachments_layout, mark_add_img_layout, mark_alarm_spinner, mark_flag_spinner, text_layout, search_text, search_layout,
				search_btn_default, search_nav_layout, search_nav_prev, search_nav_next, search_nav_text, search_close_layout, search_close_btn,
				mark_search_layout, mark_search_img, search_btn, mark_add_img_btn, buttons_layout, mark_favorite_layout, mark_favorite_img,
				mark_go_to_message_layout, mark_go_to_message_btn);
		markController.startSearch(markSearchText);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	@Override
	public void onPause() {
		super.onPause();
		// The base pause runs before the controller's.
		if (markController!=null) {
			markController.onPause();
		} else {
			Logger.warn("markRepresentationController","onPause");
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		// The base permission handler is not called; the results go only to the controller.
		if (markController!=null) {
			markController.onPermissionResult(requestCode, permissions, grantResults);
		} else {
			Logger.warn("markRepresentationController","onRequestPermissionsResult");
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The base resume runs before the controller's.
		if (markController!=null) {
			markController.onResume();
		} else {
			Logger.warn("markRepresentationController","onResume");
		}
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (markController!=null) {
			// Focus changes reach the controller after the base class has handled them.
			markController.onWindowFocus(hasFocus);
		} else {
			Logger.warn("markRepresentationController","onWindowFocusChanged");
		}
	}

	@Override
	public void saveState(Bundle bundle) {
		// A null bundle is ignored; an exception while writing stops the remaining puts and leaves
		// the keys already written.
		if(bundle==null) {
			return;
		}
		try {
			BundleUtils.putInt(bundle, "mark_increment_id", markIncrementId);
			BundleUtils.putInt(bundle, "mark_ser_id", markSerId);
			BundleUtils.putInt(bundle, "mark_num_id", markNumId);
			// Encoded as (elementA, elementB), the order in which onCreate reads them back as
			// first and second.
			BundleUtils.putString(bundle, "bundle_param_element", ElementCodec.encode(elementA, elementB));
			BundleUtils.putInt(bundle, "mark_flag", markFlag);
			BundleUtils.putInt(bundle, "mark_reminder", markReminder);
			BundleUtils.putString(bundle, "mark_periodic_reminder",  StringUtils.orDefault(markPeriodicReminder,""));
			BundleUtils.putInt(bundle, "mark_date_modify", markDateModify);
			BundleUtils.putString(bundle, "mark_text", StringUtils.orDefault(markText,""));
			BundleUtils.putInt(bundle, "mark_folder_id", markFolderId);
		}catch (Exception e) {
		}
	}

	@Override
	public void goToPreviousPage() {
		// The back icon calls the controller's onBackPressed, a different method from the
		// onBackKey used by this activity's onBackPressed.
		if (markController!=null) {
			markController.onBackPressed();
		}else {
			Logger.warn("markRepresentationController","onBackIconClick");
		}
	}

	@Override
	public OptionItem getOptionItem(int optionId) {
		// The four ids added in addOptionIds are built here; every other id goes to the base
		// class.
		switch (optionId) {
			case 10022:
			case 10023:
			case 10024:
			case 10025:
				boolean result = isMenuItemEnabled(optionId);
				boolean selected = isOptionSelected(optionId);
				String iconName = null;
				switch (optionId) {
					case 10022:
						iconName = "@drawable;vmg_empty_scale=2f;vmg_mark_folder_up_new";
						break;

					case 10023:
						iconName = "@drawable;vmg_empty_scale=2f;vmg_main_menu_item_marks_group";
						break;

					case 10024:
						iconName = "@drawable;vmg_empty_scale=2f;vmg_context_menu_take_picture";
						break;

					case 10025:
						iconName = "@drawable;vmg_empty_scale=2f;vmg_app_close";
						break;
				}

				// When selected, the plain tick icon replaces the icon chosen for the option.
				if (selected) {
					iconName = "vmg_menu_tick";
				}
				// The checked flag comes from the alarm and folder tests: 10022 is checked when
				// 10023 is visible and 10023 when 10022 is visible, so with both visible both show
				// checked.
				return createOptionItem(optionId, false, false, false, iconName, null, isAlarmOptionSelected(optionId) || isFolderOptionSelected(optionId), false, false, result);
		}
		return super.getOptionItem(optionId);
	}

	@Override
	public void addOptionIds(ArrayList<Integer> list) {
		// A null list is ignored; otherwise the four ids are appended in this order after whatever
		// the list holds.
		if (list==null) {
			return;
		}
		list.add(10022);
		list.add(10023);
		list.add(10024);
		list.add(10025);
	}

	@SuppressLint("DefaultLocale")
	@Override
	public String getDebugInfo() {
		// The pair is printed as elementA then elementB, for example "markEl=3:7" for first 3 and
		// second 7.
		return String.format("MarkEditActivity>markIncrementId=%d;markSerId=%d;markNumId=%d;markEl=%d:%d;markFolderId=%d",
				markIncrementId, markSerId, markNumId, elementA, elementB, markFolderId);
	}

	@Override
	public boolean processOptionClick(int optionId) {
		// The controller gets the click first; the base class handles it only when the controller
		// returns false or is absent.
		boolean handled = false;

		if (markController!=null) {
			handled = markController.onMenuAction(optionId);
		} else {
			Logger.warn("markRepresentationController","processOptionClick");
		}

		if (!handled) {
			handled = super.processOptionClick(optionId);
		}

		return handled;
	}
}
