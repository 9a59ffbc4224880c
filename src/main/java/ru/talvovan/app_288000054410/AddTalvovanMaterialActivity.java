/*
 * An Android screen with a form for composing a material and posting it to an element chosen by
 * two integer intent extras. onCreate checks those extras, builds the element, inflates the
 * layout, looks up every form view, and hands them all to an
 * AddTalvovanMaterialRepresentationController held in abma. After that the activity mostly
 * forwards work to the controller: action bar refreshes, handler messages, activity results and
 * permission results. Each forwarder checks abma for null and logs a warning when it is missing.
 * Calls that arrive before onCreate assigns the field therefore go nowhere instead of failing.
 */
package ru.talvovan.app_288000054410;

import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import app.marks.AddTalvovanMaterialRepresentationController;
import app.marks.AppSettings;

import app.ui.BundleUtils;
import app.ui.ResourceUtils;
import app.ui.ViewUtils;

import model.ElementCodec;
import app.elements.ElementFactory;

import logging.Logger;

/**
 * The activity registers itself as a click listener type, but the form's behaviour comes from the
 * controller that receives the views in onCreate.
 */
public class AddTalvovanMaterialActivity extends BaseActivity implements View.OnClickListener{


    /**
     * Null until onCreate builds it, after the layout exists. Every method below that forwards to
     * it checks for null first.
     */
    private AddTalvovanMaterialRepresentationController abma;

    /**
     * In custom action bar mode this replaces the container's children with a freshly inflated
     * toolbar, styles it and binds it to the controller. In either mode it then asks the
     * controller to invalidate and relays out the container.
     */
    @Override
    public void refreshActionBar() {
        super.refreshActionBar();

        // The replacement runs only when the custom bar is in use. The prepared flag set at the
        // end of this block is set even when one of the three bar views is null and nothing was
        // inflated.
        if (!usesDefaultActionBar()) {
            //обычный актионбар - альтернатива

            if (defaultActionBarView != null && customActionBarContainer != null && actionBarView != null) {
                // Hiding the default bar view leaves the inflated toolbar as the only visible bar
                // content.
                defaultActionBarView.setVisibility(View.GONE);

                //удалим нафиг тайтлы всякие... лишнее нам здесь
                customActionBarContainer.removeAllViews();

                // The toolbar is inflated with a null parent, so its root XML layout params are
                // not applied. It takes the container's default params when it is added further
                // down.
                View alternative_toolbar = BaseActivity.getInflater(this).inflate(R.layout.msg_form_action_bar_layout, null);

                //элементы alternative_toolbar
                LinearLayout AppBarUserClickableLayout = (LinearLayout) alternative_toolbar.findViewById(R.id.AppBarUserClickableLayout);
                // findViewById returns null when an id is absent from the inflated layout, which
                // is why the left and right layouts are null-checked before use.
                LinearLayout AppBarUserLeftLayout = (LinearLayout) alternative_toolbar.findViewById(R.id.AppBarUserLeftLayout);
                LinearLayout AppBarUserRightLayout = (LinearLayout) alternative_toolbar.findViewById(R.id.AppBarUserRightLayout);

                // The back button is hidden, so the bar shows no back navigation.
                ImageButton back_btn = (ImageButton) alternative_toolbar.findViewById(R.id.AppBarBackBtn);
                back_btn.setVisibility(View.GONE);
                //отобразим теперь "меню с тремя точками" тут
                Drawable ic_vmg_menu_dots_icon = ResourceUtils.getDrawable("@drawable;vmg_menu_dots_icon");
                back_btn.setImageDrawable(ic_vmg_menu_dots_icon);

                ImageView AppBarUserPhoto = (ImageView) alternative_toolbar.findViewById(R.id.AppBarUserPhoto);

                ImageView AppBarUserStatus = (ImageView) alternative_toolbar.findViewById(R.id.AppBarUserStatus);
                ImageView AppBarUserAlarmAnimation = (ImageView) alternative_toolbar.findViewById(R.id.AppBarUserAlarmAnimation);
                ImageView AppBarUserTypingAnimation = (ImageView) alternative_toolbar.findViewById(R.id.AppBarUserTypingAnimation);

                TextView AppBarUserName = (TextView) alternative_toolbar.findViewById(R.id.AppBarUserName);
                // The font is applied first. The bold call below reuses getTypeface(), so it keeps
                // that font and only adds the bold style. Reversing the order could replace the
                // bold face with the plain font.
                ViewUtils.applyFont(AppBarUserName, this);
                ViewUtils.applyTextColor(AppBarUserName, AppSettings.getActionBarTitleColor());
                AppBarUserName.setTypeface(AppBarUserName.getTypeface(), Typeface.BOLD);
                // Clearing the listener makes taps on the title do nothing on this screen.
                AppBarUserName.setOnClickListener(null);

                TextView AppBarUserExStatus = (TextView) alternative_toolbar.findViewById(R.id.AppBarUserExStatus);
                ViewUtils.applyFont(AppBarUserExStatus, this);
                ViewUtils.applyTextColor(AppBarUserExStatus, AppSettings.getActionBarSubtitleColor());

                // Both margins are 5 dp, converted to pixels by ViewUtils for the current display.
                // The same left value is reused for the container padding below.
                int mowc_chat_toolbar_left_margin = ViewUtils.dpToPx(5, this);
                int mowc_chat_toolbar_right_margin = ViewUtils.dpToPx(5, this);
                // Horizontal padding goes on the bar itself. The container further down gets only
                // left padding, so the right edge is padded once, not twice.
                actionBarView.setPadding(mowc_chat_toolbar_left_margin, 0, mowc_chat_toolbar_right_margin, 0);

                // The side layouts are hidden and lose their listeners, so only the central title
                // area is shown.
                if (AppBarUserLeftLayout != null) {
                    AppBarUserLeftLayout.setOnClickListener(null);
                    AppBarUserLeftLayout.setVisibility(View.GONE);
                }

                if (AppBarUserRightLayout != null) {
                    AppBarUserRightLayout.setOnClickListener(null);
                    AppBarUserRightLayout.setVisibility(View.GONE);
                }

                // The toolbar is added only after all styling is done, so it is not shown half
                // configured.
                customActionBarContainer.addView(alternative_toolbar);

                customActionBarContainer.setVisibility(View.VISIBLE);
                customActionBarContainer.setGravity(Gravity.CENTER_VERTICAL);

                customActionBarContainer.setPadding(mowc_chat_toolbar_left_margin, 0, 0, 0);

                // The controller gets the bar views, with null as the first argument, then is
                // marked active, then is asked to redraw. With no controller yet, the views stay
                // as styled here and a warning is logged.
                if (abma != null) {
                    abma.bindActionBar(null, AppBarUserPhoto, AppBarUserStatus, AppBarUserAlarmAnimation, AppBarUserTypingAnimation, AppBarUserClickableLayout, AppBarUserLeftLayout, AppBarUserRightLayout, AppBarUserName, AppBarUserExStatus);
                    abma.setActionBarActive(true);
                    abma.invalidateActionBar();
                } else {
                    Logger.warn("addTalvovanMaterialRepresentationController", "abma.invalidateActionBarForActivity - init");
                }

            }

            // This marks the custom bar as prepared for the base class, whether or not the inner
            // block ran.
            setActionBarPrepared(true);
        }

        // This runs in both modes, so the controller refreshes even with the default bar. On the
        // custom path it is the second invalidate in a row.
        if (abma != null) {
            abma.invalidateActionBar();
        } else {
            Logger.warn("addTalvovanMaterialRepresentationController", "abma.invalidateActionBarForActivity - invalidate");
        }

        // The container's children may have just been swapped, so it is remeasured and redrawn.
        if (customActionBarContainer != null) {
            customActionBarContainer.requestLayout();
            customActionBarContainer.invalidate();
        }
    }

    /**
     * The base class gets the first chance at each message. The controller sees only messages the
     * base did not consume, and false is returned when there is no controller.
     */
    @Override
    public boolean handleMessage(Message msg) {
        if (super.handleMessage(msg)) {
            return true;
        }

        if (abma != null) {
            return abma.handleMessage(msg);
        } else {
            Logger.warn("addTalvovanMaterialRepresentationController", "AddTalvovanMaterialActivity.handleMessage");
            return false;
        }
    }

    @Override
    public void onClick (View view) {
    }

    /**
     * super runs first, then the same request code, result code and intent go to the controller
     * unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (abma != null) {
            abma.onActivityResult(requestCode, resultCode, data);
        } else {
            Logger.warn("addTalvovanMaterialRepresentationController", "onActivityResult");
        }
    }

    /**
     * super is not called here, so the results reach only the controller. The request code is the
     * one the controller passed to requestStoragePermission in the callback built in onCreate.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (abma != null) {
            abma.onRequestPermissionsResult(requestCode, permissions, grantResults);
        } else {
            Logger.warn("addTalvovanMaterialRepresentationController", "onRequestPermissionsResult");
        }
    }

    @Override
    public String getDebugInfo() {
        // The tag carries the controller state when it exists, for example
        // "AddTalvovanMaterialActivity>no_info" before onCreate has created abma.
        return String.format("AddTalvovanMaterialActivity>%s", (abma != null) ? abma.getStateDescription() : "no_info");
    }

    /**
     * The order matters: validate the extras, set the layout, find the views, create the
     * controller, then bind. bindViews needs every reference to be looked up first.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //сразу парсим и/или проверяем все входящие параметры
        Intent intent = getIntent();
        ElementCodec element = null;
        if (intent != null) {
            // A missing extra yields -1, and both ids must be strictly positive. For example,
            // category 3 with element 0 leaves element null.
            int category_id = BundleUtils.getInt(intent, "ELEMENT_TO_POST_CAT_ID", -1);
            int elements_id = BundleUtils.getInt(intent, "ELEMENT_TO_POST_EL_ID", -1);
            if (category_id > 0 && elements_id > 0) {
                // The element id is passed first and the category id second, the reverse of the
                // order they are read in.
                element = ElementFactory.create(elements_id, category_id);
            }
        }
        // With no usable element, a long toast is shown and the activity is asked to finish.
        if (element == null) {
            //no element - exit
            Toast.makeText(this, "\u041d\u0435\u043e\u0431\u0445\u043e\u0434\u0438\u043c\u043e \u0437\u0430\u0434\u0430\u0442\u044c \u043a\u0430\u043d\u0430\u043b", Toast.LENGTH_LONG).show();
            finish();
        }

        // The content view must be set before the findViewById calls below, or each of them
        // returns null.
        setContentView(R.layout.activity_add_talvovan_material);

        // get references to all UI stuff in activity
        final ScrollView activityAddTalvovanMaterialScrollView = (ScrollView) findViewById(R.id.activityAddTalvovanMaterialScrollView);
        LinearLayout activityAddTalvovanMaterialTotalLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialTotalLayout);

        // The type block is a caption and a radio group with three options. Each text view gets
        // the app font right after lookup, while layouts and images are passed on as found.
        LinearLayout activityAddTalvovanMaterialTypeLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialTypeLayout);
        LinearLayout activityAddTalvovanMaterialTypeCaptionLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialTypeCaptionLayout);
        TextView activityAddTalvovanMaterialTypeCaptionTextView = (TextView) findViewById(R.id.activityAddTalvovanMaterialTypeCaptionTextView);
        ViewUtils.applyFont(activityAddTalvovanMaterialTypeCaptionTextView);
        RadioGroup activityAddTalvovanMaterialTypeRadioGroup = (RadioGroup) findViewById(R.id.activityAddTalvovanMaterialTypeRadioGroup);
        RadioButton activityAddTalvovanMaterialTypeNews = (RadioButton) findViewById(R.id.activityAddTalvovanMaterialTypeNews);
        ViewUtils.applyFont(activityAddTalvovanMaterialTypeNews);
        RadioButton activityAddTalvovanMaterialTypePressRelease = (RadioButton) findViewById(R.id.activityAddTalvovanMaterialTypePressRelease);
        ViewUtils.applyFont(activityAddTalvovanMaterialTypePressRelease);
        RadioButton activityAddTalvovanMaterialTypeArticle = (RadioButton) findViewById(R.id.activityAddTalvovanMaterialTypeArticle);
        ViewUtils.applyFont(activityAddTalvovanMaterialTypeArticle);

        // The title block is a caption and a single-line editor. The controller reads and fills
        // the editor, not the activity.
        LinearLayout activityAddTalvovanMaterialTitleLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialTitleLayout);
        LinearLayout activityAddTalvovanMaterialTitleCaptionLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialTitleCaptionLayout);
        TextView activityAddTalvovanMaterialTitleCaptionTextView = (TextView) findViewById(R.id.activityAddTalvovanMaterialTitleCaptionTextView);
        ViewUtils.applyFont(activityAddTalvovanMaterialTitleCaptionTextView);
        LinearLayout activityAddTalvovanMaterialTitleEditTextLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialTitleEditTextLayout);
        EditText activityAddTalvovanMaterialTitleEditText = (EditText) findViewById(R.id.activityAddTalvovanMaterialTitleEditText);
        ViewUtils.applyFont(activityAddTalvovanMaterialTitleEditText);

        // The custom options block holds two checkboxes, with a hint text under the first one.
        LinearLayout activityAddTalvovanMaterialCustomOptionsTotalLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialCustomOptionsTotalLayout);
        LinearLayout activityAddTalvovanMaterialCustomOptionsCaptionLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialCustomOptionsCaptionLayout);
        LinearLayout activityAddTalvovanMaterialCustomOptionsLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialCustomOptionsLayout);

        LinearLayout activityAddTalvovanMaterialCustomOptionTopCheckBoxLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialCustomOptionTopCheckBoxLayout);
        CheckBox activityAddTalvovanMaterialCustomOptionTopCheckBox = (CheckBox) findViewById(R.id.activityAddTalvovanMaterialCustomOptionTopCheckBox);
        ViewUtils.applyFont(activityAddTalvovanMaterialCustomOptionTopCheckBox);
        TextView activityAddTalvovanMaterialCustomOptionTopHintText = (TextView) findViewById(R.id.activityAddTalvovanMaterialCustomOptionTopHintText);
        ViewUtils.applyFont(activityAddTalvovanMaterialCustomOptionTopHintText);

        LinearLayout activityAddTalvovanMaterialCustomOptionVisibilityCheckBoxLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialCustomOptionVisibilityCheckBoxLayout);
        CheckBox activityAddTalvovanMaterialCustomOptionVisibilityCheckBox = (CheckBox) findViewById(R.id.activityAddTalvovanMaterialCustomOptionVisibilityCheckBox);
        ViewUtils.applyFont(activityAddTalvovanMaterialCustomOptionVisibilityCheckBox);

        // The author block is a spinner with a surrounding pair of layouts and an image next to
        // it. None of these get a font call here.
        LinearLayout activityAddTalvovanMaterialAuthorLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialAuthorLayout);
        LinearLayout activityAddTalvovanMaterialAuthorCaptionLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialAuthorCaptionLayout);
        TextView activityAddTalvovanMaterialAuthorCaptionTextView = (TextView) findViewById(R.id.activityAddTalvovanMaterialAuthorCaptionTextView);
        ViewUtils.applyFont(activityAddTalvovanMaterialAuthorCaptionTextView);
        LinearLayout activityAddTalvovanMaterialAuthorSpinnerOuterLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialAuthorSpinnerOuterLayout);
        LinearLayout activityAddTalvovanMaterialAuthorSpinnerInnerLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialAuthorSpinnerInnerLayout);
        Spinner activityAddTalvovanMaterialAuthorSpinner = (Spinner) findViewById(R.id.activityAddTalvovanMaterialAuthorSpinner);
        ImageView activityAddTalvovanMaterialAuthorSpinnerImg = (ImageView) findViewById(R.id.activityAddTalvovanMaterialAuthorSpinnerImg);

        // The main photo block has an add button and a preview area, made of an image and a delete
        // icon, handed over together.
        LinearLayout activityAddTalvovanMaterialMainPhotoLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialMainPhotoLayout);
        LinearLayout activityAddTalvovanMaterialMainPhotoCaptionLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialMainPhotoCaptionLayout);
        TextView activityAddTalvovanMaterialMainPhotoCaptionTextView = (TextView) findViewById(R.id.activityAddTalvovanMaterialMainPhotoCaptionTextView);
        ViewUtils.applyFont(activityAddTalvovanMaterialMainPhotoCaptionTextView);
        LinearLayout activityAddTalvovanMaterialMainPhotoBtnLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialMainPhotoBtnLayout);
        LinearLayout activityAddTalvovanMaterialAddMainPhotoBtnLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialAddMainPhotoBtnLayout);
        TextView activityAddTalvovanMaterialAddMainPhotoBtnLayoutText = (TextView) findViewById(R.id.activityAddTalvovanMaterialAddMainPhotoBtnLayoutText);
        ViewUtils.applyFont(activityAddTalvovanMaterialAddMainPhotoBtnLayoutText);
        LinearLayout activityAddTalvovanMaterialMainPhotoPreviewLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialMainPhotoPreviewLayout);
        LinearLayout activityAddTalvovanMaterialMainPhotoPreviewCaptionLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialMainPhotoPreviewCaptionLayout);
        LinearLayout activityAddTalvovanMaterialMainPhotoPreviewImageLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialMainPhotoPreviewImageLayout);
        ImageView activityAddTalvovanMaterialMainPhotoPreviewImageView = (ImageView) findViewById(R.id.activityAddTalvovanMaterialMainPhotoPreviewImageView);
        ImageView activityAddTalvovanMaterialMainPhotoPreviewDeleteImage = (ImageView) findViewById(R.id.activityAddTalvovanMaterialMainPhotoPreviewDeleteImage);

        // The message block is a caption and a body editor.
        LinearLayout activityAddTalvovanMaterialMessageLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialMessageLayout);
        LinearLayout activityAddTalvovanMaterialMessageCaptionLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialMessageCaptionLayout);
        TextView activityAddTalvovanMaterialMessageCaptionTextView = (TextView) findViewById(R.id.activityAddTalvovanMaterialMessageCaptionTextView);
        ViewUtils.applyFont(activityAddTalvovanMaterialMessageCaptionTextView);
        LinearLayout activityAddTalvovanMaterialMessageEditTextLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialMessageEditTextLayout);
        EditText activityAddTalvovanMaterialMessageEditText = (EditText) findViewById(R.id.activityAddTalvovanMaterialMessageEditText);
        ViewUtils.applyFont(activityAddTalvovanMaterialMessageEditText);

        // The tag clearing and comment closing blocks are each a caption and one checkbox. The
        // source link and source name blocks between them are caption and editor pairs.
        LinearLayout activityAddTalvovanMaterialClearTagsLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialClearTagsLayout);
        LinearLayout activityAddTalvovanMaterialClearTagsCaptionLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialClearTagsCaptionLayout);
        LinearLayout activityAddTalvovanMaterialClearTagsCheckBoxLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialClearTagsCheckBoxLayout);
        CheckBox activityAddTalvovanMaterialClearTagsCheckBox = (CheckBox) findViewById(R.id.activityAddTalvovanMaterialClearTagsCheckBox);
        ViewUtils.applyFont(activityAddTalvovanMaterialClearTagsCheckBox);

        LinearLayout activityAddTalvovanMaterialSourceLinkLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialSourceLinkLayout);
        LinearLayout activityAddTalvovanMaterialSourceLinkCaptionLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialSourceLinkCaptionLayout);
        TextView activityAddTalvovanMaterialSourceLinkCaptionTextView = (TextView) findViewById(R.id.activityAddTalvovanMaterialSourceLinkCaptionTextView);
        ViewUtils.applyFont(activityAddTalvovanMaterialSourceLinkCaptionTextView);
        LinearLayout activityAddTalvovanMaterialSourceLinkEditTextLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialSourceLinkEditTextLayout);
        EditText activityAddTalvovanMaterialSourceLinkEditText = (EditText) findViewById(R.id.activityAddTalvovanMaterialSourceLinkEditText);
        ViewUtils.applyFont(activityAddTalvovanMaterialSourceLinkEditText);

        LinearLayout activityAddTalvovanMaterialSourceNameLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialSourceNameLayout);
        LinearLayout activityAddTalvovanMaterialSourceNameCaptionLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialSourceNameCaptionLayout);
        TextView activityAddTalvovanMaterialSourceNameCaptionTextView = (TextView) findViewById(R.id.activityAddTalvovanMaterialSourceNameCaptionTextView);
        ViewUtils.applyFont(activityAddTalvovanMaterialSourceNameCaptionTextView);
        LinearLayout activityAddTalvovanMaterialSourceNameEditTextLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialSourceNameEditTextLayout);
        EditText activityAddTalvovanMaterialSourceNameEditText = (EditText) findViewById(R.id.activityAddTalvovanMaterialSourceNameEditText);
        ViewUtils.applyFont(activityAddTalvovanMaterialSourceNameEditText);

        LinearLayout activityAddTalvovanMaterialCloseCommentsLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialCloseCommentsLayout);
        LinearLayout activityAddTalvovanMaterialCloseCommentsCaptionLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialCloseCommentsCaptionLayout);
        LinearLayout activityAddTalvovanMaterialCloseCommentsCheckBoxLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialCloseCommentsCheckBoxLayout);
        CheckBox activityAddTalvovanMaterialCloseCommentsCheckBox = (CheckBox) findViewById(R.id.activityAddTalvovanMaterialCloseCommentsCheckBox);
        ViewUtils.applyFont(activityAddTalvovanMaterialCloseCommentsCheckBox);

        // The posting time block has separate date and time texts, a remove icon and a hint row.
        // All of them are bound as they are.
        LinearLayout activityAddTalvovanMaterialPostTimeLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialPostTimeLayout);
        LinearLayout activityAddTalvovanMaterialPostTimeCaptionLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialPostTimeCaptionLayout);
        TextView activityAddTalvovanMaterialPostTimeCaptionTextView = (TextView) findViewById(R.id.activityAddTalvovanMaterialPostTimeCaptionTextView);
        ViewUtils.applyFont(activityAddTalvovanMaterialPostTimeCaptionTextView);
        LinearLayout activityAddTalvovanMaterialPostTimeValuesLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialPostTimeValuesLayout);
        LinearLayout activityAddTalvovanMaterialPostTimeDateTimeValuesLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialPostTimeDateTimeValuesLayout);
        TextView activityAddTalvovanMaterialPostTimeValuesDateTextView = (TextView) findViewById(R.id.activityAddTalvovanMaterialPostTimeValuesDateTextView);
        ViewUtils.applyFont(activityAddTalvovanMaterialPostTimeValuesDateTextView);
        TextView activityAddTalvovanMaterialPostTimeValuesTimeTextView = (TextView) findViewById(R.id.activityAddTalvovanMaterialPostTimeValuesTimeTextView);
        ViewUtils.applyFont(activityAddTalvovanMaterialPostTimeValuesTimeTextView);
        ImageView activityAddTalvovanMaterialPostTimeValuesRemoveImageView = (ImageView) findViewById(R.id.activityAddTalvovanMaterialPostTimeValuesRemoveImageView);
        LinearLayout activityAddTalvovanMaterialPostTimeHintLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialPostTimeHintLayout);
        LinearLayout activityAddTalvovanMaterialPostTimeHintCaptionLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialPostTimeHintCaptionLayout);
        LinearLayout activityAddTalvovanMaterialPostTimeHintValueLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialPostTimeHintValueLayout);
        TextView activityAddTalvovanMaterialPostTimeValuesTimeHintText = (TextView) findViewById(R.id.activityAddTalvovanMaterialPostTimeValuesTimeHintText);
        ViewUtils.applyFont(activityAddTalvovanMaterialPostTimeValuesTimeHintText);

        // The attachments block has an add button and a names layout that the controller can fill.
        LinearLayout activityAddTalvovanMaterialAttachmentsLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialAttachmentsLayout);
        LinearLayout activityAddTalvovanMaterialAttachmentsCaptionLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialAttachmentsCaptionLayout);
        TextView activityAddTalvovanMaterialAttachmentsCaptionTextView = (TextView) findViewById(R.id.activityAddTalvovanMaterialAttachmentsCaptionTextView);
        ViewUtils.applyFont(activityAddTalvovanMaterialAttachmentsCaptionTextView);
        LinearLayout activityAddTalvovanMaterialAttachmentsBtnLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialAttachmentsBtnLayout);
        LinearLayout activityAddTalvovanMaterialAddAttachmentsBtnLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialAddAttachmentsBtnLayout);
        TextView activityAddTalvovanMaterialAddAttachmentsBtnLayoutText = (TextView) findViewById(R.id.activityAddTalvovanMaterialAddAttachmentsBtnLayoutText);
        ViewUtils.applyFont(activityAddTalvovanMaterialAddAttachmentsBtnLayoutText);
        LinearLayout activityAddTalvovanMaterialAttachmentsNamesLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialAttachmentsNamesLayout);

        // The create button is a layout with a text child. Its click handling is left to the
        // controller.
        LinearLayout activityAddTalvovanMaterialCreateBtnLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialCreateBtnLayout);
        LinearLayout activityAddTalvovanMaterialAddBtnLayout = (LinearLayout) findViewById(R.id.activityAddTalvovanMaterialAddBtnLayout);
        TextView activityAddTalvovanMaterialAddBtnLayoutText = (TextView) findViewById(R.id.activityAddTalvovanMaterialAddBtnLayoutText);
        ViewUtils.applyFont(activityAddTalvovanMaterialAddBtnLayoutText);

        // The controller is built only now, after every view exists. It receives this activity,
        // the element and a callback for storage permission requests.
        abma = new AddTalvovanMaterialRepresentationController(this, element, new AddTalvovanMaterialRepresentationController.PermissionCallback() {
            @Override
            public void requestStoragePermission(int requestCode) {
                // A READ_EXTERNAL_STORAGE request is made for the controller, using its request
                // code. The answer comes back through onRequestPermissionsResult.
                ActivityCompat.requestPermissions(AddTalvovanMaterialActivity.this, new String[]{
                        android.Manifest.permission.READ_EXTERNAL_STORAGE
                }, requestCode);
            }
        });


        // The views are passed by position, so this argument order must match the controller's
        // bindViews parameters exactly. Adding or removing a view means changing both places in
        // step.
        abma.bindViews(activityAddTalvovanMaterialScrollView, activityAddTalvovanMaterialTotalLayout, activityAddTalvovanMaterialTypeLayout, activityAddTalvovanMaterialTypeCaptionLayout, activityAddTalvovanMaterialTypeCaptionTextView, activityAddTalvovanMaterialTypeRadioGroup, activityAddTalvovanMaterialTypeNews, activityAddTalvovanMaterialTypePressRelease, activityAddTalvovanMaterialTypeArticle, activityAddTalvovanMaterialTitleLayout, activityAddTalvovanMaterialTitleCaptionLayout, activityAddTalvovanMaterialTitleCaptionTextView, activityAddTalvovanMaterialTitleEditTextLayout, activityAddTalvovanMaterialTitleEditText, activityAddTalvovanMaterialCustomOptionsTotalLayout, activityAddTalvovanMaterialCustomOptionsCaptionLayout, activityAddTalvovanMaterialCustomOptionsLayout, activityAddTalvovanMaterialCustomOptionTopCheckBoxLayout, activityAddTalvovanMaterialCustomOptionTopCheckBox, activityAddTalvovanMaterialCustomOptionTopHintText, activityAddTalvovanMaterialCustomOptionVisibilityCheckBoxLayout, activityAddTalvovanMaterialCustomOptionVisibilityCheckBox, activityAddTalvovanMaterialAuthorLayout, activityAddTalvovanMaterialAuthorCaptionLayout, activityAddTalvovanMaterialAuthorCaptionTextView, activityAddTalvovanMaterialAuthorSpinnerOuterLayout, activityAddTalvovanMaterialAuthorSpinnerInnerLayout, activityAddTalvovanMaterialAuthorSpinner, activityAddTalvovanMaterialAuthorSpinnerImg, activityAddTalvovanMaterialMainPhotoLayout, activityAddTalvovanMaterialMainPhotoCaptionLayout, activityAddTalvovanMaterialMainPhotoCaptionTextView, activityAddTalvovanMaterialMainPhotoBtnLayout, activityAddTalvovanMaterialAddMainPhotoBtnLayout, activityAddTalvovanMaterialAddMainPhotoBtnLayoutText, activityAddTalvovanMaterialMainPhotoPreviewLayout, activityAddTalvovanMaterialMainPhotoPreviewCaptionLayout, activityAddTalvovanMaterialMainPhotoPreviewImageLayout, activityAddTalvovanMaterialMainPhotoPreviewImageView, activityAddTalvovanMaterialMainPhotoPreviewDeleteImage, activityAddTalvovanMaterialMessageLayout, activityAddTalvovanMaterialMessageCaptionLayout, activityAddTalvovanMaterialMessageCaptionTextView, activityAddTalvovanMaterialMessageEditTextLayout, activityAddTalvovanMaterialMessageEditText, activityAddTalvovanMaterialClearTagsLayout, activityAddTalvovanMaterialClearTagsCaptionLayout, activityAddTalvovanMaterialClearTagsCheckBoxLayout, activityAddTalvovanMaterialClearTagsCheckBox, activityAddTalvovanMaterialSourceLinkLayout, activityAddTalvovanMaterialSourceLinkCaptionLayout, activityAddTalvovanMaterialSourceLinkCaptionTextView, activityAddTalvovanMaterialSourceLinkEditTextLayout, activityAddTalvovanMaterialSourceLinkEditText, activityAddTalvovanMaterialSourceNameLayout, activityAddTalvovanMaterialSourceNameCaptionLayout, activityAddTalvovanMaterialSourceNameCaptionTextView, activityAddTalvovanMaterialSourceNameEditTextLayout, activityAddTalvovanMaterialSourceNameEditText, activityAddTalvovanMaterialCloseCommentsLayout, activityAddTalvovanMaterialCloseCommentsCaptionLayout, activityAddTalvovanMaterialCloseCommentsCheckBoxLayout, activityAddTalvovanMaterialCloseCommentsCheckBox, activityAddTalvovanMaterialPostTimeLayout, activityAddTalvovanMaterialPostTimeCaptionLayout, activityAddTalvovanMaterialPostTimeCaptionTextView, activityAddTalvovanMaterialPostTimeValuesLayout, activityAddTalvovanMaterialPostTimeDateTimeValuesLayout, activityAddTalvovanMaterialPostTimeValuesDateTextView, activityAddTalvovanMaterialPostTimeValuesTimeTextView, activityAddTalvovanMaterialPostTimeValuesRemoveImageView, activityAddTalvovanMaterialPostTimeHintLayout, activityAddTalvovanMaterialPostTimeHintCaptionLayout, activityAddTalvovanMaterialPostTimeHintValueLayout, activityAddTalvovanMaterialPostTimeValuesTimeHintText, activityAddTalvovanMaterialAttachmentsLayout, activityAddTalvovanMaterialAttachmentsCaptionLayout, activityAddTalvovanMaterialAttachmentsCaptionTextView, activityAddTalvovanMaterialAttachmentsBtnLayout, activityAddTalvovanMaterialAddAttachmentsBtnLayout, activityAddTalvovanMaterialAddAttachmentsBtnLayoutText, activityAddTalvovanMaterialAttachmentsNamesLayout, activityAddTalvovanMaterialCreateBtnLayout, activityAddTalvovanMaterialAddBtnLayout, activityAddTalvovanMaterialAddBtnLayoutText);
    }

    /**
     * Resume does only the base work and does not notify the controller.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Start likewise does only the base work. No controller state is touched here.
     */
    @Override
    public void onStart() {
        super.onStart();
    }

}
