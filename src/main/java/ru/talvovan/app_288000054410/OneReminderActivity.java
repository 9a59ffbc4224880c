/*
 * Edits the reminder attached to one object, picked by the "objectCatID" and "objectID" intent
 * extras. onCreate inflates the layout, styles the text field and icon buttons, gives the caption,
 * time, date, default and text views to a ReminderController, then loads the reminder through
 * refreshButtons. refreshButtons runs again when a message 66 carries this object's key. Save and
 * Delete both act through the controller and may close the screen.
 */
package ru.talvovan.app_288000054410;

import android.content.Intent;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import app.ui.BackgroundHelper;
import app.ui.BundleUtils;
import app.ui.ReminderController;
import app.ui.ResourceUtils;
import app.ui.ViewUtils;

public class OneReminderActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Both ids default to 0 when the intent is null or an extra is missing.
     */
    private int objectCatId;
    private int objectId;

    private Button saveButton;
    private Button deleteButton;
    private EditText reminderTextEdit;
    private TextView setDefaultText;
    private ImageButton setTimeButton;
    private ImageButton setDateButton;
    private ImageButton setDefaultButton;
    private TextView dateText;
    private TextView timeText;
    private TextView captionText;

    private ReminderController reminderController;

    /**
     * Reloads the reminder for the current ids and rebuilds the action bar. Delete is shown only
     * when the controller reports a reminder, and is otherwise removed from the layout with GONE.
     * objectId and objectCatId must be set before this is called.
     */
    private void refreshButtons() {
        reminderController.load(objectId, objectCatId);
        invalidateActionBarForActivity();
        int deleteVis = reminderController.hasReminder() ? View.VISIBLE : View.GONE;
        deleteButton.setVisibility(deleteVis);
    }

    @Override
    public void invalidateActionBarForActivity() {
        super.invalidateActionBarForActivity();
        setActionBarTitle("Напоминание");
        refreshActionBar();
    }

    @Override
    public boolean handleMessage(Message pMsg) {
        if (super.handleMessage(pMsg)) {
            return true;
        }
        // A message 66 triggers a refresh only when its arg1 matches the controller's object key,
        // so updates for other objects are ignored. The method returns false even after a refresh.
        switch (pMsg.what) {
            case 66:
                if (pMsg.arg1 == reminderController.getObjectKey()) {
                    refreshButtons();
                }
                break;
            default:
                break;
        }
        return false;

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutInflater inflater = BaseActivity.getInflater(this);
        View contentView = inflater.inflate(R.layout.activity_one_reminder, null);

        captionText = (TextView) contentView.findViewById(R.id.oneReminderCaption);
        timeText = (TextView) contentView.findViewById(R.id.oneReminderTimeText);
        dateText = (TextView) contentView.findViewById(R.id.oneReminderDateText);

        reminderTextEdit = (EditText) contentView.findViewById(R.id.oneReminderText);
        ViewUtils.applyFont(reminderTextEdit);
        saveButton = (Button) contentView.findViewById(R.id.oneReminderBtnSave);
        deleteButton = (Button) contentView.findViewById(R.id.oneReminderBtnDelete);

        // The drawable is cast to NinePatchDrawable, so msg_bg_in must resolve to a nine-patch or
        // the cast throws.
        NinePatchDrawable patchDraw =
                (NinePatchDrawable) ResourceUtils.getDrawable(this, R.drawable.msg_bg_in);
        BackgroundHelper.setBackground(reminderTextEdit, patchDraw);

        setTimeButton = (ImageButton) contentView.findViewById(R.id.oneReminderSetTimeBtn);
        setTimeButton.setImageDrawable(ResourceUtils.getDrawable(android.R.drawable.ic_menu_recent_history));

        setDateButton = (ImageButton) contentView.findViewById(R.id.oneReminderSetDateBtn);
        setDateButton.setImageDrawable(ResourceUtils.getDrawable(android.R.drawable.ic_menu_today));

        setDefaultButton = (ImageButton) contentView.findViewById(R.id.oneReminderSetDefaultBtn);
        setDefaultButton.setImageDrawable(ResourceUtils.getDrawable(android.R.drawable.ic_menu_more));
        setDefaultText = (TextView) contentView.findViewById(R.id.oneReminderSetDefault);
        ViewUtils.applyFont(captionText);
        ViewUtils.applyFont(setDefaultText);
        ViewUtils.applyFont(dateText);
        ViewUtils.applyFont(timeText);
        // The controller gets its views before the ids are read; the ids reach it later through
        // load in refreshButtons.
        reminderController = new ReminderController(this);
        reminderController.bindViews(captionText, timeText, setTimeButton,
                dateText, setDateButton, setDefaultText, setDefaultButton, reminderTextEdit);

        objectCatId = 0;
        objectId = 0;
        Intent intent = getIntent();
        if (null != intent) {
            objectCatId = BundleUtils.getInt(intent, "objectCatID", 0);
            objectId = BundleUtils.getInt(intent, "objectID", 0);
        }

        saveButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        // refreshButtons runs before setContentView and works on the held view references.
        refreshButtons();
        setContentView(contentView);

    }

    @Override
    public String getDebugInfo() {
        return String.format("OneReminderActivity>element=%d:%d", objectCatId, objectId);
    }

    /**
     * closeDlg starts true. Save replaces it with save()'s result. Delete leaves it true, so
     * deleting always closes the screen. Any other view sets it false.
     */
    @Override
    public void onClick(View v) {
        boolean closeDlg = v != null;
        switch (v.getId()) {
            case R.id.oneReminderBtnSave:
                closeDlg = reminderController.save();
                break;
            case R.id.oneReminderBtnDelete:
                reminderController.delete();
                break;
            default:
                closeDlg = false;
                break;
        }
        if(closeDlg) {
            finish();
        }
    }
}
