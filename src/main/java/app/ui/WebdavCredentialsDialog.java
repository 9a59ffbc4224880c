/*
 * Shows a login-and-password dialog, kept in a static field and replacing any open one, and
 * reports what was entered through a callback. OK and Cancel share one click listener, which tells
 * them apart by the "ok" tag that only OK carries. OK with an empty login or password shows a
 * toast and leaves the dialog open. Cancel, and cancelling the dialog itself, report 1 with null
 * strings. When shown, CredentialsShowListener opens the keyboard for the login field after a
 * delay; every dismissal notifies the activity.
 */
package app.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.util.StringUtils;
import ru.talvovan.app_288000054410.BaseActivity;
import ru.talvovan.app_288000054410.R;

public class WebdavCredentialsDialog {

    public interface CredentialsCallback {
        /** @param result 0 - логин-пароль введены; 1 - отмена */
        void onCredentialsEntered(int result, String login, String password);
    }


    /**
     * The current dialog, or null; handlers clear it only while it still holds their own instance.
     */
    private static Dialog dialog;

    /**
     * Closes the current dialog, if there is one, and forgets it.
     */
    public static void dismissDialog() {
        BaseActivity.dismissDialog(dialog);
        dialog = null;
    }

    public static void show(final BaseActivity activity, final CredentialsCallback callback) {
        // Any earlier dialog is closed even when activity is null and nothing new is shown.
        dismissDialog();

        if (activity == null)
            return;

        View dialogView = BaseActivity.getInflater(activity).inflate(R.layout.webdav_enter_credentials_dialog_layout, null);
        // Also kept in a local, so the listeners below act on this instance even after a later
        // show() has replaced the field.
        Dialog newDialog = DialogFactory.create(activity, dialogView);
        dialog = newDialog;
        // A touch outside cancels the dialog, which runs the cancel listener and then the dismiss
        // listener.
        dialog.setCanceledOnTouchOutside(true);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout buttonsLayout = (LinearLayout) dialogView.findViewById(R.id.webdavEnterCredentialsDialogTopLay);
        BackgroundHelper.setBackground(buttonsLayout, (NinePatchDrawable) ResourceUtils.getDrawable(activity, R.mipmap.login_top));

        int legsHeight = ViewUtils.dpToPx(15.0F, activity);
        buttonsLayout = (LinearLayout) dialogView.findViewById(R.id.webdavEnterCredentialsDialogCaptionLay);
        BackgroundHelper.setBackground(buttonsLayout, (NinePatchDrawable) ResourceUtils.getDrawable(activity, R.mipmap.login_top_content));
        buttonsLayout.setPadding(0, 0, 0, legsHeight);
        ViewUtils.applyFont((TextView) dialogView.findViewById(R.id.webdavEnterCredentialsDialogCaptionText));

        final EditText loginText = (EditText) dialogView.findViewById(R.id.webdavEnterCredentialsLoginText);
        // Both fields get the platform's standard edit-box background.
        loginText.setBackgroundResource(android.R.drawable.editbox_background_normal);
        ViewUtils.applyFont(loginText);

        final EditText passwordText = (EditText) dialogView.findViewById(R.id.webdavEnterCredentialsPasswordText);
        passwordText.setBackgroundResource(android.R.drawable.editbox_background_normal);
        ViewUtils.applyFont(passwordText);

        int horzPadding = ViewUtils.dpToPx(10.0F, activity);
        buttonsLayout = (LinearLayout) dialogView.findViewById(R.id.webdavEnterCredentialsDialogMiddleLay);
        BackgroundHelper.setBackground(buttonsLayout, (NinePatchDrawable) ResourceUtils.getDrawable(activity, R.mipmap.login_bottom_content));
        buttonsLayout.setPadding(horzPadding, 0, horzPadding, 0);

        buttonsLayout = (LinearLayout) dialogView.findViewById(R.id.webdavEnterCredentialsDialogBottomLay);
        BackgroundHelper.setBackground(buttonsLayout, (NinePatchDrawable) ResourceUtils.getDrawable(activity, R.mipmap.login_bottom));

        final ImageView btnOk = (ImageView) dialogView.findViewById(R.id.webdavEnterCredentialsBtnOk);
        // Only OK carries a tag; Cancel's tag stays null, and the shared listener reads that as
        // result 1.
        btnOk.setTag("ok");
        ImageView btnCancel = (ImageView) dialogView.findViewById(R.id.webdavEnterCredentialsBtnCancel);

        View.OnClickListener onClickListener = new View.OnClickListener() {
            public void onClick(View v) {
                if (v == null)
                    return;

                // The default is cancel, with null login and password.
                int result = 1;
                String tag = (String) v.getTag();
                String login = null;
                String password = null;
                // Example: pressing OK with the login filled in and the password empty shows the
                // password toast and returns before the callback, so the dialog stays open for
                // correction.
                if ((tag != null) && tag.equals("ok")) {
                    result = 0;
                    login = loginText.getText().toString();
                    if (StringUtils.isEmpty(login)) {
                        Toast.makeText(activity, "Логин не может быть пустым", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    password = passwordText.getText().toString();
                    if (StringUtils.isEmpty(password)) {
                        Toast.makeText(activity, "Пароль не может быть пустым", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
                // The callback runs before the keyboard is hidden and the dialog is closed.
                if (callback != null)
                    callback.onCredentialsEntered(result, login, password);

                BaseActivity.hideKeyboard(activity, loginText);
                BaseActivity.hideKeyboard(activity, passwordText);

                // Closing by dismissal rather than cancel means the cancel listener does not
                // report a second result.
                BaseActivity.dismissDialog(newDialog);
                if (dialog == newDialog)
                    dialog = null;
            }
        };
        btnOk.setOnClickListener(onClickListener);
        btnCancel.setOnClickListener(onClickListener);

        // Opens the keyboard for the login field 300 ms after the dialog appears.
        dialog.setOnShowListener(new CredentialsShowListener(loginText, activity));

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                // A cancel reports 1 with null strings, the same as the Cancel button.
                if (callback != null)
                    callback.onCredentialsEntered(1, null, null);
            }
        });

        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // Runs after every closing, whatever caused it, so the activity is told each time.
                activity.onDialogDismissed();
                BaseActivity.dismissDialog(newDialog);
                if (dialog == newDialog)
                    dialog = null;
            }
        });

        // A transparent window, so only the nine-patch parts form the visible frame; it is set
        // before show().
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        dialog.show();
    }
}
