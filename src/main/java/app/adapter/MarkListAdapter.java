/*
 * Binds a list of Mark objects to rows inflated from one_mark_row_layout and wires their click,
 * touch, long-click and drag listeners. getView reuses a recycled row's ViewHolder, or builds one
 * on first inflation, then wraps the two mark listeners in per-row click listeners that capture
 * that row's mark. It hands everything to the static fillViewForMark, which other code can also
 * call on a holder made by createViewHolder. A mark whose visible flag is set is drawn as a short
 * action row. Any other mark gets its icon, badges, date, title, element text, reminder, menu
 * button and separator, and on Lollipop or later its visible texts are measured and their parents
 * shifted vertically. sizeLayoutForImage and alignBottomCenter are sizing helpers used while
 * filling the icon area.
 */
package app.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import app.marks.AppSettings;
import app.marks.ElementMarksController;
import app.ui.AnimatorManager;
import app.ui.BackgroundHelper;
import app.ui.DisplayUtils;
import app.ui.ResourceUtils;
import app.ui.ViewUtils;
import app.element.AvatarLoader;
import app.model.Contact;
import model.ElementCodec;
import app.element.ForumIcons;
import logging.Logger;
import app.store.MarksStore;
import ru.talvovan.app_288000054410.BaseActivity;
import ru.talvovan.app_288000054410.R;

/**
 * Extends the raw ArrayAdapter, but getCount and getItem read m_arMarks directly. The list the
 * superclass keeps starts empty and is not consulted for count or items, so calling add or clear
 * on the adapter does not change what the list shows.
 */
public class MarkListAdapter extends ArrayAdapter {
    private BaseActivity m_oCallerActivity = null;
    /**
     * Receives the row's mark when the action row, the content, the title, the texts, the dates or
     * the reminder layout is tapped.
     */
    private OnMarkClickListener mPrimaryListener = null;
    /**
     * Receives the row's mark when the icon image or the square around it is tapped.
     */
    private OnMarkClickListener mSecondaryListener = null;
    private View.OnTouchListener mTouchListener = null;
    private View.OnLongClickListener mLongClickListener = null;
    private View.OnDragListener mDragListener = null;
    /**
     * Set straight on the menu button and its layout. Those views carry the mark as their tag, so
     * this one shared listener can tell which row was tapped.
     */
    private View.OnClickListener mClickListener = null;
    /**
     * Held by reference and never copied, so edits to the caller's list show up once the list view
     * is refreshed; it must not be null, because getCount calls size on it.
     */
    private List<Mark> m_arMarks = null;
    /**
     * Not read here; it is only forwarded to every AnimatorManager.updateTarget call made while a
     * row is filled.
     */
    private Object mAnimationsPayload = null;
    /**
     * When true, the date goes in the bottom date text and the top one is hidden; when false, it
     * is the other way round.
     */
    private boolean mbIsVerticalList = false;
    /**
     * Any listener and the payload may be null: the mark listeners are null-checked when a click
     * happens, and the touch, drag and long-click listeners are only attached when they are
     * non-null.
     */
    public MarkListAdapter(BaseActivity activity, List<Mark> marks,
        View.OnClickListener _click_listener, OnMarkClickListener primary_listener, OnMarkClickListener _secondary_listener,
        View.OnTouchListener _touch_listener, View.OnLongClickListener _long_click_listener, View.OnDragListener _drag_listener,
        Object animations_payload, boolean is_vertical_list) {
        super(activity, R.layout.one_mark_row_layout);
        m_oCallerActivity = activity;
        mClickListener = _click_listener;
        mPrimaryListener = primary_listener;
        mSecondaryListener = _secondary_listener;
        mTouchListener = _touch_listener;
        mLongClickListener = _long_click_listener;
        mDragListener = _drag_listener;
        m_arMarks = marks;
        mAnimationsPayload = animations_payload;
        mbIsVerticalList = is_vertical_list;
    }
    /**
     * The result is passed to fillViewForMark as is_lollipop_or_later, where it is combined again
     * with a fresh SDK check before any API level 21 call is made.
     */
    private boolean isLollipopOrLater() {
        return Logger.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP);
    }
    /**
     * Returning false makes ListView ask isEnabled for each position instead of assuming every row
     * is enabled; isEnabled is not overridden here, so the inherited answer applies.
     */
    @Override public boolean areAllItemsEnabled() {
        return false;
    }
    @Override
    public int getCount() {
        return m_arMarks.size();
    }
    @Override
    public Object getItem(int position) {
        // A position outside the list's range throws from List.get rather than returning null.
        return m_arMarks.get(position);
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final Mark mark = (Mark)getItem(position);
        // A null entry in the list leaves the recycled view as it is, without rebinding it.
        if (null == mark) return convertView;
        ViewHolder vh = null;
        View view = null;
        // The row is inflated with its parent so that it gets the parent's layout params, but with
        // false so that it is not attached, which the list view does itself. The holder is stored
        // as the tag so that later reuse can skip the findViewById lookups.
        if (null == convertView) {
            view = BaseActivity.getInflater(m_oCallerActivity).inflate(R.layout.one_mark_row_layout, parent, false);
            vh = createViewHolder(view);
            view.setTag(vh);
        } else {
            // This relies on every recycled view having come from the branch above and therefore
            // carrying a ViewHolder tag.
            vh = (ViewHolder)convertView.getTag();
            view = convertView;
        }
        // New listeners are made on every bind so that each one captures this row's mark; a
        // recycled row can therefore never report the mark it showed before.
        View.OnClickListener primary_listener = new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (null != mPrimaryListener) mPrimaryListener.onMarkClick(mark);
            }
        };
        View.OnClickListener secondary_listener = new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (null != mSecondaryListener) mSecondaryListener.onMarkClick(mark);
            }
        };
        // The count and the whole list are passed so that the separator logic can look at the mark
        // that follows this one.
        fillViewForMark(
            m_oCallerActivity, mark, vh, position, getCount(), m_arMarks,
            primary_listener, secondary_listener, mTouchListener, mDragListener,
            mLongClickListener, mClickListener, mAnimationsPayload, mbIsVerticalList, isLollipopOrLater()
        );
        return view;
    }
    public interface OnMarkClickListener {
        void onMarkClick(Mark mark);
    }
    /**
     * The fields are package-private and are filled by createViewHolder. Any of them is null when
     * the layout lacks the matching id, and fillViewForMark checks most of them before use.
     */
    public static final class ViewHolder {
        LinearLayout actionTextLayout = null;
        TextView actionTextView = null;
        ImageView imageView = null;
        ImageView favoriteImg = null;
        ImageView flagImg = null;
        ImageView alarmImg = null;
        ImageView reminderImg = null;
        ImageView alarmAnimationImg = null;
        LinearLayout reminderLayout = null;
        HorizontalScrollView elementScrollView = null;
        RelativeLayout allTextParentLayout = null;
        TextView dateModTextTop = null;
        TextView dateModTextBottom = null;
        TextView reminderText = null;
        TextView textView = null;
        TextView elementTextView = null;
        RelativeLayout menuBtnLayout = null;
        ImageView menuBtn = null;
        LinearLayout totalLayout = null;
        LinearLayout contentLayout = null;
        RelativeLayout imageRelativeLayout = null;
        LinearLayout bottomLineLayout = null;
        ImageView bottomLineTopColor = null;
        ImageView bottomLineBottomColor = null;
    }
    /**
     * Returns null for a null view. Each field is whatever findViewById returns, which is null for
     * an id that is not in the inflated layout.
     */
    public static ViewHolder createViewHolder(View view) {
        if (null == view) return null;
        ViewHolder vh = new ViewHolder();
        vh.actionTextLayout = (LinearLayout)view.findViewById(R.id.oneMarkActionTextLayout);
        vh.actionTextView = (TextView)view.findViewById(R.id.oneMarkActionTextView);
        vh.dateModTextTop = (TextView)view.findViewById(R.id.oneMarkDateModTextTop);
        vh.dateModTextBottom = (TextView)view.findViewById(R.id.oneMarkDateModTextBottom);
        vh.reminderText = (TextView)view.findViewById(R.id.oneMarkReminderText);
        vh.imageView = (ImageView)view.findViewById(R.id.oneMarkImageView);
        vh.favoriteImg = (ImageView)view.findViewById(R.id.oneMarkFavoriteImg);
        vh.flagImg = (ImageView)view.findViewById(R.id.oneMarkFlagImg);
        vh.alarmImg = (ImageView)view.findViewById(R.id.oneMarkAlarmImg);
        vh.alarmAnimationImg = (ImageView)view.findViewById(R.id.oneMarkAlarmAnimationImage);
        vh.reminderImg = (ImageView)view.findViewById(R.id.oneMarkReminderImg);
        vh.reminderLayout = (LinearLayout)view.findViewById(R.id.oneMarkReminderLayout);
        vh.textView = (TextView)view.findViewById(R.id.oneMarkTextView);
        vh.elementTextView = (TextView)view.findViewById(R.id.oneMarkElementTextView);
        vh.menuBtnLayout = (RelativeLayout)view.findViewById(R.id.oneMarkMenuBtnLayout);
        vh.menuBtn = (ImageView)view.findViewById(R.id.oneMarkMenuBtn);
        vh.totalLayout = (LinearLayout)view.findViewById(R.id.oneMarkTotalLayout);
        vh.contentLayout = (LinearLayout)view.findViewById(R.id.oneMarkContentLayout);
        vh.imageRelativeLayout = (RelativeLayout)view.findViewById(R.id.oneMarkImageRelativeLay);
        vh.elementScrollView = (HorizontalScrollView)view.findViewById(R.id.oneMarkElementScrollView);
        vh.bottomLineLayout = (LinearLayout)view.findViewById(R.id.oneMarkBottomLineLayout);
        vh.bottomLineTopColor = (ImageView)view.findViewById(R.id.oneMarkBottomLineTopColor);
        vh.bottomLineBottomColor = (ImageView)view.findViewById(R.id.oneMarkBottomLineBottomColor);
        vh.allTextParentLayout = (RelativeLayout)view.findViewById(R.id.oneMarkAllTextParentLayout);
        return vh;
    }
    /**
     * Static so that a row can be bound outside the adapter. position, count and marks are used
     * only for the separator decision. Every call sets visibility in both directions and sets
     * listeners again, so a recycled holder takes on this mark's state instead of keeping the
     * previous one.
     */
    public static void fillViewForMark(
        Context context, Mark mark, ViewHolder vh, int position, int count, List<Mark> marks,
        View.OnClickListener primary_listener, View.OnClickListener secondary_listener, View.OnTouchListener touch_listener, View.OnDragListener drag_listener,
        View.OnLongClickListener _long_click_listener, View.OnClickListener _click_listener, Object animations_paylod, boolean is_vertical_list,
        boolean is_lollipop_or_later) {
        Logger.log("MLAFVFM", "fillViewForMark>");
        // A null holder or mark returns at once, so nothing is bound and the closing log line is
        // not written.
        if ((null == vh) || (null == mark)) return;
        // One color fills the background of the action layout, the content layout and the total
        // layout.
        final int color = mark.getColor();
        // When visible is true the row becomes an action row. Only the action layout and its text
        // are shown, while the content, icons, dates, texts, reminder, menu and separator are all
        // hidden.
        final boolean is_action_text_line = mark.visible;
        if (null != vh.actionTextLayout) {
            vh.actionTextLayout.setVisibility(is_action_text_line ? View.VISIBLE : View.GONE);
            if (is_action_text_line) {
                vh.actionTextLayout.setTag(mark);
                vh.actionTextLayout.setOnClickListener(primary_listener);
                vh.actionTextLayout.setBackgroundColor(color);
            }
        }
        // The action text is styled again on every bind. With one set to 5 dp, the padding comes
        // out as 20 dp on the left and right and 5 dp on the top and bottom.
        if ((null != vh.actionTextView) && is_action_text_line) {
            ViewUtils.applyFont(vh.actionTextView, context);
            ViewUtils.setTextSize(vh.actionTextView, AppSettings.getTextSize());
            vh.actionTextView.setTypeface(vh.actionTextView.getTypeface(), Typeface.BOLD);
            vh.actionTextView.setText("Ещё");
            Drawable dr = ResourceUtils.getDrawable(context, R.drawable.create_talvovan_community_btn_more_rounded);
            if (null != dr) BackgroundHelper.setBackground(vh.actionTextView, dr);
            int one = ViewUtils.dpToPx(5f, context);
            vh.actionTextView.setPadding(one*4, one, one*4, one);
            vh.actionTextView.setTextColor(Color.parseColor("#FFFFFF"));
            vh.actionTextView.setTag(mark);
            vh.actionTextView.setOnClickListener(primary_listener);
        }
        // Action rows hide the content. Otherwise the content layout gets the mark as its tag, so
        // the touch, drag and long-click listeners attached to it can read which mark they belong
        // to.
        if (null != vh.contentLayout) {
            if (is_action_text_line) {
                vh.contentLayout.setVisibility(View.GONE);
            } else {
                vh.contentLayout.setTag(mark);
                vh.contentLayout.setOnClickListener(primary_listener);
                vh.contentLayout.setBackgroundColor(color);
                if (null != touch_listener) vh.contentLayout.setOnTouchListener(touch_listener);
                if (null != drag_listener) vh.contentLayout.setOnDragListener(drag_listener);
                if (null != _long_click_listener) vh.contentLayout.setOnLongClickListener(_long_click_listener);
                vh.contentLayout.setVisibility(View.VISIBLE);
            }
        }
        // Captured so that a long press on any child view is reported to the caller as a long
        // press on the content layout, which carries the mark tag.
        final LinearLayout content_layout = vh.contentLayout;
        View.OnLongClickListener long_click_listener = new View.OnLongClickListener() {
            @Override public boolean onLongClick(View v) {
                // With no long-click listener this returns false, so the press is not consumed and
                // the default handling goes on.
                return (null != _long_click_listener) ? _long_click_listener.onLongClick(content_layout) : false;
            }
        };
        final boolean is_a_folder = mark.folder;
        // Reminder count rules used below. A negative count shows the inactive alarm and hides the
        // reminder layout. Zero shows the active alarm icon without animating it. Any positive
        // count animates the alarm badge, and only exactly 1 shows the folder clock animation.
        final int reminder_time = mark.getReminderCount();
        // Stays 0 for action rows, or when the image view or its parent is missing. Otherwise it
        // becomes the square icon side plus 5 dp, and the separator padding is built from it.
        int indent_width = 0;
        if ((null != vh.imageView) && (null != vh.imageRelativeLayout)) {
            if (is_action_text_line) {// don't show any icon
                vh.imageView.setVisibility(View.GONE);
                vh.imageRelativeLayout.setVisibility(View.GONE);
                vh.favoriteImg.setVisibility(View.GONE);
                vh.flagImg.setVisibility(View.GONE);
                vh.alarmImg.setVisibility(View.GONE);
                // When updateTarget returns 0, the pivot and rotation are set back to 0 so that
                // the badge is left upright. Any other return value leaves the current transform
                // alone.
                if (0 == AnimatorManager.updateTarget(111, vh.alarmImg, false, "markInListAlarmImg", animations_paylod)) {
                    vh.alarmImg.setPivotX(0f); vh.alarmImg.setPivotY(0f); vh.alarmImg.setRotation(0f);
                }
            } else {
                // Folders draw a shader background whose resource name depends on whether the mark
                // is expanded.
                if (is_a_folder) {
                    String folder_shader_icon_name = null;
                    if (mark.expanded) folder_shader_icon_name = "$user_image;@drawable;vmg_empty_scale=1.0f;vmg_mark_folder_up_new";
                    else folder_shader_icon_name = "$user_image;@drawable;vmg_empty_scale=1.0f;vmg_mark_folder_new";
                    BackgroundHelper.setBackground(vh.imageRelativeLayout, ResourceUtils.getDrawable(folder_shader_icon_name));
                } else {
                    // Non-folders clear the background, so a row recycled from a folder does not
                    // keep the folder shader.
                    BackgroundHelper.setBackground(vh.imageRelativeLayout, null);
                }
                vh.imageRelativeLayout.setOnClickListener(secondary_listener);
                if (!is_a_folder && !is_action_text_line) {// show icons in this three img
                    Drawable icon_dr = null;
                    ElementCodec codec = mark.codec;
                    // Only a Contact codec gets an avatar. Any other codec, including a null one,
                    // for which instanceof is false, goes through ForumIcons.loadIcon.
                    boolean is_contact = (null != codec) && (codec instanceof Contact);
                    if (is_contact) icon_dr = AvatarLoader.loadAvatar((Contact)codec, true);
                    else icon_dr = ForumIcons.loadIcon(codec, true);
                    vh.imageView.setImageDrawable(icon_dr);
                    // The favorite state is looked up by both the element id and the mark id, and
                    // it only picks between the two star resources.
                    boolean is_marked = MarksStore.isFavorite(mark.elementId, mark.markId);
                    final int screen_width = ResourceUtils.getScreenSize().width;
                    final int screen_height = ResourceUtils.getScreenSize().height;
                    // A favorite gets "@drawable;vmg_favorites_star"; any other mark gets the same
                    // name with "_standard" appended.
                    String favorite_res_name = String.format("@drawable;vmg_favorites_star%s", is_marked ? "" : "_standard");
                    vh.favoriteImg.setImageDrawable(ResourceUtils.getDrawable(favorite_res_name));
                    // The name returned for the mark's type code is prefixed with "@drawable;"
                    // before it is looked up.
                    String flag_res_name = ElementMarksController.getIcon(mark.typeCode, false);
                    flag_res_name = String.format("@drawable;%s", flag_res_name);
                    vh.flagImg.setImageDrawable(ResourceUtils.getDrawable(flag_res_name));
                    // A count of 0 still counts as having an alarm, so it gets the active icon
                    // below even though it is not animated.
                    boolean has_alarm = reminder_time >= 0;
                    String alarm_res_name = String.format("@drawable;vmg_alarm%s", has_alarm ? "" : "_inactive");
                    // Only a positive count asks to animate the badge, and the animation starts
                    // only when updateTarget returns a value of 0 or more. A count of 0 or less
                    // takes the reset path instead.
                    if (reminder_time > 0) {
                        int handled_result = AnimatorManager.updateTarget(111, vh.alarmImg, true, "markInListAlarmImg", animations_paylod);
                        if (handled_result >= 0) BaseActivity.startAlarmAnimation(vh.alarmImg);
                    } else if (0 == AnimatorManager.updateTarget(111, vh.alarmImg, false, "markInListAlarmImg", animations_paylod)) {
                        vh.alarmImg.setPivotX(0f); vh.alarmImg.setPivotY(0f); vh.alarmImg.setRotation(0f);
                    }
                    vh.alarmImg.setImageDrawable(ResourceUtils.getDrawable(alarm_res_name));
                    // Each badge is given a third of the screen width and height; on a 1080 by
                    // 1920 screen that is 360 by 640.
                    ViewUtils.setViewSize(vh.favoriteImg, screen_width/3, screen_height/3);
                    vh.favoriteImg.setVisibility(View.VISIBLE);
                    ViewUtils.setViewSize(vh.flagImg, screen_width/3, screen_height/3);
                    vh.flagImg.setVisibility(View.VISIBLE);
                    ViewUtils.setViewSize(vh.alarmImg, screen_width/3, screen_height/3);
                    vh.alarmImg.setVisibility(View.VISIBLE);
                } else {
                    // Folders, and action rows, which never reach here, take their icon from the
                    // mark itself and hide all three badges.
                    vh.imageView.setImageDrawable(mark.getIconDrawable());
                    vh.favoriteImg.setVisibility(View.GONE);
                    vh.flagImg.setVisibility(View.GONE);
                    vh.alarmImg.setVisibility(View.GONE);
                    if (0 == AnimatorManager.updateTarget(111, vh.alarmImg, false, "markInListAlarmImg", animations_paylod)) {
                        vh.alarmImg.setPivotX(0f); vh.alarmImg.setPivotY(0f); vh.alarmImg.setRotation(0f);
                    }
                }
                // A tap on the icon, like a tap on its square parent, goes to the secondary
                // listener.
                vh.imageView.setOnClickListener(secondary_listener);
                // sizeLayoutForImage turns the parent into a square large enough for the icon's
                // diagonal. Its side plus 5 dp becomes the indent that the separator padding is
                // built from.
                indent_width = sizeLayoutForImage(context, vh.imageRelativeLayout, vh.imageView);
                indent_width += ViewUtils.dpToPx(5, context);
                // The wrapper listener is set instead of the caller's listener, so the caller sees
                // the content layout and its mark tag.
                if (null != _long_click_listener) {
                    vh.imageRelativeLayout.setOnLongClickListener(long_click_listener);
                    vh.imageView.setOnLongClickListener(long_click_listener);
                }
                if (null != touch_listener) {
                    vh.imageRelativeLayout.setOnTouchListener(touch_listener);
                    vh.imageView.setOnTouchListener(touch_listener);
                }
                vh.imageView.setVisibility(View.VISIBLE);
                vh.imageRelativeLayout.setVisibility(View.VISIBLE);
            }
        }
        // The clock animation image is shown only for folders that are not action rows. Every
        // other row resets its rotation and hides it.
        if (null != vh.alarmAnimationImg) {
            if (is_action_text_line || !is_a_folder) {
                if (0 == AnimatorManager.updateTarget(111, vh.alarmAnimationImg, false, "markInListAlarm", animations_paylod)) {
                    vh.alarmAnimationImg.setPivotX(0f); vh.alarmAnimationImg.setPivotY(0f); vh.alarmAnimationImg.setRotation(0f);
                }
                vh.alarmAnimationImg.setVisibility(View.GONE);
            } else {
                vh.alarmAnimationImg.setOnClickListener(primary_listener);
                // Only a reminder count of exactly 1 brings up the folder clock. Larger counts
                // take the reset-and-hide path.
                if (reminder_time == 1) {
                    int handled_result = AnimatorManager.updateTarget(111, vh.alarmAnimationImg, true, "markInListAlarm", animations_paylod);
                    // A result of 0 or more shows the image. Only a positive result also sets the
                    // drawable and moves the image under the icon, so a result of 0 keeps whatever
                    // drawable and margins it already has.
                    if (handled_result >= 0) {
                        if (handled_result > 0) {
                            // In this branch is_a_folder is true, so the scale formatted into the
                            // resource name is 3.0.
                            String alarm_animation_res_name = String.format("@drawable;vmg_clock_color_scale=%sf", Float.valueOf(is_a_folder ? 3.0f : 2.625f));
                            vh.alarmAnimationImg.setImageDrawable(ResourceUtils.getDrawable(alarm_animation_res_name));
                            // Done after the drawable is set, because alignBottomCenter measures
                            // the image with its new drawable.
                            alignBottomCenter(vh.alarmAnimationImg, vh.imageView);
                        }
                        vh.alarmAnimationImg.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (0 == AnimatorManager.updateTarget(111, vh.alarmAnimationImg, false, "markInListAlarm", animations_paylod)) {
                        vh.alarmAnimationImg.setPivotX(0f); vh.alarmAnimationImg.setPivotY(0f); vh.alarmAnimationImg.setRotation(0f);
                    }
                    vh.alarmAnimationImg.setVisibility(View.GONE);
                }
                if (null != _long_click_listener) vh.alarmAnimationImg.setOnLongClickListener(long_click_listener);
                if (null != touch_listener) vh.alarmAnimationImg.setOnTouchListener(touch_listener);
            }
        }
        // One date text size is shared by both date texts and the reminder text.
        float dt_size = AppSettings.getDateTextSize();
        // Folders and action rows never show a date in either mode. The unused date text is
        // hidden, so a recycled row never shows two dates.
        if (is_vertical_list) {
            if ((null != vh.dateModTextBottom)) {
                if (is_action_text_line) vh.dateModTextBottom.setVisibility(View.GONE);
                else {
                    vh.dateModTextBottom.setOnClickListener(primary_listener);
                    if (!is_a_folder) {
                        ViewUtils.setTextSize(vh.dateModTextBottom, context, dt_size);
                        vh.dateModTextBottom.setText(mark.getDateText());
                        // setElegantTextHeight needs API level 21, hence the caller's flag is
                        // checked together with the runtime SDK check.
                        if (is_lollipop_or_later && Logger.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP)) vh.dateModTextBottom.setElegantTextHeight(true);
                        vh.dateModTextBottom.setVisibility(View.VISIBLE);
                    } else {
                        vh.dateModTextBottom.setVisibility(View.GONE);
                    }
                }
            }
            if ((null != vh.dateModTextTop)) vh.dateModTextTop.setVisibility(View.GONE);
        } else {
            if ((null != vh.dateModTextTop)) {
                if (is_action_text_line) vh.dateModTextTop.setVisibility(View.GONE);
                else {
                    vh.dateModTextTop.setOnClickListener(primary_listener);
                    vh.dateModTextTop.setVisibility(is_a_folder ? View.GONE : View.VISIBLE);
                    if (!is_a_folder) {
                        ViewUtils.setTextSize(vh.dateModTextTop, context, dt_size);
                        vh.dateModTextTop.setText(mark.getDateText());
                        if (is_lollipop_or_later && Logger.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP)) vh.dateModTextTop.setElegantTextHeight(true);
                    }
                }
            }
            if ((null != vh.dateModTextBottom)) vh.dateModTextBottom.setVisibility(View.GONE);
        }
        // These flags record which of the three texts ended up visible. They decide which texts
        // the alignment block at the end measures and shifts.
        boolean is_text_view_visible = false, is_element_text_view_visible = false, is_reminder_text_view_visible = false;
        if (null != vh.textView) {
            if (is_action_text_line) {
                vh.textView.setVisibility(View.GONE);
            } else {
                is_text_view_visible = true;
                ViewUtils.applyFont(vh.textView, context);
                ViewUtils.setTextSize(vh.textView, AppSettings.getTextSize());
                // Expanded marks use white title text; all other marks use black.
                vh.textView.setTextColor(mark.expanded ? Color.parseColor("#FFFFFF") : Color.parseColor("#000000"));
                vh.textView.setTypeface(vh.textView.getTypeface(), Typeface.BOLD);
                // The title is kept to one line and cut with an ellipsis at its end.
                vh.textView.setSingleLine(true);
                vh.textView.setEllipsize(TextUtils.TruncateAt.END);
                // The expected line size is the text size in pixels times 1.1; if spToPx gives 32
                // px, then 35.2 is passed to getTitleText.
                float font_size_multiplier = 1.1f;
                float one_line_part_size = ViewUtils.spToPx(AppSettings.getTextSize(), context)*font_size_multiplier;
                vh.textView.setText(mark.getTitleText(one_line_part_size, vh.textView.getTextSize(), vh.textView.getPaint()));
                vh.textView.setOnClickListener(primary_listener);
                if (null != _long_click_listener) vh.textView.setOnLongClickListener(long_click_listener);
                if (null != touch_listener) vh.textView.setOnTouchListener(touch_listener);
                if (is_lollipop_or_later && Logger.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP)) vh.textView.setElegantTextHeight(true);
                vh.textView.setVisibility(View.VISIBLE);
            }
        }
        if (null != vh.elementTextView) {
            if (is_action_text_line) {
                vh.elementTextView.setVisibility(View.GONE);
            } else {
                is_element_text_view_visible = true;
                vh.elementTextView.setOnClickListener(primary_listener);
                ViewUtils.applyFont(vh.elementTextView, context);
                ViewUtils.setTextSize(vh.elementTextView, AppSettings.getElementTextSize());
                vh.elementTextView.setLineSpacing(0f, AppSettings.getMarksLineSpacing());
                vh.elementTextView.setTextColor(mark.expanded ? Color.parseColor("#FFFFFF") : Color.parseColor("#767676"));
                vh.elementTextView.setEllipsize(TextUtils.TruncateAt.END);
                // A null codec gives empty text, so a recycled row does not keep the previous
                // mark's element text.
                if (null != mark.codec) {
                    String element_text = mark.getElementText();
                    vh.elementTextView.setText(element_text);
                } else {
                    vh.elementTextView.setText("");
                }
                vh.elementTextView.setOnClickListener(primary_listener);
                if (null != _long_click_listener) vh.elementTextView.setOnLongClickListener(long_click_listener);
                if (null != touch_listener) vh.elementTextView.setOnTouchListener(touch_listener);
                if (is_lollipop_or_later && Logger.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP)) vh.elementTextView.setElegantTextHeight(true);
                vh.elementTextView.setVisibility(View.VISIBLE);
            }
        }
        // Folders always hide the reminder layout. Other marks show it only when the reminder
        // count is 0 or more, and only then are its image and text filled.
        if (null != vh.reminderLayout) {
            if (is_action_text_line) vh.reminderLayout.setVisibility(View.GONE);
            else {
                vh.reminderLayout.setOnClickListener(primary_listener);
                if (is_a_folder) vh.reminderLayout.setVisibility(View.GONE);
                else {
                    boolean show_reminder_btn = reminder_time >= 0;
                    if (show_reminder_btn) {
                        if (null != vh.reminderImg) {
                            vh.reminderImg.setImageDrawable(ResourceUtils.getDrawable("$user_image;@drawable;vmg_empty_scale=2.5f;vmg_clock_color"));
                            if (null != _long_click_listener) vh.reminderImg.setOnLongClickListener(long_click_listener);
                            if (null != touch_listener) vh.reminderImg.setOnTouchListener(touch_listener);
                        }
                        if (null != vh.reminderText) {
                            ViewUtils.setTextSize(vh.reminderText, context, dt_size);
                            vh.reminderText.setText(mark.getReminderText());
                            if (is_lollipop_or_later && Logger.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP)) vh.reminderText.setElegantTextHeight(true);
                            if (null != _long_click_listener) vh.reminderText.setOnLongClickListener(long_click_listener);
                            if (null != touch_listener) vh.reminderText.setOnTouchListener(touch_listener);
                        }
                    }
                    vh.reminderLayout.setVisibility(show_reminder_btn ? View.VISIBLE : View.GONE);
                    // The reminder text joins the alignment block only when its layout is shown.
                    is_reminder_text_view_visible = show_reminder_btn;
                }
                if (null != _long_click_listener) vh.reminderLayout.setOnLongClickListener(long_click_listener);
                if (null != touch_listener) vh.reminderLayout.setOnTouchListener(touch_listener);
            }
        }
        // The menu button is tagged with the mark so that the shared click listener can tell which
        // row it came from. For an expanded folder it is made INVISIBLE rather than GONE, so it
        // keeps its space and the row layout does not shift.
        if (null != vh.menuBtn) {
            if (is_action_text_line) vh.menuBtn.setVisibility(View.GONE);
            else {
                vh.menuBtn.setImageDrawable(ResourceUtils.getDrawable("@drawable;vmg_message_menu"));
                vh.menuBtn.setTag(mark);
                vh.menuBtn.setOnClickListener(_click_listener);
                boolean unvisible = mark.folder && mark.expanded;
                vh.menuBtn.setVisibility(unvisible ? View.INVISIBLE : View.VISIBLE);
            }
        }
        // The menu button layout is touched only when a click listener was supplied; otherwise it
        // keeps whatever state it had.
        if ((null != _click_listener) && (null != vh.menuBtnLayout)) {
            vh.menuBtnLayout.setVisibility(is_action_text_line ? View.GONE : View.VISIBLE);
            vh.menuBtnLayout.setTag(mark);
            vh.menuBtnLayout.setOnClickListener(_click_listener);
        }
        if (null != vh.totalLayout) {
            ViewUtils.applyFont(vh.totalLayout, context);
            vh.totalLayout.setOnClickListener(primary_listener);
            vh.totalLayout.setBackgroundColor(color);
        }
        if (null != vh.bottomLineLayout) {// setup separator line only for not expanded views, or ^different non-expanded folders^
            if (is_action_text_line) vh.bottomLineLayout.setVisibility(View.GONE);
            else {
                // The separator shows only under marks that are not expanded and not in the last
                // row. With a count of 5, the row at position 4 gets none.
                boolean show_separator = !mark.expanded && (position != (count - 1));
                // For example, a folder at position 2 followed by a non-folder at position 3 gets
                // no separator.
                if (is_a_folder) {// a folder shows the separator only when the next mark is a folder too
                    // The position check repeats the last-row test so that marks.get never reads
                    // past the end of the list.
                    if (show_separator && (position < (count - 1))) {
                        Mark next_mark = marks.get(position + 1);
                        if (null != next_mark) show_separator = next_mark.folder;
                    }
                }
                // The line starts after the icon. With a 100 px square and 5 dp equal to 10 px,
                // the indent is 110 and the padding is 120.
                vh.bottomLineLayout.setPadding(indent_width + ViewUtils.dpToPx(5, context), 0, 0, 0);
                // INVISIBLE rather than GONE keeps the line's height, so rows with and without a
                // separator stay the same height.
                vh.bottomLineLayout.setVisibility(show_separator ? View.VISIBLE : View.INVISIBLE);
                if (show_separator) {// update color scheme
                    // Folders use one shade for both lines; other marks use two different shades.
                    if (null != vh.bottomLineTopColor) vh.bottomLineTopColor.setBackgroundColor(Color.parseColor(is_a_folder ? "#F3F4F7" : "#DEE5EB"));
                    if (null != vh.bottomLineBottomColor) vh.bottomLineBottomColor.setBackgroundColor(Color.parseColor(is_a_folder ? "#F3F4F7" : "#D3D7DD"));
                }
            }
        }
        if (null != vh.elementScrollView) {
            vh.elementScrollView.setVisibility(is_action_text_line ? View.GONE : View.VISIBLE);
            vh.elementScrollView.setOnClickListener(primary_listener);
        }
        // For each visible text, the measured height minus its baseline is the part below the
        // baseline and goes into corrections. The total height adds each text's height minus twice
        // that part. For example, a 40 px text with its baseline at 30 has a correction of 10 and
        // adds 20 to the total.
        if (is_lollipop_or_later && Logger.isSdkAtLeast(Build.VERSION_CODES.LOLLIPOP) && (null != vh.allTextParentLayout)) {// main idea to vertical align all small controls in two texts
            ArrayList<TextView> a_all_texts = new ArrayList<>();
            if (is_text_view_visible) a_all_texts.add(vh.textView);
            if (is_element_text_view_visible) a_all_texts.add(vh.elementTextView);
            if (is_reminder_text_view_visible) a_all_texts.add(vh.reminderText);
            if (a_all_texts.size() > 0) {
                int[] corrections = new int[a_all_texts.size()];
                int[] sub_corrections = new int[a_all_texts.size()];
                int total_text_height = 0;
                // The width limit is the window width when the context is an Activity, and 0
                // otherwise.
                int max_allowed_text_width = (context instanceof Activity) ? DisplayUtils.getWindowDisplaySize((Activity)context).x : 0;
                for (int i = 0; i < a_all_texts.size(); ++i) {
                    TextView text_view = a_all_texts.get(i);
                    // Each text is measured with at most that width and an unbounded height,
                    // before layout, so that its height and baseline can be read here.
                    text_view.measure(View.MeasureSpec.makeMeasureSpec(max_allowed_text_width, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                    final int fixed_text_view_height = text_view.getMeasuredHeight();
                    int baseline = text_view.getBaseline();
                    sub_corrections[i] = baseline;
                    corrections[i] = fixed_text_view_height - baseline;
                    total_text_height += fixed_text_view_height - 2 * corrections[i];
                }
                // The parent is measured unbounded in both directions, only to get the height that
                // is compared against the screen height below.
                vh.allTextParentLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                // The reference height is never below a list row's height, even when the text parent
                // measures shorter.
                final int max_allowed_height_in_list_for_single_row_alignment = Math.max(vh.allTextParentLayout.getMeasuredHeight(), ResourceUtils.getScreenSize().height);
                if (a_all_texts.size() == 1) {
                        // With one text, its parent is moved down by half the gap between the
                        // reference height and the text's full height (total plus both
                        // corrections). For a 40 px text and a 144 px reference the shift is 52.
                        float vertical_shift = max_allowed_height_in_list_for_single_row_alignment - (total_text_height + 2*corrections[0]);
                        // The text's parent is moved rather than the text itself, so anything
                        // placed beside the text in that parent moves with it.
                        View parent_of_text = (View)(a_all_texts.get(0)).getParent();
                        parent_of_text.setTranslationY(vertical_shift*0.5f);
                } else if (a_all_texts.size() == 2) {
                        // The shift is three quarters of the first two corrections added together,
                        // but never less than the first. With corrections of 10 and 6, the sum is
                        // 16 and the shift is 12.
                        int vertical_shift_0 = corrections[0];
                        int vertical_shift_1 = vertical_shift_0 + corrections[1];
                        int vertical_shift_prototype = 3*vertical_shift_1/4;
                        if (vertical_shift_prototype < vertical_shift_0) vertical_shift_prototype = vertical_shift_0;
                        // The second text is moved through its grandparent and the first through
                        // its parent. This relies on how the row layout nests these views, and
                        // each getParent result is cast to View.
                        View parent_1_of_text = (View)(a_all_texts.get(1)).getParent().getParent(), parent_0_of_text = (View)(a_all_texts.get(0)).getParent();
                        // Continuing the example, the second text's group moves by 12 minus 16,
                        // which is 4 px up. For a 144 px reference and a total of 38, the first
                        // parent moves by (144 minus 38 minus 12) divided by 2, minus 10, which is
                        // 37.
                        parent_1_of_text.setTranslationY(vertical_shift_prototype - vertical_shift_1);
                        parent_0_of_text.setTranslationY((max_allowed_height_in_list_for_single_row_alignment - total_text_height - vertical_shift_prototype)*0.5f - (1f)*corrections[0]);
                } else if (a_all_texts.size() == 3) {
                        // Each shift adds up the corrections of two neighbouring texts, and three
                        // quarters of the larger one is used. With corrections of 10, 6 and 4, the
                        // shifts are 16 and 10, and integer division gives 12.
                        int vertical_shift_1 = corrections[0] + corrections[1];
                        int vertical_shift_2 = corrections[1] + corrections[2];
                        int vertical_shift_prototype = 3*Math.max(vertical_shift_1, vertical_shift_2)/4;
                        View parent_1_of_text = (View)(a_all_texts.get(1)).getParent().getParent(), parent_2_of_text = (View)(a_all_texts.get(2)).getParent().getParent(),
                             parent_0_of_text = (View)(a_all_texts.get(0)).getParent();
                        // Continuing the example, the second text's group moves 4 px up and the
                        // third text's group moves 2 px down.
                        parent_1_of_text.setTranslationY(vertical_shift_prototype - vertical_shift_1);
                        parent_2_of_text.setTranslationY(vertical_shift_prototype - vertical_shift_2);
                        // The first parent is centred in the reference height after twice the
                        // shared shift is taken away, then raised by its own correction.
                        parent_0_of_text.setTranslationY((max_allowed_height_in_list_for_single_row_alignment - total_text_height - 2*vertical_shift_prototype)*0.5f - (1f)*corrections[0]);
                }
            }
        }
        // Reached only when the early return at the top was not taken, so entry and exit logs
        // appear in pairs only for bound rows.
        Logger.log("MLAFVFM", "fillViewForMark<");
    }
    /**
     * Returns "" for a null codec; otherwise it returns whatever the codec's getText gives.
     */
    public static String getTextOrEmpty(ElementCodec codec) {
        if (null == codec) return "";
        return codec.getText();
    }
    /**
     * Returns 0 without resizing anything when either view is null. Otherwise it measures the
     * image at its natural size and turns the parent's layout params into a square.
     */
    public static int sizeLayoutForImage(Context context, RelativeLayout view_parent, ImageView view) {
        if (null == view_parent) return 0;
        if (null == view) return 0;
        ViewGroup.LayoutParams layout_params_for_parent = view_parent.getLayoutParams();
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        final int raw_height = view.getMeasuredHeight();
        final int raw_width = view.getMeasuredWidth();
        int add_constant_padding = ViewUtils.dpToPx(5, context);
        // A 30 by 40 image has a diagonal of 50, so half of it is 25, adding 1 gives 26, and the
        // side is 52.
        int square_side_size = 2*(((int)(0.5*Math.sqrt((double)(raw_width*raw_width + raw_height*raw_height)))) + 1);// square side that fits the image's diagonal
        // The parent's existing layout params are changed in place and then set again, so the
        // parent requests a new layout.
        layout_params_for_parent.height = square_side_size;
        layout_params_for_parent.width = square_side_size;
        view_parent.setLayoutParams(layout_params_for_parent);
        return square_side_size;
    }
    /**
     * Sets margins so that the view's bottom lines up with the bottom of the other image and it is
     * centred across that image's width. For a 100 by 100 image and a 40 by 30 view, the left
     * margin is 30 and the top margin is 70. The view's layout params must be RelativeLayout
     * params, or the cast fails.
     */
    public static void alignBottomCenter(ImageView view, ImageView align_to_bottom_of) {
        if (null == view) return;
        if (null == align_to_bottom_of) return;
        align_to_bottom_of.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        final int main_height = align_to_bottom_of.getMeasuredHeight();
        final int main_width = align_to_bottom_of.getMeasuredWidth();
        view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // Both views are measured unbounded, so their natural sizes are used no matter what layout
        // pass has or has not run yet.
        int height_to_lift = view.getMeasuredHeight();
        int half_indent_left = (main_width - view.getMeasuredWidth())/2;
        RelativeLayout.LayoutParams layout_params = (RelativeLayout.LayoutParams)view.getLayoutParams();
        layout_params.setMargins(half_indent_left, main_height - height_to_lift, 0, 0);
        view.setLayoutParams(layout_params);
    }
}
