package ru.talvovan.app_288000054410;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import app.core.ServerSync;
import app.elements.ElementFactory;
import app.ui.Settings;
import logging.Logger;
import stubs.server.StandInServer;

/** The stand-in server for the sign-up and community screens' tests, a signed-in session, and waits for their tasks. */
class StandInSession {

    static StandInServer start(boolean signIn) throws Exception {
        StandInServer server = StandInServer.start("stubs/server/data.json", 0);
        Settings.setServerAddress(server.getAddress());
        Logger.setToken("");
        ElementFactory.clear();
        if (signIn) {
            ServerSync.signIn("anna@example.org", "secret1");
        }
        return server;
    }

    /** Runs the main looper until the condition holds (a task's answer has come back), at most 5 s. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** A list of the server's state ("elements", "accounts", ...) or of one of its maps (key "forum_messages/4:501"). */
    @SuppressWarnings("unchecked")
    static List<Object> serverList(StandInServer server, String path) {
        Object o = StandInServer.Json.parse(server.dump());
        for (String part : path.split("/", 2)) {
            o = ((Map<String, Object>) o).get(part);
        }
        return (List<Object>) o;
    }
}
