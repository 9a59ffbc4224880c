/*
 * Runs a two-stage sign-up screen. First the typed e-mail is checked with the server: a known
 * address offers sign-in with it or a fresh start, and a reply without a user opens the full
 * registration form. In the form, the country list is built in place and each lower level (region,
 * then province or city) is fetched by GeoItemsTask into the spinner adapters' backing lists. On
 * submit, views carrying a tag are walked and turned into form parameters by collectFormField,
 * then posted by RegisterTask. Server field errors come back as keys matched against registered
 * error views, and both network tasks hold the activity and show a full-screen loading popup
 * around the request.
 */
package ru.talvovan.app_288000054410;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.LinearLayoutCompat;

import app.marks.AppSettings;

import app.ui.AnimatorManager;
import app.ui.BackgroundHelper;
import util.ConnectionUtils;
import app.ui.DisplayUtils;
import app.ui.JsonUtils;
import app.ui.LogUtils;
import app.ui.ResourceUtils;
import common.ServerUrls;
import app.ui.Task;
import app.ui.ViewUtils;

import account.AccountFlags;

import core.CurrentUser;
import logging.Logger;

import text.ParamsParser;
import app.util.StringUtils;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

/**
 * The activity's state is its view references, the geographic name and id lists behind the spinner
 * adapters, and the error-view registry; the helper methods, listeners and nested tasks below all
 * read and write these same fields.
 */
@SuppressWarnings("UnusedDeclaration")
public class RegisterUserActivity extends androidx.appcompat.app.AppCompatActivity
{
    /**
     * Views of the first stage, the e-mail check; onCreate shows emailScrollView and hides
     * registrationScrollView, and restoreEmailField swaps them once the check finds no user for
     * the address.
     */
    private ScrollView emailScrollView = null;
    private LinearLayout emailTotalLayout = null;
    private LinearLayout emailFirstStepLayout = null;
    private TextView emailEnterCaptionText = null;
    private EditText emailEditText = null;
    private LinearLayout emailNextBtnLayout = null;
    private Button emailNextBtn = null;

    /**
     * Second step of the e-mail stage, whose visibility is toggled by setEmailExistsState; its two
     * buttons either finish with the known address or return to the input step.
     */
    private LinearLayout emailSecondStepLayout = null;
    private TextView emailSecondStepText = null;
    private LinearLayout emailSecondStepBtnsLayout = null;
    private Button emailEnterBtn = null;
    private Button continueRegistrationBtn = null;

    /**
     * Root of the registration form; scrollToView measures offsets relative to it and
     * collectFormData walks its whole subtree looking for tagged views.
     */
    private ScrollView registrationScrollView = null;
    private TextView emailText = null;
    private TextView passwordText = null;
    private TextView repeatPasswordText = null;
    private TextView lastNameText = null;
    private TextView firstNameText = null;
    private TextView patronymicText = null;
    private TextView genderText = null;
    private TextView countryText = null;
    private TextView regionText = null;
    private TextView provinceText = null;
    private TextView cityText = null;
    private TextView jobPhoneText = null;
    private TextView phoneText = null;
    private TextView birthdayText = null;
    private CheckBox emailVisibleCheckBox = null;
    private CheckBox phoneVisibleCheckBox = null;
    private TextView captionText = null;
    private CheckBox confidenceCheckBox = null;
    private TextView passwordInfoText = null;
    private TextView emailInfoText = null;
    /**
     * Form inputs; onCreate gives each a tag that becomes its POST key, except birthdayValue,
     * whose tag BIRTHDAY_VALUE is split into three day, month and year keys when the form is
     * collected.
     */
    private EditText emailValue = null;
    private EditText passwordValue = null;
    private EditText repeatPasswordValue = null;
    private EditText lastNameValue = null;
    private EditText firstNameValue = null;
    private EditText patronymicValue = null;
    private EditText birthdayValue = null;
    private EditText phoneCountryCodeValue = null;
    private EditText phoneOperatorCodeValue = null;
    private EditText phoneNumberValue = null;
    private TextView phoneCountryCaptionText = null;
    private TextView phoneOperatorCaptionText = null;
    private TextView phoneNumberCaptionText = null;
    private EditText jobPhoneCountryCodeValue = null;
    private EditText jobPhoneOperatorCodeValue = null;
    private EditText jobPhoneNumberValue = null;
    private EditText jobPhoneAddNumberValue = null;
    private TextView jobPhoneCountryCodeCaptionText = null;
    private TextView jobPhoneOperatorCodeCaptionText = null;
    private TextView jobPhoneNumberCaptionText = null;
    private TextView jobPhoneAddNumberCaptionText = null;
    private TextView birthdayInfoText = null;

    /**
     * Row containers; for the geographic rows the visibility doubles as data, because getSpinnerId
     * returns -1 for a row that is GONE and that keeps the hidden level out of the submitted
     * parameters.
     */
    private LinearLayout emailLayout = null;
    private LinearLayout passwordLayout = null;
    private LinearLayout passwordRepeatLayout = null;
    private LinearLayout lastNameLayout = null;
    private LinearLayout firstNameLayout = null;
    private LinearLayout patronymicLayout = null;
    private LinearLayout genderLayout = null;
    private LinearLayout countryLayout = null;
    private LinearLayout regionLayout = null;
    private LinearLayout provinceLayout = null;
    private LinearLayout cityLayout = null;
    private LinearLayout phoneLayout = null;
    private LinearLayout jobPhoneLayout = null;
    private LinearLayout birthdayLayout = null;

    /**
     * Label columns that relayoutLeftColumns resizes to a third of the display width, at creation
     * and on each configuration change.
     */
    private ArrayList<LinearLayout> leftLayouts = new ArrayList<LinearLayout>();
    private ArrayList<LinearLayout> extraLayouts = new ArrayList<LinearLayout>();

    /**
     * Backing list of the gender adapter: a placeholder at position 0 and the two labels that
     * collectFormField maps to M and F.
     */
    private Spinner genderSpinner = null;
    private ArrayList<String> genderNames = new ArrayList<String>();

    /**
     * Country data built by loadCountryOptions: the names list backs countryAdapter, and both maps
     * look up the id and phone code by display name, so a repeated name would overwrite the
     * earlier entry's id and code.
     */
    private Spinner countrySpinner = null;
    private ArrayList<String> countryNames = new ArrayList<String>();
    private HashMap<String, Integer> countryIds = new HashMap<String, Integer>();
    private HashMap<String, String> countryCodes = new HashMap<String, String>();

    /**
     * Region, province and city lists are the adapters' backing lists; the fill methods refill
     * these same objects in place rather than replacing them, so each adapter sees the new items
     * once notifyDataSetChanged is called.
     */
    private Spinner regionSpinner = null;
    private ArrayList<String> regionNames = new ArrayList<String>();
    private HashMap<String, Integer> regionIds = new HashMap<String, Integer>();

    private Spinner provinceSpinner = null;
    private ArrayList<String> provinceNames = new ArrayList<String>();
    private HashMap<String, Integer> provinceIds = new HashMap<String, Integer>();

    private Spinner citySpinner = null;
    private ArrayList<String> cityNames = new ArrayList<String>();
    private HashMap<String, Integer> cityIds = new HashMap<String, Integer>();

    /**
     * Adapters created in onCreate over the lists above; the fill methods treat a null adapter as
     * a reason to drop the server response.
     */
    private ArrayAdapter<String> countryAdapter = null;
    private ArrayAdapter<String> regionAdapter = null;
    private ArrayAdapter<String> provinceAdapter = null;
    private ArrayAdapter<String> cityAdapter = null;

    /**
     * Error registry filled by registerErrorView: errorTags keeps registration order, which
     * decides which error the form scrolls to first, and errorViews maps each tag to its view,
     * with several tags allowed to share one view.
     */
    private ArrayList<String> errorTags = new ArrayList<String>();
    private Map<String, View> errorViews = new HashMap<String, View>();
    /**
     * The one overlay shown during requests; showLoadingDialog dismisses and replaces it, and
     * onPause and onStop dismiss it.
     */
    private PopupWindow loadingPopup = null;

    /**
     * Text scale derived in onCreate from the app's text size setting; it has to be set before any
     * style helper runs, since they all apply it to the views they style.
     */
    public float textScale = 0;

    /**
     * Gives a first-stage button white, non-capitalized text, the rounded dialog background tinted
     * green, text scaled by textScale and 20 dp horizontal padding. The background is copied
     * through its constant state and mutated before tinting, so the color change stays on this
     * button and does not reach other drawables loaded from the same resource; the cast assumes
     * that resource is a GradientDrawable.
     */
    private void styleButton(Button btn)
    {
        btn.setAllCaps(false);
        btn.setTextColor(Color.parseColor("#FFFFFF"));
        Drawable bgDrawable = ResourceUtils.getDrawable
                (this, R.drawable.dialog_btn_rounded);
        if (bgDrawable != null)
        {
            BackgroundHelper.setBackground
                    (btn, bgDrawable);
            ViewUtils.setTextScale
                    (btn, textScale);
            GradientDrawable gd;
            bgDrawable = btn.getBackground();
            // getBackground is read back after setBackground so the copy is made from the drawable
            // the button actually holds.
            bgDrawable = bgDrawable.getConstantState().newDrawable().mutate();
            gd = (GradientDrawable)bgDrawable;
            gd.setColor(Color.parseColor("#00B955"));
            BackgroundHelper.setBackground
                    (btn, bgDrawable);
        }
        int dp = ViewUtils.dpToPx(20, this);
        btn.setPadding
                (dp, 0, dp, 0);
    }

    /**
     * Switches the e-mail stage between its two steps: true hides the input step and shows the
     * message with the sign-in and continue buttons, false does the reverse and leaves the message
     * text as it was.
     */
    private void setEmailExistsState(boolean exists, String siteOnline)
    {
        if (emailFirstStepLayout != null)
        {
            emailFirstStepLayout.setVisibility
                    (exists ? View.GONE : View.VISIBLE);
        }
        if (emailSecondStepLayout != null)
        {
            emailSecondStepLayout.setVisibility
                    (exists ? View.VISIBLE : View.GONE);
        }
        if (exists)
        {
            LogUtils.debug("RUA", "email exists");
            String emailStatusText = "";
            // A null or empty site name leaves emailStatusText empty, so the %s in the message is
            // filled with nothing; a name X inserts " на площадке X" right after the word for
            // registered.
            if (siteOnline != null && siteOnline.length() > 0)
            {
                emailStatusText = String.format
                        (" на площадке %s", siteOnline);
            }
            if (emailSecondStepText != null)
            {
                String messageText = "Пользователь с таким E-mail уже зарегистрирован%s и Вы можете под ним войти в приложение или восстановить пароль, если его забыли. Также Вы можете зарегистрировать другой аккаунт с другим E-mail.";
                messageText = String.format(messageText, emailStatusText);
                emailSecondStepText.setText(messageText);
            }
        }
    }

    /**
     * Leaves the e-mail stage for the registration form, carrying the address typed in the first
     * step into the form's e-mail field. It reads emailEditText directly, so it must run after
     * onCreate has bound that view.
     */
    private void restoreEmailField(boolean clear)
    {
        if (emailValue != null)
        {
            // show registration layout with filled e-mail field
            String emailText = "";
            // With clear true the form field is set to an empty string instead of the copied
            // address.
            if (!clear)
            {
                emailText = StringUtils.normalize
                        (emailEditText.getText().toString());
            }
            emailValue.setText(emailText);
        }
        // hide email layout
        emailScrollView.setVisibility
                (View.GONE);
        // show registration layout
        registrationScrollView.setVisibility
                (View.VISIBLE);
    }

    /**
     * Ends the flow for an address the server already knows: the first-step e-mail, normalized, is
     * stored through BaseActivity.storeCredentials with an empty password, and RESULT_OK is
     * returned to the caller with an empty intent.
     */
    private void finishWithEmail()
    {
        BaseActivity.logStep("RUA.storeEmailAndExit");
        // Read from the first-step field, because on this path the registration form has not been
        // opened and its e-mail field was never filled.
        String emailValue = StringUtils.normalize(getEditText(emailEditText));
        String pwdValue = "";
        BaseActivity.storeCredentials
            (true, emailValue, pwdValue, 0, "", "");
        LogUtils.debug("RUA", "email_store registration completed!");
        Intent resultIntent = new Intent();
        setResult
                (Activity.RESULT_OK, resultIntent);
        finish();
    }

    /**
     * Called by RegisterTask after a successful reply; stores the form's normalized e-mail and
     * password through BaseActivity.storeCredentials and returns RESULT_OK with an empty intent.
     */
    private void finishWithLoginPassword()
    {
        BaseActivity.logStep("RUA.storeLoginPasswordAndExit");
        String emailValue = StringUtils.normalize(getEditText(this.emailValue));
        String pwdValue = StringUtils.normalize(getEditText(passwordValue));
        BaseActivity.storeCredentials
            (true, emailValue, pwdValue, 0, "", "");
        LogUtils.debug("RUA", "login/pwd_store registration completed!");
        Intent resultIntent = new Intent();
        setResult
                (Activity.RESULT_OK, resultIntent);
        finish();
    }

    // sums the tops of the view and its parents up to the given scroll view
    private int computeTopOffset(ViewGroup scrollView, ViewParent parent, View view, int v)
    {
        // Each call adds view.getTop(), the offset inside its direct parent, then climbs one
        // level; recursion stops when the parent is the scroll view or null. Example: a field at
        // top 40 in a row at top 300 in the scroll view's child at top 0 gives 40, then 340, then
        // 340 + 0 = 340.
        ViewGroup vp = (ViewGroup)parent;
        int top = v + view.getTop();
        if (vp != null && !vp.equals(scrollView))
        {
            return computeTopOffset(scrollView, vp.getParent(), vp, top);
        }
        return top;
    }

    /**
     * Returns the 16-byte MD5 digest of the bytes StringUtils.toBytes produces for s;
     * buildRegisterRequestUrl hex-encodes it into the request key.
     */
    private byte[] md5Bytes(String s) throws NoSuchAlgorithmException
    {
        MessageDigest md = MessageDigest.getInstance("MD5");
        md.update(StringUtils.toBytes(s));
        return md.digest();
    }

    public static String buildTokenQuery(String value, String secret)
    {
        StringBuilder query = new StringBuilder();
        try
        {
            // The same timestamp value goes into the hashed string and into the time parameter.
            int timestamp = CurrentUser.currentTime();
            String appValue = "app";
            String appString = String.format
                ("%s%s%s%s%d",
                appValue,
                secret,
                value,
                secret,
                timestamp);
            appString = StringUtils.Hex.encode
                    (Logger.digest(appString));
            query.append("&token=");
            query.append(appString.toLowerCase());
            query.append("&time=");
            query.append(String.valueOf(timestamp));
        }
        catch (NoSuchAlgorithmException e)
        {
            LogUtils.error
                    ("WAUA", "getTokenForApp()", e);
        }
        catch (UnsupportedEncodingException e)
        {
            LogUtils.error
                    ("WAUA", "getTokenForApp()", e);
        }
        return query.toString();
    }

    /**
     * Builds the check URL: the server's e-mail check address, the UTF-8 URL-encoded e-mail, then
     * the token suffix computed over the raw unencoded e-mail. Any exception is logged and yields
     * null, which the Next button handler reports with a toast.
     */
    public static String buildEmailCheckUrl(String email, String secret)
    {
        try
        {
            String url = ServerUrls.getEmailCheckUrl() + URLEncoder.encode(email, "utf8");
            url += buildTokenQuery(email, secret);
            return url;
        }
        catch (Exception e)
        {
            LogUtils.logException(e);
            LogUtils.error("RUA", "getUrlForEmailCheck error ", e);
        }
        return null;
    }

    /**
     * Only the city row's visibility changes; the stored city names and ids stay until
     * fillCityList replaces or clears them, and getSpinnerId ignores the row while it is GONE.
     */
    public void hideCityLayout()
    {
        if (cityLayout != null)
        {
            cityLayout.setVisibility
                    (View.GONE);
        }
    }

    /**
     * Hides the province level and the city level below it, so a new region choice never shows
     * lists left over from the previous region.
     */
    public void hideProvinceAndCityLayouts()
    {
        if (provinceLayout != null)
        {
            provinceLayout.setVisibility
                    (View.GONE);
        }
        if (cityLayout != null)
        {
            cityLayout.setVisibility
                    (View.GONE);
        }
    }

    /**
     * Hides region, province and city together, the full cascade below the country, and empties
     * both phone country code fields.
     */
    public void hideRegionAndBelowLayouts()
    {
        if (regionLayout != null)
        {
            regionLayout.setVisibility
                    (View.GONE);
        }
        if (provinceLayout != null)
        {
            provinceLayout.setVisibility
                    (View.GONE);
        }
        if (cityLayout != null)
        {
            cityLayout.setVisibility
                    (View.GONE);
        }
        // This runs on every country change, so the phone codes start empty and onCountrySelected
        // fills them again once a country with a positive id is chosen.
        setPhoneCountryCode("");
    }

    /**
     * Hides the keyboard for whichever view holds focus; with no focused view nothing happens.
     */
    public void hideKeyboardSafe()
    {
        hideSoftKeyboard(null);
    }

    /**
     * Shows the title with an up arrow and no elevation; a press on the arrow arrives in
     * onOptionsItemSelected as android.R.id.home and finishes the activity.
     */
    public void setupActionBar()
    {
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            actionBar.setElevation(0);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            String str = "Регистрация";
            actionBar.setTitle(str);
        }
    }

    /**
     * Sets every label column to a third of the current display width minus 5 dp on each side.
     * Example: a 1080 px wide display at density 3 gives 360 px, less 2 × 15 px, so 330 px per
     * column.
     */
    public void relayoutLeftColumns()
    {
        int left, right, colWidth;
        Point p = DisplayUtils.getDisplaySize(this);
        // New LayoutParams objects replace whatever the layout file gave these columns, so any
        // margins set there are lost; the height stays WRAP_CONTENT.
        colWidth = (p.x / 3);

        left = ViewUtils.dpToPx(5, this);
        right = left;
        colWidth -= (left+right);
        LinearLayout.LayoutParams lp;
        for (int i = 0; i < leftLayouts.size(); i++)
        {
            lp = new LinearLayout.LayoutParams
                (colWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
            leftLayouts.get(i).setLayoutParams(lp);
        }
    }

    /**
     * Returns true only when the agreement box exists, is visible and is unchecked; the register
     * button refuses to submit in that case.
     */
    public boolean isConfidenceNotAccepted()
    {
        // if the control is hidden - answer is the control was accepted
        if (confidenceCheckBox == null) return false;
        if (confidenceCheckBox.getVisibility() != View.VISIBLE) return false;
        // answer is not accepted if the check box is not checked
        return !confidenceCheckBox.isChecked();
    }

    /**
     * Fills the server's register URL template: __TIME__ becomes the current Unix time in seconds,
     * __KEY__ the lower-case hex MD5 of a fixed prefix followed by that time, and __AREA__ the
     * name from AccountFlags.getAreaName(). An empty template comes back empty, which the register
     * button treats as a silent stop.
     */
    public String buildRegisterRequestUrl()
    {
        String url = ServerUrls.getRegisterUrl();
        if (url.length() > 0)
        {
            // Seconds, so the number hashed into the key and the one put in __TIME__ are the same,
            // for example 1000 in both places.
            long t = System.currentTimeMillis() / 1000;
            try
            {
                byte[] data = md5Bytes("YOUR_REGISTER_SECRET" + String.valueOf(t));
                String hash = StringUtils.Hex.encode(data);
                String key = hash.toLowerCase();
                url = url.replace("__TIME__", String.valueOf(t));
                url = url.replace("__KEY__", String.valueOf(key));
                String areaName = AccountFlags.getAreaName();
                url = url.replace("__AREA__", areaName);
            }
            catch (Exception ignore)
            {
            }
        }
        return url;
    }

    /**
     * Appends a name to the list behind countryAdapter and records its id and phone code under
     * that name; a repeated name adds a second row while the maps keep only the latest id and
     * code.
     */
    public void addCountry(String name, int id, String code)
    {
        countryNames.add(name);
        countryIds.put(name, id);
        countryCodes.put(name, code);
    }

    /**
     * Registers a view to receive the server message for tag; empty tags and null views are
     * dropped. A TextView is styled, centered and made red here, so a view registered under
     * several tags is restyled each time.
     */
    public void registerErrorView(String tag, View view)
    {
        if (tag == null || tag.length() == 0) return;
        if (view == null) return;
        if (view instanceof TextView)
        {
            TextView tv = (TextView)view;
            styleTextView(tv);
            tv.setGravity(Gravity.CENTER);
            tv.setTextColor(Color.parseColor("#ff0000"));
        }
        // The position in errorTags is the priority showServerErrors uses to pick the scroll
        // target: the earlier registered, the earlier scrolled to.
        errorTags.add(tag);
        errorViews.put(tag, view);
    }

    /**
     * Scrolls the form so the given view's top sits at the top of the viewport, then optionally
     * toasts a message. Nothing happens without a scroll view or a target.
     */
    public void scrollToView(final View view, final String message)
    {
        if (registrationScrollView == null) return;
        if (view == null) return;
        // The work is posted so it runs after pending layout passes, when getTop() values reflect
        // the current positions of rows that were just shown or hidden.
        registrationScrollView.post
            (new Runnable()
            {
                @Override
                public void run()
                {
                    if (registrationScrollView == null) return;
                    if (view == null) return;
                    ViewParent rootView = registrationScrollView;
                    ViewParent parent = view.getParent();
                    final int top = computeTopOffset((ViewGroup)rootView, parent, view, 0);
                    registrationScrollView.scrollTo
                            (0, top);
                    if (message != null && message.length() > 0)
                    {
                        Toast.makeText
                            (RegisterUserActivity.this, message, Toast.LENGTH_LONG)
                            .show();
                    }
                }
            }
        );
    }

    /**
     * Scrolls to the row holding the error view registered at index i. It returns false for a
     * missing scroll view, an index out of range such as the -1 showServerErrors passes when no
     * field matched, a missing view or a parent that is not a LinearLayout; true means a scroll
     * was posted, not yet performed.
     */
    public boolean scrollToErrorAt(int i)
    {
        if (registrationScrollView == null)
        {
            return false;
        }
        if (i < 0 || i >= errorTags.size()) return false;
        String tag = errorTags.get(i);
        View view = errorViews.get(tag);
        if (view == null) return false;
        ViewParent parent = view.getParent();
        // The target is the error view's parent row, so the field's caption and message come into
        // view together.
        if (parent instanceof LinearLayout)
        {
            LinearLayout layout = (LinearLayout)parent;
            scrollToView(layout, null);
            return true;
        }
        return false;
    }

    /**
     * First step of the cascade: a country choice leads to a region request whose result goes to
     * fillRegionList. Any exception, such as a position past the end of the list, ends the handler
     * silently.
     */
    public void onCountrySelected(int position)
    {
        try
        {
            // Everything below the country is hidden before anything else, so a placeholder or
            // failed choice never leaves earlier regions visible.
            hideRegionAndBelowLayouts();
            String countryName = countryNames.get(position);
            if (countryName == null) return;
            if (countryName.length() == 0) return;
            final Integer countryId = countryIds.get(countryName);
            String phoneCode = countryCodes.get(countryName);
            if (phoneCode != null)
            {
                // The plus sign is dropped before the code fills the phone fields, e.g. "+380"
                // becomes "380".
                phoneCode = phoneCode.replace("+", "");
            }
            // The placeholder row's empty value parses to the default -1, so it stops here with
            // the phone codes still empty and no request made.
            if (countryId == null || countryId <= 0) return;

            setPhoneCountryCode(phoneCode);

            // The country id is put into the regions URL template in place of __COUNTRY_ID__.
            String url = ServerUrls.getRegionsUrl();
            url = url.replace("__COUNTRY_ID__", String.valueOf(countryId));
            GeoItemsTask task = new GeoItemsTask(url,
                new GeoItemsCallback()
                {
                    @Override
                    public void onItemsLoaded(ArrayList<String> names, HashMap<String, Integer> ids, int selectedIndex)
                    {
                        fillRegionList(names, ids, selectedIndex);
                    }
                }
            );
            task.execute();
        }
        catch (Exception ignore)
        {
        }
    }

    /**
     * Third step, only for country id 2: hides the city row, then requests the cities of the
     * current region and chosen province and passes them to fillCityList. A hidden or unselected
     * region gives -1 and stops here, as does a placeholder province, which GeoItemsTask stores
     * with id 0.
     */
    public void onProvinceSelected(int position)
    {
        try
        {
            hideCityLayout();
            // The region id is read back from the region spinner at this moment, so it reflects
            // the region currently shown.
            int regionId = getRegionId();
            if (regionId <= 0) return;

            // provinces are used only for the country with id 2
            if (getCountryId() != 2) return;

            String provinceName = provinceNames.get(position);
            if (provinceName == null) return;
            if (provinceName.length() == 0) return;
            final Integer provinceId = provinceIds.get(provinceName);
            if (provinceId == null || provinceId <= 0) return;

            // Both ids go into the city URL template, e.g. region 57 and province 3 replace
            // __REGION_ID__ and __REGION_PART_ID__.
            String url = ServerUrls.getCitiesUrl();
            url = url.replace("__REGION_ID__", String.valueOf(regionId));
            url = url.replace("__REGION_PART_ID__", String.valueOf(provinceId));
            GeoItemsTask task = new GeoItemsTask(url,
                    new GeoItemsCallback()
                    {
                        @Override
                        public void onItemsLoaded(ArrayList<String> names, HashMap<String, Integer> ids, int selectedIndex)
                        {
                            fillCityList(names, ids, selectedIndex);
                        }
                    }
            );
            task.execute();
        }
        catch (Exception ignore)
        {
        }
    }

    /**
     * Second step: hides province and city, then asks for the next level of the chosen region. For
     * country id 2 the reply fills the province spinner, otherwise it fills the city spinner
     * directly; a placeholder region with id 0 stops before any request.
     */
    public void onRegionSelected(int position)
    {
        try
        {
            hideProvinceAndCityLayouts();
            String regionName = regionNames.get(position);
            if (regionName == null) return;
            if (regionName.length() == 0) return;
            final int countryId = getCountryId();
            final Integer regionId = regionIds.get(regionName);
            if (regionId == null || regionId <= 0) return;
            // provinces are used only for the country with id 2, else cities are loaded directly
            final boolean needProvince = (countryId == 2);

            // needProvince is captured as final, so the callback fills the level chosen when the
            // request started even if the country changes before the reply arrives.
            String url = ServerUrls.getRegionItemsUrl(needProvince);
            url = url.replace("__REGION_ID__", String.valueOf(regionId));
            GeoItemsTask task = new GeoItemsTask(url,
                    new GeoItemsCallback()
                    {
                        @Override
                        public void onItemsLoaded(ArrayList<String> names, HashMap<String, Integer> ids, int selectedIndex)
                        {
                            if (needProvince)
                            {
                                fillProvinceList(names, ids, selectedIndex);
                            }
                            else
                            {
                                fillCityList(names, ids, selectedIndex);
                            }
                        }
                    }
            );
            task.execute();
        }
        catch (Exception ignore)
        {
        }
    }

    /**
     * Applies the shared font, textScale and the form's edit background to a field; null is
     * ignored.
     */
    public void styleEditText(EditText view)
    {
        if (view == null) return;
        ViewUtils.applyFont(view, this);
        ViewUtils.setTextScale(view, textScale);
        view.setBackgroundResource(R.drawable.create_talvovan_community_edit_background);
        int dp = ViewUtils.dpToPx(5, this);
        // Padding is set after the background because setting a background can replace the view's
        // padding with the drawable's; the result is 5 dp on the left and none elsewhere.
        view.setPadding(dp, 0, 0, 0);
    }

    /**
     * Gives a checkbox the shared font and textScale; null is ignored.
     */
    public void styleCheckBox(CheckBox view)
    {
        if (view == null) return;
        ViewUtils.applyFont(view, this);
        ViewUtils.setTextScale(view, textScale);
    }

    public void styleTextView(TextView view)
    {
        styleCaption(view, false);
    }

    /**
     * Applies the shared font and scales text by textScale, or by 70 % of it for captions: a
     * textScale of 1.2 gives 0.84. styleTextView makes the same call with caption false.
     */
    public void styleCaption(TextView view, boolean caption)
    {
        if (view == null) return;
        ViewUtils.applyFont(view, this);
        float scale = textScale;
        if (caption) scale *= 0.7f;
        ViewUtils.setTextScale(view, scale);
    }

    /**
     * Sizes a phone-number part to fit a fixed number of digits and makes the caption under it
     * match. Null views or a negative count change nothing; a count of zero gives a width of 0.
     */
    public void alignInputWidth(EditText input, TextView caption, int letters, boolean lastField)
    {
        if (input == null || caption == null || letters < 0) return;
        TextPaint tp = new TextPaint();
        tp.setTextSize(input.getTextSize());
        StringBuilder buffer = new StringBuilder();
        for (int i = 0; i < letters; i++)
        {
            buffer.append("9");
        }
        // Width is measured on a run of '9' characters at the input's text size; four digits at 20
        // px each give 80 px.
        float width = tp.measureText(buffer.toString(), 0, buffer.length());

        LinearLayout.LayoutParams lp =
            new LinearLayout.LayoutParams
                ((int)width, ViewGroup.LayoutParams.WRAP_CONTENT);

        // A part that is not last gets a 5 dp right margin, and its caption is widened by the same
        // amount: at density 3 the input is 80 px with a 15 px margin and the caption 95 px, so
        // each caption spans its input plus the gap.
        int dp = ViewUtils.dpToPx(5, this);
        int dpWidth = (int)width;
        if (!lastField)
        {
            lp.rightMargin = dp;
            dpWidth += dp;
        }
        input.setLayoutParams(lp);
        lp =
            new LinearLayout.LayoutParams
                (dpWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
        caption.setLayoutParams(lp);
    }

    /**
     * Writes a server message into an error TextView and shows or hides the row that holds it;
     * views that are not TextViews are ignored.
     */
    public void setErrorText(View view, String s)
    {
        if (view == null) return;
        if (!(view instanceof TextView)) return;
        TextView tv = (TextView)view;
        ViewParent parent = view.getParent();
        // A null or empty message clears the text and hides the row; the text is reset to empty so
        // the visibility test below works on it.
        if (s == null || s.length() == 0)
        {
            tv.setText("");
            s = "";
        }
        else
        {
            // A non-empty message is appended on a new line to the existing text, so tags sharing
            // one view, such as the mobile phone parts, show each message: "A" then "B" gives A, a
            // line break, B.
            String current = tv.getText().toString();
            tv.setText(current.length() > 0 ? current + "\r\n" + s : s);
        }
        if (parent instanceof LinearLayout)
        {
            ((LinearLayout)parent).setVisibility
                    (s.length() == 0 ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Shows or hides the full-screen overlay used while a request runs. Any existing popup is
     * dismissed first, so repeated calls never stack overlays, and false simply leaves it
     * dismissed. For true, the overlay holds the preloader image and a message on a grey rounded
     * chip over a translucent background that ignores outside touches.
     */
    public void showLoadingDialog(boolean show)
    {
        // hide old popup if it exist
        BaseActivity.dismissPopup
            (loadingPopup);
        // Cleared before the finishing check, so a finishing activity ends with no popup reference
        // at all.
        loadingPopup = null;
        // error - activity is already finished
        if (isFinishing()) return;
        if (show)
        {
            loadingPopup = new PopupWindow(this);
            BaseActivity.prepareLoading(this);
            LinearLayout totalLayout = new LinearLayout(this);
            totalLayout.setOrientation
                    (LinearLayout.VERTICAL);
            totalLayout.setGravity
                    (Gravity.CENTER);
            totalLayout.setLayoutParams
                    (new LinearLayoutCompat.LayoutParams
                        (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            ImageView preloaderImg = new ImageView(this);
            // The preloader is drawn at 1.5 times its configured size, e.g. 60 × 60 becomes 90 ×
            // 90 px.
            float scale = 1.5f;
            float width = ResourceUtils.getPreloaderSize().width;
            float height = ResourceUtils.getPreloaderSize().height;
            int w = (int)(width * scale);
            int h = (int)(height * scale);
            Drawable bd = ResourceUtils.getDrawable("@drawable;vmg_preloader");
            preloaderImg.setLayoutParams
                    (new LinearLayout.LayoutParams
                            (w, h));

            // The preloader drawable is copied and mutated before use, so changes made by the
            // animator stay on this copy.
            Drawable mainDrawable = bd.getConstantState().newDrawable().mutate();
            BackgroundHelper.setBackground(preloaderImg, mainDrawable);

            // adjust size, set animation
            String tag = "registerUserShowLoad";
            AnimatorManager.updateTarget
                    (444, preloaderImg, true, tag, this);

            totalLayout.addView(preloaderImg);

            TextView msgText = new TextView(this);
            Drawable bgDrawable = ResourceUtils.getDrawable
                    (this, R.drawable.rounded_bg_for_date_caption);
            if (bgDrawable != null)
            {
                BackgroundHelper.setBackground
                    (msgText, bgDrawable);

                GradientDrawable gd;
                bgDrawable = msgText.getBackground();
                // Same copy-and-mutate step as in styleButton, so the grey tint stays on this
                // message's background.
                bgDrawable = bgDrawable.getConstantState().newDrawable().mutate();
                gd = (GradientDrawable)bgDrawable;
                gd.setColor(Color.parseColor("#868BAB"));

                BackgroundHelper.setBackground
                    (msgText, bgDrawable);
            }
            int dp = ViewUtils.dpToPx(5, this);
            msgText.setPadding(dp*3, dp, dp*3, dp);
            new LinearLayoutCompat.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            msgText.setText("Отправка и проверка данных...");
            msgText.setTextColor(Color.parseColor("#FFFFFF"));
            msgText.setIncludeFontPadding(false);
            msgText.setGravity(Gravity.CENTER);

            LinearLayout msgLayout = new LinearLayout(this);
            msgLayout.setOrientation
                    (LinearLayout.VERTICAL);
            LinearLayoutCompat.LayoutParams lp =
                    new LinearLayoutCompat.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
            msgLayout.setLayoutParams
                (lp);
            msgLayout.setPadding
                (0, dp * 5, 0, 0);

            msgLayout.addView(msgText);
            totalLayout.addView(msgLayout);

            // refresh layout after setting layout params
            totalLayout.invalidate();

            loadingPopup.setContentView(totalLayout);
            loadingPopup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
            loadingPopup.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
            loadingPopup.setOutsideTouchable(false);
            // The CC alpha makes the white backdrop roughly 80 % opaque (204 of 255), dimming the
            // form behind the overlay.
            loadingPopup.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#CCFFFFFF")));
        }
        ViewGroup contentView = (ViewGroup)findViewById(android.R.id.content);
        if (show && contentView != null)
        {
            // Showing is posted to the content view so it runs after the current pass, with that
            // view as the anchor for showAtLocation.
            contentView.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // A hide call made before this runs sets loadingPopup to null, so the popup is
                    // then not shown at all.
                    if (loadingPopup == null) return;
                    RegisterUserActivity activity = RegisterUserActivity.this;
                    if (activity == null) return;
                    View contentView = activity.findViewById(android.R.id.content);
                    if (contentView == null) return;
                    loadingPopup.showAtLocation(contentView, Gravity.NO_GRAVITY, 0, 0);
                }
            });
        }
    }

    /**
     * Parses "day.month.year" into parts as day, month and full year. parts is cleared up front
     * and filled only on success, so a false result after the null checks leaves it empty. Day
     * must be 1 to 31 and month 1 to 12; "15.06.85" yields 15, 6 and expandTwoDigitYear(85).
     */
    public boolean parseBirthDate(String date, ArrayList<Integer> parts)
    {
        if (date == null || date.trim().length() == 0) return false;
        if (parts == null) return false;
        parts.clear();
        StringUtils.LineReader lr = new StringUtils.LineReader(date);
        String dayStr = lr.readUntil(".");
        String monthStr = lr.readUntil(".");
        String yearStr = lr.readUntil(".");
        if (dayStr.length() != 0 && monthStr.length() != 0 && yearStr.length() != 0)
        {
            // Text left after the third piece fails the parse.
            if (!lr.isEnd()) return false;
            int day = StringUtils.parseInt(dayStr, -1);
            if (day <= 0 || day > 31) return false;
            int month = StringUtils.parseInt(monthStr, -1);
            if (month <= 0 || month > 12) return false;
            int year = StringUtils.parseInt(yearStr, -1);
            if (year < 0) return false;
            // A year below 10 must be written with a leading zero: "1.1.5" fails, while "1.1.05"
            // gives year 5, which expandTwoDigitYear then places in a century.
            if (year < 10)
            {
                if (!yearStr.startsWith("0"))
                {
                    return false;
                }
            }
            parts.add(day);
            parts.add(month);
            parts.add(expandTwoDigitYear(year));
            return true;
        }
        return false;
    }

    /**
     * Turns one tagged view into request parameters keyed by its tag, skipping anything without a
     * usable value. Null arguments, views of other types and unparseable birthdays add nothing.
     */
    public void collectFormField(View view, String tag, HashMap<String, String> params)
    {
        if (view == null || tag == null) return;
        if (params == null) return;
        String value = null;
        // The birthday field expands into three keys: "05.03.85" yields reg[birth_day]=5,
        // reg[birth_month]=3 and reg[birth_year] from expandTwoDigitYear(85).
        if (tag.equals("BIRTHDAY_VALUE") && view instanceof EditText)
        {
            value = getEditText((EditText)view);
            ArrayList<Integer> arr = new ArrayList<Integer>();
            boolean parsed = parseBirthDate
                (value, arr);
            if (!parsed) return;
            params.put("reg[birth_day]", String.valueOf(arr.get(0)));
            params.put("reg[birth_month]", String.valueOf(arr.get(1)));
            tag = "reg[birth_year]";
            value = String.valueOf(arr.get(2));
        }
        else if (view instanceof CheckBox)
        {
            CheckBox cb = (CheckBox)view;
            // Unchecked boxes send nothing and checked ones send "on", as an HTML form would.
            if (!cb.isChecked()) return;
            value = "on";
        }
        else if (view instanceof EditText)
        {
            // The text is sent normalized, and an empty field still sends its key with an empty
            // value.
            value = getEditText((EditText)view);
            value = StringUtils.orDefault(value, "");
            value = StringUtils.normalize(value);
        }
        else if (view instanceof Spinner)
        {
            int id = -1;
            // The contains checks do not collide: "reg[region_part]" holds "[region_" rather than
            // "[region]", so it reaches its own branch.
            if (tag.contains("[country]"))
            {
                // country_id
                id = getCountryId();
            }
            else if (tag.contains("[region]"))
            {
                // region_id
                id = getRegionId();
            }
            else if (tag.contains("[region_part]"))
            {
                // region_part_id
                id = getProvinceId();
            }
            else if (tag.contains("[sity]"))
            {
                // sity_id
                id = getCitySelection();
            }
            else if (tag.contains("[sex]"))
            {
                // sex
                value = getSpinnerText((Spinner)view);
                // The male label becomes M, the female label F, and the placeholder or any other
                // text an empty value; id stays -1, so the block below leaves this value alone.
                if (value != null)
                {
                    if (value.equals("Мужской")) value = "M";
                    else if (value.equals("Женский")) value = "F";
                    else value = "";
                }
            }
            // Only the geographic branches set id: a visible spinner showing id 57 sends "57", a
            // placeholder stored as 0 sends an empty string, and a hidden row or missing selection
            // (-1) leaves value null and the key out.
            if (id >= 0)
            {
                if (id == 0)
                {
                    value = "";
                }
                else
                {
                    value = String.valueOf(id);
                }
            }
            if (value == null) return;
            value = StringUtils.normalize(value);
        }
        else return;
        params.put(tag, value);
    }

    /**
     * Takes a GeoItemsTask result for cities. An empty or null result hides the city row; with an
     * adapter in place the names and ids replace the stored lists, the adapter redraws and the row
     * appears. Both the empty case and a null adapter fall through to clearing the stored lists.
     */
    public void fillCityList(ArrayList<String> cityList, HashMap<String, Integer> cityIds, int selectedIndex)
    {
        // cityList is null or cityIds is null or cityIds is empty
        // hide city list spinner
        if (cityList == null || cityList.size() == 0 ||
            cityIds == null || cityIds.size() == 0)
        {
            hideCityLayout();
        }
        // bad adapter - ignore response
        else if (cityAdapter == null)
        {
        }
        // fill list
        else
        {
            this.cityNames.clear();
            this.cityNames.addAll(cityList);
            this.cityIds.clear();
            this.cityIds.putAll(cityIds);
            cityAdapter.notifyDataSetChanged();
            if (cityLayout != null)
            {
                cityLayout.setVisibility(View.VISIBLE);
            }
            // The city spinner has no listener, so applying the selection loads nothing further.
            if (selectedIndex >= 0)
            {
                if (citySpinner != null)
                {
                    citySpinner.setSelection(selectedIndex);
                }
            }
            return;
        }
        // Reached only when the list was not filled: clearing names and ids makes getSpinnerId
        // report -1 for this level.
        this.cityNames.clear();
        this.cityIds.clear();
    }

    /**
     * Builds the country list from inline option markup and returns the position of the option
     * marked selected, or 0 if none is. Each option's text becomes the display name, its value the
     * id and its data-code the phone code. The method appends to the lists, so it must run once,
     * before countryAdapter wraps countryNames.
     */
    public int loadCountryOptions()
    {
        int selectedIndex = 0;
        int index = 0;
        StringBuilder bf = new StringBuilder();
        // Placeholder at position 0; its empty value parses to the default -1, which
        // onCountrySelected and collectFormField treat as no choice.
        bf.append("    \t\t\t<option value=\"\">Выберите страну</option>\n");
        // This option carries the selected attribute, so the method returns its position, 1.
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+7\" selected=\"\" value=\"2\">Россия</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+380\" value=\"1\">Украина</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+375\" value=\"23\">Беларусь</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+7\" value=\"3\">Казахстан</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+61\" value=\"5\">Австралия</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+43\" value=\"6\">Австрия</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+994\" value=\"7\">Азербайджан</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+355\" value=\"8\">Албания</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+213\" value=\"9\">Алжир</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+685\" value=\"10\">Американское Самоа</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+1264\" value=\"11\">Ангилья</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+244\" value=\"12\">Ангола</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+376\" value=\"13\">Андорра</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+1268\" value=\"14\">Антигуа и Барбуда</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+54\" value=\"15\">Аргентина</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+374\" value=\"16\">Армения</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+297\" value=\"17\">Аруба</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+93\" value=\"18\">Афганистан</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+1242\" value=\"19\">Багамы</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+880\" value=\"20\">Бангладеш</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+1246\" value=\"21\">Барбадос</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+973\" value=\"22\">Бахрейн</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+501\" value=\"24\">Белиз</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+32\" value=\"25\">Бельгия</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+229\" value=\"26\">Бенин</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+1441\" value=\"27\">Бермудские острова</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+359\" value=\"28\">Болгария</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+591\" value=\"29\">Боливия</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+387\" value=\"30\">Босния и Герцеговина</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+267\" value=\"31\">Ботсвана</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+55\" value=\"32\">Бразилия</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+1284\" value=\"40\">Британские Виргинские острова</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+673\" value=\"33\">Бруней-Даруссалам</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+226\" value=\"34\">Буркина-Фасо</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+257\" value=\"35\">Бурунди</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+975\" value=\"36\">Бутан</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+678\" value=\"37\">Вануату</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+39\" value=\"146\">Ватикан</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+44\" value=\"174\">Великобритания</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+36\" value=\"38\">Венгрия</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+58\" value=\"39\">Венесуэла</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+1340\" value=\"41\">Виргинские острова США</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+84\" value=\"42\">Вьетнам</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+241\" value=\"43\">Габон</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+509\" value=\"44\">Гаити</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+592\" value=\"45\">Гайана</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+220\" value=\"46\">Гамбия</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+233\" value=\"47\">Гана</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+590\" value=\"48\">Гваделупа</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+502\" value=\"49\">Гватемала</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+224\" value=\"50\">Гвинея</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+245\" value=\"51\">Гвинея-Бисау</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+49\" value=\"52\">Германия</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+350\" value=\"53\">Гибралтар</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+504\" value=\"54\">Гондурас</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+852\" value=\"55\">Гонконг</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+1473\" value=\"56\">Гренада</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+299\" value=\"57\">Гренландия</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+30\" value=\"58\">Греция</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+995\" value=\"59\">Грузия</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+1671\" value=\"60\">Гуам</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+45\" value=\"61\">Дания</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+243\" value=\"91\">Демократическая Республика Конго</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+253\" value=\"62\">Джибути</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+1767\" value=\"63\">Доминика</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+1829\" value=\"64\">Доминиканская Республика</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+20\" value=\"65\">Египет</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+260\" value=\"66\">Замбия</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+263\" value=\"67\">Зимбабве</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"900\" value=\"224\">Зурумбия</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+972\" value=\"68\">Израиль</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+91\" value=\"69\">Индия</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+62\" value=\"70\">Индонезия</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+962\" value=\"71\">Иордания</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+964\" value=\"72\">Ирак</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+98\" value=\"73\">Иран</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+353\" value=\"74\">Ирландия</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+354\" value=\"75\">Исландия</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+34\" value=\"76\">Испания</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+39\" value=\"77\">Италия</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+967\" value=\"78\">Йемен</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+1345\" value=\"140\">Каймановы острова</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+855\" value=\"79\">Камбоджа</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+237\" value=\"80\">Камерун</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+1\" value=\"81\">Канада</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+974\" value=\"82\">Катар</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+254\" value=\"83\">Кения</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+357\" value=\"84\">Кипр</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+996\" value=\"85\">Киргизия</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+686\" value=\"86\">Кирибати</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+86\" value=\"87\">Китай (КНР)</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+57\" value=\"88\">Колумбия</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+269\" value=\"89\">Коморы</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+242\" value=\"90\">Конго</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+381\" value=\"92\">Косово</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+506\" value=\"93\">Коста-Рика</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+225\" value=\"94\">Кот д’Ивуар</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+53\" value=\"95\">Куба</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+965\" value=\"96\">Кувейт</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+856\" value=\"97\">Лаос</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+371\" value=\"98\">Латвия</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+266\" value=\"99\">Лесото</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+231\" value=\"102\">Либерия</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+961\" value=\"100\">Ливан</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+218\" value=\"101\">Ливия</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+370\" value=\"104\">Литва</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+423\" value=\"103\">Лихтенштейн</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+352\" value=\"105\">Люксембург</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+230\" value=\"106\">Маврикий</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+222\" value=\"107\">Мавритания</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+261\" value=\"108\">Мадагаскар</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+853\" value=\"109\">Макао</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+265\" value=\"110\">Малави</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+60\" value=\"111\">Малайзия</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+223\" value=\"112\">Мали</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+960\" value=\"113\">Мальдивы</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+356\" value=\"114\">Мальта</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+212\" value=\"115\">Марокко</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+596\" value=\"116\">Мартиника</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+692\" value=\"117\">Маршалловы острова</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+52\" value=\"118\">Мексика</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+691\" value=\"119\">Микронезия</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+258\" value=\"120\">Мозамбик</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+373\" value=\"121\">Молдова</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+377\" value=\"122\">Монако</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+976\" value=\"123\">Монголия</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+1664\" value=\"124\">Монтсеррат</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+95\" value=\"125\">Мьянма</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+264\" value=\"126\">Намибия</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+674\" value=\"127\">Науру</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+977\" value=\"128\">Непал</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+227\" value=\"129\">Нигер</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+234\" value=\"130\">Нигерия</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+31\" value=\"131\">Нидерланды</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+505\" value=\"132\">Никарагуа</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+683\" value=\"133\">Ниуэ</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+64\" value=\"134\">Новая Зеландия</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+687\" value=\"135\">Новая Каледония</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+47\" value=\"136\">Норвегия</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+971\" value=\"137\">Объединенные Арабские Эмираты (ОАЭ)</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+968\" value=\"138\">Оман</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+672\" value=\"139\">Остров Норфолк</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+682\" value=\"141\">Острова Кука</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+1649\" value=\"142\">Острова Тёркс и Кайкос</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+92\" value=\"143\">Пакистан</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+680\" value=\"144\">Палау</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+507\" value=\"145\">Панама</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+675\" value=\"147\">Папуа-Новая Гвинея</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+595\" value=\"148\">Парагвай</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+51\" value=\"149\">Перу</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+48\" value=\"150\">Польша</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+351\" value=\"151\">Португалия</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+1787\" value=\"152\">Пуэрто-Рико</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+389\" value=\"153\">Республика Македония</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+262\" value=\"154\">Реюньон</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+250\" value=\"155\">Руанда</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+40\" value=\"156\">Румыния</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+685\" value=\"157\">Самоа</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+378\" value=\"158\">Сан-Марино</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+239\" value=\"159\">Сан-Томе и Принсипи</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+966\" value=\"160\">Саудовская Аравия</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+268\" value=\"161\">Свазиленд</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+850\" value=\"162\">Северная Корея (КНДР)</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+1670\" value=\"163\">Северные Марианские острова</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+248\" value=\"169\">Сейшелы</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+221\" value=\"164\">Сенегал</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+1784\" value=\"165\">Сент-Винсент и Гренадины</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+1869\" value=\"167\">Сент-Китс и Невис</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+1758\" value=\"166\">Сент-Люсия</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+381\" value=\"168\">Сербия</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+65\" value=\"170\">Сингапур</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+963\" value=\"171\">Сирия</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+421\" value=\"172\">Словакия</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+386\" value=\"173\">Словения</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+677\" value=\"175\">Соломоновы острова</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+252\" value=\"176\">Сомали</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+249\" value=\"177\">Судан</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+597\" value=\"178\">Суринам</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+1\" value=\"4\">США</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+232\" value=\"179\">Сьерра-Леоне</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+992\" value=\"180\">Таджикистан</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+66\" value=\"181\">Таиланд</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+886\" value=\"183\">Тайвань (Китай)</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+255\" value=\"182\">Танзания</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+670\" value=\"184\">Тимор-Лесте</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+228\" value=\"185\">Того</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+690\" value=\"186\">Токелау</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+676\" value=\"187\">Тонга</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+1868\" value=\"188\">Тринидад и Тобаго</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+688\" value=\"189\">Тувалу</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+216\" value=\"190\">Тунис</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+993\" value=\"191\">Туркмения</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+90\" value=\"192\">Турция</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+256\" value=\"193\">Уганда</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+998\" value=\"194\">Узбекистан</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+598\" value=\"195\">Уругвай</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+298\" value=\"196\">Фарерские острова</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+679\" value=\"197\">Фиджи</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+63\" value=\"198\">Филиппины</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+358\" value=\"199\">Финляндия</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+500\" value=\"200\">Фолклендские (Мальвинские) острова</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+33\" value=\"201\">Франция</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+594\" value=\"202\">Французская Гвиана</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+689\" value=\"203\">Французская Полинезия</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+385\" value=\"204\">Хорватия</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+236\" value=\"205\">Центральноафриканская Республика (ЦАР)</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+235\" value=\"206\">Чад</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+382\" value=\"207\">Черногория</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+420\" value=\"208\">Чешская Республика</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+56\" value=\"209\">Чили</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+41\" value=\"210\">Швейцария</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+46\" value=\"211\">Швеция</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+94\" value=\"212\">Шри-Ланка</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+593\" value=\"213\">Эквадор</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+240\" value=\"214\">Экваториальная Гвинея</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+503\" value=\"215\">Эль-Сальвадор</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+291\" value=\"216\">Эритрея</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+372\" value=\"217\">Эстония</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+251\" value=\"218\">Эфиопия</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+27\" value=\"219\">Южная Африка (ЮАР)</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+82\" value=\"220\">Южная Корея</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+1876\" value=\"221\">Ямайка</option>\n");
        bf.append("    \t\t\t    \t\t\t    <option data-code=\"+81\" value=\"222\">Япония</option>");

        // ParamsParser reads the markup tag by tag; each tag's attributes and text are read before
        // the next nextTag call.
        ParamsParser lr = new ParamsParser(bf.toString());
        while (lr.nextTag())
        {
            String phoneCode = lr.getAttribute("data-code", "");
            String countryId = lr.getAttribute("value", "");
            String ss = lr.getAttribute("selected", null);
            boolean selected = ss != null;
            String countryName = lr.getText();
            if (selected)
            {
                selectedIndex = index;
            }
            // index advances once per addCountry call, so it equals the country's position in
            // countryNames and in the spinner.
            addCountry(countryName, StringUtils.parseInt(countryId, -1), phoneCode);
            index++;
        }
        return selectedIndex;
    }

    /**
     * Writes the same code into the mobile and work phone country fields; null becomes an empty
     * string.
     */
    public void setPhoneCountryCode(String code)
    {
        String phoneCode = StringUtils.orDefault(code, "");

        if (phoneCountryCodeValue != null)
        {
            phoneCountryCodeValue.setText(phoneCode);
        }

        if (jobPhoneCountryCodeValue != null)
        {
            jobPhoneCountryCodeValue.setText("" + phoneCode);
        }
    }

    /**
     * Passes the given view, or the focused one when v is null, to BaseActivity.hideKeyboard; with
     * neither, nothing happens.
     */
    public void hideSoftKeyboard(View v)
    {
        if (v == null)
        {
            v = this.getCurrentFocus();
        }
        if (v != null)
        {
            BaseActivity.hideKeyboard(this, v);
        }
    }

    /**
     * Takes a GeoItemsTask result for provinces. An empty or null result hides the province and
     * city rows and clears the stored lists; otherwise the lists are refilled in place, the row is
     * shown and the server's selected or placeholder index is applied.
     */
    public void fillProvinceList(ArrayList<String> provinceList, HashMap<String, Integer> provinceIds, int selectedIndex)
    {
        // dataList is null or ids is empty
        // hide province list spinner
        if (provinceList == null || provinceList.size() == 0 ||
                provinceIds == null || provinceIds.size() == 0)
        {
            hideProvinceAndCityLayouts();
        }
        // bad adapter - ignore response
        else if (provinceAdapter == null)
        {
        }
        // fill province list
        else
        {
            provinceNames.clear();
            provinceNames.addAll(provinceList);
            this.provinceIds.clear();
            this.provinceIds.putAll(provinceIds);
            provinceAdapter.notifyDataSetChanged();
            if (provinceLayout != null)
            {
                provinceLayout.setVisibility(View.VISIBLE);
            }
            if (selectedIndex >= 0)
            {
                if (provinceSpinner != null)
                {
                    // The position is read before setSelection so it can be compared with the new
                    // one below.
                    int curIndex = provinceSpinner.getSelectedItemPosition();
                    provinceSpinner.setSelection(selectedIndex);
                    // same position raises no selection event - load the cities here
                    if (curIndex == selectedIndex)
                    {
                        onProvinceSelected(selectedIndex);
                    }
                }
            }
            return;
        }
        provinceNames.clear();
        this.provinceIds.clear();
    }

    /**
     * Takes a GeoItemsTask result for regions. An empty or null result hides regions and
     * everything below and empties the phone codes through hideRegionAndBelowLayouts; otherwise
     * the lists are refilled in place and the row is shown.
     */
    public void fillRegionList(ArrayList<String> regionList, HashMap<String, Integer> regionIds, int selectedIndex)
    {
        // dataList is null or ids is empty
        // hide region list spinner
        if (regionList == null || regionList.size() == 0 ||
                regionIds == null || regionIds.size() == 0)
        {
            hideRegionAndBelowLayouts();
        }
        // bad adapter - ignore response
        else if (regionAdapter == null)
        {
        }
        // fill region list
        else
        {
            regionNames.clear();
            regionNames.addAll(regionList);
            this.regionIds.clear();
            this.regionIds.putAll(regionIds);
            regionAdapter.notifyDataSetChanged();
            if (regionLayout != null)
            {
                regionLayout.setVisibility(View.VISIBLE);
            }
            if (selectedIndex >= 0)
            {
                if (regionSpinner != null)
                {
                    int curIndex = regionSpinner.getSelectedItemPosition();
                    // A changed position fires the region listener, which calls onRegionSelected
                    // and starts the next request.
                    regionSpinner.setSelection(selectedIndex);
                    // same position raises no selection event - load the next level here
                    if (curIndex == selectedIndex)
                    {
                        onRegionSelected(selectedIndex);
                    }
                }
            }
            return;
        }
        regionNames.clear();
        this.regionIds.clear();
    }

    /**
     * Shows the field errors RegisterTask received. Each key found in errorTags writes its message
     * into the matching view, and the smallest registration index among them becomes the scroll
     * target. Keys with no view are logged, and their non-empty messages are joined for a toast.
     * Example: errors for "sity" and "password" scroll to the password row, which was registered
     * earlier.
     */
    public void showServerErrors(HashMap<String, String> fieldErrors)
    {
        // Old messages are cleared first, so setErrorText's appending collects only this reply's
        // messages; an empty map just clears them.
        clearErrors();
        if (fieldErrors == null || fieldErrors.size() == 0)
        {
            return;
        }
        int firstErrorIndex = -1;
        StringBuilder otherErrorsText = new StringBuilder();
        int displayOthersCount = 0;
        for (Map.Entry<String, String> entry : fieldErrors.entrySet())
        {
            if (entry == null) continue;
            String tag = entry.getKey();
            String s = entry.getValue();
            if (tag == null || s == null) continue;

            // indexOf returns the tag's first registration, which is its only one here since each
            // tag is registered once.
            int index = errorTags.indexOf(tag);
            if (index >= 0)
            {
                if (firstErrorIndex < 0 || index < firstErrorIndex)
                {
                    firstErrorIndex = index;
                }
                setErrorText(errorViews.get(tag), s);
            }
            else
            {
                LogUtils.debug("RUA", String.format("!!!not found view for tag=\"%s\" caption=\"%s\"", tag, s));
                if (s.length() > 0)
                {
                    if (otherErrorsText.length() > 0)
                    {
                        otherErrorsText.append("\r\n");
                    }
                    otherErrorsText.append(s);
                    displayOthersCount++;
                }
            }
        }
        // The toast appears only when no scroll happens; scrollToErrorAt(-1) returns false, so
        // when no key matched a view the unmatched messages are shown.
        if (!scrollToErrorAt(firstErrorIndex))
        {
            // display error captions in message
            if (otherErrorsText.length() > 0 && displayOthersCount > 0)
            {
                String prefix = "Ошибки";
                // One unmatched message takes the singular word and two or more the plural,
                // followed by the messages on separate lines.
                if (displayOthersCount == 1)
                {
                    prefix = "Ошибка";
                }
                String msg = String.format("%s регистрации - %s", prefix, otherErrorsText.toString());
                Toast.makeText
                    (this, msg, Toast.LENGTH_LONG)
                    .show();
            }
        }
    }

    /**
     * Depth-first walk from parent that collects every view with a non-null tag, the parent
     * included, in layout order. Visibility is not checked, so fields in hidden rows are collected
     * too; the geographic spinner ids are what drop hidden levels.
     */
    public void collectTaggedViews(View parent, ArrayList<View> views)
    {
        if (parent == null || views == null) return;
        if (parent.getTag() != null)
        {
            views.add(parent);
        }
        if (parent instanceof ViewGroup)
        {
            ViewGroup vg = (ViewGroup)parent;
            for (int i = 0; i < vg.getChildCount(); i++)
            {
                collectTaggedViews(vg.getChildAt(i), views);
            }
        }
    }

    /**
     * Turns a year below 100 into a full one: values up to the current year's last two digits land
     * in this century, larger ones in the previous one. Years of 100 or more, and a calendar year
     * under 100, come back unchanged.
     */
    public int expandTwoDigitYear(int year)
    {
        if (year >= 100)
        {
            // 4-digit year - return as is
            return year;
        }
        Calendar now = Calendar.getInstance();
        int fullYear = now.get(Calendar.YEAR);
        if (fullYear < 100)
        {
            // strange case when we get less than 100 years
            return year;
        }
        // With a current year ending in 25 and a century base C equal to that year minus 25, input
        // 20 gives C + 20, input 25 gives the current year and input 40 gives C − 100 + 40.
        int hundreads = fullYear % 100;
        fullYear -= hundreads;
        if (year <= hundreads)
        {
            year += fullYear;
        }
        else
        {
            year += (fullYear - 100);
        }
        return year;
    }

    /**
     * Returns the selected city's id through getSpinnerId, or -1 when the city row is hidden,
     * empty, unselected or the name has no id.
     */
    public int getCitySelection()
    {
        int id = getSpinnerId
            (cityLayout, citySpinner, cityNames, cityIds);
        return id;
    }

    /**
     * Recomputes the label columns, whose widths depend on the display width read at call time.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        relayoutLeftColumns();
    }

    /**
     * Binds and styles both stages, shows the e-mail stage first and wires the cascade. Order
     * matters: textScale is read before any style helper uses it, countries are loaded into
     * countryNames before countryAdapter wraps that list, and the country listener is attached
     * before the default selection is set. Html.fromHtml's one-argument form is deprecated, hence
     * the suppression.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_registration_layout);
        // The setting is cast to int before getTextScale sees it, so a fractional size is
        // truncated.
        textScale = ViewUtils.getTextScale((int)AppSettings.getTextSize());
        emailScrollView = (ScrollView)findViewById(R.id.registrationEmailScrollView);
        emailScrollView.setScrollbarFadingEnabled(false);

        emailTotalLayout = (LinearLayout)findViewById(R.id.registrationEmailTotalLayout);
        emailFirstStepLayout = (LinearLayout)findViewById(R.id.registrationEmailFirstStepLayout);
        emailEnterCaptionText = (TextView)findViewById(R.id.registrationEmailEnterCaption);
        emailEditText = (EditText)findViewById(R.id.registrationEmailEditText);
        emailNextBtnLayout = (LinearLayout)findViewById(R.id.registrationEmailNextBtnLayout);
        emailNextBtn = (Button)findViewById(R.id.registrationEmailNextBtn);
        emailSecondStepLayout = (LinearLayout)findViewById(R.id.registrationEmailSecondStepLayout);
        emailSecondStepText = (TextView)findViewById(R.id.registrationEmailSecondStepText);
        emailSecondStepBtnsLayout = (LinearLayout)findViewById(R.id.registrationEmailSecondStepBtnsLayout);
        emailEnterBtn = (Button)findViewById(R.id.registrationEmailSecondStepBtnEnter);
        continueRegistrationBtn = (Button)findViewById(R.id.registrationEmailSecondStepBtnContinueRegistration);
        // Next checks only that the normalized address is not empty, with no format check here;
        // the same normalized string goes into the URL and into the token.
        emailNextBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String email = StringUtils.normalize(emailEditText.getEditableText().toString());
                if (email == null || email.length() == 0)
                {
                    String msg = "Необходимо ввести email";
                    Toast
                            .makeText(RegisterUserActivity.this, msg, Toast.LENGTH_LONG)
                            .show();
                    return;
                }

                // launch task - check e-mail
                String url = buildEmailCheckUrl(email, "YOUR_APP_SECRET");
                if (url == null)
                {
                    String msg = "Нет ссылки для проверки email";
                    Toast
                            .makeText(RegisterUserActivity.this, msg, Toast.LENGTH_LONG)
                            .show();
                    return;
                }
                // CheckEmailTask shows the overlay itself and, on its result, shows the second
                // step, opens the form or toasts an error.
                RegisterUserActivity.CheckEmailTask regTask = new RegisterUserActivity.CheckEmailTask
                        (RegisterUserActivity.this, url);
                regTask.execute();
            }
        });
        // The stage starts on the input step with the second step hidden.
        setEmailExistsState(false, "");
        // Sign-in path: finishes with the first-step address and an empty password.
        emailEnterBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finishWithEmail();
            }
        });
        // Continue clears the first-step address and returns to the input step, so another e-mail
        // has to pass the check before the form opens.
        continueRegistrationBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (emailEditText != null)
                {
                    emailEditText.setText("");
                }
                setEmailExistsState(false, "");
            }
        });
        styleButton
                (emailNextBtn);
        styleButton
                (emailEnterBtn);
        styleButton
                (continueRegistrationBtn);

        ViewUtils.applyFont(emailEnterCaptionText, this);
        ViewUtils.applyFont(emailEnterCaptionText);
        emailEnterCaptionText.setTextColor(Color.BLACK);

        ViewUtils.applyFont(emailEditText, this);
        ViewUtils.applyFont(emailEditText);

        ViewUtils.applyFont(emailSecondStepText, this);
        ViewUtils.applyFont(emailSecondStepText);
        emailSecondStepText.setTextColor(Color.BLACK);

        // Both scroll views keep their scrollbars visible at all times.
        registrationScrollView = (ScrollView)findViewById(R.id.registrationScrollView);
        registrationScrollView.setScrollbarFadingEnabled(false);

        // hide registration scroll, and show registration email scroll
        emailScrollView.setVisibility
                (View.VISIBLE);
        registrationScrollView.setVisibility
                (View.GONE);

        emailText = (TextView)findViewById(R.id.registrationEmailText);
        passwordText = (TextView)findViewById(R.id.registrationPasswordText);
        repeatPasswordText = (TextView)findViewById(R.id.registrationRepeatPasswordText);
        lastNameText = (TextView)findViewById(R.id.registrationLastNameText);
        firstNameText = (TextView)findViewById(R.id.registrationFirstNameText);
        patronymicText = (TextView)findViewById(R.id.registrationPatronymicText);
        genderText = (TextView)findViewById(R.id.registrationGenderText);
        countryText = (TextView)findViewById(R.id.registrationCountryText);
        regionText = (TextView)findViewById(R.id.registrationRegionText);
        provinceText = (TextView)findViewById(R.id.registrationProvinceText);
        cityText = (TextView)findViewById(R.id.registrationCityText);
        jobPhoneText = (TextView)findViewById(R.id.registationJobPhoneText);
        phoneText = (TextView)findViewById(R.id.registrationPhoneText);
        birthdayText = (TextView)findViewById(R.id.registrationBirthdayText);
        captionText = (TextView)findViewById(R.id.registrationCaption);
        confidenceCheckBox = (CheckBox)findViewById(R.id.registrationConfidenceCheckBox);
        passwordInfoText = (TextView)findViewById(R.id.registrationPasswordInfoText);
        emailInfoText = (TextView)findViewById(R.id.registrationEmailInfoText);

        phoneCountryCaptionText = (TextView)findViewById(R.id.registrationPhoneCountryCaptionTxt);
        phoneOperatorCaptionText = (TextView)findViewById(R.id.registrationPhoneOperatorCaptionTxt);
        phoneNumberCaptionText = (TextView)findViewById(R.id.registrationPhoneNumberCaptionTxt);

        jobPhoneCountryCodeCaptionText = (TextView)findViewById(R.id.registrationJobPhoneCountryCodeCaptionTxt);
        jobPhoneOperatorCodeCaptionText = (TextView)findViewById(R.id.registrationJobPhoneOperatorCodeCaptionTxt);
        jobPhoneNumberCaptionText = (TextView)findViewById(R.id.registrationJobPhoneNumberCaptionTxt);
        jobPhoneAddNumberCaptionText = (TextView)findViewById(R.id.registrationJobPhoneAddNumberCaptionTxt);

        birthdayInfoText = (TextView)findViewById(R.id.registrationBirthdayInfoText);

        styleTextView(emailText);
        styleTextView(passwordText);
        styleTextView(repeatPasswordText);
        styleTextView(lastNameText);
        styleTextView(firstNameText);
        styleTextView(patronymicText);
        styleTextView(genderText);
        styleTextView(countryText);
        styleTextView(regionText);
        styleTextView(provinceText);
        styleTextView(cityText);
        styleTextView(jobPhoneText);
        styleTextView(phoneText);
        styleTextView(birthdayText);
        styleTextView((TextView)findViewById(R.id.registrationJobPhoneCountryCodePlusTxt));
        styleTextView((TextView)findViewById(R.id.registrationJobPhonePlusCaptionTxt));
        styleTextView((TextView)findViewById(R.id.registrationPhoneCodePlusTxt));
        styleTextView((TextView)findViewById(R.id.registrationPhoneCodePlusTxtCaption));
        styleCaption(passwordInfoText, true);
        styleCaption(emailInfoText, true);
        styleCaption(birthdayInfoText, true);
        styleCaption(phoneCountryCaptionText, true);
        styleCaption(phoneOperatorCaptionText, true);
        styleCaption(phoneNumberCaptionText, true);
        styleCaption(jobPhoneCountryCodeCaptionText, true);
        styleCaption(jobPhoneOperatorCodeCaptionText, true);
        styleCaption(jobPhoneNumberCaptionText, true);
        styleCaption(jobPhoneAddNumberCaptionText, true);

        // email visibility
        emailVisibleCheckBox = (CheckBox)findViewById(R.id.registrationEmailVisibleCheckBox);
        // These checkbox tags are POST keys; each is sent as "on" only while its box is checked.
        emailVisibleCheckBox.setTag("reg[email_ispublic]");
        phoneVisibleCheckBox = (CheckBox)findViewById(R.id.registrationPhoneVisibleCheckBox);
        phoneVisibleCheckBox.setTag("reg[is_mobile_phone_visible]");
        styleCheckBox(emailVisibleCheckBox);
        styleCheckBox(phoneVisibleCheckBox);

        emailLayout = (LinearLayout)findViewById(R.id.registrationEmailLayout);
        passwordLayout = (LinearLayout)findViewById(R.id.registrationPasswordLayout);
        passwordRepeatLayout = (LinearLayout)findViewById(R.id.registrationPasswordRepeatLayout);
        firstNameLayout = (LinearLayout)findViewById(R.id.registrationFirstNameLayout);
        lastNameLayout = (LinearLayout)findViewById(R.id.registrationLastNameLayout);
        patronymicLayout = (LinearLayout)findViewById(R.id.registrationPatronymicLayout);
        genderLayout = (LinearLayout)findViewById(R.id.registrationGenderLayout);
        phoneLayout = (LinearLayout)findViewById(R.id.registrationPhoneLayout);
        jobPhoneLayout = (LinearLayout)findViewById(R.id.registrationJobPhoneLayout);
        birthdayLayout = (LinearLayout)findViewById(R.id.registrationBirthdayLayout);
        countryLayout = (LinearLayout)findViewById(R.id.registrationCountryLayout);
        regionLayout = (LinearLayout)findViewById(R.id.registrationRegionLayout);
        provinceLayout = (LinearLayout)findViewById(R.id.registrationProvinceLayout);
        cityLayout = (LinearLayout)findViewById(R.id.registrationCityLayout);

        captionText.setLinkTextColor(Color.parseColor("#002880"));
        // The caption is HTML with a line break and a link, converted by Html.fromHtml before
        // being set.
        Spanned spanned = Html.fromHtml("Регистрируясь, я подтверждаю своё согласие<br>с условиями <a href=\"https://service.example/agreement\">пользовательского соглашения</a>");
        captionText.setText(spanned);
        styleCaption(captionText, true);
        ViewUtils.applyFont(confidenceCheckBox);
        confidenceCheckBox.setLinkTextColor(Color.parseColor("#002880"));
        String confidenceStr = String.format("Регистрируясь, я подтверждаю своё согласие<br>с условиями <a href=\"%s\">конфиденциальности</a>",
                "https://vendor.example/privacy");
        confidenceCheckBox.setText(Html.fromHtml(confidenceStr));
        // The box starts unchecked and visible, so the register button refuses to submit until it
        // is ticked.
        confidenceCheckBox.setChecked(false);
        styleCaption(confidenceCheckBox, true);
        confidenceCheckBox.setVisibility
                (View.VISIBLE);
        // LinkMovementMethod makes the link inside the checkbox label tappable.
        confidenceCheckBox.setMovementMethod
                (LinkMovementMethod.getInstance());

        passwordInfoText.setText("Пароль может содержать только латинские буквы, цифры, знак подчеркивания и дефис,его длина должна быть от 8 до 20 символов.");
        emailInfoText.setText("E-mail одновременно будет являться логином для входа. После регистрации вам придет проверочное письмо,необходимо будет пройти по ссылке в этом письме.");
        birthdayInfoText.setText("Дата рождения будет всегда скрыта от всех и будет использоваться для дополнительной проверки ответственных операций.");

        // values
        emailValue = (EditText)findViewById(R.id.registrationEmailValue);
        // Each tag here is the exact parameter key sent to the server; the error tags registered
        // below are the bare names, which showServerErrors matches against the keys of the reply's
        // errors object.
        emailValue.setTag("reg[email]");
        passwordValue = (EditText)findViewById(R.id.registrationPasswordlValue);
        passwordValue.setTag("reg[password]");
        repeatPasswordValue = (EditText)findViewById(R.id.registrationRepeatPasswordValue);
        repeatPasswordValue.setTag("reg[password2]");
        firstNameValue = (EditText)findViewById(R.id.registrationFirstNameValue);
        firstNameValue.setTag("reg[name]");
        lastNameValue = (EditText)findViewById(R.id.registrationLastNameValue);
        lastNameValue.setTag("reg[familia]");
        patronymicValue = (EditText)findViewById(R.id.registrationPatronymicValue);
        patronymicValue.setTag("reg[otchestvo]");

        phoneCountryCodeValue = (EditText)findViewById(R.id.registrationPhoneCountryCodeValue);
        phoneCountryCodeValue.setTag("reg[mobile_phone_country]");
        phoneOperatorCodeValue = (EditText)findViewById(R.id.registrationPhoneOperatorCodeValue);
        phoneOperatorCodeValue.setTag("reg[mobile_phone_sity]");
        phoneNumberValue = (EditText)findViewById(R.id.registrationPhoneNumberValue);
        phoneNumberValue.setTag("reg[mobile_phone_phone]");

        birthdayValue = (EditText)findViewById(R.id.registrationBirthdayValue);
        // split into day, month and year when the form data is collected
        birthdayValue.setTag("BIRTHDAY_VALUE");

        jobPhoneCountryCodeValue = (EditText)findViewById(R.id.registrationJobPhoneCountryCodeValue);
        jobPhoneCountryCodeValue.setTag("reg[work_phone_country]");
        jobPhoneOperatorCodeValue = (EditText)findViewById(R.id.registrationJobPhoneOperatorCodeValue);
        jobPhoneOperatorCodeValue.setTag("reg[work_phone_sity]");
        jobPhoneNumberValue = (EditText)findViewById(R.id.registrationJobPhoneNumberValue);
        jobPhoneNumberValue.setTag("reg[work_phone_phone]");
        jobPhoneAddNumberValue = (EditText)findViewById(R.id.registrationJobPhoneAddNumberValue);
        jobPhoneAddNumberValue.setTag("reg[work_phone_additional]");

        styleEditText(emailValue);
        styleEditText(passwordValue);
        styleEditText(repeatPasswordValue);
        styleEditText(firstNameValue);
        styleEditText(lastNameValue);
        styleEditText(patronymicValue);
        styleEditText(phoneCountryCodeValue);
        styleEditText(phoneOperatorCodeValue);
        styleEditText(phoneNumberValue);
        styleEditText(jobPhoneCountryCodeValue);
        styleEditText(jobPhoneOperatorCodeValue);
        styleEditText(jobPhoneNumberValue);
        styleEditText(jobPhoneAddNumberValue);
        styleEditText(birthdayValue);

        // setup error views
        registerErrorView("email", (TextView)findViewById(R.id.registrationWrongEmailText));
        registerErrorView("password", (TextView)findViewById(R.id.registrationWrongPasswordText));
        registerErrorView("password2", (TextView)findViewById(R.id.registrationWrongPasswordRepeatText));

        registerErrorView("name", (TextView)findViewById(R.id.registrationWrongFirstNameText));
        registerErrorView("familia", (TextView)findViewById(R.id.registrationWrongLastNameText));
        registerErrorView("otchestvo", (TextView)findViewById(R.id.registrationWrongPatronymicText));

        // Several tags share one view: the mobile phone keys, the birthday keys and the work phone
        // keys each land in a single row, where setErrorText stacks their messages.
        registerErrorView("mobile_phone_country", (TextView)findViewById(R.id.registrationWrongPhoneText));
        registerErrorView("mobile_phone_sity", (TextView)findViewById(R.id.registrationWrongPhoneText));
        registerErrorView("mobile_phone_phone", (TextView)findViewById(R.id.registrationWrongPhoneText));
        registerErrorView("mobile_phone", (TextView)findViewById(R.id.registrationWrongPhoneText));

        registerErrorView("birthday", (TextView)findViewById(R.id.registrationWrongBirthdayText));
        registerErrorView("birth_day", (TextView)findViewById(R.id.registrationWrongBirthdayText));
        registerErrorView("birth_month", (TextView)findViewById(R.id.registrationWrongBirthdayText));
        registerErrorView("birth_year", (TextView)findViewById(R.id.registrationWrongBirthdayText));

        registerErrorView("work_phone_country", (TextView)findViewById(R.id.registrationWrongJobPhoneText));
        registerErrorView("work_phone_sity", (TextView)findViewById(R.id.registrationWrongJobPhoneText));
        registerErrorView("work_phone_phone", (TextView)findViewById(R.id.registrationWrongJobPhoneText));
        registerErrorView("work_phone_additional", (TextView)findViewById(R.id.registrationWrongJobPhoneText));

        registerErrorView("sex", (TextView)findViewById(R.id.registrationWrongGenderText));
        registerErrorView("country", (TextView)findViewById(R.id.registrationWrongCountryText));
        registerErrorView("region", (TextView)findViewById(R.id.registrationWrongRegionText));
        registerErrorView("region_part", (TextView)findViewById(R.id.registrationWrongProvinceText));
        registerErrorView("sity", (TextView)findViewById(R.id.registrationWrongCityText));

        // Digits reserved per part: 4 for the country and operator codes, 10 for the number and 4
        // for the extension; the last part in each row has no trailing margin.
        alignInputWidth
            (jobPhoneCountryCodeValue, jobPhoneCountryCodeCaptionText, 4, false);
        alignInputWidth
            (jobPhoneOperatorCodeValue, jobPhoneOperatorCodeCaptionText, 4, false);
        alignInputWidth
            (jobPhoneNumberValue, jobPhoneNumberCaptionText, 10, false);
        alignInputWidth
            (jobPhoneAddNumberValue, jobPhoneAddNumberCaptionText, 4, true);

        alignInputWidth
            (phoneCountryCodeValue, phoneCountryCaptionText, 4, false);
        alignInputWidth
            (phoneOperatorCodeValue, phoneOperatorCaptionText, 4, false);
        alignInputWidth
            (phoneNumberValue, phoneNumberCaptionText, 10, true);

        // setup controls arrays
        leftLayouts.add((LinearLayout)findViewById(R.id.registrationEmailLeftLayout));
        leftLayouts.add((LinearLayout)findViewById(R.id.registrationEmailInfoLeftLayout));
        leftLayouts.add((LinearLayout)findViewById(R.id.registrationPasswordLeftLayout));
        leftLayouts.add((LinearLayout)findViewById(R.id.registrationPasswordInfoLeftLayout));
        leftLayouts.add((LinearLayout)findViewById(R.id.registrationRepeatPasswordLeftLayout));

        leftLayouts.add((LinearLayout)findViewById(R.id.registrationFirstNameLeftLayout));
        leftLayouts.add((LinearLayout)findViewById(R.id.registrationLastNameLeftLayout));
        leftLayouts.add((LinearLayout)findViewById(R.id.registrationPatronymicLeftLayout));
        leftLayouts.add((LinearLayout)findViewById(R.id.registrationGenderLeftLayout));
        leftLayouts.add((LinearLayout)findViewById(R.id.registrationCountryLeftLayout));
        leftLayouts.add((LinearLayout)findViewById(R.id.registrationRegionLeftLayout));
        leftLayouts.add((LinearLayout)findViewById(R.id.registrationProvinceLeftLayout));
        leftLayouts.add((LinearLayout)findViewById(R.id.registrationCityLeftLayout));
        leftLayouts.add((LinearLayout)findViewById(R.id.registrationJobPhoneLeftLayout));
        leftLayouts.add((LinearLayout)findViewById(R.id.registrationPhoneLeftLayout));
        leftLayouts.add((LinearLayout)findViewById(R.id.registrationEmailPhoneVisibleLeftLayout));
        leftLayouts.add((LinearLayout)findViewById(R.id.registrationBirthdayLeftLayout));
        leftLayouts.add((LinearLayout)findViewById(R.id.registrationBirthdayInfoLeftLayout));

        // The register button gets the same green rounded styling that styleButton gives the
        // first-stage buttons.
        Button registerBtn = (Button)findViewById(R.id.registrationBtn);
        registerBtn.setAllCaps(false);
        registerBtn.setTextColor(Color.parseColor("#FFFFFF"));
        Drawable bgDrawable = ResourceUtils.getDrawable
                (this, R.drawable.dialog_btn_rounded);
        if (bgDrawable != null)
        {
            BackgroundHelper.setBackground
                (registerBtn, bgDrawable);
            ViewUtils.setTextScale
                (registerBtn, textScale);
            GradientDrawable gd;
            bgDrawable = registerBtn.getBackground();
            bgDrawable = bgDrawable.getConstantState().newDrawable().mutate();
            gd = (GradientDrawable)bgDrawable;
            gd.setColor(Color.parseColor("#00B955"));
            BackgroundHelper.setBackground
                (registerBtn, bgDrawable);
        }

        int dp = ViewUtils.dpToPx(20, this);
        registerBtn.setPadding
            (dp, 0, dp, 0);

        registerBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Checks run in order: agreement box first, then URL.
                if (isConfidenceNotAccepted())
                {
                    String msg = "Необходимо принять условия конфиденциальности!";
                    Toast
                        .makeText(RegisterUserActivity.this, msg, Toast.LENGTH_LONG)
                        .show();
                    return;
                }

                // launch task - register user
                String url = buildRegisterRequestUrl();
                // An empty URL ends the click with no message shown.
                if (url == null || url.length() == 0)
                {
                    return;
                }

                // Parameters are gathered at the click on the UI thread, so RegisterTask sends the
                // form as it was at that moment.
                HashMap<String, String> registerParams = collectFormData();

                RegisterUserActivity.RegisterTask regTask = new RegisterUserActivity.RegisterTask
                    (RegisterUserActivity.this, url, registerParams);

                regTask.execute();
            }
        });

        // setup gender dataList
        genderNames.clear();
        // Position 0 is the placeholder, sent by collectFormField as an empty sex value.
        genderNames.add("Не выбрано");
        genderNames.add("Мужской");
        genderNames.add("Женский");
        ArrayAdapter<String> adapter = new ArrayAdapter<String>
            (this, android.R.layout.simple_spinner_item, genderNames)
        {
            // Drop-down rows get 5 dp vertical padding; the closed spinner view below does not.
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent)
            {
                View v = super.getDropDownView(position, convertView, parent);
                if (v == null) { return convertView; }
                TextView tv = (TextView)v;
                // white background
                v.setBackgroundColor(Color.WHITE);
                int dp = ViewUtils.dpToPx(5, RegisterUserActivity.this);
                ViewUtils.applyFont(tv, RegisterUserActivity.this);
                tv.setPadding(0, dp, tv.getPaddingRight(), dp);
                ViewUtils.setTextScale(tv, textScale);
                return v;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                View v = super.getView(position, convertView, parent);
                if (v == null) { return convertView; }
                TextView tv = (TextView)v;
                // white background
                v.setBackgroundColor(Color.WHITE);
                ViewUtils.applyFont(tv, RegisterUserActivity.this);
                ViewUtils.setTextScale(tv, textScale);
                return v;
            }
        };

        genderSpinner = (Spinner)findViewById(R.id.registrationGenderSpinner);
        genderSpinner.setTag("reg[sex]");
        genderSpinner.setAdapter(adapter);
        genderSpinner.setSelection(0);
        genderSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // nothing to do
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
                // nothing to do
            }
        });
        // setup country dataList
        int selectedCountryIndex = loadCountryOptions();

        // Region and lower rows start hidden and the phone codes empty until a country with an id
        // produces regions.
        hideRegionAndBelowLayouts();

        countryAdapter = new ArrayAdapter<String>
            (this, android.R.layout.simple_spinner_item, countryNames)
        {
            // Every row, the placeholder included, can be picked; the placeholder is filtered
            // later by its non-positive id.
            @Override
            public boolean isEnabled(int position)
            {
                // all elements are enabled
                return true;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent)
            {
                View v = super.getDropDownView(position, convertView, parent);
                if (v == null) { return convertView; }
                TextView tv = (TextView)v;
                // white background, multi-line text
                v.setBackgroundColor(Color.WHITE);
                // Long names wrap over several lines in the drop-down instead of being cut with an
                // ellipsis.
                tv.setEllipsize(null);
                tv.setSingleLine(false);
                int dp = ViewUtils.dpToPx(5, RegisterUserActivity.this);
                ViewUtils.applyFont(tv, RegisterUserActivity.this);
                tv.setPadding(0, dp, tv.getPaddingRight(), dp);
                ViewUtils.setTextScale(tv, textScale);
                return v;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                View v = super.getView(position, convertView, parent);
                if (v == null) { return convertView; }
                TextView tv = (TextView)v;
                // white background
                v.setBackgroundColor(Color.WHITE);
                tv.setEllipsize(null);
                ViewUtils.applyFont(tv, RegisterUserActivity.this);
                ViewUtils.setTextScale(tv, textScale);
                return v;
            }
        };
        countrySpinner = (Spinner)findViewById(R.id.registrationCountrySpinner);
        countrySpinner.setTag("reg[country]");
        countrySpinner.setAdapter(countryAdapter);
        countrySpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // A negative position is ignored; real positions go to onCountrySelected,
                // including the one applied by the initial setSelection.
                if (position < 0) return;
                onCountrySelected(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
                // nothing to do
            }
        });
        // Because the listener is already attached, the first selection event starts the region
        // request for the preselected country.
        countrySpinner.setSelection(selectedCountryIndex);

        // setup region dataList
        regionAdapter = new ArrayAdapter<String>
                (this, android.R.layout.simple_spinner_item, regionNames)
        {
            @Override
            public boolean isEnabled(int position)
            {
                // all elements are enabled
                return true;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent)
            {
                View v = super.getDropDownView(position, convertView, parent);
                if (v == null) { return convertView; }
                TextView tv = (TextView)v;
                // white background, multi-line text
                v.setBackgroundColor(Color.WHITE);
                tv.setEllipsize(null);
                tv.setSingleLine(false);
                int dp = ViewUtils.dpToPx(5, RegisterUserActivity.this);
                ViewUtils.applyFont(tv, RegisterUserActivity.this);
                tv.setPadding(0, dp, tv.getPaddingRight(), dp);
                ViewUtils.setTextScale(tv, textScale);
                return v;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                View v = super.getView(position, convertView, parent);
                if (v == null) { return convertView; }
                TextView tv = (TextView)v;
                // white background
                v.setBackgroundColor(Color.WHITE);
                tv.setEllipsize(null);
                ViewUtils.applyFont(tv, RegisterUserActivity.this);
                ViewUtils.setTextScale(tv, textScale);
                return v;
            }
        };
        regionSpinner = (Spinner)findViewById(R.id.registrationRegionSpinner);
        regionSpinner.setTag("reg[region]");
        regionSpinner.setAdapter(regionAdapter);
        // This listener continues the cascade after fillRegionList changes the selection.
        regionSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                if (position < 0) return;
                onRegionSelected(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
                // nothing to do
            }
        });

        // province

        provinceAdapter = new ArrayAdapter<String>
                (this, android.R.layout.simple_spinner_item, provinceNames)
        {
            @Override
            public boolean isEnabled(int position)
            {
                // all elements are enabled
                return true;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent)
            {
                View v = super.getDropDownView(position, convertView, parent);
                if (v == null) { return convertView; }
                TextView tv = (TextView)v;
                // white background, multi-line text
                v.setBackgroundColor(Color.WHITE);
                tv.setEllipsize(null);
                tv.setSingleLine(false);
                int dp = ViewUtils.dpToPx(5, RegisterUserActivity.this);
                ViewUtils.applyFont(tv, RegisterUserActivity.this);
                tv.setPadding(0, dp, tv.getPaddingRight(), dp);
                ViewUtils.setTextScale(tv, textScale);
                return v;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                View v = super.getView(position, convertView, parent);
                if (v == null) { return convertView; }
                TextView tv = (TextView)v;
                // white background
                v.setBackgroundColor(Color.WHITE);
                tv.setEllipsize(null);
                ViewUtils.applyFont(tv, RegisterUserActivity.this);
                ViewUtils.setTextScale(tv, textScale);
                return v;
            }
        };

        provinceSpinner = (Spinner)findViewById(R.id.registrationProvinceSpinner);
        provinceSpinner.setTag("reg[region_part]");
        provinceSpinner.setAdapter(provinceAdapter);
        // This listener continues the cascade to cities after fillProvinceList changes the
        // selection.
        provinceSpinner.setOnItemSelectedListener(new Spinner.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                if (position < 0) return;
                onProvinceSelected(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
                // nothing to do
            }
        });

        // city

        cityAdapter = new ArrayAdapter<String>
                (this, android.R.layout.simple_spinner_item, cityNames)
        {
            @Override
            public boolean isEnabled(int position)
            {
                // all elements are enabled
                return true;
            }

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent)
            {
                View v = super.getDropDownView(position, convertView, parent);
                if (v == null) { return convertView; }
                TextView tv = (TextView)v;
                // white background, multi-line text
                v.setBackgroundColor(Color.WHITE);
                tv.setEllipsize(null);
                tv.setSingleLine(false);
                int dp = ViewUtils.dpToPx(5, RegisterUserActivity.this);
                ViewUtils.applyFont(tv, RegisterUserActivity.this);
                tv.setPadding(0, dp, tv.getPaddingRight(), dp);
                ViewUtils.setTextScale(tv, textScale);
                return v;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent)
            {
                View v = super.getView(position, convertView, parent);
                if (v == null) { return convertView; }
                TextView tv = (TextView)v;
                // white background
                v.setBackgroundColor(Color.WHITE);
                tv.setEllipsize(null);
                ViewUtils.applyFont(tv, RegisterUserActivity.this);
                ViewUtils.setTextScale(tv, textScale);
                return v;
            }
        };

        // The city spinner gets no selection listener: it is the last level, and its value is read
        // only when the form is collected.
        citySpinner = (Spinner)findViewById(R.id.registrationCitySpinner);
        citySpinner.setTag("reg[sity]");
        citySpinner.setAdapter(cityAdapter);

        // clearErrors hides every error row registered above, so the form opens with no error rows
        // visible.
        clearErrors();
        // Column widths are set once here and again on each configuration change.
        relayoutLeftColumns();
        // setup action bar
        setupActionBar();
    }

    /**
     * The up arrow finishes without setting a result; every item, handled or not, returns true.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        switch (menuItem.getItemId())
        {
            case android.R.id.home:
            {
                finish();
            }

            return true;
        }
        return true;
    }

    /**
     * Dismisses the loading overlay when the activity leaves the foreground, so the popup does not
     * stay attached to a window that is going away.
     */
    @Override
    public void onPause()
    {
        showLoadingDialog(false);
        super.onPause();
    }

    /**
     * Repeats the dismissal at stop as well; a running task calls showLoadingDialog(false) again
     * when it ends.
     */
    @Override
    public void onStop()
    {
        showLoadingDialog(false);
        super.onStop();
    }

    /**
     * Country id of the current selection via getSpinnerId: positive for a real country, -1 for
     * the placeholder's parsed id or when there is no usable selection.
     */
    public int getCountryId()
    {
        int id = getSpinnerId
            (countryLayout, countrySpinner, countryNames, countryIds);
        return id;
    }

    /**
     * Region id via getSpinnerId; 0 is the placeholder GeoItemsTask stores for an empty value, -1
     * means hidden or nothing usable.
     */
    public int getRegionId()
    {
        int id = getSpinnerId
            (regionLayout, regionSpinner, regionNames, regionIds);
        return id;
    }

    /**
     * Province id via getSpinnerId, with the same 0 and -1 meanings as the region id.
     */
    public int getProvinceId()
    {
        int id = getSpinnerId
            (provinceLayout, provinceSpinner, provinceNames, provinceIds);
        return id;
    }

    /**
     * Reads the selected item's text and looks it up by name in idsList, so the id depends on
     * names being unique. -1 means no usable selection; otherwise the stored id is returned as is,
     * which can be 0 for a placeholder.
     */
    public int getSpinnerId(LinearLayout layout, Spinner spinner, ArrayList<String> namesList, HashMap<String, Integer> idsList)
    {
        Object obj;
        String selectedText;
        Integer id;
        // A hidden or missing row counts as no selection, which keeps hidden levels out of the
        // submitted form.
        if (layout == null || layout.getVisibility() == View.GONE)
        {
            return -1;
        }
        if (spinner == null)
        {
            return -1;
        }
        if (namesList.size() == 0 || idsList.size() == 0)
        {
            // no names and ids - no selection
            return -1;
        }
        id = -1;
        obj = spinner.getSelectedItem();
        if (obj == null)
        {
            return -1;
        }
        selectedText = obj.toString();
        // The lookup is by displayed text, not position; a name missing from the map gives null,
        // turned into -1 below.
        id = idsList.get(selectedText);
        if (id == null)
        {
            // bad id for selected name
            id = -1;
        }
        return id;
    }

    /**
     * Text of the selected item, or null when there is no spinner or no selection.
     */
    public String getSpinnerText(Spinner spinner)
    {
        if (spinner == null)
        {
            return null;
        }
        Object obj = spinner.getSelectedItem();
        if (obj == null) { return null; }
        String s = obj.toString();
        return s;
    }

    /**
     * Raw text of the field, or null for a missing field or missing text; callers normalize it
     * themselves.
     */
    public String getEditText(EditText edit)
    {
        if (edit == null)
        {
            return null;
        }
        Editable text = edit.getText();
        if (text == null)
        {
            return null;
        }
        return text.toString();
    }

    /**
     * Builds the POST parameters from every tagged view under the registration form, in walk
     * order; a later view with the same key overwrites an earlier one in the map.
     */
    public HashMap<String, String> collectFormData()
    {
        HashMap<String, String> registerParams = new HashMap<String, String>();
        // build views with tags array
        ArrayList<View> taggedViews = new ArrayList<View>();
        if (registrationScrollView != null)
        {
            collectTaggedViews(registrationScrollView, taggedViews);
        }
        for (int i = 0; i < taggedViews.size(); i++)
        {
            // getTag() is non-null here because collectTaggedViews adds only tagged views.
            View view = taggedViews.get(i);
            // collect field data
            collectFormField
                (view, view.getTag().toString(), registerParams);
        }
        return registerParams;
    }

    /**
     * Empties each registered error view and hides the LinearLayout that holds it.
     * errorViews.values() has one entry per tag, so a shared view is visited once per tag, with
     * the same result each time.
     */
    public void clearErrors()
    {
        TextView errorView;
        ViewParent parent;
        if (errorViews.size() == 0) return;
        for (View view : errorViews.values())
        {
            if (view == null) { continue; }
            if (view instanceof TextView)
            {
                errorView = (TextView)view;
                if (errorView != null)
                {
                    errorView.setText("");
                }
            }
            // A view with no parent keeps its emptied text but has no row to hide.
            parent = view.getParent();
            if (parent == null) { continue; }
            if (parent instanceof LinearLayout)
            {
                ((LinearLayout)parent).setVisibility
                    (View.GONE);
            }
        }
    }

    /**
     * Receives a parsed geographic list: display names in order, an id per name and the index to
     * preselect, -1 when the reply named none.
     */
    public interface GeoItemsCallback
    {
        public void onItemsLoaded(ArrayList<String> names, HashMap<String, Integer> ids, int selectedIndex);
    }

    /**
     * Fetches one level of the geographic cascade and parses the option tags inside the select
     * element of the reply. onPreExecute marks the load as failed and empties the results;
     * doInBackground clears the flag only once a non-empty select has been found. A bad status, an
     * empty body, a missing select or an exception therefore leave it set, and onPostExecute skips
     * the callback.
     */
    public class GeoItemsTask extends Task
    {
        private String url = null;
        private boolean failed = false;
        private ArrayList<String> names = new ArrayList<String>();
        private HashMap<String, Integer> ids = new HashMap<String, Integer>();
        private int selectedIndex = -1;
        private GeoItemsCallback callback = null;

        public GeoItemsTask(String url, GeoItemsCallback callback)
        {
            this.url = url;
            this.callback = callback;
        }

        /**
         * Plain GET with caching off; the results stay in the task's fields for onPostExecute.
         */
        @Override
        protected Void doInBackground(Void... unused)
        {
            try
            {
                URL page = new URL(url);
                HttpURLConnection connection = (HttpURLConnection)page.openConnection();
                ConnectionUtils.configure(connection);
                // Redirects are not followed, so a redirect status is treated like any other code
                // other than 200.
                connection.setInstanceFollowRedirects(false);
                connection.setRequestMethod("GET");
                connection.setRequestProperty("charset", "utf-8");
                connection.setUseCaches(false);
                int responseCode = connection.getResponseCode();
                // A status other than 200 is logged with the URL and the connection is closed;
                // failed stays set.
                if (responseCode != 200)
                {
                    String e = "Неправильный код ответа = " + String.valueOf(responseCode);
                    LogUtils.warn("RUA", String.format("getGeographicItemsTask responseCode error=%s url=%s", e, url));
                    LogUtils.disconnect(connection);
                    return null;
                }

                // The whole body is read as text before parsing; an empty body also leaves failed
                // set.
                String responseText = StringUtils.readStream(connection.getInputStream());
                if (responseText.length() == 0)
                {
                    LogUtils.warn("RUA", String.format("empty server response url=%s", url));
                    return null;
                }
                // parse response
                String select = ParamsParser.getTagContent(responseText, "select", "");
                // A reply with no select content leaves failed set, so the lower rows keep the
                // hidden state set by the selection handler.
                if (select.length() == 0)
                {
                    return null;
                }
                // From here the callback will run even if no option parses; it then gets empty
                // lists and the fill method hides the row.
                failed = false;
                ParamsParser lr = new ParamsParser(select);
                int index = 0;
                Integer id;
                while (lr.nextTag())
                {
                    // Options without a value attribute are skipped without advancing index. An
                    // empty value is stored as id 0 and, unless an option marked selected follows,
                    // its position is the default. Example: values "", "10" marked selected and
                    // "11" give ids 0, 10 and 11 and selectedIndex 1.
                    String idString = lr.getAttribute("value", null);
                    String ss = lr.getAttribute("selected", null);
                    boolean selected = ss != null;
                    String itemName = lr.getText();
                    if (idString == null) { continue; }
                    if (idString.length() == 0)
                    {
                        idString = "0";
                        if (this.selectedIndex < 0)
                        {
                            // this is placeholder - use as default selection
                            this.selectedIndex = index;
                        }
                    }
                    id = null;
                    try
                    {
                        // A value that does not parse as an integer drops the option but still
                        // advances index.
                        id = Integer.parseInt(idString);
                    }
                    catch (Exception ignore)
                    {
                    }
                    // Ids are keyed by display name, so two options with the same text keep only
                    // the later id.
                    if (id != null)
                    {
                        names.add(itemName);
                        ids.put(itemName, id);
                        if (selected)
                        {
                            this.selectedIndex = index;
                        }
                    }
                    index++;
                }
                return null;
            }
            catch (Exception e)
            {
                LogUtils.logException(e);
                LogUtils.error
                    ("RUA", String.format("getGeographicItemsTask exception error=%s url=%s", "ошибка получения данных", url), e);
            }
            return null;
        }

        /**
         * Runs the callback with the parsed results unless the load is still marked as failed.
         */
        @Override
        protected void onPostExecute(Void unused)
        {
            if (failed) { return; }
            // The callback gets the task's own lists; the fill methods copy them with addAll and
            // putAll rather than keeping the references.
            if (callback != null)
            {
                callback.onItemsLoaded
                    (names, ids, selectedIndex);
            }
        }

        /**
         * Resets the result before the request so a failure reports nothing.
         */
        @Override
        protected void onPreExecute()
        {
            // assume load failed by default, no names and ids
            failed = true;
            names.clear();
            ids.clear();
            selectedIndex = -1;
        }
    }

    /**
     * Checks whether an e-mail is already registered and routes the activity to the next step. It
     * holds the activity explicitly, and the hooks that touch it first check isTaskValid, so a
     * finished activity is neither updated nor asked to show the overlay. Results travel through
     * fields: a non-empty errorMessage means a toast, userFound means the second step, anything
     * else opens the registration form with the typed address.
     */
    public static class CheckEmailTask extends Task
    {
        private String url = null;
        private String errorMessage = "";
        private RegisterUserActivity activity = null;
        private String responseBody = null;
        private String siteOnline = "";
        private boolean hasSiteOnline = false;
        private boolean userFound = false;

        public CheckEmailTask(RegisterUserActivity activity, String url)
        {
            this.activity = activity;
            this.url = url;
        }

        /**
         * Reads a JSON reply. A non-empty "error" string or a missing "user" value returns false
         * without setting errorMessage, so onPostExecute sees neither an error nor a known user
         * and opens the form. A present "user" sets userFound and records "site_online". Text that
         * is not JSON sets the format error, shown as a toast.
         */
        private boolean parseCheckResponse(String responseText)
        {
            final String errorTag = "error";
            final String userTag = "user";
            final String siteOnlineTag = "site_online";
            final String emptyValue = "";
            try
            {
                JSONObject root = new JSONObject(responseText);
                String error = JsonUtils.getString(root, errorTag, emptyValue);
                // The error text itself is not copied into errorMessage here.
                if (error.length() > 0) return false;
                Object user = JsonUtils.opt(root, userTag, null);
                userFound = user != null;
                if (!userFound) return false;
                // user with this e-mail exists - remember the site it is registered on
                errorMessage = "";
                siteOnline = JsonUtils.getString(root, siteOnlineTag, emptyValue);
                hasSiteOnline = siteOnline.length() > 0;
                return true;
            }
            catch (Exception e)
            {
                LogUtils.logException(e);
                errorMessage = "Ошибка - неправильный формат ответа";
            }
            return false;
        }

        /**
         * The task counts as valid while BaseActivity.isAlive accepts the activity.
         */
        @Override
        public boolean isTaskValid()
        {
            return BaseActivity.isAlive(activity);
        }

        @Override
        protected Void doInBackground(Void... voids)
        {
            // A dead activity skips the request; onPostExecute then skips too.
            if (! isTaskValid()) return null;
            try
            {
                URL page = new URL(url);
                HttpURLConnection connection = (HttpURLConnection)page.openConnection();
                ConnectionUtils.configure(connection);
                connection.setRequestMethod("GET");
                connection.setRequestProperty("charset", "utf-8");
                connection.setUseCaches(false);
                int responseCode = connection.getResponseCode();
                // A status other than 200 becomes the toast text, e.g. 500 gives the wrong-code
                // message ending in 500.
                if (responseCode != 200)
                {
                    String e = "Ошибка - неправильный код ответа = " + String.valueOf(responseCode);
                    errorMessage = e;
                    LogUtils.warn("RUA", String.format("checkemail responseCode error=%s url=%s", errorMessage, url));
                    LogUtils.disconnect(connection);
                }
                else
                {
                    responseBody = StringUtils.readStream(connection.getInputStream());
                    // A reply that parses to false is logged with its body; the routing in
                    // onPostExecute then follows errorMessage and userFound.
                    if (!parseCheckResponse(responseBody))
                    {
                        LogUtils.warn("RUA", String.format("checkemail Error wrong response - post url=%s e=%s resp=%s",
                            url, errorMessage, StringUtils.orDefault(responseBody, "(null)")));
                        LogUtils.disconnect(connection);
                    }
                    else
                    {
                        // the standard site names are not shown to the user
                        String mobileValue = "mobile";
                        String desktopValue = "desktop";
                        // Case is ignored, so "Mobile" or "DESKTOP" are blanked too and
                        // setEmailExistsState shows no site name for them.
                        if (hasSiteOnline && (siteOnline.toLowerCase().equals(mobileValue) || siteOnline.toLowerCase().equals(desktopValue)))
                        {
                            siteOnline = "";
                        }
                    }
                }
            }
            catch (IOException e)
            {
                LogUtils.logException(e);
                LogUtils.error
                    ("RUA", String.format("Error checkemail - url=%s resp=%s", url, StringUtils.orDefault(responseBody, "(null)")), e);
                // A network failure builds the toast from a base word plus the suffix
                // CurrentUser.formatErrorSuffix produces from the given text.
                errorMessage = "Ошибка";
                errorMessage += CurrentUser.formatErrorSuffix(" - не удалось сделать запрос на сервер");
            }
            return null;
        }

        /**
         * Hides the overlay and the keyboard, then acts on the result in order: error toast, known
         * user, or opening the form with the typed address.
         */
        @Override
        protected void onPostExecute(Void unused)
        {
            if (isTaskValid())
            {
                activity.showLoadingDialog(false);
                activity.hideKeyboardSafe();
                if (errorMessage.length() > 0)
                {
                    Toast.makeText
                        (this.activity, errorMessage, Toast.LENGTH_LONG)
                        .show();
                }
                else if (userFound)
                {
                    activity.setEmailExistsState(true, siteOnline);
                }
                else
                {
                    activity.restoreEmailField(false);
                }
            }
        }

        /**
         * Resets every result field before the request, then shows the overlay while the activity
         * is alive.
         */
        @Override
        protected void onPreExecute()
        {
            errorMessage = "";
            siteOnline = "";
            hasSiteOnline = false;
            userFound = false;
            if (isTaskValid())
            {
                activity.showLoadingDialog(true);
            }
        }
    }

    /**
     * Posts the collected form as URL-encoded fields to the register URL and routes the reply. A
     * result of true with no field errors finishes the activity with the entered credentials,
     * field errors go to showServerErrors, and transport or format problems become a toast. It
     * holds the activity explicitly and checks isTaskValid before touching it.
     */
    public static class RegisterTask extends Task
    {
        private String url = null;
        private String errorMessage = "";
        private RegisterUserActivity activity = null;
        private String paramsText = "";
        private boolean resultOk = false;
        private HashMap<String, String> fieldErrors = new HashMap<String, String>();
        private HashMap<String, String> params = null;

        /**
         * The params map is kept by reference and read when the request is built; the log copy is
         * made here.
         */
        public RegisterTask(RegisterUserActivity activity, String url, HashMap<String, String> params)
        {
            this.activity = activity;
            this.url = url;
            this.params = params;
            // passwords are masked so that they never reach the logs
            HashMap<String, String> loggedParams = new HashMap<String, String>(params);
            if (loggedParams.containsKey("reg[password]")) loggedParams.put("reg[password]", "***");
            if (loggedParams.containsKey("reg[password2]")) loggedParams.put("reg[password2]", "***");
            // paramsText is built once here and used only in log lines.
            paramsText = loggedParams.toString();
        }

        /**
         * Reads "result" as a string compared case-insensitively with "true", so "True" counts as
         * success. Any other result collects every string entry of the "errors" object into
         * fieldErrors by field name. It returns true whenever the JSON parses, even with no result
         * and no errors; onPostExecute then calls showServerErrors with an empty map, which only
         * clears old errors.
         */
        private boolean parseRegisterResponse(String responseText)
        {
            final String resultTag = "result";
            final String errorsTag = "errors";
            final String trueValue = "true";
            final String emptyValue = "";
            resultOk = false;
            fieldErrors.clear();
            try
            {
                JSONObject root = new JSONObject(responseText);
                // A missing result reads as the empty default and so counts as failure.
                String result = JsonUtils.getString(root, resultTag, emptyValue).toLowerCase();
                if (result.equals(trueValue))
                {
                    resultOk = true;
                }
                else
                {
                    // Entries whose value is not read as a string are skipped by the null check
                    // below.
                    JSONObject errors = JsonUtils.getObject(root, errorsTag, null);
                    if (errors != null)
                    {
                        Iterator<String> keys = errors.keys();
                        while (keys.hasNext())
                        {
                            String key = keys.next();
                            if (key == null) continue;
                            String errorMessage = JsonUtils.getString(errors, key, null);
                            if (errorMessage == null) continue;
                            fieldErrors.put(key, errorMessage);
                        }
                    }
                }
                return true;
            }
            catch (Exception e)
            {
                LogUtils.logException(e);
            }
            return false;
        }

        @Override
        public boolean isTaskValid()
        {
            return BaseActivity.isAlive(activity);
        }

        /**
         * Sends the form body, reads the reply and parses it; any failure is reported through
         * errorMessage.
         */
        @Override
        protected Void doInBackground(Void... voids)
        {
            if (! isTaskValid()) return null;
            try
            {
                URL page = new URL(url);
                HttpURLConnection connection = (HttpURLConnection)page.openConnection();
                ConnectionUtils.configure(connection);
                // setDoOutput has to come before getOutputStream so the connection accepts a
                // request body.
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                // Keys are written unencoded and values URL-encoded as UTF-8, joined with "&",
                // e.g. reg[sex]=F&reg[country]=2; the map's iteration order decides the field
                // order.
                StringBuilder postBuilder = new StringBuilder();
                boolean first = true;
                for (Map.Entry<String, String> entry : params.entrySet())
                {
                    if (first) first = false;
                    else postBuilder.append("&");
                    postBuilder.append(entry.getKey());
                    postBuilder.append("=");
                    String value = entry.getValue();
                    postBuilder.append(value != null ? URLEncoder.encode(value, "UTF-8") : value);
                }
                // Content-Length counts the bytes StringUtils.toBytes produces for the body, not
                // its characters.
                byte[] postData = StringUtils.toBytes(postBuilder.toString());
                int postDataLength = postData.length;
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                connection.setRequestProperty("charset", "utf-8");
                connection.setRequestProperty("Content-Length", Integer.toString(postDataLength));
                connection.setUseCaches(false);
                DataOutputStream dos = new DataOutputStream(connection.getOutputStream());
                dos.write(postData);
                dos.flush();
                dos.close();
                int responseCode = connection.getResponseCode();
                // For an error status of 400 or above, getInputStream throws IOException, so such
                // a reply ends in the catch below rather than in the empty-reply branch.
                String responseText = StringUtils.readStream(connection.getInputStream());
                // The empty-reply message includes the status code in the log line only; the user
                // sees the fixed text.
                if (responseText == null || responseText.length() == 0)
                {
                    String e = "Не удалось получить ответ";
                    errorMessage = e;
                    LogUtils.warn("RUA", String.format("error no response, code=%s, url=%s, params=%s", responseCode, url, paramsText));
                    LogUtils.disconnect(connection);
                    return null;
                }
                // Text that is not JSON becomes the format error toast, with the reply body kept
                // in the log.
                if (!parseRegisterResponse(responseText))
                {
                    String e = "Неправильный формат ответа";
                    errorMessage = e;
                    LogUtils.warn("RUA", String.format
                        ("error parsing response url=%s, params=%s, response=%s",
                                url, paramsText, responseText));
                    LogUtils.disconnect(connection);
                    return null;
                }
                LogUtils.disconnect(connection);
            }
            catch (IOException e)
            {
                // Transport failures, error statuses included, end here with the send-error
                // message plus CurrentUser.formatErrorSuffix's text.
                LogUtils.logException(e);
                LogUtils.error
                    ("RUA", String.format("exception sending register params url=%s params=%s", url, paramsText), e);
                errorMessage = "Ошибка отправки";
                errorMessage += CurrentUser.formatErrorSuffix(" - не удалось сделать запрос на сервер");
            }
            return null;
        }

        /**
         * Hides the overlay before acting on the result, while the activity is alive.
         */
        @Override
        protected void onPostExecute(Void unused)
        {
            if (isTaskValid())
            {
                activity.showLoadingDialog(false);
                if (errorMessage.length() == 0)
                {
                    // Success needs both resultOk and an empty fieldErrors; anything else goes to
                    // showServerErrors, which does nothing visible for an empty map beyond
                    // clearing old errors.
                    if (resultOk && fieldErrors.size() == 0)
                    {
                        activity.finishWithLoginPassword();
                    }
                    else
                    {
                        // some error when register - possible wrong field or server error
                        activity.showServerErrors(fieldErrors);
                    }
                }
                else
                {
                    // some error when execute web request, show error
                    Toast.makeText
                        (this.activity, errorMessage, Toast.LENGTH_LONG)
                        .show();
                }
            }
        }

        /**
         * Resets the result fields before the request, then shows the overlay while the activity
         * is alive.
         */
        @Override
        protected void onPreExecute()
        {
            errorMessage = "";
            fieldErrors.clear();
            resultOk = false;
            if (isTaskValid())
            {
                activity.showLoadingDialog(true);
            }
        }
    }
}
