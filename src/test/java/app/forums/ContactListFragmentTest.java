/*
 * Drives the contacts tab of ContactsMainMenuActivity against a StandInServer that is started
 * signed in before each test and stopped after it. The helpers read the ExpandableListView's
 * adapter directly. They give the group titles, user 1001's contact_groups from the server's JSON
 * dump, a group row's menu button and a child row view. Actions that reach the server are followed
 * by StandInSession.await, which polls the list or the dump because results land asynchronously.
 * Menus are tapped through UsersCatalogTest.tapMenu by their visible text.
 */
package app.forums;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import app.store.MarksStore;
import model.ElementCodec;
import ru.talvovan.app_288000054410.ContactsMainMenuActivity;
import ru.talvovan.app_288000054410.R;
import ru.talvovan.app_288000054410.UsersCatalogTest;
import ru.talvovan.app_288000054410.StandInSession;
import ru.talvovan.app_288000054410.utils.Alarmer;
import ru.talvovan.app_288000054410.utils.ReminderReceiver;
import stubs.server.StandInServer;
import stubs.server.StandInServer.Json;

/**
 * The contacts tab from the launcher, against the stand-in (Anna: groups Прочие контакты [Борис, Вера
 * (online)], Друзья [Глеб], Семья []; one important notification).
 */
@RunWith(RobolectricTestRunner.class)
public class ContactListFragmentTest {

    private StandInServer server;
    private ActivityController<ContactsMainMenuActivity> first;
    private ContactsMainMenuActivity activity;
    private ExpandableListView list;

    @Before
    public void start() throws Exception {
        server = StandInSession.start(true);
        first = Robolectric.buildActivity(ContactsMainMenuActivity.class).setup();
        activity = first.get();
        list = activity.findViewById(R.id.contactsListView);
    }

    @After
    public void stop() {
        StandInSession.stop(server);
    }

    private List<String> groupTitles() {
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            titles.add(((ElementCodec) adapter.getGroup(i)).getTitle());
        }
        return titles;
    }

    /**
     * The dump is parsed on each call, so every poll sees the server's current state; each entry
     * is a group object with id and contacts.
     */
    private List<Object> serverGroups() {
        return Json.array(Json.object(Json.object(Json.parse(server.dump())).get("contact_groups")).get("1001"));
    }

    private void groupMenu(int group) {
        list.getExpandableListAdapter().getGroupView(group, true, null, list)
                .findViewById(R.id.contactListGroupLayoutMenuImgBtnLayout).performClick();
    }

    /**
     * Views come from the adapter with no convertView, so they show the adapter's data at the time
     * of the call.
     */
    private View userRow(int group, int child) {
        return list.getExpandableListAdapter().getChildView(group, child, false, null, list);
    }

    @Test
    public void groupsExpandStateIsKeptAndOfflineContactsHide() {
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("contacts_fragment_code") instanceof ContactListFragment);
        assertEquals(List.of("Прочие контакты", "Друзья", "Семья"), groupTitles());
        assertEquals(2, list.getExpandableListAdapter().getChildrenCount(0));
        list.collapseGroup(1);
        // The first activity is paused and stopped before a second is built, so the new instance
        // must read back the saved expand state.
        first.pause().stop();
        activity = Robolectric.buildActivity(ContactsMainMenuActivity.class).setup().get();
        list = activity.findViewById(R.id.contactsListView);
        assertTrue(list.isGroupExpanded(0));
        assertFalse(list.isGroupExpanded(1));

        // Hiding offline contacts must leave only the online contact in group 0.
        shadowOf(activity).clickMenuItem(R.id.action_hide_offline);
        assertEquals(1, list.getExpandableListAdapter().getChildrenCount(0));
        assertEquals("Вера Смирнова", ((ElementCodec) list.getExpandableListAdapter().getChild(0, 0)).getTitle());
    }

    @Test
    public void moveRenameAndDeleteAGroupOnTheServer() throws Exception {
        groupMenu(1);
        UsersCatalogTest.tapMenu("Переместить группу");
        // Moving group 1 to the end reorders the list, and the server's third group must then
        // carry id 2.
        UsersCatalogTest.tapMenu("В конец списка");
        StandInSession.await(() -> groupTitles().equals(List.of("Прочие контакты", "Семья", "Друзья")));
        assertEquals(2L, Json.object(serverGroups().get(2)).get("id"));
        groupMenu(2);
        UsersCatalogTest.tapMenu("Переместить группу");
        UsersCatalogTest.tapMenu("В начало списка"); // after group 0, which stays first
        StandInSession.await(() -> groupTitles().equals(List.of("Прочие контакты", "Друзья", "Семья")));

        groupMenu(1);
        UsersCatalogTest.tapMenu("Переименовать группу");
        AlertDialog rename = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(rename).getView()).setText("Родные");
        rename.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StandInSession.await(() -> groupTitles().contains("Родные"));

        groupMenu(2);
        UsersCatalogTest.tapMenu("Удалить группу");
        // View id 2 of the confirmation dialog is the confirm button; the delete must drop a group
        // both on the server and in the list.
        ShadowDialog.getLatestDialog().findViewById(2).performClick();
        StandInSession.await(() -> serverGroups().size() == 2 && groupTitles().size() == 2);

        // With the server stopped, the same delete must end in the "Группа не удалена" toast.
        server.stop();
        groupMenu(1);
        UsersCatalogTest.tapMenu("Удалить группу");
        ShadowDialog.getLatestDialog().findViewById(2).performClick();
        StandInSession.await(() -> "Группа не удалена".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void moveAContactToAnotherGroupAndRemoveIt() throws Exception {
        userRow(0, 1).findViewById(R.id.ContactsUserMenuImgBtn).performClick();
        UsersCatalogTest.tapMenu("Переместить в группу");
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((RadioButton) dialog.findViewById(R.id.moveFromContactsDialogActionToOtherGroupRb)).setChecked(true);
        ((RadioButton) dialog.findViewById(R.id.moveFromContactsDialogRbFromList)).setChecked(true);
        Spinner spinner = dialog.findViewById(R.id.moveFromContactsDialogGroupSpinner);
        spinner.setSelection(3);
        assertEquals("Семья", spinner.getSelectedItem());
        dialog.findViewById(R.id.moveFromContactsDialogBtnOk).performClick();
        StandInSession.await(() -> list.getExpandableListAdapter().getChildrenCount(2) == 1);
        // Contact 1003 must then be the only one in the server's third group, and list group 2
        // must have one child.
        assertEquals(List.of(1003L), Json.object(serverGroups().get(2)).get("contacts"));

        userRow(2, 0).findViewById(R.id.ContactsUserMenuImgBtn).performClick();
        UsersCatalogTest.tapMenu("Удалить из контактов");
        // Removing the contact must empty that group both in the list and in the server's dump.
        ShadowDialog.getLatestDialog().findViewById(2).performClick();
        StandInSession.await(() -> list.getExpandableListAdapter().getChildrenCount(2) == 0);
        assertEquals(List.of(), Json.object(serverGroups().get(2)).get("contacts"));
    }

    @Test
    public void openAUsersMessagesInfoNoteAndAGroupsElement() {
        View boris = userRow(0, 0);
        // A tap on the name opens the messages screen for element 2:1002, and a tap on the photo
        // opens the user info screen. Each start is taken from the shadow's queue with
        // getNextStartedActivity.
        boris.findViewById(R.id.ContactsUserName).performClick();
        Intent messages = shadowOf(activity).getNextStartedActivity();
        assertEquals("2:1002", messages.getStringExtra("bundle_param_element"));
        assertEquals("Переписка", messages.getStringExtra("user_activity"));
        boris.findViewById(R.id.ContactsUserPhoto).performClick();
        assertEquals("О пользователе", shadowOf(activity).getNextStartedActivity().getStringExtra("user_activity"));

        // A long tap shows the contact's note in a dialog instead of starting a screen.
        boris.findViewById(R.id.ContactsUserName).performLongClick();
        Dialog note = ShadowDialog.getLatestDialog();
        assertEquals("В отпуске до понедельника", ((TextView) note.findViewById(R.id.liveMsgToastText)).getText().toString());

        groupMenu(0);
        // The group menu's info entry must start OneElementActivity for element 1:11.
        UsersCatalogTest.tapMenu("Информация о Отдел продаж");
        Intent info = shadowOf(activity).getNextStartedActivity();
        assertEquals(activity.getPackageName() + ".OneElementActivity", info.getComponent().getClassName());
        assertEquals("1:11", info.getStringExtra("bundle_param_element"));
    }

    @Test
    public void notificationsAndAlarmsStripsOpenTheirScreens() throws Exception {
        // The notifications strip is visible at start, showing the important notification's text.
        // Tapping it opens the important list at id 1.
        View strip = activity.findViewById(R.id.contactlistTalvovanNotificationsLayout);
        assertEquals(View.VISIBLE, strip.getVisibility());
        assertEquals("Вас пригласили в «Закрытый клуб»",
                ((TextView) activity.findViewById(R.id.contactlistTalvovanNotificationsCaption)).getText().toString());
        strip.performClick();
        Intent notifications = shadowOf(activity).getNextStartedActivity();
        assertEquals("Важные", notifications.getStringExtra("talvovan_notification_type"));
        assertEquals(1, notifications.getIntExtra("talvovan_notification_id", -1));

        // A reminder on Вера falls due while the tab is open: the alarm goes off, the strip and her bell show it.
        long due = System.currentTimeMillis() / 1000 + 3;
        // The mark falls due 3 seconds ahead, so right after it is added neither the alarms strip
        // nor the contact's bell may show.
        MarksStore.addMark(new ElementCodec(2, 1003, "Вера"), "позвонить", 0, (int) due, null, "", false, null, null, null);
        ShadowLooper.idleMainLooper();
        View alarms = activity.findViewById(R.id.contactlistAlarmsLayout);
        assertEquals(View.GONE, alarms.getVisibility());
        assertEquals(View.GONE, userRow(0, 1).findViewById(R.id.ContactsUserAlarmAnimationImg).getVisibility());
        // Real time has to pass the due second before the receiver runs, so the loop sleeps in 100
        // ms steps.
        while (System.currentTimeMillis() / 1000 < due) {
            Thread.sleep(100);
        }
        // The receiver is called directly with the Alarmer action instead of waiting for a
        // scheduled broadcast; idling the looper then lets the screen update.
        new ReminderReceiver().onReceive(activity, new Intent(Alarmer.ACTION));
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, alarms.getVisibility());
        assertEquals(View.VISIBLE, userRow(0, 1).findViewById(R.id.ContactsUserAlarmAnimationImg).getVisibility());
        // The strip's counter must equal ElementCodec's active mark count, and tapping the strip
        // must select tab 4.
        assertEquals(String.valueOf(ElementCodec.getActiveMarkCount()),
                ((TextView) activity.findViewById(R.id.contactlistAlarmAnimationCountText)).getText().toString());
        alarms.performClick();
        assertEquals(4, ((TabLayout) activity.findViewById(R.id.main_tabs)).getSelectedTabPosition());
    }
}
