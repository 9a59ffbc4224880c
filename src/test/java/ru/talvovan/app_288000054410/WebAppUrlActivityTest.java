package ru.talvovan.app_288000054410;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import app.util.StringUtils;
import logging.Logger;
import stubs.server.StandInServer;

/** Jobs 3 and 4: a page shown in the app gets its auth request answered; the web sign-up signs the new user in. */
@RunWith(RobolectricTestRunner.class)
public class WebAppUrlActivityTest {

    private StandInServer server;

    @Before
    public void start() throws Exception {
        server = StandInSession.start(true);
    }

    @After
    public void stop() {
        server.stop();
    }

    private static <T extends WebAppUrlActivity> T open(Class<T> screen, String url) {
        // The start URL is a path; the first test shows the screen loads it under the server
        // address. No token is asked for at start.
        Intent intent = new Intent().putExtra("web_app_start_url_param", url).putExtra("web_app_need_token_param", false);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** The page hands the app a JSON text through a talvovan-action: link, as its script does. */
    private static boolean pageSays(WebAppUrlActivity screen, final String json) {
        WebView web = screen.findViewById(R.id.webAppUrlWebView);
        // The JSON is percent-encoded so that its quotes and braces survive inside the URI.
        final Uri link = Uri.parse("talvovan-action:" + Uri.encode(json));
        // A minimal request: the link is the only data it carries, and the other answers describe
        // a GET for the main frame after a tap.
        return shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, new WebResourceRequest() {
            public Uri getUrl() { return link; }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new java.util.HashMap<>(); }
        });
    }

    @Test
    public void pageAuthRequestIsAnsweredWithTheToken() throws Exception {
        WebAppUrlActivity screen = open(WebAppUrlActivity.class, "/web/channel/new");
        WebView web = screen.findViewById(R.id.webAppUrlWebView);
        assertEquals(server.getAddress() + "/web/channel/new", shadowOf(web).getLastLoadedUrl());

        String origin = server.getAddress() + "/web/channel/new";
        // A true result means the app took the link as an action and did not load it.
        assertTrue(pageSays(screen, "{\"action\": \"auth\", \"origin\": \"" + origin + "\"}"));
        StandInSession.waitFor(() -> shadowOf(web).getLastLoadedUrl().contains("auth_token="));
        // The page is reloaded at its origin with the current token added as the auth_token
        // parameter.
        assertEquals(StringUtils.addUrlParam(origin, "auth_token", Logger.getToken()), shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void webSignUpStoresTheNewAccount() throws Exception {
        WebRegisterUserActivity screen = open(WebRegisterUserActivity.class, "/web/register");
        // Posts the sign-up form straight to the server and keeps the answer the web page would
        // receive.
        HttpURLConnection c = (HttpURLConnection) new URL(server.getAddress() + "/api/web/register").openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write("email=egor%40example.org&password=secret7&name=%D0%95%D0%B3%D0%BE%D1%80".getBytes("UTF-8"));
        }
        String answer = StringUtils.readStream(c.getInputStream());

        assertTrue(pageSays(screen, answer));
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The new login is stored under "credentials", but the password is not.
        assertEquals("egor@example.org", screen.getSharedPreferences("credentials", Context.MODE_PRIVATE).getString("login", ""));
        assertFalse(screen.getSharedPreferences("credentials", Context.MODE_PRIVATE).contains("password"));
        long egor = 0;
        // Finds the new account's element id by its title in the server's element list.
        for (Object e : StandInSession.serverList(server, "elements")) {
            if ("Егор".equals(((Map<?, ?>) e).get("title"))) {
                egor = (Long) ((Map<?, ?>) e).get("id");
            }
        }
        final long id = egor;
        // Waits until the app's current user is the new account.
        StandInSession.waitFor(() -> core.CurrentUser.getId() == id);
        assertEquals(id, core.CurrentUser.getId());
        // An error answer is not taken, so the link is not consumed.
        assertFalse(pageSays(screen, "{\"error_code\": 0, \"error_text\": \"занято\"}"));
    }
}
