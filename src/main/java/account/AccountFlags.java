package account;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import app.elements.ElementFactory;
import app.ui.LogUtils;
import logging.Logger;
import model.ElementCodec;
import ru.talvovan.app_288000054410.ApplicationCustom;

/**
 * Flags of the signed-in account (its kind and the features the server turned on), the account's
 * texts (titles, update package URL, area name, the tech-info key) and counters of app events.
 * Stored in the "account_flags" preferences; the sync after sign-in writes the flags and texts.
 * Account kinds: "company", "community", "network", "inner_org", "organization".
 */
public class AccountFlags {

    static final String PREFS = "account_flags";

    private static final Set<String> flags = new HashSet<>();
    private static String accountKind = "";
    private static final String[] noKey = {UUID.randomUUID().toString(), UUID.randomUUID().toString()};

    /** The channels a new account reads until it subscribes to its own. */
    public static final Set<ElementCodec> defaults = new HashSet<>();

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static synchronized void load(Context context) {
        SharedPreferences prefs = prefs(context);
        flags.clear();
        flags.addAll(prefs.getStringSet("flags", new HashSet<String>()));
        accountKind = prefs.getString("kind", "");
        defaults.clear();
        for (String key : prefs.getString("defaults", "").split(";")) {
            Logger.ElementKey k = ElementCodec.parseKey(key);
            if (k != null) {
                defaults.add(ElementFactory.create(k.second, k.first));
            }
        }
    }

    /** Notes the version that runs now. */
    public static synchronized void update(Context context) {
        int current = 0;
        try {
            current = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            LogUtils.logException(e);
        }
        prefs(context).edit().putInt("version_code", current).apply();
    }

    /** Counts an event and keeps the time it last happened. */
    public static void mark(Context context, String event) {
        SharedPreferences prefs = prefs(context);
        prefs.edit()
                .putInt("count_" + event, prefs.getInt("count_" + event, 0) + 1)
                .putLong("time_" + event, System.currentTimeMillis())
                .apply();
    }

    public static synchronized void store(Context context, String kind, Set<String> values) {
        accountKind = kind == null ? "" : kind;
        flags.clear();
        if (values != null) {
            flags.addAll(values);
        }
        prefs(context).edit().putString("kind", accountKind).putStringSet("flags", new HashSet<>(flags)).apply();
    }

    public static synchronized boolean has(String flag) {
        return flags.contains(flag);
    }

    /** Stores the account's texts; defaultChannels lists "type:id" keys joined by ';'. */
    public static void storeTexts(Context context, String customTitle, String customSubtitle, String brandedTitle,
                                  String updateUrl, String areaName, String keyPrefix, String keySuffix,
                                  String defaultChannels) {
        prefs(context).edit().putString("custom_title", customTitle).putString("custom_subtitle", customSubtitle)
                .putString("branded_title", brandedTitle).putString("update_url", updateUrl)
                .putString("area_name", areaName).putString("key_prefix", keyPrefix).putString("key_suffix", keySuffix)
                .putString("defaults", defaultChannels).apply();
        load(context);
    }

    static String text(String name) {
        return prefs(ApplicationCustom.getAppContext()).getString(name, "");
    }

    // ---- the account's kind ----

    public static boolean isCompanyAccount() {
        return "company".equals(accountKind);
    }

    public static boolean isCommunityAccount() {
        return "community".equals(accountKind);
    }

    /** A network of communities. */
    public static boolean isCommunityNetwork() {
        return "network".equals(accountKind);
    }

    /** A department account inside an organization: it creates communities inside it only. */
    public static boolean isInnerOrg() {
        return "inner_org".equals(accountKind);
    }

    public static boolean isOrgAccount() {
        return "organization".equals(accountKind);
    }

    // ---- features the server turned on ----

    public static boolean isPrivileged() {
        return has("privileged");
    }

    public static boolean isCatalogEnabled() {
        return has("catalog");
    }

    public static boolean isCatalogLocked() {
        return has("catalog_locked");
    }

    public static boolean isBrandedApp() {
        return has("branded_app");
    }

    public static boolean isCustomBranding() {
        return has("custom_branding");
    }

    public static boolean isCorporateVersion() {
        return has("corporate_version");
    }

    public static boolean isCorporateForEmployees() {
        return has("corporate_employees");
    }

    public static boolean isCorporateForClients() {
        return has("corporate_clients");
    }

    public static boolean isClientVersion() {
        return has("client_version");
    }

    public static boolean isOpenCommunity() {
        return has("open_community");
    }

    public static boolean isClosedCommunity() {
        return has("closed_community");
    }

    public static boolean isScrapMarketplace() {
        return has("scrap_marketplace");
    }

    public static boolean isGrainMarketplace() {
        return has("grain_marketplace");
    }

    public static boolean isProcurementMarketplace() {
        return has("procurement_marketplace");
    }

    public static boolean isSugarMarketplace() {
        return has("sugar_marketplace");
    }

    public static boolean isGrainBoardAgency() {
        return has("grain_board_agency");
    }

    public static boolean isMetalAgency() {
        return has("metal_agency");
    }

    public static boolean isDebtCommunicator() {
        return has("debt_communicator");
    }

    public static boolean isCargoMarketplace() {
        return has("cargo_marketplace");
    }

    public static boolean isWarehouseServices() {
        return has("warehouse_services");
    }

    public static boolean isIndustrialEquipment() {
        return has("industrial_equipment");
    }

    public static boolean isIndustrialRealEstate() {
        return has("industrial_real_estate");
    }

    // ---- texts ----

    public static String getCustomTitle() {
        return text("custom_title");
    }

    public static String getCustomSubtitle() {
        return text("custom_subtitle");
    }

    public static String getBrandedTitle() {
        return text("branded_title");
    }

    /** Where the update package is downloaded from ("" when the server gave none). */
    public static String getUpdatePackageUrl() {
        return text("update_url");
    }

    public static String getAreaName() {
        return text("area_name");
    }

    /** The app's version name. */
    public static String getVersionPrefix() {
        Context context = ApplicationCustom.getAppContext();
        try {
            String name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (Exception e) {
            LogUtils.logException(e);
            return "";
        }
    }

    /** The app's version code. */
    public static String getVersionSuffix() {
        Context context = ApplicationCustom.getAppContext();
        try {
            return String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
        } catch (Exception e) {
            LogUtils.logException(e);
            return "";
        }
    }

    /**
     * The two halves of the tech-info key as the server gave them. Until it gives them each half
     * is a random value of this run, so no typed code opens the screen.
     */
    public static String getKeyPrefix() {
        String v = text("key_prefix");
        return v.isEmpty() ? noKey[0] : v;
    }

    public static String getKeySuffix() {
        String v = text("key_suffix");
        return v.isEmpty() ? noKey[1] : v;
    }
}
