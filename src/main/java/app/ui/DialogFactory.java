package app.ui;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

/**
 * Makes the app's custom dialogs: a plain Dialog that shows the given view. The view is installed
 * when the dialog is first shown, so callers may still call requestWindowFeature after create.
 */
public class DialogFactory {

    public static Dialog create(Context context, final View content) {
        return new Dialog(context) {
            @Override
            protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                setContentView(content);
            }
        };
    }
}
