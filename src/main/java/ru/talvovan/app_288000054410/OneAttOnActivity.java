/*
 * Lets the user choose one of three mark levels, with optional text, for one object and passes the
 * choice to an AttentionOnController. onCreate binds the text field, three radio buttons and their
 * images to the controller, reads the subtype and object id from the intent, opens the
 * AttOnSettings store for that subtype and restores any saved value. A message with what 66 for
 * the same subtype reloads the saved value. The set button saves the mark through the controller
 * and the cancel button cancels; both then finish the activity.
 */
package ru.talvovan.app_288000054410;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import core.ElementKeyFactory;

import settings.AttOnSettings;

import app.ui.AttentionOnController;
import app.ui.BundleUtils;

import app.util.StringUtils;

public class OneAttOnActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Opened only when the activity has an intent; otherwise it stays null and loadSavedValue
	 * returns at once.
	 */
	private AttOnSettings.Store preferences;
	private int attenOnSubtype;
	private int objectID;

	private AttentionOnController attOnController;

	private LinearLayout notesImages;
     private RadioButton simpleRadButton;
     private RadioButton importantRadButton;
     private RadioButton doNotForgetRadButton;
     private ImageView simpleImg;
     private ImageView importantImg;
     private ImageView doNotForgetImg;

	/**
	 * Spreads the three radio buttons over the images column: the column's height minus the
	 * buttons' total height, divided by 6, becomes the top margin of each button plus a bottom
	 * margin on the last. E.g. a column of 600 and buttons totalling 300 give 50 each. The
	 * division truncates before Math.abs, which keeps the margin non-negative when the buttons are
	 * taller than the column.
	 */
	private void updateButtonMargins() {
		if (notesImages != null) {
			final LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) notesImages.getLayoutParams();
			notesImages.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			final int contentH = notesImages.getMeasuredHeight();
			final int toolsH = measureViewHeight(simpleRadButton) + measureViewHeight(importantRadButton) + measureViewHeight(doNotForgetRadButton);
			final int addH = Math.abs((contentH - toolsH)/6);
			LinearLayout.LayoutParams simpleParams = (LinearLayout.LayoutParams) simpleRadButton.getLayoutParams();
			simpleParams.setMargins(0, addH, 0, 0);
			simpleRadButton.setLayoutParams(simpleParams);
			LinearLayout.LayoutParams importantParams = (LinearLayout.LayoutParams) importantRadButton.getLayoutParams();
			importantParams.setMargins(0, addH, 0, 0);
			importantRadButton.setLayoutParams(importantParams);
			LinearLayout.LayoutParams doNotForgetParams = (LinearLayout.LayoutParams) doNotForgetRadButton.getLayoutParams();
			doNotForgetParams.setMargins(0, addH, 0, addH);
			doNotForgetRadButton.setLayoutParams(doNotForgetParams);
		}
	}

	/**
	 * A null view counts as zero height; UNSPECIFIED specs give the view's own height, not one
	 * limited by a parent.
	 */
	private int measureViewHeight(View view) {
		int viewH = 0;
		if (view != null) {
			final LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) view.getLayoutParams();
			view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			viewH = view.getMeasuredHeight();
		}
		return viewH;
	}

	/**
	 * The store is keyed by objectID and holds an attribute id, a ';', then escaped text. E.g.
	 * "2;abc" gives attribute 2 and text "abc", while a missing entry reads as "" and uses the
	 * fallback id 0.
	 */
	private void loadSavedValue() {
		if (preferences == null) {
			return;
		}
		final String pairedValue = preferences.getString(String.valueOf(objectID), "");
		final StringUtils.LineReader lineReader = new StringUtils.LineReader(pairedValue);
		final String needAttributtId = lineReader.readUntil(';');
		final String fieldText = lineReader.rest();
		final int needAttributeId = StringUtils.parseInt(needAttributtId, 0);
		final String text = StringUtils.unescape(fieldText);
		applyValue(needAttributeId, text);
	}
	
	/**
	 * Only a positive attribute id restores the saved text; zero or below resets the controller to
	 * attribute 0 with empty text. Both calls pass false as the last argument.
	 */
	private void applyValue(int attributeId, String text) {
		if (attributeId > 0) {
			attOnController.setState(attenOnSubtype, objectID, attributeId, text, false);
		} else {
			attOnController.setState(attenOnSubtype, objectID, 0, "", false);
		}
	}
	
	/**
	 * An id with no matching button is skipped rather than failing.
	 */
	private void bindButton(View activityView, int buttonId) {
		final Button button = (Button) activityView.findViewById(buttonId);
		if (button != null) {
			button.setOnClickListener(this);
		}
	}
	
	@Override
	public void updateTitle() {
		super.updateTitle();
		setActionBarTitle("Пометка");
		refreshActionBar();
	}
	
	@Override
	public boolean handleMessage(Message message) {
     	// Reacts only to what 66 for this screen's subtype, does not consult super.handleMessage,
     	// and returns false in every case.
     	if(message.what == 66 && message.arg1 == attenOnSubtype) {
			loadSavedValue();
		}
		return false;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Each button hands control to the controller first and finishes the activity afterwards.
		case R.id.oneAttOnActBtnSet:
			attOnController.setMark();
			finish();
			break;
		case R.id.oneAttOnActBtnCancel:
			attOnController.cancel();
			finish();
			break;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final LayoutInflater inflater = getInflater(this);
		
		final View activityView = inflater.inflate(R.layout.activity_one_atton, null);
		this.attOnController = new AttentionOnController(this);
		
		notesImages = activityView.findViewById(R.id.oneAttOnActImages);
		final EditText importanInput = activityView.findViewById(R.id.oneAttOnActText);
		simpleRadButton = activityView.findViewById(R.id.oneAttOnActRadioBtnSimple);
		importantRadButton = activityView.findViewById(R.id.oneAttOnActRadioBtnImportant);
		doNotForgetRadButton = activityView.findViewById(R.id.oneAttOnActRadioBtnDoNotForget);
		simpleImg = activityView.findViewById(R.id.oneAttOnActSimpleImg);
		importantImg = activityView.findViewById(R.id.oneAttOnActImportantImg);
		doNotForgetImg = activityView.findViewById(R.id.oneAttOnActDoNotForgetImg4);

		this.attOnController.bindViews(importanInput, simpleRadButton, importantRadButton, doNotForgetRadButton, simpleImg, importantImg, doNotForgetImg);
		
		bindButton(activityView, R.id.oneAttOnActBtnSet);
		bindButton(activityView, R.id.oneAttOnActBtnCancel);
		
		// These zeros remain when there is no intent, and in that case preferences is never
		// opened.
		this.attenOnSubtype = 0;
		this.objectID = 0;
		final Intent intent = getIntent();
		if (intent != null) {
			this.attenOnSubtype = BundleUtils.getInt(intent, "oosubtype", 0);
			this.objectID = BundleUtils.getInt(intent, "objectID", 0);
			// ElementKeyFactory.create with 3 and the subtype names the store, so each subtype
			// gets its own store while objectID picks the entry inside it.
			this.preferences = AttOnSettings.open(ElementKeyFactory.create(3, this.attenOnSubtype));
		}
		
		// The saved value is restored and the margins are measured on the inflated view before
		// setContentView attaches it.
		loadSavedValue();
		updateButtonMargins();
		
		setContentView(activityView);
	}

	@Override
	public String getDebugInfo() {
		return String.format("OneAttOnActivity>attenOnSubtype=%d;objectID=%d", 
				attenOnSubtype, 
				objectID);
	}
}
