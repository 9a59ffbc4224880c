/*
 * Shows one code-entry dialog at a time, kept in a static field, and reports how it ends through a
 * callback. Pressing OK passes the typed text to the validator. Its return value decides whether
 * the error line is cleared, the wrong-code message is shown, or the dialog closes with result 0.
 * Cancel closes it with result 1. A one-element flag is shared by the button handlers and the
 * dismiss listener, which sends 1 only when no button has already sent a result, so each dialog
 * reports at most once.
 */
package app.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.marks.AppSettings;
import ru.talvovan.app_288000054410.BaseActivity;
import ru.talvovan.app_288000054410.R;

public class CheckPasswordDialog {

    /**
     * Dialog currently on screen, or null; show() replaces it, and the handlers clear it after
     * dismissing.
     */
    private static Dialog dialog;
    /**
     * Read from AppSettings on every show() and applied to the caption, the error text and the
     * code field.
     */
    private static float textSize;

    public interface PasswordValidator {
        /** @return 1 - неправильный код; 2 - закрыть диалог */
        int validate(String code);
    }

    public interface CheckPasswordCallback {
        /** @param result 0 - подтверждено; 1 - отмена */
        void onResult(int result);
    }


    public static void show(final BaseActivity activity, final PasswordValidator validator, final CheckPasswordCallback callback) {

        // Any dialog from an earlier call is closed first, so only the newest one stays open.
        BaseActivity.dismissDialog(dialog);
        dialog = null;

        RelativeLayout dialogView = (RelativeLayout) BaseActivity.getInflater(activity).inflate(R.layout.check_pwd_dialog_layout, null);

        dialog = DialogFactory.create(activity, dialogView);
        // No title bar; requested before dialog.show() at the end of this method.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The window itself is transparent, so the visible frame comes only from the four
        // nine-patch backgrounds set below.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        textSize = AppSettings.getTextSize();

        // The same variable is reused for the four stacked parts (top, caption, middle and
        // bottom), each with its own nine-patch image.
        LinearLayout buttonsLayout = (LinearLayout) dialogView.findViewById(R.id.checkPwdDialogTopPart);
        BackgroundHelper.setBackground(buttonsLayout, (NinePatchDrawable) ResourceUtils.getDrawable(activity, R.mipmap.login_top));

        // 15 dp of bottom padding under the caption part, converted to pixels for the current
        // screen.
        int legsHeight = ViewUtils.dpToPx(15.0F, activity);
        buttonsLayout = (LinearLayout) dialogView.findViewById(R.id.checkPwdDialogCaptionLayout);
        BackgroundHelper.setBackground(buttonsLayout, (NinePatchDrawable) ResourceUtils.getDrawable(activity, R.mipmap.login_top_content));
        buttonsLayout.setPadding(0, 0, 0, legsHeight);

        // 10 dp of padding on both sides of the middle part.
        int horzPadding = ViewUtils.dpToPx(10.0F, activity);
        buttonsLayout = (LinearLayout) dialogView.findViewById(R.id.checkPwdDialogMiddlePart);
        BackgroundHelper.setBackground(buttonsLayout, (NinePatchDrawable) ResourceUtils.getDrawable(activity, R.mipmap.login_bottom_content));
        buttonsLayout.setPadding(horzPadding, 0, horzPadding, 0);

        buttonsLayout = (LinearLayout) dialogView.findViewById(R.id.checkPwdDialogBottomPart);
        BackgroundHelper.setBackground(buttonsLayout, (NinePatchDrawable) ResourceUtils.getDrawable(activity, R.mipmap.login_bottom));

        TextView checkPwdCaption = (TextView) dialogView.findViewById(R.id.checkPwdDialogCaptionText);
        ViewUtils.applyFont(checkPwdCaption, activity);
        ViewUtils.setTextSize(checkPwdCaption, textSize);
        checkPwdCaption.setText("Проверка");

        ViewUtils.applyFont((TextView) dialogView.findViewById(R.id.checkPwdDialogActionText));

        // Same value as textSize, used for the error line and the code field.
        float pxSize = textSize;

        final LinearLayout errorLayout = (LinearLayout) dialogView.findViewById(R.id.checkPwdDialogErrorLayout);
        final TextView errorCaption = (TextView) dialogView.findViewById(R.id.checkPwdDialogErrorCaption);
        ViewUtils.applyFont(errorCaption, activity);
        ViewUtils.setTextSize(errorCaption, pxSize);
        errorCaption.setText("Введите код");

        // The error line starts hidden; it keeps this preset text until setError replaces it.
        errorLayout.setVisibility(View.GONE);

        final EditText passwordEdit = (EditText) dialogView.findViewById(R.id.checkPwdDialogPwdEdit);
        ViewUtils.applyFont(passwordEdit, activity);
        ViewUtils.setTextSize(passwordEdit, pxSize);

        passwordEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit hides the error line again, so a wrong-code message lasts only until
                // the user types.
                setError(false, errorLayout, errorCaption, "");
            }
        });

        // An array because anonymous classes can only capture final locals; its single element is
        // the shared "result already sent" flag.
        final boolean[] resultSent = new boolean[1];

        final ImageButton btnOk = (ImageButton) dialogView.findViewById(R.id.checkPwdDialogBtnOk);
        btnOk.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                String password;
                boolean closeDialog = false;

                // Without a validator, OK does nothing and the dialog stays open.
                if (validator == null)
                    return;

                // If the text cannot be read, the validator receives null, so it has to accept
                // null.
                try {
                    password = passwordEdit.getText().toString();
                } catch (Exception e) {
                    password = null;
                }

                int validatorResult = validator.validate(password);

                // Example: if validate returns 1, the wrong-code line appears and the dialog stays
                // open; if it returns 2, the flag is set and 0 is reported. Any value other than
                // 0, 1 or 2 changes nothing.
                switch (validatorResult) {
                    case 0:
                        setError(false, errorLayout, errorCaption, "");
                        break;

                    case 1:
                        setError(true, errorLayout, errorCaption, "Неправильный код");
                        break;

                    case 2:
                        closeDialog = true;
                        setError(false, errorLayout, errorCaption, "");
                        break;
                }

                if (closeDialog) {
                    // Set before dismissing, so the dismiss listener that this dismissal triggers
                    // does not send a second result of 1.
                    resultSent[0] = true;
                    if (callback != null)
                        callback.onResult(0);
                    BaseActivity.hideKeyboard(activity, passwordEdit);
                    BaseActivity.dismissDialog(dialog);
                    dialog = null;
                }
            }
        });

        final ImageButton btnCancel = (ImageButton) dialogView.findViewById(R.id.checkPwdDialogBtnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setError(false, errorLayout, errorCaption, "");
                // Same reason as for OK: the flag stops the dismiss listener from also reporting a
                // cancel.
                resultSent[0] = true;
                if (callback != null)
                    callback.onResult(1);

                BaseActivity.hideKeyboard(activity, passwordEdit);
                BaseActivity.dismissDialog(dialog);
                dialog = null;
            }
        });

        // Covers closings that bypass both buttons, such as a cancel or a later show() call, and
        // reports 1 unless a result was already sent.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if (callback != null && !resultSent[0])
                    callback.onResult(1);
                resultSent[0] = true;

                BaseActivity.hideKeyboard(activity, passwordEdit);
                // Clears the field only if it still holds this dialog, so a dialog opened by a
                // later show() is not lost.
                if (dialog == dialogInterface)
                    dialog = null;
            }
        });

        dialog.show();

        // Posted so that the keyboard request runs after show() has returned and the field is
        // attached to the window.
        passwordEdit.post(new Runnable() {
            @Override
            public void run() {
                BaseActivity.showKeyboard(activity, passwordEdit);
            }
        });
    }

    /**
     * Sets the text, then shows the line when bMustShowed is true and hides it otherwise. A null
     * layout, view or message makes the call do nothing; an empty message is allowed.
     */
    public static void setError(boolean bMustShowed, LinearLayout errorLayout, TextView errorTxt, String textMsg) {
        if ((errorLayout == null) || (errorTxt == null) || (textMsg == null))
            return;

        errorTxt.setText(textMsg);
        errorLayout.setVisibility(bMustShowed ? View.VISIBLE : View.GONE);
    }
}
