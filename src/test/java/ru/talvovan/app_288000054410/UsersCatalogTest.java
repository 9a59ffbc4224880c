package ru.talvovan.app_288000054410;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import app.adapter.ContactItem;
import app.elements.ElementFactory;
import model.ElementCodec;
import stubs.server.StandInServer;
import stubs.server.StandInServer.Json;

/** The users catalog against the stand-in: browse its groups, search, open a user, add a user to a contact group. */
@RunWith(RobolectricTestRunner.class)
public class UsersCatalogTest {

    private StandInServer server;

    @Before
    public void signIn() throws Exception {
        server = StandInSession.start(true);
    }

    @After
    public void stopServer() {
        // Besides stopping the server, this closes the popup menu and dialog the app holds in
        // static fields.
        StandInSession.stop(server);
    }

    /** Taps the row of the open popup menu with the title. */
    public static void tapMenu(String title) {
        PopupWindow window = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Looks for the rows only among the children of the content view's first child.
        ViewGroup list = (ViewGroup) ((ViewGroup) window.getContentView()).getChildAt(0);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.contextMenuItemLayoutText);
            // Rows without a text view are skipped. Idling afterwards runs whatever the tap
            // posted.
            if (text != null && title.equals(text.getText().toString())) {
                list.getChildAt(i).performClick();
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Fails the test when no row matches the title.
        throw new AssertionError("no menu entry " + title);
    }

    @Test
    public void browseSearchAndOpenAUser() throws Exception {
        UsersCatalogActivity activity = Robolectric.buildActivity(UsersCatalogActivity.class).setup().get();
        final ExpandableListView groups = activity.findViewById(R.id.usersCatalogAvailableUsersListView);
        // The server's catalog has two groups. The first child of the first group and the count of
        // the second group's children are checked below.
        StandInSession.await(() -> groups.getExpandableListAdapter().getGroupCount() == 2);
        assertEquals("Борис Иванов", ((ContactItem) groups.getExpandableListAdapter().getChild(0, 0)).name);
        assertEquals(2, groups.getExpandableListAdapter().getChildrenCount(1));

        ((EditText) activity.findViewById(R.id.usersCatalogSearchText)).setText("смир");
        // A part of a surname is enough: the search must find exactly one user and show the
        // results list.
        activity.findViewById(R.id.usersCatalogBtnSearch).performClick();
        final ListView found = activity.findViewById(R.id.usersCatalogCurrentSearchListView);
        StandInSession.await(() -> found.getAdapter().getCount() == 1);
        assertEquals(View.VISIBLE, found.getVisibility());
        View row = found.getAdapter().getView(0, null, found);
        assertEquals("Вера Смирнова", ((TextView) row.findViewById(R.id.ContactsUserName)).getText().toString());

        // Tapping the name starts OtherUserActivity for that user's element, "2:1003".
        row.findViewById(R.id.ContactsUserName).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(activity.getPackageName() + ".OtherUserActivity", started.getComponent().getClassName());
        assertEquals("2:1003", started.getStringExtra("bundle_param_element"));
    }

    @Test
    public void withoutTheServerAnOrganizationListsItsContactsToo() throws Exception {
        // Stopping the server before the screen is built leaves only the list read from the local
        // store.
        server.stop();
        UsersCatalogActivity activity = Robolectric.buildActivity(UsersCatalogActivity.class).setup().get();
        final ExpandableListView stored = activity.findViewById(R.id.usersCatalogAvailableUsersFromDBListView);
        // The stored list's adapter can still be null before loading, so it is checked before its
        // count.
        StandInSession.await(() -> stored.getExpandableListAdapter() != null && stored.getExpandableListAdapter().getGroupCount() == 3);
        // ООО «Пример» (1:10, second by title): Анна, and Борис and Вера, who are in Anna's contact group "Прочие контакты".
        assertEquals(3, stored.getExpandableListAdapter().getChildrenCount(1));
        assertEquals("Борис Иванов", ((ContactItem) stored.getExpandableListAdapter().getChild(1, 1)).name);
    }

    /** The list's row of a group's child, as laid out on the screen. */
    public static View childRow(ExpandableListView list, int group, int child) {
        // Expanding and then idling puts the group's children into the adapter's flat list.
        list.expandGroup(group);
        shadowOf(Looper.getMainLooper()).idle();
        // Without a measure and layout the list creates no row views, and getChildAt would return
        // null.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        // The flat position counts every group and every expanded child above this one. For
        // example, if group 0 is expanded with two children, group 1 child 1 is at flat position
        // 5. getChildAt counts only rows on screen, so the first visible position is subtracted.
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        return list.getChildAt(flat - list.getFirstVisiblePosition());
    }

    @Test
    public void addAUserToAContactGroup() throws Exception {
        // A contact group's "add a contact" opens the catalog on the department the group was made for.
        ContactsMainMenuActivity main = Robolectric.buildActivity(ContactsMainMenuActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ExpandableListView contacts = main.findViewById(R.id.contactsListView);
        // Opens the menu of the first contact group through its menu button.
        contacts.getExpandableListAdapter().getGroupView(0, true, null, contacts)
                .findViewById(R.id.contactListGroupLayoutMenuImgBtnLayout).performClick();
        tapMenu("Добавить контакт в группу");
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The catalog is started with the element of the department the group was made for,
        // "1:11".
        assertEquals("1:11", intent.getStringExtra("USER_CATALOG_ACTIVITY_DEFAULT_GROUP_ELEMENT"));
        UsersCatalogActivity activity = Robolectric.buildActivity(UsersCatalogActivity.class, intent).setup().get();
        final ExpandableListView groups = activity.findViewById(R.id.usersCatalogAvailableUsersListView);
        StandInSession.await(() -> groups.getExpandableListAdapter().getGroupCount() == 2);
        // The catalog opens with that department's group expanded and the other group collapsed.
        assertTrue(groups.isGroupExpanded(0));
        assertFalse(groups.isGroupExpanded(1));

        // Дарья Козлова (1005, Бухгалтерия): her menu, then the dialog with the group "Семья" chosen.
        childRow(groups, 1, 1).findViewById(R.id.ContactsUserMenuImgBtn).performClick();
        tapMenu("Добавить в контакты");
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((RadioButton) dialog.findViewById(R.id.addToContactsDialogRbFromList)).setChecked(true);
        Spinner spinner = dialog.findViewById(R.id.addToContactsDialogGroupSpinner);
        // Picking "from list" enables the group spinner; position 3 is the "Семья" group.
        spinner.setSelection(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Семья", spinner.getSelectedItem());
        dialog.findViewById(R.id.addToContactsDialogBtnOk).performClick();

        // Waits until the app's contact group 3 contains user 1005, which means the server's
        // answer has been applied.
        StandInSession.await(() -> ((ElementCodec.ContactGroup) ElementFactory.create(3, ElementCodec.TYPE_GROUP)).containsUser(1005));
        // In the server's dump, account 1001's third contact group (index 2) must list only user
        // 1005.
        assertEquals(List.of(1005L), Json.object(Json.array(Json.object(Json.object(Json.parse(server.dump()))
                .get("contact_groups")).get("1001")).get(2)).get("contacts"));
        StandInSession.await(() -> "Пользователь добавлен в контакты".equals(ShadowToast.getTextOfLatestToast()));
    }
}
