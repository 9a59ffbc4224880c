package ru.talvovan.app_288000054410;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.db.DatabaseHelper;
import app.forums.PublicFilesListFragment;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import app.marks.AppSettings;
import app.store.MarksStore;
import app.ui.PreferenceUtils;
import app.ui.UpdateChecker;
import controllers.ApplicationSettingsController;
import logging.Logger;
import model.ElementCodec;
import ru.talvovan.app_288000054410.utils.DialogInfo;
import stubs.server.StandInServer;

/** Settings, about, fonts, tech info and the developer screens, reached as the app reaches them. */
@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    /**
     * Each test gets its own directory, which holds the edited data file written by
     * signInWithTheCode; JUnit deletes the directory after the test.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private StandInServer server;

    @After
    public void stopServer() {
        // Some tests, such as the start-tab and colour-picker ones, never start a server, so there
        // is nothing to stop.
        if (server != null) {
            StandInSession.stop(server); // also closes the code dialog the app keeps in a static field
        }
    }

    private static <T extends Activity> T next(Activity from, Class<T> type) {
        // The shadow hands back the intent that `from` started most recently and removes it from
        // its queue, so a second call for the same start finds nothing.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // The new activity is built from the same intent and taken through setup (create, start,
        // resume), so it receives the extras the app passed.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Searches depth first, testing the view itself before its children, and returns the first
     * view whose tag equals `tag`, or null if none does.
     */
    private static View findTagged(View view, String tag) {
        // Because `tag` is the receiver, views with no tag compare as unequal instead of throwing.
        if (tag.equals(view.getTag())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findTagged(((ViewGroup) view).getChildAt(i), tag);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void mainMenuSettingsKeepTheStartTabAndSilentMode() {
        ContactsMainMenuActivity main = Robolectric.buildActivity(ContactsMainMenuActivity.class).setup().get();
        assertTrue(main.onMainMenuItem(R.id.action_main_menu_settings));
        ApplicationSettingsActivity settings = next(main, ApplicationSettingsActivity.class);
        Spinner startTab = settings.findViewById(R.id.appSettingsStartPageSpinner);
        // Calls the listener directly with position 2, as a user's pick would. The assertion below
        // shows that position 2 is stored as the forums tab code.
        startTab.getOnItemSelectedListener().onItemSelected(startTab, null, 2, 2);
        settings.findViewById(R.id.appSettingSilentModeCheckBox).performClick();

        assertEquals("forums_fragment_code", ApplicationSettingsController.getStartTab());
        // A second, newly built settings screen must read the values back, which shows they were
        // stored and not only shown on the first screen.
        ApplicationSettingsActivity again = Robolectric.buildActivity(ApplicationSettingsActivity.class).setup().get();
        assertEquals(2, ((Spinner) again.findViewById(R.id.appSettingsStartPageSpinner)).getSelectedItemPosition());
        assertTrue(((CheckBox) again.findViewById(R.id.appSettingSilentModeCheckBox)).isChecked());
        // "22:00" is the start time the screen shows once silent mode is on; the test never sets a
        // time.
        assertEquals("22:00", ((TextView) again.findViewById(R.id.appSettingsSilentModeStart)).getText().toString());
    }

    @Test
    public void aboutShowsTheVersionAndTheUpdateTheServerOffers() throws Exception {
        server = StandInSession.start(true);
        StandInSession.waitFor(() -> UpdateChecker.getPendingPackageName() != null);
        ApplicationSettingsActivity settings = Robolectric.buildActivity(ApplicationSettingsActivity.class).setup().get();
        settings.findViewById(R.id.appSettingsAboutText).performClick();
        AboutApplicationActivity about = next(settings, AboutApplicationActivity.class);

        // Everything but digits and dots becomes one space, so the assertion sees only the two
        // numbers the screen shows, 1.0 and 1, whatever labels surround them.
        assertEquals("1.0 1", ((TextView) about.findViewById(R.id.aboutAppInfoVersion)).getText().toString()
                .replaceAll("[^0-9.]+", " ").trim());
        // The upgrade block is shown because the server's offer is newer than this build.
        assertEquals(View.VISIBLE, about.findViewById(R.id.aboutAppInfoUpgradeFromPlayMarketLayout).getVisibility());
    }

    @Test
    public void aboutOffersNoUpdateWhenTheServerHasNoNewerVersion() throws Exception {
        // The app at the stand-in's version (2), started afresh: no update answer yet, so the sync asks.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).versionCode = 2;
        // The field is private, so reflection reaches it; setLong takes a null receiver because
        // the field is static.
        java.lang.reflect.Field answeredAt = UpdateChecker.class.getDeclaredField("answeredAt");
        answeredAt.setAccessible(true);
        answeredAt.setLong(null, 0);
        server = StandInSession.start(true);
        // await also runs what the answer posted and fails if no pending package is cleared in
        // time.
        StandInSession.await(() -> UpdateChecker.getPendingPackageName() == null);
        ApplicationSettingsActivity settings = Robolectric.buildActivity(ApplicationSettingsActivity.class).setup().get();
        settings.findViewById(R.id.appSettingsAboutText).performClick();
        AboutApplicationActivity about = next(settings, AboutApplicationActivity.class);
        // With the app at the server's own version there is nothing to offer, so the upgrade block
        // is hidden.
        assertEquals(View.GONE, about.findViewById(R.id.aboutAppInfoUpgradeFromPlayMarketLayout).getVisibility());
    }

    @Test
    public void fontsOfMessagesAreKeptForTheMessageList() throws Exception {
        server = StandInSession.start(true);
        // Starts the main screen on the messages tab, as the start_tab_activity extra asks.
        ContactsMainMenuActivity main = Robolectric.buildActivity(ContactsMainMenuActivity.class,
                new Intent().putExtra("start_tab_activity", "messages_history_fragment_code")).setup().get();
        // Reading the size before the change lets the check below expect exactly one step up,
        // whatever the stored size was.
        float before = AppSettings.getMessageFontSize();
        assertTrue(main.onMainMenuItem(R.id.action_main_menu_fonts));
        FontAdjustmentActivity fonts = next(main, FontAdjustmentActivity.class);
        fonts.findViewById(R.id.fontAdjustMessagesTextSizeIncBtn).performClick();
        ((EditText) fonts.findViewById(R.id.fontAdjustMessagesTextSizeValue)).setText("крупно"); // not a size: refused
        ((EditText) fonts.findViewById(R.id.fontAdjustMessagesLineSpacingSizeValue)).setText("1.5");
        // The increment takes effect, while the non-numeric text is refused, so the size saved is
        // before + 1. Saving also stores the 1.5 spacing and finishes the screen.
        fonts.findViewById(R.id.fontAdjustMessagesSave).performClick();

        assertEquals(before + 1, AppSettings.getMessageFontSize(), 0.01f);
        assertEquals(1.5f, AppSettings.getMessageLineSpacing(), 0.01f);
        assertTrue(fonts.isFinishing());

        // Opens another user's screen for element "2:1002" and waits for its chat tab, a
        // PublicFilesListFragment, to load two messages.
        Intent intent = new Intent().putExtra("bundle_param_element", "2:1002").putExtra("user_activity", "Переписка");
        OtherUserActivity user = Robolectric.buildActivity(OtherUserActivity.class, intent).setup().get();
        StandInSession.await(() -> user.tabsController.getCurrentFragment() instanceof PublicFilesListFragment);
        PublicFilesListFragment chat = (PublicFilesListFragment) user.tabsController.getCurrentFragment();
        StandInSession.await(() -> chat.items.size() == 2);
        // The fragment's message list is the first child of its root view.
        ListView messages = (ListView) ((ViewGroup) chat.getView()).getChildAt(0);
        // Passing a null convertView makes the adapter build a new row, which must apply the
        // stored spacing.
        TextView text = messages.getAdapter().getView(0, null, messages).findViewById(R.id.msgText);
        assertEquals(1.5f, text.getLineSpacingMultiplier(), 0.01f);
    }

    @Test
    public void fontsOfContactGroupsAndMarksTakeEffectInTheirLists() throws Exception {
        // Clearing the data again at the end keeps this test's mark out of later tests.
        DatabaseHelper.deleteAllData(); // the store outlives a test: only this test's mark, none left behind
        server = StandInSession.start(true);
        // These sizes are set straight in AppSettings, not through the fonts screen, so only the
        // lists' reading of them is tested here.
        AppSettings.setSize(AppSettings.KEY_GROUP_SIZE, 21f);
        AppSettings.setSize(AppSettings.KEY_MARKS_SPACING, 1.8f);
        MarksStore.addMark(new ElementCodec(2, 15, "Анна"), "купить билеты", 1, 0, null, "", false, null, null, null);
        ContactsMainMenuActivity contacts = Robolectric.buildActivity(ContactsMainMenuActivity.class).setup().get();
        ExpandableListView groups = contacts.findViewById(R.id.contactsListView);
        TextView group = groups.getExpandableListAdapter().getGroupView(0, true, null, groups).findViewById(R.id.contactListGroupLayoutName);
        // getTextSize returns pixels, so the expected value converts 21 sp with this screen's
        // display metrics.
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 21f, contacts.getResources().getDisplayMetrics()),
                group.getTextSize(), 0.01f);

        ContactsMainMenuActivity marks = Robolectric.buildActivity(ContactsMainMenuActivity.class,
                new Intent().putExtra("start_tab_activity", "all_marks_fragment_code")).setup().get();
        ListView list = marks.findViewById(R.id.allMarksFragmentTotalMarksListView);
        // Filtering on colour 1 leaves only the mark added above, so the list must settle at
        // exactly one row.
        marks.<Spinner>findViewById(R.id.allMarksFragmentColorFilter).setSelection(MarksStore.positionOfColor(1));
        StandInSession.await(() -> list.getAdapter().getCount() == 1);
        TextView text = list.getAdapter().getView(0, null, list).findViewById(R.id.oneMarkElementTextView);
        assertEquals(1.8f, text.getLineSpacingMultiplier(), 0.01f);
        DatabaseHelper.deleteAllData();
    }

    /** Anna signed in on the stand-in with data of this test's own: her account's texts give the code halves "73" and "19". */
    private void signInWithTheCode() throws Exception {
        // String.replace adds the texts object after every occurrence of the user-1001 field. That
        // object gives the account the code halves "73" and "19".
        String data = new String(Files.readAllBytes(Paths.get("stubs/server/data.json")), StandardCharsets.UTF_8)
                .replace("\"user\": 1001,", "\"user\": 1001, \"texts\": {\"key_prefix\": \"73\", \"key_suffix\": \"19\"},");
        // The edited copy goes into the temporary folder, so the shared data file stays unchanged
        // for other tests.
        File file = temp.newFile("data.json");
        Files.write(file.toPath(), data.getBytes(StandardCharsets.UTF_8));
        server = StandInSession.start(file.getPath(), true);
    }

    /** Tech info's «Тест шрифтов» and the account's code in the code dialog: the font test opens. */
    private static ActivityController<FontTestActivity> openFontTest() {
        TechInfoActivity tech = Robolectric.buildActivity(TechInfoActivity.class).setup().get();
        tech.findViewById(R.id.activityTechInfoFontTest).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.checkPwdDialogPwdEdit)).setText("7319");
        // The code typed above, "7319", is the prefix "73" followed by the suffix "19". A right
        // code closes the dialog and starts the font test.
        dialog.findViewById(R.id.checkPwdDialogBtnOk).performClick();
        assertFalse(dialog.isShowing());
        Intent intent = shadowOf(tech).getNextStartedActivity();
        assertEquals(FontTestActivity.class.getName(), intent.getComponent().getClassName());
        // Returns the controller, not the activity, so that a caller can take the screen through
        // pause and stop.
        return Robolectric.buildActivity(FontTestActivity.class, intent).setup();
    }

    @Test
    public void theAccountsCodeOpensTheFontTestWhichKeepsSizeAndSpacing() throws Exception {
        signInWithTheCode();
        ActivityController<FontTestActivity> controller = openFontTest();
        FontTestActivity test = controller.get();
        ((EditText) test.findViewById(R.id.activityFontTestFontSizeValue)).setText("21");
        // The size field was set to 21 above; one tap then raises the line spacing.
        test.findViewById(R.id.activityFontTestIncLineSpacingBtn).performClick();
        // Pausing and stopping is what makes the screen write its values; the stored "21.0" below
        // shows the size was saved as a float.
        controller.pause().stop();

        assertEquals("21.0", PreferenceUtils.getString("fonttests", "fonttests_spsize", "", true));
        FontTestActivity again = openFontTest().get();
        // Opening the font test again through the code dialog must show the saved size.
        assertEquals("21.0", ((EditText) again.findViewById(R.id.activityFontTestFontSizeValue)).getText().toString());
        // The clear-database button is shown only in debug builds.
        assertEquals(Logger.isDebugBuild() ? View.VISIBLE : View.GONE,
                again.findViewById(R.id.activityFontTestClearDB).getVisibility());
    }

    @Test
    public void techInfoSendsTheLogClearsSettingsAndTurnsAWrongCodeAway() throws Exception {
        server = StandInSession.start(false);
        // A font-test value is stored first, so that the clear button below has something to
        // remove.
        PreferenceUtils.putString("fonttests", "fonttests_text", "проба", true);
        TechInfoActivity tech = Robolectric.buildActivity(TechInfoActivity.class).setup().get();
        // The tech info screen shows the address of the server in use.
        assertTrue(((TextView) tech.findViewById(R.id.activityTechInfoServerText)).getText().toString().contains(server.getAddress()));
        tech.findViewById(R.id.activityTechInfoSendLog).performClick();
        StandInSession.waitFor(() -> !server.getReports().isEmpty());
        // A send-log report carries a message ending in the screen's ">tech_info:send_log" marker.
        assertTrue(server.getReports().get(0).get("message").toString().endsWith(">tech_info:send_log"));
        tech.findViewById(R.id.activityTechInfoSendScreenshot).performClick();
        StandInSession.waitFor(() -> server.getReports().size() > 1);
        // The second report, from the screenshot button, carries non-empty screenshot data.
        assertFalse(server.getReports().get(1).get("screenshot").toString().isEmpty());
        tech.findViewById(R.id.activityTechInfoClearIni).performClick();
        // After clearing, the key reads back as the default passed in, so the stored text is gone.
        assertEquals("", PreferenceUtils.getString("fonttests", "fonttests_text", "", true));

        tech.findViewById(R.id.activityTechInfoFontTest).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        View error = dialog.findViewById(R.id.checkPwdDialogErrorLayout);
        dialog.findViewById(R.id.checkPwdDialogBtnOk).performClick();
        // Pressing OK on an empty field leaves the error line hidden.
        assertEquals(View.GONE, error.getVisibility());
        ((EditText) dialog.findViewById(R.id.checkPwdDialogPwdEdit)).setText("1234");
        // The wrong code, 1234, shows "Неправильный код" and keeps the dialog open. No activity is
        // started.
        dialog.findViewById(R.id.checkPwdDialogBtnOk).performClick();
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals("Неправильный код", ((TextView) dialog.findViewById(R.id.checkPwdDialogErrorCaption)).getText().toString());
        assertTrue(dialog.isShowing());
        assertNull(shadowOf(tech).getNextStartedActivity());
    }

    @Test
    public void colourPickerTakesATileAndWarnsOfABadComponent() {
        ActivityEditAdminStartpage editor = Robolectric.buildActivity(ActivityEditAdminStartpage.class).setup().get();
        editor.findViewById(R.id.activityEditAdminStartpageEditFontColorBtnLayout).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.colorPickerDialogRedEdit)).setText("300");
        // The toast appears as soon as the red field holds 300, before OK is pressed.
        assertEquals("Неправильное значение оттенка красного!", ShadowToast.getTextOfLatestToast());
        // Each preset tile carries its colour as a tag. Tapping the tile tagged "#0080FF" puts the
        // colour into the HTML field without the "#".
        findTagged(dialog.findViewById(R.id.colorPickerDialogDefColorsLayout), "#0080FF").performClick();
        assertEquals("0080FF", ((EditText) dialog.findViewById(R.id.colorPickerDialogHtmlColorEdit)).getText().toString());
        dialog.findViewById(R.id.colorPickerDialogBtnOk).performClick();

        // After OK, the editor's colour button shows the chosen colour with its "#".
        assertEquals("#0080FF", ((TextView) editor.findViewById(R.id.activityEditAdminStartpageEditFontColorBtnText)).getText().toString());
    }

    @Test
    public void errorDialogSendsItsTextAsAReport() throws Exception {
        server = StandInSession.start(false);
        TechInfoActivity activity = Robolectric.buildActivity(TechInfoActivity.class).setup().get();
        DialogActivity.showDialog(activity, new DialogInfo("Ошибка", "Нет связи", 1, -1), null, true);
        // The error dialog's send-logs link sends the dialog's title and text to the server as a
        // report.
        ShadowDialog.getLatestDialog().findViewById(R.id.globalDialogSendLogs).performClick();
        StandInSession.waitFor(() -> !server.getReports().isEmpty());

        // The message is built from the screen's class name, ">error_dlg:", and the quoted title
        // and text joined by " -> ". The report's "what" field is "отчета".
        assertEquals("TechInfoActivity>error_dlg:\"Ошибка\" -> \"Нет связи\"", server.getReports().get(0).get("message"));
        assertEquals("отчета", server.getReports().get(0).get("what"));

        // Settings: "offer to send an error report" off, the dialog has no link.
        ApplicationSettingsActivity settings = Robolectric.buildActivity(ApplicationSettingsActivity.class).setup().get();
        settings.findViewById(R.id.appSettingsShowReportDialogCheckBox).performClick();
        DialogActivity.showDialog(activity, new DialogInfo("Ошибка", "Нет связи", 1, -1), null, true);
        // With the offer turned off, the same dialog is built without the send-logs link.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.globalDialogSendLogs).getVisibility());
        DialogActivity.closeDialog(); // the app keeps it in a static field, which would leak into the next test
    }

    @Test
    public void vmgDemoListsTheDrawablesAndScalesThem() throws Exception {
        signInWithTheCode();
        FontTestActivity fontTest = openFontTest().get();
        fontTest.findViewById(R.id.activityFontTestVMG).performClick();
        // The VMG demo is reached only through the font test, so it needs the code sign-in first.
        VMGDemoActivity demo = next(fontTest, VMGDemoActivity.class);
        ListView list = demo.findViewById(R.id.vmgDemoListView);
        // The list has one row for each public field of VmgConstants; getFields counts only public
        // fields.
        assertEquals(forums.VmgConstants.class.getFields().length, list.getAdapter().getCount());
        demo.findViewById(R.id.vmgDemoBtnInc).performClick();
        // A single tap on the increase button shows 110%.
        assertEquals("110%", ((TextView) demo.findViewById(R.id.vmgDemoCurrValue)).getText().toString());
        assertFalse(list.getAdapter().getItem(0).toString().isEmpty());
    }
}
