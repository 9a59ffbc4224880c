package app.marks;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Message;
import android.provider.Settings;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.HashMap;

import app.ui.ErrorReporter;
import app.ui.LogUtils;
import app.ui.ProfileStore;
import logging.Logger;
import model.ElementCodec;
import ru.talvovan.app_288000054410.BaseActivity;
import ru.talvovan.app_288000054410.utils.OwnWebView;

/**
 * A web page shown in the app's web view with its error views (caption, text, retry, network
 * settings, send log), a progress image and pull-to-refresh. The page's URL is given by
 * setRequest; in home mode (the start page) an empty URL means the brand app URL of the profile,
 * and a relative one is taken on the server. Pages of the server (or of ownUrls) get the session
 * token when needToken is set. Messages 195 / 193 carry a URL to load (with / without a token).
 */
public class WebRequest implements View.OnClickListener {

    /** The page asked for an action (a JSON text); true when it was handled. */
    public interface ResponseListener {
        boolean handleAction(String data);
    }

    public interface IconProvider {
        Drawable getIcon();
    }

    public interface TitleProvider {
        String getTitle();

        String getSubtitle();
    }

    public static final int REQUEST_FILE_CHOOSER = 77;

    private String startUrl;
    private String ownUrls;
    private final String logTag;
    private final boolean needToken;
    private final boolean errorAsDialog;
    private String title;
    private final String elementName;
    private ElementCodec element;
    private final ResponseListener responseListener;
    private final IconProvider iconProvider;
    private final TitleProvider titleProvider;
    private final boolean statusLikeActivity;
    private boolean active;

    private boolean homeMode = false;
    private boolean needsReload = false;
    private boolean loading = false;
    private boolean failed = false;
    private String currentUrl = "";
    /** The address load() last asked for (currentUrl follows the page's own links). */
    private String loadedUrl = "";
    private String lastError = "";

    private Activity activity;
    private OwnWebView webView;
    private ScrollView errorLayout;
    private TextView errorCaption;
    private TextView errorText;
    private Button retryButton;
    private Button netSettingsButton;
    private Button sendLogButton;
    private ImageView progressImage;
    private SwipeRefreshLayout refreshLayout;
    private Object owner;
    private ValueCallback<Uri[]> fileCallback;

    public WebRequest(String startUrl, String ownUrls, String logTag, boolean needToken, boolean errorAsDialog,
                      String title, String elementName, String elementAvatarUrl, ElementCodec element,
                      ResponseListener responseListener, IconProvider iconProvider, TitleProvider titleProvider,
                      boolean statusLikeActivity, boolean active) {
        this.startUrl = startUrl == null ? "" : startUrl;
        this.ownUrls = ownUrls == null ? "" : ownUrls;
        this.logTag = logTag == null ? "WEB" : logTag;
        this.needToken = needToken;
        this.errorAsDialog = errorAsDialog;
        this.title = title;
        this.elementName = elementName;
        this.element = element;
        this.responseListener = responseListener;
        this.iconProvider = iconProvider;
        this.titleProvider = titleProvider;
        this.statusLikeActivity = statusLikeActivity;
        this.active = active;
    }

    public void setHomeMode(boolean homeMode) {
        this.homeMode = homeMode;
    }

    /**
     * Binds the views (any may be null but the web view); owner receives activity results of the
     * file chooser (a Fragment or the activity). The page loads at once when a load is pending, or
     * in home mode on an active tab.
     */
    public void attachViews(Activity activity, OwnWebView webView, ScrollView errorLayout, ImageView errorImage,
                            TextView errorCaption, TextView errorText, Button retryButton, Button netSettingsButton,
                            Button sendLogButton, ImageView progressImage, SwipeRefreshLayout refreshLayout,
                            LinearLayout statusLayout, TextView statusText, ImageView statusImage, boolean showStatus,
                            View.OnClickListener owner, Button reloadButton) {
        this.activity = activity;
        this.webView = webView;
        this.errorLayout = errorLayout;
        this.errorCaption = errorCaption;
        this.errorText = errorText;
        this.retryButton = retryButton;
        this.netSettingsButton = netSettingsButton;
        this.sendLogButton = sendLogButton;
        this.progressImage = progressImage;
        this.refreshLayout = refreshLayout;
        this.owner = owner != null ? owner : activity;
        for (View b : new View[]{retryButton, netSettingsButton, sendLogButton, reloadButton}) {
            if (b != null) {
                b.setOnClickListener(this);
            }
        }
        if (reloadButton != null) {
            reloadButton.setTag("reload");
        }
        if (refreshLayout != null) {
            refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    reload();
                }
            });
        }
        if (webView != null) {
            WebSettings s = webView.getSettings();
            s.setJavaScriptEnabled(true);
            s.setDomStorageEnabled(true);
            webView.setWebViewClient(new PageClient());
            webView.setWebChromeClient(new ChromeClient());
        }
        // The start page (home mode, an active tab) shows its page as soon as it has its views.
        if (needsReload || (homeMode && active && getRequestUrl().length() > 0)) {
            load();
        }
    }

    /** The page to show next (url, own URLs, title, the element it is about). */
    public void setRequest(String url, String ownUrls, String title, ElementCodec element) {
        this.startUrl = url == null ? "" : url;
        if (ownUrls != null) {
            this.ownUrls = ownUrls;
        }
        this.title = title;
        this.element = element;
        // Home mode's empty URL is the profile's app URL, which the caller does not compare: a new one loads now.
        if (homeMode && this.startUrl.length() == 0 && !getRequestUrl().equals(loadedUrl)) {
            setNeedsReload(true);
        }
    }

    /** With true, the page is loaded again now (or as soon as the views are attached). */
    public void setNeedsReload(boolean needsReload) {
        this.needsReload = needsReload;
        if (needsReload && webView != null) {
            load();
        }
    }

    /** The address the page is loaded from: home mode's brand URL for an empty one, server paths on the server. */
    public String getRequestUrl() {
        String url = startUrl;
        if (homeMode && url.length() == 0) {
            url = ProfileStore.getAppUrl();
        }
        if (url == null || url.length() == 0) {
            return "";
        }
        if (url.startsWith("/")) {
            return app.ui.Settings.urlFor(url);
        }
        return Logger.prepareUrl(url);
    }

    public void loadStartUrl() {
        load();
    }

    void load() {
        needsReload = false;
        String url = getRequestUrl();
        loadedUrl = url;
        if (url.length() == 0) {
            showError("Страница не задана", "Для этой страницы не указан адрес.");
            return;
        }
        if (Logger.isOffline()) {
            showError("Нет соединения", "Проверьте подключение к сети и повторите попытку.");
            return;
        }
        loadUrl(url, needToken && isOwnUrl(url));
    }

    void loadUrl(String url, boolean withToken) {
        if (webView == null) {
            return;
        }
        failed = false;
        loading = true;
        currentUrl = url;
        showPage();
        setProgress(true);
        HashMap<String, String> headers = new HashMap<String, String>();
        String token = Logger.getToken();
        if (withToken && token != null && token.length() > 0) {
            headers.put("X-Auth-Token", token);
        }
        LogUtils.debug(logTag, "load " + url);
        webView.loadUrl(url, headers);
    }

    public void reload() {
        load();
    }

    /** The server's pages and the URLs listed in ownUrls (';'-separated prefixes). */
    boolean isOwnUrl(String url) {
        String server = app.ui.Settings.getServerAddress();
        if (server.length() > 0 && url.startsWith(server)) {
            return true;
        }
        for (String prefix : ownUrls.split(";")) {
            if (prefix.trim().length() > 0 && url.startsWith(prefix.trim())) {
                return true;
            }
        }
        return false;
    }

    void showPage() {
        if (errorLayout != null) {
            errorLayout.setVisibility(View.GONE);
        }
        if (webView != null) {
            webView.setVisibility(View.VISIBLE);
        }
    }

    void showError(String caption, String text) {
        failed = true;
        loading = false;
        lastError = caption + ": " + text;
        setProgress(false);
        LogUtils.warn(logTag, "page error " + currentUrl + " " + lastError);
        if (errorAsDialog && activity != null && BaseActivity.isAlive(activity)) {
            new androidx.appcompat.app.AlertDialog.Builder(activity).setTitle(caption).setMessage(text)
                    .setPositiveButton("Повторить", (d, w) -> reload()).setNegativeButton("Закрыть", null).show();
            return;
        }
        if (webView != null) {
            webView.setVisibility(View.GONE);
        }
        if (errorCaption != null) {
            errorCaption.setText(caption);
        }
        if (errorText != null) {
            errorText.setText(text);
        }
        if (errorLayout != null) {
            errorLayout.setVisibility(View.VISIBLE);
        }
    }

    void setProgress(boolean on) {
        if (progressImage != null) {
            progressImage.setVisibility(on && (refreshLayout == null || !refreshLayout.isRefreshing()) ? View.VISIBLE : View.GONE);
        }
        if (!on && refreshLayout != null) {
            refreshLayout.setRefreshing(false);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        if (v == retryButton || "reload".equals(v.getTag())) {
            reload();
        } else if (v == netSettingsButton) {
            if (activity != null) {
                BaseActivity.startActivitySafely(activity, new Intent(Settings.ACTION_WIRELESS_SETTINGS), logTag + ":net_settings");
            }
        } else if (v == sendLogButton) {
            sendOwnLog();
        }
    }

    /** Sends the page's state and last error as a report to the server; false without an activity. */
    public boolean sendOwnLog() {
        if (!(activity instanceof AppCompatActivity)) {
            return false;
        }
        ErrorReporter.sendReport((AppCompatActivity) activity, getDescription() + " error=" + lastError, "отчета", false, null, null);
        return true;
    }

    public String getDescription() {
        return String.format("WebRequest>%s url=%s loading=%s failed=%s", logTag, currentUrl, loading, failed);
    }

    /** Back goes back in the page's history when it has one. */
    public boolean handleBackPressed() {
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return false;
    }

    public boolean goBack() {
        return handleBackPressed();
    }

    public boolean handleMessage(Message msg) {
        if (msg == null) {
            return false;
        }
        switch (msg.what) {
            case 195:
            case 193:
                if (msg.obj instanceof String && ((String) msg.obj).length() > 0) {
                    loadUrl((String) msg.obj, msg.what == 195);
                    return true;
                }
                return false;
            case 20:
                // The session token changed: pages that carry it are loaded again.
                if (needToken && webView != null && currentUrl.length() > 0) {
                    load();
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_FILE_CHOOSER || fileCallback == null) {
            return;
        }
        Uri[] result = null;
        if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            result = new Uri[]{data.getData()};
        }
        fileCallback.onReceiveValue(result);
        fileCallback = null;
    }

    class PageClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            loading = true;
            currentUrl = url;
            setProgress(true);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            loading = false;
            setProgress(false);
            if (!failed) {
                showPage();
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            if (request == null || request.isForMainFrame()) {
                showError("Страница не загружена", error == null ? "" : String.valueOf(error.getDescription()));
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            String url = request.getUrl().toString();
            if (url.startsWith("talvovan-action:") && responseListener != null) {
                return responseListener.handleAction(Uri.decode(url.substring("talvovan-action:".length())));
            }
            return false;
        }
    }

    class ChromeClient extends WebChromeClient {
        @Override
        public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
            if (fileCallback != null) {
                fileCallback.onReceiveValue(null);
            }
            fileCallback = callback;
            Intent intent = params.createIntent();
            if (owner instanceof Fragment) {
                if (BaseActivity.startActivityForResultLogged(owner, intent, REQUEST_FILE_CHOOSER, logTag + ":file")) {
                    return true;
                }
            } else if (activity != null) {
                if (BaseActivity.startActivityForResultLogged(activity, intent, REQUEST_FILE_CHOOSER, logTag + ":file")) {
                    return true;
                }
            }
            fileCallback = null;
            return false;
        }
    }

    // --- The element's bar (WebAppUrlActivity): its name, subtitle and avatar, and the page's options.

    private ImageView barAvatar;
    private ImageView barStatus;
    private TextView barName;
    private TextView barSubtitle;

    /** Option ids of the page screen: the element's page, reload, open in the browser, copy the address. */
    public static final int OPTION_ELEMENT_PAGE = 10026;
    public static final int OPTION_RELOAD = 10027;
    public static final int OPTION_OPEN_IN_BROWSER = 10028;
    public static final int OPTION_COPY_URL = 10029;

    /** The views of the element's bar (any may be null); the image slots the page has no use for are ignored. */
    public void bindActionBarViews(View defaultView, ImageView avatar, ImageView status, ImageView draft, ImageView alarm,
                                   ImageView typing, View unused1, View unused2, View unused3, TextView name, TextView subtitle) {
        this.barAvatar = avatar;
        this.barStatus = status;
        this.barName = name;
        this.barSubtitle = subtitle;
        for (View v : new View[]{draft, alarm, typing}) {
            if (v != null) {
                v.setVisibility(View.GONE);
            }
        }
    }

    /** Fills the bar: the element's title and subtitle (or the page's title) and its avatar. */
    public void invalidateActionBar() {
        String name = titleProvider != null ? titleProvider.getTitle() : null;
        if (name == null || name.length() == 0) {
            name = elementName != null && elementName.length() > 0 ? elementName : title;
        }
        String subtitle = titleProvider != null ? titleProvider.getSubtitle() : null;
        if (barName != null) {
            barName.setText(name == null ? "" : name);
        }
        if (barSubtitle != null) {
            barSubtitle.setText(subtitle == null ? "" : subtitle);
            barSubtitle.setVisibility(subtitle == null || subtitle.length() == 0 ? View.GONE : View.VISIBLE);
        }
        if (barAvatar != null) {
            Drawable icon = iconProvider != null ? iconProvider.getIcon() : null;
            barAvatar.setImageDrawable(icon);
            barAvatar.setVisibility(icon == null ? View.GONE : View.VISIBLE);
        }
        if (barStatus != null) {
            barStatus.setVisibility(statusLikeActivity && element instanceof app.model.Contact ? View.VISIBLE : View.GONE);
        }
        if (activity instanceof BaseActivity && barName == null) {
            ((BaseActivity) activity).setActionBarTitle(name);
            ((BaseActivity) activity).refreshActionBar();
        }
    }

    public boolean isElementAvailable() {
        return element != null;
    }

    public boolean isOptionVisible(int id) {
        switch (id) {
            case OPTION_ELEMENT_PAGE:
                return element != null;
            case OPTION_RELOAD:
                return webView != null;
            case OPTION_OPEN_IN_BROWSER:
            case OPTION_COPY_URL:
                return currentUrl != null && currentUrl.length() > 0;
            default:
                return false;
        }
    }

    public String getOptionCaptionById(int id) {
        switch (id) {
            case OPTION_ELEMENT_PAGE:
                return "Страница пользователя";
            case OPTION_RELOAD:
                return "Обновить";
            case OPTION_OPEN_IN_BROWSER:
                return "Открыть в браузере";
            case OPTION_COPY_URL:
                return "Копировать ссылку";
            default:
                return null;
        }
    }

    public boolean processOptionClick(int id) {
        if (!isOptionVisible(id)) {
            return false;
        }
        switch (id) {
            case OPTION_ELEMENT_PAGE:
                return activity instanceof BaseActivity && BaseActivity.openElement((BaseActivity) activity, element.getId(), element.getType());
            case OPTION_RELOAD:
                reload();
                return true;
            case OPTION_OPEN_IN_BROWSER:
                return activity != null && BaseActivity.startActivitySafely(activity,
                        new Intent(Intent.ACTION_VIEW, Uri.parse(currentUrl)), logTag + ":browser");
            case OPTION_COPY_URL:
                if (activity == null) {
                    return false;
                }
                android.content.ClipboardManager clipboard = (android.content.ClipboardManager)
                        activity.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
                clipboard.setPrimaryClip(android.content.ClipData.newPlainText("url", currentUrl));
                android.widget.Toast.makeText(activity, "Ссылка скопирована", android.widget.Toast.LENGTH_SHORT).show();
                return true;
            default:
                return false;
        }
    }

    /** A permission the page needed was answered: granted, the page is loaded again to use it. */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (int result : grantResults == null ? new int[0] : grantResults) {
            if (result == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                LogUtils.debug(logTag, "permission granted, reload " + currentUrl);
                reload();
                return;
            }
        }
    }

    /** The screen is shown again: the page runs again, and a load asked for meanwhile is made. */
    public void onResume() {
        if (webView != null) {
            webView.onResume();
        }
        if (needsReload) {
            load();
        }
    }
}
