/*
 * Covers inner links end to end, with a server started for each test. UrlParser splits a URL into
 * a global section, a typed element, a unique name or a web app. TalvovanIdLoader resolves a
 * unique name to an element over the network. LinkOpener and InnerLinkRouter turn a link into a
 * tab switch or a started activity. Asynchronous answers are awaited by sleeping and idling the
 * main looper until the fields error and found are set.
 */
package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import model.ElementCodec;
import ru.talvovan.app_288000054410.ContactsMainMenuActivity;
import ru.talvovan.app_288000054410.OneElementActivity;
import ru.talvovan.app_288000054410.OtherUserActivity;
import ru.talvovan.app_288000054410.R;
import ru.talvovan.app_288000054410.StandInSession;
import stubs.server.StandInServer;

/** Inner links: how a link is read, an element known by its unique name looked up on the server, a link opening its page. */
@RunWith(RobolectricTestRunner.class)
public class InnerLinksTest {

    private StandInServer server;
    /**
     * Written by the loader's listener. Null means no answer yet, and an empty string means the
     * lookup succeeded.
     */
    private String error;
    /**
     * The element the last lookup returned, or null when the name is unknown.
     */
    private ElementCodec found;

    @Before
    public void signIn() throws Exception {
        server = StandInSession.start(true);
    }

    @After
    public void stopServer() {
        StandInSession.stop(server);
    }

    @Test
    public void linksOnTheServerAreSectionsElementsOrWebApps() {
        // The links are built on the server's own address, since a foreign host is not read as an
        // inner link.
        String base = server.getAddress();
        UrlParser.ParsedUrl global = UrlParser.parse(base + "/global/dialogs");
        assertTrue(global.isGlobal());
        assertEquals("dialogs", global.globalSection);
        // The path /minitel/type/id/section gives type 4, id 601 and section feed, and the num
        // query value 7 becomes numId.
        UrlParser.ParsedUrl feed = UrlParser.parse(base + "/minitel/4/601/feed?ser=3&num=7");
        assertTrue(feed.isMinitel());
        assertEquals("feed", feed.minitelSection);
        assertEquals(4, feed.elementType);
        assertEquals(601, feed.elementId);
        assertEquals(7, feed.numId);
        // A non-numeric segment after /minitel is taken as a unique name.
        UrlParser.ParsedUrl named = UrlParser.parse(base + "/minitel/garden/info");
        assertTrue(named.isTalvovanUniqueName);
        assertEquals("garden", named.uniqueName);
        assertTrue(UrlParser.parse(base + "/web/calendar").isWebApp());
        // A foreign host with the same path matches none of the link kinds.
        UrlParser.ParsedUrl outside = UrlParser.parse("https://example.com/global/contacts");
        assertFalse(outside.isGlobal() || outside.isMinitel() || outside.isWebApp());
        // An empty string parses to null, not to an empty result.
        assertNull(UrlParser.parse(""));
    }

    private void lookUp(String uniqueName) throws InterruptedException {
        // Reset so that the polling loop below waits for this call's answer, not for a previous
        // one.
        error = null;
        new TalvovanIdLoader(null, "&talvovan_uniqname=" + uniqueName, new TalvovanIdLoader.ResultListener() {
            @Override
            public boolean onResult(String e, ElementCodec element) {
                error = e;
                found = element;
                return true;
            }
        }).execute();
        // Polls up to 200 times, 50 ms apart, which is about 10 seconds. Each idle delivers any
        // result posted to the main looper.
        for (int i = 0; i < 200 && error == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A null error after the loop means the loader never answered.
        assertNotNull("no answer", error);
    }

    @Test
    public void aUniqueNameIsLookedUpOnTheServer() throws Exception {
        lookUp("garden");
        // Success is an empty error together with element 501 of forum type.
        assertEquals("", error);
        assertEquals(501, found.getId());
        assertEquals(ElementCodec.TYPE_FORUM, found.getType());
        // An unknown name gives a null element and a non-empty error.
        lookUp("nobody_here");
        assertNull(found);
        assertTrue(error.length() > 0);
    }

    @Test
    public void aLinkInAMessageOpensItsSectionOrPage() throws Exception {
        final ContactsMainMenuActivity main = Robolectric.buildActivity(ContactsMainMenuActivity.class).setup().get();
        // A global link to the dialogs section selects tab 1 in the running activity instead of
        // starting a new one.
        LinkOpener.open(server.getAddress() + "/global/dialogs", main, null, 0, 0, false);
        assertEquals(1, ((TabLayout) main.findViewById(R.id.main_tabs)).getSelectedTabPosition());
        // A link with a type and an id starts the matching screen at once, here the user page for
        // type 2.
        LinkOpener.open(server.getAddress() + "/minitel/2/1002/info", main, null, 0, 0, false);
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(OtherUserActivity.class.getName(), next.getComponent().getClassName());
        // A unique-name link needs a server lookup first, so its activity starts later and has to
        // be awaited.
        LinkOpener.open(server.getAddress() + "/minitel/garden/feed", main, null, 0, 0, false);
        StandInSession.await(() -> shadowOf(main).peekNextStartedActivity() != null);
        next = shadowOf(main).getNextStartedActivity();
        assertEquals(OneElementActivity.class.getName(), next.getComponent().getClassName());
        // The element is passed on as "type:id", here 4:501.
        assertEquals("4:501", next.getStringExtra("bundle_param_element"));
    }

    @Test
    public void aLinkOpenedAsTheAppsWebAppCarriesTheSessionsToken() {
        ContactsMainMenuActivity main = Robolectric.buildActivity(ContactsMainMenuActivity.class).setup().get();
        // InnerLinkRouter returns 3 here. The started web app gets the URL with its space encoded
        // and with the encoded session token and run_mode=app appended.
        assertEquals(3, InnerLinkRouter.processUrl("https://shop.example/my cart", main, false, null, true, false));
        Intent next = shadowOf(main).getNextStartedActivity();
        // A non-empty token is needed so that the expected URL below proves the token was actually
        // added.
        assertFalse(logging.Logger.getToken().isEmpty());
        assertEquals("https://shop.example/my%20cart?auth_token=" + app.util.StringUtils.encode(logging.Logger.getToken()) + "&run_mode=app",
                next.getStringExtra("web_app_start_url_param"));
    }
}
