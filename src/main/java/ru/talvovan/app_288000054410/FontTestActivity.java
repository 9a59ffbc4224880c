/*
 * Lets the user preview a system font on an editable sample text, change its size in sp and its
 * extra line spacing, and reach a few debug screens and a database wipe. Font names come from
 * Typeface's private sSystemFontMap, read by reflection into the shared fontNames list. The fields
 * fontName, fontSize and lineSpacing hold the current choice. Click handlers and the two
 * TextWatchers change them, updateViews fills gaps from the font-name label and refreshes the edit
 * fields, and applyFont pushes them onto the sample. The choice is saved to the "fonttests"
 * preference section in onPause and onStop, and read back in onCreate, onStart and onResume.
 */
package ru.talvovan.app_288000054410;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import logging.Logger;

import app.util.StringUtils;

import app.ui.BackgroundHelper;
import app.ui.BundleUtils;
import app.ui.LogUtils;
import app.ui.PreferenceUtils;
import app.ui.ResourceUtils;
import app.ui.StateUtils;
import app.ui.ViewUtils;

import app.db.DatabaseHelper;

import ru.talvovan.app_288000054410.utils.DialogInfo;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FontTestActivity extends BaseActivity implements View.OnClickListener {

	/**
	 * Static, so every instance of this activity shares it. loadFontNames clears and refills it,
	 * and the picker's adapter shows this same list object.
	 */
	private static List<String> fontNames = new ArrayList<String>();
	
	private EditText fontSizeEdit;
	private Button setFontButton;
	private Button setDefFontButton;
	private Button incSizeButton;
	private Button decSizeButton;
	private TextView lineSpacingCaptionView;
	private EditText lineSpacingEdit;
	private Button incLineSpacingButton;
	private Button decLineSpacingButton;
	private EditText sampleTextEdit;
	private TextView currentFontNameView;
	private TextView deviceInfoView;

	/**
	 * Null, or a name not found in fontNames, makes updateViews replace it with the name of the
	 * label's current typeface.
	 */
	private String fontName = null;
	/**
	 * Size in sp. Zero or below makes updateViews take the label's text size instead.
	 */
	private float fontSize = 0;
	/**
	 * Extra spacing between lines. The buttons step it by 0.1, and it is copied from the label's
	 * getLineSpacingExtra when resetLineSpacing is set.
	 */
	private float lineSpacing = 0;
	
	/**
	 * Each of these two flags makes its field's TextWatcher skip exactly one callback. They are
	 * set just before a programmatic setText, so the watcher, which itself calls updateViews, does
	 * not process that echo.
	 */
	private boolean ignoreSizeChange = false;
	private boolean ignoreLineSpacingChange = false;
	/**
	 * One-shot request for updateViews to copy the label's line spacing. loadPreferences sets it
	 * when no spacing was stored.
	 */
	private boolean resetLineSpacing = false;
	private LinearLayout updateLayout;
	private Button updateButton;
	
	@Override
	public String getTag()
	{
		return "FontTestActivity";
	}

	/**
	 * Возвращает, содержит ли кэш список системных шрифтов указанное имя шрифта.
	 * @param fontName - имя шрифта для проверки.
	 * @return true, если список содержит указанное имя шрифта, иначе false.
	 */
	private boolean containsFontName(String fontName)
	{
		return indexOfFontName(fontName) >= 0;
	}
	
	/**
	 * Возвращает индекс имени заданного шрифта в кэше системных шрифтов.
	 * @param fontName - имя шрифта для подбора в кэше системных шрифтов.
	 * @return индекс имени шрифта или -1, если указанное имя шрифта не найдено.
	 */
	private int indexOfFontName(String fontName)
	{
		// A null name counts as not found, and the cache is not touched.
		if (fontName == null) return -1;
		// The cache is rebuilt on every lookup, so the returned index matches the list as just
		// reloaded.
		loadFontNames();
		return fontNames.indexOf(fontName);
	}
	
	/**
	 * Возвращает строковое имя, присвоенное заданному шрифту в списке системных
	 * шрифтов.
	 * @param font - шрифт, для которого надо вернуть имя в системном списке шрифтов.
	 * @return строковое имя, под которым присвоенный шрифт находится в системном списке.
	 */
	private String getFontName(Typeface font)
	{
		// Returned when the font is null, when no map entry holds an equal Typeface, or when
		// reflection fails.
		String fontName = "unknown";
		if (font == null) return fontName;
		try
		{
			Typeface ACCORD = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
			// sSystemFontMap is a private static field of Typeface, hence getDeclaredField plus
			// setAccessible. The ACCORD instance passed to get is ignored because the field is
			// static.
			Field typefaceClassField = Typeface.class.getDeclaredField("sSystemFontMap");
			typefaceClassField.setAccessible(true);
			
			@SuppressWarnings("unchecked")
			Map<String, Typeface> systemFontMap = (Map<String, Typeface>)typefaceClassField.get(ACCORD);
			// The first key whose Typeface equals the given one wins. When several names map to
			// equal typefaces, the result depends on the map's iteration order.
			for(Map.Entry<String, Typeface> entry : systemFontMap.entrySet())
			{
			    if (entry.getValue().equals(font))
			    {
			    	fontName = entry.getKey();
			    	break;
			    }
			}
		}
		catch(Exception ex)
		{
			LogUtils.logException(ex);
		}
		return fontName;
	}
	
	/**
	 * Заполняет кэш списка системных шрифтов.
	 */
	private void loadFontNames()
	{
		// Cleared first, so if reflection throws, the list is left empty rather than holding stale
		// names.
		fontNames.clear();
		try
		{
			Typeface ACCORD = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
			Field typefaceClassField = Typeface.class.getDeclaredField("sSystemFontMap");
			typefaceClassField.setAccessible(true);
			
			@SuppressWarnings("unchecked")
			Map<String, Typeface> systemFontMap = (Map<String, Typeface>)typefaceClassField.get(ACCORD);
			for(Map.Entry<String, Typeface> entry : systemFontMap.entrySet())
			{
			    // Only the keys are kept, in the map's iteration order, and that becomes the order
			    // shown in the picker.
			    fontNames.add(entry.getKey());
			}
		}
		catch(Exception ex)
		{
			LogUtils.logException(ex);
		}
	}
	
	/**
	 * Обновляет поле информации об устройстве и шрифтах с информацией о 
	 * текущих значениях DPI, scaleDensity, размерах экрана.
	 */
	private void updateDeviceInfo()
	{
		// Does nothing until onCreate has bound the view.
		if (deviceInfoView == null) return;
		
		String deviceInfo = String.format("DPI=%s", String.valueOf(ResourceUtils.getDpi()));
		String scaleDensityInfo = String.format(", SD=%s", String.valueOf(ResourceUtils.getScaledDensity()));
		
		Point screenSize = getScreenSize();
		int screenWidth = screenSize.x;
		int screenHeight = screenSize.y;
		// For a 1080 by 1920 screen this part reads ", w=1080 px, h=1920 px".
		String screenSizeInfo = String.format(", w=%d px, h=%d px", screenWidth, screenHeight);
		
		deviceInfoView.setText(deviceInfo + scaleDensityInfo + screenSizeInfo);
	}
	
	/**
	 * Обновляет поле названия текущего шрифта и, если drawReset = true,
	 * отображает текущие размер шрифта и межстрочный интервал в редактируемых полях.
	 * @param drawReset - да, если надо отобразить актуальные значения в полях
	 * благодаря установке значения ignoreSizeChange == true до установки нового
	 * текста в вышеуказанные поля.
	 */
	private void updateViews(boolean drawReset)
	{
		if (currentFontNameView != null)
		{
			// This also catches the "unknown" name set by the default-font button. Unless a system
			// font carries that name, the name is re-read from the label's typeface.
			if (!containsFontName(fontName))
			{
				fontName = getFontName(currentFontNameView.getTypeface());
			}
			if (fontSize <= 0)
			{
				// getTextSize returns pixels, so the value is converted to sp, the unit of the
				// stored size (key fonttests_spsize).
				fontSize = ViewUtils.pxToSp(currentFontNameView.getTextSize(), this);
			}
			
			if (resetLineSpacing)
			{
				// Cleared before reading, so the label's spacing is copied only once per request.
				// Below API 16, lineSpacing keeps its parsed value, which is 0 by default.
				resetLineSpacing = false;
				// getLineSpacingExtra доступен начиная с API 16
				if (Logger.isSdkAtLeast(Build.VERSION_CODES.JELLY_BEAN))
				{
					lineSpacing = currentFontNameView.getLineSpacingExtra();
				}
			}
		}
		
		if (currentFontNameView != null)
		{
			currentFontNameView.setText(fontName);
		}
		
		if (fontSizeEdit != null && drawReset)
		{
			// Set before setText because setText fires afterTextChanged. Without it, the watcher
			// would reparse the value and call updateViews again.
			ignoreSizeChange = true;
			fontSizeEdit.setText(String.valueOf(fontSize));
		}
		
		if (lineSpacingEdit != null && drawReset)
		{
			ignoreLineSpacingChange = true;
			lineSpacingEdit.setText(String.valueOf(lineSpacing));
		}
	}
	
	/**
	 * Загружает из настроечных предпочтений ранее сохранённые размер, имя
	 * шрифта, межстрочный интервал и текст для отображения на тестовой форме.
	 */
	private void loadPreferences()
	{
		final String preferencesSection = "fonttests";
		final String preferenceFontSizeKey = "fonttests_spsize";
		final String preferenceFontNameKey = "fonttests_name";
		final String preferenceLineSpacingKey = "fonttests_linespacingsize";
		final String preferenceTestTextKey = "fonttests_text";
		String preferenceTestTextDefaultValue = "Test text";
		
		// updateViews(true) below also sets this flag, and the watcher clears it on the one
		// callback it skips.
		ignoreSizeChange = true;
		
		String test = PreferenceUtils.getString(preferencesSection, preferenceFontNameKey, "", true);
		// An empty stored name becomes null, which updateViews then replaces with the label's font
		// name.
		fontName = test.length() == 0 ? null : test;
		
		test = PreferenceUtils.getString(preferencesSection, preferenceFontSizeKey, "", true);
		float defFontSize = -1f;
		// An empty or unparsable size yields -1, which makes updateViews derive the size from the
		// label.
		fontSize = StringUtils.parseFloat(test, defFontSize);
		
		test = PreferenceUtils.getString(preferencesSection, preferenceLineSpacingKey, "", true);
		float defSpacing = 0f;
		// Checked on the raw string before parsing. A stored 0 and an absent value both parse to
		// 0, but only the absent one should copy the label's spacing.
		resetLineSpacing = test.trim().length() == 0;
		lineSpacing = StringUtils.parseFloat(test, defSpacing);
		
		// Passing true writes the loaded size and spacing into both edit fields while the ignore
		// flags keep their watchers from reacting.
		updateViews(true);
		
		test = PreferenceUtils.getString(preferencesSection, preferenceTestTextKey, preferenceTestTextDefaultValue, true);
		if (sampleTextEdit != null)
		{
			sampleTextEdit.setText(test);
		}
	}
	
	/**
	 * Сохраняет в настроечных предпочтениях текущие размер, имя шрифта,
	 * межстрочный интервал и текст для отображения на тестовой форме.
	 */
	private void savePreferences()
	{
		final String preferencesSection = "fonttests";
		final String preferenceFontSizeKey = "fonttests_spsize";
		final String preferenceFontNameKey = "fonttests_name";
		final String preferenceLineSpacingKey = "fonttests_linespacingsize";
		final String preferenceTestTextKey = "fonttests_text";
		// A null name is stored as an empty string, which loadPreferences turns back into null.
		PreferenceUtils.putString(preferencesSection, preferenceFontNameKey, StringUtils.orDefault(fontName, ""), true);
		PreferenceUtils.putFloat(preferencesSection, preferenceFontSizeKey, fontSize, true);
		PreferenceUtils.putFloat(preferencesSection, preferenceLineSpacingKey, lineSpacing, true);
		PreferenceUtils.putString(preferencesSection, preferenceTestTextKey, sampleTextEdit != null ? sampleTextEdit.getText().toString() : "", true);
	}
	
	/**
	 * Изменяет шрифт, размер и межстрочный интервал текста, видимого пользователю.
	 */
	private void applyFont()
	{
		if (sampleTextEdit != null)
		{
			// Typeface.create with a null family name returns the default typeface, so the sample
			// falls back to it when no name is set.
			Typeface font = Typeface.create(fontName, Typeface.NORMAL);
			sampleTextEdit.setTypeface(font);
			ViewUtils.setTextSize(sampleTextEdit, fontSize);
			ViewUtils.setLineSpacing(sampleTextEdit, lineSpacing);
		}
	}
	
	/**
	 * Диалог выбора шрифта.
	 * @param fontPickerActivity - Activity диалога.
	 */
	private void showFontPicker(Activity fontPickerActivity)
	{
		AlertDialog.Builder builder  = new AlertDialog.Builder(fontPickerActivity);
		builder.setTitle("Выбрать шрифт");
		builder.setNegativeButton("Отмена", null);
		
		loadFontNames();
		// The index is -1 when the current name is not in the list, which leaves no row checked.
		final int selectedIndex = indexOfFontName(fontName);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(
			fontPickerActivity, android.R.layout.select_dialog_singlechoice, fontNames);
		builder.setSingleChoiceItems(adapter, selectedIndex, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Only a real row index selects a font. The dialog is dismissed either way.
				if (which >= 0)
				{
					fontName = fontNames.get(which);
					// false leaves the edit fields untouched, since only the font name changed.
					updateViews(false);
					applyFont();
				}
				try
				{
					dialog.dismiss();
				}
				catch(Exception ex) {}
			}
		});
		
		builder.show();
	}
	
	@Override
	public void updateTitle()
	{
		super.updateTitle();
		
		String title = StringUtils.getString(this, R.string.action_font_tests);
		setActionBarTitle(title);
		refreshActionBar();
	}
	
	/**
	 * Обновляет видимость секции с кнопкой обновления.
	 */
	public void updateUpdateLayoutVisibility()
	{
		// A status of zero or above shows the section, and a negative one hides it.
		boolean visible = StateUtils.getUpdateStatus() >= 0;
		if (updateLayout != null)
		{
			updateLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}
	
	@Override
	public boolean handleMessage(Message message)
	{
		// Messages the base class handles stop here. Those handled below still return false.
		if (super.handleMessage(message)) return true;
		
		switch(message.what)
		{
			case 3:
			{
				int property = message.arg1;
				switch(property)
				{
					// видимость секции с кнопкой обновления
					case 7:
					{
						updateUpdateLayoutVisibility();
					} break;
				}
			} break;
		}
		
		return false;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		if (data == null) return;
		
		switch(requestCode)
		{
			case 10: // вызывался выбор фрагмента
			{
				if (resultCode == Activity.RESULT_OK)
				{
					String chosenFragmentCode = BundleUtils.getString(data, "chosen_item_fragment", "");
					if (chosenFragmentCode.startsWith("base_activity_"))
					{
						String code = chosenFragmentCode.replace("base_activity_", "");
						if (code.equals("font_test")) // выбрали эту вкладку
						{
						}
					}
				}
			} break;
			
		}
	}
	
	@Override
	public void onClick(View v)
	{
		Intent intent;
		String logTag;
		switch(v.getId())
		{
			case R.id.activityFontTestClearDB:
			{
				DialogInfo info = new DialogInfo(
					"База данных",
					"Удалить все данные из базы данных?",
					2,
					-3);
				DialogInfo.ConfirmCallback callback = new DialogInfo.ConfirmCallback() {
					@Override
					public void onResult(DialogInfo data, int clickedButton) {
						// Only a result of 2 deletes the data, and any other button leaves the
						// database as it is.
						if (clickedButton == 2) {
							DatabaseHelper.deleteAllData();
							// The process ends right after deleteAllData returns.
							System.exit(0);
						}
					}
				};
				DialogActivity.showDialog(this, info, callback, false);
			} break;

			case R.id.activityFontTestVMG:
			{
				intent = new Intent(this, VMGDemoActivity.class);
				logTag = "fta:vmg";
				BaseActivity.startActivitySafely(this, intent, logTag);
			} break;

			case R.id.activityFontTestINI:
			{
				intent = new Intent(this, IniContentsActivity.class);
				logTag = "fta:ini";
				BaseActivity.startActivitySafely(this, intent, logTag);
			} break;

			case R.id.activityFontTestShowDB:
			{
				intent = new Intent(this, AndroidDatabaseManager.class);
				logTag = "fta:db";
				BaseActivity.startActivitySafely(this, intent, logTag);
			} break;
			
			case R.id.activityFontTestSetFontBtn: // выбрать шрифт
			{
				showFontPicker(this);
			} break;
			
			case R.id.activityFontTestSetDefFontBtn: // шрифт по умолчанию
			{
				ViewUtils.applyFont(sampleTextEdit, this);
				// This placeholder is normally absent from the system list, so updateViews
				// replaces it with the name of the label's typeface. applyFont then rebuilds the
				// sample from that name.
				fontName = "unknown";
				updateViews(false);
				applyFont();
			} break;
			
			case R.id.activityFontTestIncSizeBtn: // увеличить текст
			{
				if (fontSizeEdit != null)
				{
					float size = fontSize;
					fontSize = size+1f;
					// No ignore flag is set, so this setText triggers the size watcher, which
					// reparses and applies the value. For example, 14.0 becomes 15.0 and the
					// sample is redrawn at that size.
					fontSizeEdit.setText(String.valueOf(fontSize));
				}
			} break;
			
			case R.id.activityFontTestDecSizeBtn: // уменьшить текст
			{
				// Skipped at 1 or below, so from 2.0 the buttons stop at 1.0. From 1.5, one step
				// still gives 0.5, which the watcher accepts because it is above 0.
				if (fontSizeEdit != null && fontSize > 1)
				{
					float size = fontSize;
					fontSize = size-1f;
					fontSizeEdit.setText(String.valueOf(fontSize));
				}
			} break;

			case R.id.activityFontTestIncLineSpacingBtn: // увеличить межстрочный интервал
			{
				if (lineSpacingEdit != null)
				{
					float spacing = lineSpacing;
					lineSpacing = spacing+0.1f;
					// As with size, this setText reaches the spacing watcher, which reparses and
					// applies the new value.
					lineSpacingEdit.setText(String.valueOf(lineSpacing));
				}
			} break;
			
			case R.id.activityFontTestDecLineSpacingBtn: // уменьшить межстрочный интервал
			{
				// There is no lower bound here, so from 0.0 one step gives -0.1.
				if (lineSpacingEdit != null)
				{
					float spacing = lineSpacing;
					lineSpacing = spacing-0.1f;
					lineSpacingEdit.setText(String.valueOf(lineSpacing));
				}
			} break;
			
			default:
				break;
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// Density and screen size can change with the configuration, so the info line is rebuilt.
		updateDeviceInfo();
	}
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_font_tests);
		
		currentFontNameView = (TextView)findViewById(R.id.activityFontTestCurrFontName);
		deviceInfoView = (TextView)findViewById(R.id.activityFontTestsDPIWidthTextView);
		ViewUtils.applyFont(currentFontNameView);
		ViewUtils.applyFont(deviceInfoView);
		ViewUtils.applyFont(findViewById(R.id.activityFontTestFontNameCaption));
		ViewUtils.applyFont(findViewById(R.id.activityFontTestFontSizeCaption));
		fontSizeEdit = (EditText)findViewById(R.id.activityFontTestFontSizeValue);
		ViewUtils.applyFont(fontSizeEdit);
		
		setFontButton = (Button)findViewById(R.id.activityFontTestSetFontBtn);
		ViewUtils.applyFont(setFontButton);
		setDefFontButton = (Button)findViewById(R.id.activityFontTestSetDefFontBtn);
		ViewUtils.applyFont(setDefFontButton);
		incSizeButton = (Button)findViewById(R.id.activityFontTestIncSizeBtn);
		ViewUtils.applyFont(incSizeButton);
		decSizeButton = (Button)findViewById(R.id.activityFontTestDecSizeBtn);
		ViewUtils.applyFont(decSizeButton);
		
		lineSpacingCaptionView = (TextView)findViewById(R.id.activityFontTestLineSpacingCaption);
		ViewUtils.applyFont(lineSpacingCaptionView);
		lineSpacingEdit = (EditText)findViewById(R.id.activityFontTestLineSpacingValue);
		ViewUtils.applyFont(lineSpacingEdit);
		incLineSpacingButton = (Button)findViewById(R.id.activityFontTestIncLineSpacingBtn);
		ViewUtils.applyFont(incLineSpacingButton);
		decLineSpacingButton = (Button)findViewById(R.id.activityFontTestDecLineSpacingBtn);
		ViewUtils.applyFont(decLineSpacingButton);
		
		View vmgButton = (Button)findViewById(R.id.activityFontTestVMG);
		ViewUtils.applyFont(vmgButton);
		vmgButton.setOnClickListener(this);
		
		View iniButton = (Button)findViewById(R.id.activityFontTestINI);
		ViewUtils.applyFont(iniButton);
		iniButton.setOnClickListener(this);
		
		View showDBButton = (Button)findViewById(R.id.activityFontTestShowDB);
		ViewUtils.applyFont(showDBButton);
		showDBButton.setOnClickListener(this);

		View clearDBButton = (Button)findViewById(R.id.activityFontTestClearDB);
		ViewUtils.applyFont(clearDBButton);
		clearDBButton.setOnClickListener(this);
		// The database-wipe button is shown only in debug builds.
		clearDBButton.setVisibility(Logger.isDebugBuild() ? View.VISIBLE : View.GONE);

		updateLayout = (LinearLayout)findViewById(R.id.activityFontTestUpdateLayout);
		updateButton = (Button)findViewById(R.id.activityFontTestUpdate);
		ViewUtils.applyFont(updateButton);
		// Stays hidden until updateUpdateLayoutVisibility runs in onStart or onResume, or on a
		// visibility message.
		updateLayout.setVisibility(View.GONE);
		
		setFontButton.setOnClickListener(this);
		setDefFontButton.setOnClickListener(this);
		incSizeButton.setOnClickListener(this);
		decSizeButton.setOnClickListener(this);
		incLineSpacingButton.setOnClickListener(this);
		decLineSpacingButton.setOnClickListener(this);
		updateButton.setOnClickListener(this);
		
		sampleTextEdit = (EditText)findViewById(R.id.activityFontTestText);
		ViewUtils.applyFont(sampleTextEdit);
		NinePatchDrawable drawableMessage = (NinePatchDrawable)
			ResourceUtils.getDrawable(this, R.drawable.msg_bg_in);
		
		BackgroundHelper.setBackground(sampleTextEdit,
			drawableMessage);
		// Lets the sample text scroll inside its own bounds.
		sampleTextEdit.setMovementMethod(new ScrollingMovementMethod());
		
		fontSizeEdit.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void afterTextChanged(Editable s) {
				// Consumes the flag set before a programmatic setText and skips that one echo.
				if (ignoreSizeChange)
				{
					ignoreSizeChange = false;
					return;
				}
				
				float newVal = -1f, defaultValue = 1f;
				// Empty or unparsable input parses to -1.
				fontSize = StringUtils.parseFloat(s.toString(), newVal);
				boolean dynamicSize = !(fontSize <= 0);
				// Input of zero or below is replaced by 1, and updateViews(true) then rewrites the
				// field to "1.0" under a fresh ignore flag. For example, typing "0" or clearing
				// the field shows "1.0". Valid input is left as typed.
				if (!dynamicSize) fontSize = defaultValue;
				updateViews(!dynamicSize);
				applyFont();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
				int count) {}
		});
		
		lineSpacingEdit.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void afterTextChanged(Editable s)
			{
				if (ignoreLineSpacingChange)
				{
					ignoreLineSpacingChange = false;
					return;
				}
				
				float defaultValue = 0f;
				// Unparsable text yields 0, and negative values are accepted.
				lineSpacing = StringUtils.parseFloat(s.toString(), defaultValue);
				// The typed text is left as is; only the font-name label is refreshed.
				updateViews(false);
				applyFont();
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
				int count) {}
		});
		
		// Runs after both watchers are attached, so the programmatic setText calls in updateViews
		// meet their ignore flags.
		loadPreferences();
		applyFont();
		
		updateDeviceInfo();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saved on both pause and stop, under the keys that onStart and onResume read back.
		savePreferences();
	}

	@Override
	public void onResume() {
		super.onResume();
		loadPreferences();
		updateUpdateLayoutVisibility();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		loadPreferences();
		updateUpdateLayoutVisibility();
	}

	@Override
	public void onStop() {
		super.onStop();
		savePreferences();
	}
}
