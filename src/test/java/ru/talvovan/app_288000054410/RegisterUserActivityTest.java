/*
 * Tests the sign-up screen against a server started with false, with a fresh RegisterUserActivity
 * for each test. An address the server already knows leads to a second step whose enter button
 * finishes with RESULT_OK and saves the login in the "credentials" preferences. A new address
 * opens the form. There, region, province and city are chosen in turn, each choice loading the
 * next list. Consent must be ticked before submitting creates the user on the server and makes it
 * the current user.
 */
package ru.talvovan.app_288000054410;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import core.CurrentUser;
import logging.Logger;
import stubs.server.StandInServer;

/** Jobs 1 and 2: the e-mail check, and the sign-up form with its location cascade, consent and token. */
@RunWith(RobolectricTestRunner.class)
public class RegisterUserActivityTest {

    private StandInServer server;
    private RegisterUserActivity screen;

    @Before
    public void start() throws Exception {
        server = StandInSession.start(false);
        screen = Robolectric.buildActivity(RegisterUserActivity.class).setup().get();
    }

    @After
    public void stop() {
        // The server is stopped directly here, unlike the other classes, which go through
        // StandInSession.stop.
        server.stop();
    }

    /**
     * Waits for either the form or the second step, so the same helper serves known and new
     * addresses.
     */
    private void checkEmail(String email) throws Exception {
        ((EditText) screen.findViewById(R.id.registrationEmailEditText)).setText(email);
        screen.findViewById(R.id.registrationEmailNextBtn).performClick();
        View form = screen.findViewById(R.id.registrationScrollView);
        View second = screen.findViewById(R.id.registrationEmailSecondStepLayout);
        StandInSession.waitFor(() -> form.getVisibility() == View.VISIBLE || second.getVisibility() == View.VISIBLE);
    }

    /**
     * Matches entries by their String.valueOf text and settles after selecting, since a selection
     * may load the next list. An absent name fails the test.
     */
    private static void select(Spinner spinner, String name) {
        for (int i = 0; i < spinner.getCount(); i++) {
            if (name.equals(String.valueOf(spinner.getItemAtPosition(i)))) {
                spinner.setSelection(i);
                settle();
                return;
            }
        }
        throw new AssertionError(name + " not in the list");
    }

    /** Lets the lists' requests and their answers run out (a selection may load the next list). */
    private static void settle() {
        // Ten rounds of a 30 ms sleep followed by a looper idle, about 300 ms. An interrupt ends
        // the loop early.
        for (int i = 0; i < 10; i++) {
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                return;
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void registeredEmailSignsIn() throws Exception {
        // With the address still empty, the click only shows a toast.
        screen.findViewById(R.id.registrationEmailNextBtn).performClick();
        assertEquals("Необходимо ввести email", ShadowToast.getTextOfLatestToast());

        checkEmail("anna@example.org");
        TextView text = screen.findViewById(R.id.registrationEmailSecondStepText);
        assertTrue(text.getText().toString().startsWith("Пользователь с таким E-mail уже зарегистрирован"));
        screen.findViewById(R.id.registrationEmailSecondStepBtnEnter).performClick();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("anna@example.org", screen.getSharedPreferences("credentials", Context.MODE_PRIVATE).getString("login", ""));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void formCreatesTheAccountAndSignsIn() throws Exception {
        checkEmail("dina@example.org");
        assertEquals("dina@example.org", ((EditText) screen.findViewById(R.id.registrationEmailValue)).getText().toString());

        Spinner region = screen.findViewById(R.id.registrationRegionSpinner);
        Spinner province = screen.findViewById(R.id.registrationProvinceSpinner);
        Spinner city = screen.findViewById(R.id.registrationCitySpinner);
        // Each list is awaited until it has more than one entry, then settled so that answers
        // still arriving are applied before a selection.
        StandInSession.waitFor(() -> region.getCount() > 1);
        settle();
        select(region, "Московская область");
        StandInSession.waitFor(() -> province.getCount() > 1);
        settle();
        select(province, "Одинцовский район");
        StandInSession.waitFor(() -> city.getCount() > 1);
        settle();
        select(city, "Одинцово");
        // Loading the city list must leave the chosen province selected.
        assertEquals("Одинцовский район", province.getSelectedItem());

        ((EditText) screen.findViewById(R.id.registrationPasswordlValue)).setText("secret9");
        ((EditText) screen.findViewById(R.id.registrationRepeatPasswordValue)).setText("secret9");
        ((EditText) screen.findViewById(R.id.registrationFirstNameValue)).setText("Дина");
        ((EditText) screen.findViewById(R.id.registrationLastNameValue)).setText("Орлова");
        screen.findViewById(R.id.registrationBtn).performClick();
        // Without the consent box ticked, the form is refused with this toast.
        assertEquals("Необходимо принять условия конфиденциальности!", ShadowToast.getTextOfLatestToast());

        ((CheckBox) screen.findViewById(R.id.registrationConfidenceCheckBox)).setChecked(true);
        screen.findViewById(R.id.registrationBtn).performClick();
        // Submission finishes the screen asynchronously.
        StandInSession.waitFor(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

        Map<String, Object> user = null;
        // The new user is found in the server's "elements" list by its title, first and last name
        // joined by a space. If there are several matches, the last one wins.
        for (Object e : StandInSession.serverList(server, "elements")) {
            if ("Дина Орлова".equals(((Map<String, Object>) e).get("title"))) {
                user = (Map<String, Object>) e;
            }
        }
        assertNotNull(user);
        // The stored "sity" parameter is expected to be "2" for the chosen Одинцово.
        assertEquals("2", ((Map<String, Object>) user.get("params")).get("sity"));
        long id = (Long) user.get("id");
        // The current user changes asynchronously after sign-up, so the test waits for the new id.
        StandInSession.waitFor(() -> CurrentUser.getId() == id);
        assertEquals(id, CurrentUser.getId());
        assertTrue(Logger.isActive());
    }
}
