/*
 * Shows a modal dialog for a contact that offers two choices: remove it, or move it to another
 * contact group. The target group is either picked from a spinner of existing groups or typed as a
 * new name, and the result goes to GroupChooseListener. loadGroups fills the static groups list
 * from element source -1 and puts a null placeholder at index 0. The spinner adapter, the index
 * lookups and the OK handler all index into that same list, so spinner positions equal list
 * indices. Static fields hold the current dialog and the spinner's first-selection flag, and
 * showMoveDialog resets both before it builds a new dialog.
 */
package app.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.view.LayoutInflater;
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
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import app.data.ContactGroupSource;
import model.ElementCodec;
import app.elements.ElementFactory;
import ru.talvovan.app_288000054410.BaseActivity;
import ru.talvovan.app_288000054410.R;
import app.marks.AppSettings;
import app.util.StringUtils;

public class MoveContactsDialog {

    /**
     * Current dialog; it is replaced on each show and nulled by OK, Cancel and the dismiss
     * listener.
     */
    private static Dialog currentDialog;
    /**
     * Set when the user opens the spinner through its arrow image or its row; reset to false on
     * each show.
     */
    private static boolean spinnerTouched;
    /**
     * False until the spinner's first onItemSelected call, which is swallowed so that the
     * programmatic preselection does not count as a user pick.
     */
    private static boolean spinnerInitialized;
    /**
     * Raw app text size, used for the caption; showMoveDialog hides it behind a local small size
     * derived from it.
     */
    private static float textSize;

    /**
     * Returns the position in groups of the first entry whose linkedElement equals the argument or
     * whose title equals the argument's title, checking both on each entry before moving on. It
     * returns 0 for a null argument or an empty list, and -1 when nothing matches. After
     * loadGroups, index 0 holds the null placeholder, so a real match is always 1 or more.
     */
    public static int findGroupIndex(ElementCodec group) {
        if(group == null) {
            return 0;
        }

        int size = groups.size();
        if(size == 0) {
            return 0;
        }

        int result = -1;
        for (int i = 0; i < groups.size(); i++) {
            ElementCodec element = groups.get(i);
            // Skips the null placeholder at index 0.
            if (element != null && element instanceof ElementCodec.ContactGroup) {
                ElementCodec.ContactGroup con = (ElementCodec.ContactGroup) element;
                if(con.linkedElement != null) {
                    if (con.linkedElement.equals(group)) {
                        result = i;
                        break;
                    }
                }
                // The title check runs even when linkedElement is set but differs, so for several
                // groups with the same title the first in sorted order wins.
                if(con.getTitle().equals(group.getTitle())) {
                    result = i;
                    break;
                }
            }
        }

        return result;
    }


    /**
     * Same return contract as findGroupIndex but matches on title only: 0 for a null name or an
     * empty list, -1 when absent, and 1 or more for a real group.
     */
    public static int findGroupIndexByName(String groupName) {
        if(groupName == null) {
            return 0;
        }

        int size = groups.size();
        if(size == 0) {
            return 0;
        }

        int result = -1;
        for (int i = 0; i < groups.size(); i++) {
            ElementCodec element = groups.get(i);
            if (element != null && element instanceof ElementCodec.ContactGroup) {
                ElementCodec.ContactGroup con = (ElementCodec.ContactGroup) element;
                if(con.getTitle().equals(groupName)) {
                    result = i;
                    break;
                }
            }
        }

        return result;
    }


    /**
     * Measures the container with unconstrained specs to get its natural height, then forces both
     * radio buttons and the name field to that height so the two choice rows line up. Any null
     * argument makes it a no-op.
     */
    public static void matchHeights(LinearLayout nameContainer, EditText name, RadioButton rb1, RadioButton rb2) {
        if(nameContainer == null || name == null || rb1 == null || rb2 == null) {
            return;
        }

        nameContainer.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int height = nameContainer.getMeasuredHeight();

        rb2.setHeight(height);
        rb1.setHeight(height);
        name.setHeight(height);
    }

    /**
     * Switches cursor, focus and clickability together. When set to false, the field refuses focus
     * until the touch or click listeners below turn it back on.
     */
    public static void setEditTextFocusable(EditText et, boolean isFocused) {
        if(et == null) {
            return;
        }

        et.setCursorVisible(isFocused);
        et.setFocusable(isFocused);
        et.setFocusableInTouchMode(isFocused);
        et.setClickable(isFocused);
    }


    /**
     * Shared by loadGroups, both index lookups, the adapter and the OK handler; once loaded and
     * non-empty, index 0 is null.
     */
    private static ArrayList<ElementCodec.ContactGroup> groups = new ArrayList<ElementCodec.ContactGroup>();

    /**
     * Rebuilds groups from scratch. It keeps entries that are non-null, not deleted and not
     * hidden, renames kind-1 entries to "Other contacts", sorts them with the element comparator
     * and inserts null at index 0. For example, three visible groups give [null, A, B, C], while
     * no visible groups give an empty list with no placeholder.
     */
    public static void loadGroups() {
        groups.clear();

        ContactGroupSource source = ElementFactory.getSource(-1);
        ArrayList<ElementCodec> ans = new ArrayList<ElementCodec>();
        source.fillElements(ans);

        int count = 0;
        Iterator<ElementCodec> it = ans.iterator();
        if(it != null) {
            while(it.hasNext())
            {
                ElementCodec next = it.next();
                if(next != null && !next.isDeleted() && !next.isHidden()) {
                    if (next.getKind() == 1) {
                        next.setTitle("Прочие контакты");
                    }

                    // Every kept entry is cast to ContactGroup, so this source is expected to
                    // yield only contact groups; any other element type throws ClassCastException.
                    groups.add((ElementCodec.ContactGroup) next);
                    count++;
                }
            }
        }

        // Sorting happens before the placeholder goes in, so the comparator never receives null.
        Collections.sort(groups, ElementCodec.getComparator());

        // Leading empty entry serves as the spinner hint
        if(count > 0) {
            groups.add(0, null);
        }
    }




    public interface GroupChooseListener {
        /**
         * @param action -1(none) 0(delete) 1(other group)
         * @param group existing group chosen from the list, or null
         * @param newGroup entered name of a new group, or null
         */
        void onGroupChosen(int action, ElementCodec.ContactGroup group, String newGroup);
    }

    /**
     * fromGroup is the contact's current group. When fromGroup is not found in the list, contactID
     * and contact decide the preselected target. Delete is checked by default, which keeps the
     * group chooser hidden until the move option is clicked.
     */
    public static void showMoveDialog(final BaseActivity currentActivity,
                                             final int contactID,
                                             final ElementCodec contact,
                                             ElementCodec fromGroup,
                                             final GroupChooseListener listener) {
        // Resets the statics so that the first spinner callback of this new dialog is ignored
        // again.
        BaseActivity.dismissDialog(currentDialog);
        currentDialog = null;
        spinnerTouched = false;
        spinnerInitialized = false;

        LayoutInflater li = BaseActivity.getInflater(currentActivity);
        View v = (RelativeLayout) li.inflate(R.layout.move_from_contacts_dialog_layout, null);

        Dialog newDialog = currentDialog = DialogFactory.create(currentActivity, v);
        newDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        newDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        textSize = AppSettings.getTextSize();
        // This local hides the static: the static keeps the raw setting for the caption, and this
        // smaller size is used for spinner rows and the name field.
        final int textSize = ViewUtils.getSmallTextSize((int)MoveContactsDialog.textSize);

        LinearLayout dialogTopPart = (LinearLayout) v.findViewById(R.id.moveFromContactsDialogTopPart);
        BackgroundHelper.setBackground(dialogTopPart, (NinePatchDrawable) ResourceUtils.getDrawable(currentActivity, R.mipmap.login_top));

        int leftRight = ViewUtils.dpToPx(15, currentActivity);
        LinearLayout dialogCaptionLayout = (LinearLayout) v.findViewById(R.id.moveFromContactsDialogCaptionLayout);
        BackgroundHelper.setBackground(dialogCaptionLayout, (NinePatchDrawable) ResourceUtils.getDrawable(currentActivity, R.mipmap.login_top_content));
        dialogCaptionLayout.setPadding(0, 0, 0, leftRight);

        leftRight = ViewUtils.dpToPx(10, currentActivity);
        LinearLayout dialogMiddlePart = (LinearLayout) v.findViewById(R.id.moveFromContactsDialogMiddlePart);
        BackgroundHelper.setBackground(dialogMiddlePart, (NinePatchDrawable) ResourceUtils.getDrawable(currentActivity, R.mipmap.login_bottom_content));
        dialogMiddlePart.setPadding(leftRight, 0, leftRight, 0);

        LinearLayout dialogBottomPart = (LinearLayout) v.findViewById(R.id.moveFromContactsDialogBottomPart);
        BackgroundHelper.setBackground(dialogBottomPart, (NinePatchDrawable) ResourceUtils.getDrawable(currentActivity, R.mipmap.login_bottom));

        TextView dialogCaption = (TextView) v.findViewById(R.id.moveFromContactsDialogCaptionText);
        ViewUtils.applyFont(dialogCaption, currentActivity);
        ViewUtils.setTextSize(dialogCaption, MoveContactsDialog.textSize);

        loadGroups();

        // values mirrors groups index for index, with an empty string standing for the null
        // placeholder, so contains() checks and adapter positions line up with groups.
        final ArrayList<String> values = new ArrayList<String>();
        for (int i = 0; i < groups.size(); i++) {
            ElementCodec element = groups.get(i);
            if (element != null) {
                values.add(element.getTitle());
            } else {
                values.add("");
            }
        }

        boolean noGroups = false;

        // With no groups the adapter still needs one row to show, so only the hint text is added,
        // and noGroups skips the later setSelection calls that use list indices.
        if (groups.size() == 0) {
            values.add("Выберите группу");
            noGroups = true;
        }

        final ArrayAdapter<String> adapter = new ArrayAdapter<String>(currentActivity, android.R.layout.simple_spinner_item, values) {

            // 5 dp, converted once per adapter and used as the left, top and bottom padding of
            // each row.
            int pixels = ViewUtils.dpToPx(5, currentActivity);

            // Position 0 is the placeholder: it gets a fresh GONE TextView of zero height, so it
            // does not appear in the open list yet can still be selected by code.
            public View getDropDownView(int position, View convertView, ViewGroup parent) {

                View v = null;

                boolean isFirst = position == 0;
                if (isFirst) {
                    // Do not display
                    TextView hidden = new TextView(getContext());
                    v = hidden;
                    v.setVisibility(View.GONE);
                    hidden.setHeight(0);
                    v.setVisibility(View.GONE);
                } else {
                    // convertView is not reused here
                    v = super.getDropDownView(position, null, parent);
                    TextView tv = (TextView) v;
                    v.setBackgroundColor(Color.WHITE);
                    ViewUtils.applyFont(tv, currentActivity);
                    tv.setPadding(pixels, pixels, tv.getPaddingRight(), pixels);
                    ViewUtils.setTextSize(tv, textSize);
                }

                return v;
            }

            // Builds the closed spinner's face. At position 0 the empty placeholder text is
            // replaced with the hint in semi-transparent black, while every other row is drawn in
            // opaque black.
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                TextView tv = (TextView) super.getView(position, convertView, parent);
                if (tv == null) {
                    return convertView;
                }

                tv.setBackgroundColor(Color.WHITE);
                ViewUtils.applyFont(tv, currentActivity);
                tv.setPadding(pixels, pixels, tv.getPaddingRight(), pixels);
                ViewUtils.setTextSize(tv, textSize);

                // The first item is shown as a hint
                boolean isFirst = position == 0;
                tv.setTextColor(Color.parseColor(isFirst ? "#60000000" : "#000000"));
                if (isFirst) {
                    tv.setText("Выберите группу");
                }

                return tv;
            }
        };

        final LinearLayout chooseGroupLayout = (LinearLayout) v.findViewById(R.id.moveFromContactsDialogChooseGroupLayout);
        chooseGroupLayout.setVisibility(View.GONE);
        final RadioButton fromListRb = (RadioButton) v.findViewById(R.id.moveFromContactsDialogRbFromList);
        final RadioButton otherRb = (RadioButton) v.findViewById(R.id.moveFromContactsDialogRbOther);
        otherRb.setText(StringUtils.getString(currentActivity, R.string.add_to_contacts_dialog_new_group_chooser_caption));

        final RadioButton deleteRb = (RadioButton) v.findViewById(R.id.moveFromContactsDialogActionDeleteRb);
        deleteRb.setChecked(true);
        final RadioButton toOtherGroupRb = (RadioButton) v.findViewById(R.id.moveFromContactsDialogActionToOtherGroupRb);

        // Shared by both action radios: the group chooser is visible only while delete is not
        // checked.
        View.OnClickListener onActionClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isChecked = deleteRb != null && deleteRb.isChecked();
                chooseGroupLayout.setVisibility(isChecked ? View.GONE : View.VISIBLE);
            }
        };

        deleteRb.setOnClickListener(onActionClickListener);
        toOtherGroupRb.setOnClickListener(onActionClickListener);


        final EditText groupNameEdit = (EditText) v.findViewById(R.id.moveFromContactsDialogGroupNameEdit);
        ViewUtils.applyFont(groupNameEdit, currentActivity);
        ViewUtils.setTextSize(groupNameEdit, textSize);

        // Touching the name field selects the new-group radio and re-enables focus; returning
        // false lets the field still handle the touch itself.
        groupNameEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (otherRb != null && !otherRb.isChecked()) {
                    otherRb.setChecked(true);
                }

                setEditTextFocusable(groupNameEdit, true);

                return false;
            }
        });

        groupNameEdit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setEditTextFocusable(groupNameEdit, true);
            }
        });

        // Cancel
        final View.OnClickListener onCancelClickListener = new View.OnClickListener() {
            // Reports -1 (no action), hides the keyboard and dismisses; both Cancel and the
            // caption close button use it.
            @Override
            public void onClick(View view) {

                if(listener != null) {
                    listener.onGroupChosen(-1, null, null);
                }

                if(groupNameEdit != null) {
                    BaseActivity.hideKeyboard(currentActivity, groupNameEdit);
                }

                BaseActivity.dismissDialog(currentDialog);
                currentDialog = null;
            }
        };

        final ImageButton btnCancel = (ImageButton) v.findViewById(R.id.moveFromContactsDialogBtnCancel);
        btnCancel.setOnClickListener(onCancelClickListener);

        final ImageButton btnClose = (ImageButton) v.findViewById(R.id.moveFromContactsDialogCaptionBtnClose);
        btnClose.setOnClickListener(onCancelClickListener);

        final LinearLayout fromListLayout = (LinearLayout) v.findViewById(R.id.moveFromContactsDialogSpinnerLayout);
        final Spinner spinner = (Spinner) v.findViewById(R.id.moveFromContactsDialogGroupSpinner);
        spinner.setAdapter(adapter);

        // The arrow image and the whole spinner row both open the spinner's popup.
        View.OnClickListener onSpinnerClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(spinner != null) {
                    spinner.performClick();
                    spinnerTouched = true;
                }
            }
        };
        View spinnerDropDownImage = (ImageView) v.findViewById(R.id.moveFromContactsDialogGroupSpinnerDropdownImage);
        if(spinnerDropDownImage != null) {
            spinnerDropDownImage.setOnClickListener(onSpinnerClickListener);
        }
        if(fromListLayout != null) {
            fromListLayout.setOnClickListener(onSpinnerClickListener);
        }



        // Preselection tries three things in order: fromGroup's position in the list; then, if
        // that fails and contactID is non-negative, the contact's own match; and finally the group
        // titled "My contacts".
        boolean isMyContactsFound = false;
        int selectedItemPosition = -1;
        String selectedGroupName = null;

        if(fromGroup != null) {
            selectedItemPosition = findGroupIndex(fromGroup);
            if(selectedItemPosition >= 0) {
                isMyContactsFound = true;
            }
        }

        // selectedGroupName takes the contact's title here even when findGroupIndex finds nothing,
        // so that title can prefill the new-group field below.
        if(!isMyContactsFound && contactID >= 0 && contact != null) {
            selectedGroupName = contact.getTitle();
            selectedItemPosition = findGroupIndex(contact);
        }

        // Reached only when no name was set and no index was found. The fallback name is kept even
        // if no such group exists, so it can still be used for prefilling.
        if(selectedGroupName == null && selectedItemPosition < 0) {
            selectedItemPosition = findGroupIndexByName("Мои контакты");
            selectedGroupName = "Мои контакты";
        }


        // With groups present, the spinner is set to the target index and then to position 1; the
        // target index is applied again just before show.
        int spinnerPosition = 0;
        if(!noGroups) {
            spinner.setSelection(selectedItemPosition);
            spinnerPosition = 1;
        }

        spinner.setSelection(spinnerPosition);


        // After the ignored first call, any pick switches to the from-list radio, hides the
        // keyboard and makes the name field unfocusable.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {

                // The first callback comes from the initial selection and is ignored
                if(!spinnerInitialized) {
                    spinnerInitialized = true;
                    return;
                }

                if (i >= 0) {
                    if (fromListRb != null && !fromListRb.isChecked()) {
                        fromListRb.setChecked(true);

                    }
                    if (groupNameEdit != null) {
                        BaseActivity.hideKeyboard(currentActivity, groupNameEdit);
                        setEditTextFocusable(groupNameEdit, false);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // A real list match (index 1 or more) preselects the from-list radio and focuses the
        // spinner. Otherwise the name field is prefilled and the new-group radio is selected.
        // post() runs these changes later on the UI thread, after the current setup finishes.
        if (selectedItemPosition > 0) {

            fromListRb.post(new Runnable() {
                @Override
                public void run() {
                    if (fromListRb != null) {
                        fromListRb.setChecked(true);
                    }
                    if (spinner != null) {
                        spinner.requestFocus();
                    }
                }
            });
        } else {

            // The chosen title prefills the field only if no listed group already has it, because
            // OK rejects names found in values. For example, a contact titled Work with no Work
            // group gives "Work", while an existing Work group gives "My contacts".
            if (selectedGroupName != null && !values.contains(selectedGroupName)) {
                groupNameEdit.setText(selectedGroupName);
            } else {
                groupNameEdit.setText("Мои контакты");
            }

            // Puts the cursor at the end of the prefilled text.
            groupNameEdit.setSelection(groupNameEdit.getText().length());

            otherRb.post(new Runnable() {
                @Override
                public void run() {
                    otherRb.setChecked(true);
                }
            });
        }



        ImageButton btnOk = (ImageButton) v.findViewById(R.id.moveFromContactsDialogBtnOk);
        // Delete reports action 0. A move validates its target first: a spinner pick must be past
        // the placeholder, a typed name must be non-empty and must not match any listed title, and
        // a picked group must not already contain contactID. Each failure shows a toast and
        // returns early, leaving the dialog open.
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (deleteRb.isChecked()) {

                    if(listener != null) {
                        listener.onGroupChosen(0, null, null);
                    }

                } else if (toOtherGroupRb.isChecked()) {

                    ElementCodec.ContactGroup groupToAdd = null;
                    String newGroup = null;

                    if (fromListRb != null && fromListRb.isChecked()) {
                        int selectedGroupPosition = spinner.getSelectedItemPosition();

                        groupToAdd = null;
                        // Position 0 is the null placeholder, so only positions 1 and up are real
                        // groups.
                        if (selectedGroupPosition > 0) {
                            groupToAdd = groups.get(selectedGroupPosition);
                        }
                        if(groupToAdd == null) {
                            Toast.makeText(currentActivity, "Необходимо выбрать группу", Toast.LENGTH_LONG).show();
                            return;
                        }
                    } else if (otherRb != null && otherRb.isChecked()) {
                        newGroup = groupNameEdit != null ? groupNameEdit.getText().toString() : null;
                        if (StringUtils.isEmpty(newGroup)) {
                            Toast.makeText(currentActivity, "Необходимо ввести название группы", Toast.LENGTH_LONG).show();
                            return;
                        }
                    }

                    if (newGroup != null && values.contains(newGroup)) {
                        Toast.makeText(currentActivity, "Это название уже занято", Toast.LENGTH_LONG).show();
                        return;
                    } else if(groupToAdd != null) {
                        if(groupToAdd.containsUser(contactID)) {
                            Toast.makeText(currentActivity, "Пользователь уже в группе", Toast.LENGTH_LONG).show();
                            return;
                        }
                    }


                    // Reports 1 for a real move, or -1 when the target is the contact's current
                    // group. A picked group is compared with fromGroup by equals, and a typed name
                    // by fromGroup's title. For example, picking fromGroup itself from the spinner
                    // gives -1.
                    int action = 1;
                    if(fromGroup != null) {
                        if(fromGroup.equals(groupToAdd) || fromGroup.getTitle().equals(newGroup)) {
                            action = -1;
                        }
                    }


                    if(listener != null) {
                        listener.onGroupChosen(action, groupToAdd, newGroup);
                    }
                }

                // The keyboard is hidden through the name field before dismissal, on both the
                // delete and the move paths.
                if(groupNameEdit != null) {
                    BaseActivity.hideKeyboard(currentActivity, groupNameEdit);
                }

                BaseActivity.dismissDialog(currentDialog);
                currentDialog = null;
            }
        });

        // Reports no action (-1) on every dismissal of this dialog. It clears currentDialog only
        // if that field still points here, so a newer dialog shown in the meantime stays tracked.
        newDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {

                if(listener != null) {
                    listener.onGroupChosen(-1, null, null);
                }

                if(groupNameEdit != null) {
                    BaseActivity.hideKeyboard(currentActivity, groupNameEdit);
                }

                if (currentDialog == dialog)
                    currentDialog = null;
            }
        });


        // Runs after all texts and sizes are set, so the measured height reflects the final
        // content.
        matchHeights(fromListLayout, groupNameEdit, fromListRb, otherRb);

        // Reapplies the target index as the last selection before showing, replacing the earlier
        // setSelection(spinnerPosition).
        if(!noGroups) {
            spinner.setSelection(selectedItemPosition);
        }

        currentDialog.show();
    }
}
