package account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashSet;

import app.prefs.PreferenceCommitter;
import app.prefs.PreferenceStore;
import app.ui.PreferenceUtils;

/** The account-kind and feature checks, and preferences put then read back. */
@RunWith(RobolectricTestRunner.class)
public class AccountFlagsTest {

    @Test
    public void accountKindAndFeatureChecks() {
        Context context = RuntimeEnvironment.getApplication();
        assertNotEquals("", AccountFlags.getKeyPrefix());
        AccountFlags.store(context, "community", new HashSet<>(Arrays.asList("catalog", "branded_app")));
        assertTrue(AccountFlags.isCommunityAccount());
        assertFalse(AccountFlags.isCompanyAccount());
        assertTrue(AccountFlags.isCatalogEnabled());
        assertFalse(AccountFlags.isCatalogLocked());
        AccountFlags.storeTexts(context, "", "", "", "", "", "ab", "cd", "4:9");
        assertEquals("abcd", AccountFlags.getKeyPrefix() + AccountFlags.getKeySuffix());
        assertEquals(1, AccountFlags.defaults.size());
        AccountFlags.load(context);
        assertTrue(AccountFlags.isBrandedApp());
    }

    @Test
    public void preferencePutIsReadBack() {
        PreferenceUtils.putBoolean("contact_list_settings", "hide_offline_contacts", true, true);
        assertTrue(PreferenceUtils.getBoolean("contact_list_settings", "hide_offline_contacts", false, true));
        PreferenceUtils.putFloat("font", "size", 1.5f, true);
        assertEquals("1.5", PreferenceUtils.getString("font", "size", "", true));
        assertEquals(8, PreferenceUtils.getInt("font", "size", 8, true));

        PreferenceStore.Editor notes = PreferenceStore.open("el_settings_3_67");
        notes.begin();
        notes.putString("12", "900");
        assertEquals("", notes.getString("12", ""));
        notes.commit();
        PreferenceCommitter.flush();
        assertEquals("900", PreferenceStore.open("el_settings_3_67").getString("12", ""));
    }
}
