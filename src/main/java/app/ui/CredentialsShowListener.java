/*
 * When a dialog appears, schedules a KeyboardShowRunnable 300 ms later on the edit text's queue;
 * that runnable reads the two fields to open the keyboard.
 */
package app.ui;

import android.content.DialogInterface;
import android.widget.EditText;

import ru.talvovan.app_288000054410.BaseActivity;

class CredentialsShowListener implements DialogInterface.OnShowListener {

    final EditText editText;
    final BaseActivity activity;

    CredentialsShowListener(EditText _editText, BaseActivity _activity) {
        editText = _editText;
        activity = _activity;
    }

    @Override
    public void onShow(DialogInterface dialogInterface) {
        editText.postDelayed(new KeyboardShowRunnable(this), 300);
    }
}
