/*
 * Builds and shows a single modal dialog in which the user puts a contact into a contact group,
 * either by picking an existing group from a spinner or by typing a group name. loadGroups fills a
 * static list from a group source, sorted, with a null hint row at index 0. The spinner adapter is
 * built from those titles, so a spinner position, a list index and a title index are the same
 * number, and indexOfGroup and indexOfGroupNamed map a group or a name back to that position. Only
 * one dialog is held in a static field, and showing a new one dismisses the old one. The OK,
 * cancel and close buttons and the dismiss listener all report through ResultCallback, and a
 * shared flag stops the dismiss listener from reporting a second time.
 */
package app.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import app.data.ContactGroupSource;
import model.ElementCodec;
import app.elements.ElementFactory;
import app.marks.AppSettings;
import app.util.StringUtils;
import ru.talvovan.app_288000054410.BaseActivity;

public class AddToContactsDialog {
    /**
     * The dialog currently on screen, or null. It is cleared after each OK or close, and on
     * dismissal only when it still refers to the dialog being dismissed.
     */
    private static Dialog dialog = null;
    private static float textSize = 0;

    // Index 0 is always null and stands for the hint row of the spinner.
    private static ArrayList<ElementCodec.ContactGroup> groups = new ArrayList();

    /**
     * resultCode is 0 for an accepted choice. It is 1 for a move into the contact's current group,
     * and also 1 with a null group and a null name for cancel, close or any other dismissal.
     * Exactly one of group and newName is set, depending on which radio button was checked.
     */
    public interface ResultCallback {
        void onResult(int resultCode, ElementCodec.ContactGroup group, String newName);
    }


    /**
     * Rebuilds the shared list from source -1, keeping only non-null entries that are neither
     * deleted nor hidden, then sorts it. For example, a source yielding A (hidden), B and C
     * (deleted) leaves [null, B], so the list has at least one entry after every call.
     */
    public static void loadGroups(){
        groups.clear();

        ContactGroupSource groupSource = ElementFactory.getSource(-1);
        ArrayList<ElementCodec> list = new ArrayList<ElementCodec>();
        groupSource.fillElements(list);

        Iterator<ElementCodec> it = list.iterator();
        if (it != null) {
            while (it.hasNext()) {
                ElementCodec element = it.next();
                if (element != null && !element.isDeleted() && !element.isHidden()) {
                    // The group with id 1 always shows this fixed title, whatever title the source
                    // gave it.
                    if (element.getId() == 1) {
                        element.setTitle("Прочие контакты");
                    }

                    groups.add((ElementCodec.ContactGroup) element);
                }
            }
        }

        Collections.sort(groups, ElementCodec.getComparator());
        // The null is inserted after sorting so that it stays at position 0, the spinner's hint
        // row, and is not ordered by the comparator.
        groups.add(0, null);
    }

    /**
     * Returns 0, the hint row, for a null group or an empty list, and -1 when nothing matches.
     * Otherwise it returns the first index whose entry either has a linkedElement equal to the
     * group or has the same title. With [null, Family, Work] and a group titled Work, the result
     * is 2.
     */
    public static int indexOfGroup(ElementCodec group){
        if (group == null){
            return 0;
        }

        if (groups.size() == 0){
            return 0;
        }

        int result = -1;
        for (int i = 0; i < groups.size(); i++) {
            ElementCodec element = groups.get(i);
            if (element == null || !(element instanceof ElementCodec.ContactGroup)) {
                continue;
            }

            ElementCodec.ContactGroup cg = (ElementCodec.ContactGroup) element;

            if (cg.linkedElement != null) {
                if (cg.linkedElement.equals(group)) {
                    result = i;
                    break;
                }
            }

            if (cg.getTitle().equals(group.getTitle())) {
                result = i;
                break;
            }
        }

        return result;
    }

    /**
     * Title-only variant of indexOfGroup, with the same results: 0 for null or an empty list, and
     * -1 when no title matches.
     */
    public static int indexOfGroupNamed(String name){
        if (name == null){
            return 0;
        }

        if (groups.size() == 0){
            return 0;
        }

        int result = -1;
        for (int i = 0; i < groups.size(); i++) {
            ElementCodec element = groups.get(i);
            if (element == null || !(element instanceof ElementCodec.ContactGroup)) {
                continue;
            }

            ElementCodec.ContactGroup cg = (ElementCodec.ContactGroup) element;
            if (cg.getTitle().equals(name)){
                result = i;
                break;
            }
        }

        return result;
    }

    /**
     * Measures the spinner row with no size limits and gives the edit field and both radio buttons
     * that height, so that the two option rows line up. A null argument makes this do nothing.
     */
    static public void matchRowHeights(LinearLayout rowLayout, EditText editText, RadioButton rb1, RadioButton rb2){
        if (rowLayout == null || editText == null || rb1 == null || rb2 == null)
            return;


        rowLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

        int h = rowLayout.getMeasuredHeight();

        rb2.setHeight(h);
        rb1.setHeight(h);
        editText.setHeight(h);
    }

    /**
     * Turns the cursor, focus and clicks on or off together. The edit field's touch and click
     * listeners turn them back on, and a user choice in the spinner turns them off.
     */
    static public void setEditEnabled(EditText editText, boolean enabled) {
        if (editText == null) {
            return;
        }

        editText.setCursorVisible(enabled);
        editText.setFocusable(enabled);
        editText.setFocusableInTouchMode(enabled);
        editText.setClickable(enabled);
    }

    /**
     * Stays false until the first onItemSelected call after the listener is attached, and that
     * call is ignored. It is reset on every show, so a previous dialog's state does not carry
     * over.
     */
    static private boolean skipSelectionEvent = false;
    /**
     * Set when the dropdown image or the spinner row opens the spinner, and reset on every show.
     */
    static private boolean spinnerTouched = false;
    static public void showAddToContactsDialog(final BaseActivity activity, final int userId, final ElementCodec user, final ElementCodec contactGroup, final ResultCallback callback, final int dialogMode){
        // Any dialog still open is dismissed first. Its dismiss listener then reports a cancel,
        // unless it had already reported a result.
        BaseActivity.dismissDialog(dialog);
        dialog = null;
        spinnerTouched = false;
        skipSelectionEvent = false;

        RelativeLayout mainLayout = (RelativeLayout) BaseActivity.getInflater(activity).inflate(ru.talvovan.app_288000054410.R.layout.add_to_contacts_dialog_layout, null);

        dialog = DialogFactory.create(activity, mainLayout);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background leaves the nine-patch pieces below as the only visible
        // frame.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        textSize = AppSettings.getTextSize();
        // This smaller size is used for spinner rows, the error text and the name field, while the
        // caption keeps the full setting.
        final int currentTextSize = ViewUtils.getSmallTextSize((int) textSize);


        LinearLayout topPart = (LinearLayout) mainLayout.findViewById(ru.talvovan.app_288000054410.R.id.addToContactsDialogTopPart);
        NinePatchDrawable background = (NinePatchDrawable) ResourceUtils.getDrawable(activity,  ru.talvovan.app_288000054410.R.mipmap.login_top);
        BackgroundHelper.setBackground(topPart, background);

        int _15dp = ViewUtils.dpToPx(15, activity);

        LinearLayout topContentPart = (LinearLayout) mainLayout.findViewById(ru.talvovan.app_288000054410.R.id.addToContactsDialogCaptionLayout);
        background = (NinePatchDrawable) ResourceUtils.getDrawable(activity, ru.talvovan.app_288000054410.R.mipmap.login_top_content);
        BackgroundHelper.setBackground(topContentPart, background);
        topContentPart.setPadding(0, 0, 0, _15dp);

        int _10dp = ViewUtils.dpToPx(10, activity);

        LinearLayout messageLayout = (LinearLayout) mainLayout.findViewById(ru.talvovan.app_288000054410.R.id.addToContactsDialogMiddlePart);
        background = (NinePatchDrawable) ResourceUtils.getDrawable(activity, ru.talvovan.app_288000054410.R.mipmap.login_bottom_content);
        BackgroundHelper.setBackground(messageLayout, background);
        messageLayout.setPadding(_10dp, 0, _10dp, 0);

        LinearLayout bottomPart = (LinearLayout) mainLayout.findViewById(ru.talvovan.app_288000054410.R.id.addToContactsDialogBottomPart);
        background = (NinePatchDrawable) ResourceUtils.getDrawable(activity, ru.talvovan.app_288000054410.R.mipmap.login_bottom);
        BackgroundHelper.setBackground(bottomPart, background);

        TextView topCaption = (TextView) mainLayout.findViewById(ru.talvovan.app_288000054410.R.id.addToContactsDialogCaptionText);
        ViewUtils.applyFont(topCaption, activity);
        ViewUtils.setTextSize(topCaption, textSize);

        // Mode 0 is add; any other mode is move, which also changes how the OK handler computes
        // its result.
        topCaption.setText((dialogMode == 0) ? "Добавить в группу контактов" : "Переместить в группу контактов");

        loadGroups();

        // values runs parallel to groups, with "" standing in for the null hint row. It is also
        // used for the duplicate-name check and for choosing the initial name text.
        ArrayList<String> values = new ArrayList<String>();

        for(int i = 0; i < groups.size(); i++){
            ElementCodec group = groups.get(i);
            values.add((group != null) ? group.getTitle() : "");
        }

        boolean isEmpty = false;
        if (groups.size() == 0) {
            values.add("Выберите группу");
            isEmpty = true;
        }


        final int _5dp = ViewUtils.dpToPx(5, activity);

        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, values) {
            @Override
            public View getDropDownView (final int position, View convertView, ViewGroup parent) {
                // The hint row becomes a zero-height, GONE TextView so that it can't be picked.
                // The other rows pass null instead of convertView, so the hidden TextView is never
                // reused as a visible row.
                View view;
                // The hint row is not shown in the drop-down list
                boolean disableItem = (position == 0);
                if (disableItem) {
                    view = new TextView(getContext());
                    view.setVisibility(View.GONE);
                    TextView v = (TextView) view;
                    v.setHeight(0);
                    v.setVisibility(View.GONE);
                } else {
                    view = super.getDropDownView(position, null, parent);

                    final TextView v = (TextView) view;
                    view.setBackgroundColor(Color.WHITE);


                    ViewUtils.applyFont(v, activity);
                    v.setPadding(_5dp,  _5dp, v.getPaddingRight(), _5dp);

                    ViewUtils.setTextSize(v, currentTextSize);
                }

                return view;
            }

            @Override
            public View getView(final int position, View convertView, ViewGroup parent){
                // Renders the closed spinner. Position 0 shows the hint text in translucent black,
                // and the other positions show the group title in opaque black.
                View view =   super.getView(position, convertView, parent);
                if (view == null) {
                    return convertView;
                }
                final TextView v = (TextView) view;
                view.setBackgroundColor(Color.WHITE);
                
                ViewUtils.applyFont(v, activity);
                v.setPadding(_5dp,  _5dp, v.getPaddingRight(), _5dp);
                
                ViewUtils.setTextSize(v, currentTextSize);

                boolean hintRow = (position == 0);
                String color = (hintRow) ? "#60000000" : "#000000";
                if (hintRow) {
                    v.setText("Выберите группу");
                }

                v.setTextColor(Color.parseColor(color));
                return v;
            }
        };

        final RadioButton rbFromList = (RadioButton) mainLayout.findViewById(ru.talvovan.app_288000054410.R.id.addToContactsDialogRbFromList);
        final RadioButton rbNewName = (RadioButton) mainLayout.findViewById(ru.talvovan.app_288000054410.R.id.addToContactsDialogRbOther);


        final LinearLayout errorLayout = (LinearLayout) mainLayout.findViewById(ru.talvovan.app_288000054410.R.id.addToContactsDialogErrorLayout);

        final TextView errorCaption = (TextView) mainLayout.findViewById(ru.talvovan.app_288000054410.R.id.addToContactsDialogErrorCaption);
        ViewUtils.applyFont(errorCaption, activity);
        ViewUtils.setTextSize(errorCaption, currentTextSize);

        errorLayout.setVisibility(View.GONE);

        final EditText editGroupsName = (EditText) mainLayout.findViewById(ru.talvovan.app_288000054410.R.id.addToContactsDialogGroupNameEdit);
        ViewUtils.applyFont(editGroupsName, activity);
        ViewUtils.setTextSize(editGroupsName, currentTextSize);

        editGroupsName.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View view, final MotionEvent motionEvent) {
                if (rbNewName != null && rbNewName.isChecked() == false) {
                    showError(false, errorLayout, errorCaption, "");
                    rbNewName.setChecked(true);
                }

                setEditEnabled(editGroupsName, true);

                return false;
            }
        });

        editGroupsName.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(final View view) {
                if (rbNewName != null && rbNewName.isChecked() == false) {
                    showError(false, errorLayout, errorCaption, "");
                    rbNewName.setChecked(true);
                }

                setEditEnabled(editGroupsName, true);
            }
        });

        editGroupsName.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {}

            @Override
            public void afterTextChanged(final Editable s) {
                // Any change to the text hides the current error.
                showError(false, errorLayout, errorCaption, "");
            }
        });


        LinearLayout spinnerLayout = (LinearLayout) mainLayout.findViewById(ru.talvovan.app_288000054410.R.id.addToContactsDialogSpinnerLayout);
        final Spinner groupsSpinner = (Spinner) mainLayout.findViewById(ru.talvovan.app_288000054410.R.id.addToContactsDialogGroupSpinner);
        groupsSpinner.setAdapter(adapter);


        // Lets the dropdown image and the whole spinner row open the spinner, as well as the
        // spinner itself.
        final View.OnClickListener onClickShowSpinnerListener = new View.OnClickListener(){
            @Override
            public void onClick(final View view) {
                if (groupsSpinner != null) {
                    groupsSpinner.performClick();
                    spinnerTouched = true;
                }
            }
        };

        final ImageView spinnerDropDownImage = (ImageView) mainLayout.findViewById(ru.talvovan.app_288000054410.R.id.addToContactsDialogGroupSpinnerDropdownImage);

        if (spinnerDropDownImage != null) {
            spinnerDropDownImage.setOnClickListener(onClickShowSpinnerListener);
        }


        if (spinnerLayout != null) {
            spinnerLayout.setOnClickListener(onClickShowSpinnerListener);
        }




        // A one-element array so that the anonymous listeners can change it. OK and close set it,
        // and the dismiss listener reads it.
        final boolean[] resultReported = {false};

        ImageButton okButton = (ImageButton) mainLayout.findViewById(ru.talvovan.app_288000054410.R.id.addToContactsDialogBtnOk);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The checks run in this order, and each failure shows its message and keeps the
                // dialog open. From the list, position 0 (the hint) is rejected. For a new name,
                // an empty name is rejected. In add mode, a typed name equal to an existing title
                // is rejected. Finally, a picked group that already contains userId is rejected.
                ElementCodec.ContactGroup selectedGroup = null;

                String newName = null;
                if (rbFromList != null && rbFromList.isChecked()) {
                    int selectedItemPosition = groupsSpinner.getSelectedItemPosition();
                    if (selectedItemPosition > 0) {
                        selectedGroup = groups.get(selectedItemPosition);
                    }

                    if (selectedGroup == null) {
                        showError(true, errorLayout, errorCaption, "Необходимо выбрать группу");
                        return;
                    }
                } else if (rbNewName != null && rbNewName.isChecked()) {
                    newName = ((editGroupsName != null) ? editGroupsName.getText().toString() : null);
                    if (StringUtils.isEmpty(newName)) {
                        showError(true, errorLayout, errorCaption, "Необходимо ввести название группы");
                        return;
                    }
                }

                // For example, with values ["", "Family"], typing Family in mode 0 fails here,
                // while in mode 1 it passes.
                if (dialogMode == 0 &&
                        newName != null && newName.length() > 0 && values.contains(newName)) {
                    showError(true, errorLayout, errorCaption, "Это название уже занято");
                    return;
                }


                if (selectedGroup != null && selectedGroup.containsUser(userId)) {
                    showError(true, errorLayout, errorCaption, "Пользователь уже в группе");
                    return;
                }


                // Moving into the group the contact is already in
                boolean confirmedMove = (dialogMode == 1) && contactGroup != null && (contactGroup.equals(selectedGroup) || contactGroup.getTitle().equals(newName));

                // The flag is set before the callback and before dismissDialog, so the dismiss
                // listener that follows does not report a second time.
                resultReported[0] = true;
                if (callback != null) {
                    callback.onResult(
                            (confirmedMove) ? 1 : 0,
                            selectedGroup,
                            newName);
                }

                if (editGroupsName != null) {
                    BaseActivity.hideKeyboard(activity, editGroupsName);
                }

                BaseActivity.dismissDialog(dialog);
                dialog = null;

            }
        });

        if (groups.size() <= 0){
            rbFromList.setEnabled(false);
            groupsSpinner.setEnabled(false);
        }

        // Cancel and the caption's close button share this listener and report code 1 with no
        // group and no name.
        View.OnClickListener onCloseButtonListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resultReported[0] = true;
                if (callback != null) {
                    callback.onResult(1, null, null);
                }

                if (editGroupsName != null) {
                    BaseActivity.hideKeyboard(activity, editGroupsName);
                }

                BaseActivity.dismissDialog(dialog);
                dialog = null;
            }
        };

        ImageButton cancelButton = (ImageButton) mainLayout.findViewById(ru.talvovan.app_288000054410.R.id.addToContactsDialogBtnCancel);
        cancelButton.setOnClickListener(onCloseButtonListener);

        final ImageButton btnClose = (ImageButton) mainLayout.findViewById(ru.talvovan.app_288000054410.R.id.addToContactsDialogCaptionBtnClose);
        btnClose.setOnClickListener(onCloseButtonListener);

        // Picks the initial position. In add mode, it first tries the contact's current group. If
        // that fails, and userId is at least 0 and user is set, it looks up the user as a group
        // and keeps the user's title as a candidate name. If there is still no index and no name,
        // it falls back to the default group by name.
        String groupNameUser = null;
        int index = ((dialogMode == 0) && contactGroup != null) ? AddToContactsDialog.indexOfGroup(contactGroup) : -1;
        boolean hasUserGroup = index >= 0;
        if (!hasUserGroup && userId >= 0 && user != null) {
            groupNameUser = user.getTitle();
            index = AddToContactsDialog.indexOfGroup(user);
        }

        if (index < 0 && groupNameUser == null) {
            index = indexOfGroupNamed("Мои контакты");
            groupNameUser = "Мои контакты";
        }


        if (isEmpty) {
            groupsSpinner.setSelection(0);
        } else {
            groupsSpinner.setSelection(index);
            groupsSpinner.setSelection(1);
        }

        // The first callback after attaching is ignored. Later callbacks count as the user's
        // choice: they check the from-list option, hide the keyboard and lock the name field.
        groupsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(final AdapterView<?> adapterView, final View view, final int i, final long l) {
                // The first event comes from the initial selection, not from the user
                if (skipSelectionEvent == false) {
                    skipSelectionEvent = true;
                } else {
                    showError(false, errorLayout, errorCaption, "");
                    if (i >= 0) {
                        if (rbFromList != null && !rbFromList.isChecked()) {
                            showError(false, errorLayout, errorCaption, "");
                            rbFromList.setChecked(true);
                        }

                        if (editGroupsName != null){
                            BaseActivity.hideKeyboard(activity, editGroupsName);
                            setEditEnabled(editGroupsName, false);
                        }
                    }
                }
            }

            @Override
            public void onNothingSelected(final AdapterView<?> adapterView) {
                showError(false, errorLayout, errorCaption, "");
            }
        });


        // A positive index means an existing group was found, so the from-list option is checked
        // and the spinner focused. post defers this until the views are attached and laid out.
        if (index > 0){
            final Spinner spinnerCopy = groupsSpinner;
            rbFromList.post(new Runnable() {
                @Override
                public void run() {
                    if (rbFromList != null) {
                        rbFromList.setChecked(true);
                    }
                    if (spinnerCopy != null) {
                        spinnerCopy.requestFocus();
                    }
                }
            });
        } else {
            // With no group found, the name field is prefilled with the user's title unless that
            // is already a group title, in which case the default name is used. For example, a
            // user titled Anna not found in [null, Family] gets the text Anna with the new-name
            // option checked.
            if (groupNameUser != null && !values.contains(groupNameUser)) {
                editGroupsName.setText(groupNameUser);
            } else {
                editGroupsName.setText("Мои контакты");
            }

            // Puts the cursor after the prefilled text.
            editGroupsName.setSelection(editGroupsName.getText().length());

            rbNewName.post(new Runnable(){
                @Override
                public void run() {
                    rbNewName.setChecked(true);
                }
            });

        }




        // This runs on every dismissal, including back press, and reports it as a cancel with code
        // 1 unless a result was already reported.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(final DialogInterface dialogInterface) {
                // A newer call may already have replaced the static reference, so it is cleared
                // only when it still refers to this dialog.
                if (dialog == dialogInterface) {
                    dialog = null;
                }

                if (!resultReported[0] && callback != null) {
                    callback.onResult(1, null, null);
                }

                if (editGroupsName != null) {
                    BaseActivity.hideKeyboard(activity, editGroupsName);
                }
            }
        });

        // Heights are matched after all text, fonts and sizes are set, so that the measurement
        // includes them.
        matchRowHeights(spinnerLayout, editGroupsName, rbFromList, rbNewName);

        if (isEmpty == false) {
            groupsSpinner.setSelection(index);
        }

        dialog.show();
    }

    /**
     * A null message or view does nothing at all. Callers hide the error by passing false with "",
     * which also clears the old text.
     */
    public static void showError(boolean showError, LinearLayout errorLayout, TextView errorCaption, String message){
        if (errorLayout == null || errorCaption == null || message == null){
            return;
        }

        errorCaption.setText(message);
        errorLayout.setVisibility((showError) ? View.VISIBLE : View.GONE);
    }

}
