package ru.talvovan.app_288000054410;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import app.core.ServerResponse;
import app.core.ServerSync;
import app.elements.ElementFactory;
import app.ui.PopupMenu;
import app.ui.Settings;
import logging.Logger;
import stubs.server.StandInServer;

/** The tests' stand-in server with a fresh store, Anna signed in if asked, its clean-up, waits for the app's tasks,
 * the main screen opened on a tab and a tap in the app's popup menu. */
public class StandInSession {

    public static StandInServer start(boolean signIn) throws Exception {
        return start("stubs/server/data.json", signIn);
    }

    /** As start(signIn), on the data in the file (a test's own data). */
    public static StandInServer start(String dataFile, boolean signIn) throws Exception {
        StandInServer server = StandInServer.start(dataFile, 0);
        Settings.setServerAddress(server.getAddress());
        Logger.setToken("");
        ElementFactory.clear();
        // The app's shared animators (the badges' blink) ran on the last test's main looper: they start anew.
        app.ui.AnimatorManager.animators.clear();
        app.ui.AnimatorManager.targets.clear();
        if (signIn) {
            assertEquals(ServerResponse.STATUS_OK, ServerSync.signIn("anna@example.org", "secret1").status);
        }
        return server;
    }

    /** Closes the menu and dialog the app keeps in static fields (they would leak into the next test), stops the server. */
    public static void stop(StandInServer server) {
        PopupMenu.dismiss(false);
        Dialog open = ShadowDialog.getLatestDialog();
        if (open != null && open.isShowing()) {
            open.dismiss();
        }
        server.stop();
    }

    /** Runs the main looper until the condition holds (a task's answer has come back), at most 10 s. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** As waitFor, then runs what the answer posted and fails if the condition never held. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        waitFor(condition);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** The main screen started on the tab with the code ("forums_fragment_code", ...), its first posts run. */
    public static ContactsMainMenuActivity openTab(String code) {
        Intent intent = new Intent().putExtra("start_tab_activity", code);
        ContactsMainMenuActivity activity = Robolectric.buildActivity(ContactsMainMenuActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Taps the row of the open popup menu that shows the text. */
    public static void tapMenu(String text) {
        PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertNotNull("no menu", window);
        View item = menuRow(window.getContentView(), text);
        assertNotNull("no menu item " + text, item);
        item.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View menuRow(View v, String text) {
        if (v.getId() == R.id.contextMenuItemLayoutTotalLayout
                && text.equals(((TextView) v.findViewById(R.id.contextMenuItemLayoutText)).getText().toString())) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = menuRow(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** A list of the server's state ("elements", "accounts", ...) or of one of its maps (key "forum_messages/4:501"). */
    @SuppressWarnings("unchecked")
    public static List<Object> serverList(StandInServer server, String path) {
        Object o = StandInServer.Json.parse(server.dump());
        for (String part : path.split("/", 2)) {
            o = ((Map<String, Object>) o).get(part);
        }
        return (List<Object>) o;
    }
}
