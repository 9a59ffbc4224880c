package app.adapter;

/**
 * One entry of a filter or picker spinner (mark flag colour, reminder state): its text and icon
 * spec, and whether the icon blinks, for the closed spinner and for the drop-down row.
 */
public class FilterItem {
    public String text;
    public String icon;
    public boolean active;
    public String dropIcon;
    public boolean dropActive;

    public FilterItem(String text, String icon, boolean active, String dropIcon, boolean dropActive) {
        this.text = text;
        this.icon = icon;
        this.active = active;
        this.dropIcon = dropIcon;
        this.dropActive = dropActive;
    }
}
