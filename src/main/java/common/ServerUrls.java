package common;

import app.ui.Settings;

/**
 * The server URLs of sign-up and communities, built on the server setting (app.ui.Settings).
 * Placeholders in the form __NAME__ are filled by the callers. Each is "" while no address is set.
 */
public class ServerUrls {

    /** Creates a community (multipart POST). */
    public static String getBaseUrl() {
        return Settings.urlFor("/api/community/create");
    }

    /** Creates an organization (multipart POST, same fields). */
    public static String getAlternateUrl() {
        return Settings.urlFor("/api/organization/create");
    }

    /** Invites users to a community (multipart POST). */
    public static String getFallbackUrl() {
        return Settings.urlFor("/api/community/invite");
    }

    /** Checks whether an e-mail is registered; the caller appends the encoded e-mail. */
    public static String getEmailCheckUrl() {
        return Settings.urlFor("/api/register/check_email?email=");
    }

    public static String getRegisterUrl() {
        return Settings.urlFor("/api/register?time=__TIME__&key=__KEY__&area=__AREA__");
    }

    public static String getRegionsUrl() {
        return Settings.urlFor("/api/geo/regions?country=__COUNTRY_ID__");
    }

    public static String getCitiesUrl() {
        return Settings.urlFor("/api/geo/cities?region=__REGION_ID__&region_part=__REGION_PART_ID__");
    }

    /** The provinces of a region, or its cities when the country has no provinces. */
    public static String getRegionItemsUrl(boolean needProvince) {
        return needProvince
                ? Settings.urlFor("/api/geo/region_parts?region=__REGION_ID__")
                : Settings.urlFor("/api/geo/cities?region=__REGION_ID__");
    }

    /** Renames a community's unique name (POST id, name). */
    public static String getCommunityRenameUrl() {
        return Settings.urlFor("/api/community/rename");
    }

    /** Adds a material to a channel's feed (multipart POST). */
    public static String getMaterialAddUrl() {
        return Settings.urlFor("/api/material/add");
    }
}
