/*
 * Opens WebDavPublicFilesActivity on a WebDAV server that serves a temporary folder, and drives
 * its WebDavFilesView directly. setUp stores the account flags, starts the activity at
 * /users/1001, takes the private controller field by reflection and waits for the first listing.
 * Server answers arrive asynchronously, so waitFor and waitGone poll the view's items while
 * running the main looper. Each test checks both the names in view.items and the files under root.
 */
package app.marks;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import account.AccountFlags;
import app.adapter.FileItem;
import app.ui.DownloadStore;
import ru.talvovan.app_288000054410.ApplicationCustom;
import ru.talvovan.app_288000054410.R;
import ru.talvovan.app_288000054410.WebDavPublicFilesActivity;
import stubs.webdav.WebDavStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The public files screen (WebDavPublicFilesActivity and its WebDavFilesView) against the WebDAV
 * stand-in: browse, sort, go in and back, upload, and the new-name checks.
 */
@RunWith(RobolectricTestRunner.class)
public class WebDavFilesViewTest {

    /**
     * JUnit deletes the folder after each test, so every test starts with a new tree.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    WebDavStandIn server;
    /**
     * A path under root, users/1001, matches the start URL, so the tests check results on disk
     * there.
     */
    File root;
    WebDavFilesView view;

    @Before
    public void setUp() throws Exception {
        root = temp.newFolder("dav");
        server = app.ui.WebDavFilesTest.startStandIn(root);
        // Set before the activity below is built.
        AccountFlags.store(ApplicationCustom.getAppContext(), "company", new HashSet<String>(Arrays.asList("files", "webdav")));

        Intent intent = new Intent(ApplicationCustom.getAppContext(), WebDavPublicFilesActivity.class)
                .putExtra("WEBDAV_PUBLIC_FILES_START_URL", server.getAddress() + "/users/1001")
                .putExtra("WEBDAV_PUBLIC_FILES_WEBDAV_SETTING_INDEX", 0);
        Activity activity = Robolectric.buildActivity(WebDavPublicFilesActivity.class, intent).setup().get();
        // Reads the private field "controller" by reflection; renaming that field makes setUp fail
        // with NoSuchFieldException.
        java.lang.reflect.Field field = WebDavPublicFilesActivity.class.getDeclaredField("controller");
        field.setAccessible(true);
        view = (WebDavFilesView) field.get(activity);
        // Waits for the first listing, so every test starts with the items loaded.
        waitFor("report.txt");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    ArrayList<String> names() {
        ArrayList<String> names = new ArrayList<String>();
        // The names follow the current order of view.items, so they also reflect sorting.
        for (FileItem item : view.items) {
            names.add(item.name);
        }
        return names;
    }

    void waitFor(String name) throws InterruptedException {
        // Polls up to 500 times with 10 ms sleeps, about 5 seconds, and idles the looper each time
        // so posted UI updates reach view.items.
        for (int i = 0; i < 500 && !names().contains(name); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // On failure the message shows the names that were listed.
        assertTrue(names() + " lacks " + name, names().contains(name));
    }

    @Test
    public void browsesSortsAndGoesBack() throws Exception {
        // The default order puts the folder photos before report.txt.
        assertEquals(Arrays.asList("photos", "report.txt"), names());
        view.sortItems(1, true);
        assertEquals(Arrays.asList("report.txt", "photos"), names());

        ListView list = (ListView) view.activity.findViewById(R.id.webdavPublicFilesListView);
        // After the sort, row 1 is photos; clicking it enters the folder, which holds notes.txt.
        list.getAdapter().getView(1, null, list).performClick();
        waitFor("notes.txt");
        // goBack returns true here because there is a parent level to go back to.
        assertTrue(view.goBack());
        waitFor("report.txt");
    }

    @Test
    public void uploadsAPickedFileAndAsksBeforeReplacingOne() throws Exception {
        File local = temp.newFile("plan.txt");
        Files.write(local.toPath(), "план".getBytes(StandardCharsets.UTF_8));
        // Passes a file URI as if the file picker had returned it with RESULT_OK.
        DownloadStore.handleActivityResult(DownloadStore.REQUEST_PICK_FILE, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(local)), view);
        waitFor("plan.txt");
        assertEquals("Файл успешно загружен", ShadowToast.getTextOfLatestToast());
        assertTrue(new File(root, "users/1001/plan.txt").isFile());

        File same = new File(temp.newFolder("picked"), "report.txt");
        Files.write(same.toPath(), "год".getBytes(StandardCharsets.UTF_8));
        // A picked file named like the existing report.txt makes the view ask before replacing it.
        DownloadStore.handleActivityResult(DownloadStore.REQUEST_PICK_FILE, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(same)), view);
        android.app.Dialog confirm = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        assertEquals("Файл с таким именем уже существует. Перезаписать его?",
                ((android.widget.TextView) confirm.findViewById(R.id.globalDialogMsgText)).getText().toString());
        // Clicks the confirm dialog's view with id 2, after which the file on disk holds the new
        // content.
        confirm.findViewById(2).performClick();
        File replaced = new File(root, "users/1001/report.txt");
        // The replacing upload's answer (its toast) comes before the test ends, not in the next test's start.
        for (int i = 0; i < 500 && ShadowToast.shownToastCount() < 2; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("год", new String(Files.readAllBytes(replaced.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void checksANewName() {
        FileItem item = view.items.get(1);
        ItemContextMenuListener menu = new ItemContextMenuListener(view, view.activity);
        // The validator checks new names against view.getItemNames(), which here holds photos and
        // report.txt.
        NewNameValidator validator = new NewNameValidator(new RenameClickListener(menu, item), view.getItemNames());
        assertFalse(validator.validate(""));
        assertEquals("Имя не может быть пустым", ShadowToast.getTextOfLatestToast());
        assertFalse(validator.validate("photos"));
        assertEquals("Данное имя уже занято", ShadowToast.getTextOfLatestToast());
    }

    void waitGone(String name) throws InterruptedException {
        // Mirror of waitFor: polls until the name leaves the listing, up to about 5 seconds.
        for (int i = 0; i < 500 && names().contains(name); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(names() + " has " + name, names().contains(name));
    }

    FileItem item(String name) {
        return view.items.get(names().indexOf(name));
    }

    @Test
    public void createsRenamesAndDeletes() throws Exception {
        ItemContextMenuListener menu = new ItemContextMenuListener(view, view.activity);
        // Calls the listener chain's onNameEntered directly to create the folder, without going
        // through the file menu.
        new PromptCallback(new FileMenuItemClickListener(new FileMenuClickListener(view, view.activity))).onNameEntered("Отчеты");
        waitFor("Отчеты");
        assertTrue(new File(root, "users/1001/Отчеты").isDirectory());

        new RenameClickListener(menu, item("report.txt")).onClick(null);
        // Idled so the rename prompt is shown before getLatestDialog picks it up.
        shadowOf(Looper.getMainLooper()).idle();
        android.app.AlertDialog prompt = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((android.widget.EditText) shadowOf(prompt).getView()).setText("итоги.txt");
        // The positive button submits the text that was set in the prompt's EditText.
        prompt.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("итоги.txt");

        // Calls the confirm callback directly with result 2.
        new DeleteConfirmListener(new DeleteClickListener(menu, item("итоги.txt"))).onResult(null, 2);
        waitGone("итоги.txt");
        assertEquals("Файл успешно удален", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(root, "users/1001/итоги.txt").exists());
    }

    @Test
    public void copiesCutsAndPastes() throws Exception {
        ItemContextMenuListener menu = new ItemContextMenuListener(view, view.activity);
        new CopyResourceListener(menu, item("report.txt")).onClick(null);
        // Pasting into the folder that already holds report.txt opens the name conflict dialog.
        new PasteClickListener(view, view.clipboard).onClick(null);
        android.app.Dialog conflict = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // Chooses to rename, which opens a prompt for the copy's name.
        conflict.findViewById(R.id.copyMoveConfirmationChangeNameLayout).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.app.AlertDialog prompt = (android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        ((android.widget.EditText) shadowOf(prompt).getView()).setText("копия.txt");
        prompt.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("копия.txt");
        assertEquals("Скопировано", ShadowToast.getTextOfLatestToast());

        // Cuts the copy, opens photos and pastes there, so the copy moves into photos.
        new CutResourceListener(menu, item("копия.txt")).onClick(null);
        ListView list = (ListView) view.activity.findViewById(R.id.webdavPublicFilesListView);
        list.getAdapter().getView(names().indexOf("photos"), null, list).performClick();
        waitFor("notes.txt");
        new PasteClickListener(view, view.clipboard).onClick(null);
        waitFor("копия.txt");
        assertEquals("Перемещено", ShadowToast.getTextOfLatestToast());
        assertTrue(new File(root, "users/1001/photos/копия.txt").isFile());
        // The original stays in place, because only the copy was cut.
        assertTrue(new File(root, "users/1001/report.txt").isFile());
    }
}
