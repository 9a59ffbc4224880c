/*
 * Shows a custom-framed dialog with a title, a message, an optional "do not show again" checkbox,
 * an optional send-report link with a spinner, and a row of buttons built from a DialogInfo button
 * map. The choice is reported through a ConfirmCallback: the button id, or -1 for close or cancel.
 * All state lives in static fields, so only one dialog is tracked at a time, and showDialog begins
 * by closing any previous one. The activity path in onCreate builds a simpler AlertDialog from
 * currentInfo, which must already be set when the activity is created.
 */
package ru.talvovan.app_288000054410;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnDismissListener;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import app.ui.AnimatorManager;
import app.ui.BackgroundHelper;
import app.ui.DialogFactory;
import app.ui.DisplayUtils;
import app.ui.LogUtils;
import app.ui.PreferenceUtils;
import app.ui.ResourceUtils;
import app.ui.ViewUtils;
import ru.talvovan.app_288000054410.utils.DialogInfo;

public class DialogActivity extends BaseActivity implements OnCancelListener, OnClickListener
{
    /**
     * Info of the tracked dialog; click handlers read it at click time, and closing sets it back
     * to null.
     */
    private static DialogInfo currentInfo = null;
    private static DialogInfo.ConfirmCallback currentListener = null;
    /**
     * Set in onCreate and cleared in onDestroy, cancelAndFinish and onClick, so the static methods
     * can finish the activity.
     */
    private static DialogActivity activeInstance =null;
    /**
     * Dialog from either showDialog or onCreate; onDestroy dismisses whichever one is stored here.
     */
    private static Dialog currentDialog=null;
    /**
     * Animation targets of the report spinner, passed to BaseActivity.addPendingTarget; created
     * lazily and cleared with clearPendingTasks when the dialog closes or is dismissed.
     */
    private static HashMap<Integer, HashSet<Object>> pendingProgress = null;

    /**
     * Reports -1 and finishes the activity, and does nothing when no activity instance is
     * registered; currentInfo and currentListener are not cleared here.
     */
    public static void cancelAndFinish()
    {
        if(activeInstance==null)
            return;

        if(currentListener!=null)
            currentListener.onResult(currentInfo, -1);

        // Rechecked because the callback above may already have cleared the instance.
        if(activeInstance!=null)
        {
            activeInstance.finish();
            activeInstance=null;
        }
    }

    public static void closeDialog()
    {
        Dialog dlg = currentDialog;
        DialogInfo info = currentInfo;
        DialogInfo.ConfirmCallback listener = currentListener;

        // All statics are cleared before dismissing. The dismiss listener then sees
        // pendingProgress as null rather than its captured map, and returns without clearing a
        // second time. A callback that opens a new dialog also starts from empty state.
        clearPendingTasks(pendingProgress,"closeDlg");
        pendingProgress = null;
        currentDialog = null;
        currentInfo = null;
        currentListener = null;

        if(dlg!=null)
        {
            // Dismiss comes before the callback, and the callback receives the info captured
            // above, which is the info it belongs to.
            dismissDialog(dlg);

            // The -1 callback fires only when a dialog was stored; with no dialog, nothing is
            // reported.
            if(listener!=null)
                listener.onResult(info, -1);
        }
    }

    /**
     * Resolves a dimension attribute of the theme to whole pixels, or returns 0 when the theme
     * does not define it.
     */
    private static int getThemeDimensionPixelSize(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        if(!context.getTheme().resolveAttribute(attr, value, true))
            return 0;

        return TypedValue.complexToDimensionPixelSize(value.data, context.getResources().getDisplayMetrics());
    }

    /**
     * `img` marks an error dialog: it logs the text, builds the report message, and lets the
     * report link show. A previous dialog is closed first, so its listener receives -1 even if
     * this call then returns because the activity is not alive.
     */
    public static void showDialog(final AppCompatActivity context, final DialogInfo info, final DialogInfo.ConfirmCallback callback, boolean img)
    {
        if (true) {
            closeDialog();

            if (!isAlive(context)) {
                LogUtils.error("DIALOG", "no activity/finishing!!!");
                return;
            }

            // Set before the views are built, because the handlers below read these statics when
            // clicked instead of keeping copies.
            currentInfo = info;
            currentListener = callback;

            LayoutInflater lInflater = BaseActivity.getInflater(context);
            View root = lInflater.inflate(R.layout.activity_dialog_layout, null);

            //styles
            LinearLayout lLayout = (LinearLayout) root.findViewById(R.id.globalDialogTopLayout);
            LinearLayout lLayoutCaption = (LinearLayout) root.findViewById(R.id.globalDialogTopCaptionLayout);
            LinearLayout lLayoutMiddle = (LinearLayout) root.findViewById(R.id.globalDialogMiddlePartLayout);
            LinearLayout bLayout = (LinearLayout) root.findViewById(R.id.globalDialogBottomLayout);

            // Each of these casts requires the resource to be a nine-patch; any other drawable
            // type throws ClassCastException.
            NinePatchDrawable imgDraw1 = (NinePatchDrawable) ResourceUtils.getDrawable(context, R.mipmap.login_top);
            BackgroundHelper.setBackground(lLayout, imgDraw1);

            int pad1 = ViewUtils.dpToPx(15, context);
            NinePatchDrawable imgDraw2 = (NinePatchDrawable) ResourceUtils.getDrawable(context, R.mipmap.login_top_content);
            BackgroundHelper.setBackground(lLayoutCaption, imgDraw2);
            lLayoutCaption.setPadding(0, 0, 0, pad1);

            int pad3 = ViewUtils.dpToPx(15, context);
            NinePatchDrawable imgDraw3 = (NinePatchDrawable) ResourceUtils.getDrawable(context, R.mipmap.login_bottom_content);
            BackgroundHelper.setBackground(lLayoutMiddle, imgDraw3);
            lLayoutMiddle.setPadding(pad3, 0, pad3, 0);

            NinePatchDrawable imgDraw4 = (NinePatchDrawable) ResourceUtils.getDrawable(context, R.mipmap.login_bottom);
            BackgroundHelper.setBackground(bLayout, imgDraw4);

            //title
            TextView titleView = (TextView) root.findViewById(R.id.globalDialogCaptionText);
            if (titleView != null) {
                ViewUtils.applyFont(titleView);
                titleView.setText(currentInfo.title);
            }

            //doNotAgainCheck
            LinearLayout checkLay = (LinearLayout) root.findViewById(R.id.globalDialogDoNotShowAgainLayout);
            final CheckBox checkBox = (CheckBox) root.findViewById(R.id.globalDialogDoNotShowAgainCheckbox);
            if (checkLay != null) {
                boolean doNotShFlag = currentInfo.hasDoNotShowAgain();
                if (doNotShFlag) {
                    ViewUtils.applyFont(checkBox);
                    checkBox.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View sender) {
                            if (currentInfo != null) {
                                // Stores the negation of the check state, so ticking the box
                                // writes false under the info's preference group and key.
                                PreferenceUtils.putBoolean(currentInfo.getPreferenceGroup(), currentInfo.getPreferenceKey(), !checkBox.isChecked(),
                                        true);
                            }
                        }
                    });
                }
                checkLay.setVisibility(doNotShFlag ? View.VISIBLE : View.GONE);
            }

            // The caption's pixel size is reused for the button text so the buttons match the
            // title.
            float textSize = titleView.getTextSize();

            TextView tv = (TextView) root.findViewById(R.id.globalDialogMsgText);
            if (tv != null) {
                ViewUtils.applyFont(tv);
                tv.setText(currentInfo.message);
                tv.setMovementMethod(new ScrollingMovementMethod());
            }

            String linkHref = null;
            if (img) {
                // For title "Error" and message "Timeout" this gives "\"Error\" -> \"Timeout\"".
                // When `img` is false, linkHref stays null and the report listener substitutes
                // "(null)".
                linkHref = info == null ? "(empty)" : String.format("\"%s\" -> \"%s\"", info.title, info.message);
                LogUtils.warn("ERRORDLG", linkHref);
            }

            final TextView linkToLog = (TextView) root.findViewById(R.id.globalDialogSendLogs);

            final RelativeLayout llImg = (RelativeLayout) root.findViewById(R.id.globalDialogSendLogsImgLay);
            ImageView imgProg = (ImageView) root.findViewById(R.id.globalDialogSendLogsImg);
            if (linkToLog != null) {
                ViewUtils.applyFont(linkToLog);
                // Unspecified specs give the link's natural size. Its measured height is used for
                // both sides of the spinner, so the spinner is a square as tall as one line of
                // link text.
                linkToLog.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                int width = linkToLog.getMeasuredHeight();

                // mutate() gives this spinner its own drawable state, so animating it leaves other
                // users of the same resource unchanged.
                BackgroundHelper.setBackground(imgProg, ResourceUtils.getDrawable("@drawable;vmg_preloader").getConstantState()
                        .newDrawable().mutate());
                ViewUtils.setViewSize(imgProg, width, width);
                // The spinner is registered under key 444 with the animator and is also recorded
                // in pendingProgress, so closing the dialog can clear it.
                AnimatorManager.updateTarget(444, imgProg, true,
                        "sendLogsProgress", null);

                if (pendingProgress == null)
                    pendingProgress = new HashMap<Integer, HashSet<Object>>();

                BaseActivity.addPendingTarget(444, imgProg, true, pendingProgress);
            }

            // The progress layout starts hidden; the report link shows in its place until a report
            // is sent.
            if (llImg != null)
                llImg.setVisibility(View.GONE);

            if (linkToLog != null) {
                // The link needs both the error flag and the application setting; otherwise it is
                // removed from the layout.
                linkToLog.setVisibility(img && controllers.ApplicationSettingsController.isShowReportDialog() ? View.VISIBLE : View.GONE);
                linkToLog.setText(Html.fromHtml("<u>"
                        + "Отправить отчет" + "</u>"));
                // The listener keeps both views so the report runnables can swap which of them is
                // visible.
                linkToLog.setOnClickListener(new SendLogsClickListener(context, linkHref, linkToLog, llImg));

            }

            if (true) {
                ImageButton closeBtn = (ImageButton) root.findViewById(R.id.globalDialogCaptionBtnClose);
                closeBtn.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        closeDialog();
                    }
                });
            }

            // buttons
            LinearLayout ll = (LinearLayout) root.findViewById(R.id.globalDialogButtonsLayout);

            // Uses the shorter screen side, so the row width is the same in portrait and
            // landscape. Example: 1080 px wide, 50 px of side padding on each side and 48 px of
            // theme padding give 1080 - 100 - 48 = 932.
            Point p = DisplayUtils.getWindowDisplaySize(context);
            int wAll = Math.min(p.x, p.y);
            int pad = ViewUtils.dpToPx(25, context);
            int maxWidth = wAll - 2 * pad - getThemeDimensionPixelSize(context,
                    R.attr.dialogPreferredPadding);
            TextView tmpBtn;

            HashMap<Integer, String> buttons = currentInfo.getButtons();
            if (buttons != null && buttons.size() > 0 && ll != null) {
                // Equal slot per button; with 3 buttons, 932 / 3 = 310, and integer division drops
                // the remainder.
                int bWidth = maxWidth / buttons.size();
                List<TextView> lstBtns = new ArrayList<TextView>();

                int maxPrefWidth = 0;
                // Buttons appear in HashMap iteration order, which is not the order they were
                // added.
                for (Map.Entry<Integer, String> entry : buttons.entrySet()) {
                    Integer btnId = entry.getKey();
                    String btnText = entry.getValue();

                    tmpBtn = new TextView(context);
                    Drawable bgTmp = ResourceUtils.getDrawable(context, R.drawable.dialog_btn_rounded);
                    if (bgTmp != null) {
                        BackgroundHelper.setBackground(tmpBtn, bgTmp);
                        tmpBtn.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                        // The background is copied and mutated before recoloring, so each button
                        // keeps its own color. The cast requires the resource to be a shape
                        // drawable.
                        GradientDrawable ap = (GradientDrawable) tmpBtn.getBackground().getConstantState().newDrawable().mutate();
                        ap.setColor(DialogInfo.getButtonColor(btnId));
                        BackgroundHelper.setBackground(tmpBtn, ap);
                    }

                    tmpBtn.setGravity(Gravity.CENTER);
                    int horPad = ViewUtils.dpToPx(15, context);
                    int verPad = ViewUtils.dpToPx(5, context);
                    tmpBtn.setText(btnText);
                    tmpBtn.setTextColor(Color.parseColor("#FFFFFF"));

                    tmpBtn.setIncludeFontPadding(false);
                    tmpBtn.setSingleLine(true);
                    tmpBtn.setEllipsize(TextUtils.TruncateAt.END);

                    // The view id is the button id, and the click handler reports it back through
                    // getId.
                    tmpBtn.setId(btnId);
                    tmpBtn.setPadding(horPad, verPad, horPad, verPad);

                    LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    llp.width = bWidth;

                    tmpBtn.setLayoutParams(llp);

                    //measure prefered width
                    tmpBtn.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                    int fixW = tmpBtn.getMeasuredWidth();
                    if (fixW > maxPrefWidth)
                        maxPrefWidth = fixW;

                    tmpBtn.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // Without a listener, a click just closes the dialog.
                            if (!(v instanceof TextView) || currentListener == null) {
                                closeDialog();
                                return;
                            }

                            // The statics are cleared before the callback so it can open another
                            // dialog. pendingProgress is left to the dismiss listener, which
                            // clears it only if no newer dialog has replaced it.
                            dismissDialog(currentDialog);
                            currentDialog = null;

                            DialogInfo.ConfirmCallback listener = currentListener;
                            DialogInfo info = currentInfo;
                            currentInfo = null;
                            currentListener = null;
                            listener.onResult(info, ((TextView) v).getId());
                        }
                    });

                    ll.addView(tmpBtn);
                    lstBtns.add(tmpBtn);
                }

                //if the widest button is narrower than its slot, narrow all buttons and spread the free space as margins
                if (maxPrefWidth < bWidth) {
                    // Harmonic mean of the widest natural width and the slot width, so it lies
                    // between the two. Example: 2*200*310/510 = 243. With 3 buttons, the free
                    // space is 932 - 729 = 203, and the margin is 203/4 = 50.
                    int fixedBWidth = 2 * maxPrefWidth * bWidth / (maxPrefWidth + bWidth);
                    int fullfreeSpace = maxWidth - lstBtns.size() * fixedBWidth;
                    int fixedMargin = fullfreeSpace / (lstBtns.size() + 1);

                    int margin;
                    for (int i = 0; i < lstBtns.size(); i++) {
                        tmpBtn = lstBtns.get(i);
                        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tmpBtn.getLayoutParams();
                        params.width = fixedBWidth;
                        // The first button takes the full margin on its left. Later buttons take
                        // the other half on their left, so for an odd margin of 51 the gaps are 25
                        // + 26 = 51, and inner gaps equal the outer margins.
                        if (i == 0)
                            margin = fixedMargin;
                        else
                            margin = fixedMargin - fixedMargin / 2;

                        params.setMargins(
                                margin,
                                0,
                                i < buttons.size() - 1 ? fixedMargin / 2 : fixedMargin,
                                0);

                        tmpBtn.setLayoutParams(params);
                    }
                }

            }

	        root.postInvalidate();

            final Dialog dialog = DialogFactory.create(context, root);
            // A transparent window lets the nine-patch frame stand alone. Outside touches are
            // ignored, and back-press cancel goes through closeDialog, which reports -1.
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
            dialog.setCanceledOnTouchOutside(false);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setOnCancelListener(new OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    closeDialog();
                }
            });

            // Captured identity: a late dismiss of an older dialog finds a different map in
            // pendingProgress and leaves the newer dialog's spinner targets alone.
            final HashMap<Integer, HashSet<Object>> dialogProgress = pendingProgress;
            dialog.setOnDismissListener(new OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (pendingProgress != dialogProgress)
                        return;
                    clearPendingTasks(pendingProgress,"da.onDismiss dialog");
                    pendingProgress = null;
                }
            });

            dialog.show();
            // Stored after show so that closeDialog and the button handlers can dismiss it.
            currentDialog =dialog;
        }
    }

    /**
     * `vis` true hides the link and shows the progress layout; false does the reverse. A null view
     * is skipped.
     */
    public static void setSendLogsVisible(boolean vis, TextView linkToLog, RelativeLayout llImg) {
        if (true) {
            if (linkToLog != null)
                linkToLog.setVisibility(vis ? View.GONE : View.VISIBLE);

            if (llImg != null)
                llImg.setVisibility(vis ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Cancel of the activity's dialog reports -1 and finishes the activity.
     */
    @Override
    public void onCancel(DialogInterface dialog)
    {
        cancelAndFinish();
    }

    @Override
    public void onClick(View v)
    {
        // ImageButton is not a Button, so the close button in the caption takes the else branch
        // and reports -1. The buttons built in onCreate report their own ids.
        if (v instanceof Button && currentListener != null) {
            currentListener.onResult(currentInfo, ((Button) v).getId());

            if(activeInstance!=null)
                activeInstance.finish();
            activeInstance = null;
        }
        else
            cancelAndFinish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Registered first so cancelAndFinish can finish this instance even while the dialog is
        // being built.
        activeInstance=this;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        setTitle("");

        // With no currentInfo, nothing is shown, and the activity stays open with an empty title.
        if(currentInfo!=null)
        {
            builder.setTitle(currentInfo.title);

            LayoutInflater lInflater = BaseActivity.getInflater(this);
            View root=lInflater.inflate(R.layout.activity_dialog_layout, null);
            builder.setView(root);
	        //styles
	        LinearLayout  lLayout = (LinearLayout)root.findViewById(R.id.globalDialogTopLayout);
	        LinearLayout  lLayoutCaption = (LinearLayout)root.findViewById(R.id.globalDialogTopCaptionLayout);
	        LinearLayout  lLayoutMiddle = (LinearLayout)root.findViewById(R.id.globalDialogMiddlePartLayout);
	        LinearLayout  bLayout = (LinearLayout)root.findViewById(R.id.globalDialogBottomLayout);

	        NinePatchDrawable imgDraw1=(NinePatchDrawable)ResourceUtils.getDrawable(this, R.mipmap.login_top);
	        BackgroundHelper.setBackground(lLayout, imgDraw1);

	        int pad1 = ViewUtils.dpToPx(15, this);
	        NinePatchDrawable imgDraw2=(NinePatchDrawable)ResourceUtils.getDrawable(this, R.mipmap.login_top_content);
	        BackgroundHelper.setBackground(lLayoutCaption, imgDraw2);
	        lLayoutCaption.setPadding(0, 0, 0, pad1);

	        int pad3 = ViewUtils.dpToPx(15, this);
	        NinePatchDrawable imgDraw3=(NinePatchDrawable)ResourceUtils.getDrawable(this, R.mipmap.login_bottom_content);
	        BackgroundHelper.setBackground(lLayoutMiddle, imgDraw3);
	        lLayoutMiddle.setPadding(pad3,0,pad3,0);

	        NinePatchDrawable imgDraw4=(NinePatchDrawable)ResourceUtils.getDrawable(this, R.mipmap.login_bottom);
	        BackgroundHelper.setBackground(bLayout, imgDraw4);


            TextView tv=(TextView)root.findViewById(R.id.globalDialogMsgText);
            if(tv!=null)
            {
                ViewUtils.applyFont(tv);
                tv.setText(currentInfo.message);
            }

            if(true)
            {
                ImageButton closeBtn=(ImageButton)root.findViewById(R.id.globalDialogCaptionBtnClose);
                closeBtn.setOnClickListener(this);
            }

            LinearLayout ll = (LinearLayout)root.findViewById(R.id.globalDialogButtonsLayout);


            HashMap<Integer, String> buttons = currentInfo.getButtons();
            if(buttons!=null && ll!=null)
            {
                for (Map.Entry<Integer, String> entry : buttons.entrySet())
                {
                    Integer btnId = entry.getKey();
                    String btnText = entry.getValue();
                    Button tmpBtn = new Button(this);
                    LinearLayout.LayoutParams llp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    // Weight 1 with width 0 splits the row equally, whatever the text length.
                    llp.weight = 1;
                    llp.width=0;
                    tmpBtn.setLayoutParams(llp);
                    tmpBtn.setText(btnText);
                    tmpBtn.setId(btnId);
                    tmpBtn.setOnClickListener(this);
                    ll.addView(tmpBtn);
                }
            }

            Dialog dialog = builder.create();
            // Kept so onDestroy can dismiss it along with the activity.
            currentDialog=dialog;
            dialog.setOnCancelListener(this);
            dialog.show();
        }
    }

    @Override
    protected void onDestroy()
    {
        activeInstance = null;
        // Dismisses whichever dialog is stored, including one from showDialog, and makes no
        // callback.
        BaseActivity.dismissDialog(currentDialog);
        currentDialog = null;
        super.onDestroy();
    }
}
