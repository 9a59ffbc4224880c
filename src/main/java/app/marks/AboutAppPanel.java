/*
 * Drives the "about application" panel. The host creates it, then hands over its views through
 * bindViews, which styles them and fills in the title, the purpose line and the version. It then
 * decides whether to show two update offers: one that opens the store page, and one that installs
 * from a package address held in account flags. The host forwards handler messages, activity
 * results and refresh calls. An update-info message sets the shared packageMatched and updateReady
 * flags, which both updateVisibility and onClick read to decide whether the store offer applies.
 * Tapping the version text enough times opens a password dialog that can launch a font test
 * screen.
 */
package app.marks;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import c7.BrandingInfo;
import listeners.ElementClickListener;

import account.AccountFlags;
import core.CurrentUser;
import app.util.StringUtils;
import app.ui.CheckPasswordDialog;
import app.ui.ProfileStore;
import app.ui.SettingsStore;
import app.ui.StateUtils;
import app.ui.LogUtils;
import app.ui.UpdateChecker;
import app.ui.BundleUtils;
import app.ui.ViewUtils;
import app.ui.ResourceUtils;
import app.ui.ResourceHelper;

import ru.talvovan.app_288000054410.ApplicationCustom;
import ru.talvovan.app_288000054410.BaseActivity;
import ru.talvovan.app_288000054410.DialogActivity;
import ru.talvovan.app_288000054410.FontTestActivity;
import ru.talvovan.app_288000054410.R;
import ru.talvovan.app_288000054410.TechInfoActivity;
import ru.talvovan.app_288000054410.utils.DialogInfo;

/**
 * The panel is its own click listener, so setupViews can register one object on all six update
 * views, and onClick tells them apart by view id.
 */
public class AboutAppPanel
     implements View.OnClickListener
{
    // Интерфейс слушателей
    public interface AboutAppListener
    {
    }

    // Тело класса

    // Контекст приложения - активность, из которой запускается
    private BaseActivity activity;

    // Обработчик нажатий на экранные элементы активности
    private ElementClickListener callback;

    // Слушатель событий компонента
    private AboutAppListener listener;

    // Счетчик кликов на поле с версией приложения
    private int versionClickCount = 0;

    // Получена ли от сервера информация о новой версии приложения
    private boolean updateReady = false;

    // Совпадает ли наименование пакета обновления приложения с наименованием пакета текущей
    private boolean packageMatched = false;


    // Экранные элементы интерфейса

    /** Надпись с названием приложения */
    private TextView titleText;

    /** Иконка приложения */
    private ImageView iconImage;

    /** Надпись с назначением приложения */
    private TextView subtitleText;

    /** Надпись с версией приложения */
    private TextView versionText;

    /** Иконка предложения обновления приложения в Google Play*/
    private ImageView upgradePlayMarketIcon;

    /** Надпись для предложения обновления приложения в Google Play*/
    private TextView upgradePlayMarketLabel;

    /** Область предложения обновления приложения */
    private LinearLayout upgradeLayout;

    // Прочие элементы (часть из них только сохраняется)
    private ScrollView contentScrollView;
    /**
     * logoImage, footerText and upgradeBadgeImage are only stored by bindViews. The other views
     * are styled in setupViews, and the update views are also click targets.
     */
    private ImageView logoImage;
    private TextView footerText;
    private ImageView upgradeBadgeImage;
    private ImageView upgradeImage;
    private TextView upgradeText;
    private LinearLayout upgradePlayMarketLayout;


    // Конструкторы

    /***
     * Создание панели
     * @param activity Контекст приложения
     * @param callback Обработчик нажатий на экранные элементы активности
     * @param listener Слушатель событий компонента
     */
    public AboutAppPanel(final BaseActivity activity,
                         final ElementClickListener callback,
                         final AboutAppListener listener)
    {
        // The constructor only stores its arguments and creates no views. bindViews must run
        // before refresh, updateVisibility or any click handling, because those methods
        // dereference the view fields.
        super();

        // Сохранение аргументов
        this.activity = activity;
        this.callback = callback;
        this.listener = listener;

        return;
    }


    // Общие служебные методы

    /***
     * Получение заголовка окна. Хранится в отдельной функции, т.к. используется несколько раз.
     * @return Заголовок окна
     */
    private String buildTitle()
    {
        // The same separator joins the two parts of each default title below and the version
        // prefix and suffix elsewhere.
        final String versionSeparator = StringUtils.getSeparator();

        // Заголовок по умолчанию
        final String defaultTitle = String.format("Коммуникатор%sДеловой Сервис", versionSeparator);

        // A non-empty custom title overrides everything else. Null and the empty string both count
        // as "not set" and fall through to the company name.
        final String currentCompanyName = AccountFlags.getCustomTitle();
        if (currentCompanyName != null && currentCompanyName.length() > 0)
        {
            // Не стандартное название
            return currentCompanyName;
        }
        else
        {
            // Стандартное название

            String companyName;

            // The company name comes from the loaded profile when there is one. Otherwise the
            // settings are reloaded first so that the stored name is current for this session.
            if (CurrentUser.isProfileLoaded())
            {
                companyName = ProfileStore.getCompanyName();
            }
            else
            {
                // Принудительное заполнение переменной для данной сессии
                SettingsStore.reload(true);

                companyName = SettingsStore.getCompanyName();
            }

            // A blank company name selects a title by the first matching account flag, in this
            // fixed order. The order decides the result when several flags are set: an account
            // that is both branded and corporate-for-employees gets the branded title, because
            // that check comes first.
            if (StringUtils.isBlank(companyName))
            {
                // Название предприятия не задано - заголовок по типу приложения

                if (AccountFlags.isScrapMarketplace())
                {
                    return String.format("Торговая площадка%sВторРесурс", versionSeparator);
                }
                else if (AccountFlags.isGrainMarketplace())
                {
                    return String.format("Торговая площадка%sАгроРынок.example", versionSeparator);
                }
                else if (AccountFlags.isProcurementMarketplace())
                {
                    return String.format("Торговая площадка%sЗакупки.example", versionSeparator);
                }
                else if (AccountFlags.isSugarMarketplace())
                {
                    return String.format("Торговая площадка%sСладПродукт.example", versionSeparator);
                }
                else if (AccountFlags.isGrainBoardAgency())
                {
                    return String.format("Информагенство%sПоле Инфо", versionSeparator);
                }
                else if (AccountFlags.isMetalAgency())
                {
                    return String.format("Информагенство%sСтальИнфо.example", versionSeparator);
                }
                else if (AccountFlags.isDebtCommunicator())
                {
                    return String.format("Коммуникатор%sВзыскание Плюс", versionSeparator);
                }
                else if (AccountFlags.isCargoMarketplace())
                {
                    return String.format("Торговая площадка%sТрансЛот", versionSeparator);
                }
                else if (AccountFlags.isWarehouseServices())
                {
                    return String.format("Складские услуги:%sсклады, хранилища, элеваторы", versionSeparator);
                }
                else if (AccountFlags.isIndustrialEquipment())
                {
                    return String.format("Промышленное оборудование,%sинструменты, спецтехника", versionSeparator);
                }
                else if (AccountFlags.isIndustrialRealEstate())
                {
                    return String.format("Продажа и покупка%sпромышленной, складской, торговой недвижимости, земли и предприятий",
                            versionSeparator);
                }
                else if (AccountFlags.isBrandedApp())
                {
                    return AccountFlags.getBrandedTitle();
                }
                else if (AccountFlags.isCustomBranding())
                {
                    return BrandingInfo.getTitle();
                }
                else if (AccountFlags.isCorporateForEmployees())
                {
                    return "Корпоративный Коммуникатор для сотрудников";
                }
                else if (AccountFlags.isCorporateForClients())
                {
                    return "Корпоративный Коммуникатор для клиентов";
                }
                else if (AccountFlags.isClosedCommunity())
                {
                    return "Коммуникатор Деловой Сервис для закрытых сообществ";
                }
                else if (AccountFlags.isOpenCommunity())
                {
                    return "Коммуникатор Деловой Сервис для сообществ";
                }
                else
                {
                    // Reached only when no flag above matches. The default title also carries the
                    // separator between its two parts.
                    return defaultTitle;
                }
            }

            // A non-blank company name is returned exactly as stored, with no separator inserted.
            return companyName;
        }
    }


    // Основные методы жизненного цикла

    /***
     * Установка экранных элементов
     */
    private void setupViews()
    {
        // Индикатор скроллинга не скрывать
        contentScrollView.setScrollbarFadingEnabled(false);

        // Установка обработчика нажатий на элементы предложения обновления
        upgradePlayMarketIcon.setOnClickListener(this);
        upgradePlayMarketLabel.setOnClickListener(this);
        upgradeLayout.setOnClickListener(this);
        upgradeImage.setOnClickListener(this);
        upgradeText.setOnClickListener(this);
        upgradePlayMarketLayout.setOnClickListener(this);

        // Настройка логотипа приложения
        final int MAX_SIZE = 150;
        // 150 dp is converted to pixels for this display. The result is both the largest side a
        // branded icon may have and the size used whenever the branded icon cannot be prepared.
        int size = ViewUtils.dpToPx((float)MAX_SIZE, ApplicationCustom.getAppContext());

        // Иконка приложения: брендированная, если задана, иначе штатная

        boolean set = false; // Установлена ли брендированная иконка

        // Финальный размер иконки
        int imageSize = size;

        // Only branded builds try a custom icon. The set flag records whether one was applied, so
        // the stock icon further down is used otherwise.
        if (AccountFlags.isBrandedApp())
        {
            try
            {
                Drawable drawable = null; // Брендированная иконка

                // A prepared resource named for the branded icon takes priority and is used
                // without rescaling. Only when it is absent is the original image loaded and
                // scaled.
                final int resid = ResourceHelper.getDrawableId(activity,"vmg_branded_application_icon");
                if (resid > 0)
                {
                    // Получение новой иконки
                    drawable = ResourceUtils.getDrawable("@drawable;vmg_empty;vmg_branded_application_icon");
                }
                else
                {
                    // Настройка иконки
                    final int imageResId = ResourceHelper.getDrawableId(activity,"branded_application_icon_original");
                    // getDrawableId returning zero or less means the resource does not exist. In
                    // that case drawable stays null, set stays false, and the stock icon is shown.
                    if (imageResId > 0)
                    {
                        // Создание битмапа
                        Bitmap bitmap = ResourceUtils.toBitmap(
                                ResourceUtils.getDrawable("@drawable;branded_application_icon_original"),
                                "branded_application_icon_original", false);

                        if (null != bitmap)
                        {
                            // Размер иконки (реальный размер картинки, если она меньше максимума)
                            imageSize = (bitmap.getWidth() < size && bitmap.getHeight() < size)
                                    ? Math.max(bitmap.getWidth(), bitmap.getHeight())
                                    : size;

                            // Масштабирование
                            bitmap = ResourceUtils.scaleBitmap(bitmap, imageSize, imageSize);

                            // On successful scaling, size follows imageSize, so both values passed
                            // to setViewSize equal the scaled side.
                            if (bitmap != null)
                            {
                                drawable = new BitmapDrawable(ResourceUtils.getResources(), bitmap);
                                size = imageSize;
                            }
                            else
                            {
                                // If scaling returns null, imageSize goes back to the maximum. No
                                // drawable is set, so the stock icon appears at full size.
                                imageSize = size;
                            }
                        }
                    }
                }

                if (null != drawable)
                {
                    iconImage.setImageDrawable(drawable);
                    // set is raised only after the drawable is actually placed in the view.
                    set = true;
                }
            }
            catch (Exception e)
            {
                // При ошибке размеры остаются исходными
                imageSize = size;
            }
        }

        // Настройка размеров
        ViewUtils.setViewSize(iconImage, size, imageSize);

        // Если не установилась, то установка по умолчанию
        if (false == set)
        {
            // Used for non-branded builds, and for branded builds whose icon was missing, failed
            // to scale or threw during loading.
            iconImage.setImageDrawable(
                    ResourceUtils.getDrawable("@drawable;vmg_empty;vmg_main_menu_item_about")
            );
        }

        // Установка масштабирования
        iconImage.setScaleType(ImageView.ScaleType.FIT_XY);

        // Настройка сообщения об обновлении
        int border = ViewUtils.dpToPx(5.0F, ApplicationCustom.getAppContext());
        // Horizontal padding is twice the vertical border: 5 dp at the top and bottom, 10 dp at
        // the left and right.
        final int p = border * 2;

        final GradientDrawable drawable = (GradientDrawable) upgradeLayout.getBackground();

        // The shared constant state is cloned and mutated before recolouring. Calling setColor on
        // the inflated background directly could also recolour other views that share the same
        // drawable state.
        final GradientDrawable newDrawable = (GradientDrawable) drawable.getConstantState().newDrawable().mutate();
        newDrawable.setColor(0xFFCCCCCC); // Цвет: #FFCCCCCC

        upgradeLayout.setBackgroundDrawable(newDrawable);
        // A new background drawable may bring its own padding, so the padding is applied after
        // setBackgroundDrawable.
        upgradeLayout.setPadding(p, border, p, border);

        // Настройка стиля Play Market
        final GradientDrawable playMarketDrawable = (GradientDrawable) upgradePlayMarketLayout.getBackground();

        // The store offer's background gets the same independent copy and grey fill as the update
        // offer, for the same reason.
        final GradientDrawable playMarketNewDrawable = (GradientDrawable) playMarketDrawable.getConstantState().newDrawable().mutate();
        playMarketNewDrawable.setColor(0xFFCCCCCC); // Цвет: #FFCCCCCC

        upgradePlayMarketLayout.setBackgroundDrawable(playMarketNewDrawable);
        upgradePlayMarketLayout.setPadding(p, border, p, border);

        // Настройка шрифтов
        final float baseTextSize = AppSettings.getTextSize() * 1.2f;
        // Sizes scale from the user text size. With a base of 10, the title gets 12, the subtitle
        // and version get 10, and the two offer labels get 12 × 0.75 = 9.
        final float subTextSize = AppSettings.getTextSize() * 1.0f;

        // Заголовок центрирован по горизонтали
        if (null != titleText)
        {
            titleText.setGravity(Gravity.CENTER_HORIZONTAL);
        }

        // The third argument of styleText only makes the text opaque black; it does not change the
        // typeface. Bold is applied to the title separately below.
        styleText(titleText, baseTextSize, true);
        styleText(subtitleText, subTextSize, true);
        styleText(versionText, subTextSize, true);
        styleText(upgradePlayMarketLabel, baseTextSize * 0.75f, false);
        styleText(upgradeText, baseTextSize * 0.75f, false);

        // Разделитель
        final String versionSeparator = StringUtils.getSeparator();

        // Настройка заголовка
        titleText.setText(buildTitle());
        // The bold style is added on top of the current typeface. The 185/190 message branch
        // repeats this step after resetting the title.
        titleText.setTypeface(titleText.getTypeface(), Typeface.BOLD);

        // Настройка назначения приложения
        String appTitle = "Приложение для Андроид";

        // Subtitle priority is: a non-empty custom subtitle, then client version, then corporate
        // version, then custom branding. Otherwise the default text stays.
        final String currentSubtitle = AccountFlags.getCustomSubtitle();
        if (currentSubtitle != null && currentSubtitle.length() > 0)
        {
            // Не стандартное назначение приложения
            appTitle = currentSubtitle;
        }
        else if (AccountFlags.isClientVersion())
        {
            appTitle = "Клиентская версия для Android";
        }
        else if (AccountFlags.isCorporateVersion())
        {
            if (AccountFlags.isCorporateForEmployees())
            {
                appTitle = "Корпоративная версия для %s";
            }
            else if (AccountFlags.isCorporateForClients())
            {
                appTitle = "Клиентская версия для %s";
            }
            else if (AccountFlags.isClosedCommunity())
            {
                appTitle = "%s версия для закрытых сообществ";
            }
            else if (AccountFlags.isOpenCommunity())
            {
                appTitle = "%s версия для открытых сообществ";
            }
            // Every corporate template has one placeholder filled with "Android", so an employee
            // build reads "Корпоративная версия для Android". If none of the four sub-flags match,
            // the default text has no placeholder and format leaves it unchanged.
            appTitle = String.format(appTitle, "Android");
        }
        else if (AccountFlags.isCustomBranding())
        {
            appTitle = BrandingInfo.getSubtitle();
        }
        subtitleText.setText(appTitle);

        // Настройка версии
        final String versionName = AccountFlags.getVersionPrefix() + versionSeparator + AccountFlags.getVersionSuffix();
        // The version is shown as prefix, separator, suffix. handleMessage rebuilds the same
        // string for message 3.
        versionText.setText(versionName);

        // Обработчики нажатий на версию
        versionText.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                // The copied text has every occurrence of the separator replaced with a dot. A
                // displayed prefix-separator-suffix therefore lands on the clipboard as
                // prefix.suffix.
                StringUtils.copyToClipboard(activity,
                        versionText.getText().toString().replace(versionSeparator, "."),
                        "app_ver_copy");

                Toast.makeText(activity,
                        "Скопировано в буфер обмена",
                        Toast.LENGTH_SHORT).show();

                // Returning true consumes the long press, so Android does not also deliver a
                // click, and the hidden click counter is not advanced by it.
                return true;
            }
        });
        // The counter rises by one per tap up to 5. Taps one to five only count; the sixth tap
        // sees 5, resets the counter to 0 and opens the password dialog.
        final int SECRET_CLICKS = 5;
        versionText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (versionClickCount < SECRET_CLICKS) {
                    versionClickCount++;
                } else {
                    versionClickCount = 0;
                    CheckPasswordDialog.show(activity, new CheckPasswordDialog.PasswordValidator() {
                        @Override
                        public int validate(final String text) {
                            // The validator returns 0 for null or blank input, 2 for text equal to
                            // expectedServerKey, and 1 for anything else.
                            if (text == null || text.trim().length() == 0) {
                                return 0;
                            }

                            if (text.equals(TechInfoActivity.expectedServerKey())) {
                                return 2;
                            }

                            return 1;
                        }
                    }, new CheckPasswordDialog.CheckPasswordCallback() {
                        @Override
                        public void onResult (int validateReturnValue) {
                            // Only a result of 0 starts the font test screen. Results 1 and 2 do
                            // nothing here.
                            if (validateReturnValue == 0) {
                                final Intent intent = new Intent(activity, FontTestActivity.class);
                                BaseActivity.startActivitySafely(activity, intent, "tia:font_test");
                            }
                        }
                    });
                }
            }
        });

        // Setup ends with refresh, which calls updateVisibility(true), so the update offers are
        // evaluated as soon as the views are bound.
        refresh();

        return;
    }

    /**
     * Null views are skipped. Font padding is always removed. The boolean only forces black text
     * colour, and the size is then applied through ViewUtils.
     */
    private void styleText(final TextView txt, final float txtSize, final boolean boldText)
    {
        if (null != txt)
        {
            // Установка шрифта
            txt.setIncludeFontPadding(false);
            if (boldText)
            {
                txt.setTextColor(0xFF000000);
            }
            ViewUtils.setTextSize(txt, ApplicationCustom.getAppContext(), txtSize);
        }
    }

    /***
     * При нажатии на кнопку Google Play
     */
    private void openGooglePlay()
    {
        try
        {
            // Формирование URL
            final String urlStr = String.format("https://play.google.com/store/apps/details?id=%s", activity.getPackageName());

            // Интент
            final Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(urlStr));
            // The intent names the store app's package, so only that app can handle it. No browser
            // is chosen as an alternative.
            intent.setPackage("com.android.vending");

            // Попытка перехода в google play
            final boolean started = BaseActivity.startActivitySafely(activity, intent, "aarc:google_play=" + urlStr);
            // A false result from startActivitySafely and a thrown exception both end in the same
            // long toast. Only the exception is also logged.
            if (false == started)
            {
                Toast.makeText(activity,
                        "Не удалось перейти в Google Play",
                        Toast.LENGTH_LONG).show();
            }
        }
        catch (Exception e)
        {
            LogUtils.logException(e);

            Toast.makeText(activity,
                    "Не удалось перейти в Google Play",
                    Toast.LENGTH_LONG).show();
        }

        return;
    }

    /***
     * При нажатии на кнопку обновления
     */
    private void startUpdate()
    {
        // Вызов функции обновления

        if (StateUtils.isRunning())
        {
            // Уже идет обновление
            return;
        }
        else
        {
            // Nothing runs while an update task is active. Otherwise the activity is handed to
            // StateUtils before a new task instance is created and executed.
            if (!StateUtils.isRunning())
            {
                StateUtils.setContext(activity);
                new StateUtils().execute();
            }
        }

        return;
    }


    // Основные методы жизненного цикла компонента

    /***
     * Закрытие области
     */
    public void close()
    {
        if (callback != null)
        {
            // The close request goes to the host's element-click handler with a null view and code
            // 5. Nothing happens when no callback was supplied.
            callback.onElementClick(null, 5);
        }

        return;
    }


    // Методы описания стандартных событий

    /***
     * При получении сообщения
     * @param msg Событие
     */
    public boolean handleMessage(Message msg)
    {
        // Every path returns false, including the early exit for a missing version view, so the
        // caller is never told that a message was consumed.
        switch (msg.what)
        {
            case 3:
            {
                // The panel refreshes only when arg1 is 7. The version text is rewritten for any
                // message 3, provided the view is bound.
                if (msg.arg1 == 7)
                {
                    refresh();
                }

                // Установка номера версии
                if (versionText == null)
                {
                    return false;
                }

                final String versionSeparator = StringUtils.getSeparator();
                final String title = AccountFlags.getVersionPrefix()
                        + versionSeparator
                        + AccountFlags.getVersionSuffix();
                versionText.setText(title);
            }
            break;

            // Message 140 recomputes update visibility without asking UpdateChecker to start a new
            // check.
            case 140:
            {
                updateVisibility(false);
            }
            break;

            case UpdateChecker.MESSAGE_UPDATE_INFO:
            {
                // Получена информация о новой версии
                if (msg.obj != null
                        && msg.obj instanceof String)
                {
                    final String packageName = (String)msg.obj;
                    try
                    {
                        final String oldPackageName = activity.getPackageName();
                        // Both flags change only when that name equals this app's own package. A
                        // mismatch or an exception leaves the earlier values in place.
                        if (packageName.equals(oldPackageName))
                        {
                            packageMatched = true;
                            // updateReady becomes true only when arg2 is 1, so a later message for
                            // the same package with another arg2 clears it.
                            updateReady = msg.arg2 == 1;
                            // refresh passes true to updateVisibility, so an update check may be
                            // started again if the offer is still considered applicable.
                            refresh();
                        }
                    }
                    catch (final Exception e)
                    {
                        // Совпадение не найдено
                    }
                }
            }
            break;

            // Messages 185 and 190 both rebuild the title from current flags and profile data,
            // then reapply bold.
            case 185:
            case 190:
            {
                if (titleText != null)
                {
                    // Обновление текста заголовка
                    titleText.setText(buildTitle());
                    titleText.setTypeface(titleText.getTypeface(), Typeface.BOLD);
                }
            }
            break;
        }

        return false;
    }

    /***
     * Обработка результатов выбора функции
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Получение выбранной категории
        if (requestCode == 10
                && resultCode == Activity.RESULT_OK)
        {
            // A successful result with request code 10 but no data is still reported as handled.
            if (null == data)
            {
                // -- в качестве результата вернулась пустота
                return true;
            }

            final String name = BundleUtils.getString(data, "chosen_item_fragment", "");
            // The prefix is required, and the name left after removing it must be exactly
            // "app_about". So "base_activity_app_about" returns true, while "app_about" alone
            // falls through to false.
            if (name.startsWith("base_activity_")
                    && name.replace("base_activity_", "").equals("app_about"))
            {
                return true;
            }
        }

        // Any other request code or result code, or another chosen fragment name, is left to the
        // caller.
        return false;
    }


    // Методы
    public void onRefresh()
    {
        refresh();
    }

    /**
     * All fourteen views are stored before setupViews runs. setupViews dereferences eleven of
     * them, all except logoImage, footerText and upgradeBadgeImage, so those eleven must be
     * non-null.
     */
    public void bindViews(TextView titleText, ImageView iconImage, TextView subtitleText, TextView versionText,
                          ImageView upgradePlayMarketIcon, TextView upgradePlayMarketLabel, LinearLayout upgradeLayout,
                          ScrollView contentScrollView, ImageView logoImage, TextView footerText,
                          ImageView upgradeBadgeImage, ImageView upgradeImage, TextView upgradeText, LinearLayout upgradePlayMarketLayout)
    {
        this.titleText = titleText;
        this.iconImage = iconImage;
        this.subtitleText = subtitleText;
        this.versionText = versionText;
        this.upgradePlayMarketIcon = upgradePlayMarketIcon;
        this.upgradePlayMarketLabel = upgradePlayMarketLabel;
        this.upgradeLayout = upgradeLayout;
        this.contentScrollView = contentScrollView;
        this.logoImage = logoImage;
        this.footerText = footerText;
        this.upgradeBadgeImage = upgradeBadgeImage;
        this.upgradeImage = upgradeImage;
        this.upgradeText = upgradeText;
        this.upgradePlayMarketLayout = upgradePlayMarketLayout;

        // Установка шрифтов, бордера и тд
        setupViews();
    }



    // Методы

    /***
     * Обновление экранных элементов на основе свежей информации
     */
    public void refresh()
    {
        // refresh is always a full visibility pass that may also start an update check.
        updateVisibility(true);
    }

    /***
     * Обновление видимости элементов, в зависимости от наличия обновления приложения
     * @param needChecked Необходимо ли запустить проверку обновлений
     */
    public void updateVisibility(final boolean needChecked)
    {
        // The store offer can apply only to builds that are neither client versions nor branded
        // apps.
        final boolean googlePlayAvailabel = (AccountFlags.isClientVersion() == false)
                && (AccountFlags.isBrandedApp() == false);

        // Если задан адрес пакета обновления, то предложение Google Play не показывается
        final String PACKAGE_URL = AccountFlags.getUpdatePackageUrl();
        // A configured package address always hides the store offer, whatever the flags say.
        if (null != PACKAGE_URL && PACKAGE_URL.length() > 0)
        {
            upgradePlayMarketLayout.setVisibility(View.GONE);
        }
        else
        {
            String pendingPackageName = null;
            boolean checked = false;
            if (googlePlayAvailabel)
            {
                // Update info received for this package counts first. Without it, a pending
                // package name known to UpdateChecker also makes the offer applicable.
                checked = packageMatched && updateReady;
                if (!checked)
                {
                    pendingPackageName = UpdateChecker.getPendingPackageName();
                    checked = pendingPackageName != null;
                }
            }

            // When neither source applies, the store layout's visibility is left as it was. Only
            // onClick hides it in that case.
            if (checked)
            {
                if (needChecked)
                {
                    // Запуск проверки обновлений
                    UpdateChecker.checkForUpdates();
                }

                // Видимость
                final String pacakageName = UpdateChecker.getUpdatePackageName(pendingPackageName);
                // The offer is visible only when UpdateChecker reports a non-empty package name;
                // null or empty hides it.
                final boolean isVisible = pacakageName != null && pacakageName.length() > 0;
                if (upgradePlayMarketLayout != null)
                {
                    upgradePlayMarketLayout.setVisibility(isVisible  ? View.VISIBLE : View.GONE);
                }
            }
        }

        // Обновление по адресу пакета
        if (null != upgradeLayout)
        {
            // The direct-update offer shows only with a non-empty package address and an update
            // status of zero or more.
            final boolean isVisible = (PACKAGE_URL != null && PACKAGE_URL.length() > 0)
                    && StateUtils.getUpdateStatus() >= 0;
            upgradeLayout.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        }

        return;
    }


    // Обработчики нажатий

    /***
     * При нажатии на объект
     */
    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.aboutAppInfoUpgradeFromPlayMarketImg:
            case R.id.aboutAppInfoUpgradeFromPlayMarketLayout:
            case R.id.aboutAppInfoUpgradeFromPlayMarketText:
            case R.id.aboutAppInfoUpgradePlayMarketIconImg:
            {
                // Выбор предложения обновления приложения в Google Play

                // Проверка есть ли данные по обновлению
                String pendingPackageName = null;
                // Unlike updateVisibility, this check does not consider the client or branded
                // flags. It uses only the received update info or the pending package name.
                boolean checked = packageMatched && updateReady;
                if (!checked)
                {
                    pendingPackageName = UpdateChecker.getPendingPackageName();
                    checked = pendingPackageName != null;
                }

                if (checked)
                {
                    // Запуск google play
                    final String pacakageName = UpdateChecker.getUpdatePackageName(pendingPackageName);
                    // The store page opens only when a non-empty update package name is still
                    // known at the moment of the tap.
                    final boolean isVisible = pacakageName != null && pacakageName.length() > 0;
                    if (isVisible)
                    {
                        openGooglePlay();
                    }
                }
                else
                {
                    // Фактически, здесь происходит скрытие интерфейса
                    if (upgradePlayMarketLayout != null)
                    {
                        // When the tap finds no update data, the stale offer is hidden instead of
                        // doing nothing.
                        upgradePlayMarketLayout.setVisibility(View.GONE);
                    }
                }
            }
            break;

            case R.id.aboutAppInfoUpgradeImg:
            case R.id.aboutAppInfoUpgradeLayout:
            case R.id.aboutAppInfoUpgradeText:
            {
                // Нажатие на кнопку обновления

                final String PACKAGE_URL = AccountFlags.getUpdatePackageUrl();
                // The same rule as in updateVisibility decides whether the tap can update. A tap
                // on an offer that no longer qualifies just hides it.
                final boolean canUpdate = (PACKAGE_URL != null && PACKAGE_URL.length() > 0)
                        && StateUtils.getUpdateStatus() >= 0;

                if (canUpdate)
                {
                    // The running check stops a second tap from opening another confirmation while
                    // an update task is active.
                    if (!StateUtils.isRunning())
                    {
                        // Чтобы при двойном нажатии не выполнялось повторно

                        // Запрос на установку обновления
                        final DialogInfo info = new DialogInfo("Обновление",
                                "Появилась новая версия приложения. Установить?",
                                2, -1);

                        DialogActivity.showDialog(activity, info, new DialogInfo.ConfirmCallback()
                        {
                            @Override
                            public void onResult(final DialogInfo dialog, final int yesNoResult)
                            {
                                // Only a dialog result of 2 calls startUpdate. startUpdate checks
                                // again whether an update is already running.
                                if (yesNoResult == 2)
                                {
                                    // Запуск установки бинарника
                                    startUpdate();
                                }
                            }
                        }, false);
                    }
                }
                else
                {
                    // Фактически, здесь происходит скрытие интерфейса
                    if (upgradeLayout != null)
                    {
                        upgradeLayout.setVisibility(View.GONE);
                    }
                }
            }
            break;

            default:
                // Taps from any other view id are ignored. The version text has its own listeners.
                return;
        }
    }

}
