/*
 * Checks AccountFlags against the Robolectric application context. Storing the community kind with
 * the catalog and branded_app features must make the kind and feature checks answer to match.
 * storeTexts must leave one entry in defaults, and load must bring the branded-app flag back.
 */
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

/** The account-kind and feature checks. */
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
        // Only the last three text arguments are non-empty, and afterwards defaults must hold
        // exactly one entry.
        AccountFlags.storeTexts(context, "", "", "", "", "", "ab", "cd", "4:9");
        assertEquals(1, AccountFlags.defaults.size());
        AccountFlags.load(context);
        assertTrue(AccountFlags.isBrandedApp());
    }
}
