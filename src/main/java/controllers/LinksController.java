package controllers;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import app.marks.AppSettings;
import app.ui.LogUtils;
import app.ui.ProfileStore;
import app.ui.Settings;
import app.ui.ViewUtils;
import ru.talvovan.app_288000054410.BaseActivity;

/**
 * The start page's links mode: one button per link of the profile (a JSON array of {title, url})
 * over the brand background image; a tap opens the link (a path starting with "/" on the app's
 * server) in the browser.
 */
public class LinksController {

    public int itemCount = 0;

    private BaseActivity activity;
    private LinearLayout linksLayout;
    private ScrollView scrollView;
    private LinearLayout captionsLayout;
    private Bitmap background;

    public void init(BaseActivity activity, LinearLayout linksLayout, ScrollView scrollView, LinearLayout innerLayout,
                     LinearLayout captionsLayout) {
        this.activity = activity;
        this.linksLayout = linksLayout;
        this.scrollView = scrollView;
        this.captionsLayout = captionsLayout;
    }

    /** Removes the link buttons. */
    public void clear() {
        if (captionsLayout != null) {
            captionsLayout.removeAllViews();
        }
        itemCount = 0;
    }

    /** Puts the image (or, for null, the plain colour) behind the links and lays the links out on it. */
    public void setBackground(Bitmap bitmap) {
        background = bitmap;
        if (linksLayout != null) {
            if (bitmap != null) {
                linksLayout.setBackground(new BitmapDrawable(linksLayout.getResources(), bitmap));
            } else {
                linksLayout.setBackgroundColor(Color.parseColor("#F3F4F7"));
            }
        }
        refresh(true);
    }

    /** Builds the buttons again from the profile's links; globalChange also scrolls back to the top. */
    public void refresh(boolean globalChange) {
        if (activity == null || captionsLayout == null) {
            return;
        }
        clear();
        JSONArray links = parseLinks(ProfileStore.getLinks());
        int pad = ViewUtils.dpToPx(12, activity);
        for (int i = 0; i < links.length(); i++) {
            JSONObject link = links.optJSONObject(i);
            if (link == null) {
                continue;
            }
            final String url = link.optString("url", "");
            String title = link.optString("title", url);
            if (url.length() == 0) {
                continue;
            }
            TextView button = new TextView(activity);
            button.setText(title);
            button.setGravity(Gravity.CENTER);
            button.setPadding(pad, pad, pad, pad);
            String colour = ProfileStore.getFontColour();
            button.setTextColor(colour.length() > 0 ? Color.parseColor(colour)
                    : background != null ? Color.WHITE : Color.parseColor("#1E5AA8"));
            button.setBackgroundColor(background != null ? Color.parseColor("#661E5AA8") : Color.WHITE);
            button.setTextSize(TypedValue.COMPLEX_UNIT_SP, AppSettings.getTextSize());
            ViewUtils.applyFont(button, activity);
            button.setTag(url);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    open(url);
                }
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.setMargins(pad, pad / 2, pad, pad / 2);
            captionsLayout.addView(button, lp);
            itemCount++;
        }
        if (globalChange && scrollView != null) {
            scrollView.scrollTo(0, 0);
        }
    }

    /** Opens the link in the browser; a path on the app's server is taken there. */
    public boolean open(String url) {
        String address = url.startsWith("/") ? Settings.urlFor(url) : url;
        if (address.length() == 0 || activity == null) {
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(address));
        return BaseActivity.startActivitySafely(activity, intent, "links:open");
    }

    static JSONArray parseLinks(String json) {
        if (json == null || json.trim().length() == 0) {
            return new JSONArray();
        }
        try {
            return new JSONArray(json);
        } catch (Exception e) {
            LogUtils.warn("LINKS", "bad links: " + e.getMessage());
            return new JSONArray();
        }
    }
}
