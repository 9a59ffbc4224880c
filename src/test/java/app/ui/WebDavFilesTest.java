/*
 * Runs the public files features against a WebDAV server over a temporary folder. setUp fills the
 * folder and starts the server. It points ResourceStrings at the server with one credentials
 * entry. It also registers a Handler on MessageActions that collects the obj of each
 * DownloadStore.MSG_RESULT message into posted. tearDown unregisters the handler and stops the
 * server. DownloadStore tasks are waited for by polling posted while idling the main looper. The
 * screen tests build activities and wait on their state with StandInSession.await.
 */
package app.ui;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CopyOnWriteArrayList;

import app.elements.ElementFactory;
import app.forums.OtherUserPublicFilesFragment;
import app.marks.DownloadsView;
import app.marks.WebDavFilesView;
import ru.talvovan.app_288000054410.ApplicationCustom;
import ru.talvovan.app_288000054410.OtherUserActivity;
import ru.talvovan.app_288000054410.R;
import ru.talvovan.app_288000054410.WebDavDownloadedFilesActivity;
import ru.talvovan.app_288000054410.WebDavPublicFilesActivity;
import ru.talvovan.app_288000054410.StandInSession;
import stubs.server.StandInServer;
import stubs.webdav.WebDavStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The public files' jobs through DownloadStore and the user page's files tab against the WebDAV
 * stand-in (a copy of a folder with users/1001/report.txt and users/1001/photos/notes.txt),
 * login anna:secret1.
 */
@RunWith(RobolectricTestRunner.class)
public class WebDavFilesTest {

    /**
     * JUnit gives each test a fresh folder and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    WebDavStandIn server;
    File root;
    String base;
    /**
     * Collects the results the tasks post, and is cleared before each run.
     */
    final CopyOnWriteArrayList<Object> posted = new CopyOnWriteArrayList<Object>();
    /**
     * Returning false lets the Handler's own handleMessage run as well after the result is
     * recorded.
     */
    final Handler handler = new Handler(Looper.getMainLooper(), msg -> {
        if (msg.what == DownloadStore.MSG_RESULT) {
            posted.add(msg.obj);
        }
        return false;
    });

    @Before
    public void setUp() throws Exception {
        root = temp.newFolder("dav");
        server = startStandIn(root);
        // User 1001's folder on the server, the base of every file URL below.
        base = server.getAddress() + "/users/1001";
        // Registered before any task runs, so no result is missed.
        MessageActions.register(handler);
    }

    /** The stand-in over root, filled with users/1001/report.txt and users/1001/photos/notes.txt, login anna:secret1. */
    public static WebDavStandIn startStandIn(File root) throws Exception {
        // mkdirs also creates users and users/1001, where report.txt is written next.
        new File(root, "users/1001/photos").mkdirs();
        Files.write(new File(root, "users/1001/report.txt").toPath(), "квартал".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(root, "users/1001/photos/notes.txt").toPath(), "n".getBytes(StandardCharsets.UTF_8));
        WebDavStandIn server = WebDavStandIn.start(root.getPath(), 0, "anna", "secret1");
        ResourceStrings.setServerUrl(server.getAddress());
        // Gives the app the credentials for the webdav entry.
        ResourceStrings.addConfig(new ResourceStrings.ResourceConfig("", "webdav", "anna", "secret1"));
        return server;
    }

    @After
    public void tearDown() {
        // Unregistering keeps this test's handler from receiving the next test's messages.
        MessageActions.unregister(handler);
        server.stop();
    }

    /** Runs the task and gives what it posted as message 157. */
    Object run(android.os.AsyncTask<Void, Void, Void> task) throws InterruptedException {
        // Cleared first so that an earlier result is not taken for this task's.
        posted.clear();
        task.execute();
        // Up to 500 tries, 10 ms apart, which is about 5 seconds. Each idle delivers the results
        // posted to the main looper.
        for (int i = 0; i < 500 && posted.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse("no result", posted.isEmpty());
        // Only the first posted object is returned.
        return posted.get(0);
    }

    DownloadStore.ActionResult result(android.os.AsyncTask<Void, Void, Void> task) throws InterruptedException {
        DownloadStore.ActionResult result = (DownloadStore.ActionResult) run(task);
        // Fails, with the error's text as the message, when errorCode is not 0.
        assertEquals(DownloadStore.getErrorText(result.errorCode), 0, result.errorCode);
        return result;
    }

    @Test
    public void downloadsAFileForOpening() throws Exception {
        // The open task for report.txt answers with action 0 and no error.
        DownloadStore.ActionResult found = result(new DownloadStore.FileOpenTask(base + "/report.txt", "t", null, -1, -1, false));
        assertEquals(0, found.action);
        // The download starts from the open task's result. It is polled inline because its result
        // is read directly, without the errorCode check.
        DownloadStore.FileTask download = new DownloadStore.FileTask(found, "t2");
        posted.clear();
        download.execute();
        for (int i = 0; i < 500 && posted.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The download answers with action 5 and a local file in the cache folder that holds the
        // file's text.
        DownloadStore.ActionResult done = (DownloadStore.ActionResult) posted.get(0);
        assertEquals(5, done.action);
        assertEquals("квартал", new String(Files.readAllBytes(done.file.toPath()), StandardCharsets.UTF_8));
        assertTrue(done.file.getParentFile().equals(DownloadStore.getCacheDir()));

        // The downloads screen should now list the one cached file.
        WebDavDownloadedFilesActivity downloads = Robolectric.buildActivity(WebDavDownloadedFilesActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = downloads.findViewById(R.id.webdavDownloadedFilesListView);
        assertEquals(1, list.getAdapter().getCount());
        DownloadsView.FileItem first = (DownloadsView.FileItem) list.getAdapter().getItem(0);
        // Joined together, name and title give report.txt.
        assertEquals("report.txt", first.name + first.title);
        assertTrue(first.isOpenable());

        // The row's menu button opens a popup, and the delete entry is found by its text.
        list.getAdapter().getView(0, null, list).findViewById(R.id.oneWebdavResMenuBtn).performClick();
        android.widget.PopupWindow menu = shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(ru.talvovan.app_288000054410.AllMarksTabTest.clickText(menu.getContentView(),
                downloads.getString(R.string.action_downloaded_file_delete)));
        // Pressing the view with id 2 in the confirmation dialog deletes the cached file, as the
        // next check shows.
        org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(2).performClick();
        assertFalse(done.file.exists());
        // The list updates only after the main looper has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void asksForCredentialsAndRetries() throws Exception {
        // A wrong stored password makes the first request fail, so the screen asks for
        // credentials.
        ResourceStrings.addConfig(new ResourceStrings.ResourceConfig("", "webdav", "anna", "wrong"));
        account.AccountFlags.store(ApplicationCustom.getAppContext(), "company", new java.util.HashSet<String>(java.util.Arrays.asList("files", "webdav")));
        // Starts the screen at user 1001's folder with settings index 0.
        Intent intent = new Intent(ApplicationCustom.getAppContext(), WebDavPublicFilesActivity.class)
                .putExtra("WEBDAV_PUBLIC_FILES_START_URL", base).putExtra("WEBDAV_PUBLIC_FILES_WEBDAV_SETTING_INDEX", 0);
        WebDavPublicFilesActivity screen = Robolectric.buildActivity(WebDavPublicFilesActivity.class, intent).setup().get();
        // A wrong password: the retry gets 401 and a new login dialog opens and stays open; the right one lists the folder.
        android.app.Dialog shown = null;
        // First a wrong password, then the right one. Each round waits for a login dialog that
        // differs from the one used in the round before.
        for (String password : new String[] {"wrong", "secret1"}) {
            // A final copy, so the lambda can compare against the previous round's dialog.
            final android.app.Dialog previous = shown;
            StandInSession.await(() -> ShadowDialog.getLatestDialog() != previous && ShadowDialog.getLatestDialog().isShowing()
                    && ShadowDialog.getLatestDialog().findViewById(R.id.webdavEnterCredentialsLoginText) != null);
            shown = ShadowDialog.getLatestDialog();
            ((android.widget.EditText) shown.findViewById(R.id.webdavEnterCredentialsLoginText)).setText("anna");
            ((android.widget.EditText) shown.findViewById(R.id.webdavEnterCredentialsPasswordText)).setText(password);
            shown.findViewById(R.id.webdavEnterCredentialsBtnOk).performClick();
        }
        ListView list = screen.findViewById(R.id.webdavPublicFilesListView);
        // Passes once at least two entries, report.txt and photos, are listed.
        StandInSession.await(() -> list.getAdapter() != null && list.getAdapter().getCount() >= 2);
    }

    @Test
    public void switchesWhoseFilesAreShown() throws Exception {
        // The folder the shared files view is expected to open, under users/1001c.
        new File(root, "users/1001c/1002").mkdirs();
        // The user page runs against this session too. It is stopped in finally, even if a wait
        // fails.
        StandInServer accounts = StandInSession.start(true);
        try {
            // Opens the user page for element 2:1002 with the shared-files action.
            Intent intent = new Intent().putExtra("bundle_param_element", "2:1002")
                    .putExtra("user_activity", ApplicationCustom.getAppContext().getString(R.string.action_public_files_with_user));
            final OtherUserActivity page = Robolectric.buildActivity(OtherUserActivity.class, intent).setup().get();
            // Waits until the tabs controller shows the public files fragment.
            StandInSession.await(() -> page.tabsController.getCurrentFragment() instanceof OtherUserPublicFilesFragment);
            final WebDavFilesView files = ((OtherUserPublicFilesFragment) page.tabsController.getCurrentFragment()).presenter;
            // Ready once the presenter is initialized at the folder shared with user 1002.
            StandInSession.await(() -> files.initialized && files.currentPath.endsWith("/users/1001c/1002"));
            assertEquals("Общие файлы с \"Борис Иванов\"", files.title);

            // Action 3 with element 1002 of type 2 switches the view to that user's own files, and
            // the folder then exists under root.
            files.performAction(3, null, null, null, ElementFactory.create(1002, 2));
            StandInSession.await(() -> files.initialized && files.currentPath.endsWith("/users/1002"));
            assertEquals("Файлы \"Борис Иванов\"", files.title);
            assertTrue(new File(root, "users/1002").isDirectory());
        } finally {
            StandInSession.stop(accounts);
        }
    }
}
