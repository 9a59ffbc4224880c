/*
 * Shows and edits one note, picked by the "note_id" intent extra, and hands nearly all of the work
 * to a NoteEditorView controller. onCreate inflates the layout and sets it as content. It then
 * looks up the text, flag, reminder and alarm views, builds the controller, binds the views to it,
 * and loads and reloads the note in that order. Later lifecycle events, handler messages and
 * action-bar rebuilds are passed on to the controller, each behind a null check that logs instead
 * of failing. The options menu adds an archive entry that opens NoteArchiveActivity for the same
 * note.
 */
package ru.talvovan.app_288000054410;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import app.marks.NoteEditorView;

import model.ElementCodec;

import listeners.ElementClickListener;

import logging.Logger;

import app.ui.BundleUtils;
import app.ui.ViewUtils;

import ru.talvovan.app_288000054410.utils.EditTextWithKeyPrelistener;

public class OneNoteActivity extends BaseActivity implements View.OnClickListener {
    /**
     * onCreate overwrites this with the intent extra, or with -1 when the intent or the extra is
     * missing, so the initial 0 holds only until onCreate runs.
     */
    private int noteId = 0;
    /**
     * Null until onCreate builds it; every callback below checks for null and logs rather than
     * dereferencing it.
     */
    private NoteEditorView noteRepresentationController;

    /**
     * Builds the per-note key, so note id 42 gives "note=42". Because it is static, the same key
     * can be built without an activity instance, and getScreenKey uses it for this screen's note.
     */
    public static String formatNoteId(int pNoteId) {
        return String.format("note=%d", pNoteId);
    }
    @Override
    public String getScreenKey() {
        return formatNoteId(noteId);
    }

    /**
     * The base class rebuilds the bar first, then the controller adds its note menu on top of it.
     */
    @Override
    public void invalidateActionBarForActivity() {
        super.invalidateActionBarForActivity();
        if(noteRepresentationController != null) {
            noteRepresentationController.openNoteMenu();
        } else {
            Logger.logNull("noteRepresentationController", "invalidateActionBarForActivity");
        }
    }

    @Override
    public void applyState(int p_type) {
        super.applyState(p_type);
    }

    /**
     * The message goes to the base class first. Only messages the base class does not consume
     * reach the controller, and with no controller the message counts as unhandled.
     */
    @Override
    public boolean handleMessage(Message pMsg) {
        if (super.handleMessage(pMsg)) {
            return true;
        }
        if (noteRepresentationController != null) {
            return noteRepresentationController.handleMessage(pMsg);
        } else {
            Logger.logNull("noteRepresentationController", "handleMessage");
            return false;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Held in a local so the anonymous click listener below can call openElement on this
        // activity.
        BaseActivity act = this;

        LayoutInflater inflater = BaseActivity.getInflater(this);
        View view = inflater.inflate(R.layout.activity_one_note_view, null);
        // Content is set before the activity-level findViewById calls further down, which search
        // this same view hierarchy.
        setContentView(view);

        // Get note id from intent:
        Intent intent = getIntent();
        // -1 means no note was given; it stays when the intent is null or has no "note_id" extra.
        noteId = -1;
        if (null != intent) {
            noteId = BundleUtils.getInt(intent, "note_id", -1);
        }

        RelativeLayout textLayout =
                (RelativeLayout) view.findViewById(R.id.oneNoteViewTextLayout);
        LinearLayout mainLayout =
                (LinearLayout) view.findViewById(R.id.oneNoteActivityMainLayout);
        EditTextWithKeyPrelistener noteText =
                (EditTextWithKeyPrelistener) view.findViewById(R.id.oneNoteViewText);
        ScrollView textScroll = (ScrollView) view.findViewById(R.id.oneNoteViewTextScroll);
        TextView contentTypeText = (TextView) view.findViewById(R.id.oneNoteContentTypeText);

        // These lookups go through the activity rather than through view; after setContentView
        // both reach the same views.
        LinearLayout flagLayout = (LinearLayout) findViewById(R.id.oneNoteActivityFlagLayout);
        ImageView flagImage = (ImageView) findViewById(R.id.oneNoteActivityFlagImage);
        TextView flagText = (TextView) findViewById(R.id.oneNoteActivityFlagText);
        ImageView flagDropdown = (ImageView) findViewById(R.id.oneNoteActivityFlagDropdown);
        LinearLayout reminderLayout =
                (LinearLayout) findViewById(R.id.oneNoteActivityReminderLayout);
        ImageView reminderImage = (ImageView) findViewById(R.id.oneNoteActivityReminderImage);
        TextView reminderText = (TextView) findViewById(R.id.oneNoteActivityReminderText);
        ImageView reminderDropdown =
                (ImageView) findViewById(R.id.oneNoteActivityReminderDropdown);
        LinearLayout cancelAlarmLayout =
                (LinearLayout) findViewById(R.id.oneNoteActivityCancelAlarmLay);
        ImageView cancelAlarmImage = (ImageView) findViewById(R.id.oneNoteActivityCancelAlarmImg);
        TextView cancelAlarmButton = (TextView) findViewById(R.id.oneNoteActivityCancelAlarmBtn);

        Spinner activityOneNoteFlagSpinner =
                (Spinner) view.findViewById(R.id.activityOneNoteFlagSpinner);
        Spinner activityOneNoteAlarmSpinner =
                (Spinner) view.findViewById(R.id.activityOneNoteAlarmSpinner);
        ViewUtils.applyFont(view.findViewById(R.id.oneNoteDateCreatedText));
        ViewUtils.applyFont(view.findViewById(R.id.oneNoteDateModifiedText));
        // The listener ignores null elements and ignores groupRequest. For any other element it
        // calls openElement with 7 as the second argument.
        noteRepresentationController = new NoteEditorView(this, noteId,
                new ElementClickListener() {
                    @Override
                    public void onElementClick(ElementCodec element, int groupRequest) {
                        if (null != element) {
                            act.openElement(element, 7);
                        }
                    }
                });
        // The controller gets all eighteen views before loadNote and reload(true) run, so those
        // calls find the views already in place.
        noteRepresentationController
                .bindViews(noteText, textScroll, mainLayout, contentTypeText,
                        flagLayout, flagImage, flagText, flagDropdown,
                        reminderLayout, reminderImage, reminderText, reminderDropdown,
                        cancelAlarmLayout, cancelAlarmImage, cancelAlarmButton,
                        textLayout, activityOneNoteAlarmSpinner, activityOneNoteFlagSpinner);
        noteRepresentationController.loadNote();
        noteRepresentationController.reload(true);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The base class's return value is kept and returned after the note menu is inflated into
        // the same menu.
        boolean answ = super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.one_note_menu, menu);
        return answ;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            // Opens the archive screen for this note, passing the id under the same "note_id" key
            // this activity reads. The log tag includes the id, so note 42 gives
            // "ona:note_archive>42".
            case R.id.action_one_note_archive:
                Intent goIntent = new Intent(this, NoteArchiveActivity.class);
                BundleUtils.putInt(goIntent, "note_id", noteId);
                startActivitySafely(this, goIntent, "ona:note_archive>" + noteId);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    protected void onNewIntent(Intent pIntent) {
        super.onNewIntent(pIntent);
    }

    @Override
    public void onResume() {
        // The note is refreshed on every resume, not only on the first start.
        super.onResume();
        if(noteRepresentationController != null) {
            noteRepresentationController.onRefresh();
        } else {
            Logger.logNull("noteRepresentationController", "onResume");
        }
    }

    @Override
    protected void onPause() {
        // onPause and onStop both call the controller's onStop, so a screen that goes fully into
        // the background triggers it twice.
        super.onPause();
        if(noteRepresentationController != null) {
            noteRepresentationController.onStop();
        } else {
            Logger.logNull("noteRepresentationController", "onPause");
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if(noteRepresentationController != null) {
            noteRepresentationController.onStop();
        } else {
            Logger.logNull("noteRepresentationController", "onStop");
        }
    }

    @Override
    public String getDebugInfo() {
        return String.format("OneNoteActivity>noteId=%d", noteId);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Passes the new focus state to scrollToTop on every focus change, both gained and lost.
        if(noteRepresentationController != null) {
            noteRepresentationController.scrollToTop(hasFocus);
        } else {
            Logger.logNull("noteRepresentationController", "onWindowFocusChanged");
        }
    }

}
