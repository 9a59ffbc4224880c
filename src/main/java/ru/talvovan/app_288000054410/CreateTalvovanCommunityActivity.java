/*
 * Runs the screens for creating a community: a type choice, a form and a result screen, which
 * setStep switches by showing one ScrollView and hiding the others. onCreate binds and styles the
 * views, then opens on the form for inner-org accounts and on the type choice otherwise. Tapping
 * OK builds a field map with buildCommunityParams and runs CreateCommunityTask, which posts a
 * multipart request with the optional logo and parses the JSON reply with parseCreateResponse. On
 * success the task writes the new id and name into the activity and moves to the result screen. A
 * chosen logo is kept in logoUri and logoMimeType until it is uploaded.
 */
package ru.talvovan.app_288000054410;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import account.AccountFlags;

import core.CurrentUser;
import logging.Logger;

import app.state.ElementAccess;

import model.ElementCodec;

import app.marks.AppSettings;

import app.util.StringUtils;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import app.ui.BackgroundHelper;
import app.ui.BundleUtils;
import util.ConnectionUtils;
import app.ui.DisplayUtils;
import app.ui.JsonUtils;
import app.ui.LogUtils;
import common.MediaPicker;
import common.MultipartWriter;
import common.ProgressHelper;
import app.ui.ResourceUtils;
import common.ServerUrls;
import app.ui.Task;
import app.ui.ViewUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.talvovan.app_288000054410.utils.CameraUtils;

public class CreateTalvovanCommunityActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Log tag for messages from the activity itself; the background task passes the same text as a
     * literal.
     */
    private static final String TAG = "CBCA";

    /**
     * Step codes for setStep: S_NONE shows the type choice, S_TYPE shows the form and S_DONE shows
     * the result screen. Any other value is handled like S_NONE.
     */
    private static final int S_NONE = 0;
    private static final int S_TYPE = 1;
    private static final int S_DONE = 2;

    /**
     * The camera is started with this request code, and getImageSource and onActivityResult
     * recognise camera results by it.
     */
    private static final int REQUEST_CAMERA = 5556;

    /**
     * Written by CreateCommunityTask on success, which is why these two are public. An id of -1 or
     * a null name means nothing has been created yet, and setStep(S_DONE) does nothing in that
     * state.
     */
    public String currentCommunityName = "";
    public int currentCommunityId = -1;
    /**
     * Cache for getAdapterTextSize. A negative value means it has not been computed yet.
     */
    private float adapterTextSize = -1;
    /**
     * Backing list handed to parentAdapter. loadParentCommunities clears and refills this same
     * instance, so the adapter sees the new items after notifyDataSetChanged.
     */
    private ArrayList<ElementCodec> parentCommunities = new ArrayList<>();
    /**
     * Form captions that updateTextWidths sets to one shared width so the input columns line up.
     */
    private ArrayList<TextView> captionViews = new ArrayList<>();

    /**
     * density holds the app text scale read in onCreate; textSize is derived from it and all form
     * text is sized with it.
     */
    private float density = 0;
    private float textSize = 0;

    private LinearLayout innerOrgLayout;

    /**
     * screenType, screenForm and screenDone are the three screens. Each branch of setStep that
     * changes screens makes one of them visible and hides the other two.
     */
    private ScrollView screenType;

    private ScrollView screenForm;

    private ScrollView screenDone;
    private TextView doneUrlText;
    private TextView doneChangeNameCaption;
    private TextView doneInviteCaption;
    private Button buttonName;
    private Button inviteButton;
    private Button finishButton;

    /**
     * Null until the first loadParentCommunities call creates it over parentCommunities; later
     * calls reuse it.
     */
    public CreateTalvovanCommunityActivity.ParentCommunityAdapter parentAdapter;

    private TextView innerOrgTitleText;
    private TextView nameCaption;
    private TextView parentCaption;
    private TextView descriptionCaption;
    private TextView phoneCaption;
    private TextView emailCaption;
    private TextView siteCaption;
    private TextView logoCaption;
    private TextView participantsCaption;
    private TextView participantsEmptyCaption;
    private LinearLayout phoneLayout;
    private LinearLayout emailLayout;
    private LinearLayout siteLayout;
    private LinearLayout parentLayout;
    private LinearLayout inCommunityTypeLayout;
    private LinearLayout newTypeLayout;
    private LinearLayout inOrgTypeLayout;
    private Spinner parentSpinner;
    private TextView logoLoadText;
    private TextView inOrgTypeText;
    private TextView inCommunityTypeText;
    private EditText nameEdit;
    private EditText descriptionEdit;
    private EditText ePhone;
    private EditText eEmail;
    private EditText eSite;
    private TextView okText;
    private TextView cancelText;
    private TextView logoDeleteText;
    private CheckBox closedCheckBox;
    private RadioButton freeRadio;
    private RadioButton confirmationRadio;
    private RadioGroup participantsRadioGroup;
    private LinearLayout logoPreviewLayout;
    private ImageView logoPreviewImage;
    private TextView newTypeText;

    /**
     * The picked logo. onActivityResult sets both fields together, and resetForm and the delete
     * link clear both together. The task uploads a logo only when both are non-null.
     */
    private String logoMimeType = null;
    private Uri logoUri = null;


    /**
     * Applies the base title handling, then replaces it with a fixed title, and refreshes the
     * action bar so the new title appears.
     */
    @Override
    public void updateTitle() {
        super.updateTitle();
        this.setActionBarTitle("Создать новый канал");

        this.refreshActionBar();
    }

    /**
     * Creates a target file, turns it into a Uri and starts the camera with REQUEST_CAMERA so
     * onActivityResult can recognise the result. A missing file, a missing Uri or no camera app
     * each end with a toast and no request.
     */
    private void openCamera() {
        LogUtils.debug(TAG, "before openCamera");
        File file = CameraUtils.createImageFile(REQUEST_CAMERA);
        if (file == null) {
            LogUtils.error(TAG, "! openCamera failed - no file!");
            Toast.makeText(this, "Не удалось создать файл для изображения", Toast.LENGTH_LONG).show();
            return;
        }
        Uri uri = CameraUtils.getUriForFile(file);
        if (uri != null) {
            Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
            boolean hasCamera = false;
            // from API 30 on the camera app may be hidden from resolveActivity, so it is assumed present
            if (!Logger.isSdkAtLeast(30)){
                hasCamera = intent.resolveActivity(this.getPackageManager()) != null;
            } else {
                hasCamera = hasCamera | true;
            }


            try {
                if (hasCamera) {
                    // "output" is the MediaStore extra that tells the camera app to write the
                    // full-size image to the Uri rather than returning a small thumbnail.
                    intent.putExtra("output", uri);
                    BaseActivity.startActivityForResultLogged(this, intent, REQUEST_CAMERA, "cbca:openCamera");
                    return;
                }
                LogUtils.error(TAG, "! openCamera failed !");
                Toast.makeText(this, "Не удалось открыть камеру", Toast.LENGTH_SHORT).show();
            } catch (Exception exception) {
                // An exception while starting the camera ends the method quietly, with no toast.
                return;
            }
        } else {
            LogUtils.error(TAG, "! openCamera failed - no uri for file!");
            Toast.makeText(this, "Не удалось создать получить ссылку для изображения", Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Offers a chooser built around GET_CONTENT for any image, with a media store PICK intent
     * added as an extra initial choice, so both file pickers and gallery apps are listed. Request
     * code 50 is the code getImageSource maps to the gallery.
     */
    private void openGallery() {
        LogUtils.debug(TAG, "before openGallery");
        Intent intent = new Intent("android.intent.action.GET_CONTENT");
        intent.setType("image/*");
        Intent intent2 = new Intent("android.intent.action.PICK");
        intent2.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        Intent chooser = Intent.createChooser(intent, "Выбрать изображение");
        chooser.putExtra("android.intent.extra.INITIAL_INTENTS", new Intent[]{intent2});
        BaseActivity.startActivityForResultLogged(this, chooser, 50, "cbca:openGallery");
    }

    /**
     * Scales and labels the views of the result screen; each view is skipped if it was not found.
     * finishButton goes through styleButton with both flags false, so it gets the more rounded
     * green background, keeps its layout params and gets no negative padding.
     */
    public void applyDoneTexts() {
        if (this.doneUrlText != null) {
            ViewUtils.applyTextScale(this.doneUrlText, this, this.density);
        }
        if (this.doneChangeNameCaption != null) {
            ViewUtils.applyTextScale(this.doneChangeNameCaption, this, this.density);
        }
        if (this.doneInviteCaption != null) {
            ViewUtils.applyTextScale(this.doneInviteCaption, this, this.density);
            this.doneInviteCaption.setText("Пригласите в сообщество и канал первых участников:");
        }
        if (this.buttonName != null) {
            ViewUtils.applyTextScale(this.buttonName, this, this.density);
            this.buttonName.setTextColor(Color.parseColor("#FFFFFF"));
            this.buttonName.setText("Выбрать");
            this.buttonName.setAllCaps(false);
        }
        if (this.inviteButton != null) {
            ViewUtils.applyTextScale(this.inviteButton, this, this.density);
            this.inviteButton.setTextColor(Color.parseColor("#FFFFFF"));
            this.inviteButton.setText("Пригласить");
            this.inviteButton.setAllCaps(false);
        }
        if (this.finishButton != null) {
            ViewUtils.applyTextScale(this.finishButton, this, this.density);
            styleButton(this.finishButton, "#00B300", false,false);
            this.finishButton.setText("Завершить создание сообщества");
        }
    }

    /**
     * Puts the form back to its defaults each time it is entered: empty text, closed unchecked,
     * free access selected and no logo. Unchecking closedCheckBox runs its listener if it was
     * checked, which enables the participant radios again. The parent row is hidden here and stays
     * hidden unless loadParentCommunities finds candidates.
     */
    public void resetForm() {
        if (this.parentLayout != null) {
            this.parentLayout.setVisibility(View.GONE);
        }
        if (this.nameEdit != null) {
            this.nameEdit.setText("");
        }
        if (this.descriptionEdit != null) {
            this.descriptionEdit.setText("");
        }
        if (this.ePhone != null) {
            this.ePhone.setText("");
        }
        if (this.eEmail != null) {
            this.eEmail.setText("");
        }
        if (this.eSite != null) {
            this.eSite.setText("");
        }
        if (this.closedCheckBox != null) {
            this.closedCheckBox.setChecked(false);
        }
        if (this.freeRadio != null) {
            this.freeRadio.setChecked(true);
        }
        if (this.logoPreviewLayout != null) {
            this.logoPreviewLayout.setVisibility(View.GONE);
            if (this.logoPreviewImage != null) {
                this.logoPreviewImage.setImageDrawable(null);
            }
        }
        if (this.logoLoadText != null) {
            this.logoLoadText.setVisibility(View.VISIBLE);
        }
        this.logoMimeType = null;
        logoUri = null;
    }

    /**
     * For S_TYPE the form is reset, then filled for the account kind: inner-org accounts see the
     * inner-org block and no contact or parent fields, others see contact fields and a parent
     * list. typeIndex 0 lists the user's own elements, 1 lists subscriptions, and -1 from the
     * new-type option loads nothing, so the parent row stays hidden and no parent_id is sent. For
     * S_DONE the id and name must already be set by the task.
     */
    public void setStep(int step, int typeIndex) {
        if (step == S_TYPE) {
            resetForm();
            if (AccountFlags.isInnerOrg()) {
                if (this.parentLayout != null) {
                    this.parentLayout.setVisibility(View.GONE);
                }
                if (this.innerOrgLayout != null) {
                    this.innerOrgLayout.setVisibility(View.VISIBLE);
                }
                setContactFieldsVisible(false);
            } else {
                if (this.innerOrgLayout != null) {
                    this.innerOrgLayout.setVisibility(View.GONE);
                }
                setContactFieldsVisible(true);
                if (typeIndex == 0) {
                    loadParentCommunities(true);
                } else if (typeIndex == 1) {
                    loadParentCommunities(false);
                }
            }
            // Entering the form drops any id and name from an earlier creation, so the result
            // screen cannot show stale data.
            this.currentCommunityId = -1;
            this.currentCommunityName = null;
            this.screenType.setVisibility(View.GONE);
            this.screenForm.setVisibility(View.VISIBLE);
        } else if (step == S_DONE) {
            // Without a created id and a non-empty name the method returns before hiding anything,
            // so the current screen stays as it is.
            if (this.currentCommunityId < 0 || this.currentCommunityName == null || this.currentCommunityName.length() <= 0) {
                return;
            }
            this.screenType.setVisibility(View.GONE);
            this.screenForm.setVisibility(View.GONE);
            // The texts are filled before the screen becomes visible, so it never shows without
            // the new address.
            showCreatedCommunity(this.currentCommunityName);
            this.screenDone.setVisibility(View.VISIBLE);
            return;
        } else {
            this.currentCommunityId = -1;
            this.currentCommunityName = null;
            this.screenType.setVisibility(View.VISIBLE);
            this.screenForm.setVisibility(View.GONE);
        }
        // Reached by S_TYPE and the fallback branch only; S_DONE returned above after making its
        // screen visible.
        this.screenDone.setVisibility(View.GONE);
    }

    /**
     * Shows or hides the phone, email and site rows together. buildCommunityParams sends these
     * fields only for accounts other than inner-org and org accounts.
     */
    public void setContactFieldsVisible(boolean visible) {
        if (this.phoneLayout != null) {
            this.phoneLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        if (this.emailLayout != null) {
            this.emailLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        if (this.siteLayout != null) {
            this.siteLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Builds the parent candidates in a new list. With ownElements it takes the current user's
     * stored elements of type 1; otherwise it takes subscription keys whose type is neither 1 nor
     * 2. contains skips entries that are equal to one already added. The parent row is shown and
     * its first item selected only when at least one candidate was found.
     */
    public void loadParentCommunities(boolean ownElements) {
        ArrayList<ElementCodec> arrayList2 = new ArrayList<>();
        if (ownElements) {
            if (CurrentUser.getCurrent() != null && CurrentUser.getCurrent().store != null) {
                for (ElementCodec element : CurrentUser.getCurrent().store.getElements().toList()) {
                    if (element != null && element.getType() == 1 && !arrayList2.contains(element)) {
                        arrayList2.add(element);
                    }
                }
            }
        } else if (ElementAccess.subscriptions != null) {
            // Iterates over a copy of the subscription keys rather than the live key set of the
            // shared map.
            for (ElementCodec element : new HashSet<>(ElementAccess.subscriptions.keySet())) {
                if (element != null && element.getType() != 1 && element.getType() != 2 && !arrayList2.contains(element)) {
                    arrayList2.add(element);
                }
            }
        }
        // The first call creates the adapter and attaches it to the spinner. Later calls refill
        // the same list and notify, so the spinner keeps its adapter.
        if (this.parentAdapter == null) {
            this.parentCommunities.clear();
            this.parentCommunities.addAll(arrayList2);
            this.parentAdapter = new CreateTalvovanCommunityActivity.ParentCommunityAdapter(this, android.R.layout.simple_spinner_item, this.parentCommunities, this.getAdapterTextSize());
            this.parentSpinner.setAdapter(this.parentAdapter);
        } else {
            this.parentCommunities.clear();
            this.parentCommunities.addAll(arrayList2);
            this.parentAdapter.notifyDataSetChanged();
        }
        if (this.parentCommunities != null && this.parentCommunities.size() > 0) {
            if (this.parentLayout != null) {
                this.parentLayout.setVisibility(View.VISIBLE);
            }
            if (this.parentSpinner != null) {
                this.parentSpinner.setSelection(0);
            }
        }
    }

    /**
     * Computed on the first call as the app text scale times 0.85 and then cached. For example a
     * scale of 1.2 gives 1.02 for every later call, even if the setting changes afterwards.
     */
    public float getAdapterTextSize() {
        if (this.adapterTextSize < 0.0f) {
            this.adapterTextSize = AppSettings.getTextScale() * 0.85f;
        }
        return this.adapterTextSize;
    }

    /**
     * Returns null for a missing view, a missing editable or any exception, and otherwise the text
     * passed through StringUtils.trim. putIfNotNull skips nulls, so a field that cannot be read is
     * left out of the request.
     */
    public String getTrimmedText(EditText editText) {
        if (editText == null) {
            return null;
        }
        try {
            Editable editableText = editText.getEditableText();
            return editableText == null ? null : StringUtils.trim(editableText.toString());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Inner-org and org accounts always use the current user id as the parent. Others use the
     * spinner selection, but only while the parent row is visible. -1 means no parent.
     */
    public int getParentId() {
        if (!AccountFlags.isInnerOrg() && !AccountFlags.isOrgAccount()) {
            if (this.parentLayout == null || this.parentLayout.getVisibility() != View.VISIBLE || this.parentSpinner == null || this.parentSpinner.getSelectedItem() == null) {
                return -1;
            }
            ElementCodec selectedItem = (ElementCodec) this.parentSpinner.getSelectedItem();
            return selectedItem != null ? selectedItem.getId() : -1;
        } else {
            return CurrentUser.getId();
        }
    }

    /**
     * Adds the entry only when the map, key and value are all non-null, so absent values never
     * reach the request as nulls.
     */
    public void putIfNotNull(HashMap<String, String> hashMap, String key, String str) {
        if (hashMap == null || key == null || str == null) {
            return;
        }
        hashMap.put(key, str);
    }

    /**
     * Collects the form fields sent by CreateCommunityTask. The name is sent twice, as title and
     * full_name, and is_company is always "0". A closed community gets closed_community=1 and no
     * free_access. An open one gets closed_community=0 plus free_access 1 or 0 from the free radio
     * button. For example, an open community with free access and parent 42 yields
     * closed_community=0, free_access=1 and parent_id=42.
     */
    public HashMap<String, String> buildCommunityParams() {
        HashMap<String, String> hashMap = new HashMap<>();
        String trimmedText = getTrimmedText(this.nameEdit);
        putIfNotNull(hashMap, "title", trimmedText);
        putIfNotNull(hashMap, "full_name", trimmedText);
        putIfNotNull(hashMap, "description", getTrimmedText(this.descriptionEdit));
        // Contact fields are sent only for accounts whose form shows them; setStep hides these
        // rows for inner-org accounts.
        if (!AccountFlags.isInnerOrg() && !AccountFlags.isOrgAccount()) {
            putIfNotNull(hashMap, "phones", getTrimmedText(this.ePhone));
            putIfNotNull(hashMap, "emails", getTrimmedText(this.eEmail));
            putIfNotNull(hashMap, "website", getTrimmedText(this.eSite));
        }
        putIfNotNull(hashMap, "is_company", "0");
        int parentId = getParentId();
        // getParentId returns -1 when no parent applies, and in that case parent_id is left out
        // entirely.
        if (parentId >= 0) {
            putIfNotNull(hashMap, "parent_id", String.valueOf(parentId));
        }
        if (isClosedCommunity()) {
            putIfNotNull(hashMap, "closed_community", "1");
        } else {
            putIfNotNull(hashMap, "closed_community", "0");
            putIfNotNull(hashMap, "free_access", isFreeAccess() ? "1" : "0");
        }
        return hashMap;
    }

    /**
     * Reports false when the checkbox was not found, so the community is then sent as open.
     */
    public boolean isClosedCommunity() {
        if (this.closedCheckBox != null) {
            return this.closedCheckBox.isChecked();
        }
        return false;
    }

    /**
     * Reports false when the radio button was not found, which sends free_access=0 for an open
     * community.
     */
    public boolean isFreeAccess() {
        if (this.freeRadio != null) {
            return this.freeRadio.isChecked();
        }
        return false;
    }

    /**
     * Stores the name and fills the result screen. The address is the fixed host plus the name:
     * the href gets an https scheme and the visible text has no scheme. Called when the screen is
     * shown and again when the rename screen returns a new name. A null or empty name is ignored
     * and leaves the previous text in place.
     */
    public void showCreatedCommunity(String str) {
        if (str == null || str.length() == 0) {
            return;
        }
        this.currentCommunityName = str;
        if (this.doneUrlText != null) {
            String string = String.format("Сообщество и канал успешно созданы и доступны по адресу <u><a href=\"%s\">%s</a></u>", String.format("https://%s/%s", "portal.example", str), String.format("%s/%s", "portal.example", this.currentCommunityName));
            this.doneUrlText.setText(Html.fromHtml(string));
            // LinkMovementMethod makes the link in the HTML text respond to taps; without it the
            // underlined address cannot be tapped.
            this.doneUrlText.setMovementMethod(LinkMovementMethod.getInstance());
            this.doneUrlText.setLinkTextColor(Color.parseColor("#002880"));
            this.doneUrlText.setLinksClickable(true);
        }
        if (this.doneChangeNameCaption != null) {
            // The rename caption shows the current name in bold, so it changes after each
            // successful rename.
            this.doneChangeNameCaption.setText(Html.fromHtml(String.format("Вы можете вместо <b>%s</b> выбрать другое уникальное имя:", this.currentCommunityName)));
        }
    }

    @Override // android.app.Activity
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request 51 is the rename screen; every other request code is checked by getImageSource
        // as a possible image result.
        if (requestCode != 51) {
            int imageSource = getImageSource(requestCode, resultCode);
            if (imageSource <= 0) {
                return;
            }
            HashMap<Object, String> hashMap = new HashMap<>();
            // MediaPicker fills the map with the image Uri and its MIME type. The flag is true
            // only for camera results, and REQUEST_CAMERA is passed along with it. A negative
            // return means no image could be read.
            if (MediaPicker.readResult(this, hashMap, intent, imageSource == 2, REQUEST_CAMERA) < 0) {
                Toast.makeText(this, "Не удалось получить изображение", Toast.LENGTH_LONG).show();
                return;
            }
            // Only the first entry of the map is used.
            Uri uri = (Uri) hashMap.keySet().iterator().next();
            String mimeType = hashMap.get(uri);
            if (uri == null || mimeType == null) {
                return;
            }
            try {
                Bitmap bitmapDecodeStream;
                // The stream is opened only to decode a preview and is closed by
                // try-with-resources. The upload opens the Uri again later.
                try (InputStream previewStream = getContentResolver().openInputStream(uri)) {
                    bitmapDecodeStream = BitmapFactory.decodeStream(previewStream);
                }
                // scale down so that the longer side fits the display
                int iMax = Math.max(ResourceUtils.getDisplayMetrics().height, ResourceUtils.getDisplayMetrics().width);
                // Keeps the aspect ratio with integer maths. For example a 4000x3000 photo on a
                // 1080x2400 display gives a limit of 2400; width is larger, so height becomes
                // 3000*2400/4000 = 1800 and width 2400.
                int height = bitmapDecodeStream.getHeight();
                int width = bitmapDecodeStream.getWidth();
                int iMax2 = Math.max(height, width);
                if (iMax2 > iMax) {
                    if (width > height) {
                        height = (height * iMax) / width;
                        width = iMax;
                    } else {
                        width = (width * iMax) / height;
                        height = iMax;
                    }
                    bitmapDecodeStream = Bitmap.createScaledBitmap(bitmapDecodeStream, width, height, true);
                }
                if (bitmapDecodeStream != null) {
                    BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), bitmapDecodeStream);
                    // The logo fields change only after a preview was decoded, so a failed pick
                    // keeps the earlier logo.
                    this.logoMimeType = mimeType;
                    this.logoUri = uri;
                    if (this.logoLoadText != null) {
                        this.logoLoadText.setVisibility(View.GONE);
                    }
                    if (this.logoPreviewLayout != null) {
                        if (this.logoPreviewImage != null) {
                            this.logoPreviewImage.setImageDrawable(bitmapDrawable);
                        }
                        this.logoPreviewLayout.setVisibility(View.VISIBLE);
                        return;
                    }
                    return;
                }
                return;
            } catch (Exception unused) {
                return;
            }
        }
        // An empty returned name keeps the current one.
        if (intent == null || resultCode != RESULT_OK) {
            return;
        }
        // A missing extra comes back as the empty default and is ignored, keeping the name already
        // shown.
        String stringExtra = BundleUtils.getString(intent, "new_community_name", "");
        if (stringExtra.length() > 0) {
            showCreatedCommunity(stringExtra);
        }
    }

    /**
     * Binds and styles every view, wires the click listeners, then picks the first screen. The
     * text scale is read first because every size below is derived from it. All three screens
     * start hidden and setStep decides which one appears.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_talvovan_community);

        this.density = AppSettings.getTextScale();
        this.textSize = this.density * 1.0f;

        this.screenType = (ScrollView) findViewById(R.id.talvovanCreateCommunityChooseTypeScrollView);
        this.screenForm = (ScrollView) findViewById(R.id.talvovanCreateCommunityScrollView);
        this.screenForm.setScrollbarFadingEnabled(false);
        this.screenDone = (ScrollView) findViewById(R.id.bizonbizonCreateCommunityDoneScrollView);
        this.screenDone.setScrollbarFadingEnabled(false);
        this.doneUrlText = (TextView) findViewById(R.id.bizonbizonCreateCommunityDoneUrlText);
        ViewUtils.applyFont(this.doneUrlText);
        this.doneChangeNameCaption = (TextView) findViewById(R.id.bizonbizonCreateCommunityDoneChangeNameCaption);
        ViewUtils.applyFont(this.doneChangeNameCaption);
        this.doneInviteCaption = (TextView) findViewById(R.id.bizonbizonCreateCommunityDoneInviteCaption);
        ViewUtils.applyFont(this.doneInviteCaption);
        this.buttonName = (Button) findViewById(R.id.bizonbizonCreateCommunityDoneBtnNameChange);
        ViewUtils.applyFont(this.buttonName);
        this.inviteButton = (Button) findViewById(R.id.bizonbizonCreateCommunityDoneBtnInvite);
        ViewUtils.applyFont(this.inviteButton);
        this.finishButton = (Button) findViewById(R.id.bizonbizonCreateCommunityDoneBtnEnd);
        ViewUtils.applyFont(this.finishButton);

        // The activity is the listener for every clickable view here; onClick tells them apart by
        // view id.
        this.buttonName.setOnClickListener(this);
        this.inviteButton.setOnClickListener(this);
        this.finishButton.setOnClickListener(this);

        this.screenType.setVisibility(View.GONE);
        this.screenForm.setVisibility(View.GONE);
        this.screenDone.setVisibility(View.GONE);

        this.inOrgTypeLayout = (LinearLayout) findViewById(R.id.talvovanCreateCommnunityInOrgType);
        this.inCommunityTypeLayout = (LinearLayout) findViewById(R.id.talvovanCreateCommnunityInCommunityType);
        this.newTypeLayout = (LinearLayout) findViewById(R.id.talvovanCreateCommnunityNewType);
        this.styleTypeLayout(this.inOrgTypeLayout);
        this.styleTypeLayout(this.inCommunityTypeLayout);
        this.styleTypeLayout(this.newTypeLayout);

        this.inOrgTypeText = (TextView) findViewById(R.id.talvovanCreateCommnunityInOrgTypeText);
        ViewUtils.applyFont(this.inOrgTypeText);
        this.inCommunityTypeText = (TextView) findViewById(R.id.talvovanCreateCommnunityInCommunityTypeText);
        ViewUtils.applyFont(this.inCommunityTypeText);
        this.newTypeText = (TextView) findViewById(R.id.talvovanCreateCommnunityNewTypeText);
        ViewUtils.applyFont(this.newTypeText);
        this.inOrgTypeText.setOnClickListener(this);
        this.inCommunityTypeText.setOnClickListener(this);
        this.newTypeText.setOnClickListener(this);

        // Hidden at start; setStep shows the parent row or the inner-org block depending on the
        // account.
        this.parentLayout = (LinearLayout) findViewById(R.id.talvovanCreateCommunityParentLayout);
        this.parentLayout.setVisibility(View.GONE);
        this.innerOrgLayout = (LinearLayout) findViewById(R.id.talvovanCreateCommunityInnerOrgLayout);
        this.innerOrgLayout.setVisibility(View.GONE);
        this.phoneLayout = (LinearLayout) findViewById(R.id.talvovanCreateCommunityPhoneLayout);
        this.emailLayout = (LinearLayout) findViewById(R.id.talvovanCreateCommunityEmailLayout);
        this.siteLayout = (LinearLayout) findViewById(R.id.talvovanCreateCommunitSitelLayout);
        this.parentSpinner = (Spinner) findViewById(R.id.talvovanCreateCommunityParentSpinner);
        ViewUtils.applyFont(this.parentCaption = (TextView) findViewById(R.id.talvovanCreateCommunityParentTextView));
        ViewUtils.applyFont(this.innerOrgTitleText = (TextView) findViewById(R.id.talvovanCreateCommunityInnerOrgTitleTextView));
        ViewUtils.applyFont(this.nameCaption = (TextView) findViewById(R.id.talvovanCreateCommunityNameTextView));
        ViewUtils.applyFont(this.descriptionCaption = (TextView) findViewById(R.id.talvovanCreateCommunityDescriptionTextView));
        ViewUtils.applyFont(this.phoneCaption = (TextView) findViewById(R.id.talvovanCreateCommunityPhoneTextView));
        ViewUtils.applyFont(this.emailCaption = (TextView) findViewById(R.id.talvovanCreateCommunityEmailTextView));
        ViewUtils.applyFont(this.siteCaption = (TextView) findViewById(R.id.talvovanCreateCommunitSiteTextView));
        this.logoCaption = (TextView) findViewById(R.id.talvovanCreateCommunityLogoTextView);
        this.participantsCaption = (TextView) findViewById(R.id.talvovanCreateCommunityParticipantsTextView);
        this.participantsEmptyCaption = (TextView) findViewById(R.id.talvovanCreateCommunityParticipantsEmptyTextView);
        // Only the inner-org block's text is set here; the other captions keep their layout text.
        this.innerOrgTitleText.setText(StringUtils.getString(this, R.string.create_community_inner_org_description));

        // These captions share one width computed in updateTextWidths. innerOrgTitleText is styled but is not
        // part of the group.
        this.captionViews.add(this.parentCaption);
        this.captionViews.add(this.nameCaption);
        this.captionViews.add(this.descriptionCaption);
        this.captionViews.add(this.phoneCaption);
        this.captionViews.add(this.emailCaption);
        this.captionViews.add(this.siteCaption);
        this.captionViews.add(this.logoCaption);
        this.captionViews.add(this.participantsCaption);
        this.captionViews.add(this.participantsEmptyCaption);
        // Captions are styled before updateTextWidths measures them, because the measured width
        // depends on their text size.
        for (int i = 0; i < this.captionViews.size(); i++) {
            this.styleTextView(this.captionViews.get(i), this.textSize);
        }

        this.styleTextView(this.innerOrgTitleText, this.textSize);
        this.styleColoredTextView(this.inOrgTypeText, this.density, "#FFFFFF");
        this.styleColoredTextView(this.inCommunityTypeText, this.density, "#FFFFFF");
        this.styleColoredTextView(this.newTypeText, this.density, "#FFFFFF");
        this.parentCaption.setTextColor(Color.parseColor("#20A648"));
        this.nameCaption.setTextColor(Color.parseColor("#20A648"));
        this.nameEdit = (EditText) findViewById(R.id.talvovanCreateCommunityNameEditText);
        this.descriptionEdit = (EditText) findViewById(R.id.talvovanCreateCommunityDescriptionEditText);
        this.ePhone = (EditText) findViewById(R.id.talvovanCreateCommunityPhoneEditText);
        this.eEmail = (EditText) findViewById(R.id.talvovanCreateCommunityEmailEditText);
        this.eSite = (EditText) findViewById(R.id.talvovanCreateCommunitSiteEditText);
        ViewUtils.applyTextScale(this.nameEdit, this, this.textSize);
        ViewUtils.applyTextScale(this.descriptionEdit, this, this.textSize);
        ViewUtils.applyTextScale(this.ePhone, this, this.textSize);
        ViewUtils.applyTextScale(this.eEmail, this, this.textSize);
        ViewUtils.applyTextScale(this.eSite, this, this.textSize);
        this.logoLoadText = (TextView) findViewById(R.id.talvovanCreateCommunityLogoLoadText);
        this.logoLoadText.setOnClickListener(this);
        this.styleTextView(this.logoLoadText, this.textSize);
        this.logoLoadText.setTextColor(Color.parseColor("#FFFFFF"));
        this.okText = (TextView) findViewById(R.id.talvovanCreateCommunityOkText);
        this.cancelText = (TextView) findViewById(R.id.talvovanCreateCommunityCancelText);
        this.styleActionButton(this.okText, "#00B300");
        this.styleActionButton(this.cancelText, "#BFBFBF");
        this.okText.setOnClickListener(this);
        this.cancelText.setOnClickListener(this);
        this.logoPreviewLayout = (LinearLayout) findViewById(R.id.talvovanCreateCommunityLogoPreviewLayout);
        this.logoPreviewImage = (ImageView) findViewById(R.id.talvovanCreateCommunityLogoPreviewImg);
        this.logoDeleteText = (TextView) findViewById(R.id.talvovanCreateCommunityLogoPreviewDeleteText);
        this.logoPreviewLayout.setVisibility(View.GONE);
        this.logoDeleteText.setOnClickListener(this);
        this.styleTextView(this.logoDeleteText, this.textSize);
        this.closedCheckBox = (CheckBox) findViewById(R.id.talvovanCreateCommunityParticipantsClosedCheckBox);
        // Org and inner-org accounts get different labels for the closed option and the free
        // option than other accounts.
        if (AccountFlags.isInnerOrg() || AccountFlags.isOrgAccount()) {
            this.closedCheckBox.setText(StringUtils.getString(this, R.string.create_community_inner_org_participants_caption));
        } else {
            this.closedCheckBox.setText(StringUtils.getString(this, R.string.create_community_participants_caption));
        }
        this.freeRadio = (RadioButton) findViewById(R.id.talvovanCreateCommunityParticipantsRBtnFree);
        if (AccountFlags.isInnerOrg() || AccountFlags.isOrgAccount()) {
            this.freeRadio.setText(StringUtils.getString(this, R.string.create_community_inner_org_participants_free_caption));
        } else {
            this.freeRadio.setText(StringUtils.getString(this, R.string.create_community_participants_free_caption));
        }
        this.confirmationRadio = (RadioButton) findViewById(R.id.talvovanCreateCommunityParticipantsRBtnConfirmation);
        this.participantsRadioGroup = (RadioGroup) findViewById(R.id.talvovanCreateCommunityParticipantsRadioGroup);
        // Starting unchecked with an enabled group matches the open-community defaults that
        // resetForm also sets.
        this.closedCheckBox.setChecked(false);
        this.participantsRadioGroup.setEnabled(true);
        ViewUtils.applyFont(this.closedCheckBox, this);
        ViewUtils.setTextScale(this.closedCheckBox, this.textSize);
        ViewUtils.applyFont(this.freeRadio, this);
        ViewUtils.setTextScale(this.freeRadio, this.textSize);
        ViewUtils.applyFont(this.confirmationRadio, this);
        ViewUtils.setTextScale(this.confirmationRadio, this.textSize);
        // Checking closed disables the participant radios and selects the confirmation option;
        // unchecking enables them again. buildCommunityParams sends no free_access for a closed
        // community, so the forced selection only affects what is shown.
        this.closedCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean z) {
                CreateTalvovanCommunityActivity.this.setParticipantsEnabled(!z);
                if (z && CreateTalvovanCommunityActivity.this.confirmationRadio != null) {
                    CreateTalvovanCommunityActivity.this.confirmationRadio.setChecked(true);
                }
            }
        });
        // Widths are computed after all captions are styled, and the result-screen texts are
        // prepared before any screen is shown.
        updateTextWidths();
        applyDoneTexts();
        // Inner-org accounts skip the type choice and open the form directly with type index 0;
        // their branch in setStep loads no parent list.
        if (AccountFlags.isInnerOrg()) {
            setStep(S_TYPE, 0);
        } else {
            setStep(S_NONE, -1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 20 is the code used when the gallery menu item asks for storage access. Other
        // codes, and devices below API 16, go to the default handling.
        if (requestCode != 20 || !Logger.isSdkAtLeast(16)) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }
        // Permission is checked again instead of reading grantResults; if it is granted the
        // gallery opens right away.
        if (ContextCompat.checkSelfPermission(this, "android.permission.READ_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED) {
            openGallery();
        } else {
            Toast.makeText(this, "Не удалось получить права для чтения файлов", Toast.LENGTH_LONG).show();
        }
    }

    @Override // android.app.Activity
    public void onBackPressed() {
        // Inner-org accounts start on the form and have no type choice to return to, so back
        // closes the activity for them.
        if (this.screenForm.getVisibility() == View.VISIBLE && !AccountFlags.isInnerOrg()) {
            // from the form go back to the type selection
            setStep(S_NONE, -1);
            return;
        }
        super.onBackPressed();
    }

    @Override // android.content.ComponentCallbacks
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // Screen width changes on rotation, so the shared caption width is computed again.
        updateTextWidths();
    }

    /**
     * Handles all taps of the three screens, matched by view id. Ids not listed here are ignored,
     * as is a null view.
     */
    @Override // android.view.View.OnClickListener
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        switch(view.getId()) {
            case  R.id.bizonbizonCreateCommunityDoneBtnNameChange: {
                Intent intent = new Intent(this, ChangeTalvovanCommunityNameActivity.class);
                BundleUtils.putString(intent, "community_initial_name", this.currentCommunityName);
                BundleUtils.putInt(intent, "community_id", this.currentCommunityId);
                // Code 51 brings the rename result back to onActivityResult, which shows the new
                // name.
                BaseActivity.startActivityForResultLogged(this, intent, 51, "cbca:bizonbizonCreateCommunityDoneBtnNameChange");
                return;
            }
            case  R.id.bizonbizonCreateCommunityDoneBtnInvite: {
                Intent intent = new Intent(this, InviteUsersToTalvovanCommunityActivity.class);
                BundleUtils.putInt(intent, "community_id_param", this.currentCommunityId);
                BaseActivity.startActivitySafely(this, intent, "cbca:btn_invite");
                return;
            }
            case R.id.bizonbizonCreateCommunityDoneBtnEnd: {
                int i = this.currentCommunityId;
                // The community screen opens only for a positive id; the activity finishes in
                // either case.
                if (i > 0) {
                    Intent intent = BaseActivity.createCommunityIntent(this, i, 4, false, "");
                    if (intent != null) {
                        BaseActivity.startActivitySafely(this, intent, "cbca:created>" + this.currentCommunityId);
                    }
                }
                finish();
                return;
            }

            case R.id.talvovanCreateCommunityOkText: {
                // Type 0 gives the base server URL, which is the request target. If it is null or
                // empty a toast is shown and nothing is sent.
                String url = getTypeLabel(0);
                if (url == null || url.length() == 0) {
                    Toast.makeText(this, "Нет ссылки для создания сообщества", Toast.LENGTH_LONG)
                            .show();
                    return;
                }
                String strEnsureScheme = Logger.prepareUrl(url);
                HashMap<String, String> fields = buildCommunityParams();
                // The logo Uri, MIME type and field map are read at tap time and passed to the
                // task, so later edits of the form do not affect a request already running.
                new CreateTalvovanCommunityActivity.CreateCommunityTask(
                        this,
                        strEnsureScheme,
                        this.logoUri,
                        this.logoMimeType,
                        fields,
                        "Создание сообщества",
                        "create community")
                        .execute();
                return;
            }
            case R.id.talvovanCreateCommunityCancelText: {
                finish();
                return;
            }
            case R.id.talvovanCreateCommunityLogoLoadText: {
                // The menu offers gallery or camera as the logo source. The reflection looks for
                // the private mPopup field and calls setForceShowIcon(true) on it so item icons
                // are shown. If that fails it is only logged and the menu still opens, without
                // icons.
                PopupMenu popupMenu = new PopupMenu(this, view, Gravity.TOP);
                // force the popup menu to show item icons
                try {
                    Field[] fields = PopupMenu.class.getDeclaredFields();
                    for (Field field : fields) {
                        if ("mPopup".equals(field.getName())) {
                            field.setAccessible(true);
                            Object menuPopupHelper = field.get(popupMenu);
                            Class<?> popupHelperClass = Class.forName(menuPopupHelper.getClass().getName());
                            Method setForceIcons = popupHelperClass.getMethod("setForceShowIcon", boolean.class);
                            setForceIcons.invoke(menuPopupHelper, Boolean.TRUE);
                            break;
                        }
                    }
                } catch (Exception e) {
                    LogUtils.logException(e);
                }
                popupMenu.getMenuInflater().inflate(R.menu.attach_file_messages_menu, popupMenu.getMenu());
                ViewUtils.tintMenu(popupMenu.getMenu(), this);
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        if (item == null) {
                            return true;
                        }
                        int id = item.getItemId();
                        // Without storage access the request is made with code 20 and the gallery
                        // opens from onRequestPermissionsResult; with access it opens at once.
                        // Returning true marks every item as handled.
                        if (id == R.id.action_gallery_attach) {
                            if (Logger.isSdkAtLeast(16)) {
                                if (ContextCompat.checkSelfPermission(CreateTalvovanCommunityActivity.this, "android.permission.READ_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
                                    LogUtils.debug("OUMF", "need get permissions");
                                    ActivityCompat.requestPermissions(CreateTalvovanCommunityActivity.this, new String[]{"android.permission.READ_EXTERNAL_STORAGE"}, 20);
                                } else {
                                    CreateTalvovanCommunityActivity.this.openGallery();
                                }
                            }
                        } else if (id == R.id.action_camera_attach) {
                            CreateTalvovanCommunityActivity.this.openCamera();
                        }
                        return true;
                    }
                });
                popupMenu.show();
                return;
            }
            // Drops the chosen logo the same way resetForm does, so the next OK sends no photo
            // part.
            case R.id.talvovanCreateCommunityLogoPreviewDeleteText: {
                if (this.logoPreviewLayout != null) {
                    this.logoPreviewLayout.setVisibility(View.GONE);
                    if (this.logoPreviewImage != null) {
                        this.logoPreviewImage.setImageDrawable(null);
                    }
                }
                if (this.logoLoadText != null) {
                    this.logoLoadText.setVisibility(View.VISIBLE);
                }
                this.logoMimeType = null;
                this.logoUri = null;
                return;
            }
            // All three type options lead to the form. The index decides which parent list is
            // loaded, and the new-type option maps to -1, which loads none.
            case R.id.talvovanCreateCommnunityNewTypeText:
            case R.id.talvovanCreateCommnunityInOrgTypeText:
            case R.id.talvovanCreateCommnunityInCommunityTypeText: {
                setStep(S_TYPE, getTypeIndexForViewId(view.getId()));
                return;
            }
            default:
                return;
        }
    }

    /**
     * Background request that creates the community. errorMessage, communityId and minitel are
     * reset in onPreExecute, filled in doInBackground and read in onPostExecute. An empty
     * errorMessage at the end means success.
     */
    public static class CreateCommunityTask extends Task {

        private String url;
        private String logoMimeType;
        private HashMap<String, String> params;
        private String progressTitle;
        private String operationName;
        private Uri logoUri;
        /**
         * The task keeps a reference to the activity; isTaskValid checks it is still alive before
         * results touch its views.
         */
        private CreateTalvovanCommunityActivity activity;
        private String errorMessage = "";
        private int communityId = -1;
        private String minitel = null;

        public CreateCommunityTask(CreateTalvovanCommunityActivity activity, String url, Uri logoUri, String logoMimeType,
                                   HashMap<String, String> params, String progressTitle, String operationName) {
            this.activity = activity;
            this.url = url;
            this.logoUri = logoUri;
            this.logoMimeType = logoMimeType;
            this.params = params;
            this.progressTitle = progressTitle;
            this.operationName = operationName;
        }

        @Override
        public boolean isTaskValid() {
            return BaseActivity.isAlive(this.activity);
        }

        @Override
        protected void onPreExecute() {
            this.errorMessage = "";
            this.communityId = -1;
            this.minitel = null;
        }

        /**
         * Sends a multipart POST with one part per non-null field and an optional photo part, then
         * reads the reply. Every outcome only sets task fields; no view is touched on this thread.
         * The finally block closes the stream, disconnects and hides the progress indicator on
         * every path, including the early returns.
         */
        @Override
        protected Void doInBackground(Void... voids) {
            if (this.progressTitle != null && this.progressTitle.length() > 0) {
                ProgressHelper.show(this.progressTitle);
            }
            HttpURLConnection connection = null;
            DataOutputStream out = null;
            try {
                URL parsedUrl = new URL(this.url);
                connection = (HttpURLConnection) parsedUrl.openConnection();
                ConnectionUtils.configure(connection);
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("charset", "utf-8");
                connection.setUseCaches(false);
                // The current time in milliseconds is part of the boundary, so each request gets a
                // different boundary after a fixed prefix.
                String boundary = String.format("----bimv%scbca%d", "1.11.77.3", System.currentTimeMillis());
                connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                out = new DataOutputStream(connection.getOutputStream());
                // An empty map ends the request with an error before any part is written.
                if (this.params == null || this.params.size() <= 0) {
                    this.errorMessage = "Не задано ни одно из информационных полей";
                    return null;
                } else {
                    MultipartWriter.writeStart(out, boundary);
                    int fieldCount = 0;
                    // The flag tells MultipartWriter whether a part was already written before the
                    // current one; it is false only for the first part.
                    boolean separatorNeeded = false;
                    Iterator<Map.Entry<String, String>> iterator = this.params.entrySet().iterator();
                    while (iterator.hasNext()) {
                        Map.Entry<String, String> entry = iterator.next();
                        String key = entry.getKey();
                        String value = entry.getValue();
                        if (key != null && value != null) {
                            // Values are passed through StringUtils.encode before they are
                            // written; entries with a null key or value are skipped and not
                            // counted.
                            MultipartWriter.writeField(out, boundary, key, StringUtils.encode(value), separatorNeeded);
                            separatorNeeded = true;
                            fieldCount++;
                        }
                    }
                    // If every entry had a null key or value nothing usable was written, so the
                    // request is abandoned with an error.
                    if (fieldCount == 0) {
                        this.errorMessage = "Пустые значения в информационных полях - отмена отправки";
                        return null;
                    } else {
                        boolean hasPhoto = false;
                        if (this.logoUri != null && this.logoMimeType != null) {
                            try {
                                ContentResolver resolver = this.activity.getContentResolver();
                                if (resolver != null) {
                                    InputStream imageStream = resolver.openInputStream(this.logoUri);
                                    Bitmap.CompressFormat imageCompressFormat = Bitmap.CompressFormat.JPEG;
                                    // The MIME type picks the upload format: anything containing
                                    // "png" is sent as PNG with a .png name, and everything else
                                    // as JPEG with a .jpg name.
                                    String lower = this.logoMimeType.toLowerCase();
                                    String fileExt = "jpg";
                                    if (lower.contains("png")) {
                                        imageCompressFormat = Bitmap.CompressFormat.PNG;
                                        fileExt = "png";
                                    }
                                    // Rescaling is done with a limit of 1600 and the chosen
                                    // format. The original stream is closed only when the scaler
                                    // returned a different stream, so a stream still to be read is
                                    // not closed here.
                                    InputStream scaledStream = DisplayUtils.scaleToStream(imageStream, 1600, imageCompressFormat);
                                    if (imageStream != null && scaledStream != imageStream) {
                                        imageStream.close();
                                    }
                                    if (scaledStream != null) {
                                        String fileName = String.format("avatar.%s", fileExt);
                                        String contentDisposition = String.format(
                                                "Content-Disposition: form-data; name=\"photo\"; filename=\"%s\"", fileName);
                                        // The image goes in a part named "photo" with the file
                                        // name avatar.jpg or avatar.png, after the text fields.
                                        MultipartWriter.writeFilePart(out, boundary, contentDisposition, this.logoMimeType, scaledStream, separatorNeeded);
                                        hasPhoto = true;
                                    }
                                }
                            } catch (Exception e) {
                                LogUtils.logException(e);
                                LogUtils.warn("CBCA", "!!! error when adding logo to post request -> " + e.getMessage());
                            }
                        }

                        MultipartWriter.writeEnd(out, boundary);
                        int code = connection.getResponseCode();
                        // Any status other than 200 ends with a connection error message and the
                        // reply body is not read.
                        if (code != 200) {
                            this.errorMessage = "Ошибка соединения с сервером";
                            LogUtils.warn("CBCA", String.format("error code=%d url=%s", code, this.url));
                            LogUtils.disconnect(connection);
                            return null;
                        } else {
                            String response = StringUtils.readStream(connection.getInputStream());
                            if (response == null || response.length() == 0) {
                                this.errorMessage = "Не удалось получить ответ";
                                LogUtils.warn("CBCA", String.format("error %s, empty response, url=%s", this.operationName, this.url));
                                LogUtils.disconnect(connection);
                            } else {
                                // A non-empty error from the reply is turned into a message by
                                // translateError. Otherwise the id and short name are taken, and a
                                // photo id of zero or less is only logged, not treated as failure.
                                HashMap<String, String> responseValues = CreateTalvovanCommunityActivity.parseCreateResponse(response);
                                String error = responseValues.get("error");
                                if (error != null && error.length() > 0) {
                                    this.errorMessage = CreateTalvovanCommunityActivity.translateError(error);
                                    LogUtils.warn("CBCA", String.format("error %s, url=%s, error in response=%s, response=%s",
                                            this.operationName, this.url, error, response));
                                } else {
                                    String idText = responseValues.get("id");
                                    this.minitel = responseValues.get("minitel");
                                    this.communityId = StringUtils.parseInt(idText, -1);
                                    if (hasPhoto) {
                                        String photoIdText = responseValues.get("photo_id");
                                        int photoId = StringUtils.parseInt(photoIdText, -1);
                                        if (photoId <= 0) {
                                            LogUtils.warn("CBCA", String.format("error %s, photo for id=%d < 0, not loaded, url=%s",
                                                    this.operationName, this.communityId, this.url));
                                        }
                                    }
                                    // Success needs an id of zero or more and a non-empty short
                                    // name; otherwise the reply counts as an unknown format.
                                    if (this.communityId < 0 || this.minitel.length() <= 0) {
                                        this.errorMessage = "Неизвестный формат ответа";
                                        LogUtils.warn("CBCA", String.format("error %s, url=%s, wrong response format=%s",
                                                this.operationName, this.url, response));
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (IOException e) {
                LogUtils.logException(e);
                LogUtils.error("CBCA", String.format("exception sending %s url=%s", this.operationName, this.url), e);
                // Any I/O failure, from connecting to reading the reply, ends up here with a
                // generic send error plus the suffix from CurrentUser.
                this.errorMessage = "Ошибка отправки" + CurrentUser.formatErrorSuffix(" - не удалось сделать запрос на сервер");
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        LogUtils.logException(e);
                    }
                }
                LogUtils.disconnect(connection);
                ProgressHelper.hide();
            }
            return null;
        }

        /**
         * Does nothing once the activity is gone. On success the new name and id are handed to the
         * activity before setStep(S_DONE), because setStep checks them. Otherwise the error is
         * shown as a toast and the form stays as it was.
         */
        @Override
        protected void onPostExecute(Void result) {
            if (this.isTaskValid()) {
                if (this.errorMessage.length() == 0) {
                    CreateTalvovanCommunityActivity activity = this.activity;
                    activity.currentCommunityName = this.minitel;
                    activity.currentCommunityId = this.communityId;
                    activity.setStep(S_DONE, -1);

                } else {
                    Toast.makeText(this.activity, this.errorMessage, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Reads "error", falling back to "errors". A string is kept as is, a non-empty array or an
     * object is kept as JSON text, and anything else gives "". id, minitel and photo_id come from
     * the "company" object, each "" when missing, and all "" when the object is absent. For
     * example {"errors":["empty title"]} gives error ["empty title"], which translateError
     * matches. If parsing fails, the map holds only the entries added before the exception.
     */
    public static HashMap<String, String> parseCreateResponse(String str) {
        HashMap<String, String> hashMap = new HashMap<>();
        try {
            JSONObject jSONObject = new JSONObject(str);
            String escape = "";
            Object objOpt = JsonUtils.opt(jSONObject, "error", null);
            if (objOpt == null) {
                objOpt = JsonUtils.opt(jSONObject, "errors", null);
            }
            if (objOpt != null) {
                if ((objOpt instanceof String)){
                    escape =  StringUtils.orDefault((String) objOpt, "");
                } else if ((objOpt instanceof JSONArray)) {
                    if (((JSONArray) objOpt).length() > 0){
                        escape =((JSONArray) objOpt).toString();
                    }
                } else if ((objOpt instanceof JSONObject)) {
                    escape = ((JSONObject) objOpt).toString();
                }
            }
            hashMap.put("error", escape);
            JSONObject optJSONObject = JsonUtils.getObject(jSONObject, "company", null);
            if (optJSONObject != null) {
                hashMap.put("id", JsonUtils.getString(optJSONObject, "id", ""));
                hashMap.put("minitel", JsonUtils.getString(optJSONObject, "minitel", ""));
                hashMap.put("photo_id", JsonUtils.getString(optJSONObject, "photo_id", ""));
            } else {
                hashMap.put("id", "");
                hashMap.put("minitel", "");
                hashMap.put("photo_id", "");
            }
        } catch (Exception e) {

            LogUtils.error(TAG, "error parseResponse()=" + str, e);
        }
        return hashMap;
    }

    /**
     * Maps a request and result code to an image source. Gallery (50) gives 1 and camera
     * (REQUEST_CAMERA) gives 2. A result other than RESULT_OK, or any other code, gives -1. These
     * codes must match the codes used when the pickers are started.
     */
    public int getImageSource(int requestCode, int resultCode) {
        if (resultCode != RESULT_OK) {
            return -1;
        }
        if (requestCode == 50) {
            return 1;
        }
        if (requestCode == REQUEST_CAMERA) {
            return 2;
        }
        return -1;
    }

    /**
     * Enables or disables each child of the radio group one by one; the group itself is left as it
     * is.
     */
    public void setParticipantsEnabled(boolean z) {
        int i;
        if (this.participantsRadioGroup == null) {
            return;
        }
        for (i = 0; i < this.participantsRadioGroup.getChildCount(); i++) {
            this.participantsRadioGroup.getChildAt(i).setEnabled(z);
        }
    }

    /**
     * Caps the caption width at 9/24 of the screen width minus 20 dp. For example a 1080 px screen
     * at 3 px per dp gives 1080*9/24 = 405, minus 60, so a cap of 345. All captions then get the
     * width from computeTextWidth.
     */
    public void updateTextWidths() {
        int screenWidth = getScreenSize().x;
        int dp10 = ViewUtils.dpToPx(10, this);
        int iComputeTextWidth = computeTextWidth(screenWidth * 9 / 24 - dp10 * 2);
        for (int i = 0; i < this.captionViews.size(); i++) {
            setTextWidth(this.captionViews.get(i), iComputeTextWidth);
        }
    }

    public void setTextWidth(TextView textView, int i) {
        if (textView == null) {
            return;
        }
        // Views without layout params are skipped, since there is nothing to set the width on.
        ViewGroup.LayoutParams layoutParams = textView.getLayoutParams();
        if (layoutParams != null) {
            layoutParams.width = i;
            textView.setLayoutParams(layoutParams);
        }
    }

    /**
     * Returns the widest natural caption width, but no more than the cap. It returns the cap as
     * soon as any caption reaches it, and also when every width measured 0. For example widths
     * 120, 200 and 90 with a cap of 345 give 200.
     */
    public int computeTextWidth(int i) {
        int iMeasureWidth = 0;
        for (int i2 = 0; i2 < this.captionViews.size(); i2++) {
            int iMeasureWidth2 = measureWidth(this.captionViews.get(i2));
            if (iMeasureWidth2 > iMeasureWidth) {
                iMeasureWidth = iMeasureWidth2;
            }
            if (iMeasureWidth >= i) {
                return i;
            }
        }
        return iMeasureWidth > 0 ? iMeasureWidth : i;
    }

    /**
     * Measures with no size limits, so the result is the width the text needs on one line. This
     * replaces the view's measured size until the next layout pass.
     */
    public int measureWidth(TextView textView) {
        if (textView == null) {
            return 0;
        }
        textView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        return textView.getMeasuredWidth();
    }

    /**
     * Recolours the background of a type option with colorPrimary and sets 11.5 dp top and bottom
     * padding. The copy is mutated so that other views sharing the same drawable keep their
     * colour. Any failure, such as no background or one that is not a GradientDrawable, leaves the
     * layout untouched.
     */
    public void styleTypeLayout(LinearLayout linearLayout) {
        if (linearLayout == null) {
            return;
        }
        try {
            Drawable defaultDrawable = linearLayout.getBackground().getConstantState().newDrawable().mutate();
            ((GradientDrawable) defaultDrawable).setColor(ResourceUtils.getColor(this, R.color.colorPrimary));
            BackgroundHelper.setBackground(linearLayout, defaultDrawable);
            int iDp = ViewUtils.dpToPx(11.5f, this);
            linearLayout.setPadding(linearLayout.getPaddingLeft(), iDp, linearLayout.getPaddingRight(), iDp);
        } catch (Exception unused) {
        }
    }

    /**
     * styleTextView sets black first, so the colour given here is applied after it and replaces
     * it.
     */
    public void styleColoredTextView(TextView textView, float f, String str) {
        styleTextView(textView, f);
        textView.setTextColor(Color.parseColor(str));
    }

    /**
     * Applies the given text scale and black text; a null view is ignored.
     */
    public void styleTextView(TextView textView, float f) {
        if (textView == null) {
            return;
        }
        ViewUtils.applyTextScale(textView, this, f);
        textView.setTextColor(Color.parseColor("#000000"));
    }

    /**
     * Gives a form action a rounded background tinted with the given colour, 10 dp vertical
     * padding, centred white text and new layout params that replace those from the layout file.
     */
    public void styleActionButton(TextView textView, String str) {
        if (textView == null || str == null) {
            return;
        }
        styleTextView(textView, this.textSize);
        Drawable dr = ResourceUtils.getDrawable(this,R.drawable.create_talvovan_community_btn_more_rounded);
        if (dr != null) {
            BackgroundHelper.setBackground(textView, dr);
            // tint a mutable copy of the background with the requested color
            Drawable colored = textView.getBackground().getConstantState().newDrawable().mutate();
            ((GradientDrawable) colored).setColor(Color.parseColor(str));
            BackgroundHelper.setBackground(textView, colored);
        }
        // Weight 1 with wrap_content lets the OK and cancel buttons share their row.
        textView.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.weight = 1.0f;
        int dp = ViewUtils.dpToPx(10, this);
        textView.setPadding(0, dp, 0, dp);
        textView.setLayoutParams(layoutParams);
        textView.setTextColor(Color.parseColor("#FFFFFF"));
    }

    /**
     * Fonts, scales and colours a button. maxLines selects the less rounded drawable and a padding
     * of -30 px top and bottom, otherwise the more rounded drawable. b_itis_radio replaces the
     * layout params with wrap_content and weight 1. Turning off font padding removes the extra
     * space the font adds above and below the text.
     */
    public void styleButton(Button button, String background, boolean b_itis_radio, boolean maxLines) {
        if (button != null && background != null) {
            ViewUtils.applyFont(button, this);
            ViewUtils.setTextScale(button, this.textSize);
            button.setAllCaps(false);
            Drawable dr;
            if (maxLines) {
                dr = ResourceUtils.getDrawable(this, R.drawable.create_talvovan_community_btn_rounded);
            }
            else {
                dr = ResourceUtils.getDrawable(this, R.drawable.create_talvovan_community_btn_more_rounded);
            }
            if (dr != null) {
                BackgroundHelper.setBackground(button, dr);
                // tint a mutable copy of the background with the requested color
                Drawable colored = button.getBackground().getConstantState().newDrawable().mutate();
                ((GradientDrawable) colored).setColor(Color.parseColor(background));
                BackgroundHelper.setBackground(button, colored);
            }
            if (maxLines) {
                button.setPadding(0, -30, 0, -30);
            }
            button.setGravity(Gravity.CENTER);
            if (b_itis_radio) {
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.weight = 1.0f;
                button.setLayoutParams(layoutParams);
            }

            button.setTextColor(Color.parseColor("#FFFFFF"));
            button.setIncludeFontPadding(false);
        }
    }

    /**
     * Maps a server error to a user message by a substring search on the lower-cased text, so
     * "Empty Title" also matches. Unmatched texts are logged and get the generic unknown-error
     * message, as do null and empty input.
     */
    public static String translateError(String msg) {
        if (msg == null || msg.length() == 0) {
            return "Неизвестная ошибка";
        }
        String lower = msg.toLowerCase();
        if (lower.contains("invalid user")) {
            return "Неверно задан пользователь";
        }
        if (lower.contains("empty title")) {
            return "Не задано название";
        }
        if (lower.contains("failed to create community or organization")) {
            return "Не удалось создать сообщество";
        }
        LogUtils.warn(TAG, String.format("invalidateErrorText > %s", lower));
        return "Неизвестная ошибка";
    }

    /**
     * Summary of the activity state for debug output; a null name is printed as "(null)".
     */
    @Override
    public String getDebugInfo() {
        return String.format("CreateTalvovanCommunityActivity>currentCommunityId=%d;currentCommunityName=%s",
                currentCommunityId, StringUtils.orDefault(currentCommunityName, "(null)"));
    }

    /**
     * Maps 0, 1 and 2 to the base, alternate and fallback server URLs from ServerUrls; any other
     * value gives null. Only type 0 is requested here, when OK is tapped.
     */
    public static String getTypeLabel(int type) {
        if (type == 0) {
            return ServerUrls.getBaseUrl();
        }
        if (type == 1) {
            return ServerUrls.getAlternateUrl();
        }
        if (type != 2) {
            return null;
        }
        return ServerUrls.getFallbackUrl();
    }

    /**
     * Maps a tapped type option to the list setStep loads: 0 for own elements, 1 for
     * subscriptions, and -1 for any other id, the new-type option included.
     */
    public int getTypeIndexForViewId(int id) {
        if (id == R.id.talvovanCreateCommnunityInOrgTypeText) {
            return 0;
        }
        if (id == R.id.talvovanCreateCommnunityInCommunityTypeText) {
            return 1;
        }
        return -1;
    }

    /**
     * Spinner adapter over the activity's parentCommunities list, showing each element's title on
     * a white row at the cached adapter text size. Both row kinds inflate the platform
     * simple_spinner_item layout when no view is given to reuse. Dropdown rows may wrap over
     * several lines and get 5 dp of vertical padding.
     */
    public static class ParentCommunityAdapter extends ArrayAdapter {
        public ParentCommunityAdapter(Context context, int id, ArrayList<ElementCodec> list, float textSize) {
            super(context, id, list);
            this.textSize = textSize;
            this.context = context;
        }

        @Override // android.widget.BaseAdapter, android.widget.SpinnerAdapter
        public View getDropDownView(int i, View v, ViewGroup vg) {
            ElementCodec elementCodec = (ElementCodec) getItem(i);
            if (elementCodec == null) {
                // A null item returns the view that was passed in, which can itself be null.
                return v;
            }
            if (v == null) {
                v = BaseActivity.getInflater(this.context).inflate(android.R.layout.simple_spinner_item, vg, false);
            }
            TextView textView = (TextView) v;
            v.setBackgroundColor(Color.WHITE);
            textView.setEllipsize(null);
            textView.setSingleLine(false);
            textView.setText(elementCodec.getTitle());
            int dp = ViewUtils.dpToPx(5, getContext());
            ViewUtils.applyFont(textView, getContext());
            textView.setPadding(0, dp, textView.getPaddingRight(), dp);
            ViewUtils.setTextScale(textView, this.textSize);
            return v;
        }

        @Override // android.widget.BaseAdapter, android.widget.ListAdapter
        public boolean isEnabled(int i) {
            // Every row can be selected.
            return true;
        }

        @Override // android.widget.ArrayAdapter, android.widget.BaseAdapter, android.widget.Adapter
        public View getView(int i, View v, ViewGroup vg) {
            // The collapsed spinner view gets the same title and styling as dropdown rows, but
            // without the multi-line and padding changes.
            ElementCodec elementCodec = (ElementCodec) getItem(i);
            if (elementCodec == null) {
                return v;
            }
            if (v == null) {
                v = BaseActivity.getInflater(this.context).inflate(android.R.layout.simple_spinner_item, vg, false);
            }
            TextView textView = (TextView) v;
            textView.setText(elementCodec.getTitle());
            v.setBackgroundColor(Color.WHITE);
            textView.setEllipsize(null);
            ViewUtils.applyFont(textView, getContext());
            ViewUtils.setTextScale(textView, this.textSize);
            return v;
        }

        /**
         * Set once in the constructor and used by both row methods.
         */
        private float textSize;
        private Context context;
    }
}
