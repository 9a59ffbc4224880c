/*
 * Wires the tech info screen's text views to one click handler. bindViews gives all five views the
 * app font, makes this controller the listener of the four buttons and fills in the server line.
 * onClick then tells the buttons apart by reference. bindViews must run before any click, because
 * the button fields start null and onClick compares against them.
 */
package marks;

import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import app.ui.ErrorReporter;
import app.ui.PreferenceUtils;
import app.ui.Settings;
import app.ui.ViewUtils;
import ru.talvovan.app_288000054410.BaseActivity;

/**
 * The tech info screen's behaviour: shows the server the app talks to, sends the log or a picture
 * of the screen to the server, clears the app's settings (the ini sections) and asks the screen to
 * open the font test (which the screen guards with the access code).
 */
public class TechInfoController implements View.OnClickListener {

    /**
     * The controller only signals the request; what happens next is up to the implementer.
     */
    public interface TechInfoCallback {
        void onFontTestRequested();
    }

    private final BaseActivity activity;
    private final TechInfoCallback callback;
    private TextView sendLogButton;
    private TextView sendScreenshotButton;
    private TextView clearIniButton;
    private TextView fontTestButton;

    public TechInfoController(BaseActivity activity, TechInfoCallback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    public void bindViews(TextView serverText, TextView sendLogButton, TextView sendScreenshotButton,
                          TextView clearIniButton, TextView fontTestButton) {
        this.sendLogButton = sendLogButton;
        this.sendScreenshotButton = sendScreenshotButton;
        this.clearIniButton = clearIniButton;
        this.fontTestButton = fontTestButton;
        // The server line gets the font but no listener, since the loop below leaves it out.
        for (TextView view : new TextView[]{serverText, sendLogButton, sendScreenshotButton, clearIniButton, fontTestButton}) {
            ViewUtils.applyFont(view, activity);
        }
        for (TextView view : new TextView[]{sendLogButton, sendScreenshotButton, clearIniButton, fontTestButton}) {
            view.setOnClickListener(this);
        }
        String address = Settings.getServerAddress();
        // An empty address shows "не задан" (not set) instead of a blank after the label.
        serverText.setText("Сервер: " + (address.length() == 0 ? "не задан" : address));
    }

    @Override
    public void onClick(View view) {
        if (view == sendLogButton) {
            // The suffix added to the debug info records that the report came from this screen's
            // log button.
            ErrorReporter.sendReport(activity, activity.getDebugInfo() + ">tech_info:send_log", "журнала", false, null, null);
        } else if (view == sendScreenshotButton) {
            ErrorReporter.sendScreenshot(activity, activity.getDebugInfo() + ">tech_info:screenshot");
        } else if (view == clearIniButton) {
            // clearAll returns how many sections it removed, and the toast reports that number.
            int cleared = PreferenceUtils.clearAll();
            Toast.makeText(activity, "Настройки очищены (разделов: " + cleared + ")", Toast.LENGTH_SHORT).show();
        } else if (view == fontTestButton && callback != null) {
            callback.onFontTestRequested();
        }
    }
}
