package c7;

import app.ui.ProfileStore;

/**
 * The title and subtitle of an app with custom branding: the company of the signed-in user's profile.
 */
public class BrandingInfo {

    public static String getTitle() {
        String company = ProfileStore.getCompanyName();
        return company == null || company.length() == 0 ? "Talvovan" : company;
    }

    public static String getSubtitle() {
        return String.format("Коммуникатор «%s» для Android", getTitle());
    }
}
