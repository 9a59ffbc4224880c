/*
 * Shows a font-size adjustment screen for one of three page kinds (contacts, messages or marks),
 * chosen by an integer in the launching intent. onCreate inflates the matching layout and looks up
 * only that layout's captions, preview views, decrement and increment buttons, value fields and
 * save button. It hands all of them to an AppSettings controller in one bindViews call, with nulls
 * in the slots of the other kinds. From then on the activity forwards onStart, back presses and
 * action bar title refreshes to the controller. The controller closes the screen by calling back
 * through its FinishListener.
 */
package ru.talvovan.app_288000054410;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.marks.AppSettings;

import logging.Logger;

import app.ui.BundleUtils;
import app.ui.ViewUtils;

/**
 * onCreate registers no click listener on this activity; the buttons are handed to the controller
 * instead.
 */
public class FontAdjustmentActivity
        extends BaseActivity
        implements View.OnClickListener
{
    /**
     * Created once in onCreate and null before that, which is why every overridden hook checks it
     * and logs a warning instead of throwing.
     */
    private AppSettings controller;
    /**
     * Root of the inflated layout; every findViewById lookup in onCreate goes through it, so it
     * must be inflated before the switch runs.
     */
    private View rootView = null;

    //	---------------------------------------------
    //	Вспомогательные функции
    //	---------------------------------------------
    private int layoutForType( int type )
    {
        // Maps page type to layout: 1 gives messages and 2 gives marks. Every other value,
        // including 0 and out-of-range numbers such as 5 or -1, falls through to the contacts
        // layout.
        if (type == 1)
            return R.layout.font_adjustment_messages;
        else if (type == 2)
            return R.layout.font_adjustment_marks;
        return R.layout.font_adjustment_contacts;
    }

    //	---------------------------------------------
    //	Переопределения методов из базового класса
    //	---------------------------------------------
    @Override
    public String getTag() {
        // Fixed identifier returned to the base class.
        return "FontAdjustmentActivity";
    }

    @Override
    public void invalidateActionBarForActivity() {
        // The base class refresh runs first, and the title set below is applied on top of it.
        super.invalidateActionBarForActivity();

        // Starts empty so that a title is still set, as an empty string, when the controller is
        // missing.
        String pageTitle = "";
        if (controller != null)
            pageTitle = controller.getTitle();
        else
            Logger.warn("fontAdjustmentRepresentationController", "invalidateActionBarForActivity");
        setActionBarTitle(pageTitle);

        updateActionBar();
    }


    @Override
    public void onBackPressed() {
        if (controller != null) {
            // A true result means the controller consumed the press, so the activity neither
            // finishes nor passes it on to the base class.
            if (controller.handleBackPressed())
                return;
        } else {
            Logger.warn("fontAdjustmentRepresentationController", "onBackPressed");
        }

        // Reached when the controller is missing or returns false, giving the default back
        // behaviour.
        super.onBackPressed();
    }

    @Override
    public void onStart() {
        super.onStart();
        // onStart follows onCreate in the Android lifecycle, so the controller is normally set
        // here; the warning branch covers the case where it is not.
        if (controller != null)
            controller.start();
        else
            Logger.warn("fontAdjustmentRepresentationController", "onStart");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Android requires the base onCreate to run before the activity inflates and sets its
        // content.
        super.onCreate(savedInstanceState);

        //	Идентификатор страницы по которой определяется вид экрана и инициализация связанных с ним элементов
        //	(0 - контакты, 1 - сообщения, 2 - оценки)
        int iType = 0;

        //	Значение может передаваться параметром вызова активности
        Intent intent = getIntent();
        // The intent may be null, and the extra may be absent; in both cases the default 0 selects
        // the contacts page.
        if (intent != null)
            iType = BundleUtils.getInt(intent, "font_adjustment_type", 0);


        // Inflated with no parent, with the layout chosen by layoutForType; for example, type 2
        // gives font_adjustment_marks.
        rootView = getInflater(this).inflate(layoutForType(iType), null);

        //	Без этого вызова ничего не отобразится
        setContentView(rootView);

        //	------------[ Инициализация контроллера и переданных ему View ]-----------
        controller = new AppSettings(this, iType, new AppSettings.FinishListener() {
            @Override
            public void onFinish() {
                // The controller decides when the screen is done and closes it through this
                // callback.
                FontAdjustmentActivity.this.finish();
            }
        });

        //  контакты
        LinearLayout contactsMainLayout = null;
        // Every view starts as null. Only the switch branch for the chosen type fills its own
        // group, and all the rest reach bindViews as null.
        TextView contactUserName = null;
        TextView contactOrgName = null;
        TextView contactGroupName = null;
        ImageView contactPic = null;
        Button contactUserSizeDecButton = null;
        Button contactUserSizeIncButton = null;
        Button contactOrgSizeDecButton = null;
        Button contactOrgSizeIncButton = null;
        Button contactGroupSizeDecButton = null;
        Button contactGroupSizeIncButton = null;

        //  сообщения
        LinearLayout messagesMainLayout = null;
        LinearLayout messagesLayout = null;
        TextView messagesText = null;
        TextView messagesDate = null;
        Button messagesTextSizeDecButton = null;
        Button messagesTextSizeIncButton = null;
        Button messagesDateSizeDecButton = null;
        Button messagesDateSizeIncButton = null;
        Button messagesLineSpacingDecButton = null;
        Button messagesLineSpacingIncButton = null;

        //  оценки
        LinearLayout marksMainLayout = null;
        TextView marksText = null;

        //  кнопка сохранения настроек (единая для всех)
        Button saveButton = null;

        //  значения
        EditText contactUserSizeValue = null;
        EditText contactOrgSizeValue = null;
        EditText contactGroupSizeValue = null;
        EditText messagesTextSizeValue = null;
        EditText messagesDateSizeValue = null;
        EditText messagesLineSpacingValue = null;
        EditText marksTextSizeValue = null;
        EditText marksLineSpacingValue = null;


        // A value other than 0, 1 or 2 reaches default, so the contacts layout is inflated but
        // every view argument passed to bindViews stays null.
        switch (iType) {
            case 0:
                //  Заголовки
                View captionText = rootView.findViewById(R.id.fontAdjustContactGroupSizeCaption);
                // captionText is declared in this case but stays in scope for the later cases of
                // the same switch; each case assigns it before use.
                ViewUtils.applyFont(captionText);
                captionText = rootView.findViewById(R.id.fontAdjustContactUserSizeCaption);
                ViewUtils.applyFont(captionText);
                captionText = rootView.findViewById(R.id.fontAdjustContactOrgSizeCaption);
                ViewUtils.applyFont(captionText);

                contactsMainLayout = (LinearLayout) rootView.findViewById(R.id.fontAdjustContactsMainLayout);

                contactUserName = (TextView) rootView.findViewById(R.id.fontAdjustContactUserName);
                contactOrgName = (TextView) rootView.findViewById(R.id.fontAdjustContactOrgName);
                contactGroupName = (TextView) rootView.findViewById(R.id.fontAdjustContactGroupName);
                // The contact preview image is read from the group image id.
                contactPic = (ImageView) rootView.findViewById(R.id.fontAdjustContactGroupImg);

                contactUserSizeDecButton = (Button) rootView.findViewById(R.id.fontAdjustContactUserSizeDecBtn);
                contactUserSizeIncButton = (Button) rootView.findViewById(R.id.fontAdjustContactUserSizeIncBtn);
                contactUserSizeValue = (EditText) rootView.findViewById(R.id.fontAdjustContactUserSizeValue);

                contactOrgSizeDecButton = (Button) rootView.findViewById(R.id.fontAdjustContactOrgSizeDecBtn);
                contactOrgSizeIncButton = (Button) rootView.findViewById(R.id.fontAdjustContactOrgSizeIncBtn);
                contactOrgSizeValue = (EditText) rootView.findViewById(R.id.fontAdjustContactOrgSizeValue);

                contactGroupSizeDecButton = (Button) rootView.findViewById(R.id.fontAdjustContactGroupSizeDecBtn);
                contactGroupSizeIncButton = (Button) rootView.findViewById(R.id.fontAdjustContactGroupSizeIncBtn);
                contactGroupSizeValue = (EditText) rootView.findViewById(R.id.fontAdjustContactGroupSizeValue);

                // Each layout has its own save button id, but all three go into the single shared
                // saveButton slot.
                saveButton = (Button) rootView.findViewById(R.id.fontAdjustContactSave);
                break;

            case 1:
                //  Заголовки
                captionText = rootView.findViewById(R.id.fontAdjustMessagesTextSizeCaption);
                ViewUtils.applyFont(captionText);
                captionText = rootView.findViewById(R.id.fontAdjustMessagesDateSizeCaption);
                ViewUtils.applyFont(captionText);
                captionText = rootView.findViewById(R.id.fontAdjustMessagesLineSpacingCaption);
                ViewUtils.applyFont(captionText);

                messagesMainLayout = (LinearLayout) rootView.findViewById(R.id.fontAdjustMessagesMainLayout);
                messagesLayout = (LinearLayout) rootView.findViewById(R.id.fontAdjustMessagesMsgLayout);

                messagesText = (TextView) rootView.findViewById(R.id.fontAdjustMessagesText);
                // Only the message text gets applyFont here; the date view keeps its layout font.
                ViewUtils.applyFont(messagesText);
                messagesDate = (TextView) rootView.findViewById(R.id.fontAdjustMessagesDate);

                messagesTextSizeDecButton = (Button) rootView.findViewById(R.id.fontAdjustMessagesTextSizeDecBtn);
                messagesTextSizeIncButton = (Button) rootView.findViewById(R.id.fontAdjustMessagesTextSizeIncBtn);
                messagesTextSizeValue = (EditText) rootView.findViewById(R.id.fontAdjustMessagesTextSizeValue);

                messagesDateSizeDecButton = (Button) rootView.findViewById(R.id.fontAdjustMessagesDateSizeDecBtn);
                messagesDateSizeIncButton = (Button) rootView.findViewById(R.id.fontAdjustMessagesDateSizeIncBtn);
                messagesDateSizeValue = (EditText) rootView.findViewById(R.id.fontAdjustMessagesDateSizeValue);

                messagesLineSpacingDecButton = (Button) rootView.findViewById(R.id.fontAdjustMessagesLineSpacingSizeDecBtn);
                messagesLineSpacingIncButton = (Button) rootView.findViewById(R.id.fontAdjustMessagesLineSpacingSizeIncBtn);
                messagesLineSpacingValue = (EditText) rootView.findViewById(R.id.fontAdjustMessagesLineSpacingSizeValue);

                // The messages page's save button, passed through the same slot as the other
                // pages.
                saveButton = (Button) rootView.findViewById(R.id.fontAdjustMessagesSave);
                break;

            case 2:
                //  Заголовки
                captionText = rootView.findViewById(R.id.marksTextSizeCaptionText);
                ViewUtils.applyFont(captionText);
                captionText = rootView.findViewById(R.id.marksLineSpacingCaptionText);
                ViewUtils.applyFont(captionText);

                marksMainLayout = (LinearLayout) rootView.findViewById(R.id.fontAdjustMarksMainLayout);
                // The marks page's inner layout is stored in messagesLayout, so bindViews receives
                // it in the slot the messages page uses.
                messagesLayout = (LinearLayout) rootView.findViewById(R.id.fontAdjustMarksMsgLayout);

                marksText = (TextView) rootView.findViewById(R.id.fontAdjustMarksText);
                // The marks text-size buttons are stored in the messages button variables and
                // reach bindViews through the messages text-size slots. The marks value field
                // keeps its own slot.
                messagesTextSizeDecButton = (Button) rootView.findViewById(R.id.fontAdjustMarksTextSizeDecBtn);
                messagesTextSizeIncButton = (Button) rootView.findViewById(R.id.fontAdjustMarksTextSizeIncBtn);
                marksTextSizeValue = (EditText) rootView.findViewById(R.id.fontAdjustMarksTextSizeValue);

                // The line-spacing buttons are routed the same way, through the messages
                // line-spacing slots, while marksLineSpacingValue has its own argument.
                messagesLineSpacingDecButton = (Button) rootView.findViewById(R.id.fontAdjustMarksLineSpacingSizeDecBtn);
                messagesLineSpacingIncButton = (Button) rootView.findViewById(R.id.fontAdjustMarksLineSpacingSizeIncBtn);
                marksLineSpacingValue = (EditText) rootView.findViewById(R.id.fontAdjustMarksLineSpacingSizeValue);

                // The marks page's save button, again passed through the shared saveButton slot.
                saveButton = (Button) rootView.findViewById(R.id.fontAdjustMarksSave);
                break;

            default:
                break;
        }

        //	Передаем все элементы контроллеру
        controller.bindViews(
                contactsMainLayout,

                contactUserName,
                contactOrgName,
                contactGroupName,
                contactPic,

                contactUserSizeDecButton,
                contactUserSizeIncButton,

                contactOrgSizeDecButton,
                contactOrgSizeIncButton,

                contactGroupSizeDecButton,
                contactGroupSizeIncButton,

                messagesMainLayout,
                messagesLayout,

                messagesText,
                messagesDate,
                messagesTextSizeDecButton,
                messagesTextSizeIncButton,
                messagesDateSizeDecButton,
                messagesDateSizeIncButton,
                messagesLineSpacingDecButton,
                messagesLineSpacingIncButton,

                marksMainLayout,
                marksText,

                saveButton,
                null,

                contactUserSizeValue,
                contactOrgSizeValue,
                contactGroupSizeValue,
                messagesTextSizeValue,
                messagesDateSizeValue,
                messagesLineSpacingValue,
                marksTextSizeValue,
                marksLineSpacingValue);
    }

    @Override
    public void onClick(View v) {

    }
}
