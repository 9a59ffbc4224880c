/*
 * Binds chat messages to the rows of a ListView. getView inflates or reuses a row, keeps its child
 * views in a ViewHolder, then fills in the bubble, text, quote, marks, attachments and status line
 * for one MessageItem. Markup parsing is costly, so the parsed text, quote, image URLs,
 * attachments and line count are stored on the MessageItem and reused on later binds, unless the
 * parser reported unresolved ids. Widths start from availableWidth, lose the bubble's nine-patch
 * padding and flow into the text, quote and attachment widths. Adapter-wide state covers the link
 * selection, highlight spans, cached icon sizes and an update-depth counter, and
 * notifyDataSetChanged runs and clears a one-shot pending listener.
 */
package app.adapter;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.net.Uri;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.BackgroundColorSpan;
import android.text.style.URLSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import app.marks.AppSettings;
import app.ui.AnimatorManager;
import app.ui.BackgroundHelper;
import app.ui.FileLinks;
import app.ui.JsonUtils;
import app.ui.LinkOpener;
import app.ui.LinkTouchHelper;
import app.ui.LogUtils;
import app.ui.MessageActions;
import app.ui.ResourceUtils;
import app.ui.UrlBuilder;
import app.ui.UrlChecker;
import app.ui.ViewUtils;
import helpers.ThemeColors;

import app.element.AvatarLoader;
import app.model.Contact;
import model.ElementCodec;
import app.elements.ElementFactory;

import app.db.DatabaseHelper;

import core.CurrentUser;
import logging.Logger;

import app.store.MarksStore;
import app.store.MessageCommands;

import app.text.ChatLabels;
import app.util.StringUtils;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.talvovan.app_288000054410.BaseActivity;
import ru.talvovan.app_288000054410.R;
import ru.talvovan.app_288000054410.utils.FixedLineNumberLayout;
import ru.talvovan.app_288000054410.utils.FlowLayout;
import ru.talvovan.app_288000054410.utils.TextViewWithPostfix;

/**
 * List adapter for the message rows of one chat. The caller owns the message list and the
 * listeners given to the constructor. The public padding and width fields are read on every bind,
 * so a change to them takes effect when the next rows are bound.
 */
public class MessageListAdapter extends BaseItemAdapter
{
    /**
     * Shares, between clearSelection and each row's link handler, the one Spannable whose link
     * text was selected by a long press, so a later tap or bind can clear that selection in
     * whichever row holds it.
     */
    public static final class SelectionHolder
    {
        /**
         * Null while no link selection is active; it is set only in the long-press branch of the
         * link handler.
         */
        Spannable selectedText;
    }
    private final BaseActivity activity;
    /**
     * The caller's list, kept by reference: getCount and getItem read it directly, so changes to
     * it show only after notifyDataSetChanged.
     */
    private List<MessageItem> messages;

    /**
     * Set of message keys tested by isPrivateSender; a key found here makes getView pick the
     * alternate bubble drawables. It must be non-null, since isPrivateSender calls size() on it
     * without a check.
     */
    private Logger.ElementKey.MessageIdSet chatMembers;
    private View.OnLongClickListener itemLongClickListener;
    private View.OnClickListener menuClickListener;
    /**
     * One-shot callback: notifyDataSetChanged calls it once with a null view and then drops it.
     */
    public View.OnClickListener pendingClickListener;
    private ReloadListener reloadListener;
    /**
     * Chat id sent along with the expand/collapse action from a row's more button.
     */
    public int chatId = 0;
    private View.OnClickListener senderClickListener;

    private ListView listView;
    private int pendingWidth = -1;
    private float cachedPadding = -1;
    private int statusIconWidth = -1;
    private int statusIconHeight = -1;
    /**
     * Width in pixels that getView starts from for every row. Text, quote and attachment widths
     * all come from it after subtracting textWidthReserve, the bubble padding and fixed margins,
     * so it should hold the list's width before rows are bound.
     */
    public int availableWidth = 0;

    /**
     * Callback fired by reloadIfNeeded when a message reports that it needs reloading.
     */
    public interface ReloadListener
    {
        public void onReload();
    }
    /**
     * Collapses the selection left by a long-pressed link to offset 0 and forgets that text, so at
     * most one link selection stays visible; getView calls it on every bind.
     */
    public void clearSelection()
    {
        if (null != selectionHolder)
        {
            if (null != selectionHolder.selectedText)
            {
                Selection.setSelection(selectionHolder.selectedText, 0, 0);
                selectionHolder.selectedText = null;
            }
        }
    }
    /**
     * Per-message cache of image URLs as tagged text, keyed by group id and message id.
     * updateImageUrls fills it when a message's markup is parsed, and getCachedText reads it back.
     */
    private HashMap<Logger.ElementKey, String> textByMessageId = new HashMap();
    /**
     * Encodes image URLs as one string of numbered tags plus a count tag. For example, two URLs a
     * and b give <img_url_0>a</img_url_0><img_url_1>b</img_url_1><img_count>2</img_count>. A null
     * or empty list removes the entry instead, so a message that no longer has images leaves no
     * old text behind.
     */
    private void updateImageUrls(MessageItem msg, ArrayList<String> img_urls)
    {
        if (null == msg)
            return;
        // Same group id and id pair that getItemId combines into the row id.
        Logger.ElementKey msg_id = new Logger.ElementKey(msg.groupId, msg.id);
        if (null == img_urls || img_urls.size()==0)
        {
            textByMessageId.remove(msg_id);
        } else
        {
            StringBuilder sb = new StringBuilder();
            for (int i=0; i<img_urls.size(); i++)
            {
                // Tag names count from zero, so the first URL is img_url_0, and the count tag
                // holds the number of URLs rather than the last index.
                String tn = String.format("img_url_%d", i);
                sb.append(String.format("<%s>%s</%s>", tn, img_urls.get(i), tn));
            }
            sb.append(String.format("<%s>%d</%s>", "img_count", img_urls.size(), "img_count"));
            textByMessageId.put(msg_id, sb.toString());
        }
    }

    /**
     * Returns the tagged image URL text stored by updateImageUrls. It gives null for a null key,
     * or for a message whose markup has not been parsed with images.
     */
    public  String getCachedText(Logger.ElementKey msg_id)
    {
        if (null == msg_id)
            return null;
        return textByMessageId.get(msg_id);
    }
    /**
     * Click handlers for the attention flag, the reminder bell and the favorite mark; getView tags
     * each of those views with its MessageItem before attaching them.
     */
    private View.OnClickListener attentionClickListener;
    private View.OnClickListener reminderClickListener;
    private View.OnClickListener moreClickListener;
    /**
     * Side padding in pixels for outgoing and incoming rows, 50dp from the constructor. Outgoing
     * rows are padded on the left and incoming rows on the right, so each bubble sits toward its
     * own side.
     */
    public int outgoingPadding = 0;
    public int incomingPadding = 0;
    /**
     * Bottom padding given only to the last row.
     */
    public int lastItemPadding = 0;
    /**
     * Width taken from availableWidth before the bubble padding: the side padding plus 15dp.
     */
    public int textWidthReserve = 0;
    /**
     * Message text size in pixels, applied to every row's text view.
     */
    public float baseTextSize = 0;
    /**
     * Holds a row's child views so a recycled row skips every findViewById call; getView stores it
     * as the row view's tag and reads it back from convertView.
     */
    public static final class ViewHolder
    {
        TextView dateText;
        TextViewWithPostfix messageText;
        LinearLayout mainLayout;
        public RelativeLayout totalLayout;
        LinearLayout contentLayout;
        RelativeLayout attachmentsContainer;
        FixedLineNumberLayout attachmentsPanel;

        LinearLayout dateLayout;
        LinearLayout textLayout;
        LinearLayout moreLayout;
        LinearLayout infoBgLayout;
        ImageView moreImage;
        ImageView dummyMenuImage;

        LinearLayout menuLayout;
        ImageView menuImage;
        LinearLayout statusLayout;
        TextView statusTimeText;
        ImageView statusImage;
        LinearLayout authorLayout;
        ImageView authorImage;
        TextView authorName;
        TextView authorDate;
        LinearLayout quoteLayout;
        LinearLayout quoteTopLine;
        TextView quoteSenderName;
        TextView quoteTime;
        TextView quoteText;
        LinearLayout leftFavoriteLayout;
        ImageView leftFavoriteImage;
        LinearLayout leftFlagLayout;
        ImageView leftFlagImage;

        LinearLayout leftReminderLayout;
        ImageView leftReminderImage;
        LinearLayout rightFavoriteLayout;
        ImageView rightFavoriteImage;
        LinearLayout rightFlagLayout;
        ImageView rightFlagImage;
        LinearLayout rightReminderLayout;
        ImageView rightReminderImage;

        int cachedWidth;
        int cachedHeight;

        /**
         * Left and right mark panels: outgoing rows use the left set, incoming rows the right set,
         * and the other side is hidden on each bind.
         */
        FlowLayout leftDummyFlow;
        RelativeLayout msgTotalLayout;

        FlowLayout rightDummyFlow;
        LinearLayout leftDummyTotalLayout;
        LinearLayout rightDummyTotalLayout;
    }

    /**
     * Maps each Spannable to the background span placed on it, so clearHighlights can remove
     * exactly those spans.
     */
    private HashMap<Spannable, BackgroundColorSpan> highlightSpans = new HashMap();
    /**
     * Removes every recorded highlight span from its text and empties the map. getView calls it at
     * the end of each bind, and each row's touch listener calls it on any touch, so highlights
     * vanish at the first interaction.
     */
    public void clearHighlights()
    {
        if (null != highlightSpans)
        {
            for (java.util.Map.Entry<Spannable, BackgroundColorSpan> item: highlightSpans.entrySet())
            {
                if (null != item.getKey() && null!=item.getValue())
                    item.getKey().removeSpan(item.getValue());
            }
            highlightSpans.clear();
        }
    }



    /**
     * Stores the collaborators and derives pixel sizes once from the activity's density: 50dp side
     * padding, 5dp last-row padding and a 65dp text reserve. At a density of 2 these come to about
     * 100, 10 and 130 pixels.
     */
    public MessageListAdapter(BaseActivity a, ListView listView, List<MessageItem> messages, Logger.ElementKey.MessageIdSet chat_members,
                              View.OnLongClickListener lngclk,
                              View.OnClickListener menu_click_lstnr,
                              ReloadListener rloud_lstnr,
                              int chat_id,
                              View.OnClickListener sender_click_listener,
                              View.OnClickListener more_click_listener,
                              View.OnClickListener attention_click_listener,
                              View.OnClickListener reminder_click_listener
                              )
    {
        super(a, R.layout.one_message_layout);
        this.activity = a;
        this.messages = messages;
        this.chatMembers = chat_members;
        this.itemLongClickListener = lngclk;
        this.menuClickListener = menu_click_lstnr;
        this.reloadListener = rloud_lstnr;
        this.chatId = chat_id;
        this.listView = listView;
        this.senderClickListener = sender_click_listener;
        this.attentionClickListener = attention_click_listener;
        this.reminderClickListener = reminder_click_listener;
        moreClickListener = more_click_listener;

        incomingPadding = outgoingPadding = ViewUtils.dpToPx(50, activity);
        lastItemPadding = ViewUtils.dpToPx(5, activity);
        textWidthReserve = outgoingPadding +  ViewUtils.dpToPx(15, activity);
        // Computed from the text size setting as it is now; rows pick up a later setting only if
        // this public field is updated.
        baseTextSize =  ViewUtils.spToPx(AppSettings.getTextSize(), activity);

        // Created once here and then shared by the link handlers of all rows.
        selectionHolder = new SelectionHolder();
    }

    private SelectionHolder selectionHolder;
    /**
     * Nesting counter: beginUpdate and endUpdate move it by one, and isUpdating reports whether it
     * is above zero. Paired calls can therefore nest; for example, two begins and one end still
     * count as updating.
     */
    private int updateDepth = 0;

    /**
     * Drops any unmatched begin calls by forcing the counter back to zero.
     */
    public void resetUpdates()
    {
        updateDepth = 0;
    }
    public void beginUpdate()
    {
        updateDepth++;

    }
    public void endUpdate()
    {
        updateDepth--;
    }
    public boolean isUpdating()
    {
        return updateDepth>0;
    }
    @Override
    public int getCount()
    {
        // Row count is the list size, so an empty list gives zero rows.
        return messages.size();
    }

    @Override
    public Object getItem(int pos)
    {
        return messages.get(pos);
    }

    /**
     * Builds the row id from the message's group id and id through Logger.makeId; anything that is
     * not a MessageItem, including null, maps to 0.
     */
    @Override
    public long getItemId(int pos)
    {
        Object obj = getItem(pos);
        if (null == obj || !(obj instanceof MessageItem))
            return 0;
        MessageItem item = (MessageItem) obj;
        return Logger.makeId(item.groupId, item.id);
    }

    /**
     * Declaring stable ids lets ListView keep row identity across notifyDataSetChanged. This
     * relies on each group id and id pair giving a distinct id.
     */
    @Override
    public boolean hasStableIds()
    {
        return true;
    }

    /**
     * Registers a callback to run once on the next notifyDataSetChanged, replacing any earlier one
     * that has not yet run.
     */
    public void setPendingClickListener(View.OnClickListener listener)
    {
        pendingClickListener = listener;
    }

    /**
     * Height of the more-button image, measured once by the first collapsible row and shared by
     * all adapters through this static field; -1 means not measured yet.
     */
    public static int measuredLayoutHeight = -1;
    /**
     * Picks one of eight bubble backgrounds: incoming or outgoing, first in its group or not, and
     * the alternate set when b is true. For example, an outgoing message that is not first in its
     * group, with b false, gets outcoming2. A null message gives 0.
     */
    private int getBubbleDrawable(MessageItem msg, boolean b)
    {
        int res_id = 0;
        if (null!=msg)
        {
            res_id = (!msg.outgoing) ?
                    (msg.firstInGroup ?
                            (b ? R.drawable.search_incoming1 : R.mipmap.incoming):
                            (b ? R.drawable.search_incoming2 : R.mipmap.incoming2) ):
                    (msg.firstInGroup ?
                            (b ? R.drawable.search_outcoming1 : R.mipmap.outcoming):
                            (b ? R.drawable.search_outcoming2 : R.mipmap.outcoming2) );

        }
        return res_id;
    }

    /**
     * Top inset in dp for the mark panels: 11 for the first message of a group and 2 otherwise,
     * the same in both directions, and 0 for null.
     */
    private int getStatusIconInset(MessageItem msg)
    {
        int res_id = 0;
        if (null!=msg)
        {
            if (!msg.outgoing)
                res_id = (msg.firstInGroup ? 11 : 2);
            else
                res_id = (msg.firstInGroup ? 11 : 2);
        }
        return res_id;
    }
    /**
     * Binds one message row. The steps run in this order because each uses earlier results: reuse
     * or build the holder, set the sides and the menu, choose the bubble and derive widths from
     * its padding, show marks, parse or reuse the text and quote, apply the time postfix and
     * status icons, decide on collapsing, install link handling, then place the original author,
     * the attachments and the status line under them. Where a condition turns a feature off, its
     * views are reset, because a recycled row still carries the previous message's state.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        MessageItem item = (MessageItem) getItem(position);
        if (null == item)
            return convertView;
        // Only the last row gets lastItemPadding at the bottom.
        boolean is_last = (position == getCount() - 1);

        // Every width below starts from availableWidth as it is at bind time.
        int main_layout_width = availableWidth;


        View v;
        ViewHolder vh = new ViewHolder();
            // A new row inflates the layout and fills the holder. A recycled row reuses the holder
            // stored in its tag, and the holder just created is dropped.
            if (convertView == null)
            {
                v = BaseActivity.getInflater(activity).inflate(R.layout.one_message_layout, null);
                TextViewWithPostfix msgText = (TextViewWithPostfix)v.findViewById(R.id.msgText);
                TextView msgDate = (TextView) v.findViewById(R.id.msgDate);
                LinearLayout mml = (LinearLayout) v.findViewById(R.id.messageMainLayout);
                LinearLayout tl = (LinearLayout) v.findViewById(R.id.messageTextLayout);
                LinearLayout dl = (LinearLayout) v.findViewById(R.id.messageDateLayout);
                RelativeLayout ml = (RelativeLayout) v.findViewById(R.id.messageTotalLayout);

                LinearLayout mcml = (LinearLayout) v.findViewById(R.id.messageContentMainLayout);
                RelativeLayout mfarl = (RelativeLayout) v.findViewById(R.id.messageFileAttachmentsRelativeLayout);
                FixedLineNumberLayout mfap = (FixedLineNumberLayout) v.findViewById(R.id.messageFileAttachmentsPanel);

                LinearLayout mbl_info_bg = (LinearLayout) v.findViewById(R.id.messageInfoBgLayout);

                LinearLayout mml_more = (LinearLayout) v.findViewById(R.id.messageMoreImgLayout);
                ImageView mimg_more = (ImageView) v.findViewById(R.id.messageMoreImg);

                ImageView miv = (ImageView) v.findViewById(R.id.msgDummyMenuImg);
                LinearLayout mimgl = (LinearLayout) v.findViewById(R.id.msgContextMenuImgLayout);
                ImageView imgmenu = (ImageView) v.findViewById(R.id.msgContextMenuImg);

                LinearLayout msg_status_layout = (LinearLayout)v.findViewById(R.id.messageFileAttachmentsMsgTimeStatus);
                TextView msgstatus_time = (TextView) v.findViewById(R.id.messageFileAttachmentsMsgTimeTextView);
                ImageView msgstatus_img = (ImageView)v.findViewById(R.id.messageFileAttachmentsMsgStatusImg);

                LinearLayout msg_oa_layout = (LinearLayout)v.findViewById(R.id.messageOriginalAuthorLayout);
                ImageView msg_aoa_img = (ImageView)v.findViewById(R.id.messageOriginalAuthorImg);
                TextView msg_oa_author = (TextView) v.findViewById(R.id.messageOriginalAuthorName);
                TextView msg_oa_date = (TextView) v.findViewById(R.id.messageOriginalSendDate);

                LinearLayout msg_qt_view =  (LinearLayout)v.findViewById(R.id.messageContentQuoteView);
                LinearLayout msg_qt_view_toplayout =  (LinearLayout)v.findViewById(R.id.messageContentQuoteContentTopLine);
                TextView msg_qt_view_sender_name =   (TextView) v.findViewById(R.id.messageContentQuoteSenderName);
                TextView msg_qt_view_time =   (TextView) v.findViewById(R.id.messageContentQuoteTimeValue);
                TextView msg_qt_view_text =   (TextView) v.findViewById(R.id.messageContentQuoteTextValue);


                LinearLayout msg_leftfavorite_layout = (LinearLayout)v.findViewById(R.id.msgFavoriteImgLeftLayout);
                ImageView msg_leftfavorite_img = (ImageView)v.findViewById(R.id.msgFavoriteImgLeft);
                LinearLayout msg_leftflag_layout = (LinearLayout)v.findViewById(R.id.msgMarkFlagImgLeftLayout);
                ImageView msg_leftflag_img = (ImageView)v.findViewById(R.id.msgMarkFlagImgLeft);
                LinearLayout msg_leftreminder_layout = (LinearLayout)v.findViewById(R.id.msgMarkReminderImgLeftLayout);
                ImageView msg_leftreminder_img = (ImageView)v.findViewById(R.id.msgMarkReminderImgLeft);


                LinearLayout msg_rightfavorite_layout = (LinearLayout)v.findViewById(R.id.msgFavoriteImgRightLayout);
                ImageView msg_rightfavorite_img = (ImageView)v.findViewById(R.id.msgFavoriteImgRight);
                LinearLayout msg_rightflag_layout = (LinearLayout)v.findViewById(R.id.msgMarkFlagImgRightLayout);
                ImageView msg_rightflag_img = (ImageView)v.findViewById(R.id.msgMarkFlagImgRight);
                LinearLayout msg_rightreminder_layout = (LinearLayout)v.findViewById(R.id.msgMarkReminderImgRightLayout);
                ImageView msg_rightreminder_img = (ImageView)v.findViewById(R.id.msgMarkReminderImgRight);

                FlowLayout msg_left_dummy_flow = (FlowLayout) v.findViewById(R.id.messageMsgDummyLeftLayout);
                RelativeLayout msg_msg_total_layout = (RelativeLayout) v.findViewById(R.id.messageMsgTotalLayout);
                FlowLayout msg_right_dummy_flow = (FlowLayout) v.findViewById(R.id.messageMsgDummyRightLayout);

                LinearLayout msg_left_dummy_full_layout = (LinearLayout)v.findViewById(R.id.messageMsgDummyLeftTotalLayout);
                LinearLayout msg_right_dummy_full_layout = (LinearLayout)v.findViewById(R.id.messageMsgDummyRightTotalLayout);

                vh.dateText = msgDate;
                vh.messageText = msgText;
                vh.mainLayout = mml;
                vh.totalLayout = ml;

                vh.contentLayout = mcml;
                vh.attachmentsContainer = mfarl;
                vh.attachmentsPanel = mfap;

                vh.dateLayout = dl;
                vh.textLayout = tl;
                vh.infoBgLayout = mbl_info_bg;
                vh.moreLayout = mml_more;
                vh.moreImage = mimg_more;
                vh.dummyMenuImage = miv;
                vh.menuLayout = mimgl;
                vh.menuImage = imgmenu;
                vh.statusLayout = msg_status_layout;
                vh.statusTimeText = msgstatus_time;
                vh.statusImage = msgstatus_img;

                vh.authorLayout = msg_oa_layout;
                vh.authorImage = msg_aoa_img;
                vh.authorName = msg_oa_author;
                vh.authorDate = msg_oa_date;

                vh.quoteLayout = msg_qt_view;
                vh.quoteTopLine = msg_qt_view_toplayout;
                vh.quoteSenderName = msg_qt_view_sender_name;
                vh.quoteTime = msg_qt_view_time;
                vh.quoteText = msg_qt_view_text;

                vh.leftFavoriteLayout = msg_leftfavorite_layout;
                vh.leftFavoriteImage = msg_leftfavorite_img;
                vh.leftFlagLayout = msg_leftflag_layout;
                vh.leftFlagImage = msg_leftflag_img;
                vh.leftReminderLayout = msg_leftreminder_layout;
                vh.leftReminderImage = msg_leftreminder_img;

                vh.rightFavoriteLayout = msg_rightfavorite_layout;
                vh.rightFavoriteImage = msg_rightfavorite_img;
                vh.rightFlagLayout = msg_rightflag_layout;
                vh.rightFlagImage = msg_rightflag_img;
                vh.rightReminderLayout = msg_rightreminder_layout;
                vh.rightReminderImage = msg_rightreminder_img;
                vh.cachedWidth = -1;
                vh.cachedHeight = -1;

                vh.msgTotalLayout = msg_msg_total_layout;

                vh.leftDummyFlow = msg_left_dummy_flow;
                vh.rightDummyFlow = msg_right_dummy_flow;

                vh.leftDummyTotalLayout = msg_left_dummy_full_layout;
                vh.rightDummyTotalLayout = msg_right_dummy_full_layout;
                // The holder has to be stored as the tag, because the recycled branch casts the
                // tag back to a ViewHolder.
                v.setTag(vh);

            } else
            {
                vh = (ViewHolder) convertView.getTag();
                v = convertView;
            }


            FlowLayout curr_dummy_flow = null;
            int bottomPadding = (is_last) ? lastItemPadding : 0;
            int leftPadding = 0;
            int rightPadding = 0;

            // Outgoing rows get left padding and right gravity, incoming rows the reverse. For
            // example, with 100px of side padding an outgoing bubble cannot use the leftmost 100px
            // of the row.
            if (item.outgoing)
            {
                leftPadding = outgoingPadding;
                rightPadding = 0;
                vh.mainLayout.setGravity(Gravity.RIGHT);
                vh.infoBgLayout.setGravity(Gravity.RIGHT);
            }
            else
            {
                leftPadding = 0;
                rightPadding = incomingPadding;
                vh.mainLayout.setGravity(Gravity.LEFT);
                vh.infoBgLayout.setGravity(Gravity.LEFT);
            }
            // Only the panel on the message's inner side can be visible: left for outgoing, right
            // for incoming.
            vh.leftDummyTotalLayout.setVisibility(item.outgoing ? View.VISIBLE : View.GONE);
            vh.leftDummyTotalLayout.setPadding(0, ViewUtils.dpToPx(getStatusIconInset(item), activity),  0, 0);
            vh.rightDummyTotalLayout.setVisibility(item.outgoing ? View.GONE : View.VISIBLE);
            vh.rightDummyTotalLayout.setPadding(0, ViewUtils.dpToPx(getStatusIconInset(item), activity), 0, 0);

            vh.leftDummyFlow.setOneLineMode(true);
            vh.rightDummyFlow.setOneLineMode(true);

            // Padding is set on each bind, so a row recycled from the last position loses its
            // extra bottom padding.
            vh.totalLayout.setPadding(leftPadding, 0, rightPadding, bottomPadding);

            int tmp_width = main_layout_width;
            // Example with availableWidth 1000 and a 130px reserve: text_width starts at 870
            // before the bubble padding is subtracted.
            int text_width = tmp_width - textWidthReserve;

            // Color, font, size and line spacing are applied again on each bind, so a recycled row
            // takes the current settings.
            vh.messageText.setTextColor(Color.parseColor("#000000"));
            ViewUtils.applyFont(vh.messageText, activity);
            ViewUtils.setTextSize(vh.messageText, AppSettings.getMessageFontSize());
            ViewUtils.applyBaseTextSize(vh.messageText, this.baseTextSize, true);
            vh.messageText.setLineSpacing(0f, AppSettings.getMessageLineSpacing());
            // The menu image and its layout are tagged with the message, so the shared
            // menuClickListener can tell which message was tapped.
            if (null != vh.menuImage && null != vh.menuLayout)
            {
                vh.menuImage.setTag(item);
                vh.menuImage.setBackground(null);
                Drawable drv = ResourceUtils.getDrawable("@drawable;vmg_message_menu");
                vh.menuImage.setImageDrawable(drv);
                vh.menuLayout.setTag(item);
                if (null != menuClickListener)
                {
                    vh.menuImage.setOnClickListener(menuClickListener);
                    vh.menuLayout.setOnClickListener(menuClickListener);
                    RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) vh.menuLayout.getLayoutParams();
                    if (null==rlp)
                    {
                        LogUtils.warn("MENUPARAMS", "params null!");
                    } else
                    {
                        // Menu offsets follow the bubble shape. Outgoing rows use a 3.5dp right
                        // margin, with an 8.75dp top when first in the group. Incoming rows use
                        // the right padding minus 6dp, plus 1dp when not first, with an 11dp top
                        // for a group's first message. For example, an incoming message that is
                        // not first, at density 2, gets about 100 - 12 + 2 = 90px right margin and
                        // 2px top.
                        int margin_right = 0;
                        float top = 0;
                        if (item.outgoing)
                        {
                            margin_right = ViewUtils.dpToPx(3.5f, activity);
                            top = (item.firstInGroup ? 8.75f : 1);
                        }
                        else
                        {
                            margin_right = incomingPadding - ViewUtils.dpToPx(6, activity);
                            top = (item.firstInGroup ? 11 : 1);
                            if (!item.firstInGroup)
                                margin_right += ViewUtils.dpToPx(1, activity);
                        }


                        rlp.setMargins(0, ViewUtils.dpToPx(top, activity), margin_right, 0);
                        vh.menuLayout.setLayoutParams(rlp);
                    }
                }
            }
            if (null != vh.dummyMenuImage)
                vh.dummyMenuImage.setTag(item);

            // Long presses on the text bubble go to itemLongClickListener with the menu image as
            // the view, so the handler reads the same MessageItem tag as a menu tap. Without a
            // menu image or a listener the press is not consumed.
            final ImageView imgview = vh.menuImage;
            final View.OnLongClickListener lilstnr =  new View.OnLongClickListener()
            {
                @Override
                public boolean onLongClick(View v)
                {
                    if (null != imgview && null != itemLongClickListener)
                    {
                        return itemLongClickListener.onLongClick(imgview);
                    }
                    return false;
                }
            };

            vh.textLayout.setOnLongClickListener(lilstnr);

        // Returning false leaves the touch to the layout's click and long-click handling; the
        // listener only clears highlights first.
        vh.textLayout.setOnTouchListener(
                new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        clearHighlights();
                        return false;
                    }
                }
        );

        // The bubble depends on isPrivateSender and must be a NinePatchDrawable, since its padding
        // is read below; a drawable of any other type makes this cast throw ClassCastException.
        NinePatchDrawable draw = (NinePatchDrawable) ResourceUtils.getDrawable(activity, getBubbleDrawable(item, isPrivateSender(item)));
        BackgroundHelper.setBackground(vh.textLayout, draw);

        Rect padding_rect = new Rect();
        int fixed_msg_padding_width = ViewUtils.dpToPx(7, activity);
        int msg_empty_width;
        // The nine-patch padding narrows the text area. Continuing the example, 870 minus a left
        // padding of 20 and a right padding of 30 gives text_width 820. msg_width is then 820 - 14
        // = 806 with 7dp = 14px, and msg_empty_width is 806 - 14 = 792 after the second
        // subtraction below. Without padding, msg_empty_width ends up equal to msg_width.
        if (draw.getPadding(padding_rect))
        {
            text_width = text_width - Math.abs(padding_rect.left) - Math.abs(padding_rect.right);
            msg_empty_width = text_width - fixed_msg_padding_width;
        } else
            msg_empty_width = text_width;

        int msg_width = text_width - fixed_msg_padding_width;
        // the markup renderer gets its own, narrower width
        msg_empty_width -= fixed_msg_padding_width;

        // Stores the text width on the item; the attachments' measured listener and the
        // original-author panel read it back from there.
        item.setTextWidth(msg_width);

        // Marks are looked up only when MessageCommands.isEnabled(123, ...) is true for this
        // message; otherwise no lookup happens and every mark view is hidden below.
        boolean oa_fa_marks_enabled = MessageCommands.isEnabled(123, item.groupId, item.id);
        boolean flag_favorite_enabled = false;
        boolean reminder_enabled = false;
        int attention_state = 0;
        // reminder_state is -1 when no positive reminder time is known, 0 when the time is still
        // ahead, and 1 when it has passed. attention_state 0 means no attention value.
        int reminder_state = -1;
        try
        {
            MarksStore.MarkState flg_fav = (!oa_fa_marks_enabled) ? null : MarksStore.findMark(new MarksStore.MarkQuery(item.groupId, item.id, "msgs_with_user"));

            // Flag and reminder views are enabled only for a mark that was found, is active and
            // has a key; the favorite view does not need this.
            if (null!=flg_fav && flg_fav.found && flg_fav.active && null!=flg_fav.markKey)
            {
                flag_favorite_enabled = true;
                reminder_enabled = true;
                Integer attension_state = ElementCodec.attentionStates.get(flg_fav.markKey);
                if (null!=attension_state)
                {
                    attention_state = attension_state;
                }
                Integer reminder_time = ElementCodec.reminderTimes.get(flg_fav.markKey);
                if (null!=reminder_time)
                {
                    // Compares the stored time, in seconds, with now. With now at 1000, a time of
                    // 900 gives 1, 1100 gives 0 and 0 gives -1.
                    reminder_state = (reminder_time>0) ? ((reminder_time <= (System.currentTimeMillis()/1000)) ? 1 : 0) : -1;
                }
                // The store's own reminder state can only raise the value; for example, a local -1
                // and a stored 1 give 1.
                reminder_state = Math.max(reminder_state, MarksStore.getReminderState(flg_fav.markKey.first, flg_fav.markKey.second));
            }
        } catch (Exception e)
        {
            // A failure is logged, and binding goes on with whatever values were set before it.
            LogUtils.logException(e);
            LogUtils.warn("MLA", "markFavoriteInfo");
        }

        LinearLayout flag_layout = null;
        ImageView flag_imgview = null;
        LinearLayout reminder_layout = null;
        ImageView reminder_imgview = null;
        LinearLayout favorite_layout = null;
        ImageView favorite_imgview = null;
        // Mark views come from the panel on the message's side. Favorite is always chosen when
        // marks are enabled; flag and reminder only for an active mark.
        if (oa_fa_marks_enabled)
        {
            if (item.outgoing)
            {
                curr_dummy_flow = vh.leftDummyFlow;
                if (flag_favorite_enabled)
                {
                    flag_layout = vh.leftFlagLayout;
                    flag_imgview = vh.leftFlagImage;
                }
                if (reminder_enabled)
                {
                    reminder_layout = vh.leftReminderLayout;
                    reminder_imgview = vh.leftReminderImage;
                }
                favorite_layout = vh.leftFavoriteLayout;
                favorite_imgview = vh.leftFavoriteImage;
            } else
            {
                curr_dummy_flow = vh.rightDummyFlow;
                if (flag_favorite_enabled)
                {
                    flag_layout = vh.rightFlagLayout;
                    flag_imgview = vh.rightFlagImage;
                }
                if (reminder_enabled)
                {
                    reminder_layout = vh.rightReminderLayout;
                    reminder_imgview = vh.rightReminderImage;
                }
                favorite_layout = vh.rightFavoriteLayout;
                favorite_imgview = vh.rightFavoriteImage;
            }
            if (null!=curr_dummy_flow)
            {
                curr_dummy_flow.setMaxLinesCount(3);
            }
        }
        // Views not chosen above are hidden by comparing them with the chosen ones; when nothing
        // was chosen, the comparison with null hides both sides.
        if (!vh.leftDummyFlow.equals(curr_dummy_flow))
        {
            vh.leftDummyFlow.setVisibility(View.GONE);
        }
        if (!vh.rightDummyFlow.equals(curr_dummy_flow))
        {
            vh.rightDummyFlow.setVisibility(View.GONE);
        }

        if (!vh.leftFlagLayout.equals(flag_layout))
            vh.leftFlagLayout.setVisibility(View.GONE);
        if (!vh.rightFlagLayout.equals(flag_layout))
            vh.rightFlagLayout.setVisibility(View.GONE);
        // A recycled reminder image may still be animating or rotated from its previous message,
        // so its animation is stopped and its pivot and rotation are reset.
        if (!vh.leftReminderImage.equals(reminder_imgview))
        {
            vh.leftReminderLayout.setVisibility(View.GONE);
            AnimatorManager.updateTarget(111, vh.leftReminderImage, false, "user_msgs_fav_reminder", activity);
            vh.leftReminderImage.setPivotX(0f);
            vh.leftReminderImage.setPivotY(0f);
            vh.leftReminderImage.setRotation(0f);
        }
        if (!vh.rightReminderImage.equals(reminder_imgview))
        {
            vh.rightReminderLayout.setVisibility(View.GONE);
            AnimatorManager.updateTarget(111, vh.rightReminderImage, false, "user_msgs_fav_reminder", activity);
            vh.rightReminderImage.setPivotX(0f);
            vh.rightReminderImage.setPivotY(0f);
            vh.rightReminderImage.setRotation(0f);
        }
        // The visible panel gets the mark background again on each bind.
        if (null!=curr_dummy_flow)
        {
            curr_dummy_flow.setVisibility(View.VISIBLE);
            BackgroundHelper.setBackground(curr_dummy_flow,(NinePatchDrawable) ResourceUtils.getDrawable(activity, R.mipmap.bg_mark_params));
        }
        ViewUtils.dpToPx(5, activity);

        if (null != flag_layout && null != flag_imgview)
        {
            // Attention states 1 to 5 map to colored icons; 0 or any other value falls back to the
            // gray icon.
            String attention_icon = (attention_state == 1) ? "vmg_atton_blue"
                    : (attention_state == 2) ? "vmg_atton_black"
                    : (attention_state == 3) ? "vmg_atton_yellow"
                    : (attention_state == 4) ? "vmg_atton_red"
                    : (attention_state == 5) ? "vmg_atton_green"
                    : "vmg_atton_gray";
            // newDrawable().mutate() gives this view its own drawable instance, so changes to it
            // do not reach other views that share the cached resource.
            flag_imgview.setImageDrawable(ResourceUtils.getDrawable(String.format("$user_image;@drawable;vmg_empty_scale=4f;%s", attention_icon))
                    .getConstantState().newDrawable().mutate());
            BackgroundHelper.setBackground(flag_imgview, null);
            flag_imgview.setVisibility(View.VISIBLE);
            flag_imgview.setTag(item);
            flag_imgview.setOnClickListener(attentionClickListener);
            flag_layout.setVisibility(View.VISIBLE);
            flag_layout.setTag(item);
            flag_layout.setOnClickListener(attentionClickListener);
        }
        if (null != reminder_layout && null != reminder_imgview)
        {
            reminder_layout.setTag(item);
            reminder_imgview.setTag(item);
            // A reminder state of 0 or 1 shows the active alarm icon and -1 the inactive one; only
            // a state of 1 starts the animation.
            boolean reminder_fired = reminder_state > 0;
            reminder_imgview.setImageDrawable(ResourceUtils.getDrawable(String.format("$user_image;@drawable;vmg_empty_scale=4f;%s",
                    (reminder_state >= 0) ? "vmg_alarm" : "vmg_alarm_inactive")).getConstantState().newDrawable().mutate());
            BackgroundHelper.setBackground(reminder_imgview, null);
            if (reminder_fired)
            {
                AnimatorManager.updateTarget(111, reminder_imgview, true, "user_msgs_fav_reminder", activity);
            } else
            {
                AnimatorManager.updateTarget(111, reminder_imgview, false, "user_msgs_fav_reminder", activity);
                reminder_imgview.setPivotX(0f);
                reminder_imgview.setPivotY(0f);
                reminder_imgview.setRotation(0f);
            }
            reminder_imgview.setVisibility(View.VISIBLE);
            reminder_imgview.setOnClickListener(reminderClickListener);
            reminder_layout.setVisibility(View.VISIBLE);
            reminder_layout.setOnClickListener(reminderClickListener);
        }
        // The favorite view appears whenever marks are enabled. It uses moreClickListener and is
        // tagged with the message like the other mark views.
        if (null != favorite_layout && null != favorite_imgview)
        {
            favorite_imgview.setVisibility(View.VISIBLE);
            favorite_layout.setVisibility(View.VISIBLE);
            BackgroundHelper.setBackground(favorite_imgview, null);
            favorite_imgview.setTag(item);
            favorite_imgview.setOnClickListener(moreClickListener);
            favorite_layout.setTag(item);
            favorite_layout.setOnClickListener(moreClickListener);
        }

        // This call comes before the null check below, so vh.attachmentsPanel must be non-null
        // here.
        vh.attachmentsPanel.setPAD_V(ViewUtils.dpToPx(2, activity));
        if (null!=vh.attachmentsContainer && null != vh.attachmentsPanel)
        {
            final FixedLineNumberLayout l = vh.attachmentsPanel;
            final RelativeLayout fin_layout = vh.attachmentsContainer;
            final MessageItem final_item = item;
            // After each measure pass of the panel, the container width is applied again from the
            // widths stored on the item, because contentWidth can still change later in this bind.
            // Callbacks for other views are ignored.
            vh.attachmentsPanel.setMeasuredListener(new FixedLineNumberLayout.MeasuredListener() {

                @Override
                public void onMeasured(View w)
                {
                    if ((null == w) || (w != l))
                        return;
                    MessageListAdapter.this.applyAttachmentsWidth(fin_layout, l, final_item.textWidth, final_item.contentWidth);
                }
            });
        }

        // A non-null renderedText means this message was already parsed with every id resolved, so
        // parsing is skipped and the cached quote fields are used as they are.
        SpannableStringBuilder final_text = item.renderedText;
        SpannableStringBuilder quote_view_item_text = item.quoteText;
        ElementCodec sender_codec = item.quoteSender;
        Logger.ElementKey sender_msg_id = item.quoteKey;
        int send_date = item.quoteDate;
        if (null==final_text)
        {
            // out_ids collects ids the markup parser could not resolve, in the quote and in the
            // main text alike; a non-empty set blocks caching, so the next bind parses again.
            HashSet<String> out_ids = new HashSet();
            ArrayList<String> out_img_urls = new ArrayList();
            String text = item.text;

            // Blocked messages get a small notice, written in markup, put before the text, so the
            // same parser renders it along with the text.
            if (item.isBlocked())
            {
                String err_text = "[i][u][size=70%][color=#a00000]Заблокировано сервером[/color][/size][/u][/i]\r\n";
                text = err_text + text;
            }
            if (null==quote_view_item_text)
            {

                // Finds the first quote block; the opening tag's closing bracket must come before
                // [/quote]. For 'ab[quote x=1]cd[/quote]ef' the header is 'x=1', the content is
                // 'cd' and the remaining text is 'abef'.
                int quote_start = text.indexOf("[quote ");
                int quote_end = (quote_start<0) ? -1 : text.indexOf("[/quote]", quote_start);
                int quote_tag_end = (quote_end<=0) ? -1 : text.indexOf("]", quote_start);
                if ((quote_tag_end > 0) && (quote_tag_end < quote_end))
                {
                    String forwardcontent = text.substring(quote_tag_end+1, quote_end);
                    String forwardheader = text.substring(quote_start+"[quote ".length(), quote_tag_end);
                    text = text.substring(0, quote_start) + text.substring(quote_end+"[/quote]".length());
                    // The header is unescaped and read as entries separated by ';'. Entries other
                    // than msgid=, sender= and date= are ignored, and a later entry of the same
                    // kind overrides an earlier one.
                    String header = StringUtils.unescape(forwardheader);

                    StringUtils.LineReader rd = new StringUtils.LineReader(header);
                    while (!rd.isEnd())
                    {
                        String item_line = rd.readUntil(";");
                        if (item_line.length()>0)
                        {
                            if (item_line.startsWith("msgid="))
                            {
                                item_line = item_line.replace("msgid=", "");
                                Logger.ElementKey key = ElementCodec.parseKey(item_line);
                                // A message key is accepted when both parts are non-negative,
                                // while a sender key needs a positive first part; a rejected key
                                // keeps the value that came from the item.
                                if (null!=key && key.first>=0 && key.second>=0)
                                {
                                    sender_msg_id = key;
                                }
                            } else
                            if (item_line.startsWith("sender="))
                            {
                                item_line = item_line.replace("sender=", "");
                                Logger.ElementKey sender = ElementCodec.parseKey(item_line);
                                if (null!=sender && sender.first>0 && sender.second>=0)
                                {
                                    // The codec is built from the parsed key's second part and
                                    // then its first part, in that order.
                                    sender_codec = ElementFactory.create(sender.second, sender.first);
                                }
                            } else
                                if (item_line.startsWith("date="))
                                {
                                    // An unparsable date gives -1, which hides the quote time
                                    // later, since only positive dates are shown.
                                    send_date = StringUtils.parseInt(item_line.replace("date=", ""), -1);
                                }
                        }
                    }
                    // A file list at the end of the quoted content is replaced by a label. The
                    // text before [files_json] is kept, followed by a line break when that text is
                    // not empty, then a singular label for one file or a plural one for several.
                    // Invalid or empty JSON leaves only the text.
                    int files_json_end = (!forwardcontent.endsWith("[/files_json]")) ? -1 : forwardcontent.lastIndexOf("[files_json]");
                    if (files_json_end>=0)
                    {
                        String forward_text = forwardcontent.substring(0, files_json_end);
                        if (files_json_end>0)
                            forward_text+="\r\n";
                        String file_data = forwardcontent.substring(files_json_end+"[files_json]".length(), forwardcontent.length()-"[/files_json]".length()).trim();

                        JSONObject obj = JsonUtils.parseObject(file_data);
                        JSONArray obj_files = (null == obj) ? null : JsonUtils.getArray(obj, "files", null);
                        String file_descr_text = "";
                        if (!(null == obj_files || obj_files.length() <= 0))
                        {
                            int files_count = obj_files.length();
                            String files_başlıklar = (files_count == 1) ? "[i]Файл[/i]" : "[i]Файлы[/i]";
                            file_descr_text = files_başlıklar;


                        }
                        forwardcontent = forward_text + file_descr_text;
                    }

                    float text_size = vh.quoteText.getTextSize();
                    // The quote is parsed at half the empty-message width, for example 396px for
                    // 792, using the quote view's own text size and paint.
                    int quote_content_width_forward = msg_empty_width/2;
                    CharSequence quote_content_text = StringUtils.parseMarkup(forwardcontent, text_size, out_ids, quote_content_width_forward, quote_content_width_forward , null, null, -1,
                            vh.quoteText.getPaint(), true);
                    if (quote_content_text instanceof SpannableStringBuilder)
                        quote_view_item_text = (SpannableStringBuilder) quote_content_text;
                    else
                        quote_view_item_text = new SpannableStringBuilder(quote_content_text);
                    // Unresolved ids clear the quote cache on the item so it is built again later;
                    // otherwise the parsed quote, date, sender and key are stored for reuse.
                    if (out_ids.size()>0)
                    {
                        item.quoteText = null;
                        item.quoteDate = -1;
                        item.quoteSender = null;
                        item.quoteKey = null;
                    } else
                    {
                        item.quoteText = quote_view_item_text;
                        item.quoteDate = send_date;
                        item.quoteSender = sender_codec;
                        item.quoteKey = sender_msg_id;
                    }

                }

            }

            ArrayList<MessageItem.Attachment> sattachments = null;
            // A [files_json]...[/files_json] block at the end of the main text becomes attachment
            // entries. Only entries with a file name and at least one of file_url or file_info_url
            // are kept.
            if (text.endsWith("[/files_json]"))
            {
                int json_start = text.lastIndexOf("[files_json]");
                if (json_start>=0)
                {
                    String file_data = text.substring(json_start+"[files_json]".length(), text.length()-"[/files_json]".length()).trim();

                    JSONObject obj = JsonUtils.parseObject(file_data);
                    JSONArray obj_files = (null == obj) ? null : JsonUtils.getArray(obj, "files", null);
                    if (!(null==obj_files))
                    {
                        try
                        {
                            for (int i = 0; i < obj_files.length(); i++)
                            {
                                JSONObject file_item = obj_files.getJSONObject(i);
                                if (null != file_item)
                                {
                                    String ext = JsonUtils.getString(file_item, "file_ext", "");
                                    int file_size = JsonUtils.getInt(file_item, "file_size", 0);
                                    String file_url = JsonUtils.getString(file_item, "file_url", "");
                                    String file_info_url = JsonUtils.getString(file_item, "file_info_url", "");
                                    String file_name = JsonUtils.getString(file_item, "file_name", "");
                                    String file_delete = JsonUtils.getString(file_item, "file_delete", "");
                                    if (!((file_url.length()<=0 && file_info_url.length()<=0) || file_name.length()<=0))
                                    {
                                        MessageItem.Attachment attachment = new MessageItem.Attachment();
                                        attachment.name = file_name;
                                        attachment.url = file_url;
                                        attachment.infoUrl = file_info_url;
                                        attachment.size = file_size;
                                        attachment.extension = ext;
                                        attachment.deleteUrl = file_delete;
                                        if (null==sattachments)
                                            sattachments = new ArrayList<MessageItem.Attachment>();
                                        sattachments.add(attachment);
                                    }
                                }
                            }
                        } catch (Exception x)
                        {
                            // stop at the first malformed entry
                        }
                    }
                    // A block starting at offset 0 makes the message files-only with empty text;
                    // otherwise the text is cut just before the block.
                    if (json_start==0)
                    {
                        item.filesOnly = true;
                        text = "";
                    } else
                    if (json_start>0)
                    {
                        item.filesOnly = false;
                        text = String.format("%s", text.substring(0, json_start));
                    }
                }

            }

            {
                // The main text is parsed with this message's chat label. Image URLs go into
                // out_img_urls, and out_ids is the same set the quote parse used.
                String label = ChatLabels.getLabel(null, item.groupId, item.id);
                float text_size = vh.messageText.getTextSize();
                int quote_content_width = msg_empty_width/2;
                CharSequence ptext = StringUtils.parseMarkup(text, text_size, out_ids, quote_content_width, quote_content_width, out_img_urls,
                        label, -1, vh.messageText.getPaint(), true);
                if (ptext instanceof SpannableStringBuilder)
                    final_text = (SpannableStringBuilder) ptext;
                else
                    final_text = new SpannableStringBuilder(ptext);
            }
            // hasImages reflects this parse, while imageUrls and attachments are replaced only
            // when new entries were found.
            item.hasImages = out_img_urls.size()>0;
            if (out_img_urls.size()>0)
            {
                item.imageUrls = new ArrayList();
                item.imageUrls.addAll(out_img_urls);
            }

            if (null!=sattachments && sattachments.size()>0)
            {
                item.attachments = new ArrayList<MessageItem.Attachment>();
                item.attachments.addAll(sattachments);
            }

            // The tagged URL cache is updated from this parse, or cleared when no images were
            // found.
            updateImageUrls(item, out_img_urls);
            // missingCount records how many ids stayed unresolved; only a count of zero lets
            // renderedText be cached.
            item.missingCount = out_ids.size();
            if (out_ids.size()>0)
                item.renderedText = null;
            else
            {
                item.renderedText = final_text;
            }
            // The unresolved ids are also added to the adapter's unresolvedIds, which gathers them
            // across binds.
            this.unresolvedIds.addAll(out_ids);
        }
        // The quote is shown only when its text is non-empty, whether that text came from the
        // cache or from this parse.
        boolean quote_content_enabled = ((null!=quote_view_item_text) && quote_view_item_text.length()>0);

        if (null!=vh.quoteLayout)
        {

            if (quote_content_enabled)
            {
                // Quote text uses 90% of the message font size and of the small font size.
                float quote_content_sender_text_size = AppSettings.getMessageFontSize()*.9f;
                float quote_content_time_text_size = AppSettings.getSmallFontSize()*.9f;

                int text_color = ThemeColors.QUOTE_TEXT_COLOR;

                if (null!=vh.quoteText)
                {
                    ViewUtils.applyFont(vh.quoteText, null);
                    ViewUtils.setTextSize(vh.quoteText,  quote_content_sender_text_size);
                    vh.quoteText.setLinkTextColor(Color.parseColor("#002880"));
                    vh.quoteText.setTextColor(text_color);
                    vh.quoteText.setText(quote_view_item_text);
                }

                if (null!=vh.quoteSenderName && null!=sender_codec)
                {
                    ViewUtils.applyFont(vh.quoteSenderName, null);
                    vh.quoteSenderName.setTypeface(vh.quoteSenderName.getTypeface(), Typeface.BOLD);
                    ViewUtils.setTextSize(vh.quoteSenderName,  quote_content_sender_text_size);
                    Logger.ensureLoaded(sender_codec);
                    vh.quoteSenderName.setText(sender_codec.getTitle());
                    vh.quoteSenderName.setTextColor(text_color);
                    // Tapping the quote's sender name or top line reports an ElementTag with the
                    // quoted message's key and date. Without a listener or a key, these views get
                    // no tag and no listener, so a recycled row stops reacting.
                    if (null!=senderClickListener && null!=sender_msg_id)
                    {
                        if (null!=vh.quoteTopLine)
                        {
                            vh.quoteTopLine.setTag(new Logger.ElementTag(sender_msg_id.first, sender_msg_id.second, send_date));
                            vh.quoteTopLine.setOnClickListener(senderClickListener);
                        }
                        vh.quoteSenderName.setTag(new Logger.ElementTag(sender_msg_id.first, sender_msg_id.second, send_date));
                        vh.quoteSenderName.setOnClickListener(senderClickListener);
                    } else
                    {
                        if (null!=vh.quoteTopLine)
                        {
                            vh.quoteTopLine.setTag(null);
                            vh.quoteTopLine.setOnClickListener(null);
                        }
                        vh.quoteSenderName.setTag(null);
                        vh.quoteSenderName.setOnClickListener(null);
                    }

                } else if (null!=vh.quoteSenderName)
                {
                    // Without a sender codec, the name is blanked and made inert.
                    vh.quoteSenderName.setText("");
                    vh.quoteSenderName.setTag(null);
                    vh.quoteSenderName.setOnClickListener(null);
                }
                // The time is shown only for a positive date, formatted relative to the item's
                // dateBase; any other value blanks it.
                if (null!=vh.quoteTime && send_date>0)
                {
                    ViewUtils.applyFont(vh.quoteTime,  null);
                    ViewUtils.setTextSize(vh.quoteTime, quote_content_time_text_size);
                    vh.quoteTime.setTextColor(text_color);
                    String dt = StringUtils.formatTime(item.dateBase, send_date);
                    vh.quoteTime.setText(dt);
                    if (null!=sender_codec && null!=sender_msg_id)
                    {
                        vh.quoteTime.setTag(new Logger.ElementTag(sender_msg_id.first, sender_msg_id.second, send_date));
                        vh.quoteTime.setOnClickListener(senderClickListener);
                    } else
                    {
                        vh.quoteTime.setTag(null);
                        vh.quoteTime.setOnClickListener(null);
                    }
                } else if (null!=vh.quoteTime)
                {
                    vh.quoteTime.setText("");
                    vh.quoteTime.setTag(null);
                    vh.quoteTime.setOnClickListener(null);
                }
            }
            // The quote block's own tag, listener and visibility are set on every bind, including
            // when the quote is off, so a recycled row never keeps the previous message's quote
            // target.
            vh.quoteLayout.setTag((quote_content_enabled && null!=sender_msg_id) ? new Logger.ElementTag(sender_msg_id.first, sender_msg_id.second, send_date) : null);
            if (null!=vh.quoteText)
                vh.quoteText.setTag((quote_content_enabled && null!=sender_msg_id) ? new Logger.ElementTag(sender_msg_id.first, sender_msg_id.second, send_date) : null);
            vh.quoteLayout.setOnClickListener((quote_content_enabled && null!=sender_msg_id) ? senderClickListener : null);
            if (null!=vh.quoteText)
                vh.quoteText.setOnClickListener((quote_content_enabled && null!=sender_msg_id) ? senderClickListener : null);
            vh.quoteLayout.setVisibility(quote_content_enabled ? View.VISIBLE : View.GONE);
        }
        vh.messageText.setText(final_text);
        ViewUtils.refreshLayout(vh.messageText);

        // The postfix is two spaces and the short date; a trailing space is added when a status
        // icon will follow it.
        String datetime_str = "  " + item.getDateText(false);
        boolean need_status_icon = needsStatusIcon(item);
        if (need_status_icon)
        {
            datetime_str += " ";
        }

        SpannableStringBuilder postfix_text = new SpannableStringBuilder(datetime_str);
        int new_text_size = (int) ViewUtils.spToPx(AppSettings.getSmallFontSize(), activity);
        // Flag 34 is Spanned.SPAN_EXCLUSIVE_INCLUSIVE, so the small size span also covers text
        // added at its end.
        postfix_text.setSpan(new AbsoluteSizeSpan(new_text_size), 0, datetime_str.length(), 34);




        boolean show_sending_icon = false;
        Drawable status_icon = null;
        Drawable sending_image_status_icon = null;
        if (need_status_icon)
        {
            // Icon size is computed by the first row that needs it and reused by every later row
            // of this adapter.
            if (statusIconWidth<0)
                statusIconWidth = (int) ResourceUtils.scaledDimension(0.2f, true);
            if (statusIconHeight<0)
                statusIconHeight = (int) ResourceUtils.scaledDimension(0.2f, false);
            status_icon = ResourceUtils.getDrawable(item.getStatusIcon());
            if (null != status_icon)
            {
                // Bounds are set on a private mutated copy, so the shared resource's bounds stay
                // unchanged.
                status_icon = status_icon.getConstantState().newDrawable().mutate();
                status_icon.setBounds(0, 0, statusIconWidth, statusIconHeight);
            }
            // Failed messages get no sending icon. Other messages show it while sending, or while
            // serverId is below 0, unless they are blocked.
            if (!item.isFailed())
            {
                show_sending_icon = item.isSending();
                if (!show_sending_icon)
                {
                    show_sending_icon = (item.serverId<0 && (!item.isBlocked()));
                }

                if (show_sending_icon)
                {
                    sending_image_status_icon = ResourceUtils.getDrawable("@drawable;vmg_status_message_sending");
                    if (null != sending_image_status_icon)
                    {
                        sending_image_status_icon = sending_image_status_icon.getConstantState().newDrawable().mutate();
                        sending_image_status_icon.setBounds(0, 0, statusIconWidth, statusIconHeight);
                    }
                    show_sending_icon = true;
                }
            }
        }
        // A negative lineCount means the text has not been measured yet; once measured, the count
        // is cached on the item at msg_width.
        boolean expanded = item.expanded;
        int strings_count = item.lineCount;
        boolean has_images = (null!=item.imageUrls && item.imageUrls.size()>0);
        boolean has_files = (item.filesOnly) ?  true : (null!=item.attachments && item.attachments.size()>0);

        // Messages of 15 or more lines become collapsible and, unless expanded, show at most 10
        // lines. For example, 20 lines show 10 with the more button, while 14 lines show in full.
        boolean lines_limit_enabled = (expanded) ? false : (strings_count >= 15);
        if (!expanded)
        {
            if (strings_count<0)
            {

                strings_count = (strings_count<0) ? ViewUtils.countLines(final_text, vh.messageText.getPaint(), msg_width) : strings_count;
                item.lineCount = strings_count;
                if (strings_count == 1)
                {
                    // The width of a single line is measured only for plain text without images or
                    // files; otherwise it is -1, which skips the extra padding below.
                    item.singleLineWidth = (!has_images && !has_files) ? ViewUtils.measureLineWidth(final_text, vh.messageText.getPaint()) : -1;
                }


            }
            lines_limit_enabled = (strings_count >= 15);
            if (lines_limit_enabled)
            {
                item.collapsible = true;
            }
        }
        // A one-line message gets 5dp more right padding when it still fits. With msg_width 806, a
        // 790px line plus 10px fits, so the padding grows from 14 to 24px.
        if (strings_count==1 && item.singleLineWidth>0)
        {
            int padding = ViewUtils.dpToPx(5, activity);
            if ((item.singleLineWidth + padding) <= msg_width)
                fixed_msg_padding_width+=padding;
        }
        if (null!=vh.contentLayout)
        {
            // Only the right padding changes: the fixed 7dp, or the widened value from above.
            vh.contentLayout.setPadding(0, 0, fixed_msg_padding_width, 0);

        }
        // A request for the full text lifts the line limit for this bind only; the more button's
        // click clears the request.
        if (item.fullTextRequested)
        {
            lines_limit_enabled = false;
        }

        if (lines_limit_enabled)
        {
            vh.messageText.setMinLines(1);
            vh.messageText.setMaxLines(10);
        } else
        {
            vh.messageText.setMinLines(0);
            vh.messageText.setMaxLines(Integer.MAX_VALUE);
        }

        int msg_more_size = 0;
        // The more button is shown only for collapsible messages; its arrow is rotated 180 degrees
        // when the text is not limited.
        if (null!=vh.moreLayout)
        {
            vh.moreLayout.setVisibility(item.collapsible ? View.VISIBLE : View.GONE);
            if (null!=vh.moreImage && item.collapsible)
            {
                int padding_top = ViewUtils.dpToPx(2, activity);
                // Measured once with unspecified specs, then reused for every row through the
                // static field.
                if (measuredLayoutHeight<0)
                {
                    vh.moreImage.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                    measuredLayoutHeight = vh.moreImage.getMeasuredHeight();
                }
                // negative top margin pulls the "more" button over the text
                LinearLayout.LayoutParams mParams = new LinearLayout.LayoutParams(
                        new ViewGroup.LayoutParams(

                                ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT)
                );
                mParams.setMargins(0, -measuredLayoutHeight, 0, 0);
                vh.moreLayout.setLayoutParams(mParams);
                vh.moreLayout.setPadding(vh.moreLayout.getPaddingLeft(), padding_top, vh.moreLayout.getPaddingRight(), vh.moreLayout.getPaddingBottom());
                // msg_more_size, the button height plus its top padding, is passed to the text
                // view; it stays 0 when the button is hidden.
                msg_more_size=measuredLayoutHeight + padding_top;
                vh.moreImage.setRotation((!lines_limit_enabled) ? 180 : 0f);
            }
            final TextViewWithPostfix x = vh.messageText;
            final ImageView imgv = vh.moreImage;
            final MessageItem citem = item;
            // The click listener is set on every bind, but it returns early for messages that are
            // not collapsible.
            vh.moreLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v)
                {
                    if (null == v || !citem.collapsible)
                        return;
                    boolean expanded = citem.expanded;
                    if (null != x)
                    {
                        // The toggle works from the state before the click: an expanded message
                        // goes back to 10 lines and a collapsed one becomes unlimited. Then the
                        // flag flips and the arrow follows it.
                        if (expanded)
                        {
                            x.setMinLines(1);
                            x.setMaxLines(10);
                        } else
                        {
                            x.setMinLines(0);
                            x.setMaxLines(Integer.MAX_VALUE);
                        }
                    }
                    citem.expanded = !expanded;
                    citem.fullTextRequested = false;
                    if (null != imgv)
                        imgv.setRotation((citem.expanded) ? 180 : 0f);

                    // The toggle is reported through MessageActions with the chat id and the
                    // message.
                    MessageActions.send(142, 2, chatId, citem);
                }
            });
        }
        boolean no_files_in_msg = !has_files;

        vh.messageText.setSelected(false);
        // Files-only messages hide the text view, and their time and status go to the status line
        // under the attachments.
        vh.messageText.setVisibility((item.filesOnly)?View.GONE:View.VISIBLE);
        // The postfix is reset before new values are set, and applyPostfix comes last, so a
        // recycled view never mixes in the previous message's postfix.
        vh.messageText.resetPostfix();
        vh.messageText.setMaxAvailableWidth(msg_width);
        vh.messageText.setCorrespondingMsgItem(item);
        vh.messageText.setMoreBtnSize(msg_more_size);
        // Without files, the time and status icons are drawn inline at the end of the text. With
        // files, the postfix is hidden and the separate status layout below shows them.
        if (no_files_in_msg)
        {
            vh.messageText.setPostfixTextSize(new_text_size);
            vh.messageText.setPostfixTextColor("#ACB5DD");
            vh.messageText.setPostfixText(postfix_text);
            vh.messageText.setStatusIcons(status_icon, statusIconWidth, statusIconHeight, sending_image_status_icon, show_sending_icon);
        } else
        {
            vh.messageText.hidePostfix();
        }
        vh.messageText.applyPostfix();
        if (vh.messageText.getLayout()!=null)
        {
            LogUtils.warn("FIRSTLINE", "lay not null");
        }
        vh.messageText.setLinksClickable(true);
        // Any link selection left by an earlier long press is cleared before the new handler is
        // installed.
        clearSelection();
        // The movement method works out which link was touched. A tap opens it, and a long press
        // selects it and shows a menu. Touches outside links clear the selection, and a long press
        // there goes to the row's long-click handler.
        vh.messageText.setMovementMethod(LinkTouchHelper.createMovementMethod(activity, new LinkTouchHelper.LinkClickListener()
                {

                    @Override
                    public void onLinkTouch(final LinkTouchHelper.LinkTouch lnk_touch, boolean long_click)
                    {
                        if (null == lnk_touch)
                            return;
                        float x = lnk_touch.rawX;
                        float y = lnk_touch.rawY;

                        Rect r = new Rect();
                        lnk_touch.view.getGlobalVisibleRect(r);

                        final int globalX = (int)x;
                        final int globalY = (int)y;

                        // Converts the touch to layout coordinates by removing the total left and
                        // top padding and adding the scroll offset; for example, x 120 with 20px
                        // of padding and no scroll gives 100.
                        int mx = (int)lnk_touch.x - lnk_touch.view.getTotalPaddingLeft();
                        int my = (int)lnk_touch.y - lnk_touch.view.getTotalPaddingTop();
                        float atx = lnk_touch.x - lnk_touch.view.getTotalPaddingLeft()*1f;
                        mx += lnk_touch.view.getScrollX();
                        my += lnk_touch.view.getScrollY();
                        atx += lnk_touch.view.getScrollX()*1f;
                        Layout lay = lnk_touch.view.getLayout();
                        // The line under the touch, and the character offset nearest its x
                        // position, decide which spans are checked.
                        int line = lay.getLineForVertical(my);
                        int off = lay.getOffsetForHorizontal(line, atx);
                        URLSpan[] link = lnk_touch.text.getSpans(off, off, URLSpan.class);
                        if (link.length != 0)
                        {
                            // When several URL spans cover the offset, a span matches only if mx
                            // lies between the horizontal positions of its start and end. If the
                            // end position is 0 or left of the start, the span wraps, and any mx
                            // at or right of its start matches. With a single span, the first span
                            // containing the offset is taken.
                            boolean have_miltiple_links = link.length > 1;
                            URLSpan found_link = null;
                            for (int i=0; i<link.length;i++)
                            {
                                URLSpan item = link[i];
                                int item_start = lnk_touch.text.getSpanStart(item);
                                if (item_start <= off)
                                {
                                    int item_end = lnk_touch.text.getSpanEnd(item);
                                    if (!(item_end < off))
                                    {
                                        boolean found = true;
                                        if (have_miltiple_links)
                                        {
                                            double left_line = lay.getPrimaryHorizontal(item_start);
                                            double right_line = lay.getPrimaryHorizontal(item_end);
                                            if (!(right_line<=0) && !(right_line<left_line))
                                            {
                                                if ((mx >= left_line) && (mx <right_line))
                                                    found = true;
                                                else
                                                    found = false;
                                            } else
                                            {
                                                if ((mx>=left_line))
                                                    found = true;
                                                else
                                                    found = false;
                                            }
                                        }
                                        if (found)
                                        {
                                            found_link = item;
                                            break;
                                        }
                                    }
                                }
                            }
                            String text = (null != found_link) ? found_link.getURL() : null;
                            // External links are wrapped by DatabaseHelper.wrapUrl, while URLs
                            // with the fixed prefix string or that UrlChecker judges internal pass
                            // unchanged. When no span matched, a null URL is passed on.
                            if (null != text && !text.startsWith("TalvovanAppUrlPrefix") && !UrlChecker.isInternal(text))
                            {
                                text = DatabaseHelper.wrapUrl(text);
                            }

                            if (null != selectionHolder)
                            {
                                if (null!=selectionHolder.selectedText)
                                {
                                    Selection.setSelection(selectionHolder.selectedText, 0, 0);
                                    selectionHolder.selectedText = null;
                                }
                            }
                            // A tap opens the link at the touch position. A long press selects the
                            // text of the last span found at the offset, records it in
                            // selectionHolder for later clearing, and shows the link menu at the
                            // global position.
                            if (!long_click)
                            {
                                LinkOpener.open(text, activity, lnk_touch.view, (int)x, (int)y, false);
                            }
                            else
                            {
                                int text_start = lnk_touch.text.getSpanStart(link[link.length - 1]);
                                int text_end = lnk_touch.text.getSpanEnd(link[link.length - 1]);
                                Selection.setSelection(lnk_touch.text, text_start, text_end);
                                selectionHolder.selectedText = lnk_touch.text;
                                LinkOpener.showMenu(text, activity, lnk_touch.view, globalX, globalY);
                            }
                        } else
                        {
                            if (null != selectionHolder)
                            {
                                if (null!=selectionHolder.selectedText)
                                {
                                    Selection.setSelection(selectionHolder.selectedText, 0, 0);
                                    selectionHolder.selectedText = null;
                                }
                            }
                            // A long press away from links acts like a long press on the bubble,
                            // which is forwarded to the menu image.
                            if (long_click && null!=lilstnr)
                            {
                                lilstnr.onLongClick(null);
                            }
                        }
                    }
                }
            ));

            vh.messageText.setFocusable(true);
            vh.messageText.setLinkTextColor(Color.parseColor("#002880"));
            // The date header row appears only for messages flagged to show it; otherwise its
            // layout is hidden and its text is left as it was.
            if (item.showDate)
            {
                ViewUtils.applyFont(vh.dateText, activity);
                float size = AppSettings.getMessageFontSize();
                ViewUtils.setTextSize(vh.dateText, size);
                vh.dateText.setText(item.getDateText(true));
                ViewUtils.applyFont(vh.dateText, activity);
                vh.dateText.setVisibility(View.VISIBLE);
            }
            vh.dateLayout.setVisibility((!item.showDate) ? View.GONE : View.VISIBLE);

            // Messages that are not failed and have a highlight, mention or search match get a
            // light green row background; all others get a transparent one.
            boolean need_icon = (!item.isFailed()) && (item.hasHighlight() || item.hasMention() || item.hasSearchMatch());

            if (need_icon)
            {
                vh.mainLayout.setBackgroundColor(Color.parseColor("#E9FCEB"));
            } else
            {
                vh.mainLayout.setBackgroundColor(0);
            }

            if (null!=vh.infoBgLayout)
                vh.infoBgLayout.setBackgroundColor(0);


            // Ends as the widest of the original-author panel and the attachments, and is stored
            // as the item's content width.
            int oa_msg_panel_width = 0;
            if (null!=vh.authorLayout &&
                    null!=vh.authorImage &&
                    null!=vh.authorName &&
                    null!=vh.authorDate )
            {
                // The original-author panel shows the author's avatar, name and original date;
                // tapping the avatar opens the user info.
                boolean oa_enabled = item.hasOriginalAuthor();
                vh.authorLayout.setVisibility(oa_enabled ? View.VISIBLE : View.GONE);
                if (oa_enabled)
                {
                    Logger.ensureLoaded(item.originalAuthor);
                    // originalAuthor is cast to Contact for the avatar loader.
                    Contact c = (Contact)item.originalAuthor;
                    Drawable cd = AvatarLoader.loadAvatar(c, true);
                    vh.authorImage.setImageDrawable(cd);

                    final MessageItem citem = item;
                    vh.authorImage.setOnClickListener(new View.OnClickListener()
                    {

                        @Override
                        public void onClick(View v)
                        {
                            BaseActivity.showUserInfo(activity, citem.originalAuthor);
                        }
                    });
                    ViewUtils.applyFont(vh.authorName, activity);
                    ViewUtils.setTextSize(vh.authorName, AppSettings.getAuthorFontSize());
                    vh.authorName.setText(item.originalAuthor.getTitle());

                    ViewUtils.applyFont(vh.authorDate, activity);
                    float size = AppSettings.getSmallFontSize();
                    ViewUtils.setTextSize(vh.authorDate, size);
                    vh.authorDate.setText(StringUtils.formatDate(item.originalDate, false, false));


                    vh.authorLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                    oa_msg_panel_width = vh.authorLayout.getMeasuredWidth();
                    // The panel is measured without limits and then compared with the text width.
                    // A 500px panel with textWidth 806 is fixed at 500, and 500 is returned. A
                    // 900px panel wraps its content, and 806 is returned.
                    oa_msg_panel_width = applyFixedWidth(vh.authorLayout, item.textWidth, oa_msg_panel_width);
                }
            }

            // Attachment views from the previous message are removed first, so the panel is
            // rebuilt on every bind.
            hideAttachments(vh.attachmentsContainer, vh.attachmentsPanel);
            int att_max_w = -1;
            int att_last_width = 0;
            if (null!=item.attachments && item.attachments.size()>0)
            {

                int cindex = 0;
                for (int i=0; i<item.attachments.size(); i++)
                {
                    MessageItem.Attachment a = item.attachments.get(i);
                    if (null==a)
                        continue;

                    // A long press on an attachment performs a click on the row's menu image, so
                    // it reaches menuClickListener.
                    final ImageView t = imgview;
                    View.OnLongClickListener l =  new View.OnLongClickListener()
                    {

                        @Override
                        public boolean onLongClick(View v)
                        {
                            if (null != t)
                            {
                                t.performClick();
                                return true;
                            }
                            return false;
                        }
                    };
                    // Every attachment after the first gets the separator flag; null entries and
                    // views that could not be made are skipped without advancing cindex.
                    View att_item_view = createAttachmentView(activity, a, l, (cindex>0));
                    if (null==att_item_view)
                        continue;
                    // Each view is measured without limits to track the widest one and the width
                    // of the last one added; both are used to place the status line.
                    att_item_view.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                    att_last_width = att_item_view.getMeasuredWidth();
                    if (att_last_width>att_max_w)
                        att_max_w = att_last_width;
                    vh.attachmentsPanel.addView(att_item_view);
                    cindex++;
                }
                if (att_max_w>oa_msg_panel_width)
                    oa_msg_panel_width = att_max_w;
                // The panel becomes visible only when at least one view was added, and its
                // container is capped at the widest content when that is below msg_width.
                if (cindex>0)
                {
                    vh.attachmentsPanel.setVisibility(View.VISIBLE);
                    applyAttachmentsWidth(vh.attachmentsContainer, vh.attachmentsPanel, msg_width, oa_msg_panel_width);
                }
            }
            item.contentWidth = oa_msg_panel_width;

            // The status line is visible only for messages with files, where the postfix is not
            // drawn in the text.
            vh.statusLayout.setVisibility((no_files_in_msg) ? View.GONE : View.VISIBLE);
            if (!no_files_in_msg)
            {
                vh.statusTimeText.setTypeface(vh.messageText.getTypeface());
                vh.statusTimeText.setText(postfix_text);
                vh.statusTimeText.setTextColor(Color.parseColor("#ACB5DD"));
                // The status image is shown when there is a status icon, or when the sending icon
                // is to be shown. The sending icon starts an animation; otherwise the animation is
                // stopped and the rotation reset before the status icon is set.
                if (!(null==status_icon && (null==sending_image_status_icon || !show_sending_icon)))
                {
                    ViewUtils.setViewSize(vh.statusImage, statusIconWidth, statusIconHeight);
                    if (show_sending_icon)
                    {
                        vh.statusImage.setImageDrawable(sending_image_status_icon);
                        AnimatorManager.updateTarget(555, vh.statusImage, true, "msg.getstatus", activity);
                    } else
                    {
                        AnimatorManager.updateTarget(555, vh.statusImage, false, "msg.getstatus", activity);
                        vh.statusImage.setPivotX(0f);
                        vh.statusImage.setPivotY(0f);
                        vh.statusImage.setRotation(0f);
                        vh.statusImage.setImageDrawable(status_icon);
                    }
                    vh.statusImage.setVisibility(View.VISIBLE);
                } else
                    vh.statusImage.setVisibility(View.GONE);

                // The status line is measured without limits. A negative top margin equal to its
                // height pulls it up onto the last attachment row, while 0 puts it on its own
                // line.
                vh.statusLayout.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                int status_time_width = vh.statusLayout.getMeasuredWidth();
                int status_time_height = vh.statusLayout.getMeasuredHeight();

                int bottomM = -status_time_height;



                int msg_add_width = 0;
                // When the widest attachment fills msg_width, the line overlaps only if it fits
                // beside the last attachment. With msg_width 806, a last attachment of 500 and a
                // status of 200, it overlaps; with a last attachment of 700, it does not.
                if (att_max_w >= msg_width)
                {
                    bottomM = ((status_time_width + att_last_width)>msg_width) ? 0 : -status_time_height;
                    msg_add_width = 0;
                } else
                {
                    // With exactly one file, fitting beside it also widens the content: a last
                    // attachment of 500 and a status of 200 give 700 < 806, so contentWidth rises
                    // to 700 and the container is resized below.
                    if (item.getFileCount() == 1)
                    {
                        // the time/status line fits next to the only file
                        int curr_width = status_time_width+att_last_width;
                        if (curr_width < msg_width)
                        {
                            bottomM = -status_time_height;
                            if (curr_width > item.contentWidth)
                            {
                                item.contentWidth = curr_width;
                            }
                            msg_add_width = status_time_width;
                        } else
                        {
                            bottomM = 0;
                            msg_add_width = 0;
                        }
                    } else
                    {
                        // With several files, the room is the narrower of msg_width and the widest
                        // file. A widest file of 600 and a last one of 450 leave 150, so a 200px
                        // status moves to its own line.
                        int avail_w = Math.min(msg_width, att_max_w);
                        bottomM = (avail_w - att_last_width < status_time_width) ? 0 : -status_time_height;
                        msg_add_width = 0;
                    }
                }

                if (msg_add_width>0)
                {
                    applyAttachmentsWidth(vh.attachmentsContainer, vh.attachmentsPanel, msg_width, item.contentWidth);
                }
                // Margins are changed on the existing RelativeLayout params; a row whose params
                // are missing keeps its previous margin.
                RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) vh.statusLayout.getLayoutParams();
                if (!(null==rlp))
                {
                    rlp.setMargins(0, bottomM, 0, 0);
                    vh.statusLayout.setLayoutParams(rlp);
                }

            }

                // A final layout request and a highlight clear end the bind; the row returned is
                // either the recycled view or the newly inflated one.
                vh.totalLayout.requestLayout();
                clearHighlights();
            return v;
        }

    /**
     * After observers are notified, the pending callback is cleared before it is called, so a
     * notifyDataSetChanged started from inside it does not run it a second time.
     */
    @Override
    public void notifyDataSetChanged()
    {
        super.notifyDataSetChanged();
        if (null != pendingClickListener)
        {
            View.OnClickListener pending = pendingClickListener;
            pendingClickListener = null;
            pending.onClick(null);
        }
    }


    /**
     * Returning false makes ListView ask per position whether a row is enabled, instead of
     * treating every row as enabled.
     */
    @Override
    public boolean areAllItemsEnabled()
    {
        return false;
    }



    /**
     * True when chatMembers holds this message's group id and id; a null message or an empty set
     * gives false.
     */
    public boolean isPrivateSender(MessageItem msg)
    {
        if (null == msg)
            return false;
        if (chatMembers.size() == 0)
        {
            return false;
        }
        return chatMembers.contains(msg.groupId, msg.id);
    }
    /**
     * A status icon is needed for sending or failed messages, and for outgoing messages whose
     * sender differs from the current user id; all others, including null, get none.
     */
    public static boolean needsStatusIcon(MessageItem msg)
    {
        if (null == msg)
            return false;
        if (msg.isSending())
            return true;
        if (msg.isFailed())
            return true;
        if (msg.outgoing && msg.senderId != CurrentUser.getId())
            return true;
        return false;
    }
    /**
     * Asks the message whether it needs reloading and, when it does, calls the reload listener
     * once; the result tells the caller whether a reload was requested.
     */
    public boolean reloadIfNeeded(MessageItem msg)
    {
        boolean need_reload = false;
        if (null == msg)
            return false;
        need_reload = msg.needsReload();
        if (need_reload)
        {
            fireReload();
        }
        return need_reload;
    }

    private void fireReload()
    {
        if (null != reloadListener)
            reloadListener.onReload();
    }
    /**
     * Inflates one attachment row: an icon chosen from the file name, the name, and a size label
     * in parentheses when the size is positive. Taps open the file, and long presses on any part
     * go to the supplied listener. Returns null for a null attachment.
     */
    public static View createAttachmentView(final BaseActivity activity, final MessageItem.Attachment attachment, View.OnLongClickListener listener, boolean enable_sep)
    {
        if (null==attachment)
            return null;
        LayoutInflater inflater = BaseActivity.getInflater(activity);
        View v = inflater.inflate(R.layout.file_attachment_in_list_layout, null);
        ImageView iv=(ImageView)v.findViewById(R.id.fileAttachmentInListExtensionImg);
        TextView tv_filename=(TextView)v.findViewById(R.id.fileAttachmentInListFileNameText);
        TextView tv_filesize=(TextView)v.findViewById(R.id.fileAttachmentInListFileSizeText);

            String resource =  FileIcons.getIconName(attachment.name);
            iv.setImageDrawable(ResourceUtils.getDrawable(String.format("$user_image;@drawable;vmg_empty_scale=1.5f;%s", resource)));
        int file_icon_width = 0;
        if (attachment.size>0)
        {
            ViewUtils.applyFont(tv_filesize, activity);
            ViewUtils.setTextSize(tv_filesize, AppSettings.getSmallFontSize());
            tv_filesize.setText(String.format("(%s)", StringUtils.formatFileSize(attachment.size)));
            tv_filesize.setTextColor(Color.parseColor("#000000"));
            tv_filesize.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            file_icon_width = tv_filesize.getMeasuredWidth();
        } else
        {
            tv_filesize.setText("");
        }
        // The name's right padding is the size label's measured width, or 0 when no size is shown.
        tv_filename.setPadding(0, 0, file_icon_width, 0);
        ViewUtils.applyFont(tv_filename, activity);
        ViewUtils.setTextSize(tv_filename,  AppSettings.getMessageFontSize());
        tv_filename.setTextColor(Color.parseColor("#000000"));
        tv_filename.setText(attachment.name);

        View.OnClickListener attachment_item_click_listener = new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // An info URL takes priority and is opened through LinkOpener after
                // UrlBuilder.build. Otherwise the file URL is resolved, converted by
                // Logger.toFileUrl and opened with an ACTION_VIEW intent. With neither URL, the
                // tap does nothing.
                if (attachment.infoUrl != null && attachment.infoUrl.length() > 0)
                {
                    LinkOpener.open(UrlBuilder.build(attachment.infoUrl), activity, null, -1, -1, false);
                }
                else
                if (attachment.url != null && attachment.url.length() > 0)
                {
                    String file_url = Logger.toFileUrl(FileLinks.resolve(attachment.url));
                    Intent i=new Intent(Intent.ACTION_VIEW, Uri.parse(file_url));
                    BaseActivity.startActivitySafely(activity, i, "msglist:file_click");
                }
            }

        };
        tv_filename.setOnClickListener(attachment_item_click_listener);
        v.setOnClickListener(attachment_item_click_listener);
        iv.setOnLongClickListener(listener);
        tv_filename.setOnLongClickListener(listener);
        v.setOnLongClickListener(listener);
        tv_filesize.setOnLongClickListener(listener);
        return v;
    }

    /**
     * Caps a layout's width at max_w when max_w is positive and below w, fixing the layout at that
     * width and returning it; otherwise the layout wraps its content and w is returned. The height
     * always ends as wrap content, whether the layout is visible or gone.
     */
    private int applyFixedWidth(LinearLayout l, int w, int max_w)
    {
        if (null == l)
            return w;
        int height = (l.getVisibility()==View.GONE) ? 0 : -1;
        if (max_w>0 && max_w < w)
            w = max_w;
        else
            max_w = -2;
        if (height<=0)
            height = -2;
        l.setLayoutParams(new  LinearLayout.LayoutParams(max_w, height));
        return w;
    }
    /**
     * Sets the container to max_w when that is positive and below w, otherwise to wrap content,
     * and the height always resolves to wrap content. For example, w 806 with max_w 600 gives 600,
     * while max_w 0 or 900 gives wrap content.
     */
    private void applyAttachmentsWidth(RelativeLayout p, FixedLineNumberLayout l, int w, int max_w)
    {
        if (null == l || null==p)
            return;
        int height = (l.getVisibility()==View.GONE) ? 0 : -1;
        if (max_w>0 && max_w < w)
            w = max_w;
        else
            w = -2;
        if (height<=0)
            height = -2;
        p.setLayoutParams(new LinearLayout.LayoutParams(w, height));
    }

    /**
     * Empties and hides the panel and resets its container to wrap content; a null panel returns
     * early and leaves the container untouched.
     */
    private void hideAttachments(RelativeLayout p, FixedLineNumberLayout l)
    {
        if (null==l)
            return;
        l.removeAllViews();
        l.setVisibility(View.GONE);
        applyAttachmentsWidth(p, l, -1, -1);
    }
}
