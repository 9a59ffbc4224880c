package ru.talvovan.app_288000054410;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

import app.core.ServerResponse;
import app.core.ServerSync;
import app.ui.Settings;
import stubs.server.StandInServer;
import stubs.webdav.WebDavStandIn;
import app.ui.ResourceStrings;

/**
 * The app's start under its host, Robolectric (not a test: surefire leaves it out unless named).
 * Loads the app from its manifest (ApplicationCustom runs), starts the launcher activity, or the
 * activity named by -Dlaunch.args="Activity key=value ...", or opens an inner link given as
 * -Dlaunch.args=/global/dialogs (a path on the stand-in server) through InnerLinkRouter (the screens behind the access code
 * are refused by name), shows the screen the start opened on top (the link's; the launcher's sign-up when nobody is
 * signed in), runs the main looper, prints the text
 * of the visible views and writes screen.png in the build dir (-Dbuild.dir, else target/). The stand-in server (stubs/server) runs
 * meanwhile on a free loopback port with stubs/server/data.json (or -Dstand-in.data=FILE), and the
 * app's server setting points at it; -Dsign_in=LOGIN:PASSWORD signs in and syncs first.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp")
public class AppLauncher {

    /** The screens the app keeps behind the access code (the font test and the screens it leads to). */
    private static final java.util.List<Class<?>> BEHIND_THE_ACCESS_CODE = java.util.Arrays.asList(FontTestActivity.class,
            VMGDemoActivity.class, IniContentsActivity.class, AndroidDatabaseManager.class);

    @Test
    public void start() throws Exception {
        String[] args = System.getProperty("launch.args", "").trim().split("\\s+");
        StandInServer server = StandInServer.start(System.getProperty("stand-in.data", "stubs/server/data.json"), 0);
        Settings.setServerAddress(server.getAddress());
        System.out.println("=== stand-in server on " + server.getAddress() + " ===");
        String[] davAccount = System.getProperty("webdav.account", "anna:secret1").split(":", 2);
        WebDavStandIn webdav = WebDavStandIn.start(System.getProperty("webdav.files", "stubs/webdav/files"), 0, davAccount[0], davAccount[1]);
        ResourceStrings.setServerUrl(webdav.getAddress());
        System.out.println("=== WebDAV stand-in on " + webdav.getAddress() + " ===");
        try {
            String[] account = System.getProperty("sign_in", "").split(":", 2);
            if (account.length == 2) {
                ServerResponse signedIn = ServerSync.signIn(account[0], account[1]);
                System.out.println("=== sign-in " + account[0] + ": " + (signedIn.isSuccess() ? "ok" : signedIn.error) + " ===");
            }
            launch(args);
        } finally {
            webdav.stop();
            server.stop();
        }
    }

    private void launch(String[] args) throws Exception {
        Intent intent = new Intent();
        Class<? extends Activity> screen = ContactsMainMenuActivity.class;
        String link = null;
        if (args[0].startsWith("/") || args[0].contains("://")) {
            link = args[0].startsWith("/") ? Settings.urlFor(args[0]) : args[0];
        } else if (!args[0].isEmpty() && !args[0].equals("-") && !args[0].equals("${launch.args}")) {
            String name = args[0].contains(".") ? args[0] : getClass().getPackage().getName() + "." + args[0];
            screen = Class.forName(name).asSubclass(Activity.class);
            if (BEHIND_THE_ACCESS_CODE.contains(screen)) {
                throw new IllegalArgumentException(screen.getSimpleName() + " opens only after the access code "
                        + "(CheckPasswordDialog: Настройки → Техническая информация → Тест шрифтов), not by name");
            }
            for (int i = 1; i < args.length; i++) {
                String[] pair = args[i].split("=", 2);
                intent.putExtra(pair[0], pair.length > 1 ? pair[1] : "");
            }
        }
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        if (link != null) {
            // An inner link goes through the app's own routing from the launcher screen.
            app.ui.InnerLinkRouter.processUrl(link, (BaseActivity) activity, true, null, false, false);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The screen the start opened on top (the link's, or the sign-up when nobody is signed in) is the one shown.
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next != null && next.getComponent() != null) {
            screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(screen, next).setup().get();
        }
        // The screen's server and WebDAV requests run in the background: their answers get 2 s.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        System.out.println("=== " + activity.getClass().getSimpleName() + " ===");
        printTexts(root, "");
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("=== dialog ===");
            printTexts(dialog.getWindow().getDecorView(), "");
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File(System.getProperty("build.dir", "target"), "screen.png");
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("=== screen written to " + out.getAbsolutePath() + " ===");
    }

    private static void printTexts(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i), indent);
            }
        }
    }
}
