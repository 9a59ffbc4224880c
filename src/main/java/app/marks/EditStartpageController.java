/*
 * Loads the admin's start-page settings from the server into a form, tracks whether they changed,
 * and sends them back when the user leaves. The hosting activity forwards its lifecycle events and
 * callbacks here. bindViews wires the views first, and onResume sends the single load request.
 * handleMessage matches each server response to the load or save request, the activity and
 * permission results complete image picking, and handleBackPressed decides between saving and
 * closing. The form's JSON taken by collect right after loading is kept as a snapshot for
 * isChanged. A picked or removed image is tracked separately and sent beside the JSON.
 */
package app.marks;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.text.InputType;
import android.util.Base64;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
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

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;

import app.core.ServerRequest;
import app.core.ServerResponse;
import app.core.ServerSync;
import app.model.ApplicationModel;
import app.ui.ColorPicker;
import app.ui.ViewUtils;
import ru.talvovan.app_288000054410.BaseActivity;
import ru.talvovan.app_288000054410.ContactsMainMenuActivity;
import ru.talvovan.app_288000054410.R;
import utils.BitmapLoader;

/**
 * The admin's start-page settings (ActivityEditAdminStartpage): the page's name and text, the
 * platforms it is shown on, whether the start page is used and its kind (the standard links page,
 * a URL, or one of the user's services), the tab the app opens at, the background image (picked on
 * the device), the links' font colour and the links themselves. Read from the server
 * (/api/startpage) when the screen shows; leaving the screen with changes saves them
 * (/api/startpage/save) and syncs, so the start page tab shows them.
 */
public class EditStartpageController {

    /**
     * Request codes the activity passes back to handleActivityResult and
     * onRequestPermissionsResult; each method ignores any other code.
     */
    public static final int REQUEST_PICK_IMAGE = 41;
    public static final int REQUEST_IMAGE_PERMISSION = 42;
    /**
     * Sent and read as homepage_type; getHomepageType maps the checked radio to one of these.
     */
    static final int TYPE_STANDARD = 0;
    static final int TYPE_URL = 1;
    static final int TYPE_APPLICATION = 2;
    /**
     * Parallel arrays: the name at index i belongs to the colour at index i, which setFontColour
     * finds with indexOf.
     */
    static final String[] FONT_COLOURS = {"#FFFFFF", "#000000", "#1E5AA8", "#2E7D32", "#E53935"};
    static final String[] FONT_COLOUR_NAMES = {"Белый", "Чёрный", "Синий", "Зелёный", "Красный"};

    private BaseActivity activity;
    private ScrollView scrollView;
    private ImageView imagePreview;
    private EditText infoEdit;
    private EditText pageNameEdit;
    private CheckBox androidCheck;
    private CheckBox iosCheck;
    private CheckBox useHomepageCheck;
    private LinearLayout homepageTypeLayout;
    private RadioButton standardRadio;
    private RadioButton urlRadio;
    private RadioButton applicationRadio;
    private LinearLayout urlLayout;
    private EditText urlEdit;
    private LinearLayout applicationLayout;
    private Spinner applicationSpinner;
    private Spinner startTabSpinner;
    private TextView imageButtonText;
    private LinearLayout imageCancelButton;
    private TextView fontColourButtonText;
    private LinearLayout linksLayout;

    /**
     * Same order as the service spinner, so a spinner position indexes straight into this list.
     */
    private final ArrayList<ApplicationModel.ApplicationItem> applications = new ArrayList<ApplicationModel.ApplicationItem>();
    /**
     * Each entry is a title and URL field pair. A row's remove button drops its own array instance
     * from this list.
     */
    private final ArrayList<EditText[]> linkRows = new ArrayList<EditText[]>();
    /**
     * Non-null while a request is in flight. handleMessage uses these to recognise responses, and
     * save and handleBackPressed use saveRequest to block a second send.
     */
    private ServerRequest loadRequest;
    private ServerRequest saveRequest;
    /**
     * True after a successful load. save sends nothing while false, and a refused save sets it
     * back to false.
     */
    private boolean loaded = false;
    /**
     * JSON of the form taken right after loading; isChanged compares the current form's JSON
     * against it.
     */
    private String loadedState = "";
    /**
     * URL of the image already stored on the server; empty when there is none or it was replaced
     * or removed on this screen.
     */
    private String imageUrl = "";
    /**
     * null means the image is unchanged, an empty string removes it, and otherwise it holds the
     * picked file in Base64.
     */
    private String imageData = null;
    private String fontColour = FONT_COLOURS[0];

    public void bindViews(BaseActivity activity, ScrollView scrollView, LinearLayout totalLayout, LinearLayout editLayout,
                          ImageView appIcon, TextView infoCaption, LinearLayout infoLayout, EditText infoEdit,
                          LinearLayout pageNameLayout, TextView pageNameCaption, LinearLayout pageNameEditLayout,
                          EditText pageNameEdit, LinearLayout availableLayout, CheckBox androidCheck, CheckBox iosCheck,
                          CheckBox useHomepageCheck, LinearLayout homepageTypeLayout, TextView homepageTypeCaption,
                          RadioGroup homepageTypeGroup, RadioButton standardRadio, RadioButton urlRadio,
                          LinearLayout urlLayout, TextView urlCaption, LinearLayout urlEditLayout, EditText urlEdit,
                          RadioButton applicationRadio, LinearLayout applicationLayout, TextView applicationCaption,
                          LinearLayout applicationSpinnerLayout, Spinner applicationSpinner, ImageView applicationSpinnerImage,
                          LinearLayout startTabLayout, TextView startTabCaption, LinearLayout startTabSpinnerLayout,
                          Spinner startTabSpinner, ImageView startTabSpinnerImage, LinearLayout imageLayout,
                          TextView imageCaption, LinearLayout imageButton, TextView imageButtonText,
                          LinearLayout imageCancelButton, ImageView imageCancelImage, LinearLayout fontColourLayout,
                          TextView fontColourCaption, LinearLayout fontColourButton, TextView fontColourButtonText,
                          LinearLayout linksLayout, LinearLayout addLinkLayout, LinearLayout addLinkButton,
                          TextView addLinkButtonText) {
        this.activity = activity;
        this.scrollView = scrollView;
        this.imagePreview = appIcon;
        this.infoEdit = infoEdit;
        this.pageNameEdit = pageNameEdit;
        this.androidCheck = androidCheck;
        this.iosCheck = iosCheck;
        this.useHomepageCheck = useHomepageCheck;
        this.homepageTypeLayout = homepageTypeLayout;
        this.standardRadio = standardRadio;
        this.urlRadio = urlRadio;
        this.applicationRadio = applicationRadio;
        this.urlLayout = urlLayout;
        this.urlEdit = urlEdit;
        this.applicationLayout = applicationLayout;
        this.applicationSpinner = applicationSpinner;
        this.startTabSpinner = startTabSpinner;
        this.imageButtonText = imageButtonText;
        this.imageCancelButton = imageCancelButton;
        this.fontColourButtonText = fontColourButtonText;
        this.linksLayout = linksLayout;
        // Applies the app font to captions, inputs and toggles; a null view is skipped.
        for (TextView t : new TextView[]{infoCaption, pageNameCaption, homepageTypeCaption, urlCaption, applicationCaption,
                startTabCaption, imageCaption, imageButtonText, fontColourCaption, fontColourButtonText, addLinkButtonText,
                infoEdit, pageNameEdit, urlEdit, androidCheck, iosCheck, useHomepageCheck, standardRadio, urlRadio,
                applicationRadio}) {
            if (t != null) {
                ViewUtils.applyFont(t, activity);
            }
        }
        CompoundButton.OnCheckedChangeListener typeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                // Only the newly checked radio acts. setHomepageType unchecks the others, and the
                // callbacks fired with false are ignored.
                if (checked) {
                    setHomepageType(button == urlRadio ? TYPE_URL : button == applicationRadio ? TYPE_APPLICATION : TYPE_STANDARD);
                }
            }
        };
        standardRadio.setOnCheckedChangeListener(typeListener);
        urlRadio.setOnCheckedChangeListener(typeListener);
        applicationRadio.setOnCheckedChangeListener(typeListener);
        useHomepageCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton button, boolean checked) {
                EditStartpageController.this.homepageTypeLayout.setVisibility(checked ? View.VISIBLE : View.GONE);
            }
        });
        // Spinner positions are passed to getStartTab on collect and set from the index in
        // TAB_CODES on show, so this order is read against both.
        ArrayList<String> tabs = new ArrayList<String>();
        for (int title : new int[]{R.string.tab_contacts, R.string.tab_messages_history, R.string.tab_forums,
                R.string.tab_services, R.string.tab_marks, R.string.tab_startpage}) {
            tabs.add(activity.getString(title));
        }
        startTabSpinner.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_dropdown_item, tabs));
        // Must run before setHomepageType, which hides the service row when the list is empty.
        fillApplications();
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickImage();
            }
        });
        imageCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty image sent with the settings removes the stored one.
                imageData = "";
                setImage("", null);
            }
        });
        fontColourButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseFontColour();
            }
        });
        View.OnClickListener addLink = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Adds an empty row and puts the cursor in its title.
                addLinkRow("", "").requestFocus();
            }
        };
        addLinkButton.setOnClickListener(addLink);
        addLinkButtonText.setOnClickListener(addLink);
        // Standard is shown until the loaded settings replace it.
        setHomepageType(TYPE_STANDARD);
    }

    /** The user's services, for the "service" kind of start page. */
    void fillApplications() {
        applications.clear();
        ArrayList<Object> items = new ArrayList<Object>(ApplicationModel.getApps());
        ApplicationModel.fillAppNames(items);
        ArrayList<String> names = new ArrayList<String>();
        for (Object o : items) {
            // Each item is cast to ApplicationItem; its sort name is the spinner label at the same
            // position.
            applications.add((ApplicationModel.ApplicationItem) o);
            names.add(((ApplicationModel.ApplicationItem) o).getSortName());
        }
        applicationSpinner.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_dropdown_item, names));
    }

    void setHomepageType(int type) {
        // Checking a radio fires typeListener, which calls this method again with the same type;
        // the nested call repeats the same settings and ends.
        standardRadio.setChecked(type == TYPE_STANDARD);
        urlRadio.setChecked(type == TYPE_URL);
        applicationRadio.setChecked(type == TYPE_APPLICATION);
        // The URL row stays visible for every type but is editable only for the URL type.
        urlLayout.setVisibility(View.VISIBLE);
        urlEdit.setEnabled(type == TYPE_URL);
        applicationSpinner.setEnabled(type == TYPE_APPLICATION);
        // The service row is hidden when the user has no services, whatever the type.
        applicationLayout.setVisibility(applications.isEmpty() ? View.GONE : View.VISIBLE);
        linksLayout.setVisibility(type == TYPE_STANDARD ? View.VISIBLE : View.GONE);
    }

    int getHomepageType() {
        // Standard whenever neither of the other two radios is checked.
        return urlRadio.isChecked() ? TYPE_URL : applicationRadio.isChecked() ? TYPE_APPLICATION : TYPE_STANDARD;
    }

    EditText addLinkRow(String title, String url) {
        LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        final EditText titleEdit = new EditText(activity);
        titleEdit.setHint("Название");
        titleEdit.setText(title);
        final EditText urlEditText = new EditText(activity);
        urlEditText.setHint("Ссылка");
        urlEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        urlEditText.setText(url);
        TextView remove = new TextView(activity);
        remove.setText("✕");
        remove.setTextColor(Color.parseColor("#E53935"));
        int pad = ViewUtils.dpToPx(10, activity);
        remove.setPadding(pad, pad, pad, pad);
        // This array instance is the row's identity in linkRows, so removal drops exactly this
        // row.
        final EditText[] fields = {titleEdit, urlEditText};
        final LinearLayout rowView = row;
        remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                linkRows.remove(fields);
                linksLayout.removeView(rowView);
            }
        });
        // Title and URL share the width 1 : 1.5, and the remove mark takes its natural width.
        row.addView(titleEdit, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        row.addView(urlEditText, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.5f));
        row.addView(remove);
        linksLayout.addView(row);
        linkRows.add(fields);
        // Returns the title field so the add button can focus it.
        return titleEdit;
    }

    void pickImage() {
        // Below API 33, reading picked images needs READ_EXTERNAL_STORAGE. The result arrives in
        // onRequestPermissionsResult, which calls this method again once it is granted.
        if (Build.VERSION.SDK_INT < 33 && ContextCompat.checkSelfPermission(activity,
                Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                    REQUEST_IMAGE_PERMISSION);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
        // The chosen image comes back in handleActivityResult under REQUEST_PICK_IMAGE.
        BaseActivity.startActivityForResultLogged(activity, intent, REQUEST_PICK_IMAGE, "easc:pick_image");
    }

    void setImage(String url, Bitmap picked) {
        imageUrl = url == null ? "" : url;
        // A picked bitmap wins; otherwise the stored URL is loaded through BitmapLoader, and with
        // neither the preview is hidden.
        Bitmap shown = picked != null ? picked : (imageUrl.length() > 0 ? BitmapLoader.getBitmap(activity, imageUrl) : null);
        imagePreview.setImageBitmap(shown);
        imagePreview.setVisibility(shown != null ? View.VISIBLE : View.GONE);
        // A stored URL counts as an image even if its bitmap could not be loaded, so replace and
        // remove stay offered.
        boolean hasImage = picked != null || imageUrl.length() > 0;
        imageButtonText.setText(hasImage ? "Заменить изображение" : "Выбрать изображение");
        imageCancelButton.setVisibility(hasImage ? View.VISIBLE : View.GONE);
    }

    void chooseFontColour() {
        // The current colour seeds the picker only when it is in #RRGGBB form; otherwise the
        // picker starts at white. Only mode 0 applies the chosen colour.
        ColorPicker.show(activity, fontColour.matches("#[0-9A-Fa-f]{6}") ? Color.parseColor(fontColour) : Color.WHITE, (mode, color) -> {
            if (mode == 0) {
                // The alpha byte is masked off: 0xFF1E5AA8 becomes "#1E5AA8", which matches a
                // preset and shows as its name.
                setFontColour(String.format("#%06X", color & 0xFFFFFF));
            }
        });
    }

    void setFontColour(String colour) {
        fontColour = colour;
        int index = java.util.Arrays.asList(FONT_COLOURS).indexOf(colour);
        // A preset shows its name, an empty colour shows the prompt, and any other value shows the
        // hex code itself.
        fontColourButtonText.setText(index >= 0 ? FONT_COLOUR_NAMES[index] : colour.isEmpty() ? "Выбрать цвет" : colour);
    }

    public void onResume() {
        // Loads only before the first successful load and when no load is in flight. After a
        // failed load, a later resume tries again.
        if (!loaded && loadedState.isEmpty() && loadRequest == null) {
            activity.setLoadingState(true);
            loadRequest = new ServerRequest("/api/startpage", activity.getHandler(), null).send();
        }
    }

    /** The settings as the server keeps them. */
    JSONObject collect() throws Exception {
        JSONObject s = new JSONObject();
        s.put("info", infoEdit.getText().toString());
        s.put("page_name", pageNameEdit.getText().toString());
        s.put("android", androidCheck.isChecked());
        s.put("ios", iosCheck.isChecked());
        s.put("use_homepage", useHomepageCheck.isChecked());
        s.put("homepage_type", getHomepageType());
        // The URL is trimmed, so spaces alone count as an empty address in save's check.
        s.put("url", urlEdit.getText().toString().trim());
        int app = applicationSpinner.getSelectedItemPosition();
        // The selected service's key, or an empty string when nothing valid is selected.
        s.put("application", app >= 0 && app < applications.size() ? applications.get(app).getKey() : "");
        s.put("start_tab", ContactsMainMenuActivity.getStartTab(startTabSpinner.getSelectedItemPosition()));
        // Only the stored URL goes here; a new picture travels as image_data beside the JSON, and
        // picking or removing sets this to an empty string.
        s.put("image", imageUrl);
        s.put("font_color", fontColour);
        JSONArray links = new JSONArray();
        for (EditText[] row : linkRows) {
            String url = row[1].getText().toString().trim();
            // Rows without a URL are dropped; the title may be empty.
            if (url.length() > 0) {
                links.put(new JSONObject().put("title", row[0].getText().toString().trim()).put("url", url));
            }
        }
        s.put("links", links);
        return s;
    }

    void show(JSONObject s) {
        infoEdit.setText(s.optString("info", ""));
        pageNameEdit.setText(s.optString("page_name", ""));
        // Platforms default to both, and the start page defaults to unused.
        androidCheck.setChecked(s.optBoolean("android", true));
        iosCheck.setChecked(s.optBoolean("ios", true));
        useHomepageCheck.setChecked(s.optBoolean("use_homepage", false));
        homepageTypeLayout.setVisibility(useHomepageCheck.isChecked() ? View.VISIBLE : View.GONE);
        urlEdit.setText(s.optString("url", ""));
        String app = s.optString("application", "");
        // With no matching key the spinner keeps its current selection.
        for (int i = 0; i < applications.size(); i++) {
            if (applications.get(i).getKey().equals(app)) {
                applicationSpinner.setSelection(i);
            }
        }
        // Runs after the service list and selection are set, since it reads whether the list is
        // empty.
        setHomepageType(s.optInt("homepage_type", TYPE_STANDARD));
        int tab = java.util.Arrays.asList(ContactsMainMenuActivity.TAB_CODES).indexOf(s.optString("start_tab", ""));
        // An unknown or missing tab code selects the first tab.
        startTabSpinner.setSelection(Math.max(tab, 0));
        // The form now reflects the server, so no image change is pending.
        imageData = null;
        setImage(s.optString("image", ""), null);
        setFontColour(s.optString("font_color", ""));
        // Link rows are rebuilt from scratch, so repeated loads do not stack rows.
        linksLayout.removeAllViews();
        linkRows.clear();
        JSONArray links = s.optJSONArray("links");
        for (int i = 0; links != null && i < links.length(); i++) {
            JSONObject link = links.optJSONObject(i);
            if (link != null) {
                addLinkRow(link.optString("title", ""), link.optString("url", ""));
            }
        }
    }

    boolean isChanged() {
        try {
            // A pending image counts as a change even when the JSON is unchanged, including a
            // removal (an empty string). If collect fails, the form counts as unchanged.
            return imageData != null || !collect().toString().equals(loadedState);
        } catch (Exception e) {
            return false;
        }
    }

    /** Sends the settings; the screen closes when the server has them. False when there was nothing to send. */
    public boolean save() {
        // While not loaded this returns false so Back closes. While a save is in flight it returns
        // true so Back waits.
        if (!loaded || saveRequest != null) {
            return saveRequest != null;
        }
        try {
            JSONObject s = collect();
            // A used URL start page needs an address. Returning true keeps the screen open with
            // the focus on the URL field.
            if (s.getInt("homepage_type") == TYPE_URL && s.getBoolean("use_homepage") && s.getString("url").length() == 0) {
                Toast.makeText(activity, "Укажите адрес стартовой страницы", Toast.LENGTH_LONG).show();
                urlEdit.requestFocus();
                return true;
            }
            ServerRequest request = new ServerRequest("/api/startpage/save", activity.getHandler(), null)
                    .param("startpage", s.toString());
            if (imageData != null) {
                request.param("image_data", imageData);
            }
            activity.setLoadingState(true);
            // After success a resync runs so the start page tab gets the new settings; the screen
            // stays until handleMessage sees the response.
            saveRequest = request.afterSuccess(ServerSync.RESYNC).send();
            return true;
        } catch (Exception e) {
            Toast.makeText(activity, "Настройки не сохранены: " + e.getMessage(), Toast.LENGTH_LONG).show();
            return false;
        }
    }

    public void onBackIconClick() {
        // The toolbar back icon follows the same rules as Back and closes the activity only when
        // nothing is pending.
        if (!handleBackPressed()) {
            activity.finish();
        }
    }

    /** With changes, Back saves them first (true); without, the screen closes as usual. */
    public boolean handleBackPressed() {
        if (saveRequest != null) {
            // While a save is in flight Back is swallowed, so the screen cannot close halfway
            // through.
            return true;
        }
        // An unchanged form returns false and closes as usual. A changed form is sent, and save's
        // result decides whether the screen stays.
        return isChanged() && save();
    }

    public boolean handleMessage(Message msg) {
        // Returns false for any message this controller does not own, so the activity can handle
        // it.
        if (msg == null || msg.what != ServerRequest.MESSAGE_RESPONSE || !(msg.obj instanceof ServerResponse)) {
            return false;
        }
        ServerResponse response = (ServerResponse) msg.obj;
        // Each response is matched to the request it answers; the field is cleared first so a new
        // request can be made.
        if (response.equals(loadRequest)) {
            loadRequest = null;
            activity.setLoadingState(false);
            if (!response.isSuccess()) {
                Toast.makeText(activity, "Не удалось получить настройки: " + response.error, Toast.LENGTH_LONG).show();
                return true;
            }
            // A reply without a startpage object fills the form with defaults.
            JSONObject s = response.data.optJSONObject("startpage");
            show(s != null ? s : new JSONObject());
            loaded = true;
            try {
                // The snapshot is taken after show, so an untouched form compares equal to it.
                loadedState = collect().toString();
            } catch (Exception e) {
                loadedState = "";
            }
            return true;
        }
        if (response.equals(saveRequest)) {
            saveRequest = null;
            activity.setLoadingState(false);
            if (!response.isSuccess()) {
                Toast.makeText(activity, "Настройки не сохранены: " + response.error, Toast.LENGTH_LONG).show();
                // The next Back leaves the screen instead of sending the refused settings again.
                loaded = false;
                return true;
            }
            Toast.makeText(activity, "Настройки сохранены", Toast.LENGTH_SHORT).show();
            // Tells the opener the settings were saved.
            activity.setResult(Activity.RESULT_OK);
            activity.finish();
            return true;
        }
        return false;
    }

    /** The picked image: shown at once and sent with the settings. */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_PICK_IMAGE || resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        Uri uri = data.getData();
        // The stream closes when the block ends. A null stream leaves the bytes empty, which then
        // fails to decode below.
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            // Reads until read returns -1 (end of stream) or 0.
            while (in != null && (n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            byte[] bytes = out.toByteArray();
            // Decoding only checks that the file is an image; the original bytes are what gets
            // sent.
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            if (bitmap == null) {
                Toast.makeText(activity, "Это не изображение", Toast.LENGTH_LONG).show();
                return;
            }
            // NO_WRAP keeps the Base64 on one line for the request parameter.
            imageData = Base64.encodeToString(bytes, Base64.NO_WRAP);
            // Clearing the URL makes collect send an empty image field, and image_data carries the
            // new picture.
            setImage("", bitmap);
        } catch (Exception e) {
            Toast.makeText(activity, "Изображение не прочитано: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_IMAGE_PERMISSION) {
            return;
        }
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Once granted, picking restarts; a refusal only shows a toast.
            pickImage();
        } else {
            Toast.makeText(activity, "Нет доступа к изображениям", Toast.LENGTH_LONG).show();
        }
    }

    /** After a rotation the form is scrolled to the field being edited. */
    public void onConfigurationChanged() {
        final View focused = activity.getCurrentFocus();
        if (focused != null && scrollView != null) {
            // Posted so the scroll runs after the new layout pass, when the focused view has its
            // new position.
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.requestChildFocus(focused, focused);
                }
            });
        }
    }
}
