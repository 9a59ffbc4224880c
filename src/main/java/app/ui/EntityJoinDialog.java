/*
 * Shows a modal dialog asking the user to confirm joining or leaving a titled entity, and
 * optionally whether to subscribe, then reports the choice through JoinActionListener when OK is
 * pressed. The layout is inflated, given nine-patch backgrounds and sized to the screen width
 * before it is shown. The open dialog lives in the static currentDialog field.
 * showEntityJoinDialog dismisses any earlier dialog first, and the OK, Cancel and caption close
 * buttons all close through dismissDialog, which clears that field. Errors while building the
 * dialog are logged and swallowed, so the caller gets no dialog and no callback.
 */
package app.ui;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import ru.talvovan.app_288000054410.BaseActivity;
import ru.talvovan.app_288000054410.R;
import app.marks.AppSettings;
import app.util.StringUtils;

public class EntityJoinDialog {

    /**
     * Shared by every call and by the button handlers; it is replaced on each show and set to null
     * by dismissDialog.
     */
    private static Dialog currentDialog;
    /**
     * Small text size derived from the app-wide text size setting on each show; used for the
     * entity title and the checkbox label.
     */
    private static float captionTextSize;

    /**
     * Closes the current dialog, passing null when none is open, and then forgets it so the next
     * show starts fresh.
     */
    public static void dismissDialog() {
        BaseActivity.dismissDialog(currentDialog);
        currentDialog = null;
    }


    /**
     * Callback for the OK button; subscribeToEntity is the checkbox state at the moment of the
     * click.
     */
    public interface JoinActionListener {
        void onConfirm(boolean subscribeToEntity);
    }


    /**
     * joinAction picks the caption wording, join or leave. showSubscriptionCheckBox sets the
     * checkbox's initial state and, together with joinAction, decides whether the checkbox row is
     * visible. The listener may be null, in which case OK only closes the dialog.
     */
    public static void showEntityJoinDialog(final AppCompatActivity currentActivity,
                                                   final String entityTitle,
                                                   final boolean joinAction,
                                                   final boolean showSubscriptionCheckBox,
                                                   final JoinActionListener listener) {

        try {
            // Dismissing first means a repeated call never leaves two dialogs open, even when the
            // arguments below turn out to be invalid.
            dismissDialog();

            // A missing activity or an empty title shows nothing and never calls the listener.
            if(currentActivity == null || StringUtils.isEmpty(entityTitle) ) {
                LogUtils.warn("BEJOINACTION", "showVexoEntityJoinActionDialog no context or bad user");
                return;
            }

            LayoutInflater li = BaseActivity.getInflater(currentActivity);
            View v = (RelativeLayout) li.inflate(R.layout.talvovan_entity_join_action_dialog_layout, null);

            // Stored in the static field at once, so the button handlers and dismissDialog act on
            // this instance.
            Dialog newDialog = currentDialog = DialogFactory.create(currentActivity, v);
            newDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

            captionTextSize = ViewUtils.getSmallTextSize((int) AppSettings.getTextSize());

            LinearLayout dialogTopPart = (LinearLayout) v.findViewById(R.id.talvovanEntityJoinActionDialogTopPart);
            BackgroundHelper.setBackground(dialogTopPart, (NinePatchDrawable) ResourceUtils.getDrawable(currentActivity, R.mipmap.login_top));

            // leftRight is reused: 15 dp here becomes only the caption's bottom padding, then 10
            // dp becomes the middle part's left and right padding.
            int leftRight = ViewUtils.dpToPx(15, currentActivity);
            LinearLayout dialogCaptionLayout = (LinearLayout) v.findViewById(R.id.talvovanEntityJoinActionDialogCaptionLayout);
            BackgroundHelper.setBackground(dialogCaptionLayout, (NinePatchDrawable) ResourceUtils.getDrawable(currentActivity, R.mipmap.login_top_content));
            dialogCaptionLayout.setPadding(0, 0, 0, leftRight);

            leftRight = ViewUtils.dpToPx(10, currentActivity);
            LinearLayout dialogMiddlePart = (LinearLayout) v.findViewById(R.id.talvovanEntityJoinActionDialogMiddlePart);
            BackgroundHelper.setBackground(dialogMiddlePart, (NinePatchDrawable) ResourceUtils.getDrawable(currentActivity, R.mipmap.login_bottom_content));
            dialogMiddlePart.setPadding(leftRight, 0, leftRight, 0);

            LinearLayout dialogBottomPart = (LinearLayout) v.findViewById(R.id.talvovanEntityJoinActionDialogBottomPart);
            BackgroundHelper.setBackground(dialogBottomPart, (NinePatchDrawable) ResourceUtils.getDrawable(currentActivity, R.mipmap.login_bottom));

            TextView dialogCaption = (TextView) v.findViewById(R.id.talvovanEntityJoinActionDialogCaptionText);
            ViewUtils.applyFont(dialogCaption, currentActivity);
            dialogCaption.setSingleLine(true);
            dialogCaption.setEllipsize(TextUtils.TruncateAt.END);
            // The caption reads "Join" when joinAction is true and "Leave" otherwise; the checkbox
            // label below switches between subscribing and keeping the subscription the same way.
            dialogCaption.setText(joinAction ? "Вступить" : "Покинуть");

            TextView typeCaption = (TextView) v.findViewById(R.id.talvovanEntityJoinActionDialogTypeCaptionText);
            ViewUtils.setTextSize(typeCaption, currentActivity, captionTextSize);
            typeCaption.setText(entityTitle);

            // The row is visible only when joinAction and the caller's flag differ. For example,
            // joinAction=true with flag=false shows an unchecked box to subscribe,
            // joinAction=false with flag=true shows a checked box to keep the subscription, and
            // joinAction=true with flag=true hides the row.
            boolean showSubscriptionCheckbox = (joinAction && !showSubscriptionCheckBox) || (!joinAction && showSubscriptionCheckBox);

            LinearLayout subscriptionLayout = (LinearLayout) v.findViewById(R.id.talvovanEntityJoinActionSubscriptionLayout);
            subscriptionLayout.setVisibility(showSubscriptionCheckbox ? View.VISIBLE : View.GONE);

            final CheckBox subscriptionCheckBox = (CheckBox) v.findViewById(R.id.talvovanEntityJoinActionSubscriptionCheckBox);
            ViewUtils.applyFont(subscriptionCheckBox, currentActivity);
            ViewUtils.setTextSize(subscriptionCheckBox, captionTextSize);
            subscriptionCheckBox.setText(joinAction ? "Подписаться на канал" : "Оставить подписку на канал");

            // The initial state follows the flag even while the row is hidden, so a hidden box
            // still reports the flag's value on OK.
            subscriptionCheckBox.setChecked(showSubscriptionCheckBox);

            ImageButton btnOk = (ImageButton) v.findViewById(R.id.talvovanEntityJoinActionDialogBtnOk);
            btnOk.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    if(listener != null) {
                        // Falls back to the caller's flag if the checkbox view was not found in
                        // the layout.
                        boolean subscribe = showSubscriptionCheckBox;
                        if(subscriptionCheckBox != null) {
                            subscribe = subscriptionCheckBox.isChecked();
                        }
                        listener.onConfirm(subscribe);
                    }

                    // Dismissal comes after the callback, so the listener runs while this dialog
                    // is still current.
                    dismissDialog();
                }
            });

            View.OnClickListener onCancelClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismissDialog();
                }
            };

            ImageButton btnCancel = (ImageButton) v.findViewById(R.id.talvovanEntityJoinActionDialogBtnCancel);
            btnCancel.setOnClickListener(onCancelClickListener);

            ImageButton btnClose = (ImageButton) v.findViewById(R.id.talvovanEntityJoinActionDialogCaptionBtnClose);
            btnClose.setOnClickListener(onCancelClickListener);

            // A transparent window background lets the nine-patch parts draw the frame; the width
            // fills the screen and the height wraps the content.
            Window window = currentDialog.getWindow();
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

            currentDialog.show();


        } catch (Exception ex) {
            // Any exception during inflation or setup ends here, so callers cannot tell from a
            // return value that nothing was shown.
            LogUtils.logException(ex);
            LogUtils.warn("BEJOINACTION", "showVexoEntityJoinActionDialog exception");
        }
    }
}
