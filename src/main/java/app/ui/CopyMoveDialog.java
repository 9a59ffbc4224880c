/*
 * Shows a modal confirmation with three choices for a name clash during copy or move. The choices
 * are do it anyway, change the name, or cancel, and each is reported to a ChoiceListener as 0, 1
 * or -1. Only one dialog is tracked at a time, in the static currentDialog. show() closes any
 * earlier one before building a new one, and every exit path clears that field. Each button and
 * its text both report the same code. The dialog is always dismissed after the listener runs.
 */
package app.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.talvovan.app_288000054410.BaseActivity;
import ru.talvovan.app_288000054410.R;

public class CopyMoveDialog {

    // choice: 0 - do anyway, 1 - change name, -1 - cancel
    public interface ChoiceListener {
        /**
         * Called at most once per dialog, and before the dialog is dismissed. Touching outside the
         * dialog, or any other dismissal that skips the buttons, closes it without calling this.
         * If the listener passed to show() is null, a tap still closes the dialog but reports
         * nothing.
         */
        void onChoice(int choice);
    }

    /**
     * Shared by every show() call and all the click handlers. The onDismiss check compares against
     * it to tell the live dialog from one that was already replaced or closed.
     */
    private static Dialog currentDialog = null;

    public static void dismiss() {
        BaseActivity.dismissDialog(currentDialog);
        // Cleared so that a later dismiss event for this dialog fails the identity check in
        // onDismiss and is ignored.
        currentDialog = null;
    }

    public static void show(final BaseActivity activity, String title, String text, final ChoiceListener listener) {
        // Runs before the null check, so a call with a null activity still closes the previous
        // dialog.
        CopyMoveDialog.dismiss();
        if (activity == null) return;

        View contentView = BaseActivity.getInflater(activity).inflate(R.layout.copy_move_confirmation_dialog_layout, null);
        currentDialog = DialogFactory.create(activity, contentView);
        // An outside tap closes the dialog through onDismiss only, so no choice is reported for
        // it.
        currentDialog.setCanceledOnTouchOutside(true);
        currentDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        LinearLayout topLay = (LinearLayout) contentView.findViewById(R.id.copyMoveConfirmationDialogTopLay);
        // The four layouts stack nine-patch pieces: top, caption, middle and bottom. Each cast
        // requires the mipmap to be a nine-patch, or a ClassCastException is thrown.
        BackgroundHelper.setBackground(topLay, (NinePatchDrawable) ResourceUtils.getDrawable(activity, R.mipmap.login_top));

        // indentH is 15dp here and becomes the caption's bottom padding. It is reassigned to
        // 11.5dp further down for the button paddings.
        int indentH = ViewUtils.dpToPx(15, activity);

        LinearLayout captionLay = (LinearLayout) contentView.findViewById(R.id.copyMoveConfirmationDialogCaptionLay);
        BackgroundHelper.setBackground(captionLay, (NinePatchDrawable) ResourceUtils.getDrawable(activity, R.mipmap.login_top_content));
        captionLay.setPadding(0, 0, 0, indentH);

        TextView captionTv = (TextView) contentView.findViewById(R.id.copyMoveConfirmationDialogCaptionText);
        captionTv.setText(title);
        ViewUtils.applyFont(captionTv);

        TextView infoTv = (TextView) contentView.findViewById(R.id.copyMoveConfirmationInfoText);
        infoTv.setText(text);
        ViewUtils.applyFont(infoTv);

        int sideIndentH = ViewUtils.dpToPx(10, activity);
        LinearLayout middleLay = (LinearLayout) contentView.findViewById(R.id.copyMoveConfirmationMiddleLay);
        BackgroundHelper.setBackground(middleLay, (NinePatchDrawable) ResourceUtils.getDrawable(activity, R.mipmap.login_bottom_content));
        middleLay.setPadding(sideIndentH, 0, sideIndentH, 0);

        LinearLayout bottomLay = (LinearLayout) contentView.findViewById(R.id.copyMoveConfirmationDialogBottomLay);
        BackgroundHelper.setBackground(bottomLay, (NinePatchDrawable) ResourceUtils.getDrawable(activity, R.mipmap.login_bottom));

        // From here on, indentH is the top and bottom padding of all three buttons.
        indentH = ViewUtils.dpToPx(11.5f, activity);

        LinearLayout doAnywayLayout = (LinearLayout) contentView.findViewById(R.id.copyMoveConfirmationDoAnywayLayout);
        // newDrawable().mutate() gives this view its own copy of the background state. Without it,
        // setColor would change every view that shares the same drawable resource. The cast needs
        // the layout's background to be a GradientDrawable (a shape).
        Drawable coloredBg = doAnywayLayout.getBackground().getConstantState().newDrawable().mutate();
        ((GradientDrawable) coloredBg).setColor(Color.parseColor("#FC0000"));
        BackgroundHelper.setBackground(doAnywayLayout, coloredBg);
        doAnywayLayout.setPadding(0, indentH, 0, indentH);
        TextView doAnywayText = (TextView) contentView.findViewById(R.id.copyMoveConfirmationDoAnywayText);
        ViewUtils.applyFont(doAnywayText);
        // The text and its layout get identical handlers, so a tap on either reports choice 0 and
        // then dismisses.
        doAnywayText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onChoice(0);
                }
                BaseActivity.dismissDialog(currentDialog);
                currentDialog = null;
            }
        });
        doAnywayLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onChoice(0);
                }
                BaseActivity.dismissDialog(currentDialog);
                currentDialog = null;
            }
        });

        LinearLayout changeNameLayout = (LinearLayout) contentView.findViewById(R.id.copyMoveConfirmationChangeNameLayout);
        // Same copy-and-mutate step as above, so the three buttons can each have their own fill
        // color.
        coloredBg = changeNameLayout.getBackground().getConstantState().newDrawable().mutate();
        ((GradientDrawable) coloredBg).setColor(Color.parseColor("#00B955"));
        BackgroundHelper.setBackground(changeNameLayout, coloredBg);
        changeNameLayout.setPadding(0, indentH, 0, indentH);
        TextView changeNameText = (TextView) contentView.findViewById(R.id.copyMoveConfirmationChangeNameText);
        ViewUtils.applyFont(changeNameText);
        changeNameText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onChoice(1);
                }
                BaseActivity.dismissDialog(currentDialog);
                currentDialog = null;
            }
        });
        changeNameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onChoice(1);
                }
                BaseActivity.dismissDialog(currentDialog);
                currentDialog = null;
            }
        });

        // The cancel button reports -1, the same value the close button sends.
        LinearLayout cancelLayout = (LinearLayout) contentView.findViewById(R.id.copyMoveConfirmationCancelLayout);
        coloredBg = cancelLayout.getBackground().getConstantState().newDrawable().mutate();
        ((GradientDrawable) coloredBg).setColor(Color.parseColor("#A9A9A9"));
        BackgroundHelper.setBackground(cancelLayout, coloredBg);
        cancelLayout.setPadding(0, indentH, 0, indentH);
        TextView cancelText = (TextView) contentView.findViewById(R.id.copyMoveConfirmationCancelText);
        ViewUtils.applyFont(cancelText);
        cancelText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onChoice(-1);
                }
                BaseActivity.dismissDialog(currentDialog);
                currentDialog = null;
            }
        });
        cancelLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onChoice(-1);
                }
                BaseActivity.dismissDialog(currentDialog);
                currentDialog = null;
            }
        });

        ImageButton btnClose = (ImageButton) contentView.findViewById(R.id.copyMoveConfirmationDialogCaptionBtnClose);
        // The close icon behaves like cancel: it reports -1 and then dismisses.
        btnClose.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (listener != null) {
                    listener.onChoice(-1);
                }
                BaseActivity.dismissDialog(currentDialog);
                currentDialog = null;
            }
        });

        currentDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // After a button handler or dismiss() has set currentDialog to null, or a newer
                // show() has replaced it, the dismissed dialog no longer matches and nothing
                // happens. When the dialog closes by an outside tap, it still matches, so the
                // field is cleared here.
                if (dialog != currentDialog) return;
                BaseActivity.dismissDialog(currentDialog);
                currentDialog = null;
            }
        });
        // The transparent window background lets the nine-patch layouts form the visible frame,
        // without the default dialog background behind them.
        currentDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        currentDialog.show();
    }

}
