/*
 * Shows one contact's attention-on mark, its reminder and a history list of changes to both. The
 * contact id comes from an element key stored in a bundle. onCreateView inflates and caches the
 * layout once, and initViews binds the widgets, parses the id, builds both controllers and fills
 * the views. Afterwards, onResume and message 66 in handleMessage re-read the ElementStorage
 * entries and the database history. Tapping either caption opens a separate editing activity for
 * that item.
 */
package app.forums;

import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.adapter.JsonUtils;
import app.adapter.ReminderHistoryAdapter;

import app.ui.AnimatorManager;
import app.ui.AttentionOnController;
import app.ui.BundleUtils;
import app.ui.ResourceUtils;
import app.ui.ListStyler;
import app.ui.ReminderController;
import app.ui.BackgroundHelper;
import app.ui.ViewUtils;

import app.model.Contact;
import model.ElementCodec;
import app.elements.ElementFactory;

import app.db.DatabaseHelper;
import app.db.ElementRepository;

import app.core.ElementTypes;
import logging.Logger;

import app.storage.ElementStorage;

import app.util.StringUtils;

import java.util.ArrayList;
import java.util.List;

import ru.talvovan.app_288000054410.BaseActivity;
import ru.talvovan.app_288000054410.OneAttOnActivity;
import ru.talvovan.app_288000054410.OneReminderActivity;
import ru.talvovan.app_288000054410.R;

/**
 * Keeps per-instance state tied to the cached view, so the widget fields stay valid across view
 * re-creation until a new layout is inflated.
 */
public class OtherUserReminderFragment extends MarksBaseFragment implements View.OnClickListener {

    /**
     * Stays -1 unless the bundle holds a key whose first part is 2. The same value keys both
     * storage lookups and the history query.
     */
    private int objectId = -1;
    private Contact currentObject = null;

    /**
     * Guards initViews so one cached view is bound only once; onCreateView clears it whenever it
     * inflates a fresh layout.
     */
    private boolean	initialized = false;
    /**
     * This list is owned by the adapter, so loadHistory clears and refills it in place rather than
     * replacing it.
     */
    private List<JsonUtils> historyItems;
    private ReminderHistoryAdapter historyAdapter;

    private LinearLayout marksLayout;
    private LinearLayout attentionOnCaptionLayout;
    private LinearLayout reminderCaptionLayout;

    private LinearLayout historyLayout;
    private ListView historyListView;

    private ImageView attentionOnDropdown;
    private ImageView reminderDropdown;
    private ImageView cancelBtn;

    /**
     * Two key/value stores, one for element type (3, 37) and one for (3, 36), both keyed by the
     * contact id as a string.
     */
    private ElementStorage.Entry attentionOnStorage;
    private ElementStorage.Entry reminderStorage;

    private ImageView attentionOnImg;
    private TextView attentionOnText;
    private ImageView reminderImg;
    private TextView reminderTimeText;
    private TextView realReminderText;
    private TextView defaultReminderText;

    private LinearLayout realReminderLayout;

    /**
     * Created lazily and reused; setAttentionOnState and setReminderState call into them without
     * null checks, so they must exist before the first view update.
     */
    private AttentionOnController attentionOnController;
    private ReminderController reminderController;

    /**
     * Binds no views, so the controller is used here only for its state and click actions, not for
     * its own widgets.
     */
    private void createAttentionOnController() {
        if (this.attentionOnController == null) {
            this.attentionOnController = new AttentionOnController(this.getMainActivity());
            this.attentionOnController.bindViews(null, null, null, null, null, null, null);
        }
    }

    private void createReminderController() {
        if (this.reminderController == null) {
            this.reminderController = new ReminderController(this.getMainActivity());
            this.reminderController.bindViews(null, null, null, null, null, null, null, null);
            // Loads reminder data for the current objectId, which is why initViews calls this only
            // after the id has been parsed.
            this.reminderController.load(this.objectId, 2);
        }
    }

    /**
     * Returns early with nothing bound when the view is null or the fragment was already
     * initialised. The work is split into data stores, widget lookup, id resolution, initial
     * drawables, controllers, and the first data load.
     */
    public void initViews(View view, Bundle savedInstanceState) {
        if (initialized) return;
        if (view == null) return;

        // данные
        this.historyItems = new ArrayList();
        // The attention-on store and the reminder store use subtypes 37 and 36, the same values
        // handleMessage and loadHistory branch on.
        this.attentionOnStorage = ElementStorage.forType(ElementTypes.typeId(3, 37));
        this.reminderStorage = ElementStorage.forType(ElementTypes.typeId(3, 36));

        // виджеты
        this.marksLayout = view.findViewById(R.id.otherUserMarksLayout);
        this.attentionOnCaptionLayout = view.findViewById(R.id.otherUserAttentionOnLayoutCaption);
        this.reminderCaptionLayout = view.findViewById(R.id.otherUserReminderLayoutCaption);
        this.attentionOnDropdown = view.findViewById(R.id.otherUserRemindersAttentionOnDropdown);
        this.reminderDropdown = view.findViewById(R.id.otherUserRemindersReminderDropdown);
        this.cancelBtn = view.findViewById(R.id.otherUserRemindersCancelBtn);

        this.attentionOnImg = view.findViewById(R.id.otherUserRemindersAttentionOnImg);
        this.attentionOnText = view.findViewById(R.id.otherUserRemindersAttentionOnText);
        ViewUtils.applyFont(this.attentionOnText);
        this.reminderImg = view.findViewById(R.id.otherUserRemindersReminderImg);
        this.reminderTimeText = view.findViewById(R.id.otherUserRemindersReminderTimeText);
        ViewUtils.applyFont(this.reminderTimeText);
        this.realReminderText = view.findViewById(R.id.otherUserReminderLayoutRealReminderText);

        ViewUtils.applyFont(this.realReminderText);
        this.defaultReminderText = view.findViewById(R.id.otherUserReminderLayoutCaptionDefText);
        ViewUtils.applyFont(this.defaultReminderText);
        this.realReminderLayout = view.findViewById(R.id.otherUserReminderLayoutCaptionRealReminderLayout);

        this.attentionOnCaptionLayout.setOnClickListener(this);
        this.reminderCaptionLayout.setOnClickListener(this);

        this.historyLayout = view.findViewById(R.id.otherUserRemindersHistoryLayout);
        this.historyListView = view.findViewById(R.id.otherUserRemindersHistoryListView);
        // Disabled transcript mode keeps the history list from auto-scrolling to the bottom when
        // loadHistory adds items.
        this.historyListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
        this.historyAdapter = new ReminderHistoryAdapter(this.getMainActivity(),this.historyItems);
        this.historyListView.setAdapter(this.historyAdapter);
        this.historyListView.setDivider(null);

        // здесь начальные настройки
        ListStyler.apply(this.historyListView, this.getMainActivity(), true);

        // The id is reset before parsing, so a missing bundle or a key of another kind leaves -1
        // rather than a stale id.
        this.objectId = -1;
        this.currentObject = null;
        Bundle bundle = resolveBundle(savedInstanceState);
        if (bundle != null) {
            String v = BundleUtils.getString(bundle, "bundle_param_element", "");
            Logger.ElementKey key = ElementCodec.parseKey(v);
            // Only keys whose first part is 2 are accepted, matching the 2 that saveState encodes
            // and that ElementFactory.create is called with below.
            if (key.first == 2) {
                this.objectId = key.second;
            }
        }
        // Created even when objectId is still -1, so currentObject is not null here just because
        // no valid id was found.
        this.currentObject = (Contact) ElementFactory.create(this.objectId, 2);

        // здесь изначальное задание данных в виджеты
        this.reminderImg.setImageDrawable(ResourceUtils.getDrawable("@drawable;vmg_alarm"));
        // contactGroupIcon(false) gives "@drawable;vmg_contact_group_down", the collapsed-arrow
        // variant, for both dropdowns.
        this.attentionOnDropdown.setImageDrawable(ResourceUtils.getDrawable(this.contactGroupIcon(false)));
        this.reminderDropdown.setImageDrawable(ResourceUtils.getDrawable(this.contactGroupIcon(false)));

        // Both controllers must exist before the two update calls, since setAttentionOnState and
        // setReminderState use them directly.
        this.createAttentionOnController();
        this.createReminderController();

        this.updateAttentionOnView();
        this.updateReminderView();

        // The history is loaded last, after all widgets and historyLayout are bound, because
        // loadHistory toggles historyLayout.
        this.loadHistory();

        this.initialized = true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        // The same refresh as at the end of initViews, so edits made in the opened activities show
        // up when the user returns.
        super.onResume();

        this.updateAttentionOnView();
        this.updateReminderView();

        this.loadHistory();

        this.notifyStringCallback(this.getScreenName());
    }

    @Override
    public void onStart() {
        super.onStart();
        this.notifyStringCallback(this.getScreenName());
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void saveState(Bundle outState) {
        // A null outState is skipped, and any failure while encoding is swallowed so state saving
        // cannot throw.
        if (outState == null) return;
        try {
            // Writes under the same "bundle_param_element" key that initViews reads, so a restored
            // fragment finds the same contact.
            BundleUtils.putString(outState, "bundle_param_element", ElementCodec.encode(2, this.objectId));
        } catch (Exception e) {
        }
    }

    @Override
    public String getDescription() {
        return String.format("OtherUserMessagesFragment>%s", ElementCodec.encode(2, this.objectId));
    }

    // обработчик сообщений
    @Override
    public boolean handleMessage(Message msg) {
        // msg.arg1 selects which part changed: 37 refreshes the mark, 36 the reminder, and both
        // reload the history.
        if (msg.what == 66) { // изменили пометку или напоминание
            int subType = msg.arg1;

            if (subType == 37) { // пометка
                this.loadHistory();
                this.updateAttentionOnView();
            } else if (subType == 36) { // напоминание
                this.loadHistory();
                this.updateReminderView();
            }
        }
        // Always returns false, whatever message arrives.
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The start and end entries are logged with the same timestamp.
        long s = Logger.timing("OURAF.onActivityCreated>", 0L);

        long f = s;
        Logger.timing("OURAF.onActivityCreated<", f);
    }

    @Override
    public void onClick(View v) {
        // The two caption ids open editing activities, and the four button ids route to controller
        // actions; any other id does nothing.
        switch(v.getId()) {
            case R.id.otherUserAttentionOnLayoutCaption:
                this.openAttentionOnActivity();
                break;
            case R.id.otherUserReminderLayoutCaption:
                this.openReminderActivity();
                break;
            case R.id.attentionOnBtnSet:
                this.attentionOnController.setMark();
                break;
            case R.id.attentionOnBtnRemove:
                this.attentionOnController.removeMark();
                break;
            case R.id.oneReminderBtnSave:
                this.reminderController.save();
                break;
            case R.id.oneReminderBtnDelete:
                this.reminderController.delete();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // представление создаётся один раз и затем берётся из кеша
        if (this.getCachedView() == null) {
            // Inflated with attachToRoot false, because the framework attaches the returned view
            // itself.
            View itemView = inflater.inflate(R.layout.other_user_reminder_fragment_layout, container, false);

            // Reset before initViews so the new layout is bound even if an earlier view had
            // already been initialised.
            this.initialized = false;
            setCachedView(itemView);

            this.initViews(itemView, savedInstanceState);
        } else {
            // On later calls the cached view is returned unchanged after being invalidated, and no
            // widgets are re-bound.
            this.invalidateView();
        }
        return this.getCachedView();
    }


    /**
     * The stored value has the form level;escaped text. For example, "2;Call back" yields level 2
     * and text "Call back". 0 is the fallback passed to parseInt.
     */
    private void updateAttentionOnView() {
        String attentionOnFlag=this.attentionOnStorage.get(String.valueOf(this.objectId),"");
        StringUtils.LineReader lin=new StringUtils.LineReader(attentionOnFlag);
        String attentionOnLevel=lin.readUntil(';');
        String attentionOnText=StringUtils.unescape(lin.rest());
        this.setAttentionOnState(StringUtils.parseInt(attentionOnLevel, 0), attentionOnText);
        if (this.attentionOnCaptionLayout != null) {
            this.attentionOnCaptionLayout.invalidate();
            this.attentionOnCaptionLayout.forceLayout();
            // The caption background is re-applied on every update, using the msg_bg_in nine-patch
            // loaded through the application context.
            NinePatchDrawable npd= (NinePatchDrawable) ResourceUtils.getDrawable(ru.talvovan.app_288000054410.ApplicationCustom.getAppContext(), R.drawable.msg_bg_in);
            BackgroundHelper.setBackground(this.attentionOnCaptionLayout,npd);
        }
    }

    private void updateReminderView() {
        String reminderText="";
        // The time and the text are stored under different keys. For contact 12, the time is under
        // "12" and the text under "xmsg12".
        String reminderValue=this.reminderStorage.get(String.valueOf(this.objectId),"");
        reminderText=StringUtils.unescape(this.reminderStorage.get("xmsg" + this.objectId, ""));
        boolean boInActive = false;
        if (this.currentObject != null) {
            // An unread count above 0 for kind 3 marks the alarm as active; if currentObject is
            // null, it is treated as inactive.
            boInActive = this.currentObject.getUnreadCount(3) > 0;
            if (boInActive) {
                // The animation starts only when AnimatorManager.updateTarget returns a
                // non-negative value for animator 111.
                if (AnimatorManager.updateTarget(111, this.reminderImg, true, "userReminderAlarm", this) >= 0) {
                    BaseActivity.startAlarmAnimation(this.reminderImg);
                }
            }
        }
        if (!boInActive) {
            // Without an active alarm the icon is put back to zero rotation with its pivot at the
            // top-left corner.
            if (AnimatorManager.updateTarget(111, this.reminderImg, false, "userReminderAlarm", this) == 0) {
                this.reminderImg.setPivotX(0);
                this.reminderImg.setPivotY(0);
                this.reminderImg.setRotation(0);
            }
        }
        // Falls back to 0 when the value cannot be parsed, which setReminderState treats as no
        // reminder.
        long reminderTime= StringUtils.parseLong(reminderValue,0);
        this.setReminderState(Logger.toTimestamp(reminderTime),reminderText);

        if (this.reminderCaptionLayout != null) {
            this.reminderCaptionLayout.invalidate();
            this.reminderCaptionLayout.forceLayout();
            NinePatchDrawable npd= (NinePatchDrawable) ResourceUtils.getDrawable(ru.talvovan.app_288000054410.ApplicationCustom.getAppContext(), R.drawable.msg_bg_in);
            BackgroundHelper.setBackground(this.reminderCaptionLayout,npd);
        }
    }

    /**
     * The controller receives level 0 and empty text when there is no mark, so its state is
     * overwritten each time rather than left over.
     */
    private void setAttentionOnState(int attentionOnFlag, String attentionOnText) {
        AttentionOnController aoc=this.attentionOnController;
        int profId=this.objectId;
        // Any positive level counts as a mark. The icon is chosen by AttentionOnController.iconFor
        // from the level and drawn at 0.75 scale.
        if (attentionOnFlag > 0) {
            aoc.setState(37, profId, attentionOnFlag, attentionOnText, false);
            showView( attentionOnImg );
            this.attentionOnController.showIcon(attentionOnImg,AttentionOnController.iconFor(attentionOnFlag),0.75f);
            this.attentionOnText.setText(attentionOnText);
        } else {
            aoc.setState(37, profId, 0, "", false);
            this.attentionOnText.setText("Создать пометку");
            attentionOnImg.setVisibility(View.GONE);
        }
    }

    /**
     * The controller is updated first, then the widgets. A timestamp above 0 shows the formatted
     * time and text; 0 or below shows only the default caption.
     */
    private void setReminderState(long reminderTimestamp, String reminderText) {
        this.reminderController.setReminder(reminderTimestamp,reminderText);
        if (reminderTimestamp > 0) {
            defaultReminderText.setVisibility(View.GONE);
            showView( realReminderLayout );
            showView( reminderImg );
            reminderTimeText.setText(StringUtils.formatDateTime(reminderTimestamp));
            showView( realReminderText );
            realReminderText.setText(reminderText);
        } else {
            reminderImg.setVisibility(View.GONE);
            realReminderText.setVisibility(View.GONE);
            realReminderLayout.setVisibility(View.GONE);
            // cancelBtn is hidden here but not shown in the other branch, so it stays as the
            // layout or earlier code left it.
            cancelBtn.setVisibility(View.GONE);
            defaultReminderText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Does nothing for null views or views that are already visible, which avoids a redundant
     * visibility change.
     */
    private void showView(View v) {
        if ((v == null)||(v.getVisibility() == View.VISIBLE)) return;
        v.setVisibility(View.VISIBLE);
    }

    /**
     * Passes subtype 37 and the contact id, and starts the activity for a result under the tag
     * "ouraf:showAttOnActivity".
     */
    private void openAttentionOnActivity() {
        Intent itt = new Intent(this.getMainActivity(), OneAttOnActivity.class);
        BundleUtils.putInt(itt, "oosubtype", 37);
        BundleUtils.putInt(itt, "objectID", this.objectId);
        BaseActivity.startForResult(this, itt, "ouraf:showAttOnActivity");
    }

    /**
     * Passes category 2 rather than a subtype, plus the contact id, under the result tag
     * "ouraf:showReminderActivity".
     */
    private void openReminderActivity() {
        Intent itt = new Intent(this.getMainActivity(), OneReminderActivity.class);
        BundleUtils.putInt(itt, "objectCatID", 2);
        BundleUtils.putInt(itt, "objectID", this.objectId);
        BaseActivity.startForResult(this, itt, "ouraf:showReminderActivity");
    }

    /**
     * Reads every mark and reminder row for the contact and turns each one into a history item.
     * Each item carries its order, date, text, flag and a removed state. The list is swapped on
     * the UI thread, and the cursor is closed even if reading throws.
     */
    private void loadHistory() {
        final List<JsonUtils> items=new ArrayList<JsonUtils>();
        final int mrType=ElementTypes.typeId(3, 36);
        final int oosType=ElementTypes.typeId(3, 37);
        Cursor cursor = null;
        try {
            cursor = DatabaseHelper.query(ElementRepository.ElementQueries.forObject(this.objectId, mrType, oosType));
            int count = cursor == null ? 0 : cursor.getCount();
            if ((cursor != null)&&(count > 0)&&(cursor.moveToFirst())) do {
                // A row of the reminder type gets order 0; any other row, including mark rows,
                // gets order 1.
                int order=cursor.getInt(1)==mrType?0:1; // 0 - напоминание, 1 - пометка
                String date = StringUtils.formatDateTime(Logger.fromDbTime(cursor.getLong(2)));
                // A fresh entry is filled from column 3 and then looked up by contact id inside
                // the loop to find this contact's value.
                ElementStorage.Entry retVal=new ElementStorage.Entry(0,0);
                retVal.put(cursor.getString(3),null);
                String valStr=cursor.getString(4);
                String value="";
                int flag=-1;
                boolean removed=false;
                StringUtils.LineReader lin=new StringUtils.LineReader(valStr);
                // части, разделённые '>', с идентификатором объекта после '<'
                while (!lin.isEnd()) {
                    // For example, with objectId 5 and column 4 "a<5>b<7>", the first part "a<5"
                    // gives subject id "5", which matches, and "b<7" is ignored.
                    String sttId=lin.readUntil(">");
                    if (sttId.length() > 0) {
                        int lip = sttId.indexOf("<");
                        if (lip >= 0) {
                            lip=lip+1;
                            String subjId = sttId.substring(lip);
                            // A non-numeric subject id parses to -1, so it can only match while
                            // objectId is still -1.
                            if ((subjId.length() > 0)&&(StringUtils.parseInt(subjId, -1) == this.objectId)) {
                                String subjVal = retVal.get(subjId, "");
                                // An empty value counts as removed. For reminders, a value that
                                // parses to 0 counts as removed too; otherwise it is read as a
                                // time.
                                removed=subjVal.length()==0;
                                if (!removed) {
                                    if (order==0) {
                                        removed=StringUtils.parseInt(subjVal,0)==0;
                                        if (!removed) {
                                            value = "Установлено напоминание на "+StringUtils.formatDateTime(Logger.toTimestamp(Long.valueOf(subjVal)));
                                        }
                                    } else {
                                        StringUtils.LineReader oos=new StringUtils.LineReader(subjVal);
                                        // The mark value is read up to ';' as an int with 0 as the
                                        // fallback. A flag of 0 means removed and is reset to -1.
                                        flag=oos.readInt(";",0);
                                        removed=flag==0;
                                        if (!removed) {
                                            value = "Установлен флаг";
                                        } else {
                                            flag=-1;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // Removal text replaces whatever the loop set, so it reflects the last matching
                // part that was checked.
                if (removed) {
                    if (order==0) {
                        value="Снято напоминание";
                    } else {
                        value="Снят флаг";
                    }
                }
                JsonUtils item=new JsonUtils(order, date, value, flag, removed);
                items.add(item);
            } while (cursor.moveToNext());
        } finally {
            if (cursor != null) cursor.close();
        }

        // Only the list swap and adapter notification are posted to the UI thread; the visibility
        // below is set on the calling thread.
        BaseActivity.runOnUi(this, new Runnable() {
            public void run() {
                historyItems.clear();
                historyItems.addAll(items);
                if (historyAdapter!=null) {
                    historyAdapter.notifyDataSetChanged();
                }
            }
        });
        // The whole history section is hidden when the query returns no rows.
        if (items.size()==0) {
            historyLayout.setVisibility(LinearLayout.GONE);
        } else {
            historyLayout.setVisibility(LinearLayout.VISIBLE);
        }
    }

    /**
     * true selects the "_right" suffix and false the "_down" suffix.
     */
    private String contactGroupIcon(boolean isExpanded) {
        return String.format("@drawable;vmg_contact_group%s", isExpanded ? "_right" : "_down");
    }


}
