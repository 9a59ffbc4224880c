/*
 * When run, opens the soft keyboard for the owner listener's edit text in the owner's activity.
 */
package app.ui;

import ru.talvovan.app_288000054410.BaseActivity;

class KeyboardShowRunnable implements Runnable {

    final CredentialsShowListener owner;

    KeyboardShowRunnable(CredentialsShowListener _owner) {
        owner = _owner;
    }

    @Override
    public void run() {
        BaseActivity.showKeyboard(owner.activity, owner.editText);
    }
}
