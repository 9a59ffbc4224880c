/*
 * Turns in-app link urls into navigation. processUrl trims and parses the url, then either opens a
 * global section, an element section, a web app screen or the external browser, and returns a
 * status code. Global sections go through isGlobalSectionOpened, then launchGlobalSection, which
 * calls parseSection and buildSectionIntent. Element sections go through isMinitelSectionOpened,
 * then launchMinitelSection, which calls buildElementInfo and buildElementIntent; a link carrying
 * a unique name is first resolved by a background TalvovanIdLoader. Each target screen has a key,
 * stored under "NPA_INTENT_LAST_INFO" and checked with NotificationResponseActivity.isSectionOpen,
 * so the key-building branches here must stay in step with one another.
 */
package app.ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import app.forums.ContactListFragment;
import app.forums.ForumLinks;
import app.forums.ElementInfoLinks;
import app.forums.OneElementMessagesFragment;
import app.forums.ForumsFragment;
import app.forums.AllMarksFragment;
import app.forums.MessagesHistoryListFragment;
import app.forums.UserInfoLinks;
import app.forums.PublicFilesListFragment;
import fragments.BrandHomepageFragment;
import app.db.DatabaseHelper;
import app.db.ElementRepository.ElementLookup;
import logging.Logger;
import model.ElementCodec;
import app.state.ElementAccess;
import app.util.ParamsParser;
import app.util.StringUtils;
import ru.talvovan.app_288000054410.ApplicationSettingsActivity;
import ru.talvovan.app_288000054410.BaseActivity;
import ru.talvovan.app_288000054410.ContactsMainMenuActivity;
import ru.talvovan.app_288000054410.GlobalSearchActivity;
import ru.talvovan.app_288000054410.NotificationResponseActivity;
import ru.talvovan.app_288000054410.OneElementActivity;
import ru.talvovan.app_288000054410.OtherUserActivity;
import ru.talvovan.app_288000054410.R;
import ru.talvovan.app_288000054410.ServicesFragment;
import ru.talvovan.app_288000054410.WebAppUrlActivity;

/**
 * All members are static and keep no state between calls; every result depends only on the
 * arguments and on the lookups these methods call.
 */
public class InnerLinkRouter {
    /**
     * Prefix for the log tags that startActivitySafely receives, as in "BILR:start_app=...".
     */
    private static final String TAG = "BILR";

    /**
     * Codes 0 to 2 are SectionInfo.section values and 3 to 6 are ElementInfo.action values; -1
     * stands for an unknown section in both. buildElementInfo's "result > 0" test relies on every
     * element code being positive.
     */
    private static final int CONTACTS_SECTION_ACTION = 0;
    private static final int SETTINGS_SECTION_ACTION = 1;
    private static final int SEARCH_SECTION_ACTION = 2;
    private static final int OTHER_USER_ACTIVITY_ACTION = 3;
    private static final int ELEMENT_ACTIVITY_ACTION = 4;
    private static final int WEBAPP_SERVICE_ACTIVITY_ACTION = 5;
    private static final int EXTERNAL_BROWSER_ACTION = 6;

    /**
     * Built by buildElementInfo and read by launchMinitelSection and buildElementIntent; action
     * decides which activity is started, and params become its string extras.
     */
    public static class ElementInfo {
        public int action;
        /**
         * When non-null, launchMinitelSection logs this text, shows it in a long Toast and
         * navigates nowhere, even if action holds a valid code.
         */
        public String error = null;

        public int type;
        public int id;

        /**
         * Every entry is copied as a string extra onto whatever intent buildElementIntent creates,
         * including the ACTION_VIEW browser intent.
         */
        public HashMap<String, String> params;

        public String url; // source url, also opened by the external browser action
    }

    /**
     * Built only by parseSection; section is one of the three section codes, and params become
     * extras in buildSectionIntent or supply the tab code for in-place switching.
     */
    public static class SectionInfo {
        public int section;

        public HashMap<String, String> params;
    }

    /**
     * Maps a global section name to an action code and extras; returns null for any name not
     * listed. section must be non-null because equals is called on it; launchGlobalSection checks
     * for null and empty names before calling.
     */
    public static SectionInfo parseSection (String section) {
        int result = -1;
        String curLastInfo = null;
        HashMap<String, String> params = new HashMap<>();

        // 1. check section
        if (section.equals("contacts")) {
            // params
            params.put("start_tab_activity", "contacts_fragment_code");
            // change top activity
            result = CONTACTS_SECTION_ACTION;
            curLastInfo = ContactListFragment.getTabTag();
        }
        else if (section.equals("dialogs")) {
            // params
            params.put("start_tab_activity", "messages_history_fragment_code");
            // change top activity
            result = CONTACTS_SECTION_ACTION;
            curLastInfo = MessagesHistoryListFragment.getTabKey();
        }
        else if (section.equals("feeds")) {
            // params
            params.put("start_tab_activity", "forums_fragment_code");
            // change top activity
            result = CONTACTS_SECTION_ACTION;
            curLastInfo = ForumsFragment.getTabId();
        }
        else if (section.equals("apps")) {
            // params
            params.put("start_tab_activity", "services_fragment_code");
            // change top activity
            result = CONTACTS_SECTION_ACTION;
            curLastInfo = ServicesFragment.getServicesScreenId();
        }
        else if (section.equals("marks")) {
            // params
            params.put("start_tab_activity", "all_marks_fragment_code");

            // change top activity
            result = CONTACTS_SECTION_ACTION;
            curLastInfo = AllMarksFragment.getMainTabKey();
        }
        else if (section.equals("home")) {
            // params
            params.put("start_tab_activity", "startpage_fragment_code");
            // change top activity
            result = CONTACTS_SECTION_ACTION;
            curLastInfo = BrandHomepageFragment.getTabKey();
        }
        else if (section.equals("settings")) {
            result = SETTINGS_SECTION_ACTION;
            curLastInfo = ApplicationSettingsActivity.mainScreenKey();
        }
        else if (section.equals("search")) {
            result = SEARCH_SECTION_ACTION;
            curLastInfo = GlobalSearchActivity.screenIdentifier();
        }

        // key of the target screen
        if (curLastInfo != null ) {
            params.put("NPA_INTENT_LAST_INFO", curLastInfo);
        }

        SectionInfo intentInfo = null;
        // An unknown name leaves result at -1 and falls to the null return, so callers never see a
        // SectionInfo with an invalid code.
        if (result == CONTACTS_SECTION_ACTION
                || result == SETTINGS_SECTION_ACTION
                || result == SEARCH_SECTION_ACTION
                ) {
            intentInfo = new SectionInfo();
        }
        else {
            return null;
        }
        intentInfo.section = result;
        intentInfo.params = params;
        return intentInfo;
    }

    /**
     * Returns null for a null info. A section code outside the three known ones also leaves the
     * intent null, and then no extras are copied.
     */
    public static Intent buildSectionIntent (SectionInfo intentInfo, Context context) {
        if (null == intentInfo) {
            return null;
        }

        Intent result = null;

        switch (intentInfo.section) {
            case CONTACTS_SECTION_ACTION:
                result = new Intent(context, ContactsMainMenuActivity.class);
                break;
            case SETTINGS_SECTION_ACTION:
                result = new Intent(context, ApplicationSettingsActivity.class);
                break;
            case SEARCH_SECTION_ACTION:
                result = new Intent(context, GlobalSearchActivity.class);
                break;
        }

        if (result != null) {
            // params is dereferenced without a check, so SectionInfo objects passed here must
            // carry a non-null map; parseSection always sets one.
            for (Map.Entry<String, String> entry: intentInfo.params.entrySet()) {
                BundleUtils.putString(result, entry.getKey(), entry.getValue());
            }
        }
        return result;
    }

    /**
     * Builds the routing data for an element section and never returns null: an unknown section
     * comes back as action -1 with an error set. The url is kept on the result so the external
     * browser action can open it later.
     */
    public static ElementInfo buildElementInfo (String url,
                                                 String section,
                                                 int elementId,
                                                 int elementType,
                                                 Context context,
                                                 int forumMsgSerId,
                                                 int forumMsgNumId, boolean isFromPush) {
        // Type 2 takes every user branch below: the OTHER_USER_ACTIVITY_ACTION target, the user
        // key builders and the "user_activity" start key. isMinitelSectionOpened uses the same
        // test.
        final boolean isUser = (2 == elementType);

        HashMap<String, String> params = new HashMap<String, String>();

        // 1. handle known sections
        String curLastInfo = null;
        int result = -1;
        String view_caption = null;
        String error = null;

        // The dialog, feed and info branches each set the key, action and caption. The key must
        // equal what isMinitelSectionOpened builds for the same section, type and id.
        if (section.equals("dialog")) {
            if (!isUser) {
                view_caption = StringUtils.getString(context, R.string.action_element_messages);
                result = ELEMENT_ACTIVITY_ACTION;
                curLastInfo = OneElementMessagesFragment.buildStateKey(elementType, elementId);
            }
            else {
                view_caption = StringUtils.getString(context, R.string.action_messages_with_user);
                result = OTHER_USER_ACTIVITY_ACTION;
                curLastInfo = PublicFilesListFragment.buildPublicFilesLink(elementId);
            }
        }
        else if (section.equals("feed")) {
            // The element is looked up by id and type, and its "EL_CONTENT" parameter (with "null"
            // passed as the fallback) is parsed into a map of settings. Only "feed_enabled" is
            // read from it here.
            final Map<String, String> el_params_map = ParamsParser.parse(DatabaseHelper.getValueOrDefault(ElementLookup.find(elementId, elementType).getParam("EL_CONTENT"), "null"));

            // The default applies only when the content has no feed_enabled entry. For example, a
            // user element (type 2) without the entry gets "0", so the error is set and no feed
            // screen opens; any other type gets "1" and opens.
            final String default_feeds_enabled = isUser ? "0" : "1"; // default for feeds enabled (user or not)
            if (!isUser) {
                result = ELEMENT_ACTIVITY_ACTION;

                view_caption = StringUtils.getString(context, R.string.action_element_forums);
            } else { // user
                result = OTHER_USER_ACTIVITY_ACTION;

                view_caption = StringUtils.getString(context, R.string.action_forum_with_user);
            }
            curLastInfo = ForumLinks.buildForumLink(elementType, elementId);
            String feeds_enabled = el_params_map.get("feed_enabled");
            feeds_enabled = StringUtils.orDefault(feeds_enabled, default_feeds_enabled);
            // Any value other than exactly "1" blocks navigation: action and key are still filled
            // in, but the error makes launchMinitelSection stop with a Toast.
            if (!feeds_enabled.equals("1")) {
                error = "Канал не доступен";
            }
            // Both message ids must be positive to pass a message position to the feed screen; if
            // either is zero or negative, neither extra is added.
            if (forumMsgSerId > 0 && forumMsgNumId > 0) {
                params.put("forum_msg_ser_id", String.valueOf(forumMsgSerId));
                params.put("forum_msg_num_id", String.valueOf(forumMsgNumId));
            }
        }
        else if (section.equals("app")) {
            // The app section is resolved after the generic parameters are set, because its action
            // depends on access rights and on the element's content.
            result = -1; // process later
        }
        else if (section.equals("info")) {
            view_caption = !isUser ? StringUtils.getString(context, R.string.action_element_info) : StringUtils.getString(context, R.string.action_other_user_info);
            result = !isUser ? ELEMENT_ACTIVITY_ACTION : OTHER_USER_ACTIVITY_ACTION;
            curLastInfo = !isUser ? ElementInfoLinks.buildInfoLink(elementType, elementId) : UserInfoLinks.buildUserInfoLink(elementId);
        }

        if (isFromPush) {
            // Stored as the text "true"; when the link is not from a push the extra is simply
            // absent.
            params.put("bundle_param_from_push", String.valueOf(true));
        }

        if ("app".equals(section)) {
            // Falls back to the external browser only when Logger.isActive() is false and the
            // element is not accessible. buildElementIntent then opens info.url with an auth_token
            // parameter instead of the web app.
            if (!Logger.isActive() && !ElementAccess.isAccessible(elementId, elementType)) {
                result = EXTERNAL_BROWSER_ACTION;
            }
            else {
                // Same EL_CONTENT lookup as the feed branch; here "app_name" and "app_url" give
                // the web app's title and start url.
                final Map<String, String> el_params_map = ParamsParser.parse(DatabaseHelper.getValueOrDefault(ElementLookup.find(elementId, elementType).getParam("EL_CONTENT"), "null"));
                final String mcSystemName = StringUtils.orDefault(el_params_map.get("app_name"), "Сервис");
                // A missing "app_url" falls back to the link itself, and the result is normalized
                // before it is stored as the start url.
                final String mcSystemStartUrl = StringUtils.normalizeUrl(StringUtils.orDefault(el_params_map.get("app_url"), url));
                params.put("web_app_title_param", mcSystemName);
                params.put("web_app_start_url_param", mcSystemStartUrl);
                // The ids string puts the type first. For example, type 5 and id 42 give "5:42"
                // and the log tag "portal_app5:42".
                final String elementIds = String.format("%d:%d", elementType, elementId);
                params.put("web_app_element_ids_param", elementIds);
                params.put("web_app_tag_for_log_param", String.format("portal_app%s", elementIds));
                // Must match the key isMinitelSectionOpened builds for "app", so an already open
                // web app for this element is detected.
                curLastInfo = WebAppUrlActivity.makeElementKey(elementType, elementId);
                result = WEBAPP_SERVICE_ACTIVITY_ACTION;
            }
        } else if (result > 0 && view_caption != null) {
            // for known sections
            String startFragmentKey = isUser ? "user_activity" : "one_element_start_fragment";
            params.put(startFragmentKey, view_caption);
            // The encoded element tells the started activity which element to show;
            // launchMinitelSection compares type and id itself for in-place checks.
            params.put("bundle_param_element", ElementCodec.encode(elementType, elementId));
            params.put("GO_BACK_BY_DEFAULT_ONLY_TAG", String.valueOf(true));
        }

        // Set for every section that produced a key, including blocked feeds and the web app case,
        // but not for the external browser case.
        if (curLastInfo != null ) {
            params.put("NPA_INTENT_LAST_INFO", curLastInfo);
        }

        ElementInfo elementInfo = null;

        // Both branches create the object; the else branch only adds the unknown-action error,
        // which replaces any earlier value of error.
        if (result == ELEMENT_ACTIVITY_ACTION
                || result == OTHER_USER_ACTIVITY_ACTION
                || result == WEBAPP_SERVICE_ACTIVITY_ACTION
                || result == EXTERNAL_BROWSER_ACTION
                ) {
            elementInfo = new ElementInfo();
        }
        else {
            elementInfo = new ElementInfo();
            error = "Неизвестное действие";
        }
        elementInfo.action = result;
        elementInfo.type = elementType;
        elementInfo.id = elementId;
        elementInfo.params = params;
        elementInfo.url = url;
        elementInfo.error = error;

        return elementInfo;
    }

    /**
     * Builds a WebAppUrlActivity intent for a raw url with a fixed title and log tag. Unlike
     * processUrl, it adds no auth_token, push flag or run mode.
     */
    public static Intent buildWebAppIntent (Context context, String url) {
        final Intent result = new Intent(context, WebAppUrlActivity.class);
        BundleUtils.putString(result, "web_app_title_param", "mportal");
        BundleUtils.putString(result, "web_app_start_url_param", url);
        BundleUtils.putString(result, "web_app_tag_for_log_param", "portal_inner_link");
        return result;
    }

    /**
     * Returns null for a null info or for an action without a case here, such as -1. Every case
     * gets all params as string extras.
     */
    public static Intent buildElementIntent (ElementInfo intentInfo, Context context) {
        if (null == intentInfo) {
            return null;
        }

        Intent result = null;

        switch (intentInfo.action) {
            case EXTERNAL_BROWSER_ACTION: {
                // The stored url is normalized, trimmed and given an "auth_token" parameter from
                // Logger.getToken() before the browser opens it.
                final String cleanUrl = StringUtils.trimUrl(StringUtils.normalizeUrl(intentInfo.url));
                final String urlWithAuth = StringUtils.addUrlParam(cleanUrl, "auth_token", Logger.getToken());
                result = new Intent(Intent.ACTION_VIEW, Uri.parse(urlWithAuth));
            } break;
            case OTHER_USER_ACTIVITY_ACTION:
                result = new Intent(context, OtherUserActivity.class);
                break;
            case ELEMENT_ACTIVITY_ACTION:
                result = new Intent(context, OneElementActivity.class);
                break;
            case WEBAPP_SERVICE_ACTIVITY_ACTION: {
                result = new Intent(context, WebAppUrlActivity.class);
            } break;
        }

        if (result != null) {
            for (Map.Entry<String, String> entry: intentInfo.params.entrySet()) {
                BundleUtils.putString(result, entry.getKey(), entry.getValue());
            }
        }
        return result;
    }

    /**
     * Shorthand for processUrlWithDefaults with external browser fallback enabled; the return
     * codes are those of processUrl.
     */
    public static int processUrlAllowExternal (String url, BaseActivity activity, boolean isFromPush) {
        return processUrlWithDefaults(url, activity, isFromPush, true);
    }

    /*
    * Unified inner urls handler:
    *   global section urls (contacts, dialogs, feeds, apps, marks, home, settings, search) open the matching screen,
    *   element section urls (dialog, feed, info, app) need the element type and id, or a unique name to look them up,
    *   any other url is opened as a web app or, if allowed, in the external browser.
    *
    * @return
    *   1 if the url is for a global section (opened unless it is already open)
    *   2 if the url is for an element section (opened unless it is already open, or looked up by unique name)
    *   3 if a web app was started
    *   4 if the external browser was started
    *   -1 if the global section is missing or not known
    *   -2 if the element section is missing, not known or has wrong ids
    *   -4 if the url was not handled
    *   -100 if the url could not be parsed
    */
    public static int processUrlWithDefaults (String url, BaseActivity activity, boolean isFromPush, boolean allowExternalIntent) {
        // Passes no title text and turns off application run mode, so web apps get the default
        // title and no run_mode parameter.
        return processUrl (url, activity, allowExternalIntent, null, false, isFromPush);
    }

    /**
     * Returns the status codes listed above. -200 is only the starting value: if an exception
     * escapes the try block, the finally block logs -200 and the exception then propagates to the
     * caller.
     */
    public static int processUrl (String url,
                                  BaseActivity activity,
                                  boolean allowExternalIntent,
                                  String urlTitleBarText,
                                  boolean runModeIsApplication,
                                  boolean isFromPush)
    {
        // Trimmed once, so parsing, open checks, launches and web app urls all use the same text;
        // the raw url is kept only for logging.
        final String cleanUrl = StringUtils.trimUrl(url);
        int result = -200;
        try {
            // A url that cannot be parsed gives -100 without any navigation.
            final UrlParser.ParsedUrl parsedUrl = UrlParser.parse(cleanUrl);
            if (null == parsedUrl) {
                result = -100;
            }
            else if (parsedUrl.isGlobal()) {
                final String section = parsedUrl.globalSection;
                // Both -1 (unknown name) and -2 (empty name) from the check become -1 here.
                final int alreadyOpen = isGlobalSectionOpened(section, cleanUrl);
                if (alreadyOpen < 0) {
                    result = -1;
                }
                else {
                    if (0 == alreadyOpen) {
                        launchGlobalSection(section, activity, cleanUrl, isFromPush);
                    }
                    // 1 is returned whether the section was launched or already open, so callers
                    // can treat the link as handled in both cases.
                    result = 1; // even for check for opening!
                }
            }
            else if (parsedUrl.isMinitel()) {
                // A unique name replaces numeric ids, so the element must be fetched before any
                // open check or launch can happen.
                if (parsedUrl.isTalvovanUniqueName) {
                    try {
                        // The name is URL-encoded as UTF-8 and sent as a query fragment to the
                        // loader. An encoding failure is caught below and still returns 2.
                        final String elementUrl = "&talvovan_uniqname=" + URLEncoder.encode(parsedUrl.uniqueName, "utf8");
                        new TalvovanIdLoader(activity, elementUrl, new TalvovanIdLoader.ResultListener() {
                            @Override
                            public boolean onResult(String elementUrl, ElementCodec element) {
                                // A found element with an empty returned url is routed like a
                                // direct-id link. Negative open-check codes are ignored silently
                                // here, and launchMinitelSection repeats its own checks.
                                if (null != element && StringUtils.isEmpty(elementUrl)) {
                                    final int alreadyOpen = isMinitelSectionOpened(parsedUrl.minitelSection, element.getId(), element.getType(), cleanUrl);
                                    if (0 == alreadyOpen) {
                                        launchMinitelSection(cleanUrl, parsedUrl.minitelSection, element.getId(), element.getType(), parsedUrl.serId, parsedUrl.numId, activity, isFromPush);
                                    }
                                } else if (parsedUrl.isWebApp() || runModeIsApplication) {
                                    final String webAppUrl = StringUtils.addUrlParam((StringUtils.normalizeUrl(cleanUrl)), "auth_token", Logger.getToken());
                                    final String mcUrl = runModeIsApplication ? StringUtils.addUrlParam(webAppUrl, "run_mode", "app")
                                            : webAppUrl;
                                    final Intent webAppIntent = new Intent(activity, WebAppUrlActivity.class);
                                    BundleUtils.putString(webAppIntent, "web_app_title_param", StringUtils.orDefault(urlTitleBarText, "Приложение"));
                                    BundleUtils.putString(webAppIntent, "web_app_start_url_param", mcUrl);
                                    BundleUtils.putBoolean(webAppIntent, "web_app_back_is_arrow_param", false);
                                    BundleUtils.putBoolean(webAppIntent, "web_app_open_in_app", runModeIsApplication);
                                    BundleUtils.putString(webAppIntent, "bundle_param_from_push", String.valueOf(isFromPush));
                                    // startActivitySafely receives the intent plus a description
                                    // built from TAG and the final url.
                                    BaseActivity.startActivitySafely(activity, webAppIntent, String.format("%s:start_app=%s", TAG, mcUrl));
                                } else if (allowExternalIntent) {
                                    final String urlWithAuth = StringUtils.addUrlParam((StringUtils.normalizeUrl(cleanUrl)), "auth_token", Logger.getToken());
                                    final Intent openIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlWithAuth));
                                    BaseActivity.startActivitySafely(activity, openIntent, String.format("%s:external_browser_url -> %s", TAG, urlWithAuth));
                                }
                                // The listener returns true in every case, whatever branch ran.
                                return true;
                            }
                        }).execute();
                        // 2 is returned at once, before the lookup finishes, so it does not tell
                        // whether any screen was opened.
                        result = 2; // the element is looked up in the background
                    } catch (Exception ex) {
                        LogUtils.logException(ex);
                        LogUtils.warn(TAG, String.format("processUrlAsTalvovanInnerLink url=\"%s\" talvovanUniqueNameDetected error=%s", StringUtils.orDefault(url, "(null)"), ex.getMessage()));
                        result = 2;
                    }
                } else {
                    // Direct ids from the parsed url; every negative code from the check (unknown
                    // section -1, empty section -2, negative ids -3) is reported as -2.
                    final int alreadyOpen = isMinitelSectionOpened(parsedUrl.minitelSection, parsedUrl.elementId, parsedUrl.elementType, cleanUrl);
                    if (alreadyOpen < 0) {
                        result = -2;
                    } else {
                        if (0 == alreadyOpen) {
                            launchMinitelSection(cleanUrl, parsedUrl.minitelSection, parsedUrl.elementId, parsedUrl.elementType, parsedUrl.serId, parsedUrl.numId, activity, isFromPush);
                        }
                        // As with global sections, 2 covers both a new launch and a section that
                        // was already open.
                        result = 2; // even for check for opening!
                    }
                }
            }
            else if (parsedUrl.isWebApp() || runModeIsApplication) {
                final String webAppUrl = StringUtils.addUrlParam((StringUtils.normalizeUrl(cleanUrl)), "auth_token", Logger.getToken());
                final String mcUrl = runModeIsApplication ? StringUtils.addUrlParam(webAppUrl, "run_mode", "app") : webAppUrl;

                final Intent webAppIntent = new Intent(activity, WebAppUrlActivity.class);
                // Without a given title text the screen title falls back to "Приложение".
                BundleUtils.putString(webAppIntent, "web_app_title_param", StringUtils.orDefault(urlTitleBarText, "Приложение"));
                BundleUtils.putString(webAppIntent, "web_app_start_url_param", mcUrl);
                BundleUtils.putBoolean(webAppIntent, "web_app_back_is_arrow_param", false);
                BundleUtils.putString(webAppIntent, "bundle_param_from_push", String.valueOf(isFromPush));
                BundleUtils.putBoolean(webAppIntent, "web_app_open_in_app", runModeIsApplication);
                BaseActivity.startActivitySafely(activity, webAppIntent, String.format("%s:start_app=%s", TAG, mcUrl));
                result = 3;
            }
            else if (allowExternalIntent) {
                // Only for non-web-app urls when the caller allows leaving the app; the url is
                // normalized but gets no auth_token here.
                final String urlWithAuth = StringUtils.normalizeUrl(cleanUrl);
                final Uri uri = Uri.parse(urlWithAuth);
                final Intent openIntent = new Intent(Intent.ACTION_VIEW, uri);
                BaseActivity.startActivitySafely(activity, openIntent, String.format("%s:external_browser_url -> %s", TAG, urlWithAuth));
                result = 4;
            }
            else {
                // The url was parsed but matched no route and external opening was not allowed.
                result = -4;
                LogUtils.error(TAG, String.format("processUrlAsTalvovanInnerLink ??? something strange/unknown - url=\"%s\"", url));
            }
        } finally {
            // Runs on every exit path, so each call leaves one log line with the raw url and the
            // final code.
            LogUtils.info(TAG, String.format("processUrlAsTalvovanInnerLink url=\"%s\" res=%d", StringUtils.orDefault(url, "(null)"), result));
        }
        return result;
    }

    /**
     * Returns -2 for a null or empty name, -1 for a name not in the list, and otherwise 1 if
     * NotificationResponseActivity reports the screen open, 0 if not. The name list and keys
     * repeat parseSection and must change together with it.
     */
    public static int isGlobalSectionOpened (String globalSectionName, String sourceUrlForLogging) {
        int alreadyOpen = -1; // means 'no global section found'; on success at least zero (means 'global section not opened yet')
        if (null == globalSectionName || 0 == globalSectionName.length()) {
            alreadyOpen = -2; // means 'no global section specified'
            LogUtils.warn(TAG, String.format("isGlobalSectionAlreadyOpened no global section, url=\"%s\"", StringUtils.orDefault(sourceUrlForLogging, "")));
            return alreadyOpen;
        }

        // 1. usual global elements
        String curLastInfo = null;
        if (globalSectionName.equals("contacts")) {
            curLastInfo = ContactListFragment.getTabTag();
        }
        else if (globalSectionName.equals("dialogs")) {
            curLastInfo = MessagesHistoryListFragment.getTabKey();
        }
        else if (globalSectionName.equals("feeds")) {
            curLastInfo = ForumsFragment.getTabId();
        }
        else if (globalSectionName.equals("apps")) {
            curLastInfo = ServicesFragment.getServicesScreenId();
        }
        else if (globalSectionName.equals("marks")) {
            curLastInfo = AllMarksFragment.getMainTabKey();
        }
        else if (globalSectionName.equals("home")) {
            curLastInfo = BrandHomepageFragment.getTabKey();
        }
        else if (globalSectionName.equals("settings")) {
            curLastInfo = ApplicationSettingsActivity.mainScreenKey();
        }
        else if (globalSectionName.equals("search")) {
            curLastInfo = GlobalSearchActivity.screenIdentifier();
        }
        if (null == curLastInfo) {
            alreadyOpen = -1;
        }
        else {
            alreadyOpen = NotificationResponseActivity.isSectionOpen(curLastInfo) ? 1 : 0;
        }
        return alreadyOpen;
    }

    /**
     * Returns -2 for a null or empty section, -3 if id or type is negative, -1 for an unknown
     * section, and otherwise 1 if the screen is open, 0 if not. Zero ids pass; only negative ones
     * are rejected.
     */
    public static int isMinitelSectionOpened (String minitelSectionName, int elementId, int elementType, String sourceUrlForLogging) {
        int alreadyOpen = -1; // means 'no section found'; on success at least zero (means 'section not opened yet')
        if (null == minitelSectionName || 0 == minitelSectionName.length()) {
            alreadyOpen = -2; // means 'no local section specified'
            LogUtils.warn(TAG, String.format("isMinitelSectionAlreadyOpened no minitel section, url=\"%s\"", StringUtils.orDefault(sourceUrlForLogging, "")));
            return alreadyOpen;
        }
        else if (elementId < 0 || elementType < 0) {
            alreadyOpen = -3; // means 'wrong element ids'
            LogUtils.warn(TAG, String.format("isMinitelSectionAlreadyOpened wrong id %d:%d ???, url=\"%s\"", elementType, elementId, StringUtils.orDefault(sourceUrlForLogging, "")));
            return alreadyOpen;
        }

        // Same user test as buildElementInfo; for example, type 2 in "dialog" checks the
        // PublicFilesListFragment key, while any other type checks the OneElementMessagesFragment
        // key.
        final boolean isUser = (elementType == 2);
        String curLastInfo = null;

        if (minitelSectionName.equals("dialog")) {
            curLastInfo = !isUser ? OneElementMessagesFragment.buildStateKey(elementType, elementId)
                    : PublicFilesListFragment.buildPublicFilesLink(elementId);
        }
        else if (minitelSectionName.equals("feed")) {
            curLastInfo = ForumLinks.buildForumLink(elementType, elementId);
        }
        else if (minitelSectionName.equals("info")) {
            curLastInfo = !isUser ? ElementInfoLinks.buildInfoLink(elementType, elementId)
                    : UserInfoLinks.buildUserInfoLink(elementId);
        }
        else if (minitelSectionName.equals("app")) {
            curLastInfo = WebAppUrlActivity.makeElementKey(elementType, elementId);
        }
        if (null == curLastInfo) {
            alreadyOpen = -1;
        }
        else {
            alreadyOpen = NotificationResponseActivity.isSectionOpen(curLastInfo) ? 1 : 0;
        }
        return alreadyOpen;
    }

    /**
     * Navigates to a global section, first trying to stay in the current activity and otherwise
     * starting a new one. Name, activity and section checks each just log a warning and return, so
     * a failed launch is never reported to the caller.
     */
    public static void launchGlobalSection (String globalSectionName, final BaseActivity activity, String sourceUrlForLogging, boolean isFromPush) {
        if (null == globalSectionName || 0 == globalSectionName.length()) {
            LogUtils.warn(TAG, String.format("launchGlobalSection no global section, url=\"%s\"", StringUtils.orDefault(sourceUrlForLogging, "")));
            return;
        }
        if (!BaseActivity.isAlive(activity)) {
            LogUtils.warn(TAG, String.format("launchGlobalSection no valid activity, url=\"%s\"", StringUtils.orDefault(sourceUrlForLogging, "")));
            return;
        }

        // 0. try 'on-page' navigation ( switch tab)
        final SectionInfo intentInfo = parseSection(globalSectionName);
        if (null == intentInfo) {
            LogUtils.warn(TAG, String.format("launchGlobalSection no intentInfo, url=\"%s\"", StringUtils.orDefault(sourceUrlForLogging, "")));
            return;
        }

        switch (intentInfo.section) {
            case CONTACTS_SECTION_ACTION:
                if (activity instanceof ContactsMainMenuActivity) {
                    final ContactsMainMenuActivity mainMenuActivity = (ContactsMainMenuActivity) activity;
                    // Already in the main menu activity: only the tab changes, using the
                    // "start_tab_activity" code from parseSection.
                    mainMenuActivity.openTab(intentInfo.params.get("start_tab_activity"), null, false, false, "bilr:link");
                    return;
                }
                // The main menu activity is not current, so the break falls through to starting it
                // with the same parameters.
                break;
            case SEARCH_SECTION_ACTION:
                if (activity instanceof GlobalSearchActivity) {
                    // already on the search screen
                    return;
                }
                break;
            case SETTINGS_SECTION_ACTION:
                if (activity instanceof ApplicationSettingsActivity) {
                    // already on the settings screen
                    return;
                }
                break;
        }

        // 1. not handled in place - start a new activity
        final Intent newIntent = buildSectionIntent(intentInfo, activity);
        if (null == newIntent) {
            LogUtils.warn(TAG, String.format("launchGlobalSection no intent, url=\"%s\"", StringUtils.orDefault(sourceUrlForLogging, "")));
            return;
        }

        // The push flag is added only on this new-activity path; in-place tab switches do not
        // carry it.
        BundleUtils.putString(newIntent, "bundle_param_from_push", String.valueOf(isFromPush));
        BaseActivity.startActivitySafely(activity, newIntent, String.format("%s:launchGlobalSection section=\"%s\" activity=\"%s\"", TAG, globalSectionName, activity.toString()));
    }

    /**
     * Opens an element section: it validates the input, builds the ElementInfo, stops on its
     * error, reuses the current activity when it already shows the same element, and otherwise
     * starts a new activity. The checks repeat those of isMinitelSectionOpened so this method can
     * also be called directly.
     */
    public static void launchMinitelSection (String sourceUrlForLogging, String minitelSectionName, int elementId, int elementType, int forumMsgSerId, int forumMsgNumId, final BaseActivity activity, boolean isFromPush) {
        if (null == minitelSectionName || 0 == minitelSectionName.length()) {
            LogUtils.warn(TAG, String.format("launchMinitelSection no valid minitel section, url=\"%s\"", StringUtils.orDefault(sourceUrlForLogging, "")));
            return;
        }
        else if (elementId < 0 || elementType < 0) {
            LogUtils.warn(TAG, String.format("launchMinitelSection no valid ids %d:%d, url=\"%s\"", elementType, elementId, StringUtils.orDefault(sourceUrlForLogging, "")));
            return;
        }
        if (!BaseActivity.isAlive(activity)) {
            LogUtils.warn(TAG, String.format("launchMinitelSection no valid activity, url=\"%s\"", StringUtils.orDefault(sourceUrlForLogging, "")));
            return;
        }

        // The push flag is placed in params by buildElementInfo itself, so no extra is added after
        // the intent is built.
        final ElementInfo intentElementInfo = buildElementInfo(sourceUrlForLogging, minitelSectionName, elementId, elementType, activity, forumMsgSerId, forumMsgNumId, isFromPush);
        if (null == intentElementInfo) {
            LogUtils.warn(TAG, String.format("launchMinitelSection no intentElementInfo, url=\"%s\"", StringUtils.orDefault(sourceUrlForLogging, "")));
            return;
        }
        // Blocked feeds and unknown sections land here; the user sees the error text and nothing
        // opens.
        if (null != intentElementInfo.error) {
            final String error = intentElementInfo.error;
            LogUtils.warn(TAG, String.format("launchMinitelSection intentElementInfo error=\"%s\", url=\"%s\"", error, StringUtils.orDefault(sourceUrlForLogging, "")));
            Toast.makeText(activity, intentElementInfo.error, Toast.LENGTH_LONG).show();
            return;
        }

        // 0. try on-page navigation
        switch (intentElementInfo.action) {
            case OTHER_USER_ACTIVITY_ACTION: {
                if (activity instanceof OtherUserActivity) {
                    final OtherUserActivity otherUserActivity = (OtherUserActivity) activity;
                    // The current user screen is reused only when it shows the same type and id.
                    // The tab to open is the caption stored under "user_activity", and all params
                    // are passed along.
                    if (otherUserActivity.isTabSelected(intentElementInfo.type, intentElementInfo.id)) {
                        final String targetFragmentName = intentElementInfo.params.get("user_activity");
                        otherUserActivity.tabsController.openTab(targetFragmentName, intentElementInfo.params, false);
                        return;
                    }
                }
            } break;
            case ELEMENT_ACTIVITY_ACTION: {
                if (activity instanceof OneElementActivity) {
                    final OneElementActivity oneElementActivity = (OneElementActivity) activity;
                    // Same reuse for element screens, using the caption stored under
                    // "one_element_start_fragment".
                    if (oneElementActivity.isSameElement(intentElementInfo.type, intentElementInfo.id)) {
                        // only object(fragment) needs to be launched
                        final String targetFragmentName = intentElementInfo.params.get("one_element_start_fragment");
                        oneElementActivity.elementController.openTab(targetFragmentName, intentElementInfo.params, false);
                        return;
                    }
                }
            } break;
            case WEBAPP_SERVICE_ACTIVITY_ACTION:
                if (activity instanceof WebAppUrlActivity) {
                    final WebAppUrlActivity webActivity = (WebAppUrlActivity) activity;
                    // A web app already showing this element is left as it is, with no reload and
                    // no new activity.
                    if (webActivity.isCurrentElement(intentElementInfo.type, intentElementInfo.id)) {
                        return; // already opened
                    }
                }
                break;
        }

        // 1. not handled in place - start a new activity
        final Intent newIntent = buildElementIntent(intentElementInfo, activity);
        if (null == newIntent) {
            LogUtils.warn(TAG, String.format("launchMinitelSection no intent, url=\"%s\"", StringUtils.orDefault(sourceUrlForLogging, "")));
            return;
        }

        // The log message names the url and the current activity so failed starts can be traced.
        final String logInfoMessage = String.format("%s:launchMinitelSection url=\"%s\" activity=\"%s\"", TAG, StringUtils.orDefault(sourceUrlForLogging, ""), activity.toString());
        BaseActivity.startActivitySafely(activity, newIntent, logInfoMessage);
    }
}
