/*
 * Keeps the settings screen's widgets and the stored "app_settings" values in step, in both
 * directions. bindViews must run first: it stores the views, sets up the adapters, shows the
 * stored values through fill and only then attaches the listeners. Each listener writes its one
 * value through PreferenceUtils, and most then call fill again so that the enabled state and the
 * labels follow. The filling flag is the state they all share; it stops fill's own changes from
 * being written back. The static getters and isSilentNow read the same keys and need no bound
 * screen.
 */
package controllers;

import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import java.util.Calendar;

import app.ui.PreferenceUtils;
import app.ui.ViewUtils;
import ru.talvovan.app_288000054410.BaseActivity;
import ru.talvovan.app_288000054410.BlacklistActivity;

/**
 * The settings screen's behaviour: the tab the app opens with, the own home page and its kind,
 * the silent hours, whether error dialogs offer to send a report, and the rows that lead to the
 * account, tech info, about and blacklist screens. Each change is kept at once in the app-wide
 * "app_settings" section (PreferenceUtils); the static getters give the values to the app. The own
 * home page and its kind have none: no screen of the app shows an own home page.
 */
public class ApplicationSettingsController {

    /**
     * Called when the about row's icon or text is tapped.
     */
    public interface OnAboutListener {
        void onAction();
    }

    /**
     * Called when any part of the tech info row is tapped.
     */
    public interface OnTechInfoListener {
        void onAction();
    }

    /**
     * Called by onRowClick for every bound row whose id is not the about, tech or blacklist id,
     * such as the account row and the my-information caption.
     */
    public interface OnStartPageListener {
        void onAction();
    }

    /**
     * The section name every key below is stored under; getters and setters both pass it together
     * with true.
     */
    public static final String SECTION = "app_settings";
    public static final String KEY_START_TAB = "start_tab";
    public static final String KEY_OWN_HOME_PAGE = "own_home_page";
    public static final String KEY_HOME_PAGE_MODE = "home_page_mode";
    public static final String KEY_SILENT = "silent_mode";
    public static final String KEY_SILENT_FROM = "silent_from";
    public static final String KEY_SILENT_TO = "silent_to";
    public static final String KEY_SHOW_REPORT_DIALOG = "show_report_dialog";

    /** The main screen's tabs, as ContactsMainMenuActivity knows them, and their names. */
    public static final String[] TAB_CODES = {"contacts_fragment_code", "messages_history_fragment_code",
            "forums_fragment_code", "services_fragment_code", "all_marks_fragment_code", "startpage_fragment_code"};
    /**
     * Index-aligned with TAB_CODES: the spinner shows these names, and a chosen position is stored
     * as TAB_CODES[position], so the two arrays must keep the same order and length.
     */
    static final String[] TAB_NAMES = {"Контакты", "История сообщений", "Каналы", "Сервисы", "Пометки", "Домашняя страница"};
    /** Kinds of the own home page: a page of links, or a web application. */
    static final String[] HOME_PAGE_MODES = {"Ссылки", "Приложение"};

    /**
     * Minutes since midnight: 22 * 60 = 1320 is 22:00, and 8 * 60 = 480 is 08:00.
     */
    static final int DEFAULT_SILENT_FROM = 22 * 60;
    static final int DEFAULT_SILENT_TO = 8 * 60;

    private final BaseActivity activity;
    private final OnAboutListener aboutListener;
    private final OnTechInfoListener techInfoListener;
    private final OnStartPageListener startPageListener;

    /**
     * Null until bindViews runs; handleMessage and onResume check this field to tell whether the
     * screen is bound.
     */
    private Spinner startPageSpinner;
    private CheckBox homePageCheckBox;
    private Spinner homePageSpinner;
    private LinearLayout homePageSpinnerLayout;
    private CheckBox silentModeCheckBox;
    private TextView silentModeStart;
    private TextView silentModeEnd;
    private Spinner startTimeSpinner;
    private CheckBox showReportDialogCheckBox;
    /** Set while the views are filled from the store, so their listeners write nothing back. */
    private boolean filling;

    /**
     * Only keeps its arguments; no view is touched until bindViews.
     */
    public ApplicationSettingsController(BaseActivity activity, OnAboutListener aboutListener,
                                         OnTechInfoListener techInfoListener, OnStartPageListener startPageListener) {
        this.activity = activity;
        this.aboutListener = aboutListener;
        this.techInfoListener = techInfoListener;
        this.startPageListener = startPageListener;
    }

    // --- The values, as the app reads them.

    /** The code of the tab the main screen opens with when no tab is asked for. */
    public static String getStartTab() {
        // A stored code that is not one of TAB_CODES falls back to the first tab, so fill's
        // indexOf on this value never gets -1.
        String code = PreferenceUtils.getString(SECTION, KEY_START_TAB, TAB_CODES[0], true);
        return indexOf(TAB_CODES, code) >= 0 ? code : TAB_CODES[0];
    }

    public static boolean isShowReportDialog() {
        return PreferenceUtils.getBoolean(SECTION, KEY_SHOW_REPORT_DIALOG, true, true);
    }

    /** Whether notifications go without sound now: silent mode is on and the time is in its hours. */
    public static boolean isSilentNow(Calendar now) {
        // With silent mode off, the stored hours are not read at all.
        if (!PreferenceUtils.getBoolean(SECTION, KEY_SILENT, false, true)) {
            return false;
        }
        // The current time becomes minutes of the day; for example 23:30 is 23 * 60 + 30 = 1410.
        return isInPeriod(now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE),
                PreferenceUtils.getInt(SECTION, KEY_SILENT_FROM, DEFAULT_SILENT_FROM, true),
                PreferenceUtils.getInt(SECTION, KEY_SILENT_TO, DEFAULT_SILENT_TO, true));
    }

    /** Minutes of the day: from is inside, to is not; a period may pass midnight (22:00-08:00). */
    static boolean isInPeriod(int minute, int from, int to) {
        // Equal ends make an empty period, so the answer is never silent, rather than all day.
        if (from == to) {
            return false;
        }
        // With from 1320 and to 480 the period passes midnight: 1410 (23:30) is in because it is
        // >= 1320, 479 (07:59) is in because it is < 480, 720 (12:00) is out, and 480 itself is
        // out.
        return from < to ? minute >= from && minute < to : minute >= from || minute < to;
    }

    /**
     * For example 1350 minutes gives "22:30"; it also labels the hour spinner's items, from
     * "00:00" to "23:00".
     */
    static String formatTime(int minutes) {
        return String.format("%02d:%02d", minutes / 60, minutes % 60);
    }

    /**
     * Linear search by equals; -1 when the value is absent or null.
     */
    private static int indexOf(String[] values, String value) {
        for (int i = 0; i < values.length; i++) {
            if (values[i].equals(value)) {
                return i;
            }
        }
        return -1;
    }

    // --- The screen.

    public void bindViews(LinearLayout totalLayout, TextView myInformationCaption, TextView appSettingsCaption,
                          Spinner startPageSpinner, TextView startPageCaption, LinearLayout homePageTotalLayout,
                          CheckBox homePageCheckBox, TextView homePageCaption, CheckBox silentModeCheckBox,
                          TextView silentModeCaption, TextView silentModeTextAbout, TextView silentModeTextBefore,
                          TextView silentModeStart, TextView silentModeTextBetween, TextView silentModeEnd,
                          TextView startTimeText, Spinner startTimeSpinner, ImageView startTimeSpinnerImg,
                          LinearLayout accountLayout, LinearLayout techLayout, ImageView accountImg, ImageView techImg,
                          ImageView aboutImg, TextView accountText, TextView techText, TextView aboutText,
                          ImageView startPageSpinnerImg, LinearLayout startPageSpinnerLayout,
                          CheckBox showReportDialogCheckBox, TextView showReportDialogText, ScrollView scrollView,
                          Spinner homePageSpinner, ImageView homePageSpinnerImg, LinearLayout homePageSpinnerLayout,
                          LinearLayout blackListLayout, ImageView blackListImg, TextView blackListText) {
        // Only these views are kept, because fill and the listeners use them later; the other
        // arguments are only styled or given click listeners here.
        this.startPageSpinner = startPageSpinner;
        this.homePageCheckBox = homePageCheckBox;
        this.homePageSpinner = homePageSpinner;
        this.homePageSpinnerLayout = homePageSpinnerLayout;
        this.silentModeCheckBox = silentModeCheckBox;
        this.silentModeStart = silentModeStart;
        this.silentModeEnd = silentModeEnd;
        this.startTimeSpinner = startTimeSpinner;
        this.showReportDialogCheckBox = showReportDialogCheckBox;

        // Views that are null are skipped, so a layout may leave any of these captions out; the
        // spinners, check boxes and time texts are used directly below and must not be null.
        for (TextView text : new TextView[]{myInformationCaption, appSettingsCaption, startPageCaption, homePageCaption,
                silentModeCaption, silentModeTextAbout, silentModeTextBefore, silentModeStart, silentModeTextBetween,
                silentModeEnd, startTimeText, accountText, techText, aboutText, showReportDialogText, blackListText}) {
            if (text != null) {
                ViewUtils.applyFont(text, activity);
            }
        }

        startPageSpinner.setAdapter(adapter(TAB_NAMES));
        homePageSpinner.setAdapter(adapter(HOME_PAGE_MODES));
        // Entry h is hour h, so a spinner position is an hour of the day and position * 60 is its
        // minute count.
        String[] hours = new String[24];
        for (int h = 0; h < 24; h++) {
            hours[h] = formatTime(h * 60);
        }
        startTimeSpinner.setAdapter(adapter(hours));
        // Runs before any listener is set, so the first display of the stored values cannot write
        // anything back.
        fill();

        startPageSpinner.setOnItemSelectedListener(new Selected() {
            @Override
            void onSelected(int position) {
                // The position indexes TAB_CODES, so the code is stored and not the shown name.
                PreferenceUtils.putString(SECTION, KEY_START_TAB, TAB_CODES[position], true);
            }
        });
        homePageSpinner.setOnItemSelectedListener(new Selected() {
            @Override
            void onSelected(int position) {
                // Stored as the position (0 for links, 1 for an application); fill clamps it to
                // that range when shown.
                PreferenceUtils.putInt(SECTION, KEY_HOME_PAGE_MODE, position, true);
            }
        });
        startTimeSpinner.setOnItemSelectedListener(new Selected() {
            @Override
            void onSelected(int position) {
                // The spinner gives whole hours; a start set to the minute keeps its minutes in its hour.
                if (position != PreferenceUtils.getInt(SECTION, KEY_SILENT_FROM, DEFAULT_SILENT_FROM, true) / 60) {
                    // Picking an hour sets the start to that whole hour: position 23 stores 1380
                    // (23:00) and fill then shows "23:00"; the end is left as it is.
                    setSilentTime(KEY_SILENT_FROM, position * 60);
                }
            }
        });
        homePageCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                if (!filling) {
                    // After the write, fill enables or dims the kind spinner to match the new
                    // state.
                    PreferenceUtils.putBoolean(SECTION, KEY_OWN_HOME_PAGE, checked, true);
                    fill();
                }
            }
        });
        silentModeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                if (!filling) {
                    // fill then enables or disables both time texts and the start-hour spinner.
                    PreferenceUtils.putBoolean(SECTION, KEY_SILENT, checked, true);
                    fill();
                }
            }
        });
        showReportDialogCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                if (!filling) {
                    // Nothing else depends on this value on screen, so there is no fill here.
                    PreferenceUtils.putBoolean(SECTION, KEY_SHOW_REPORT_DIALOG, checked, true);
                }
            }
        });
        // Each time text opens a picker on its own key, with the same default the rest of the
        // class uses for that key.
        silentModeStart.setOnClickListener(timeClick(KEY_SILENT_FROM, DEFAULT_SILENT_FROM));
        silentModeEnd.setOnClickListener(timeClick(KEY_SILENT_TO, DEFAULT_SILENT_TO));

        // A single listener serves all rows; onRowClick tells them apart by view id.
        View.OnClickListener rows = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onRowClick(view);
            }
        };
        for (View row : new View[]{accountLayout, accountImg, accountText, myInformationCaption, techLayout, techImg, techText,
                aboutImg, aboutText, blackListLayout, blackListImg, blackListText}) {
            if (row != null) {
                row.setOnClickListener(rows);
            }
        }
    }

    /**
     * Ids are compared in turn: about, then tech info, then blacklist; anything else goes to the
     * start page listener.
     */
    private void onRowClick(View view) {
        int id = view.getId();
        if (id == ru.talvovan.app_288000054410.R.id.appSettingsAboutImg || id == ru.talvovan.app_288000054410.R.id.appSettingsAboutText) {
            aboutListener.onAction();
        } else if (id == ru.talvovan.app_288000054410.R.id.appSettingsTechLayout || id == ru.talvovan.app_288000054410.R.id.appSettingsTechImg
                || id == ru.talvovan.app_288000054410.R.id.appSettingsTechText) {
            techInfoListener.onAction();
        } else if (id == ru.talvovan.app_288000054410.R.id.appSettingsBlackListLayout || id == ru.talvovan.app_288000054410.R.id.appSettingsBlackListImg
                || id == ru.talvovan.app_288000054410.R.id.appSettingsBlackListText) {
            BaseActivity.startActivitySafely(activity, new Intent(activity, BlacklistActivity.class), "asc:blacklist");
        } else {
            startPageListener.onAction();
        }
    }

    private ArrayAdapter<String> adapter(String[] items) {
        // Items use the platform's simple spinner layouts, so no app layout is needed for them.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    private View.OnClickListener timeClick(final String key, final int def) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Read when the text is tapped, not when the listener is made, so the picker opens
                // at the latest stored time, for example 1350 as 22 h 30 min.
                int minutes = PreferenceUtils.getInt(SECTION, key, def, true);
                // The last argument opens the picker in 24-hour form, matching formatTime's
                // labels.
                new TimePickerDialog(activity, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker picker, int hour, int minute) {
                        setSilentTime(key, hour * 60 + minute);
                    }
                }, minutes / 60, minutes % 60, true).show();
            }
        };
    }

    /**
     * Stores minutes since midnight, then refreshes the time texts and the hour spinner through
     * fill.
     */
    void setSilentTime(String key, int minutes) {
        if (!filling) {
            PreferenceUtils.putInt(SECTION, key, minutes, true);
            fill();
        }
    }

    /** Shows the stored values. */
    private void fill() {
        // Set before the first change to a view and cleared in finally, so a failing view call
        // cannot leave the listeners muted.
        filling = true;
        try {
            startPageSpinner.setSelection(indexOf(TAB_CODES, getStartTab()));
            boolean ownHomePage = PreferenceUtils.getBoolean(SECTION, KEY_OWN_HOME_PAGE, false, true);
            homePageCheckBox.setChecked(ownHomePage);
            // A stored mode outside 0..1 is clamped; for example 5 shows as 1 and -1 as 0.
            homePageSpinner.setSelection(Math.max(0, Math.min(HOME_PAGE_MODES.length - 1,
                    PreferenceUtils.getInt(SECTION, KEY_HOME_PAGE_MODE, 0, true))));
            // The kind stays visible when the own home page is off, only disabled and drawn at 40%
            // opacity.
            homePageSpinner.setEnabled(ownHomePage);
            if (homePageSpinnerLayout != null) {
                homePageSpinnerLayout.setAlpha(ownHomePage ? 1f : 0.4f);
            }
            boolean silent = PreferenceUtils.getBoolean(SECTION, KEY_SILENT, false, true);
            int from = PreferenceUtils.getInt(SECTION, KEY_SILENT_FROM, DEFAULT_SILENT_FROM, true);
            int to = PreferenceUtils.getInt(SECTION, KEY_SILENT_TO, DEFAULT_SILENT_TO, true);
            silentModeCheckBox.setChecked(silent);
            silentModeStart.setText(formatTime(from));
            silentModeEnd.setText(formatTime(to));
            silentModeStart.setEnabled(silent);
            silentModeEnd.setEnabled(silent);
            // Shows the hour of the start: 1350 selects position 22.
            startTimeSpinner.setSelection(from / 60);
            startTimeSpinner.setEnabled(silent);
            showReportDialogCheckBox.setChecked(isShowReportDialog());
        } finally {
            filling = false;
        }
    }

    /** A spinner's choice, skipped while the views are filled. */
    private abstract class Selected implements AdapterView.OnItemSelectedListener {
        /**
         * Receives only the position; the parent view and the id are not passed on.
         */
        abstract void onSelected(int position);

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Choices that arrive while fill runs are dropped, so only the user's picks are
            // stored.
            if (!filling) {
                onSelected(position);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    /** Message 3 (the current user changed) shows the values again. */
    public boolean handleMessage(Message msg) {
        // Before bindViews the fields are null and the message is ignored.
        if (msg.what == 3 && startPageSpinner != null) {
            fill();
        }
        // Returns false in every case, whatever the message.
        return false;
    }

    /** The screens this one opens give no result it uses. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /** Each change is kept when made, so there is nothing left to keep on pause. */
    public void onPause() {
    }

    /** Values changed elsewhere meanwhile (after the tech info screen cleared the settings) are shown. */
    public void onResume() {
        // Skipped until bindViews has run.
        if (startPageSpinner != null) {
            fill();
        }
    }
}
