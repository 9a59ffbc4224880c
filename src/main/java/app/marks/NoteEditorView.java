/*
 * Drives a single-note screen: it shows the note's stored text as HTML with clickable links,
 * switches to an editable cursor when the text is tapped, and writes an encoded change record when
 * the edited text differs from the stored text. A per-note flag and a reminder time are kept in
 * two preference stores keyed by the note id and shown through two spinners, a popup and a
 * reminder dialog. The constructor only loads the note; bindViews must run next, because it stores
 * the widgets and calls setupViews, which ends in reload → loadSettings and refreshView. Cursor
 * position moves between the touch, click and editing code through the shared
 * selectionStart/selectionEnd, touchOffset and touchPoint fields. handleMessage reloads or
 * schedules a refresh for certain activity messages, and save/onStop persist edits.
 */
package app.marks;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.LinearLayoutCompat;

import app.adapter.ReminderFormatter;
import app.adapter.FilterAdapter;
import app.adapter.FilterItem;
import app.adapter.NoteTextProvider;

import core.CurrentUser;
import app.core.ServerRequest;
import logging.Logger;
import app.common.NoteResult;
import app.common.SettingsKeys;

import app.elements.Element;
import app.elements.ElementFactory;

import listeners.ElementClickListener;

import app.prefs.PreferenceCommitter;
import app.prefs.PreferenceStore;

import app.db.DatabaseHelper;
import app.db.ElementRepository;

import app.util.StringUtils;
import app.text.TextTransformer;
import app.user.MessageCodes;

import app.ui.AnimatorManager;
import app.ui.BackgroundHelper;
import app.ui.RefreshScheduler;
import app.ui.ReminderDialogHelper;
import app.ui.ResourceUtils;
import app.ui.ViewUtils;

import java.util.ArrayList;
import java.util.HashSet;

import ru.talvovan.app_288000054410.BaseActivity;
import ru.talvovan.app_288000054410.R;
import ru.talvovan.app_288000054410.utils.EditTextWithKeyPrelistener;

/**
 * Implements OnClickListener so that the single onClick method serves every flag and reminder
 * widget that setupViews registers with this instance.
 */
public class NoteEditorView implements View.OnClickListener {
    private BaseActivity activity = null;
    /**
     * Identifies the note to create, and is also the key under which both preference stores hold
     * this note's flag and reminder; a value of 0 or less means no note is ever loaded.
     */
    private int noteId = 0;
    /**
     * Created lazily by loadNote and then kept; stays null while noteId is not positive, and then
     * refreshView shows a placeholder text instead of content.
     */
    private Element.Note note = null;
    private Handler handler = null;
    private boolean ready = false;
    private boolean notifyPending = false;
    private ElementClickListener changeListener = null;

    private Spinner reminderSpinner = null;
    private EditTextWithKeyPrelistener noteText = null;
    private ScrollView scrollView = null;
    private LinearLayout contentLayout = null;
    private TextView emptyView = null;
    private LinearLayout flagLayout = null;
    private ImageView flagIcon = null;
    private TextView flagLabel = null;
    private ImageView flagDropdown = null;
    private LinearLayout reminderLayout = null;
    private ImageView reminderIcon = null;
    private TextView reminderLabel = null;
    private ImageView reminderDropdown = null;
    private LinearLayout alarmLayout = null;
    private ImageView alarmIcon = null;
    private TextView cancelAlarmButton = null;
    private RelativeLayout rootLayout = null;
    private PopupWindow filterPopup = null;
    private Spinner flagSpinner = null;
    /**
     * Counts touches on the flag spinner; a non-zero count marks the next onItemSelected call as
     * user-made. It is reset there and in onRefresh.
     */
    private int spinnerTouchCount = 0;
    private FilterAdapter reminderAdapter = null;
    private FilterAdapter flagAdapter = null;
    private PreferenceStore.Editor flagSettings = null;
    private PreferenceStore.Editor reminderSettings = null;
    /**
     * Backing list of reminderAdapter; setReminder replaces its contents, so the adapter must be
     * notified after each change.
     */
    private ArrayList<FilterItem> reminderItems = null;
    private ArrayList<FilterItem> flagItems = null;
    private int noteKind = 0;
    /**
     * Passed to the HTML formatter on every render; the same set instance is reused across
     * refreshes.
     */
    private HashSet<String> linkTags = new HashSet<String>();
    private boolean scrolledToTop = false;
    /**
     * Cursor to restore when editing starts; -1 until set, and always clamped to the text length
     * before it is applied.
     */
    private int selectionStart = -1;
    private int selectionEnd = -1;
    /**
     * Text offset under the last ACTION_DOWN, or -1 once it has been consumed by setEditable or
     * cleared when editing starts.
     */
    private int touchOffset = -1;
    /**
     * Holds raw x, raw y, the text scroll offset at touch time, and the touched text offset as a
     * float; the click listener reads index 3 to place the cursor.
     */
    private float[] touchPoint = new float[]{-1.0F, -1.0F, 0.0F, 0.0F};
    /**
     * Set at once by setEditingMode even though the view changes themselves are posted, so
     * isEditing reports the requested mode before the UI has switched.
     */
    private boolean editing = false;

    /**
     * Takes the activity's handler so handleMessage can recognise server results addressed to this
     * view; no widgets exist yet, so bindViews must be called before any view method.
     */
    public NoteEditorView(BaseActivity activity, int noteId, ElementClickListener listener) {
        this.activity = activity;
        this.noteId = noteId;
        this.handler = activity.getHandler();
        this.changeListener = listener;
        this.loadNote();
    }

    /**
     * Encodes the editor's string form, with spans dropped by toString, using the note's key;
     * requires a loaded note.
     */
    private String getEncodedText() {
        String noteContent = this.noteText.getText().toString();
        return StringUtils.encodeNote(noteContent, this.note.getKey());
    }

    /**
     * Plain text of the styled editor content; persistChanges uses it both for the change test and
     * for the stored length.
     */
    private String getPlainText() {
        Editable noteContent = this.noteText.getText();
        return StringUtils.plainText(noteContent);
    }

    /**
     * Runs once from bindViews. Both preference stores are opened before reload at the end,
     * because loadSettings, setFlag and setReminder read and write them; the method then styles
     * the text, installs the listeners, builds both adapters and evens out the spinner heights.
     */
    private void setupViews() {
        String flagSettingsKey = SettingsKeys.keyFor(3, 65);
        this.flagSettings = PreferenceStore.open(flagSettingsKey);
        String reminderSettingsKey = SettingsKeys.keyFor(3, 67);
        this.reminderSettings = PreferenceStore.open(reminderSettingsKey);
        int padding = ViewUtils.dpToPx(5.0F, this.activity);
        // The right padding is 5 px smaller than the others; for example, 5 dp at density 2 gives
        // 10 px on the left and bottom and 5 px on the right.
        this.rootLayout.setPadding(padding, 0, padding - 5, padding);
        this.loadNote();
        ViewUtils.applyFont(this.noteText);
        // The screen opens read-only; editing starts only through a tap or a setEditingMode(true)
        // call.
        this.setEditable(this.noteText, false);
        BackgroundHelper.setBackground(this.noteText, null);
        this.scrollView.setSmoothScrollingEnabled(true);
        this.scrollView.setScrollbarFadingEnabled(false);
        // A tap in read-only mode enters editing; the offset recorded by the preceding ACTION_DOWN
        // puts the cursor at the tapped character, and a negative offset keeps the earlier
        // selection.
        this.noteText.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(View view) {
                if (!NoteEditorView.this.isEditing()) {
                    int offset = (int) NoteEditorView.this.touchPoint[3];
                    if (offset >= 0) {
                        NoteEditorView.this.selectionStart = offset;
                        NoteEditorView.this.selectionEnd = offset;
                    }
                    NoteEditorView.this.setEditingMode(true);
                    NoteEditorView.this.noteText.requestFocus();
                    BaseActivity.showKeyboard(NoteEditorView.this.activity, NoteEditorView.this.noteText);
                }
            }
        });
        // Records where the finger went down; returning false lets the normal click handling
        // continue, so the click listener above still fires.
        this.noteText.setOnTouchListener(new android.view.View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    NoteEditorView.this.touchPoint[0] = motionEvent.getRawX();
                    NoteEditorView.this.touchPoint[1] = motionEvent.getRawY();
                    NoteEditorView.this.touchPoint[2] = (float) NoteEditorView.this.noteText.getScrollY();
                    NoteEditorView.this.touchOffset = NoteEditorView.this.noteText.getOffsetForPosition(motionEvent.getX(), motionEvent.getY());
                    NoteEditorView.this.touchPoint[3] = (float) NoteEditorView.this.touchOffset;
                }

                return false;
            }
        });
        // The back key leaves edit mode instead of closing the screen
        this.noteText.setOnKeyPreListener(new EditTextWithKeyPrelistener.OnKeyPreListener() {
            @Override
            public boolean onKeyPre(EditText editText, int keyCode, KeyEvent keyEvent) {
                // The back key is consumed whenever it reaches this listener, even when the view
                // is already read-only.
                if (editText != null && editText == NoteEditorView.this.noteText && keyCode == KeyEvent.KEYCODE_BACK) {
                    NoteEditorView.this.setEditingMode(false);
                    return true;
                } else {
                    return false;
                }
            }
        });
        // Image spans that are partly deleted are removed as a whole
        this.noteText.addTextChangedListener(new TextWatcher() {
            // Spans cut into by a deletion are collected in beforeTextChanged and handled in
            // afterTextChanged of the same edit.
            private final ArrayList<ImageSpan> spans = new ArrayList<>();

            public void afterTextChanged(Editable s) {
                Editable editable = NoteEditorView.this.noteText.getEditableText();

                // The list is copied and cleared before any deletion, because editable.delete
                // re-enters this watcher; working from the copy keeps the nested call from
                // handling the same spans again.
                ImageSpan[] pending = this.spans.toArray(new ImageSpan[0]);
                this.spans.clear();
                for (ImageSpan span : pending) {
                    int start = editable.getSpanStart(span);
                    int end = editable.getSpanEnd(span);
                    // The span is detached first. If only its position remains (start equals end),
                    // nothing is left to delete; a span that is no longer attached reports -1 for
                    // both ends and is skipped the same way.
                    editable.removeSpan(span);
                    if (start != end) {
                        editable.delete(start, end);
                    }
                }

                this.spans.clear();
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Only a change that removes characters (count > 0) can cut into an image. For
                // example, deleting one character at 10 over a span covering 10 to 11 collects
                // that span, and afterwards it has collapsed, so only the span itself is removed.
                if (count > 0) {
                    int end = start + count;
                    Spanned spanned = NoteEditorView.this.noteText.getEditableText();
                    ImageSpan[] imageSpans = spanned.getSpans(start, end, ImageSpan.class);
                    for (ImageSpan span : imageSpans) {
                        int spanStart = spanned.getSpanStart(span);
                        int spanEnd = spanned.getSpanEnd(span);
                        // The overlap test is strict, so a span that only touches the removed
                        // range is kept; for example, a span at 11 to 12 with a deletion of 10 to
                        // 11 gives 11 < 11, which is false.
                        if (spanStart < end && spanEnd > start) {
                            this.spans.add(span);
                        }
                    }
                }
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        ViewUtils.setTextSize(this.flagLabel, this.activity, 1.5F * ViewUtils.textUnit);
        this.flagDropdown.setImageDrawable(ResourceUtils.getDrawable("@drawable;vmg_arrow_drop_down_scale=4f"));
        ViewUtils.setTextSize(this.reminderLabel, this.activity, 1.5F * ViewUtils.textUnit);
        this.reminderDropdown.setImageDrawable(ResourceUtils.getDrawable("@drawable;vmg_arrow_drop_down_scale=4f"));
        // These three rows start hidden; the spinners carry the flag and reminder, and
        // setAlarmVisible shows the alarm row later when needed.
        this.flagLayout.setVisibility(View.GONE);
        this.reminderLayout.setVisibility(View.GONE);
        this.alarmLayout.setVisibility(View.GONE);
        this.flagLayout.setOnClickListener(this);
        this.flagIcon.setOnClickListener(this);
        this.flagLabel.setOnClickListener(this);
        this.flagDropdown.setOnClickListener(this);
        this.reminderLayout.setOnClickListener(this);
        this.reminderIcon.setOnClickListener(this);
        this.reminderLabel.setOnClickListener(this);
        this.reminderDropdown.setOnClickListener(this);
        this.cancelAlarmButton.setOnClickListener(this);
        ViewUtils.setRippleEffect(this.cancelAlarmButton);
        this.flagItems = new ArrayList<>();

        // Builds the five flag options 0 to 4, the same indices that showFilterPopup offers and
        // that setFlag stores.
        for (int i = 0; i < 5; ++i) {
            String title = ElementMarksController.getTitle(i);
            FilterItem item = new FilterItem(title, ElementMarksController.getIcon(i, false), false, ElementMarksController.getIcon(i, false), false);
            this.flagItems.add(item);
        }

        BaseActivity activity = this.activity;
        this.flagAdapter = new FilterAdapter(activity, this.flagItems, activity);
        this.flagSpinner.setAdapter(this.flagAdapter);
        this.flagSpinner.setOnTouchListener(new android.view.View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent motionEvent) {
                ++NoteEditorView.this.spinnerTouchCount;
                return false;
            }
        });
        // Only selections made by the user's touch are applied
        this.flagSpinner.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                if (NoteEditorView.this.spinnerTouchCount > 0) {
                    NoteEditorView.this.spinnerTouchCount = 0;
                    NoteEditorView.this.setFlag(position);
                }
            }

            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        this.flagSpinner.setVisibility(View.VISIBLE);
        this.reminderItems = new ArrayList<>();
        // Starts with three reminder entries; the first setReminder call, made from loadSettings,
        // replaces them with a single entry that describes the current state.
        this.reminderItems.add(new FilterItem("Не установлен", ElementMarksController.getStatusIcon(false, true), false, ElementMarksController.getStatusIcon(false, true), false));
        this.reminderItems.add(new FilterItem("Установлен", ElementMarksController.getStatusIcon(true, true), false, ElementMarksController.getStatusIcon(true, true), false));
        this.reminderItems.add(new FilterItem("Активен", ElementMarksController.getStatusIcon(true, true), true, ElementMarksController.getStatusIcon(true, true), true));
        this.reminderAdapter = new FilterAdapter(this.activity, this.reminderItems, this.activity);
        this.reminderSpinner.setAdapter(this.reminderAdapter);
        this.reminderSpinner.setVisibility(View.VISIBLE);
        // The spinner's own dropdown is suppressed: it is not clickable, and the touch listener
        // consumes every event by returning true. Lifting the finger opens the reminder dialog
        // instead.
        this.reminderSpinner.setClickable(false);
        this.reminderSpinner.setOnTouchListener(new android.view.View.OnTouchListener() {
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    int selection = NoteEditorView.this.getReminderSelection();
                    ReminderDialogHelper.showReminderDialogDefault(NoteEditorView.this.activity, selection, null, false, new ReminderDialogHelper.ReminderCallback() {
                        @Override
                        public void onReminderResult(int result, int time, String displayText) {
                            // Result 0 applies the chosen time and result 1 clears the reminder
                            // with -1; any other result leaves it unchanged.
                            switch (result) {
                                case 0:
                                    NoteEditorView.this.setReminder(time);
                                    break;
                                case 1:
                                    NoteEditorView.this.setReminder(-1);
                                    break;
                            }

                        }
                    });
                }

                return true;
            }
        });
        // Both spinners get the taller of the two measured heights so the flag and reminder rows
        // line up.
        BaseActivity flagActivity = this.activity;
        Point flagSize = FilterAdapter.measure(this.flagItems, flagActivity, true, flagActivity);
        BaseActivity reminderActivity = this.activity;
        Point reminderSize = FilterAdapter.measure(this.reminderItems, reminderActivity, true, reminderActivity);
        int height = Math.max(flagSize.y, reminderSize.y);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)this.flagSpinner.getLayoutParams();
        params.height = height;
        this.flagSpinner.setLayoutParams(params);
        params = (LinearLayout.LayoutParams)this.reminderSpinner.getLayoutParams();
        params.height = height;
        this.reminderSpinner.setLayoutParams(params);
        // reload(true) restores stored settings, renders the text and puts the saved cursor at the
        // end of the text.
        this.reload(true);
    }

    /**
     * Re-renders the note text; link handling follows the current editing mode. With resetCursor
     * set, the saved selection moves to the end, for example 120 and 120 for a 120-character text,
     * and it is applied the next time setEditable enables editing.
     */
    private void refreshView(boolean resetCursor) {
        if (this.emptyView != null) {
            this.emptyView.setVisibility(View.GONE);
        }

        this.loadNote();
        if (this.contentLayout != null && this.note != null) {
            String backgroundColor = this.note.getBackgroundColor();
            // An empty colour string keeps the current background; a non-empty one must be a
            // format that Color.parseColor accepts, or that call throws.
            if (backgroundColor.length() > 0) {
                this.contentLayout.setBackgroundColor(Color.parseColor(backgroundColor));
            }
        }

        if (this.note != null) {
            CharSequence html = this.formatContent(this.noteText);
            this.noteText.setText(html);
            if (!this.isEditing()) {
                this.noteText.setLinksClickable(true);
                this.noteText.setMovementMethod(LinkMovementMethod.getInstance());
            } else {
                this.noteText.setLinksClickable(false);
                this.noteText.setMovementMethod((MovementMethod)null);
            }

            this.noteText.setLinkTextColor(Color.parseColor("#002880"));
            if (resetCursor) {
                Editable text = this.noteText.getText();
                int length = text.length();
                this.selectionEnd = length;
                this.selectionStart = length;
            }
        } else {
            this.noteText.setText("Не задан id заметки");
        }

    }

    /**
     * Reads the stored reminder and flag for this note and reapplies them through setReminder and
     * setFlag, which store the values again. A missing reminder entry "" parses to 0, which means
     * no alarm. If the store is absent, -1 is passed, which also means no alarm.
     */
    private void loadSettings() {
        int reminderSelection = -1;
        int flag = -1;
        String reminderDisplay;
        if (this.reminderSettings != null) {
            reminderDisplay = this.reminderSettings.getString(String.valueOf(this.noteId), "");
            reminderSelection = StringUtils.parseInt(reminderDisplay, 0);
            // Only a positive stored value is converted with Logger.toMillis and narrowed to int;
            // 0 passes through and means no reminder.
            if (reminderSelection > 0) {
                reminderSelection = (int) Logger.toMillis(reminderSelection);
            }
        }

        this.setReminder(reminderSelection);
        if (this.flagSettings != null) {
            String flagDisplay = this.flagSettings.getString(String.valueOf(this.noteId), "");
            StringUtils.LineReader reader = new StringUtils.LineReader(flagDisplay);
            // Only the text before the first ";" is parsed; an empty or unparsable value gives -1,
            // which setFlag shows as position 0 and stores as "".
            flag = StringUtils.parseInt(reader.readUntil(";"), -1);
        }

        this.setFlag(flag);
    }

    /**
     * Writes a change record only when the editor's plain text differs from getNoteContent, and
     * returns whether it did. The record carries the element id, the shifted timestamp, a source
     * code chosen by note type, the plain-text length, the encoded text and the plain text.
     */
    private boolean persistChanges() {
        boolean changed = false;
        if (this.note != null) {
            String plainText = this.getPlainText();
            changed = !this.getNoteContent().equals(plainText);
            if (changed) {
                String encodedText = this.getEncodedText();
                int elementId = this.note.getElementId();
                // Seconds counted from 2010-01-01 UTC
                int timestamp = CurrentUser.currentTime() - 1262304000;
                int source = this.note.getType() == 13 ? 1 : 3;
                // Setting status to 1 also changes getNoteContent, which normalises the text only
                // while status is 0, so later comparisons use the text without normalisation.
                this.note.status = 1;
                this.note.content = encodedText;
                ElementRepository.Change change = ElementRepository.Change.create(elementId, timestamp, source, 1, plainText.length(), encodedText, plainText);
                DatabaseHelper.save(change);
            }
        }

        return changed;
    }

    /**
     * A negative option selects position 0 and stores an empty string, while the spinner tag keeps
     * the raw value. For example, 3 gives position 3, tag "3" and stored "3"; -1 gives position 0,
     * tag "-1" and stored "".
     */
    private void setFlag(int option) {
        if (this.flagSpinner != null) {
            int spinnerSelection = option >= 0 ? option : 0;
            String spinnerValue = "";
            if (option >= 0) {
                spinnerValue = String.valueOf(option);
            }

            this.flagSpinner.setTag(String.valueOf(option));
            this.flagSpinner.setSelection(spinnerSelection);
            if (this.flagSettings != null) {
                // Each write is wrapped in begin and commit on the store for this note's key.
                this.flagSettings.begin();
                this.flagSettings.putString(String.valueOf(this.noteId), spinnerValue);
                this.flagSettings.commit();
            }

        }
    }

    /**
     * A time above 0 means a reminder is set; 0 or -1 clears it. The stored value is
     * Logger.formatDate(time) or an empty string, the spinner tag holds the time or 0, and the
     * item list is rebuilt as one entry with a matching icon and label.
     */
    private void setReminder(int time) {
        if (this.reminderSpinner != null) {
            boolean hasAlarm = time > 0;
            String alarmTime = "";
            String content;
            if (hasAlarm) {
                alarmTime = String.valueOf(Logger.formatDate(time));
                content = ReminderFormatter.formatDate(time, true);
            } else {
                content = "Не установлен";
            }

            this.reminderItems.clear();
            if (hasAlarm) {
                this.reminderItems.add(new FilterItem(content, ElementMarksController.getStatusIcon(true, true), false, ElementMarksController.getStatusIcon(true, true), false));
            } else {
                this.reminderItems.add(new FilterItem(content, ElementMarksController.getStatusIcon(false, false), false, ElementMarksController.getStatusIcon(false, false), false));
            }

            if (this.reminderAdapter != null) {
                this.reminderAdapter.notifyDataSetChanged();
            }

            // getReminderSelection later reads this selection back through the spinner to preset
            // the reminder dialog.
            this.reminderSpinner.setTag(String.valueOf(time > 0 ? time : 0));
            if (this.reminderSettings != null) {
                this.reminderSettings.begin();
                this.reminderSettings.putString(String.valueOf(this.noteId), alarmTime);
                this.reminderSettings.commit();
            }

            // The alarm block is shown only once the reminder time has passed
            boolean showCancelButton = hasAlarm && time <= (int) (System.currentTimeMillis() / 1000L);
            this.setAlarmVisible(showCancelButton);
        }
    }

    /**
     * AnimatorManager.updateTarget reports a phase for the icon. When showing, a negative phase
     * leaves the icon alone and a positive one also swaps its drawable; when hiding, phase 0
     * resets pivot and rotation. The outer layout always follows the visible flag.
     */
    private void setAlarmVisible(boolean visible) {
        if (this.alarmLayout != null && this.alarmIcon != null) {
            if (visible) {
                String alarmKey = "oneNoteAlarm";
                int phase = AnimatorManager.updateTarget(111, this.alarmIcon, true, alarmKey, this.activity);
                if (phase >= 0) {
                    if (phase > 0) {
                        this.alarmIcon.setImageDrawable(ResourceUtils.getDrawable("$user_image;@drawable;vmg_empty_scale=2.5f;vmg_clock_color"));
                    }

                    BaseActivity.startAlarmAnimation(this.alarmIcon);
                    this.alarmIcon.setVisibility(View.VISIBLE);
                }
            } else {
                int phase = AnimatorManager.updateTarget(111, this.alarmIcon, false, "oneNoteAlarm", this.activity);
                if (phase == 0) {
                    this.alarmIcon.setPivotX(0.0F);
                    this.alarmIcon.setPivotY(0.0F);
                    this.alarmIcon.setRotation(0.0F);
                }

                this.alarmIcon.setVisibility(View.GONE);
            }

            this.alarmLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Any open popup is dismissed first, so at most one exists at a time. When visible, five rows
     * for flags 0 to 4 are shown as a dropdown under the flag icon, and a touch outside closes it.
     */
    private void showFilterPopup(boolean visible) {
        BaseActivity.dismissPopup(this.filterPopup);
        this.filterPopup = null;
        if (visible) {
            if (this.flagIcon != null) {
                BaseActivity activity = this.activity;
                LinearLayout contentLayout = new LinearLayout(activity);
                contentLayout.setOrientation(LinearLayout.VERTICAL);
                LinearLayoutCompat.LayoutParams params = new LinearLayoutCompat.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                contentLayout.setLayoutParams(params);
                this.addFilterItem(activity, contentLayout, 0);
                this.addFilterItem(activity, contentLayout, 1);
                this.addFilterItem(activity, contentLayout, 2);
                this.addFilterItem(activity, contentLayout, 3);
                this.addFilterItem(activity, contentLayout, 4);
                int[] location = new int[2];
                this.flagIcon.getLocationOnScreen(location);
                this.flagIcon.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                this.filterPopup = new PopupWindow(activity);
                this.filterPopup.setContentView(contentLayout);
                this.filterPopup.setBackgroundDrawable(ResourceUtils.getDrawable(android.R.color.white));
                this.filterPopup.setWidth(LinearLayout.LayoutParams.WRAP_CONTENT);
                this.filterPopup.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
                this.filterPopup.setOutsideTouchable(true);
                this.filterPopup.showAsDropDown(this.flagIcon);
            }
        }
    }

    /**
     * Each row stores its flag index as a string tag; the click handler parses it back, falling
     * back to 0 when the tag is missing, applies the flag and closes the popup.
     */
    private void addFilterItem(Context context, LinearLayout popupLayout, int flagState) {
        if (popupLayout != null && context != null) {
            LayoutInflater inflater = BaseActivity.getInflater(context);
            View itemView = inflater.inflate(R.layout.mark_filter_item_layout, null, false);
            ImageView icon = (ImageView)itemView.findViewById(R.id.markFilterImg);
            ImageView animIcon = (ImageView)itemView.findViewById(R.id.markFilterAnimatedImg);
            TextView label = (TextView)itemView.findViewById(R.id.markFilterText);
            LinearLayout itemLayout = (LinearLayout)itemView.findViewById(R.id.markFilterTotalLayout);
            String iconName = ElementMarksController.getIcon(flagState, false);
            icon.setImageDrawable(ResourceUtils.getDrawable(iconName));
            animIcon.setVisibility(View.GONE);
            ViewUtils.setTextSize(label, context, 1.5F * ViewUtils.textUnit);
            String title = ElementMarksController.getTitle(flagState);
            label.setText(title);
            int padding = ViewUtils.dpToPx(5.0F, context);
            label.setPadding(0, 0, padding, 0);
            itemLayout.setTag(String.valueOf(flagState));
            itemLayout.setOnClickListener(new android.view.View.OnClickListener() {
                public void onClick(View view) {
                    String tag = (String)view.getTag();
                    int state = 0;
                    if (tag != null) {
                        state = StringUtils.parseInt(tag, 0);
                    }

                    NoteEditorView.this.setFlag(state);
                    NoteEditorView.this.showFilterPopup(false);
                }
            });
            popupLayout.addView(itemLayout);
        }
    }

    /**
     * Reads the reminder spinner through StringUtils with a default of 0, and clamps a negative
     * result to 0 before it is used to preset the dialog.
     */
    private int getReminderSelection() {
        int selection = 0;
        if (this.reminderSpinner != null) {
            selection = StringUtils.spinnerSelectionOr(this.reminderSpinner, 0);
        }

        return selection >= 0 ? selection : 0;
    }

    /**
     * The stored text comes from NoteTextProvider by id. It is normalised only while the loaded
     * note has status 0, so before the first save, or when no note is loaded, the raw text is
     * returned.
     */
    public String getNoteContent() {
        String content = NoteTextProvider.getText(this.noteId);
        boolean isMyNote = this.note != null && (this.note.status == 0);
        if (isMyNote) {
            content = TextTransformer.normalize(content);
        }

        return content;
    }

    /**
     * Uses the given view's text size so that embedded content is scaled to match the rendered
     * text.
     */
    public CharSequence formatContent(TextView textView) {
        return StringUtils.formatHtmlText(this.getNoteContent(), textView.getTextSize(), this.linkTags);
    }

    /**
     * Must be called once, after the layout exists; every view field is null until then, and
     * setupViews at the end relies on all of them being set.
     */
    public void bindViews(EditTextWithKeyPrelistener noteText, ScrollView scrollView, LinearLayout contentLayout, TextView emptyView, LinearLayout flagLayout, ImageView flagIcon, TextView flagLabel, ImageView flagDropdown, LinearLayout reminderLayout, ImageView reminderIcon, TextView reminderLabel, ImageView reminderDropdown, LinearLayout alarmLayout, ImageView alarmIcon, TextView cancelAlarmButton, RelativeLayout rootLayout, Spinner reminderSpinner, Spinner flagSpinner) {
        this.noteText = noteText;
        this.scrollView = scrollView;
        this.contentLayout = contentLayout;
        this.emptyView = emptyView;
        this.flagLayout = flagLayout;
        this.flagIcon = flagIcon;
        this.flagLabel = flagLabel;
        this.flagDropdown = flagDropdown;
        this.reminderLayout = reminderLayout;
        this.reminderIcon = reminderIcon;
        this.reminderLabel = reminderLabel;
        this.reminderDropdown = reminderDropdown;
        this.alarmLayout = alarmLayout;
        this.alarmIcon = alarmIcon;
        this.cancelAlarmButton = cancelAlarmButton;
        this.rootLayout = rootLayout;
        this.reminderSpinner = reminderSpinner;
        this.flagSpinner = flagSpinner;
        this.setupViews();
    }

    /**
     * Idempotent: the note is created only once, and only for a positive id; with id 0 the note
     * stays null and the screen shows the placeholder.
     */
    public void loadNote() {
        if (this.note == null && this.noteId > 0) {
            this.note = (Element.Note)ElementFactory.create(this.noteId, -10);
        }

    }

    /**
     * A closed note finishes the activity, but settings and the view are still refreshed within
     * this call.
     */
    public void reload(boolean resetSelection) {
        this.loadNote();
        if (this.note != null && this.note.isClosed() && this.activity != null) {
            this.activity.finish();
        }

        this.loadSettings();
        this.refreshView(resetSelection);
    }

    /**
     * Keeps an offset inside the current text; for a 50-character text, -3 becomes 0, 70 becomes
     * 50 and 20 stays 20.
     */
    public int clampSelection(int value) {
        if (value < 0) {
            return 0;
        } else {
            int length = this.noteText.getText().toString().length();
            return value > length ? length : value;
        }
    }

    public boolean isEditing() {
        return this.editing;
    }

    /**
     * Toggles cursor, focus and clickability together. Enabling posts the cursor restore so it
     * runs after the pending view work, and it always gives a collapsed cursor at selectionStart.
     * Disabling turns a pending touch offset into the saved selection and consumes it.
     */
    public void setEditable(final EditText editText, boolean editable) {
        if (editText != null) {
            editText.setCursorVisible(editable);
            editText.setFocusable(editable);
            editText.setFocusableInTouchMode(editable);
            editText.setClickable(editable);
            if (editable) {
                editText.post(new Runnable() {
                    public void run() {
                        if (editText != null) {
                            NoteEditorView.this.selectionStart = NoteEditorView.this.clampSelection(NoteEditorView.this.selectionStart);
                            NoteEditorView.this.selectionEnd = NoteEditorView.this.selectionStart;
                            editText.setSelection(NoteEditorView.this.selectionStart, NoteEditorView.this.selectionEnd);
                        }

                    }
                });
            } else if (this.touchOffset >= 0) {
                int offset = this.clampSelection(this.touchOffset);
                this.selectionStart = offset;
                this.selectionEnd = offset;
                this.touchOffset = -1;
            }

        }
    }

    /**
     * Preferences are flushed only when persistChanges actually recorded a change.
     */
    public void save() {
        if (this.persistChanges()) {
            PreferenceCommitter.flush();
        }

    }

    public void onStop() {
        this.save();
    }

    /**
     * Clears any leftover touch count so that the programmatic spinner selections made during
     * reload are not treated as user choices.
     */
    public void onRefresh() {
        this.spinnerTouchCount = 0;
        this.reload(true);
    }

    /**
     * Reports the current note, possibly null, with -1 as the second argument.
     */
    public void notifyListener() {
        if (this.changeListener != null) {
            this.changeListener.onElementClick(this.note, -1);
        }

    }

    /**
     * What 3, and a server response whose NoteResult was sent by this view's handler, are checked
     * first; the matching response shows a result toast and returns true. Other server responses
     * and what 3 fall through to the arg1 == -10 check. Values 95, 67 and 68 reload without moving
     * the cursor. Value 66 with arg1 of 65, 66 or 67 schedules a refresh with a delay of 400.
     * Every path except the toast returns false.
     */
    public boolean handleMessage(Message msg) {
        if (msg.what != 3) {
            if (msg.what != ServerRequest.MESSAGE_RESPONSE) {
                if (msg.what != 95) {
                    switch (msg.what) {
                        case 66:
                            if (msg.arg1 == 66 || msg.arg1 == 67 || msg.arg1 == 65) {
                                RefreshScheduler.schedule(MessageCodes.refreshTarget, 400);
                            }
                            break;
                        case 67:
                        case 68:
                            this.reload(false);
                            break;
                    }
                } else {
                    this.reload(false);
                }

                return false;
            }

            if (msg.obj != null && msg.obj instanceof NoteResult && ((NoteResult)msg.obj).getSource() == this.handler) {
                NoteResult control = (NoteResult)msg.obj;
                Toast toast;
                if (control.code == 0) {
                    toast = Toast.makeText(this.activity, "заметка сохранена на сервере", Toast.LENGTH_SHORT);
                } else {
                    toast = Toast.makeText(this.activity, "ошибка. " + control.getErrorText(), Toast.LENGTH_SHORT);
                }

                toast.show();
                return true;
            }
        }

        if (msg.arg1 == -10) {
            RefreshScheduler.schedule(MessageCodes.refreshTarget, 400);
        }

        return false;
    }

    /**
     * Sets the action bar title only when both the activity and the note exist.
     */
    public void openNoteMenu() {
        if (this.activity != null && this.note != null) {
            this.activity.setActionBarTitle("Заметка");
            this.activity.refreshActionBar();
        }

    }

    /**
     * Scrolls to the top at most once per instance. The flag is set only after the scroll has run,
     * and the double deferral waits first for the activity to be ready and then for the text
     * view's message queue.
     */
    public void scrollToTop(boolean needTop) {
        if (needTop && !this.scrolledToTop) {
            BaseActivity.runWhenReady(this.activity, new Runnable() {
                public void run() {
                    if (NoteEditorView.this.noteText != null && NoteEditorView.this.scrollView != null) {
                        NoteEditorView.this.noteText.post(new Runnable() {
                            public void run() {
                                if (NoteEditorView.this.scrollView != null) {
                                    NoteEditorView.this.scrollView.scrollTo(0, 0);
                                    NoteEditorView.this.scrolledToTop = true;
                                }

                            }
                        });
                    }

                }
            });
        }

    }

    /**
     * The view changes are posted, while the editing flag is updated at once. Enabling clears
     * touchOffset first, so a later disable does not replace the cursor with an old touch, and
     * then turns off links, makes the text selectable, restores the cursor and shows the keyboard.
     * Disabling restores links and hides the keyboard.
     */
    public void setEditingMode(boolean enabled) {
        if (this.noteText != null) {
            this.noteText.post(enabled ? new Runnable() {
                public void run() {
                    if (NoteEditorView.this.noteText != null) {
                        NoteEditorView.this.touchOffset = -1;
                        NoteEditorView.this.noteText.setLinksClickable(false);
                        NoteEditorView.this.noteText.setMovementMethod((MovementMethod)null);
                        NoteEditorView.this.noteText.setLinkTextColor(Color.parseColor("#002880"));
                        NoteEditorView.this.noteText.setTextIsSelectable(true);
                        NoteEditorView.this.setEditable(NoteEditorView.this.noteText, true);
                        NoteEditorView.this.noteText.requestFocus();
                        BaseActivity.showKeyboard(NoteEditorView.this.activity, NoteEditorView.this.noteText);
                    }

                }
            } : new Runnable() {
                public void run() {
                    if (NoteEditorView.this.noteText != null) {
                        NoteEditorView.this.noteText.setLinksClickable(true);
                        NoteEditorView.this.noteText.setMovementMethod(LinkMovementMethod.getInstance());
                        NoteEditorView.this.noteText.setLinkTextColor(Color.parseColor("#002880"));
                        NoteEditorView.this.setEditable(NoteEditorView.this.noteText, false);
                        NoteEditorView.this.noteText.setTextIsSelectable(false);
                        BaseActivity.hideKeyboard(NoteEditorView.this.activity, NoteEditorView.this.noteText);
                    }

                }
            });
        }

        this.editing = enabled;
    }

    /**
     * Any of the four flag widgets opens the flag popup, and any of the four reminder widgets
     * opens the same dialog as the reminder spinner; the cancel button clears the reminder with
     * -1, which also hides the alarm row.
     */
    public void onClick(View view) {
        int viewId = view.getId();
        switch (viewId) {
            case R.id.oneNoteActivityFlagDropdown:
            case R.id.oneNoteActivityFlagImage:
            case R.id.oneNoteActivityFlagLayout:
            case R.id.oneNoteActivityFlagText:
                this.showFilterPopup(true);
                break;
            case R.id.oneNoteActivityReminderDropdown:
            case R.id.oneNoteActivityReminderImage:
            case R.id.oneNoteActivityReminderLayout:
            case R.id.oneNoteActivityReminderText:
                int selection = this.getReminderSelection();
                ReminderDialogHelper.showReminderDialogDefault(this.activity, selection, null, false, new ReminderDialogHelper.ReminderCallback() {
                    @Override
                    public void onReminderResult(int result, int time, String displayText) {
                        switch (result) {
                            case 0:
                                NoteEditorView.this.setReminder(time);
                                break;
                            case 1:
                                NoteEditorView.this.setReminder(-1);
                                break;
                        }

                    }
                });
                break;
            case R.id.oneNoteActivityCancelAlarmBtn:
                this.setReminder(-1);
        }

    }

}
