/*
 * The activity builds the controller with a channel and a permission callback, then calls
 * bindViews, which wires every control and puts the form into its empty state. The activity must
 * forward onRequestPermissionsResult, onActivityResult and handler messages here. A file pick goes
 * pick, then for older Android versions the permission request and a second pick, then
 * onActivityResult, which stores the file in the main-photo field or the attachment lists. send
 * checks the form, collects the fields and hands them with a snapshot of the files to
 * SendMaterialTask, which posts them off the main thread and reports back through onSent. The
 * sending flag and the disabled button keep to one upload at a time.
 */
package app.marks;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import org.json.JSONObject;

import java.io.DataOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import app.ui.JsonUtils;
import app.ui.LogUtils;
import app.ui.Task;
import app.user.MessageCodes;
import app.util.StringUtils;
import common.MultipartWriter;
import common.ServerUrls;
import core.CurrentUser;
import model.ElementCodec;
import ru.talvovan.app_288000054410.BaseActivity;
import util.ConnectionUtils;

/**
 * The form that posts a material (news, press release or article) to a channel: its title and
 * text, options (pinned on top, visible to all), the author (the channel or the user), a main
 * photo, the source, closed comments, a publication time and attached files. The channel is
 * required; the add button sends the form as multipart/form-data and closes the screen when the
 * server has taken it.
 */
public class AddTalvovanMaterialRepresentationController {

    /** Asks the activity for the storage permission a file pick needs. */
    public interface PermissionCallback {
        /**
         * The code passed here must come back to onRequestPermissionsResult unchanged, since that
         * method matches it against pendingPick.
         */
        void requestStoragePermission(int requestCode);
    }

    /**
     * These two codes tell a main-photo pick from an attachment pick in pick, in the permission
     * result and in onActivityResult.
     */
    public static final int REQUEST_MAIN_PHOTO = 7101;
    public static final int REQUEST_ATTACHMENT = 7102;
    /**
     * Positions matter: getKind maps the news, press-release and article buttons to indexes 0, 1
     * and 2, and checkForm lets only index 0 go without a title.
     */
    public static final String[] KINDS = {"news", "press_release", "article"};

    private final BaseActivity activity;
    private final ElementCodec channel;
    private final PermissionCallback permissionCallback;

    private RadioGroup typeRadioGroup;
    private RadioButton typePressRelease, typeArticle;
    private EditText titleEditText, messageEditText, sourceLinkEditText, sourceNameEditText;
    private CheckBox topCheckBox, visibilityCheckBox, clearTagsCheckBox, closeCommentsCheckBox;
    private TextView topHintText, postTimeDateText, postTimeTimeText, postTimeHintText, addBtnText;
    private Spinner authorSpinner;
    private LinearLayout mainPhotoPreviewLayout, attachmentsNamesLayout, addBtnLayout;
    private ImageView mainPhotoPreviewImage;

    private ImageView barPhoto, barStatus;
    private TextView barName, barSubtitle;
    /**
     * invalidateActionBar does nothing until the activity sets this.
     */
    private boolean actionBarActive = false;

    /** The picked main photo and attachments: their URIs, MIME types and names. */
    Uri mainPhotoUri;
    /**
     * Kept together with mainPhotoUri: setMainPhoto always sets both.
     */
    String mainPhotoMime;
    /**
     * Three parallel lists: the same index always names the same file, and they are added to and
     * removed from together.
     */
    final ArrayList<Uri> attachments = new ArrayList<>();
    final ArrayList<String> attachmentMimes = new ArrayList<>();
    final ArrayList<String> attachmentNames = new ArrayList<>();

    /** The publication time; null publishes at once. */
    Calendar postTime;
    /**
     * The request code waiting for a permission answer; -1 when none is waiting.
     */
    private int pendingPick = -1;
    /**
     * The add button's caption saved by send and put back by onSent.
     */
    private CharSequence addBtnCaption = "";
    /**
     * True from send until onSent; send ignores taps meanwhile.
     */
    private boolean sending = false;

    /**
     * The channel may be null; checkForm then blocks sending and the bar says no channel is set.
     */
    public AddTalvovanMaterialRepresentationController(BaseActivity activity, ElementCodec channel, PermissionCallback permissionCallback) {
        this.activity = activity;
        this.channel = channel;
        this.permissionCallback = permissionCallback;
    }

    public void bindViews(ScrollView scrollView,
                          LinearLayout totalLayout,
                          LinearLayout typeLayout,
                          LinearLayout typeCaptionLayout,
                          TextView typeCaptionTextView,
                          RadioGroup typeRadioGroup,
                          RadioButton typeNews,
                          RadioButton typePressRelease,
                          RadioButton typeArticle,
                          LinearLayout titleLayout,
                          LinearLayout titleCaptionLayout,
                          TextView titleCaptionTextView,
                          LinearLayout titleEditTextLayout,
                          EditText titleEditText,
                          LinearLayout customOptionsTotalLayout,
                          LinearLayout customOptionsCaptionLayout,
                          LinearLayout customOptionsLayout,
                          LinearLayout customOptionTopCheckBoxLayout,
                          CheckBox customOptionTopCheckBox,
                          TextView customOptionTopHintText,
                          LinearLayout customOptionVisibilityCheckBoxLayout,
                          CheckBox customOptionVisibilityCheckBox,
                          LinearLayout authorLayout,
                          LinearLayout authorCaptionLayout,
                          TextView authorCaptionTextView,
                          LinearLayout authorSpinnerOuterLayout,
                          LinearLayout authorSpinnerInnerLayout,
                          Spinner authorSpinner,
                          ImageView authorSpinnerImg,
                          LinearLayout mainPhotoLayout,
                          LinearLayout mainPhotoCaptionLayout,
                          TextView mainPhotoCaptionTextView,
                          LinearLayout mainPhotoBtnLayout,
                          LinearLayout addMainPhotoBtnLayout,
                          TextView addMainPhotoBtnLayoutText,
                          LinearLayout mainPhotoPreviewLayout,
                          LinearLayout mainPhotoPreviewCaptionLayout,
                          LinearLayout mainPhotoPreviewImageLayout,
                          ImageView mainPhotoPreviewImageView,
                          ImageView mainPhotoPreviewDeleteImage,
                          LinearLayout messageLayout,
                          LinearLayout messageCaptionLayout,
                          TextView messageCaptionTextView,
                          LinearLayout messageEditTextLayout,
                          EditText messageEditText,
                          LinearLayout clearTagsLayout,
                          LinearLayout clearTagsCaptionLayout,
                          LinearLayout clearTagsCheckBoxLayout,
                          CheckBox clearTagsCheckBox,
                          LinearLayout sourceLinkLayout,
                          LinearLayout sourceLinkCaptionLayout,
                          TextView sourceLinkCaptionTextView,
                          LinearLayout sourceLinkEditTextLayout,
                          EditText sourceLinkEditText,
                          LinearLayout sourceNameLayout,
                          LinearLayout sourceNameCaptionLayout,
                          TextView sourceNameCaptionTextView,
                          LinearLayout sourceNameEditTextLayout,
                          EditText sourceNameEditText,
                          LinearLayout closeCommentsLayout,
                          LinearLayout closeCommentsCaptionLayout,
                          LinearLayout closeCommentsCheckBoxLayout,
                          CheckBox closeCommentsCheckBox,
                          LinearLayout postTimeLayout,
                          LinearLayout postTimeCaptionLayout,
                          TextView postTimeCaptionTextView,
                          LinearLayout postTimeValuesLayout,
                          LinearLayout postTimeDateTimeValuesLayout,
                          TextView postTimeValuesDateTextView,
                          TextView postTimeValuesTimeTextView,
                          ImageView postTimeValuesRemoveImageView,
                          LinearLayout postTimeHintLayout,
                          LinearLayout postTimeHintCaptionLayout,
                          LinearLayout postTimeHintValueLayout,
                          TextView postTimeValuesTimeHintText,
                          LinearLayout attachmentsLayout,
                          LinearLayout attachmentsCaptionLayout,
                          TextView attachmentsCaptionTextView,
                          LinearLayout attachmentsBtnLayout,
                          LinearLayout addAttachmentsBtnLayout,
                          TextView addAttachmentsBtnLayoutText,
                          LinearLayout attachmentsNamesLayout,
                          LinearLayout createBtnLayout,
                          LinearLayout addBtnLayout,
                          TextView addBtnLayoutText) {
        // Only views read or changed later are kept; the others are used here only to attach
        // listeners.
        this.typeRadioGroup = typeRadioGroup;
        this.typePressRelease = typePressRelease;
        this.typeArticle = typeArticle;
        this.titleEditText = titleEditText;
        this.messageEditText = messageEditText;
        this.sourceLinkEditText = sourceLinkEditText;
        this.sourceNameEditText = sourceNameEditText;
        this.topCheckBox = customOptionTopCheckBox;
        this.topHintText = customOptionTopHintText;
        this.visibilityCheckBox = customOptionVisibilityCheckBox;
        this.clearTagsCheckBox = clearTagsCheckBox;
        this.closeCommentsCheckBox = closeCommentsCheckBox;
        this.authorSpinner = authorSpinner;
        this.mainPhotoPreviewLayout = mainPhotoPreviewLayout;
        this.mainPhotoPreviewImage = mainPhotoPreviewImageView;
        this.postTimeDateText = postTimeValuesDateTextView;
        this.postTimeTimeText = postTimeValuesTimeTextView;
        this.postTimeHintText = postTimeValuesTimeHintText;
        this.attachmentsNamesLayout = attachmentsNamesLayout;
        this.addBtnLayout = addBtnLayout;
        this.addBtnText = addBtnLayoutText;

        // News is preselected, the only kind for which checkForm does not require a title.
        typeNews.setChecked(true);
        // The hint follows the checkbox; the hide below sets the start state, since the listener
        // only runs on a later change.
        topCheckBox.setOnCheckedChangeListener((b, checked) -> topHintText.setVisibility(checked ? View.VISIBLE : View.GONE));
        topHintText.setVisibility(View.GONE);

        // Position 0 posts as the channel and position 1 as the user; send turns position 1 into
        // "user" and any other into "channel".
        ArrayAdapter<String> authors = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item, new String[]{
                String.format("От имени канала «%s»", channel == null ? "" : channel.getTitle()),
                "От своего имени"});
        authors.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        authorSpinner.setAdapter(authors);
        // The arrow image opens the same dropdown as the spinner itself.
        authorSpinnerImg.setOnClickListener(v -> authorSpinner.performClick());

        addMainPhotoBtnLayout.setOnClickListener(v -> pick(REQUEST_MAIN_PHOTO));
        // Clearing the photo uses the same path as picking one, which also hides the preview.
        mainPhotoPreviewDeleteImage.setOnClickListener(v -> setMainPhoto(null, null));
        mainPhotoPreviewLayout.setVisibility(View.GONE);

        postTimeValuesDateTextView.setOnClickListener(v -> pickDate());
        postTimeValuesTimeTextView.setOnClickListener(v -> pickTime());
        postTimeValuesRemoveImageView.setOnClickListener(v -> setPostTime(null));
        // Puts the placeholder texts and the "published at once" hint in place.
        setPostTime(null);

        addAttachmentsBtnLayout.setOnClickListener(v -> pick(REQUEST_ATTACHMENT));
        addBtnLayout.setOnClickListener(v -> send());
        // Hides the names area while there are no attachments.
        showAttachments();
    }

    // ------------------------------------------------------------------ the bar

    public void bindActionBar(View defaultView, ImageView photo, ImageView status, ImageView alarm, ImageView typing,
                              LinearLayout clickable, LinearLayout left, LinearLayout right, TextView name, TextView subtitle) {
        // Only these four views are kept; invalidateActionBar fills them.
        this.barPhoto = photo;
        this.barStatus = status;
        this.barName = name;
        this.barSubtitle = subtitle;
        // These views play no part on this screen, so they are hidden; null ones are skipped.
        for (View v : new View[]{alarm, typing, defaultView}) {
            if (v != null) {
                v.setVisibility(View.GONE);
            }
        }
    }

    public void setActionBarActive(boolean active) {
        this.actionBarActive = active;
    }

    /** The bar shows "Новый материал" and the channel: its name and picture. */
    public void invalidateActionBar() {
        if (!actionBarActive) {
            return;
        }
        if (barName != null) {
            barName.setText("Новый материал");
        }
        if (barSubtitle != null) {
            barSubtitle.setText(channel == null ? "канал не задан" : channel.getTitle());
            barSubtitle.setVisibility(View.VISIBLE);
        }
        if (barPhoto != null) {
            // Without a channel or icon the picture view is hidden rather than left empty.
            Drawable icon = channel == null ? null : ElementCodec.iconOf(channel);
            barPhoto.setImageDrawable(icon);
            barPhoto.setVisibility(icon == null ? View.GONE : View.VISIBLE);
        }
        if (barStatus != null) {
            barStatus.setVisibility(View.GONE);
        }
    }

    /** A change of an element: the channel's name or picture may have changed. */
    public boolean handleMessage(Message msg) {
        // An element change may rename or repaint the channel, so the bar is redrawn; false lets
        // other handlers still see the message.
        if (msg != null && msg.what == MessageCodes.ELEMENT_UPDATE) {
            invalidateActionBar();
        }
        return false;
    }

    // ------------------------------------------------------------------ files

    /** Picks an image (main photo) or any file (attachment); asks for the storage permission first where needed. */
    void pick(int requestCode) {
        // Below API 33 reading files needs READ_EXTERNAL_STORAGE; the code is remembered so the
        // permission answer can restart this pick.
        if (Build.VERSION.SDK_INT < 33 && ContextCompat.checkSelfPermission(activity,
                android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            pendingPick = requestCode;
            permissionCallback.requestStoragePermission(requestCode);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // The main photo accepts only images, attachments any type.
        intent.setType(requestCode == REQUEST_MAIN_PHOTO ? "image/*" : "*/*");
        // The request code comes back with the result in onActivityResult.
        BaseActivity.startActivityForResultLogged(activity, Intent.createChooser(intent,
                requestCode == REQUEST_MAIN_PHOTO ? "Главное фото" : "Прикрепить файл"), requestCode, "atma:pick" + requestCode);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Answers for other requests are ignored; on a grant pick runs again with the same code
        // and now passes the check.
        if (requestCode != pendingPick) {
            return;
        }
        pendingPick = -1;
        // An empty answer counts as a denial.
        if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            pick(requestCode);
        } else {
            Toast.makeText(activity, "Нет доступа к файлам", Toast.LENGTH_LONG).show();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled pick or one with no URI changes nothing.
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        Uri uri = data.getData();
        // The provider may not know the type; photos then default to JPEG and attachments to a
        // generic byte stream.
        String mime = activity.getContentResolver().getType(uri);
        if (requestCode == REQUEST_MAIN_PHOTO) {
            setMainPhoto(uri, mime == null ? "image/jpeg" : mime);
        } else if (requestCode == REQUEST_ATTACHMENT && !attachments.contains(uri)) {
            attachments.add(uri);
            attachmentMimes.add(mime == null ? "application/octet-stream" : mime);
            attachmentNames.add(nameOf(uri));
            showAttachments();
        }
    }

    /**
     * A null URI clears the photo; a file that cannot be decoded is still kept, only its preview
     * stays empty.
     */
    void setMainPhoto(Uri uri, String mime) {
        mainPhotoUri = uri;
        mainPhotoMime = mime;
        Bitmap preview = null;
        if (uri != null) {
            try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
                preview = BitmapFactory.decodeStream(in);
            } catch (Exception e) {
                LogUtils.warn("ATMA", "no preview for " + uri + ": " + e);
            }
        }
        mainPhotoPreviewImage.setImageBitmap(preview);
        mainPhotoPreviewLayout.setVisibility(uri == null ? View.GONE : View.VISIBLE);
    }

    String nameOf(Uri uri) {
        // Asks the provider for the file's display name first.
        try (Cursor c = activity.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (c != null && c.moveToFirst() && c.getString(0) != null) {
                return c.getString(0);
            }
        } catch (Exception e) {
            // no provider columns: the path's last part names it
        }
        // Without a display name the last path part is used, e.g. a URI ending in /docs/report.pdf
        // gives "report.pdf"; "file" when there is none.
        String last = uri.getLastPathSegment();
        return last == null ? "file" : last;
    }

    /** The attached files' names, each with a remove mark. */
    void showAttachments() {
        // Every row is rebuilt on each change, so each row's saved index matches its current
        // position after any removal.
        attachmentsNamesLayout.removeAllViews();
        for (int i = 0; i < attachmentNames.size(); i++) {
            final int index = i;
            TextView name = new TextView(activity);
            name.setText(attachmentNames.get(i) + "  ✕");
            name.setPadding(0, 6, 0, 6);
            // Removes the same index from all three parallel lists, then redraws so the remaining
            // rows get fresh indexes.
            name.setOnClickListener(v -> {
                attachments.remove(index);
                attachmentMimes.remove(index);
                attachmentNames.remove(index);
                showAttachments();
            });
            attachmentsNamesLayout.addView(name);
        }
        // The names area shows only while something is attached.
        attachmentsNamesLayout.setVisibility(attachmentNames.isEmpty() ? View.GONE : View.VISIBLE);
    }

    // ------------------------------------------------------------------ publication time

    void pickDate() {
        // Works on a copy, so postTime changes only through setPostTime; with no time set it
        // starts from now, so picking only a date keeps the current hour and minute.
        final Calendar c = postTime != null ? (Calendar) postTime.clone() : Calendar.getInstance();
        new DatePickerDialog(activity, (view, y, m, d) -> {
            // The month comes from the picker counted from 0, as Calendar expects.
            c.set(y, m, d);
            setPostTime(c);
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
    }

    void pickTime() {
        // Same copying as pickDate; with no time set, picking only a time keeps today's date.
        final Calendar c = postTime != null ? (Calendar) postTime.clone() : Calendar.getInstance();
        new TimePickerDialog(activity, (view, h, min) -> {
            c.set(Calendar.HOUR_OF_DAY, h);
            c.set(Calendar.MINUTE, min);
            setPostTime(c);
        }, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true).show();
    }

    void setPostTime(Calendar time) {
        postTime = time;
        // Null restores the placeholders and says the material goes out at once.
        if (time == null) {
            postTimeDateText.setText("дата");
            postTimeTimeText.setText("время");
            postTimeHintText.setText("Материал будет опубликован сразу");
        } else {
            // Formats with fixed patterns and Locale.US so the digits never depend on the device
            // language, e.g. a quarter past two in the afternoon shows as "14:15".
            postTimeDateText.setText(new SimpleDateFormat("dd.MM.yyyy", Locale.US).format(time.getTime()));
            postTimeTimeText.setText(new SimpleDateFormat("HH:mm", Locale.US).format(time.getTime()));
            postTimeHintText.setText(String.format("Материал будет опубликован %s", new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.US).format(time.getTime())));
        }
    }

    // ------------------------------------------------------------------ sending

    String getKind() {
        // Press release wins if checked, then article; anything else counts as news.
        if (typePressRelease.isChecked()) {
            return KINDS[1];
        }
        return typeArticle.isChecked() ? KINDS[2] : KINDS[0];
    }

    /**
     * The form's check: a channel, a text, and a title for press releases and articles. Returns
     * the message to show, or null when the form may be sent.
     */
    public String checkForm() {
        // Checks run in this order and the first failing one is returned: channel, title for
        // non-news kinds, then text.
        if (channel == null) {
            return "Необходимо задать канал";
        }
        // Trimmed, so a title of only spaces counts as empty.
        if (!KINDS[0].equals(getKind()) && titleEditText.getText().toString().trim().length() == 0) {
            return "Введите заголовок";
        }
        if (messageEditText.getText().toString().trim().length() == 0) {
            return "Введите текст материала";
        }
        return null;
    }

    void send() {
        // Taps during an upload are ignored.
        if (sending) {
            return;
        }
        String problem = checkForm();
        if (problem != null) {
            Toast.makeText(activity, problem, Toast.LENGTH_LONG).show();
            return;
        }
        // Name and value pairs, written as form parts in this order.
        ArrayList<String[]> fields = new ArrayList<>();
        fields.add(new String[]{"channel_type", String.valueOf(channel.getType())});
        fields.add(new String[]{"channel_id", String.valueOf(channel.getId())});
        // The current user's id is always sent; the author field says whose name the post carries.
        fields.add(new String[]{"from", String.valueOf(CurrentUser.getId())});
        fields.add(new String[]{"kind", getKind()});
        fields.add(new String[]{"title", titleEditText.getText().toString().trim()});
        fields.add(new String[]{"text", messageEditText.getText().toString().trim()});
        fields.add(new String[]{"top", topCheckBox.isChecked() ? "1" : "0"});
        fields.add(new String[]{"visible_to_all", visibilityCheckBox.isChecked() ? "1" : "0"});
        fields.add(new String[]{"author", authorSpinner.getSelectedItemPosition() == 1 ? "user" : "channel"});
        fields.add(new String[]{"clear_tags", clearTagsCheckBox.isChecked() ? "1" : "0"});
        fields.add(new String[]{"source_link", sourceLinkEditText.getText().toString().trim()});
        fields.add(new String[]{"source_name", sourceNameEditText.getText().toString().trim()});
        fields.add(new String[]{"close_comments", closeCommentsCheckBox.isChecked() ? "1" : "0"});
        // Seconds since the epoch, "0" for at once; integer division drops the milliseconds, e.g.
        // 90,500 ms gives "90".
        fields.add(new String[]{"publish_at", postTime == null ? "0" : String.valueOf(postTime.getTimeInMillis() / 1000)});
        sending = true;
        // The button is disabled and relabelled before the task starts; onSent puts the saved
        // caption back.
        addBtnLayout.setEnabled(false);
        addBtnCaption = addBtnText.getText();
        addBtnText.setText("Отправка...");
        // The task copies the file fields now, so later picks do not change what is sent.
        new SendMaterialTask(this, fields).execute();
    }

    /**
     * The button is restored in either case so the user can retry after an error.
     */
    void onSent(String error) {
        sending = false;
        addBtnLayout.setEnabled(true);
        addBtnText.setText(addBtnCaption);
        if (error != null) {
            Toast.makeText(activity, error, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(activity, "Материал добавлен", Toast.LENGTH_LONG).show();
        // On success the calling screen gets RESULT_OK and this screen closes.
        activity.setResult(Activity.RESULT_OK);
        activity.finish();
    }

    public String getStateDescription() {
        // A one-line state for logs, e.g.
        // "material>channel=3:42;kind=news;photo=false;files=2;sending=true"; kind shows "?"
        // before bindViews, since getKind reads the radio buttons.
        return String.format("material>channel=%s;kind=%s;photo=%s;files=%d;sending=%s",
                channel == null ? "(null)" : channel.getType() + ":" + channel.getId(),
                typeRadioGroup == null ? "?" : getKind(), mainPhotoUri != null, attachments.size(), sending);
    }

    /** POSTs the form, the main photo (part "photo") and the attachments (parts "file0", "file1", ...). */
    static class SendMaterialTask extends Task {
        private final AddTalvovanMaterialRepresentationController controller;
        private final ArrayList<String[]> fields;
        private final Uri photoUri;
        private final String photoMime;
        private final ArrayList<Uri> files;
        private final ArrayList<String> fileMimes;
        private final ArrayList<String> fileNames;
        private String error = null;

        /**
         * Copies the attachment lists, so removing files after sending began does not affect the
         * upload.
         */
        SendMaterialTask(AddTalvovanMaterialRepresentationController controller, ArrayList<String[]> fields) {
            this.controller = controller;
            this.fields = fields;
            this.photoUri = controller.mainPhotoUri;
            this.photoMime = controller.mainPhotoMime;
            this.files = new ArrayList<>(controller.attachments);
            this.fileMimes = new ArrayList<>(controller.attachmentMimes);
            this.fileNames = new ArrayList<>(controller.attachmentNames);
        }

        @Override
        public boolean isTaskValid() {
            // The result is delivered only while the activity is alive.
            return BaseActivity.isAlive(controller.activity);
        }

        @Override
        protected Void doInBackground(Void... params) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(ServerUrls.getMaterialAddUrl()).openConnection();
                ConnectionUtils.configure(connection);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                // The boundary includes the current time in milliseconds.
                String boundary = "----material" + System.currentTimeMillis();
                connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                DataOutputStream out = new DataOutputStream(connection.getOutputStream());
                MultipartWriter.writeStart(out, boundary);
                // False only for the first field and true for every later one.
                boolean sep = false;
                for (String[] field : fields) {
                    // Each value goes through StringUtils.encode before it is written.
                    MultipartWriter.writeField(out, boundary, field[0], StringUtils.encode(field[1]), sep);
                    sep = true;
                }
                if (photoUri != null) {
                    // The main photo's name is looked up here, in the background.
                    writeFile(out, boundary, "photo", controller.nameOf(photoUri), photoMime, photoUri);
                }
                for (int i = 0; i < files.size(); i++) {
                    // Attachments become parts file0, file1 and so on, in list order.
                    writeFile(out, boundary, "file" + i, fileNames.get(i), fileMimes.get(i), files.get(i));
                }
                MultipartWriter.writeEnd(out, boundary);
                out.close();
                int code = connection.getResponseCode();
                // Below 400 the body comes from the input stream, otherwise from the error stream;
                // either way it must be JSON, or the catch below reports a failure.
                JSONObject reply = new JSONObject(StringUtils.readStream(code < 400 ? connection.getInputStream() : connection.getErrorStream()));
                // Success only when "result" is the string "true"; otherwise the server's "error"
                // text, or a default, becomes the message.
                if (!"true".equals(JsonUtils.getString(reply, "result", ""))) {
                    error = "Материал не добавлен - " + JsonUtils.getString(reply, "error", "ошибка сервера");
                }
            } catch (Exception e) {
                // Network, file and JSON failures all end in the same generic message.
                LogUtils.error("ATMA", "send failed", e);
                error = "Ошибка отправки" + CurrentUser.formatErrorSuffix(" - не удалось сделать запрос на сервер");
            } finally {
                // The connection is let go whether the upload worked or not.
                LogUtils.disconnect(connection);
            }
            return null;
        }

        private void writeFile(DataOutputStream out, String boundary, String part, String name, String mime, Uri uri) throws Exception {
            InputStream in = controller.activity.getContentResolver().openInputStream(uri);
            // Quotes are stripped from the file name so the quoted header value stays intact, e.g.
            // a"b.txt is sent as ab.txt.
            MultipartWriter.writeFilePart(out, boundary, String.format("Content-Disposition: form-data; name=\"%s\"; filename=\"%s\"",
                    part, name.replace("\"", "")), mime, in, true);
        }

        @Override
        protected void onPostExecute(Void result) {
            // A closed activity gets no callback, so onSent never touches views that are gone.
            if (isTaskValid()) {
                controller.onSent(error);
            }
        }
    }
}
