/*
 * Shows a web page inside the app for an optional contact, chat or channel. onCreate reads its
 * settings from the start bundle, falling back to fixed defaults, and resolves the element from a
 * "type:id" key. It then builds a WebRequest controller with an auth-link handler, an icon
 * provider and a title provider, attaches the layout's views to it and loads the start URL. Back
 * presses, messages, permission and activity results, option queries and action-bar refreshes go
 * to that controller first and fall back to BaseActivity when it is null or does not handle them.
 * saveState writes the same bundle keys that onCreate reads.
 */
package ru.talvovan.app_288000054410;

import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.marks.AppSettings;
import app.marks.ElementTabsController;
import app.marks.WebRequest;

import app.model.Contact;
import app.data.ContactGroupSource;
import model.ElementCodec;
import app.elements.ElementFactory;

import core.CurrentUser;
import logging.Logger;

import app.util.StringUtils;

import java.util.ArrayList;

import app.ui.BundleUtils;
import app.ui.ContactNameFormatter;
import utils.ImageLoader;
import app.ui.JsonUtils;
import app.ui.MessageActions;
import app.ui.SettingsStore;
import app.ui.ViewUtils;

import org.json.JSONObject;

import ru.talvovan.app_288000054410.utils.OwnWebView;

// Активити для показа страниц (HTML) по ссылке внутри приложения.
public class WebAppUrlActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Display name and avatar URL taken from the start bundle; in onCreate they are also copied
     * onto the resolved element. They stay in use on their own when no element resolves.
     */
    private String elementName;
    private String elementAvatarUrl;
    /**
     * Resolved by parseElement from the "type:id" bundle value; null when the key is missing,
     * malformed or not found. It drives the activity key, the icon, the titles and the first
     * option's permission.
     */
    private ElementCodec element;

    // Если True, то вместо иконки закрытия (крестик) на действии возврата назад идет стрелка возврата назад
    private boolean backIsArrow;

    /**
     * Copied into the base-class flag isRegisterUserActivity in onCreate, whether or not a bundle
     * was present.
     */
    private boolean registerUser;
    /**
     * Selects which title provider is built: true gives the chat-style title and status subtitle,
     * false gives a formatted name with no subtitle.
     */
    private boolean elementCaptionsLikeActivity;
    /**
     * Only passed through to the WebRequest constructor.
     */
    private boolean elementStatusLikeActivity;

    /**
     * Only passed through to the WebRequest constructor; false unless the bundle sets it.
     */
    private boolean openInApp = false;

    // класс показа страниц (HTML)
    private WebRequest appUrlController;

    // Заголовок отображения
    private String title;

    // адрес отображения
    private String startUrl;

    // Тег для лога
    private String logTag;

    // Свои ссылки
    private String ownUrls;

    // нужен ли токен авторизации
    private boolean needToken;

    // показывать ли ошибки в виде диалога
    private boolean showErrorAsDialog;

    /**
     * Builds the per-element activity key; for example type 1 and id 12 give
     * "app_url_activity:elem=1:12". This format differs from the plain "type:id" string that
     * parseElement and saveState use.
     */
    public static String makeElementKey(int elementType, int elementId) {
        return String.format("app_url_activity:elem=%d:%d", elementType, elementId);
    }

    /**
     * A null element maps to type and id -1, so every instance without an element shares the key
     * "app_url_activity:elem=-1:-1".
     */
    public static String elementKeyOf(ElementCodec element) {
        int elementType = -1, elementId = -1;
        if (element != null) {
            elementType = element.getType();
            elementId = element.getId();
        }
        return makeElementKey(elementType, elementId);
    }

    /**
     * Constant false, so the non-chat title provider always formats the name with
     * ContactNameFormatter rather than using element.getTitle().
     */
    private boolean shouldUseElementName() {
        return false;
    }

    // Ключ активити для элемента (контакта, чата или канала), для которого она отображается
    @Override
    public String getActivityKey() {
        // Depends on the element set in onCreate; before that, element is null and the shared
        // -1:-1 key is returned.
        return elementKeyOf(element);
    }

    @Override
    public void invalidateActionBarForActivity() {
        // The base class runs first; the custom bar is then built at most once, guarded by the
        // prepared flag, while the controller refresh below runs on every call.
        super.invalidateActionBarForActivity();

        if (!isActionBarPrepared()) {
            // Инициализация панели действий для показа веба

            ImageView avatarImageImageView = null;
            ImageView avatarStatusImageImageView = null;
            ImageView draftImageImageView = null;
            ImageView alarmAnimationImageView = null;
            ImageView typingAnimationImageView = null;
            TextView nameTextView = null;
            TextView nameExStatusTextView = null;

            // The custom bar is built only when the controller reports an element and all three
            // containers exist. Otherwise every view variable stays null and those nulls are what
            // reach bindActionBarViews.
            if (isElementAvailable() && (defaultActionBarView != null) && (customActionBarContainer != null) && (actionBarView != null)) {
                defaultActionBarView.setVisibility(View.GONE);
                customActionBarContainer.removeAllViews();

                // Inflated with a null parent; it is attached explicitly to
                // customActionBarContainer further down.
                View appBarView = getInflater(this).inflate(R.layout.msg_form_action_bar_layout, null);

                LinearLayout addAppBarUserClickableLayout = (LinearLayout) appBarView.findViewById(R.id.AppBarUserClickableLayout);
                LinearLayout addAppBarUserLeftLayout = (LinearLayout) appBarView.findViewById(R.id.AppBarUserLeftLayout);
                LinearLayout addAppBarUserRightLayout = (LinearLayout) appBarView.findViewById(R.id.AppBarUserRightLayout);

                ImageButton addAppBarBackBtn = (ImageButton) appBarView.findViewById(R.id.AppBarBackBtn);
                // The back button inside the inflated bar is hidden.
                addAppBarBackBtn.setVisibility(View.GONE);

                // элементы интерфейса панели
                avatarImageImageView = (ImageView) appBarView.findViewById(R.id.AppBarUserPhoto);
                avatarStatusImageImageView = (ImageView) appBarView.findViewById(R.id.AppBarUserStatus);
                draftImageImageView = (ImageView) appBarView.findViewById(R.id.AppBarUserDraftImg);
                alarmAnimationImageView = (ImageView) appBarView.findViewById(R.id.AppBarUserAlarmAnimation);

                typingAnimationImageView = (ImageView) appBarView.findViewById(R.id.AppBarUserTypingAnimation);
                // The typing indicator starts hidden.
                typingAnimationImageView.setVisibility(View.GONE);

                nameTextView = (TextView) appBarView.findViewById(R.id.AppBarUserName);

                ViewUtils.applyFont(nameTextView, this);
                ViewUtils.setTextSize(nameTextView, AppSettings.getTitleTextSize());
                nameTextView.setTypeface(nameTextView.getTypeface(), Typeface.BOLD);
                // Taps on the name are handed to the controller as the click listener.
                nameTextView.setOnClickListener(appUrlController);

                nameExStatusTextView = (TextView) appBarView.findViewById(R.id.AppBarUserExStatus);
                ViewUtils.applyFont(nameExStatusTextView, this);
                ViewUtils.setTextSize(nameExStatusTextView, AppSettings.getSubtitleTextSize());

                // Отступы панели
                int rightMargin = ViewUtils.dpToPx(5.0f, this);
                // A 5 dp padding is applied to both sides of the action bar; below, the container
                // gets it on the left only.
                actionBarView.setPadding(rightMargin, 0, rightMargin, 0);

                // Боковые кнопки панели скрыты
                if (addAppBarUserLeftLayout != null) {
                    // The side areas still forward clicks to the controller but are hidden, so
                    // they receive no taps while gone.
                    addAppBarUserLeftLayout.setOnClickListener(appUrlController);
                    addAppBarUserLeftLayout.setVisibility(View.GONE);
                }

                if (addAppBarUserRightLayout != null) {
                    addAppBarUserRightLayout.setOnClickListener(appUrlController);
                    addAppBarUserRightLayout.setVisibility(View.GONE);
                }

                customActionBarContainer.addView(appBarView);
                customActionBarContainer.setVisibility(View.VISIBLE);
                customActionBarContainer.setGravity(Gravity.CENTER_VERTICAL);
                customActionBarContainer.setPadding(rightMargin, 0, 0, 0);
            }

            if (appUrlController != null) {
                // Hands the built views, or nulls when the bar was not built, to the controller;
                // the three null arguments fill slots this layout does not provide.
                appUrlController.bindActionBarViews(defaultActionBarView, avatarImageImageView, avatarStatusImageImageView, draftImageImageView, alarmAnimationImageView,
                        typingAnimationImageView, null, null, null, nameTextView, nameExStatusTextView);
            } else {
                Logger.logNull("appUrlController", "webAct.invalidateActionBarForActivity - init");
            }

            // The bar is marked prepared even when the custom views were not built, so later calls
            // skip this block and only refresh.
            setActionBarPrepared(true);
        }

        if (appUrlController != null) {
            // Lets the controller refresh the title, subtitle and icon on every invalidation.
            appUrlController.invalidateActionBar();
        } else {
            Logger.logNull("appUrlController", "webAct.invalidateActionBarForActivity - invalidate");
        }

        if (customActionBarContainer != null) {
            // Forces a new measure and redraw so content changed by the controller becomes
            // visible.
            customActionBarContainer.requestLayout();
            customActionBarContainer.invalidate();
        }
    }

    /**
     * Defers to the controller; with no controller the element counts as unavailable and the
     * custom bar is not built.
     */
    public boolean isElementAvailable() {
        if (appUrlController != null) {
            return appUrlController.isElementAvailable();
        }

        Logger.logNull("appUrlController", "webAct.elementAvailable");
        return false;
    }

    /**
     * Handles data from the page that unescapes to JSON with action "auth" (matched
     * case-insensitively) and an "origin" URL. The origin is normalized and sent as an app
     * message, with an auth_token parameter appended when a token is found. The handler returns
     * true only when an auth request was recognised; empty data, other actions, a missing origin
     * or any parse error give false.
     */
    public WebRequest.ResponseListener createAuthUrlHandler() {
        return new WebRequest.ResponseListener() {
            @Override
            public boolean handleAction(String data) {
                boolean result;
                // Null or empty data is not handled.
                if (StringUtils.isEmpty(data)) {
                    result = false;
                } else {
                    result = false;
                    String urlString = StringUtils.unescape(data);
                    try {
                        JSONObject urlInfo = new JSONObject(urlString);
                        String action = JsonUtils.getString(urlInfo, "action", null);

                        if ((action != null) && action.toLowerCase().equals("auth")) {
                            String type = JsonUtils.getString(urlInfo, "origin", null);
                            if (type != null) {
                                // The origin value is normalized before use as the target URL.
                                String url = StringUtils.normalizeUrl(type);

                                String authToken = null;

                                // An authorized current user's token comes from Logger.getToken();
                                // otherwise the token kept in SettingsStore is used.
                                if (CurrentUser.isAuthorized()) {
                                    authToken = Logger.getToken();
                                } else {
                                    authToken = SettingsStore.getAuthToken();
                                }

                                if (authToken == null) {
                                    // Without a token the bare URL is sent under one message code;
                                    // with a token the URL carrying auth_token is sent under
                                    // another.
                                    MessageActions.send(193, 0, 0, url);
                                } else {
                                    MessageActions.send(195, 0, 0,
                                            StringUtils.addUrlParam(url, "auth_token", authToken));
                                }

                                // Reported as handled whether or not a token was available.
                                result = true;
                            }
                        }
                    } catch (Exception ex) {
                        result = false;
                    }
                }

                return result;
            }
        };
    }

    public ElementCodec getElement() {
        return element;
    }

    /**
     * The icon is worked out on each call: the element's own icon first, then a drawable loaded
     * from elementAvatarUrl when there is no element or it has no icon.
     */
    public WebRequest.IconProvider createIconProvider() {
        WebRequest.IconProvider result = new WebRequest.IconProvider() {
            @Override
            public Drawable getIcon() {
                Drawable drawableBitmap = null;
                if (element != null) {
                    drawableBitmap = ElementCodec.iconOf(element);
                }
                // иначе загружаем по адресу аватара
                if (drawableBitmap == null) {
                    drawableBitmap = ImageLoader.loadDrawable(elementAvatarUrl);
                }
                return drawableBitmap;
            }
        };

        return result;
    }

    /**
     * For chats both texts come from ElementTabsController for the current element. Otherwise the
     * title is the formatted element name, or elementName when there is no element, and the
     * subtitle is null.
     */
    public WebRequest.TitleProvider createTitleProvider(boolean isChat) {
        WebRequest.TitleProvider result;

        if (isChat) {
            result = new WebRequest.TitleProvider() {
                @Override
                public String getTitle() {
                    return ElementTabsController.getElementTitle(element);
                }

                @Override
                public String getSubtitle() {
                    return ElementTabsController.getStatusInfo(element).text;
                }
            };
        } else {
            result = new WebRequest.TitleProvider() {
                @Override
                public String getTitle() {
                    // elementName is the fallback title and is replaced whenever an element
                    // exists.
                    String result = elementName;

                    if (element != null) {
                        if (shouldUseElementName()) {
                            result = element.getTitle();
                        } else {
                            result = ContactNameFormatter.format(element);
                        }
                    }

                    return result;
                }

                @Override
                public String getSubtitle() {
                    return null;
                }
            };
        }

        return result;
    }

    // Разбираем ключ элемента, для которого отображается активити. Должен быть в формате типа
    // элемента и его id, например, "1:12", "2:10", "3:2"
    public ElementCodec parseElement(String elementKey) {
        // Null or empty keys are rejected before parsing.
        if ((elementKey == null) || (elementKey.length() == 0)) {
            return null;
        }

        // For "1:12" the reader returns type 1 up to the colon, the rest "12" is parsed as the id,
        // and the source registered for type 1 looks up id 12. Non-numeric parts parse to the
        // default 0, which is rejected as non-positive.
        StringUtils.LineReader elementKeyInfo = new StringUtils.LineReader(elementKey);
        int elementType = elementKeyInfo.readInt(':', 0);

        if (elementType <= 0) {
            return null;
        }

        // A type with no registered source yields no element.
        ContactGroupSource elementsController = ElementFactory.getSource(elementType);
        if (elementsController == null) {
            return null;
        }

        int elementId = StringUtils.parseInt(elementKeyInfo.rest(), 0);
        if (elementId <= 0) {
            return null;
        }

        // The source's lookup result is returned as is, so an unknown id gives whatever findById
        // returns.
        return elementsController.findById(elementId);
    }

    @Override
    public String getOptionCaptionById(int option) {
        String result = null;

        // The controller's caption wins; the base caption is used when the controller returns null
        // or is absent.
        if (appUrlController != null) {
            result = appUrlController.getOptionCaptionById(option);
        } else {
            Logger.logNull("appUrlController", "webappurlactivity.getOptionCaptionById");
        }

        if (result == null) {
            result = super.getOptionCaptionById(option);
        }

        return result;
    }

    /**
     * Only option 10026 is restricted, and only to Contact elements; the instanceof check already
     * fails for null. Every other id is allowed.
     */
    public boolean isOptionAllowed(int optionId) {
        boolean allowed = true;

        switch (optionId) {
            case 10026: {
                allowed = false;

                if ((element != null) && (element instanceof Contact)) {
                    allowed = true;
                }
            }
            break;
        }

        return allowed;
    }

    /**
     * True only when both type and id match the current element; always false without an element.
     */
    public boolean isCurrentElement(int elementType, int elementId) {
        if (element == null) {
            return false;
        } else {
            return (element.getType() == elementType) && (element.getId() == elementId);
        }
    }

    // Опция видима и все опции перед ней скрыты
    public boolean isOptionSelectable(int id) {
        // Hidden options are never selectable. Among the four ids, an option is selectable only
        // when none of the earlier ones is visible. For example, with 10026 hidden and 10027 and
        // 10028 visible, 10027 is selectable and 10028 is not. Other ids give false.
        boolean selectable = false;

        if (!isOptionVisible(id)) {
            return false;
        }

        switch (id) {
            case 10026:
                selectable = true;
                break;

            case 10027:
                selectable = !isOptionVisible(10026);
                break;

            case 10028:
                selectable = !isOptionVisible(10026) &&
                        !isOptionVisible(10027);
                break;

            case 10029:
                selectable = !isOptionVisible(10026) &&
                        !isOptionVisible(10027) &&
                        !isOptionVisible(10028);
                break;
        }

        return selectable;
    }

    // Есть ли видимые опции после данной
    public boolean isOptionEnabledFor(int id) {
        // True when any later option of the four is visible. For example, with only 10026 and
        // 10029 visible, both 10026 and 10027 give true, while 10029, as the last, always gives
        // false.
        boolean enabled = false;

        switch (id) {
            case 10026:
                enabled = false;
                if (isOptionVisible(10027) ||
                        isOptionVisible(10028) ||
                        isOptionVisible(10029)) {
                    enabled = true;
                }
                break;

            case 10027:
                enabled = false;
                if (isOptionVisible(10028) ||
                        isOptionVisible(10029)) {
                    enabled = true;
                }
                break;

            case 10028:
                enabled = isOptionVisible(10029);
                break;
        }

        return enabled;
    }

    // Есть ли видимые опции перед данной
    public boolean isOptionDisabled(int id) {
        // True when an earlier option of the four is visible; 10026, as the first, and any other
        // id always give false.
        boolean disabled = false;

        switch (id) {
            case 10027:
                disabled = isOptionVisible(10026);
                break;

            case 10028:
                disabled = isOptionVisible(10026) ||
                        isOptionVisible(10027);
                break;

            case 10029:
                disabled = isOptionVisible(10026) ||
                        isOptionVisible(10027) ||
                        isOptionVisible(10028);
                break;
        }

        return disabled;
    }

    @Override
    public String getBackIconName() {
        // если задана стрелка возврата, то устанавливаем стрелку возврата, иначе х
        String result;
        // The returned strings are resource references in the "@drawable;name" form read by the
        // base class.
        if (backIsArrow) {
            result = "@drawable;vmg_ic_arrow_back";
        } else {
            result = "@drawable;vmg_app_close";
        }

        return result;
    }

    @Override
    public boolean handleMessage(Message message) {
        // The base class gets the first chance; the controller sees only messages the base did not
        // consume.
        if (super.handleMessage(message)) {
            return true;
        }

        if (appUrlController != null) {
            return appUrlController.handleMessage(message);
        } else {
            Logger.logNull("appUrlController", "webAct.handleMessage");
        }

        return false;
    }

    @Override
    public boolean isOptionVisible(int id) {
        boolean visible = false;

        // если найден свой обработчик, то используем его
        if (appUrlController != null) {
            // Visible if either the controller or the base class reports it; the base is asked
            // only when the controller says no.
            visible = appUrlController.isOptionVisible(id);

            if (!visible) {
                visible = super.isOptionVisible(id);
            }
        } else {
            Logger.logNull("appUrlController", "webappurlactivity.isOptionVisible");
            visible = super.isOptionVisible(id);
        }

        return visible;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The base class runs first, then the controller gets the same result.
        super.onActivityResult(requestCode, resultCode, data);

        if (appUrlController != null) {
            appUrlController.onActivityResult(requestCode, resultCode, data);
        } else {
            Logger.logNull("appUrlController", "webAct.onActivityResult");
        }
    }

    @Override
    public void onBackPressed() {
        if (appUrlController != null) {
            // если страницу вернули назад, то возврат отработан
            if (appUrlController.goBack()) {
                return;
            }
        } else {
            Logger.logNull("appUrlController", "webAct.onBackPressed");
        }

        // Если на предыдущие страницы вернуться не удалось, то возврат назад просто закрывает активити
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(getInflater(this).inflate(R.layout.activity_web_app_url, null));

        // Значения по умолчанию
        title = "Яндекс";
        // Defaults used when there is no start bundle; each bundle value below overrides its own
        // field.
        startUrl = "https://www.yandex.ru";
        logTag = "WebApp";
        ownUrls = "";
        needToken = false;
        showErrorAsDialog = false;
        elementName = null;
        elementAvatarUrl = null;
        element = null;
        backIsArrow = false;
        registerUser = false;
        elementCaptionsLikeActivity = false;
        elementStatusLikeActivity = false;
        openInApp = false;

        Bundle bundle = getStartBundle(savedInstanceState);
        if (bundle != null) {
            title = BundleUtils.getString(bundle, "web_app_title_param", title);
            startUrl = BundleUtils.getString(bundle, "web_app_start_url_param", startUrl);
            logTag = BundleUtils.getString(bundle, "web_app_tag_for_log_param", logTag);
            ownUrls = BundleUtils.getString(bundle, "web_app_own_urls_param", "");
            needToken = BundleUtils.getBoolean(bundle, "web_app_need_token_param", true);
            showErrorAsDialog = BundleUtils.getBoolean(bundle, "web_app_show_error_as_dialog_param", false);
            elementName = BundleUtils.getString(bundle, "web_app_element_name_param", null);
            elementAvatarUrl = BundleUtils.getString(bundle, "web_app_element_avatar_url_param", null);
            String elementIds = BundleUtils.getString(bundle, "web_app_element_ids_param", null);
            backIsArrow = BundleUtils.getBoolean(bundle, "web_app_back_is_arrow_param", false);
            elementCaptionsLikeActivity = BundleUtils.getBoolean(bundle, "web_app_element_captions_like_in_activity", false);
            elementStatusLikeActivity = BundleUtils.getBoolean(bundle, "web_app_element_status_like_in_activity", false);
            openInApp = BundleUtils.getBoolean(bundle, "web_app_open_in_app", false);

            // After parsing, the element's title and avatar URL are overwritten with the bundle
            // values, which may be null.
            element = parseElement(elementIds);
            if (element != null) {
                element.setTitle(elementName);
                element.setAvatarUrl(elementAvatarUrl);
            }
            registerUser = BundleUtils.getBoolean(bundle, "web_app_register_user_param", false);
        }
        // Set even when no bundle was found, in which case it is false.
        isRegisterUserActivity = registerUser;

        // Элементы интерфейса
        ProgressBar loadingProgressBar = (ProgressBar) findViewById(R.id.webAppUrlLoadingProgressBar);
        // The loading bar is optional in the layout and is hidden when present.
        if (loadingProgressBar != null) {
            loadingProgressBar.setVisibility(View.GONE);
        }

        SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.webAppUrlSwipeRefreshLayout);
        ImageView progressImageView = (ImageView) findViewById(R.id.webAppUrlProgressImageView);
        // These views are used without null checks, so the layout must contain them.
        progressImageView.setVisibility(View.GONE);

        Button btnReload = (Button) findViewById(R.id.webAppUrlBtnReload);
        OwnWebView webView = (OwnWebView) findViewById(R.id.webAppUrlWebView);
        ScrollView webErrorLayout = (ScrollView) findViewById(R.id.webAppUrlWebErrorLayout);
        ImageView webErrorImg = (ImageView) findViewById(R.id.webAppUrlWebErrorImg);
        TextView webErrorCaptionText = (TextView) findViewById(R.id.webAppUrlWebErrorCaptionText);
        TextView webErrorText = (TextView) findViewById(R.id.webAppUrlWebErrorText);

        Button webBtnRetry = (Button) findViewById(R.id.webAppUrlWebBtnRetry);
        Button webBtnNetSettings = (Button) findViewById(R.id.webAppUrlWebBtnNetSettings);
        Button webBtnSendLog = (Button) findViewById(R.id.webAppUrlWebBtnSendLog);

        LinearLayout filesGoTopDownloadsLayout = (LinearLayout) findViewById(R.id.webAppUrlGoToDownloadsLayout);
        TextView goToDownloadsText = (TextView) findViewById(R.id.webAppUrlGoToDownloadsText);
        ImageView goToDownloadsClose = (ImageView) findViewById(R.id.webAppUrlGoToDownloadsClose);

        // The error panel starts hidden.
        webErrorLayout.setVisibility(View.GONE);

        // These callbacks read the activity's fields when they are invoked, so they see values set
        // later, for example if element changes.
        WebRequest.ResponseListener authUrlListener = createAuthUrlHandler();
        WebRequest.IconProvider iconProvider = createIconProvider();
        WebRequest.TitleProvider titleProvider = createTitleProvider(elementCaptionsLikeActivity);

        // The controller receives the values read above; it must exist before attachViews and
        // loadStartUrl run. Every callback below also checks it for null.
        appUrlController = new WebRequest(startUrl, ownUrls, logTag, needToken,
                showErrorAsDialog, title,
                elementName, elementAvatarUrl, element,
                authUrlListener, iconProvider, titleProvider,
                elementStatusLikeActivity, openInApp);

        // Настраиваем работу с интерфейсом активити
        appUrlController.attachViews(this, webView, webErrorLayout,
                webErrorImg, webErrorCaptionText, webErrorText,
                webBtnRetry, webBtnNetSettings, webBtnSendLog,
                progressImageView,
                swipeRefreshLayout,
                filesGoTopDownloadsLayout, goToDownloadsText, goToDownloadsClose,
                false, this, btnReload);

        // запускаем загрузку начальной страницы
        appUrlController.loadStartUrl();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // The base class handles the result first, then the controller.
        if (appUrlController != null) {
            appUrlController.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else {
            Logger.logNull("appUrlController", "webAct.onRequestPermissionsResult");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Resume is forwarded only when the controller exists; no null log here.
        if (appUrlController != null) {
            appUrlController.onResume();
        }
    }

    @Override
    public void saveState(Bundle outState) {
        // A null bundle is ignored.
        if (outState == null) {
            return;
        }

        try {
            // Null strings are saved as empty strings, so a restored activity gets "" rather than
            // the in-code default for these fields.
            BundleUtils.putString(outState, "web_app_title_param", StringUtils.orDefault(title, ""));
            BundleUtils.putString(outState, "web_app_start_url_param", StringUtils.orDefault(startUrl, ""));
            BundleUtils.putString(outState, "web_app_tag_for_log_param", StringUtils.orDefault(logTag, ""));
            BundleUtils.putString(outState, "web_app_own_urls_param", StringUtils.orDefault(ownUrls, ""));
            BundleUtils.putBoolean(outState, "web_app_need_token_param", needToken);
            BundleUtils.putBoolean(outState, "web_app_show_error_as_dialog_param", showErrorAsDialog);
            BundleUtils.putString(outState, "web_app_element_name_param", StringUtils.orDefault(elementName, ""));
            BundleUtils.putString(outState, "web_app_element_avatar_url_param", StringUtils.orDefault(elementAvatarUrl, ""));
            // The element is saved as "type:id", the format parseElement reads back; nothing is
            // written when there is no element.
            if (element != null) {
                BundleUtils.putString(outState, "web_app_element_ids_param", String.format("%d:%d", element.getType(), element.getId()));
            }
            BundleUtils.putBoolean(outState, "web_app_back_is_arrow_param", backIsArrow);
            BundleUtils.putBoolean(outState, "web_app_register_user_param", registerUser);
            BundleUtils.putBoolean(outState, "web_app_element_captions_like_in_activity", elementCaptionsLikeActivity);
            BundleUtils.putBoolean(outState, "web_app_element_status_like_in_activity", elementStatusLikeActivity);
            BundleUtils.putBoolean(outState, "web_app_open_in_app", openInApp);

        } catch (Exception ex) {
            // ошибки сохранения игнорируем
        }
    }

    @Override
    public OptionItem getOptionItem(int id) {
        OptionItem result = null;

        switch (id) {
            case 10026:
            case 10027:
            case 10028:
            case 10029:
                // The four ids added in addOptionIds are built from the helper flags; every other
                // id goes to the base class.
                boolean checkable = isOptionSelectable(id);
                boolean active_object = isOptionAllowed(id);
                result = createOptionItem(id, checkable, isOptionDisabled(id), isOptionEnabledFor(id), null, null, false, false, false, active_object);
                break;

            default:
                result = super.getOptionItem(id);
                break;
        }

        return result;
    }

    @Override
    public void addOptionIds(ArrayList<Integer> keys) {
        if (keys == null) {
            return;
        }

        // Added in ascending order, the order the selectable, enabled and disabled helpers assume
        // when they check earlier and later options.
        keys.add(10026);
        keys.add(10027);
        keys.add(10028);
        keys.add(10029);
    }

    @Override
    public boolean ownSendLog() {
        if (appUrlController != null) {
            // The controller sends the log; with no controller this returns false.
            return appUrlController.sendOwnLog();
        }

        Logger.logNull("appUrlController", "webAct.ownSendLog");
        return false;
    }

    @Override
    public String getDebugInfo() {
        // Describes the element as "type:id" or "no_element"; null strings print as "(null)".
        String elementInfo = "no_element";
        if (element != null) {
            elementInfo = String.format("element=%d:%d", element.getType(), element.getId());
        }

        return String.format("WebAppUrlActivity>appTitle=%s;startUrl=%s;" +
                        "needToken=%s;needShowErrorDialog=%s;appElementName=%s;appElementAvatarUrl=%s;" +
                        "element=%s;backIconClose=%s;registerUserActivity=%s;element_captions_like_in_activity=%s;element_status_like_in_activity=%s;",
                StringUtils.orDefault(title, "(null)"),
                StringUtils.orDefault(startUrl, "(null)"),
                String.valueOf(needToken),
                String.valueOf(showErrorAsDialog),
                StringUtils.orDefault(elementName, "(null)"),
                StringUtils.orDefault(elementAvatarUrl, "(null)"),
                elementInfo,
                String.valueOf(backIsArrow),
                String.valueOf(registerUser),
                String.valueOf(elementCaptionsLikeActivity),
                String.valueOf(elementStatusLikeActivity));
    }

    @Override
    public boolean processOptionClick(int optionId) {
        boolean result = false;

        // если найден свой обработчик, то используем его
        if (appUrlController != null) {
            // The controller handles the click first; the base class runs only when the controller
            // returns false or is absent.
            result = appUrlController.processOptionClick(optionId);
        } else {
            Logger.logNull("appUrlController", "webappurlactivity.processOptionClick");
        }

        if (!result) {
            result = super.processOptionClick(optionId);
        }

        return result;
    }
}
