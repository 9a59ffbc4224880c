/*
 * Drives one mark's edit screen. The host builds it with the stored values and calls bindViews,
 * which runs setupViews. It may then call bindLabels and setEnabledFlag before refreshLabels. The
 * spinner tags hold the current period and reminder. buildDraft compares those tags, the typed
 * text and the favorite state with the saved fields. saveChanges, saveChangesThen and onClick then
 * write any changes through MarksStore. Stored text is an optional [attachments] block of [img]
 * keys followed by plain text: setCurrentText splits it into preview rows and getCurrentText
 * rebuilds it. handleMessage reloads the row from the database, and listeners report done, close,
 * modification and reminders.
 */
package app.marks;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.net.Uri;
import android.os.Message;
import android.text.Editable;
import android.text.Layout;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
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
import androidx.appcompat.widget.PopupMenu;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.adapter.FilterAdapter;
import app.adapter.ReminderFormatter;
import app.adapter.FilterItem;

import app.core.ContentDigest;
import logging.Logger;

import app.db.DatabaseHelper;
import app.db.ElementRepository;

import app.drafts.PointProvider;

import model.ElementCodec;
import app.elements.ElementFactory;

import app.store.FeedMessages;
import app.store.MarksStore;
import app.store.UserMessages;

import app.text.ImageKeys;
import app.util.StringUtils;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

import app.ui.AnimatorManager;
import app.ui.BundleUtils;
import app.ui.DisplayUtils;
import app.ui.ResourceUtils;
import app.ui.PopupMenu.MenuItem2;
import app.ui.ImageCache;
import app.ui.LinkOpener;
import app.ui.LogUtils;
import app.ui.ObjectUtils;
import app.ui.ReminderDialogHelper;
import app.ui.ReminderRules;
import app.ui.UrlCollector;
import app.ui.BackgroundHelper;
import app.ui.ViewUtils;

import ru.talvovan.app_288000054410.BaseActivity;
import ru.talvovan.app_288000054410.DialogActivity;
import ru.talvovan.app_288000054410.OneElementActivity;
import ru.talvovan.app_288000054410.OtherUserActivity;
import ru.talvovan.app_288000054410.R;
import ru.talvovan.app_288000054410.WebAppUrlActivity;
import ru.talvovan.app_288000054410.utils.CameraUtils;
import ru.talvovan.app_288000054410.utils.DialogInfo;
import ru.talvovan.app_288000054410.utils.EditTextWithKeyPrelistener;
import ru.talvovan.app_288000054410.utils.FlowLayout;

import utils.BitmapLoader;

/**
 * Контроллер редактирования пометки: хранит состояние редактора,
 * привязку к View и логику сохранения, удаления, цвета, напоминания,
 * поиска по тексту и превью изображений.
 */
public class MarkEditor implements View.OnClickListener {

    /**
     * Host screen used for inflating rows, dialogs, toasts, the content resolver and permission
     * checks. addFilterItem, addImagePreview and addUriPreview build nothing unless
     * BaseActivity.isAlive accepts it.
     */
    private BaseActivity activity;

    /**
     * Result of buildDraft. state is -1 when every field is empty, 0 when nothing differs from the
     * saved fields, and 1 otherwise. text is getCurrentText(false), so picked images appear as Uri
     * strings, not encoded URLs. reminderTag is non-null only when no positive timestamp was
     * parsed.
     */
    public static class MarkChangeSet {
        int state;
        int period;
        int reminderTime;
        String reminderTag;
        String text;

        /**
         * The first parameter is stored as state; callers pass the -1/0/1 classification from
         * buildDraft.
         */
        public MarkChangeSet(int kind, int period, int reminderTime, String reminderTag, String text) {
            this.state = kind;
            this.period = period;
            this.reminderTime = reminderTime;
            this.reminderTag = reminderTag;
            this.text = text;
        }
    }

    // ---- Views ----
    private RelativeLayout textLayout = null;
    private LinearLayout filterLayout;
    private ImageView filterIcon;
    private TextView filterLabel;
    private ImageView filterArrow;
    private LinearLayout reminderLayout;
    private ImageView reminderIcon;
    private TextView reminderLabel;
    private ImageView reminderArrow;
    private EditTextWithKeyPrelistener markTextEdit;        // основное поле текста пометки
    private ScrollView contentScroll;
    private Button saveButton;
    private Button deleteButton;
    private Button cancelButton;
    private LinearLayout alarmLayout;
    private ImageView alarmIcon;
    private TextView alarmCaption;
    private TextView alarmProlongButton;
    private TextView alarmCancelButton;
    private ScrollView previewScroll;
    private FlowLayout previewFlow;
    private LinearLayout addImageLayout;
    private Spinner reminderSpinner;
    private Spinner periodSpinner;
    private EditText searchEdit;                         // поле ввода строки поиска
    private LinearLayout searchBar;
    private ImageView searchButton;
    private LinearLayout searchCountLayout;
    private ImageView prevMatchIcon;
    private ImageView nextMatchIcon;
    private TextView matchCountLabel;
    private LinearLayout searchCloseLayout;
    private ImageView searchCloseButton;
    private LinearLayout searchNextLayout;
    private ImageView attachButton;
    private ImageView globalSearchButton;
    private TextView addImageButton;
    private LinearLayout buttonsLayout;
    private LinearLayout favoriteLayout;
    private ImageView favoriteStar;
    private LinearLayout linkLayout;
    private TextView linkLabel;
    private TextView markLabel;       // "Пометка" / "Пометка >"
    private TextView markTextLabel;

    // ---- Данные редактора ----
    private int markId = -1;
    private int elementSer = -1;
    private int elementNum = -1;
    private int userNum = -1;
    private int elementType = -1;
    /**
     * When above 0, a newly added mark is filed under MarksStore.getFolders().findById(messageId).
     * The folder menu action is enabled, and refreshLabels passes it to formatMarkTitle.
     */
    private int messageId = -1;
    /**
     * Built in the constructor only when userNum and elementType are both non-negative; otherwise
     * it stays null and is passed as null to every MarksStore call.
     */
    private ElementCodec element = null;

    /**
     * Baseline period that buildDraft compares with the spinner tag. setPeriod overwrites it
     * together with the tag, so a period picked by the user never shows up as a draft change. It
     * is written to the database at once instead.
     */
    private int periodIndex = 0;           // текущий индекс фильтра
    /**
     * Reminder timestamp in seconds, since setReminder compares it with System.currentTimeMillis()
     * / 1000 and showReminderMenu divides milliseconds by 1000. 0 means no timed reminder, and
     * negative inputs are stored as 0.
     */
    private int reminderTime = 0;
    /**
     * Reminder without a timestamp, kept only when ReminderRules.isValid accepts it in the
     * constructor. setReminder shows any non-null tag as "Периодически".
     */
    private String reminderTag = null;
    /**
     * Value from column 8 of the mark row at the last load. handleMessage(64) offers a reload only
     * when the database holds a larger value and the text also differs.
     */
    private int savedDate = 0;
    /**
     * Full text baseline, attachment block included, against which buildDraft and isTextChanged
     * compare. getCurrentText returns it unchanged while no text view is bound.
     */
    private String savedText = "";
    /**
     * Set in the constructor to getFavoriteState() >= 0. It is therefore true whenever a favorite
     * link record exists, even if the linked message is no longer a favorite.
     */
    private boolean favorite = false;      // избранное (звёздочка)

    private int searchIndex = -1;
    private int matchIndex;                // индекс текущего совпадения
    private String plainText = "";
    private String attachmentsText = "";

    private PopupWindow popupWindow = null;

    /**
     * Counts touches on the period spinner since the last handled selection. onItemSelected acts
     * only while it is above 0, so selections made from code do not write to the database. This
     * covers setSelection inside setPeriod and the first selection after setAdapter.
     */
    private int scrollGuard = 0;
    private Runnable scrollRunnable = null;

    /**
     * Becomes true once the content has been scrolled to the top on first focus, or when
     * startSearch takes over the scroll position. While it is false, onPause and onWindowFocus
     * scroll contentScroll back to 0.
     */
    private boolean scrolledTop = false;
    /**
     * Maps each picked Uri to its mime type. addUriPreview skips a Uri already present.
     * collectAttachments needs the mime type to encode the image, and a Uri without an entry is
     * left out of the encoded text.
     */
    private LinkedHashMap<Object, String> imageUris = new LinkedHashMap<>();
    private HashSet<String> knownImageKeys = new HashSet<>();
    /**
     * Keys of images loaded from stored text by loadPreviews. handleMessage refreshes previews
     * only for a loaded image whose key is in this set.
     */
    private HashSet<String> attachmentKeys = new HashSet<>();

    private int reminderIdState = -1;
    private int pendingRemindId = -1;
    private int pendingAlarmId = -1;
    private float[] paddingCache = new float[]{-1.0f, -1.0f, 0.0f, 0.0f};

    private PopupWindow suggestionPopup = null;
    private String lastLoadedText = "";

    private boolean busy = false;
    /**
     * refreshLabels does nothing until setEnabledFlag(true) has been called.
     */
    private boolean enabled = false;
    private boolean unusedFlag = false;
    /**
     * Start offsets of the current matches in markTextEdit, ascending because findMatches scans
     * forward. setupViews hands this same list to markTextEdit, so it is cleared and refilled but
     * never replaced.
     */
    private ArrayList<Integer> searchPositions = new ArrayList<>();
    /**
     * Query of the last runSearch; setSearchMode resets it to "", which makes afterTextChanged and
     * updateSearchNavigation stop tracking matches.
     */
    private String searchText = "";
    /**
     * updateSearchNavigation returns at once while this is false, so the match counter only
     * changes in search mode.
     */
    private boolean searchMode = false;
    private boolean changed = false;

    /**
     * -1 until applyPadding reads the padding of the mark_bg nine-patch, so that resource is read
     * only once.
     */
    private int padTop = -1;
    private int padLeft = -1;
    private int padRight = -1;
    private int padBottom = -1;

    /**
     * Six period rows, one per MarksStore.colorAt(0..5); the spinner position of a row equals its
     * loop index.
     */
    private ArrayList<FilterItem> periodItems;
    /**
     * Starts with three rows in setupViews, but every setReminder call replaces the contents with
     * a single row describing the current reminder.
     */
    private ArrayList<FilterItem> reminderItems;
    private FilterAdapter periodAdapter;
    private FilterAdapter reminderAdapter;

    // ---- Колбэки ----
    private OnTextSubmitListener submitListener;
    private OnReminderSetListener remindListener;
    private OnFinishListener cancelListener;
    private OnCompleteListener doneListener;
    private OnMarkIdListener modifiedListener;
    private PointProvider sizeProvider;

    public interface OnTextSubmitListener {
        void onTextSubmit(String text);
    }

    public interface OnReminderSetListener {
        void onReminderSet(int elementSer, int elementNum, int periodIndex, long reminderTime);
    }

    public interface OnFinishListener {
        void onFinish();
    }

    public interface OnCompleteListener {
        void onComplete();
    }

    public interface OnMarkIdListener {
        void onMarkId(int markId);
    }

    /**
     * Copies the stored values and clamps them: a negative period or reminder time becomes 0 and
     * an invalid tag becomes null. No view is touched here; bindViews must run before any method
     * that reads the views.
     */
    public MarkEditor(BaseActivity activity, int markId, int elementSer, int elementNum,
                      int userNum, int elementType, int periodIndex, int reminderTime, String reminderTag,
                      int savedDate, String text, int messageId,
                      OnTextSubmitListener submitListener, OnReminderSetListener remindListener,
                      OnFinishListener cancelListener, OnCompleteListener doneListener,
                      OnMarkIdListener modifiedListener, PointProvider sizeProvider) {
        this.activity = activity;
        this.markId = markId;
        this.elementSer = elementSer;
        this.elementNum = elementNum;
        this.userNum = userNum;
        this.elementType = elementType;
        this.messageId = messageId;
        this.periodIndex = periodIndex;
        this.reminderTime = reminderTime;
        this.reminderTag = reminderTag;
        this.savedDate = savedDate;
        this.savedText = text;
        // Placed after elementSer, elementNum, elementType and userNum are assigned, because
        // getFavoriteState reads all four.
        this.favorite = getFavoriteState() >= 0;

        this.submitListener = submitListener;
        this.remindListener = remindListener;
        this.cancelListener = cancelListener;
        this.doneListener = doneListener;
        this.modifiedListener = modifiedListener;
        this.sizeProvider = sizeProvider;

        if (this.userNum >= 0 && this.elementType >= 0) {
            this.element = ElementFactory.create(userNum, elementType);
        }
        if (this.periodIndex < 0) {
            this.periodIndex = 0;
        }
        if (this.reminderTime < 0) {
            this.reminderTime = 0;
        }
        if (!ReminderRules.isValid(this.reminderTag)) {
            this.reminderTag = null;
        }
    }

    /**
     * Returns true when the caller may close at once: a new empty draft, or a draft with no
     * changes. Returns false when a dialog was shown or done was already reported. An emptied
     * existing mark asks about deletion and reports done whatever the answer. An existing mark
     * with unchanged text is written silently. Any other change asks first: No reports done
     * without writing, Yes writes and reports, Cancel keeps the editor open.
     */
    private boolean saveChanges() {
        final boolean existing = this.markId >= 0;
        final MarkChangeSet changeSet = buildDraft();
        int state = changeSet.state;
        if (state == -1) {
            if (!existing) {
                return true;
            }
            DialogActivity.showDialog(activity,
                    new DialogInfo("Пометка", "Не задано ни одно из полей, удалить заметку?", DialogInfo.BUTTON_YES, DialogInfo.BUTTON_NO),
                    new DialogInfo.ConfirmCallback() {
                        @Override
                        public void onResult(DialogInfo dialog, int which) {
                            if (which == DialogInfo.BUTTON_YES) {
                                MarksStore.deleteMark(element, markId);
                            }
                            notifyDone();
                        }
                    }, false);
            return false;
        }
        // State 0: buildDraft found no difference from the saved fields.
        if (state != 1) {
            return true;
        }
        // For a new mark textUnchanged stays false, so any change to a new mark goes through the
        // confirmation dialog; updatedText is only used for existing marks.
        String updatedText = "";
        boolean textUnchanged = false;
        if (existing) {
            updatedText = changeSet.text;
            textUnchanged = savedText.equals(updatedText);
        }
        if (!textUnchanged) {
            DialogInfo info = new DialogInfo("Пометка",
                    "Сохранить изменения в тексте пометки?", DialogInfo.BUTTON_YES, DialogInfo.BUTTON_NO, DialogInfo.BUTTON_CANCEL);
            DialogActivity.showDialog(activity, info, new DialogInfo.ConfirmCallback() {
                        @Override
                        public void onResult(DialogInfo dialog, int which) {
                            if (which == DialogInfo.BUTTON_NO) {
                                notifyDone();
                                return;
                            }
                            // Cancel, or any other button, returns without writing or reporting,
                            // so the editor stays open.
                            if (which != DialogInfo.BUTTON_YES) {
                                return;
                            }
                            // A new mark passes only text, period and reminder time to addMark,
                            // and the remaining arguments are fixed. The returned id goes into
                            // markId so that notifyModified can report it. An existing mark also
                            // gets its reminder tag and favorite link rewritten.
                            if (!existing) {
                                ElementCodec.Folder messageRef = null;
                                if (messageId > 0) {
                                    messageRef = MarksStore.getFolders().findById(messageId);
                                }
                                markId = MarksStore.addMark(element, getCurrentText(true), changeSet.period, changeSet.reminderTime, messageRef, "", false, null, null, null);
                            } else {
                                MarksStore.updateMark(element, markId, getCurrentText(true),
                                        changeSet.period, changeSet.reminderTime);
                                MarksStore.setReminderTag(element, elementSer, elementNum, changeSet.reminderTag);
                                MarksStore.setFavoriteLink(element, elementSer, elementNum, favorite, null, null, null, null, null);
                            }
                            notifyModified();
                            notifyDone();
                        }
                    }, false);
            return false;
        }
        // Text equals savedText here, so updatedText can be written directly without re-encoding
        // images.
        MarksStore.updateMark(element, markId, updatedText, changeSet.period, changeSet.reminderTime);
        MarksStore.setReminderTag(element, elementSer, elementNum, changeSet.reminderTag);
        MarksStore.setFavoriteLink(element, elementSer, elementNum, favorite, null, null, null, null, null);
        notifyModified();
        notifyDone();
        return false;
    }

    /**
     * Inflates one row of the period popup. The period travels in the row's tag as a string and is
     * parsed back on click, with 0 when the tag is missing. setPeriod then writes it to the
     * database and the popup closes.
     */
    private void addFilterItem(final Context context, LinearLayout linearLayout, final int period) {
        if (linearLayout == null || context == null || !BaseActivity.isAlive(activity)) {
            return;
        }
        View inflate = BaseActivity.getInflater(activity).inflate(R.layout.mark_filter_item_layout, (ViewGroup) null, false);
        ImageView imageView = inflate.findViewById(R.id.markFilterImg);
        ImageView imageView2 = inflate.findViewById(R.id.markFilterAnimatedImg);
        TextView textView = inflate.findViewById(R.id.markFilterText);
        LinearLayout linearLayout2 = inflate.findViewById(R.id.markFilterTotalLayout);
        imageView.setImageDrawable(ResourceUtils.getDrawable(ElementMarksController.getIcon(period, false)));
        imageView2.setVisibility(View.GONE);
        ViewUtils.setTextSize(textView, context, ViewUtils.textUnit * 1.5F);
        textView.setText(ElementMarksController.getTitle(period));
        textView.setPadding(0, 0, ViewUtils.dpToPx(5.0F, context), 0);
        linearLayout2.setTag(String.valueOf(period));
        linearLayout2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String appliedTag = (String) view.getTag();
                int appliedPeriod = appliedTag != null ? StringUtils.parseInt(appliedTag, 0) : 0;
                setPeriod(appliedPeriod, true);
                showFilterPopup(false);
            }
        });
        linearLayout.addView(inflate);
    }

    /**
     * A negative period becomes 0. The spinner tag carries the value that getSelectedPeriod reads.
     * MarksStore.positionOfColor maps the period back to its row, which mirrors colorAt used to
     * build periodItems. The database is written only when applyToDatabase is true and the value
     * differs, so setup and reloads change just the screen and periodIndex.
     */
    private void setPeriod(int period, boolean applyToDatabase) {
        View view = this.periodSpinner;
        if (view == null) {
            return;
        }
        int appliedPeriod = period;
        if (appliedPeriod < 0) {
            appliedPeriod = 0;
        }
        view.setTag(String.valueOf(appliedPeriod));
        this.periodSpinner.setSelection(MarksStore.positionOfColor(appliedPeriod));
        // Compared before periodIndex is overwritten; swapping these lines would make changed
        // always false and skip the database write.
        boolean changed = this.periodIndex != appliedPeriod;
        this.periodIndex = appliedPeriod;
        if (applyToDatabase && changed) {
            MarksStore.updateMark(this.element, this.markId, null, appliedPeriod, null);
            notifyModified();
        }
    }

    /**
     * A positive reminderTime is a timestamp; otherwise reminderTag is used, and with neither a
     * "Не установлен" row is shown. The spinner tag gets the timestamp as a string or the tag
     * itself, which getReminderTag and buildDraft later parse. The stored time becomes 0 for any
     * non-positive input, so -1 from a cancel is saved as 0.
     */
    private void setReminder(int reminderTime, String reminderTag, boolean saveToDb) {
        if (this.reminderSpinner == null) {
            return;
        }
        boolean selected = reminderTime > 0 || reminderTag != null;
        String appliedTag = reminderTime > 0 ? String.valueOf(reminderTime) : reminderTag;
        this.reminderItems.clear();
        if (!selected) {
            this.reminderItems.add(new FilterItem(
                    "Не установлен", ElementMarksController.getStatusIcon(false, false), false,
                    ElementMarksController.getStatusIcon(false, false), false));
        } else {
            boolean hasTime = reminderTime > 0;
            String portDateText = hasTime
                    ? ReminderFormatter.formatDate(reminderTime, true)
                    : "Периодически";
            this.reminderItems.add(new FilterItem(
                    portDateText, ElementMarksController.getStatusIcon(true, true), false,
                    ElementMarksController.getStatusIcon(true, true), false));
        }
        BaseAdapter adapter = this.reminderAdapter;
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        this.reminderSpinner.setTag(appliedTag);
        // The alarm row is shown only for a timestamp already reached: positive and not later than
        // the current time in seconds.
        updateAlarm(reminderTime > 0 && ((long) reminderTime) <= System.currentTimeMillis() / 1000);
        // Computed from the raw arguments before the fields change. A cancel that passes -1 while
        // 0 is stored therefore counts as a change and writes again.
        boolean selectChanged = !(this.reminderTime == reminderTime && StringUtils.equalsNullable(this.reminderTag, reminderTag));
        int dbTime = reminderTime > 0 ? reminderTime : 0;
        this.reminderTime = dbTime;
        this.reminderTag = reminderTag;
        if (saveToDb && selectChanged) {
            MarksStore.updateMark(this.element, this.markId, null, null, this.reminderTime);
            MarksStore.setReminderTag(this.element, this.elementSer, this.elementNum, this.reminderTag);
            notifyModified();
        }
    }

    private void setEditable(boolean state) {
    }

    /**
     * Any open popup is dismissed first, so at most one exists; show false only closes it. The six
     * rows are added in the order 0, 1, 5, 2, 3, 4 and the popup drops down from filterIcon.
     * Nothing is shown while filterIcon is null.
     */
    private void showFilterPopup(boolean show) {
        BaseActivity.dismissPopup(this.popupWindow);
        this.popupWindow = null;
        if (!show) {
            return;
        }

        if (this.filterIcon != null) {
            LinearLayout linearLayout = new LinearLayout(this.activity);
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            linearLayout.setLayoutParams(new LinearLayoutCompat.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            addFilterItem(this.activity, linearLayout, 0);
            addFilterItem(this.activity, linearLayout, 1);
            addFilterItem(this.activity, linearLayout, 5);
            addFilterItem(this.activity, linearLayout, 2);
            addFilterItem(this.activity, linearLayout, 3);
            addFilterItem(this.activity, linearLayout, 4);
            int[] iArr = new int[2];
            this.filterIcon.getLocationOnScreen(iArr);
            this.filterIcon.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            this.popupWindow = new PopupWindow(this.activity);
            this.popupWindow.setContentView(linearLayout);
            this.popupWindow.setBackgroundDrawable(ResourceUtils.getDrawable(this.activity, android.R.color.white));
            this.popupWindow.setWidth(LinearLayout.LayoutParams.WRAP_CONTENT);
            this.popupWindow.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
            this.popupWindow.setOutsideTouchable(true);
            this.popupWindow.showAsDropDown(this.filterIcon);
        }
    }

    private void toggleFavorite() {
        setFavorite(!this.favorite);
    }

    /**
     * Only ids above 0 are reported, so an unsaved mark (-1) and id 0 never reach the listener.
     */
    private void notifyModified() {
        if (this.markId > 0) {
            Logger.log("MARKINCRID", "setModifyResult");
            OnMarkIdListener onMarkIdListener = this.modifiedListener;
            if (onMarkIdListener != null) {
                onMarkIdListener.onMarkId(this.markId);
            }
        }
    }

    /**
     * Adds one item per ReminderDialogHelper.relativeLabels entry, with the item id equal to the
     * array index. A click looks up relativeOffsets at the same index, where x is a Calendar field
     * and the absolute value of y is the amount added. A negative y also moves the time of day to
     * the default start hour and minute. For example, Point(Calendar.DAY_OF_MONTH, -1) would give
     * the next day at that time. Seconds and milliseconds are zeroed and the result is saved in
     * seconds.
     */
    private void showReminderMenu() {
        PopupMenu appPopupMenu = new PopupMenu(this.activity, this.alarmProlongButton, Gravity.END);
        Menu menu = appPopupMenu.getMenu();
        for (int i = 0; i < ReminderDialogHelper.relativeLabels.length; i++) {
            menu.add(0, i, 0, ReminderDialogHelper.relativeLabels[i]);
        }
        ViewUtils.tintMenu(appPopupMenu.getMenu(), this.activity);
        appPopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // Bounds are checked against relativeOffsets, since the labels and offsets are
                // separate arrays.
                if (menuItem != null && menuItem.getItemId() >= 0 && menuItem.getItemId() < ReminderDialogHelper.relativeOffsets.length) {
                    Point point = ReminderDialogHelper.relativeOffsets[menuItem.getItemId()];
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTimeInMillis(System.currentTimeMillis());
                    boolean atDefaultTime = point.y < 0;
                    calendar.add(point.x, Math.abs(point.y));
                    if (atDefaultTime) {
                        calendar.set(Calendar.HOUR_OF_DAY, ReminderDialogHelper.getDefaultStartHour());
                        calendar.set(Calendar.MINUTE, ReminderDialogHelper.getDefaultStartMinute());
                    }
                    calendar.set(Calendar.SECOND, 0);
                    calendar.set(Calendar.MILLISECOND, 0);
                    setReminder((int) (calendar.getTimeInMillis() / 1000), null, true);
                    return true;
                }
                return false;
            }
        });
        appPopupMenu.show();
    }

    /**
     * True only when MarksStore.findLink returns a link and that link's isValid holds.
     */
    private boolean isLinkedToFavorite() {
        MarksStore.MarkQuery link = MarksStore.findLink(new Logger.ElementKey(this.elementSer, this.elementNum));
        if (link != null) {
            return link.isValid();
        }
        return false;
    }

    private View.OnClickListener createAttachListener() {
        return null;
    }

    /**
     * Runs from bindViews once every view field is assigned. Many views are dereferenced without
     * null checks, so bindViews needs them non-null. After wiring listeners, it applies the stored
     * period, reminder, text and favorite state without any database writes.
     */
    private void setupViews() {
        this.scrollRunnable = new Runnable() {
            @Override
            public void run() {
                String currentText = getCurrentText(false);
                if (!currentText.equals(savedText)) {
                    savedText = currentText;
                }
            }
        };
        applyPadding();
        ViewUtils.setTextSize(this.filterLabel, this.activity, ViewUtils.textUnit * 1.5F);
        this.filterArrow.setImageDrawable(ResourceUtils.getDrawable("@drawable;vmg_arrow_drop_down_scale=4f"));
        ViewUtils.setTextSize(this.reminderLabel, this.activity, ViewUtils.textUnit * 1.5F);
        this.reminderArrow.setImageDrawable(ResourceUtils.getDrawable("@drawable;vmg_arrow_drop_down_scale=4f"));
        setTextFormatting(this.markTextEdit, false);
        BackgroundHelper.setBackground(this.markTextEdit, null);
        ViewUtils.applyFont(this.searchEdit);
        this.searchEdit.setSingleLine(true);
        this.markTextEdit.setSearchPositions(this.searchPositions);
        // The Back key resets the text selection only while the keyboard is visible. Returning
        // false lets the key continue to its normal handling.
        this.markTextEdit.setOnKeyPreListener(new EditTextWithKeyPrelistener.OnKeyPreListener() {
            @Override
            public boolean onKeyPre(EditText editText, int keyCode, KeyEvent event) {
                if (editText != null && editText == MarkEditor.this.markTextEdit && keyCode == KeyEvent.KEYCODE_BACK && MarkEditor.this.activity != null && MarkEditor.this.activity.keyboardVisible) {
                    MarkEditor.this.markTextEdit.resetSelection();
                }
                return false;
            }
        });
        this.markTextEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                LogUtils.debug("MARKTEST", "hasFocus -> " + String.valueOf(hasFocus));
            }
        });
        this.markTextEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Links are re-applied after every edit. If a search with results is active, the
                // matches are recomputed for the new text so the highlights follow the edits. No
                // matches clears the shared list, and the counter is refreshed either way.
                StringUtils.applyLinks(editable, true);
                // A search that found nothing leaves searchPositions empty, so later edits do not
                // look for new matches until runSearch is called again.
                if (searchText == null || searchText.length() == 0 || searchPositions == null || searchPositions.size() == 0 || markTextEdit == null || editable == null) {
                    return;
                }
                ArrayList<Integer> matches = findMatches(searchText, editable);
                markTextEdit.setShowSelection(false);
                if (matches.size() > 0) {
                    markTextEdit.setSearchStr(searchText);
                    if (searchPositions != null) {
                        synchronized (searchPositions) {
                            searchPositions.clear();
                            searchPositions.addAll(matches);
                        }
                    }
                    markTextEdit.setShowSelection(true);
                } else if (searchPositions != null) {
                    synchronized (searchPositions) {
                        searchPositions.clear();
                    }
                }
                updateSearchNavigation();
            }
        });
        applyTextSize();
        this.searchNextLayout.setVisibility(View.VISIBLE);
        new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setSearchMode(!searchMode, null);
            }
        };
        // Shows a two-item menu: camera, or gallery. On SDK 16 and above the gallery needs
        // READ_EXTERNAL_STORAGE. Without it, request code 19 is used, and onPermissionResult opens
        // the gallery once the permission is granted.
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ArrayList<MenuItem2> arrayList = new ArrayList<>();
                arrayList.add(new MenuItem2("@drawable;vmg_empty;vmg_context_menu_take_photo",
                        StringUtils.getString(R.string.action_camera_attach),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                MarkEditor.this.openCamera();
                            }
                        }));
                arrayList.add(new MenuItem2("@drawable;vmg_empty;vmg_context_menu_take_picture",
                        StringUtils.getString(R.string.action_gallery_attach),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (Logger.isSdkAtLeast(16)) {
                                    if (ContextCompat.checkSelfPermission(MarkEditor.this.activity, "android.permission.READ_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
                                        LogUtils.info("OMRC", "need get permissions");
                                        ActivityCompat.requestPermissions(MarkEditor.this.activity, new String[]{"android.permission.READ_EXTERNAL_STORAGE"}, 19);
                                    } else {
                                        MarkEditor.this.openGallery();
                                    }
                                }
                            }
                        }));
                Point screenSize = MarkEditor.this.activity.getScreenSize();
                app.ui.PopupMenu.show(arrayList, MarkEditor.this.activity, view, screenSize.x, screenSize.y, MarkEditor.this.activity.getMenuTopOffset(), MarkEditor.this.activity.getMenuBottomOffset(), false);
            }
        };
        // The same menu opens from searchNextLayout and attachButton; onMenuAction(10024) reaches
        // it by clicking attachButton.
        this.searchNextLayout.setOnClickListener(listener);
        this.attachButton.setOnClickListener(listener);
        final View.OnClickListener onClickListener2 = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setSearchMode(false, null);
            }
        };
        this.searchCloseButton.setOnClickListener(onClickListener2);
        this.searchCloseLayout.setOnClickListener(onClickListener2);
        // The arrow tags are "true" or "false", written by updateSearchNavigation, so a click on a
        // disabled arrow is ignored.
        this.prevMatchIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String str = (String) view.getTag();
                if (str != null && str.equals("true")) {
                    navigateMatch(false);
                }
            }
        });
        this.nextMatchIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String str = (String) view.getTag();
                if (str != null && str.equals("true")) {
                    navigateMatch(true);
                }
            }
        });
        this.searchBar.setVisibility(View.GONE);
        // The text of searchEdit is handed to submitListener as is.
        this.globalSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (submitListener != null) {
                    submitListener.onTextSubmit(searchEdit.getText().toString());
                }
            }
        });
        this.searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                runSearch();
            }
        });
        this.contentScroll.setSmoothScrollingEnabled(true);
        this.contentScroll.setScrollbarFadingEnabled(false);
        // While the content scrolls, the current match and arrows are recomputed from the lines
        // now visible.
        this.contentScroll.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                updateSearchNavigation();
            }
        });
        this.filterLayout.setVisibility(View.GONE);
        this.reminderLayout.setVisibility(View.GONE);
        this.previewScroll.setSmoothScrollingEnabled(true);
        this.previewScroll.setScrollbarFadingEnabled(false);
        // When previewFlow finishes measuring itself, the preview scroll height is recomputed from
        // the flow's available height.
        this.previewFlow.setMeasuredListener(new FlowLayout.OnMeasuredListener() {
            @Override
            public void onMeasured(View view) {
                if (view == null || view != previewFlow) {
                    return;
                }
                updateFlowHeight();
            }
        });
        this.previewFlow.setVisibility(View.GONE);
        this.addImageLayout.setVisibility(View.GONE);
        ViewUtils.setTextSize(this.addImageButton, this.activity, ViewUtils.defaultTextSize);
        // Same camera and gallery menu as the attach listener above, including the permission
        // request with code 19.
        this.addImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ArrayList<MenuItem2> arrayList = new ArrayList<>();
                arrayList.add(new MenuItem2("@drawable;vmg_empty;vmg_context_menu_take_photo",
                        StringUtils.getString(R.string.action_camera_attach),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                MarkEditor.this.openCamera();
                            }
                        }));
                arrayList.add(new MenuItem2("@drawable;vmg_empty;vmg_context_menu_take_picture",
                        StringUtils.getString(R.string.action_gallery_attach),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (Logger.isSdkAtLeast(16)) {
                                    if (ContextCompat.checkSelfPermission(MarkEditor.this.activity, "android.permission.READ_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
                                        LogUtils.info("OMRC", "need get permissions");
                                        ActivityCompat.requestPermissions(MarkEditor.this.activity, new String[]{"android.permission.READ_EXTERNAL_STORAGE"}, 19);
                                    } else {
                                        MarkEditor.this.openGallery();
                                    }
                                }
                            }
                        }));
                Point screenSize = MarkEditor.this.activity.getScreenSize();
                app.ui.PopupMenu.show(arrayList, MarkEditor.this.activity, view, screenSize.x, screenSize.y, MarkEditor.this.activity.getMenuTopOffset(), MarkEditor.this.activity.getMenuBottomOffset(), false);
            }
        });
        this.alarmCaption.setIncludeFontPadding(false);
        ViewUtils.applyFont(this.alarmCaption);
        this.alarmProlongButton.setIncludeFontPadding(false);
        ViewUtils.applyFont(this.alarmProlongButton);
        this.alarmCancelButton.setIncludeFontPadding(false);
        ViewUtils.applyFont(this.alarmCancelButton);
        this.alarmLayout.setVisibility(View.GONE);
        // Both alarm buttons route to onClick: cancel clears the reminder and prolong opens the
        // quick reminder menu.
        this.alarmProlongButton.setOnClickListener(this);
        this.alarmCancelButton.setOnClickListener(this);
        this.buttonsLayout.setVisibility(View.GONE);
        updateSourceLink();
        TextView textView = this.linkLabel;
        if (textView != null) {
            textView.setIncludeFontPadding(false);
            ViewUtils.applyFont(this.linkLabel);
            // Opens the message this mark came from. "msgs_with_user" opens OtherUserActivity with
            // the element encoded as (2, userNum) and the message key as a string. "feed_msgs"
            // opens OtherUserActivity when elementType is 2, otherwise OneElementActivity, with
            // elementType 10 encoded as 4. It passes the two message key parts as ints. Other
            // source types do nothing, and an invalid link shows a toast.
            this.linkLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    MarksStore.MarkQuery link = MarksStore.findLink(new Logger.ElementKey(elementSer, elementNum));
                    if (link == null || !link.isValid()) {
                        Toast.makeText(MarkEditor.this.activity, "Сообщение не найдено", Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (link.sourceType.equals("msgs_with_user")) {
                        int i = userNum;
                        Intent intent = new Intent(MarkEditor.this.activity, OtherUserActivity.class);
                        BundleUtils.putString(intent, "bundle_param_element", ElementCodec.encode(2, i));
                        BundleUtils.putBoolean(intent, "from_default", true);
                        BundleUtils.putString(intent, "user_activity",
                                StringUtils.getString(MarkEditor.this.activity, R.string.action_messages_with_user));
                        BundleUtils.putString(intent, "msg_to_scroll_to_on_start", link.messageKey.toString());
                        BundleUtils.putBoolean(intent, "scroll_to_msg_from_mark", true);
                        BaseActivity.startActivitySafely(MarkEditor.this.activity, intent, String.format("favorite_mark:user_msgs > u=%d msg=%s", Integer.valueOf(i), link.messageKey.toString()));
                        return;
                    }
                    if (link.sourceType.equals("feed_msgs")) {
                        int i = elementType;
                        boolean opensUser = i == 2;
                        Class cls = opensUser ? OtherUserActivity.class : OneElementActivity.class;
                        int msgsWithUserTabIndex = i == 10 ? 4 : i;
                        Intent feedIntent = new Intent(MarkEditor.this.activity, cls);
                        BundleUtils.putString(feedIntent, "bundle_param_element", ElementCodec.encode(msgsWithUserTabIndex, userNum));
                        BundleUtils.putBoolean(feedIntent, "from_default", true);
                        if (opensUser) {
                            BundleUtils.putString(feedIntent, "user_activity",
                                    StringUtils.getString(MarkEditor.this.activity, R.string.action_forum_with_user));
                        } else {
                            BundleUtils.putString(feedIntent, "one_element_start_fragment",
                                    StringUtils.getString(MarkEditor.this.activity, R.string.action_element_forums));
                        }
                        BundleUtils.putInt(feedIntent, "forum_msg_ser_id", link.messageKey.first);
                        BundleUtils.putInt(feedIntent, "forum_msg_num_id", link.messageKey.second);
                        BundleUtils.putBoolean(feedIntent, "scroll_to_msg_from_corresponding_mark", true);
                        BaseActivity.startActivitySafely(MarkEditor.this.activity, feedIntent, String.format("favorite_mark:feed_msgs > e=%d:%d msg=%s", Integer.valueOf(elementType), Integer.valueOf(userNum), link.messageKey.toString()));
                    }
                }
            });
        }
        // Every filter view opens the period popup and every reminder view opens the reminder
        // dialog through the shared onClick switch.
        this.filterLayout.setOnClickListener(this);
        this.filterIcon.setOnClickListener(this);
        this.filterLabel.setOnClickListener(this);
        this.filterArrow.setOnClickListener(this);
        this.reminderLayout.setOnClickListener(this);
        this.reminderIcon.setOnClickListener(this);
        this.reminderLabel.setOnClickListener(this);
        this.reminderArrow.setOnClickListener(this);
        this.saveButton.setOnClickListener(this);
        this.deleteButton.setOnClickListener(this);
        this.cancelButton.setOnClickListener(this);
        setEditable(false);

        // Row i holds the period MarksStore.colorAt(i). onItemSelected maps a position back with
        // colorAt, and setPeriod maps a period to a position with positionOfColor.
        this.periodItems = new ArrayList<>();
        for (int i = 0; i < 6; i++) {
            int periodIcon = MarksStore.colorAt(i);
            String icon = ElementMarksController.getIcon(periodIcon, false);
            this.periodItems.add(new FilterItem(ElementMarksController.getTitle(periodIcon), icon, false, icon, false));
        }
        this.periodAdapter = new FilterAdapter(this.activity, this.periodItems, this.activity);
        this.periodSpinner.setAdapter(this.periodAdapter);
        // Returning false keeps the spinner's own touch handling; the counter only marks the next
        // selection as user-made.
        this.periodSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                scrollGuard++;
                return false;
            }
        });
        this.periodSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }

            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long j) {
                // A selection not preceded by a touch came from code and is ignored; a handled one
                // resets the guard so the next programmatic selection is ignored again.
                if (scrollGuard <= 0) {
                    return;
                }
                scrollGuard = 0;
                setPeriod(MarksStore.colorAt(i), true);
            }
        });
        this.periodSpinner.setVisibility(View.VISIBLE);
        this.reminderItems = new ArrayList<>();
        String notSetReminder = "Не установлен";
        this.reminderItems.add(new FilterItem(notSetReminder, ElementMarksController.getStatusIcon(false, true), false, ElementMarksController.getStatusIcon(false, true), false));

        String installReminder = "Установлен";
        this.reminderItems.add(new FilterItem(installReminder, ElementMarksController.getStatusIcon(true, true), false, ElementMarksController.getStatusIcon(true, true), false));

        String activeReminder = "Активен";
        this.reminderItems.add(new FilterItem(activeReminder, ElementMarksController.getStatusIcon(true, true), true, ElementMarksController.getStatusIcon(true, true), true));

        this.reminderAdapter = new FilterAdapter(this.activity, this.reminderItems, this.activity);
        this.reminderSpinner.setAdapter(this.reminderAdapter);
        this.reminderSpinner.setVisibility(View.VISIBLE);
        this.reminderSpinner.setClickable(false);
        // Returning true consumes every touch, so the spinner's own dropdown never opens. Instead,
        // ACTION_UP opens the reminder dialog, preloaded with the current timestamp or
        // tag.
        this.reminderSpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    String reminderTag = getReminderTag();
                    int reminderTime = StringUtils.parseInt(reminderTag, 0);
                    if (reminderTime > 0) {
                        reminderTag = null;
                    } else {
                        reminderTime = 0;
                    }
                    ReminderDialogHelper.showReminderDialogDefault(activity, reminderTime, reminderTag, true,
                            new ReminderDialogHelper.ReminderCallback() {
                                @Override
                                public void onReminderResult(int type, int timestamp, String tag) {
                                    if (type == 0) {
                                        setReminder(timestamp, tag, true);
                                    } else if (type == 1) {
                                        setReminder(-1, null, true);
                                    }
                                }
                            });
                }
                return true;
            }
        });
        // Both spinners get the taller of the two measured content heights and equal weight, so
        // they share the row evenly and line up.
        Point pointA = FilterAdapter.measure(this.periodItems, this.activity, true, this.activity);
        Point pointA2 = FilterAdapter.measure(this.reminderItems, this.activity, true, this.activity);
        int maxHeight = Math.max(pointA.y, pointA2.y);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) this.periodSpinner.getLayoutParams();
        layoutParams.height = maxHeight;
        layoutParams.weight = 1.0f;
        this.periodSpinner.setLayoutParams(layoutParams);

        LinearLayout.LayoutParams layoutParams2 = (LinearLayout.LayoutParams) this.reminderSpinner.getLayoutParams();
        layoutParams2.height = maxHeight;
        layoutParams2.weight = 1.0f;
        this.reminderSpinner.setLayoutParams(layoutParams2);
        // The initial values are applied with database writes off; setReminder here also replaces
        // the three starter rows with the single current row.
        setPeriod(this.periodIndex, false);
        setReminder(this.reminderTime, this.reminderTag, false);
        if (this.markTextEdit != null) {
            // Splits savedText into the attachment previews and the plain text shown in the
            // editor.
            setCurrentText(this.savedText, true);
            this.markTextEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                    if (i == EditorInfo.IME_ACTION_DONE) {
                        submitSearch(false);
                    }
                    return false;
                }
            });
        }
        this.markTextEdit.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int i, int i2, int i3, int i4, int i5, int i6, int i7, int i8) {
                LogUtils.debug("MARKTEST", String.format("l=%d,t=%d,r=%d,b=%d  < ol=%d,ot=%d,or=%d,ob=%d", Integer.valueOf(i), Integer.valueOf(i2), Integer.valueOf(i3), Integer.valueOf(i4), Integer.valueOf(i5), Integer.valueOf(i6), Integer.valueOf(i7), Integer.valueOf(i8)));
            }
        });
        this.markTextEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        setFavorite(this.favorite);
        // With a valid link, it checks whether the source message is currently a favorite. Feed
        // messages use FeedMessages, user messages use UserMessages with 123 as the first
        // argument, and any other source opens link.url in WebAppUrlActivity. A linked favorite is
        // offered for removal; otherwise restoring the link is offered. Both answers rewrite
        // setFavoriteLink with the link's key and source type. Without a link, only an unstarred
        // mark gets an explanation.
        View.OnClickListener onClickListener3 = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isLinkedToFavorite()) {
                    // Looked up again because isLinkedToFavorite returns only a boolean; the
                    // dialog callbacks need the link's message key and source type.
                    final MarksStore.MarkQuery link = MarksStore.findLink(new Logger.ElementKey(elementSer, elementNum));
                    boolean linked;
                    if (link != null && link.isValid()) {
                        if (link.sourceType.equals("feed_msgs")) {
                            linked = FeedMessages.isFavorite(elementType, userNum, link.messageKey.first, link.messageKey.second);
                        } else if (link.sourceType.equals("msgs_with_user")) {
                            linked = UserMessages.isFavorite(123, link.messageKey.first, link.messageKey.second);
                        } else {
                            String str = link.url;
                            if (StringUtils.isBlank(str)) {
                                Toast.makeText(MarkEditor.this.activity, "Не задана ссылка", Toast.LENGTH_LONG).show();
                            } else {
                                Intent intent = new Intent(MarkEditor.this.activity, WebAppUrlActivity.class);
                                BundleUtils.putString(intent, "web_app_title_param", "Ссылка к пометке");
                                BundleUtils.putString(intent, "web_app_start_url_param", StringUtils.orDefault(str, ""));
                                BundleUtils.putString(intent, "web_app_own_urls_param", "");
                                BundleUtils.putString(intent, "web_app_element_ids_param", "");
                                BaseActivity.startActivitySafely(MarkEditor.this.activity, intent, "mark:goToUrl");
                            }
                            // For a URL link the page is opened and the mark is treated as
                            // unlinked, so the restore dialog still follows.
                            linked = false;
                        }
                    } else {
                        linked = false;
                    }
                    DialogInfo dialogInfo;
                    DialogInfo.ConfirmCallback callback;
                    if (linked) {
                        dialogInfo = new DialogInfo("Пометка", "Убрать привязанное сообщение из избранных?", DialogInfo.BUTTON_YES, DialogInfo.BUTTON_NO);
                        callback = new DialogInfo.ConfirmCallback() {
                            @Override
                            public void onResult(DialogInfo dialog, int which) {
                                if (which == DialogInfo.BUTTON_YES && link != null && link.isValid()) {
                                    MarksStore.setFavoriteLink(element, elementSer, elementNum, false, link.messageKey, null, link.sourceType, null, null);
                                    toggleFavorite();
                                }
                            }
                        };
                    } else {
                        dialogInfo = new DialogInfo("Пометка", "Восстановить привязку к избранному?", DialogInfo.BUTTON_YES, DialogInfo.BUTTON_NO);
                        callback = new DialogInfo.ConfirmCallback() {
                            @Override
                            public void onResult(DialogInfo dialog, int which) {
                                if (which == DialogInfo.BUTTON_YES && link != null && link.isValid()) {
                                    MarksStore.setFavoriteLink(element, elementSer, elementNum, true, link.messageKey, null, link.sourceType, null, null);
                                    setFavorite(true);
                                }
                            }
                        };
                    }
                    DialogActivity.showDialog(MarkEditor.this.activity, dialogInfo, callback, false);
                    return;
                }
                if (!favorite) {
                    DialogActivity.showDialog(MarkEditor.this.activity,
                            new DialogInfo("Пометка", "Нельзя восстановить привязку к избранному, ранее привязки не было.", DialogInfo.BUTTON_OK),
                            new DialogInfo.ConfirmCallback() {
                                @Override
                                public void onResult(DialogInfo dialog, int which) {
                                }
                            }, false);
                }
            }
        };
        LinearLayout linearLayout3 = this.favoriteLayout;
        if (linearLayout3 != null) {
            linearLayout3.setOnClickListener(onClickListener3);
        }
        ImageView imageView = this.favoriteStar;
        if (imageView != null) {
            imageView.setOnClickListener(onClickListener3);
        }
    }

    /**
     * The mark label reads "Пометка >" when the element has other marks. Clicking it, its
     * LinearLayout parent or the title label opens the element's mark list. The title label,
     * ellipsized in the middle, is hidden when formatMarkTitle returns an empty string.
     */
    public void refreshLabels() {
        if (!this.enabled) {
            return;
        }
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BaseActivity.openElementMarks(activity, element, false);
            }
        };
        TextView textView = this.markLabel;
        if (textView != null) {
            String labelText = "Пометка";
            if (MarksStore.hasOtherMarks(this.elementSer, this.elementNum)) {
                labelText = String.format("%s >", "Пометка");
            }
            this.markLabel.setText(labelText);
            this.markLabel.setVisibility(View.VISIBLE);
            this.markLabel.setOnClickListener(onClickListener);
            ViewParent parent = this.markLabel.getParent();
            if (parent != null && (parent instanceof LinearLayout)) {
                ((LinearLayout) parent).setOnClickListener(onClickListener);
            }
        }
        if (this.markTextLabel != null) {
            String title = ReminderFormatter.formatMarkTitle(this.element, this.messageId);
            this.markTextLabel.setText(title);
            this.markTextLabel.setEllipsize(TextUtils.TruncateAt.MIDDLE);
            this.markTextLabel.setVisibility(title.length() > 0 ? View.VISIBLE : View.GONE);
            this.markTextLabel.setOnClickListener(onClickListener);
        }
    }

    /**
     * Typeface and size come from AppSettings, with the size in sp converted to pixels. onResume
     * calls this again so setting changes apply on return.
     */
    public void applyTextSize() {
        EditTextWithKeyPrelistener editTextWithKeyPrelistener = this.markTextEdit;
        if (editTextWithKeyPrelistener != null) {
            ViewUtils.setTypeface(editTextWithKeyPrelistener, AppSettings.getTypeface());
            float textSize = ViewUtils.spToPx(AppSettings.getTextSize(), this.activity);
            ViewUtils.setTextSizePx(this.markTextEdit, textSize);
        }
    }

    public void setTextFormatting(EditText editText, boolean z) {
    }

    /**
     * Looks only at rows whose tag is a String equal to key, that is rows built from stored text,
     * not Uri rows. Each child tagged PREVIEW_IMG_TAG gets a fresh createPreview(key). The count
     * returned is what handleMessage reports as handled; an empty flow or key gives 0.
     */
    public int updatePreviewImages(String key) {
        ViewGroup row;
        if (this.previewFlow == null || this.previewFlow.getChildCount() == 0 || key == null || key.length() == 0) {
            return 0;
        }
        int childCount = this.previewFlow.getChildCount();
        int updated = 0;
        for (int i2 = 0; i2 < childCount; i2++) {
            View childAt = this.previewFlow.getChildAt(i2);
            if (childAt != null) {
                Object tag = childAt.getTag();
                if (tag != null && (tag instanceof String) && ((String) tag).equals(key) && (childAt instanceof ViewGroup)) {
                    for (int i3 = 0; i3 < (row = (ViewGroup) childAt).getChildCount(); i3++) {
                        View childAt2 = row.getChildAt(i3);
                        if (childAt2 != null && childAt2.getTag() != null && childAt2.getTag().equals("PREVIEW_IMG_TAG")) {
                            ((ImageView) childAt2).setImageDrawable(createPreview(key));
                            updated++;
                        }
                    }
                }
            }
        }
        return updated;
    }

    /**
     * Null on either side is compared as "", so a null savedText equals an empty text.
     */
    public boolean isTextChanged(String text) {
        return !StringUtils.orDefault(savedText, "").equals(StringUtils.orDefault(text, ""));
    }

    /**
     * Builds one row: the row tag is the key, the image is tagged PREVIEW_IMG_TAG and a delete
     * icon sits beside it. Row height is the larger preview side plus 10 dp padding above and
     * below. createPreview falls back to a loading image when the bitmap is not cached, so the row
     * appears at once and is refreshed later. Returns false for an empty key, a dead activity or a
     * null preview.
     */
    public boolean addImagePreview(String key) {
        if (key != null && key.length() != 0 && BaseActivity.isAlive(this.activity)) {
            Drawable preview = createPreview(key);
            if (preview != null) {
                // Uses the child count before this row is added, so the index equals the row's
                // position when it is created.
                final String indexedKey = ImageKeys.indexed(ImageKeys.prefix(null, this.elementType, this.userNum), this.previewFlow.getChildCount());
                int iMax = Math.max(ResourceUtils.getPreviewSize().width, ResourceUtils.getPreviewSize().height);
                int iP = ViewUtils.dpToPx(10.0f, this.activity);
                final LinearLayout linearLayout = new LinearLayout(this.activity);
                linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, iMax + (iP * 2)));
                linearLayout.setTag(key);
                linearLayout.setOrientation(LinearLayout.HORIZONTAL);
                linearLayout.setGravity(Gravity.CENTER_VERTICAL);
                int i = iP;
                linearLayout.setPadding(i, i, i, i);
                ImageView imageView = new ImageView(this.activity);
                imageView.setImageDrawable(preview);
                imageView.setTag("PREVIEW_IMG_TAG");
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ViewParent parent;
                        if (view != null && (parent = view.getParent()) != null && (parent instanceof View)) {
                            // The index is taken at click time, so after deletions the opened key
                            // follows the row's current position.
                            int iIndexOfChild = previewFlow.indexOfChild((ViewGroup) parent);
                            if (iIndexOfChild >= 0) {
                                LinkOpener.open(ImageKeys.indexed(ImageKeys.prefix(null, elementType, userNum), iIndexOfChild), MarkEditor.this.activity, null, -1, -1, false);
                            }
                        }
                    }
                });
                ImageView imageView2 = new ImageView(this.activity);
                imageView2.setImageDrawable(ResourceUtils.getDrawable("@drawable;vmg_talvovan_delete_email"));
                imageView2.setPadding(i, 0, 0, 0);
                imageView2.setTag(indexedKey);
                imageView2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (view != null) {
                            DialogActivity.showDialog(MarkEditor.this.activity,
                                    new DialogInfo("Пометка", "Удалить изображение?", DialogInfo.BUTTON_YES, DialogInfo.BUTTON_CANCEL),
                                    new DialogInfo.ConfirmCallback() {
                                        @Override
                                        public void onResult(DialogInfo dialog, int which) {
                                            // Only Yes removes the row; hideEmptyPreview then
                                            // hides the flow and shrinks the scroll when it was
                                            // the last row.
                                            if (which == DialogInfo.BUTTON_YES) {
                                                MarkEditor.this.previewFlow.removeView(linearLayout);
                                                MarkEditor.this.hideEmptyPreview();
                                            }
                                        }
                                    }, false);
                        }
                    }
                });
                linearLayout.addView(imageView);
                linearLayout.addView(imageView2);
                if (this.previewFlow != null) {
                    this.previewFlow.addView(linearLayout);
                    this.previewFlow.setVisibility(View.VISIBLE);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Accepts only a Uri not already added, with a mime type, while the activity is alive. The
     * image is decoded in full and scaled down so its longer side fits the preview size. The row
     * tag is the Uri itself, which collectAttachments and getImageUrlsXmlAll tell apart from
     * String keys. Any exception, including a stream that does not decode, is only logged.
     */
    public void addUriPreview(final Object obj, String mimeType) {
        if (obj == null || mimeType == null || this.imageUris.containsKey(obj) || !(obj instanceof Uri) || !BaseActivity.isAlive(this.activity)) {
            return;
        }
        try {
            InputStream uriStream = this.activity.getContentResolver().openInputStream((Uri) obj);
            Bitmap bitmapDecodeStream;
            try {
                bitmapDecodeStream = BitmapFactory.decodeStream(uriStream);
            } finally {
                if (uriStream != null) {
                    uriStream.close();
                }
            }
            int iMax = Math.max(ResourceUtils.getPreviewSize().width, ResourceUtils.getPreviewSize().height);
            int height = bitmapDecodeStream.getHeight();
            int width = bitmapDecodeStream.getWidth();
            // Keeps the aspect ratio: a 4000×3000 image with a limit of 200 becomes 200 wide and
            // 3000*200/4000 = 150 high.
            if (Math.max(height, width) > iMax) {
                if (width > height) {
                    height = (height * iMax) / width;
                    width = iMax;
                } else {
                    width = (width * iMax) / height;
                    height = iMax;
                }
                bitmapDecodeStream = Bitmap.createScaledBitmap(bitmapDecodeStream, width, height, true);
            }
            if (bitmapDecodeStream != null) {
                final BitmapDrawable bitmapDrawable = new BitmapDrawable(this.activity.getResources(), bitmapDecodeStream);
                int iP = ViewUtils.dpToPx(10.0f, this.activity);
                final LinearLayout linearLayout = new LinearLayout(this.activity);
                linearLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, iMax + (iP * 2)));
                linearLayout.setTag(obj);
                linearLayout.setOrientation(LinearLayout.HORIZONTAL);
                linearLayout.setGravity(Gravity.CENTER_VERTICAL);
                int i = iP;
                linearLayout.setPadding(i, i, i, i);
                ImageView imageView = new ImageView(this.activity);
                imageView.setImageDrawable(bitmapDrawable);
                imageView.setTag("PREVIEW_IMG_TAG");
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ViewParent parent;
                        if (view != null && (parent = view.getParent()) != null && (parent instanceof View)) {
                            int iIndexOfChild = previewFlow.indexOfChild((ViewGroup) parent);
                            if (iIndexOfChild >= 0) {
                                LinkOpener.open(ImageKeys.indexed(ImageKeys.prefix(null, elementType, userNum), iIndexOfChild), MarkEditor.this.activity, null, -1, -1, false);
                            }
                        }
                    }
                });
                ImageView imageView2 = new ImageView(this.activity);
                imageView2.setImageDrawable(ResourceUtils.getDrawable("@drawable;vmg_talvovan_delete_email"));
                imageView2.setPadding(i, 0, 0, 0);
                imageView2.setTag(null);
                imageView2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (view != null) {
                            DialogActivity.showDialog(MarkEditor.this.activity,
                                    new DialogInfo("Пометка", "Удалить изображение?", DialogInfo.BUTTON_YES, DialogInfo.BUTTON_CANCEL),
                                    new DialogInfo.ConfirmCallback() {
                                        @Override
                                        public void onResult(DialogInfo dialog, int which) {
                                            if (which == DialogInfo.BUTTON_YES) {
                                                MarkEditor.this.previewFlow.removeView(linearLayout);
                                                MarkEditor.this.hideEmptyPreview();
                                            }
                                        }
                                    }, false);
                        }
                    }
                });
                linearLayout.addView(imageView);
                linearLayout.addView(imageView2);
                if (this.previewFlow != null) {
                    this.previewFlow.addView(linearLayout);
                    this.previewFlow.setVisibility(View.VISIBLE);
                }
                // The mime type is recorded only after the row is added, so a failure before this
                // point leaves no entry and the same Uri can be tried again.
                this.imageUris.put(obj, mimeType);
            }
        } catch (Exception e) {
            LogUtils.logException(e);
            LogUtils.warn("OUMARKSF", String.format("error when adding preview for uri=%s type=%s", obj.toString(), mimeType));
        }
    }

    /**
     * Empty queries are ignored. scrolledTop is set so the first-focus scroll to the top cannot
     * undo the jump to a match, and setSearchMode runs the search 100 ms later.
     */
    public void startSearch(String query) {
        if (query != null && query.length() > 0) {
            this.scrolledTop = true;
            setSearchMode(true, query);
        }
    }

    /**
     * Clears all rows and known keys, then reads the block pair by pair. It skips past "[img]" and
     * takes the text up to "[/img]" as a key. Only keys that addImagePreview accepts are counted
     * and remembered for later image-load refreshes, and the flow is hidden when none are.
     */
    public void loadPreviews(String attachments) {
        if (this.previewFlow == null) {
            return;
        }
        this.previewFlow.removeAllViews();
        this.attachmentKeys.clear();
        int count = 0;
        if (attachments != null && attachments.length() > 0) {
            StringUtils.LineReader lineReader = new StringUtils.LineReader(attachments);
            while (!lineReader.isEnd()) {
                lineReader.readUntil("[img]");
                String key = lineReader.readUntil("[/img]");
                if (addImagePreview(key)) {
                    this.attachmentKeys.add(key);
                    count++;
                }
            }
        }
        if (count != 0) {
            this.previewFlow.setVisibility(View.VISIBLE);
        } else {
            this.previewFlow.setVisibility(View.GONE);
            updateFlowHeight();
        }
    }

    /**
     * Runs a search with the text typed in searchEdit. An empty query does nothing. No matches
     * gives a toast; otherwise the keyboard is hidden and the view jumps to the first match.
     */
    public void runSearch() {
        String str;
        Editable editableText;
        TextView textView = this.searchEdit;
        if (textView == null || (editableText = textView.getEditableText()) == null) {
            str = null;
        } else {
            str = editableText.toString();
        }
        if (str == null || str.length() == 0) {
            return;
        }
        // Highlighting is turned off while the shared list is refilled and turned on again only
        // when matches exist.
        this.markTextEdit.setShowSelection(false);
        this.searchText = str;
        if (this.searchPositions != null) {
            // This list is the same object handed to markTextEdit through setSearchPositions. It is
            // therefore refilled in place under its lock, never replaced.
            synchronized (this.searchPositions) {
                this.searchPositions.clear();
                this.searchPositions.addAll(findMatches(this.searchText, this.markTextEdit.getText()));
            }
        }
        if (this.searchPositions.size() == 0) {
            Toast.makeText(this.activity, "Ничего не найдено", Toast.LENGTH_LONG).show();
            updateSearchNavigation();
        } else {
            BaseActivity.hideKeyboard(this.activity, this.markTextEdit);
            this.markTextEdit.setSearchStr(this.searchText);
            this.markTextEdit.setShowSelection(true);
            // Index 0 is the first occurrence in the text, because findMatches returns ascending
            // offsets.
            goToMatch(0);
        }
    }

    /**
     * Converts the match's character offset with getOffsetScrollY. A negative result, or an index
     * outside the list, returns false without scrolling. On success it scrolls, records matchIndex
     * and refreshes the counter and arrows.
     */
    public boolean goToMatch(int index) {
        if (this.searchPositions.size() == 0) {
            return false;
        }
        if (index >= 0 && index < this.searchPositions.size()) {
            int position = -1;
            try {
                position = this.searchPositions.get(index).intValue();
            } catch (Exception e) {
                LogUtils.logException(e);
            }
            if (position < 0) {
                return false;
            }
            int scrollY = this.markTextEdit.getOffsetScrollY(position);
            if (scrollY < 0) {
                return false;
            }
            this.contentScroll.scrollTo(0, scrollY);
            this.matchIndex = index;
            updateSearchNavigation();
            return true;
        }
        return false;
    }

    /**
     * Same decisions as saveChanges, but the runnable replaces notifyDone and notifyModified is
     * not called. After Yes the baselines are updated, so the next buildDraft reports no change.
     * Returns true when the caller can continue at once; the delete and save dialogs run the
     * runnable from their callbacks.
     */
    public boolean saveChangesThen(final Runnable runnable) {
        final boolean existing = this.markId >= 0;
        final MarkChangeSet changeSet = buildDraft();
        int state = changeSet.state;
        if (state == -1) {
            if (!existing) {
                return true;
            }
            DialogActivity.showDialog(this.activity, new DialogInfo("Пометка", "Не задано ни одно из полей, удалить заметку?", DialogInfo.BUTTON_YES, DialogInfo.BUTTON_NO), new DialogInfo.ConfirmCallback() {
                @Override
                public void onResult(DialogInfo dialog, int which) {
                    // The runnable runs whether or not deletion was confirmed.
                    if (which == DialogInfo.BUTTON_YES) {
                        MarksStore.deleteMark(element, markId);
                    }
                    Runnable fullSyncTask = runnable;
                    if (fullSyncTask != null) {
                        fullSyncTask.run();
                    }
                }
            }, false);
        } else if (state == 1) {
            String text = "";
            boolean textUnchanged = false;
            if (existing) {
                text = changeSet.text;
                textUnchanged = this.savedText.equals(text);
            }
            // textUnchanged can only be true for an existing mark, so the inner check always
            // passes. In that case the unchanged-text mark is written without asking, and true lets
            // the caller continue synchronously.
            if (textUnchanged) {
                if (existing) {
                    MarksStore.updateMark(this.element, this.markId, text, changeSet.period, changeSet.reminderTime);
                    MarksStore.setReminderTag(this.element, this.elementSer, this.elementNum, changeSet.reminderTag);
                    MarksStore.setFavoriteLink(this.element, this.elementSer, this.elementNum, this.favorite, null, null, null, null, null);
                    return true;
                }
            } else {
                DialogActivity.showDialog(this.activity, new DialogInfo("Пометка", "Сохранить изменения в тексте пометки?", DialogInfo.BUTTON_YES, DialogInfo.BUTTON_NO, DialogInfo.BUTTON_CANCEL), new DialogInfo.ConfirmCallback() {
                    @Override
                    public void onResult(DialogInfo dialog, int which) {
                        if (which == DialogInfo.BUTTON_NO) {
                            Runnable fullSyncTask = runnable;
                            if (fullSyncTask != null) {
                                fullSyncTask.run();
                                return;
                            }
                            return;
                        }
                        // Cancel returns without running the runnable, so whatever the caller was
                        // about to do does not happen.
                        if (which != DialogInfo.BUTTON_YES) {
                            return;
                        }
                        if (!existing) {
                            ElementCodec.Folder messageRef = null;
                            if (MarkEditor.this.messageId > 0) {
                                messageRef = MarksStore.getFolders().findById(MarkEditor.this.messageId);
                            }
                            String currentText = MarkEditor.this.getCurrentText(true);
                            MarkEditor.this.markId = MarksStore.addMark(MarkEditor.this.element, currentText, changeSet.period, changeSet.reminderTime, messageRef, "", false, null, null, null);
                            MarkEditor.this.savedText = currentText;
                            MarkEditor.this.periodIndex = changeSet.period;
                            MarkEditor.this.reminderTime = changeSet.reminderTime;
                            // A new mark's favorite flag is reset to false; an existing mark keeps
                            // its flag and writes it with setFavoriteLink.
                            MarkEditor.this.favorite = false;
                        } else {
                            String currentText2 = MarkEditor.this.getCurrentText(true);
                            MarksStore.updateMark(MarkEditor.this.element, MarkEditor.this.markId, currentText2, changeSet.period, changeSet.reminderTime);
                            MarksStore.setReminderTag(MarkEditor.this.element, MarkEditor.this.elementSer, MarkEditor.this.elementNum, changeSet.reminderTag);
                            MarksStore.setFavoriteLink(MarkEditor.this.element, MarkEditor.this.elementSer, MarkEditor.this.elementNum, MarkEditor.this.favorite, null, null, null, null, null);
                            MarkEditor.this.savedText = currentText2;
                            MarkEditor.this.periodIndex = changeSet.period;
                            MarkEditor.this.reminderTime = changeSet.reminderTime;
                        }
                        // Set for both new and existing marks, although only the existing branch
                        // wrote the tag to the database.
                        MarkEditor.this.reminderTag = changeSet.reminderTag;
                        Runnable fullSyncTask2 = runnable;
                        if (fullSyncTask2 != null) {
                            fullSyncTask2.run();
                        }
                    }
                }, false);
            }
        } else {
            return true;
        }
        return false;
    }

    /**
     * direction true moves to the next match and false to the previous one, without wrapping: with
     * 3 matches at index 2, next gives 3 and returns false. With a single match the index stays
     * put and goToMatch scrolls back to it. That is the case where updateSearchNavigation enables
     * an arrow for an off-screen match.
     */
    public boolean navigateMatch(boolean direction) {
        if (this.matchIndex >= 0 && this.searchPositions.size() != 0) {
            int currentIndex = this.matchIndex;
            if (this.searchPositions.size() != 1) {
                currentIndex = direction ? currentIndex + 1 : currentIndex - 1;
                if (currentIndex < 0 || currentIndex >= this.searchPositions.size()) {
                    return false;
                }
            }
            return goToMatch(currentIndex);
        }
        return false;
    }

    /**
     * Reads the screen state. A spinner tag that parses to a positive number is a timestamp and
     * the tag is dropped; otherwise the tag is kept and the time is 0. Favorite state is
     * recomputed from the link. The text includes picked images as Uri strings, so adding or
     * removing a preview counts as a text change.
     */
    public MarkChangeSet buildDraft() {
        int state;
        int selectedPeriod = getSelectedPeriod();
        String reminderTag = getReminderTag();
        String currentText = getCurrentText(false);
        boolean favoriteState = getFavoriteState() >= 0;
        int time = StringUtils.parseInt(reminderTag, 0);
        String tag = time > 0 ? null : reminderTag;
        // Empty draft: period 0, no reminder, empty text and no favorite link record
        // (getFavoriteState() below 0).
        if (selectedPeriod == 0 && time == 0 && tag == null && currentText.equals("") && !favoriteState) {
            state = -1;
        } else if (selectedPeriod == this.periodIndex && time == this.reminderTime && StringUtils.equalsNullable(tag, this.reminderTag) && currentText.equals(this.savedText) && this.favorite == favoriteState) {
            state = 0;
        } else {
            state = 1;
        }
        return new MarkChangeSet(state, selectedPeriod, time, tag, currentText);
    }

    public void hideEmptyPreview() {
        if (this.previewFlow != null && this.previewFlow.getChildCount() == 0) {
            this.previewFlow.setVisibility(View.GONE);
            updateFlowHeight();
        }
    }

    /**
     * The star uses the "vmg_favorites_star" drawable when set and the "_standard" variant when
     * not; the source link row is refreshed too.
     */
    private void setFavorite(boolean favorite) {
        this.favorite = favorite;
        ImageView imageView = this.favoriteStar;
        if (imageView != null) {
            Object[] objArr = new Object[1];
            objArr[0] = favorite ? "" : "_standard";
            imageView.setImageDrawable(ResourceUtils.getDrawable(String.format("@drawable;vmg_favorites_star%s", objArr)));
        }
        updateSourceLink();
    }

    public void setEnabledFlag(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Passes 3 as the period argument and the stored time, with negatives reported as 0.
     */
    public void notifyRemind() {
        OnReminderSetListener onReminderSetListener = this.remindListener;
        if (onReminderSetListener != null) {
            onReminderSetListener.onReminderSet(this.elementSer, this.elementNum, 3, (long) (this.reminderTime >= 0 ? this.reminderTime : 0));
        }
    }

    public void notifyClose() {
        OnFinishListener onFinishListener = this.cancelListener;
        if (onFinishListener != null) {
            onFinishListener.onFinish();
        }
    }

    public void notifyDone() {
        if (this.doneListener != null) {
            this.doneListener.onComplete();
        }
    }

    /**
     * A missing tag gives 0, and a negative parsed value is raised to 0, matching setPeriod's
     * clamp.
     */
    public int getSelectedPeriod() {
        Object tag;
        int period = 0;
        if (this.periodSpinner != null && (tag = this.periodSpinner.getTag()) != null) {
            period = StringUtils.parseInt((String) tag, 0);
        }
        return period >= 0 ? period : 0;
    }

    /**
     * Returns the timestamp string or the periodic tag exactly as setReminder put it on the
     * spinner, or null when the tag is absent or not a String.
     */
    public String getReminderTag() {
        Object tag;
        if (this.reminderSpinner != null && (tag = this.reminderSpinner.getTag()) != null && (tag instanceof String)) {
            return (String) tag;
        }
        return null;
    }

    /**
     * A String row tag is written with type "url" and a Uri row tag with type "uri". Numbering
     * counts only written rows: rows tagged "a" and then a Uri give img_url_0=a of type url and
     * img_url_1 of type uri, followed by img_count 2. An empty flow returns "" without img_count.
     */
    public String getImageUrlsXmlAll() {
        if (this.previewFlow == null || this.previewFlow.getChildCount() == 0) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        int count = 0;
        for (int i2 = 0; i2 < this.previewFlow.getChildCount(); i2++) {
            View childAt = this.previewFlow.getChildAt(i2);
            String type = null;
            String url = null;
            if (childAt != null) {
                Object tag = childAt.getTag();
                if (tag instanceof String) {
                    url = (String) tag;
                    type = "url";
                } else if (tag instanceof Uri) {
                    url = ((Uri) tag).toString();
                    type = "uri";
                }
            }
            if (url != null && type != null) {
                String urlTag = String.format("img_url_%d", Integer.valueOf(count));
                sb.append(String.format("<%s>%s</%s>", urlTag, url, urlTag));
                String typeTag = String.format("img_url_type_%d", Integer.valueOf(count));
                sb.append(String.format("<%s>%s</%s>", typeTag, type, typeTag));
                count++;
            }
        }
        sb.append(String.format("<%s>%d</%s>", "img_count", Integer.valueOf(count), "img_count"));
        return sb.toString();
    }

    /**
     * Answers only for the key whose first part equals elementType and second equals userNum; any
     * other key, or null, gives null.
     */
    public String getImageUrlsXml(Logger.ElementKey elementKey) {
        if (elementKey == null || elementKey.first != this.elementType || elementKey.second != this.userNum) {
            return null;
        }
        return getImageUrlsXmlAll();
    }

    /**
     * The attachment block is prefixed to the typed text, which is the same shape setCurrentText
     * splits apart. With encodeImages true, picked images are encoded into local URLs; with
     * false, their Uri strings are used, which is enough for comparisons.
     */
    public String getCurrentText(boolean encodeImages) {
        if (this.markTextEdit == null) {
            return this.savedText;
        }
        return collectAttachments(encodeImages) + StringUtils.orDefault(this.markTextEdit.getText().toString(), "");
    }

    /**
     * Mirrors onMenuAction. 10022 needs messageId above 0, 10023 needs element, and 10024 and
     * 10025 are always available. Everything is off while markId is negative.
     */
    public boolean isMenuEnabled(int menuAction) {
        boolean z = false;
        if (this.markId < 0) {
            return false;
        }
        switch (menuAction) {
            case 10022:
                if (this.messageId > 0) {
                    z = true;
                }
                return z;
            case 10023:
                return this.element != null;
            case 10024:
                return true;
            case 10025:
                return true;
            default:
                return false;
        }
    }

    /**
     * Text starting with "[attachments]" has its block, up to "[/attachments]", kept as
     * attachmentsText. The rest is shown as plain text. Any other text is shown whole with no
     * attachments. Setting the text triggers afterTextChanged, and loadPreviews then rebuilds the
     * image rows.
     */
    public void setCurrentText(String str, boolean z) {
        if (this.markTextEdit == null) {
            return;
        }
        StringUtils.LineReader lineReader = new StringUtils.LineReader(StringUtils.orDefault(str, ""));
        if (str.startsWith("[attachments]")) {
            lineReader.readUntil("[attachments]");
            str = lineReader.readUntil("[/attachments]");
        } else {
            str = "";
        }
        this.plainText = lineReader.rest();
        this.attachmentsText = str;
        this.lastLoadedText = "";
        this.markTextEdit.setText(this.plainText);
        loadPreviews(str);
        // LinkMovementMethod makes the spans added by applyLinks clickable, and the selection is
        // reset after loading.
        this.markTextEdit.setMovementMethod(LinkMovementMethod.getInstance());
        this.markTextEdit.setLinkTextColor(Color.parseColor("#002880"));
        StringUtils.applyLinks(this.markTextEdit.getText(), true);
        this.markTextEdit.resetSelection();
        LinearLayout linearLayout = this.addImageLayout;
        if (linearLayout != null) {
            linearLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Titles for the same four actions as isMenuEnabled; null while the mark is unsaved or for any
     * other action.
     */
    public String getMenuTitle(int menuAction) {
        if (this.markId < 0) {
            return null;
        }
        switch (menuAction) {
            case 10022:
                return "В папку пометки";
            case 10023:
                if (this.element != null) {
                    return "Пометки к " + this.element.getTitle();
                }
                return "Пометки к элементу";
            case 10024:
                return "Добавить изображение";
            case 10025:
                return "Удалить пометку";
        }
        return null;
    }

    /**
     * The alarm layout is shown only while visible is true. The icon animation is toggled through
     * AnimatorManager under the key "oneMarkAlarm".
     */
    public void updateAlarm(boolean visible) {
        if (this.alarmLayout == null && this.alarmIcon == null) {
            return;
        }
        ImageView imageView = this.alarmIcon;
        if (!visible) {
            // updateTarget returns a phase. When hiding, 0 resets the icon's pivot and rotation
            // before it is hidden. When showing, a negative phase leaves the icon unchanged, and a
            // positive phase sets the clock drawable first. Any non-negative phase makes the icon
            // visible and starts its animation.
            if (AnimatorManager.updateTarget(111, imageView, false, "oneMarkAlarm", this.activity) == 0) {
                this.alarmIcon.setPivotX(0.0f);
                this.alarmIcon.setPivotY(0.0f);
                this.alarmIcon.setRotation(0.0f);
            }
            this.alarmIcon.setVisibility(View.GONE);
        } else {
            int phase = AnimatorManager.updateTarget(111, imageView, true, "oneMarkAlarm", this.activity);
            if (phase >= 0) {
                if (phase > 0) {
                    this.alarmIcon.setImageDrawable(ResourceUtils.getDrawable("$user_image;@drawable;vmg_empty_scale=2.5f;vmg_clock_color"));
                }
                this.alarmIcon.setVisibility(View.VISIBLE);
                BaseActivity.startAlarmAnimation(this.alarmIcon);
            }
        }
        this.alarmLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Message 64 rereads the mark by markId. Columns 0 and 1 identify the element for the tag
     * lookup, 8 is compared with savedDate, a negative 10 means deleted, and 11, 12 and 13 are
     * period, reminder and text. A missing or deleted row shows a toast. Messages 65 and 67
     * refresh the period, reminder and favorite from the row. A loaded image refreshes its
     * previews. Only that last case can return true.
     */
    public boolean handleMessage(Message message) {
        int what = message.what;
        if (what == 64) {
            Cursor cursor = null;
            int incId = -1;
            int period = 0;
            int reminder = 0;
            String text = "";
            String tag = null;
            boolean found = false;
            boolean deleted = false;
            try {
                cursor = DatabaseHelper.query(ElementRepository.MarksTable.selectById("*", this.markId));
                if (cursor != null && cursor.moveToFirst()) {
                    found = true;
                    tag = MarksStore.getReminderTag(cursor.getInt(0), cursor.getInt(1));
                    incId = cursor.getInt(8);
                    period = cursor.getInt(11);
                    reminder = cursor.getInt(12);
                    text = cursor.getString(13);
                    deleted = cursor.getInt(10) < 0;
                }
            } catch (Exception e) {
                // значения, прочитанные до ошибки, сохраняются
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            // found is set before the columns are read, so an exception mid-read still counts as
            // found, with defaults for the columns not reached.
            if (!found || deleted) {
                LogUtils.warn("OMRC", String.format("mark inc_id=%d !!! before close activity !!!: found=%s, deleted=%s", Integer.valueOf(this.markId), String.valueOf(found), String.valueOf(deleted)));
                Toast.makeText(this.activity, "Пометка удалена с другого устройства!", Toast.LENGTH_LONG).show();
                return false;
            }
            // The reload is offered only when both hold. With savedDate 5, a row value of 7 and
            // different text asks; a row value of 5, or 7 with the same text, does nothing.
            boolean newer = incId > this.savedDate;
            boolean textChanged = isTextChanged(text);
            if (newer && textChanged) {
                String dateChange = newer ? String.format("old=%d -> new=%d", Integer.valueOf(this.savedDate), Integer.valueOf(incId)) : "";
                String textChange = textChanged ? String.format("old=\"%s\" -> new=\"%s\"", StringUtils.orDefault(this.savedText, "(null)"), StringUtils.orDefault(text, "(null)")) : "";
                LogUtils.info("OMRC", String.format("mark inc_id=%d changed date=%s text=%s", Integer.valueOf(this.markId), dateChange, textChange));
                DialogInfo dialogInfo = new DialogInfo("Пометка", "Получена другая версия пометки. Актуализировать ее?\r\n Внимание - при актуализации текущие изменения могут быть утеряны!", DialogInfo.BUTTON_YES, DialogInfo.BUTTON_CANCEL);
                final int newDate = incId;
                final int newPeriod = period;
                final int newReminder = reminder;
                final String newTag = tag;
                final String newText = text;
                DialogActivity.showDialog(this.activity, dialogInfo, new DialogInfo.ConfirmCallback() {
                    @Override
                    public void onResult(DialogInfo dialog, int which) {
                        // Accepting discards local edits: search mode ends, the period, reminder
                        // and text are applied without database writes, and the baselines take the
                        // new values so buildDraft sees no change.
                        if (which != DialogInfo.BUTTON_YES) {
                            return;
                        }
                        setSearchMode(false, null);
                        setPeriod(newPeriod, false);
                        setReminder(newReminder, newTag, false);
                        setCurrentText(newText, false);
                        periodIndex = newPeriod;
                        reminderTime = newReminder;
                        reminderTag = newTag;
                        savedDate = newDate;
                        savedText = newText;
                    }
                }, false);
            }
        } else if (what == 65 || what == 67) {
            Cursor cursor = null;
            try {
                cursor = DatabaseHelper.query(ElementRepository.MarksTable.selectById("*", this.markId));
                if (cursor != null && cursor.moveToFirst()) {
                    // Column 11 is the period and 12 the reminder time. The tag comes from
                    // elementSer and elementNum, and nothing is written back.
                    setPeriod(cursor.getInt(11), false);
                    setReminder(cursor.getInt(12), MarksStore.getReminderTag(this.elementSer, this.elementNum), false);
                    setFavorite(getFavoriteState() >= 0);
                }
            } catch (Exception e4) {
                // ошибки чтения игнорируются
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            // Runs even when the row could not be read, so the labels follow the latest mark
            // count.
            refreshLabels();
        } else if (what == BitmapLoader.MSG_IMAGE_LOADED) {
            Object obj = message.obj;
            if (obj instanceof String) {
                String key = (String) obj;
                // Only keys loaded from stored text are refreshed; the return value tells the
                // caller whether any row changed.
                if (this.attachmentKeys.contains(key)) {
                    return updatePreviewImages(key) > 0;
                }
            }
        }
        return false;
    }

    /**
     * mapActivityResult gives 1 for the gallery, 2 for the camera and -1 for anything else.
     * Attachments are collected into a Uri-to-mime map, with the camera flag and 12 passed to
     * ObjectUtils. An error message is shown as a toast and nothing is added; otherwise each entry
     * becomes a Uri preview row.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        final int source = mapActivityResult(requestCode, resultCode);
        if (source <= 0) {
            return;
        }
        LinkedHashMap<Object, String> linkedHashMap = new LinkedHashMap<>();
        String error = ObjectUtils.getError(ObjectUtils.collectAttachments(this.activity, linkedHashMap, data, source == 2, 12));
        if (error.length() > 0) {
            Toast.makeText(this.activity, error, Toast.LENGTH_LONG).show();
            return;
        }
        for (final Map.Entry<Object, String> entry : linkedHashMap.entrySet()) {
            addUriPreview(entry.getKey(), entry.getValue());
        }
    }

    /**
     * notifyDone runs here only when saveChanges returns true; otherwise the dialog callbacks
     * report completion.
     */
    public void onBackPressed() {
        if (saveChanges()) {
            notifyDone();
        }
    }

    /**
     * While isBusy is true the key goes to submitSearch; otherwise it behaves like onBackPressed.
     */
    public void onBackKey() {
        if (isBusy()) {
            submitSearch(false);
        } else if (saveChanges()) {
            notifyDone();
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
    }

    /**
     * Updates the "N из M" counter and the up/down arrows for the part of the text currently
     * visible. Nothing happens outside search mode, and it cannot work before markTextEdit has a
     * layout.
     */
    private void updateSearchNavigation() {
        if (!this.searchMode) {
            return;
        }
        if (markTextEdit == null) {
            return;
        }
        if (searchPositions.size() == 0 || searchText == null || searchText.length() == 0) {
            searchCountLayout.setVisibility(View.GONE);
            return;
        }
        Layout layout = this.markTextEdit.getLayout();
        if (layout == null) {
            return;
        }
        Rect rect = new Rect();
        markTextEdit.getLocalVisibleRect(rect);
        // The visible rectangle is turned into lines, and a line only partly visible is dropped.
        // If rect.top is 100 and the top line starts at 90, the next line becomes the first.
        int topLine = layout.getLineForVertical(rect.top);
        int bottomLine = layout.getLineForVertical(rect.bottom);
        if (layout.getLineTop(topLine) < rect.top) {
            topLine++;
        }
        if (layout.getLineBottom(bottomLine) > rect.bottom) {
            bottomLine--;
        }
        if (topLine < 0 || bottomLine < 0) {
            return;
        }
        int iLineStart = layout.getLineStart(topLine);
        int iLineEnd = layout.getLineEnd(bottomLine);
        // The current match is kept if its offset lies within the visible lines; otherwise a new
        // one is chosen below.
        int iIndexOf = (matchIndex < 0 || matchIndex >= searchPositions.size() || searchPositions.get(matchIndex).intValue() < iLineStart || searchPositions.get(matchIndex).intValue() > iLineEnd)
                ? -1
                : matchIndex;
        if (iIndexOf < 0) {
            // ищем совпадение в видимой области, иначе ближайшее выше, иначе ближайшее ниже
            int before = -1;
            int after = -1;
            int visible = -1;
            // The loop stops at the first visible match. before ends as the last match above,
            // since offsets ascend, and after is the first match below. With offsets 10, 50, 90
            // and visible text from 60 to 80, nothing is visible, before is index 1 and after is
            // index 2, so index 1 wins.
            for (int i2 = 0; i2 < searchPositions.size(); i2++) {
                int iIntValue = searchPositions.get(i2).intValue();
                if (iIntValue >= iLineStart && iIntValue <= iLineEnd) {
                    visible = i2;
                    break;
                }
                if (iIntValue < iLineStart) {
                    before = i2;
                } else if (iIntValue > iLineEnd && after < 0) {
                    after = i2;
                }
            }
            if (visible >= 0) {
                iIndexOf = visible;
            } else if (before >= 0) {
                iIndexOf = before;
            } else {
                iIndexOf = after;
            }
        }
        this.matchIndex = iIndexOf;
        int size = this.searchPositions.size();
        // The label shows the 1-based position, or "?" when no match was chosen.
        String string = this.matchIndex >= 0 ? String.valueOf(this.matchIndex + 1) : "?";
        String string2 = String.valueOf(size);
        this.matchCountLabel.setText(String.format("%s из %s", string, string2));
        ViewUtils.applyFont(this.matchCountLabel);
        this.searchCountLayout.setVisibility(View.VISIBLE);
        // Next is allowed when a later match exists and previous when this is not the first: 3
        // matches at index 2 enable only previous. A single match enables only the arrow pointing
        // toward it when it is off-screen.
        boolean canGoNext = this.matchIndex >= 0 && size - this.matchIndex > 1;
        boolean canGoPrev = this.matchIndex > 0;
        if (!canGoNext && !canGoPrev && this.searchPositions.size() == 1) {
            int iIntValue2 = this.searchPositions.get(0).intValue();
            int direction = iIntValue2 > iLineEnd ? 1 : iIntValue2 < iLineStart ? -1 : 0;
            canGoNext = direction == 1;
            canGoPrev = direction == -1;
        }
        if (this.nextMatchIcon != null) {
            // The drawable is copied through its constant state and mutated before use as a
            // background. The tag next to it is what the click listeners check.
            Drawable drawableClone = ResourceUtils.getDrawable(this.activity,
                    canGoNext ? R.drawable.vmg_search_round_down : R.drawable.vmg_search_round_down_dark);
            if (drawableClone != null) {
                Drawable drawableU = drawableClone.getConstantState().newDrawable().mutate();
                BackgroundHelper.setBackground(this.nextMatchIcon, drawableU);
            }
            this.nextMatchIcon.setTag(String.valueOf(canGoNext));
        }
        if (this.prevMatchIcon != null) {
            Drawable drawableClone2 = ResourceUtils.getDrawable(this.activity,
                    canGoPrev ? R.drawable.vmg_search_round_up : R.drawable.vmg_search_round_up_dark);
            if (drawableClone2 != null) {
                Drawable drawableU2 = drawableClone2.getConstantState().newDrawable().mutate();
                BackgroundHelper.setBackground(this.prevMatchIcon, drawableU2);
            }
            this.prevMatchIcon.setTag(String.valueOf(canGoPrev));
        }
    }

    /**
     * Resets the touch guard. If the first-focus scroll has not happened yet, a scroll to the top
     * is posted.
     */
    public void onPause() {
        scrollGuard = 0;
        if (!scrolledTop && contentScroll != null) {
            contentScroll.post(new Runnable() {
                @Override
                public void run() {
                    if (MarkEditor.this.contentScroll != null) {
                        MarkEditor.this.contentScroll.scrollTo(0, 0);
                    }
                }
            });
        }
    }

    /**
     * Resets the guard and reapplies the text size. setReminder runs again without a database
     * write, so the alarm row reappears if the reminder time passed while paused.
     */
    public void onResume() {
        this.scrollGuard = 0;
        applyTextSize();
        setReminder(this.reminderTime, this.reminderTag, false);
    }

    /**
     * Stores every view and then runs setupViews, so it must come after the constructor and before
     * any other view-dependent call. The two header labels come separately through bindLabels.
     */
    public void bindViews(LinearLayout filterLayout, ImageView filterIcon, TextView filterLabel,
            ImageView filterArrow, LinearLayout reminderLayout, ImageView reminderIcon,
            TextView reminderLabel, ImageView reminderArrow, EditTextWithKeyPrelistener markTextEdit,
            ScrollView contentScroll, Button saveButton, Button deleteButton, Button cancelButton,
            LinearLayout alarmLayout, ImageView alarmIcon, TextView alarmCaption, TextView alarmProlongButton,
            TextView alarmCancelButton, ScrollView previewScroll, FlowLayout previewFlow,
            LinearLayout addImageLayout, Spinner reminderSpinner, Spinner periodSpinner,
            RelativeLayout textLayout, EditText searchEdit, LinearLayout searchBar,
            ImageView searchButton, LinearLayout searchCountLayout,
            ImageView prevMatchIcon, ImageView nextMatchIcon,
            TextView matchCountLabel, LinearLayout searchCloseLayout,
            ImageView searchCloseButton, LinearLayout searchNextLayout,
            ImageView attachButton, ImageView globalSearchButton,
            TextView addImageButton, LinearLayout buttonsLayout,
            LinearLayout favoriteLayout, ImageView favoriteStar,
            LinearLayout linkLayout, TextView linkLabel) {
        this.filterLayout = filterLayout;
        this.filterIcon = filterIcon;
        this.filterLabel = filterLabel;
        this.filterArrow = filterArrow;
        this.reminderLayout = reminderLayout;
        this.reminderIcon = reminderIcon;
        this.reminderLabel = reminderLabel;
        this.reminderArrow = reminderArrow;
        this.markTextEdit = markTextEdit;
        this.contentScroll = contentScroll;
        this.saveButton = saveButton;
        this.deleteButton = deleteButton;
        this.cancelButton = cancelButton;
        this.alarmLayout = alarmLayout;
        this.alarmIcon = alarmIcon;
        this.alarmCaption = alarmCaption;
        this.alarmProlongButton = alarmProlongButton;
        this.alarmCancelButton = alarmCancelButton;
        this.previewScroll = previewScroll;
        this.previewFlow = previewFlow;
        this.addImageLayout = addImageLayout;
        this.reminderSpinner = reminderSpinner;
        this.periodSpinner = periodSpinner;
        this.textLayout = textLayout;
        this.searchEdit = searchEdit;
        this.searchBar = searchBar;
        this.searchButton = searchButton;
        this.searchCountLayout = searchCountLayout;
        this.prevMatchIcon = prevMatchIcon;
        this.nextMatchIcon = nextMatchIcon;
        this.matchCountLabel = matchCountLabel;
        this.searchCloseLayout = searchCloseLayout;
        this.searchCloseButton = searchCloseButton;
        this.searchNextLayout = searchNextLayout;
        this.attachButton = attachButton;
        this.globalSearchButton = globalSearchButton;
        this.addImageButton = addImageButton;
        this.buttonsLayout = buttonsLayout;
        this.favoriteLayout = favoriteLayout;
        this.favoriteStar = favoriteStar;
        this.linkLayout = linkLayout;
        this.linkLabel = linkLabel;
        setupViews();
    }

    public void bindLabels(TextView markLabel, TextView markTextLabel) {
        this.markLabel = markLabel;
        this.markTextLabel = markTextLabel;
    }

    public void onMemoryWarning(int i) {
    }

    public void onTrimMemory(int level) {
    }

    /**
     * Only request code 19, the one used by the gallery menu items, is handled. The permission is
     * checked again because grantResults is not read: a grant opens the gallery and a denial shows
     * a toast.
     */
    public void onPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        LogUtils.info("MEAct", "onRequestPermissionsResult");
        if (requestCode == 19) {
            LogUtils.info("OUMF", "onRequestPermissionsResult code is ok");
            if (Logger.isSdkAtLeast(16)) {
                if (ContextCompat.checkSelfPermission(this.activity, "android.permission.READ_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
                    openGallery();
                } else {
                    LogUtils.debug("OUMF", "onRequestPermissionsResult ! permission denied !");
                    Toast.makeText(this.activity, "Нет прав для чтения с карты", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * The scroll to top happens once, on the first focus gain. It is posted through postWhenReady
     * and then markTextEdit.post so that it runs after layout, when scrollTo has an effect.
     */
    public void onWindowFocus(boolean hasFocus) {
        if (hasFocus && !scrolledTop) {
            BaseActivity.runWhenReady(activity, new Runnable() {
                @Override
                public void run() {
                    if (markTextEdit != null && contentScroll != null) {
                        markTextEdit.post(new Runnable() {
                            @Override
                            public void run() {
                                if (contentScroll != null) {
                                    contentScroll.scrollTo(0, 0);
                                    scrolledTop = true;
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Same gating as isMenuEnabled. 10022 opens the message folder, 10023 the element's mark list
     * and 10024 the attach menu. 10025 asks before deleting, then closes. Returns true when the
     * action was taken or the dialog shown.
     */
    public boolean onMenuAction(int menuAction) {
        if (this.markId < 0) {
            return false;
        }
        switch (menuAction) {
            case 10022:
                if (this.messageId > 0) {
                    ElementMarksController.openFolder(this.activity, this.element, this.messageId);
                    return true;
                }
                break;
            case 10023:
                if (this.element != null) {
                    BaseActivity.openElementMarks(this.activity, this.element, false);
                    return true;
                }
                break;
            case 10024:
                View view = this.attachButton;
                if (view != null) {
                    view.performClick();
                    return true;
                }
                break;
            case 10025:
                DialogActivity.showDialog(this.activity, new DialogInfo("Пометка", "Удалить пометку?", DialogInfo.BUTTON_YES, DialogInfo.BUTTON_CANCEL), new DialogInfo.ConfirmCallback() {
                    @Override
                    public void onResult(DialogInfo dialog, int which) {
                        if (which == DialogInfo.BUTTON_YES) {
                            MarksStore.deleteMark(element, markId);
                            notifyClose();
                        }
                    }
                }, false);
                return true;
        }
        return false;
    }

    public boolean isBusy() {
        return busy;
    }

    /**
     * Clears the previous query, highlights and counter first, then shows or hides the search bar.
     * The follow-up runs 100 ms later and reads searchMode at that moment, so a quick toggle uses
     * the latest mode. Entering with a query puts the cursor at its end and runs the search;
     * entering without one focuses the field and shows the keyboard.
     */
    public void setSearchMode(boolean search, final String query) {
        this.searchMode = search;
        EditTextWithKeyPrelistener editTextWithKeyPrelistener = this.markTextEdit;
        if (editTextWithKeyPrelistener != null) {
            editTextWithKeyPrelistener.setShowSelection(false);
            editTextWithKeyPrelistener.setSearchStr(null);
        }
        this.searchText = "";
        this.searchPositions.clear();
        updateSearchNavigation();
        LinearLayout linearLayout = this.searchCountLayout;
        if (linearLayout != null) {
            linearLayout.setVisibility(View.GONE);
        }
        if (this.searchBar != null) {
            if (this.searchMode && this.searchEdit != null) {
                if (query == null || query.length() == 0) {
                    this.searchEdit.setText("");
                } else {
                    this.searchEdit.setText(query);
                }
            }
            this.searchBar.setVisibility(this.searchMode ? View.VISIBLE : View.GONE);
            this.searchBar.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (searchEdit != null) {
                        if (searchMode) {
                            if (query != null && query.length() != 0) {
                                searchEdit.setSelection(query.length());
                                runSearch();
                            } else {
                                searchEdit.requestFocus();
                                BaseActivity.showKeyboard(activity, searchEdit);
                            }
                        } else {
                            BaseActivity.hideKeyboard(activity, searchEdit);
                        }
                    }
                }
            }, 100L);
        }
    }

    public void submitSearch(boolean searchNext) {
    }

    /**
     * The preview scroll takes the flow's maximum available height, or 0 when the flow is gone. A
     * non-positive height becomes WRAP_CONTENT. New layout params are set each time.
     */
    public void updateFlowHeight() {
        if (this.previewFlow == null || this.previewScroll == null) {
            return;
        }
        int iMaxAvailableHeight = this.previewFlow.getMaxAvailableHeight();
        if (this.previewFlow.getVisibility() == View.GONE) {
            iMaxAvailableHeight = 0;
        }

        this.previewScroll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, iMaxAvailableHeight <= 0 ? LinearLayout.LayoutParams.WRAP_CONTENT : iMaxAvailableHeight));
    }

    /**
     * Reads the mark_bg nine-patch padding only while a cached value is still -1, taking absolute
     * values. contentScroll gets the left and right padding from it, with 1.25 dp on top and 2.5
     * dp at the bottom.
     */
    private void applyPadding() {
        if (activity == null) {
            return;
        }
        if (padTop < 0 || padLeft < 0 || padRight < 0 || padBottom < 0) {
            NinePatchDrawable background = (NinePatchDrawable) ResourceUtils.getDrawable(activity, R.drawable.mark_bg);

            Rect rect = new Rect();
            if (background.getPadding(rect)) {
                padTop = Math.abs(rect.top);
                padLeft = Math.abs(rect.left);
                padRight = Math.abs(rect.right);
                padBottom = Math.abs(rect.bottom);
            }
            if (contentScroll != null) {
                contentScroll.setPadding(padLeft, ViewUtils.dpToPx(1.25f, activity), padRight, ViewUtils.dpToPx(2.5f, activity));
            }
        }
    }

    /**
     * The row is visible only for a link whose isValid holds, and only then is the label set to
     * "Перейти к источнику".
     */
    private void updateSourceLink() {
        MarksStore.MarkQuery link = MarksStore.findLink(new Logger.ElementKey(this.elementSer, this.elementNum));

        boolean isLinked = false;
        if (link != null) {
            isLinked = link.isValid();
        }
        if (isLinked) {
            if (this.linkLabel != null) {
                this.linkLabel.setText("Перейти к источнику");
            }
        }
        if (this.linkLayout != null) {
            this.linkLayout.setVisibility(isLinked ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * -1 means no favorite link record exists. 0 means a record exists but the link is missing,
     * has another source type, or its message is not a favorite. 1 means the source message is
     * currently a favorite. Callers test >= 0, so 0 and 1 both count as favorite.
     */
    private int getFavoriteState() {
        if (!MarksStore.hasFavoriteLink(this.elementSer, this.elementNum, this.elementType, this.userNum)) {
            return -1;
        }
        MarksStore.MarkQuery link = MarksStore.findLink(new Logger.ElementKey(this.elementSer, this.elementNum));
        if (link == null) {
            return 0;
        }

        switch (link.sourceType) {
            case "feed_msgs":
                return FeedMessages.isFavorite(this.elementType, this.userNum, link.messageKey.first, link.messageKey.second) ? 1 : 0;
            case "msgs_with_user":
                return UserMessages.isFavorite(123, link.messageKey.first, link.messageKey.second) ? 1 : 0;
            default:
                return 0;
        }
    }

    /**
     * The camera result comes back under CameraUtils.CAMERA_REQUEST, and the gallery result under
     * request code 114; mapActivityResult maps both.
     */
    private void openCamera() {
        CameraUtils.takePhoto(activity, "MEAct", "Пометка");
    }

    private void openGallery() {
        CameraUtils.pickImage(activity, 114, "MEAct");
    }

    /**
     * Builds the attachment block from preview rows in order. String tags pass through unchanged.
     * A Uri with encodeImages is compressed and hashed into a local URL named after this mark.
     * Without encodeImages, the Uri string is used. A Uri with no recorded mime type is left out
     * when encodeImages is set.
     */
    public String collectAttachments(boolean encodeImages) {
        if (previewFlow == null || previewFlow.getChildCount() == 0) {
            return "";
        }
        int previewViewCount = previewFlow.getChildCount();
        ContentResolver contentResolver = null;
        UrlCollector urlCollector = UrlCollector.create();

        // Counts only images encoded in this call and numbers their local URLs; String keys and
        // skipped Uris do not advance it.
        int includeNum = 0;
        for (int index = 0; index < previewViewCount; index++) {
            View previewView = previewFlow.getChildAt(index);
            if (previewView != null) {
                Object previewTag = previewView.getTag();
                if (previewTag != null) {
                    if (previewTag instanceof String) {
                        String url2 = (String) previewTag;
                        urlCollector.add(url2, url2);
                    } else if (previewTag instanceof Uri) {
                        if (encodeImages) {
                            String mimeType = imageUris.get(previewTag);
                            if (mimeType != null) {
                                if (contentResolver == null) {
                                    contentResolver = activity.getContentResolver();
                                }
                                Uri previewUri = (Uri) previewTag;
                                String content = "";
                                InputStream stream = null;
                                try {
                                    stream = contentResolver.openInputStream(previewUri);

                                    // The extension comes from the mime type: "image/png" gives
                                    // "png" and PNG compression, "image/jpeg" gives JPEG, and an
                                    // empty remainder becomes "jpg".
                                    String ext = mimeType.replace("image/", "");
                                    if (ext.length() == 0) {
                                        ext = "jpg";
                                    }

                                    Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
                                    if (ext.toLowerCase().contains("png")) {
                                        compressFormat = Bitmap.CompressFormat.PNG;
                                    }
                                    content = mimeType;

                                    InputStream scaled = DisplayUtils.scaleToStream(stream, 1600, compressFormat);
                                    ContentDigest digest = new ContentDigest();
                                    try {
                                        digest.load(scaled);
                                        digest.setMode(0);
                                        // The local URL combines "MARKS", the element ids, markId,
                                        // the running index, the mime type and the digest of the
                                        // scaled stream. A failure here only logs and leaves the
                                        // image out.
                                        String url3 = ImageCache.buildLocalUrl("MARKS", elementType, userNum, markId, includeNum, mimeType, digest.getResult());
                                        includeNum++;
                                        urlCollector.add(url3, url3);
                                    } catch (Exception e) {
                                        LogUtils.logException(e);
                                        LogUtils.warn("MEA", String.format("getattachments except getting localUrl currUri=%s ext=%s content=%s",
                                                previewUri.getPath(), ext, StringUtils.orDefault(mimeType, "(null)")));
                                    } finally {
                                        if (scaled != null) {
                                            try {
                                                scaled.close();
                                            } catch (Exception closeScaledError) {
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    LogUtils.logException(e);
                                    LogUtils.warn("MEA", String.format("getattachments except processing image obj=%s content=%s",
                                            previewTag.toString(), StringUtils.orDefault(content, "(null)")));
                                } finally {
                                    if (stream != null) {
                                        try {
                                            stream.close();
                                        } catch (Exception closeStreamError) {
                                        }
                                    }
                                }
                            }
                        } else {
                            String url4 = ((Uri) previewTag).toString();
                            urlCollector.add(url4, url4);
                        }
                    }
                }
            }
        }
        if (urlCollector.hasItems()) {
            return urlCollector.build();
        }
        return "";
    }

    /**
     * Uses the cached bitmap for key or the loading placeholder, then scales it so its longer side
     * fits the preview size. A 300×100 bitmap with a limit of 200 becomes 200×66; a 100×300 one
     * becomes 66×200. An empty or null key returns null.
     */
    public Drawable createPreview(String key) {
        BitmapDrawable drawable = null;
        if (key != null && key.length() != 0) {
            int i = Math.max(ResourceUtils.getPreviewSize().width, ResourceUtils.getPreviewSize().height);

            Bitmap bitmap = ImageCache.getBitmap(null, key);
            if (bitmap == null) {
                bitmap = ResourceUtils.toBitmap(ResourceUtils.getDrawable("@drawable;vmg_empty;vmg_ic_img_loading"), "vmg_ic_img_loading", true);
            }
            int height = bitmap.getHeight();
            int width = bitmap.getWidth();
            if (Math.max(height, width) > i) {
                int i2;
                if (width > height) {
                    i2 = (height * i) / width;
                } else {
                    i2 = i;
                    i = (width * i) / height;
                }

                bitmap = Bitmap.createScaledBitmap(bitmap, i, i2, true);
            }
            if (bitmap != null) {
                drawable = new BitmapDrawable(activity.getResources(), bitmap);
            }
        }
        return drawable;
    }

    /**
     * Matching is case-insensitive because both sides are lower-cased. Each search resumes after
     * the previous match, so matches never overlap: "AB" in "Ab ab" gives 0 and 3, and "aa" in
     * "aaaa" gives 0 and 2.
     */
    public ArrayList<Integer> findMatches(String query, Editable text) {
        ArrayList<Integer> list = new ArrayList<>();
        if (query == null || query.length() == 0 || text == null) {
            return list;
        }
        String lowerCaseQuery = query.toLowerCase();
        String lowerCaseText = null;
        try {
            lowerCaseText = text.toString().toLowerCase();
        } catch (Exception e) {
        }
        if (lowerCaseText == null) {
            return list;
        }

        int length = lowerCaseQuery.length();
        int position = lowerCaseText.indexOf(lowerCaseQuery);
        while (position >= 0) {
            list.add(Integer.valueOf(position));
            position = lowerCaseText.indexOf(lowerCaseQuery, position + length);
        }
        return list;
    }

    /**
     * Anything but RESULT_OK gives -1; otherwise 1 for the gallery code 114, 2 for the camera
     * code, and -1 for others.
     */
    public int mapActivityResult(int requestCode, int resultCode) {
        if (resultCode != Activity.RESULT_OK) {
            return -1;
        } else if (requestCode == 114) {
            return 1;
        } else {
            if (requestCode != CameraUtils.CAMERA_REQUEST) {
                return -1;
            }
            return 2;
        }
    }

    /**
     * Save with an empty draft shows a toast and stays open. A changed draft adds or updates the
     * mark, and an unchanged one writes nothing; both then close. Only an existing mark also
     * rewrites its tag and favorite link. Delete asks first, and alarm cancel clears the reminder
     * in the database. Prolong first checks the exact-alarm permission, opening the system
     * settings screen without it. The filter and reminder views open their pickers.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.activityMarkEditBtnSave:
                    MarkChangeSet markChangeSet = buildDraft();
                    int i = markChangeSet.state;
                    if (i == -1) {
                        Toast.makeText(this.activity, "Надо задать текст, цвет или дату напоминания", Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (i != 0) {
                        if (i != 1) {
                            return;
                        }
                        if (this.markId < 0) {
                            ElementCodec.Folder messageRef = null;
                            if (this.messageId > 0) {
                                messageRef = MarksStore.getFolders().findById(this.messageId);
                            }
                            this.markId = MarksStore.addMark(this.element, getCurrentText(true), markChangeSet.period, markChangeSet.reminderTime, messageRef, "", false, null, null, null);
                        } else {
                            MarksStore.updateMark(this.element, this.markId, getCurrentText(true), markChangeSet.period, markChangeSet.reminderTime);
                            MarksStore.setReminderTag(this.element, this.elementSer, this.elementNum, markChangeSet.reminderTag);
                            MarksStore.setFavoriteLink(this.element, this.elementSer, this.elementNum, this.favorite, null, null, null, null, null);
                        }
                        notifyModified();
                    }
                    break;
                case R.id.activityMarkEditBtnCancel:
                    break;
                case R.id.activityMarkEditBtnDelete:
                    DialogActivity.showDialog(this.activity, new DialogInfo("Пометка", "Удалить пометку?", DialogInfo.BUTTON_YES, DialogInfo.BUTTON_CANCEL), new DialogInfo.ConfirmCallback() {
                        @Override
                        public void onResult(DialogInfo dialog, int which) {
                            if (which == DialogInfo.BUTTON_YES) {
                                MarksStore.deleteMark(element, markId);
                                notifyClose();
                            }
                        }
                    }, false);
                    return;
                case R.id.activityMarkEditMarkAlarmCancelBtn:
                    setReminder(-1, null, true);
                    return;
                case R.id.activityMarkEditMarkAlarmProlongBtn:
                    if (!ReminderDialogHelper.hasExactAlarmPermission(this.activity)) {
                        BaseActivity.startActivitySafely(this.activity, new Intent("android.settings.REQUEST_SCHEDULE_EXACT_ALARM", Uri.parse("package:" + this.activity.getPackageName())), "activityMarkEditMarkAlarmProlongBtn");
                        return;
                    } else {
                        showReminderMenu();
                        return;
                    }
                case R.id.activityMarkEditMarkFlagColor:
                case R.id.activityMarkEditMarkFlagDropdownImg:
                case R.id.activityMarkEditMarkFlagLayout:
                case R.id.activityMarkEditMarkFlagText:
                    showFilterPopup(true);
                    return;
                case R.id.activityMarkEditMarkReminder:
                case R.id.activityMarkEditMarkReminderDropdownImg:
                case R.id.activityMarkEditMarkReminderLayout:
                case R.id.activityMarkEditMarkReminderText:
                    String reminderTag = getReminderTag();
                    int reminderTime = StringUtils.parseInt(reminderTag, 0);
                    if (reminderTime <= 0) {
                        reminderTime = 0;
                    } else {
                        reminderTag = null;
                    }
                    ReminderDialogHelper.showReminderDialogDefault(this.activity, reminderTime, reminderTag, true, new ReminderDialogHelper.ReminderCallback() {
                        @Override
                        public void onReminderResult(int type, int timestamp, String tag) {
                            if (type == 0) {
                                setReminder(timestamp, tag, true);
                            } else if (type == 1) {
                                setReminder(-1, null, true);
                            }
                        }
                    });
                    return;
                default:
                    return;
            }
            // Reached only by the cases that break: Save with a draft state of 0 or 1, and Cancel.
            notifyClose();
        }
    }


}
