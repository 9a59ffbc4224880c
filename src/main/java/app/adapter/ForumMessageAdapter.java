/*
 * Adapts a list of ForumMessage objects into rows of one_forum_msg_layout for a ListView. getView
 * inflates a row or reuses a recycled one, keeping its child views in a ViewHolder stored as the
 * row's tag. It then fills the parts this adapter owns: highlight flags, avatar and reposter
 * images, the date header, the nine-patch bubble background and the own-message tint. It passes
 * the holder, the width left for content and a set of listeners to ForumMessage.bindViewHolder,
 * then folds any text that binding left on the content view into tagSet. Nine-patch padding caches
 * are static and shared by every adapter instance, while a one-shot pending click listener fires
 * after the next notifyDataSetChanged.
 */
package app.adapter;

import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.text.method.MovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import logging.Logger;
import model.ElementCodec;
import app.forums.MarksBaseFragment;
import app.marks.AppSettings;
import app.util.StringUtils;
import app.ui.BackgroundHelper;
import app.ui.LinkOpener;
import app.ui.LogUtils;
import app.ui.ResourceUtils;
import app.ui.ViewUtils;

import ru.talvovan.app_288000054410.BaseActivity;
import ru.talvovan.app_288000054410.R;
import ru.talvovan.app_288000054410.utils.FixedLineNumberLayout;
import ru.talvovan.app_288000054410.utils.FlowLayout;
import ru.talvovan.app_288000054410.utils.TextViewWithPostfix;

public class ForumMessageAdapter extends BaseItemAdapter {

    /**
     * Child views of one row, looked up once when the row is inflated and kept as the row's tag so
     * recycled rows skip every findViewById. The fields are package-private except actualLayout,
     * which is public, so only code in this package (or actualLayout from anywhere) can reach
     * them; bindViewHolder receives the whole holder.
     */
    public static final class ViewHolder {
        ImageView userImage;

        RelativeLayout reposterLayout;
        ImageView reposterImage;
        ImageView repostIcon;

        LinearLayout dateLayout;
        LinearLayout mainLayout;
        public LinearLayout actualLayout;
        LinearLayout lastLineLayout;

        ImageView quoteImage;

        TextView dateText;

        LinearLayout contentTotalView;
        LinearLayout contentTopLine;
        TextView senderName;
        ImageView talvovanLinkImage;
        ImageView pinnedImage;
        ImageView favoriteImage;
        ImageView menuImage;
        ImageView dummyMenuImage;
        ImageButton menuButton;

        LinearLayout quoteView;
        ImageView quoteLineImage;
        LinearLayout quoteContent;
        LinearLayout quoteContentTopLine;
        TextView quoteSenderName;
        TextView quoteTimeText;
        TextView quoteTextValue;
        FlowLayout quoteAttachments;
        FixedLineNumberLayout quoteFiles;

        LinearLayout standardContentLayout;
        TextViewWithPostfix standardText;
        LinearLayout standardClosedMaterialLayout;
        TextView standardClosedMaterialText;
        TextView standardClosedMaterialLink;
        ImageView standardDummyImage;
        LinearLayout standardMoreLayout;
        ImageView standardMoreImage;
        FlowLayout standardAttachments;
        FixedLineNumberLayout standardFiles;

        LinearLayout specialContentLayout;
        LinearLayout specialTypeDateLayout;
        ImageView specialTypeDateIcon;
        TextView specialTypeText;
        TextView specialDateText;
        ImageView specialTitleImage;
        TextView specialTitleText;
        TextViewWithPostfix specialText;
        LinearLayout specialClosedMaterialLayout;
        TextView specialClosedMaterialText;
        TextView specialClosedMaterialLink;
        ImageView specialDummyImage;
        RelativeLayout specialMoreLayout;
        ImageView specialMoreImage;
        LinearLayout specialCommentLayout;
        TextView specialCommentText;

        LinearLayout answerView;
        ImageView answerLineImage;
        LinearLayout answerContent;
        TextView answerTextValue;
    }

    /**
     * Twice 5dp in pixels, added to the summed left-column heights when getView sets the main
     * layout's minimum height, so the row stays taller than its avatar and icons.
     */
    public static int verticalPadding = (2 * ViewUtils.dpToPx(5, null));

    /**
     * Called only from refreshMessage, and only when updateImportant reports a change; the
     * argument is the message's importance after that update.
     */
    public interface ReadStateListener {
        void onStateChanged(boolean has_important);
    }

    /**
     * getView creates one default instance per adapter that opens the link through LinkOpener with
     * the activity as context, and passes it to every bindViewHolder call.
     */
    public interface LinkClickListener {
        void onLinkClick(String link);
    }

    /**
     * getView creates one default instance that encodes the urls and stores them in
     * imageUrlsByKey; an empty or null list removes the entry for that key instead.
     */
    public interface ImageUrlsListener {
        void onImageUrls(int type, int id, ArrayList<String> urls);
    }

    /**
     * Keyed by drawable resource id: the sum of the absolute left and right nine-patch padding. A
     * resource is measured once; for left 20 and right 12 the entry is 32. Filled only when
     * getPadding returns true, and nothing in this adapter clears either cache.
     */
    public static HashMap<Integer, Integer> ninePatchPaddingCache = new HashMap<>();
    /**
     * Half of the absolute left padding for the same resource id, e.g. 10 for a left padding of
     * 20; getView uses it as a negative left margin on the bubble and adds it back to the content
     * width.
     */
    public static HashMap<Integer, Integer> ninePatchLeftCache = new HashMap<>();

    /**
     * Reads source line by line and adds each line, untrimmed, to dest, stopping at the first line
     * that is blank after trimming, so anything after an empty line is dropped. Null dest, null
     * source or a whitespace-only source leave dest unchanged; repeated lines collapse because
     * dest is a set.
     */
    public static void addLinesToSet(HashSet<String> dest, String source) {
        if ((dest == null) || (source == null) || (source.trim().length() <= 0)) {
            return;
        }

        StringUtils.LineReader lr = new StringUtils.LineReader(source);
        String str = lr.readLine();

        while (str.trim().length() > 0) {
            dest.add(str);
            str = lr.readLine();
        }
    }

    /**
     * Writes each element followed by CRLF, in the set's iteration order rather than insertion
     * order; {"a","b"} may give "a\r\nb\r\n" or "b\r\na\r\n". A null or empty set gives an empty
     * string.
     */
    public static String joinLines(HashSet<String> source) {
        StringBuilder sb = new StringBuilder();

        if ((source != null) && (source.size() > 0)) {
            Iterator<String> iter = source.iterator();

            while (iter.hasNext()) {
                sb.append(String.format("%s\r\n", iter.next()));
            }
        }

        return sb.toString();
    }

    /**
     * Context for loading the bubble drawables and for opening links from the default link
     * listener.
     */
    private final BaseActivity activity;
    /**
     * Held by reference, not copied; getCount and getItem read it directly, so the owner's changes
     * show up once notifyDataSetChanged is called.
     */
    private ArrayList<ForumMessage> messages;
    private LayoutInflater inflater;

    // List click handlers
    private View.OnClickListener onNameClickListener;
    private View.OnClickListener onReplyClickListener;
    private View.OnClickListener onIconClickListener;
    private View.OnClickListener onRepostClickListener;
    private View.OnClickListener onForwardClickListener;
    private View.OnClickListener onImageClickListener;
    private View.OnClickListener onMenuClickListener;
    private View.OnLongClickListener onImageLongClickListener;

    // Highlight information
    private Logger.ElementKey.MessageIdSet highlightSet;
    /**
     * Maps an element key to a set of message ids; hasHighlight treats an element as highlighted
     * when its set exists and is non-empty. The separate highlightSet is checked by isHighlighted
     * against each message's own id and type.
     */
    private HashMap<Logger.ElementKey, Logger.ElementKey.MessageIdSet> highlightMap;

    /**
     * May be null; dispatchStateChanged checks before calling it.
     */
    private ReadStateListener readStateListener;

    // Text view features
    private View.OnClickListener onTextClickListener;
    private View.OnLongClickListener onTextLongClickListener;
    /**
     * Passed unchanged to bindViewHolder for every row.
     */
    private MovementMethod linkMovementMethod;
    private MarksBaseFragment textOptions;

    /**
     * Public set that grows as rows are bound: getView merges in the lines of any String tag that
     * bindViewHolder left on contentTotalView. It starts empty and is only cleared in the
     * constructor; joinLines can turn it back into CRLF-separated text.
     */
    public HashSet<String> tagSet = new HashSet<String>();

    private int selectedIndex = -1;
    public ListView listView = null;
    /**
     * Full row width in pixels, set by the owner. getView copies it into a local and subtracts
     * contentOffset, the avatar width and the bubble's horizontal padding (adding back half the
     * left padding) to get the width handed to bindViewHolder.
     */
    public int availableWidth = 0;

    /**
     * Height of the quote icon, measured once with unconstrained specs the first time a quote icon
     * is shown; -1 means not measured yet. Every row reuses the value, so all quote icons are
     * assumed to be the same height.
     */
    private int cachedIconHeight = -1;

    /**
     * One-shot listener: notifyDataSetChanged calls it with a null view on the next refresh and
     * then drops it.
     */
    private View.OnClickListener pendingClickListener = null;

    private LinkClickListener linkClickListener = null;
    private ImageUrlsListener imageUrlsListener = null;
    /**
     * Values are strings of the form
     * "<img_url_0>u0</img_url_0><img_url_1>u1</img_url_1><img_count>2</img_count>" for two urls.
     * Keys are built as ElementKey(docType, docId), so lookups through getImageUrls must build the
     * key with the same argument order.
     */
    private HashMap<Logger.ElementKey, String> imageUrlsByKey = new HashMap<Logger.ElementKey, String>();

    /**
     * Raised by logBump and zeroed by logReset; isDebugging reports whether it is above zero.
     */
    private int debugCounter = 0;

    /**
     * Pre-increments the counter, so the first call after logReset logs 1; "(null)" is given as
     * the fallback for a null message.
     */
    public void logBump(String message) {
        Logger.log("fadapter", String.format("bu->%d > %s", ++debugCounter, StringUtils.orDefault(message, "(null)")));
    }

    /**
     * Zeroes the counter before logging, so the next logBump starts again at 1.
     */
    public void logReset(String message) {
        debugCounter = 0;
        Logger.log("fadapter", String.format("du->0 > %s", StringUtils.orDefault(message, "(null)")));
    }

    /**
     * 25dp in pixels minus the avatar size and gap, subtracted from the row width on every
     * getView; if the avatar plus gap is wider than 25dp this is negative and adds width instead.
     */
    private static int contentOffset = (ViewUtils.dpToPx(25, null) - ForumMessage.AVATAR_SIZE - ForumMessage.AVATAR_GAP);

    /**
     * Stores the callbacks, highlight data and text options for later getView calls and takes the
     * layout inflater from the activity; no view work happens until the list asks for rows.
     */
    public ForumMessageAdapter(BaseActivity context,
                               ArrayList<ForumMessage> messages,
                               View.OnClickListener onNameClickListener,
                               View.OnClickListener onReplyClickListener,
                               View.OnClickListener onIconClickListener,
                               View.OnClickListener onRepostClickListener,
                               View.OnClickListener onForwardClickListener,
                               View.OnClickListener onImageClickListener,
                               View.OnClickListener onMenuClickListener,
                               View.OnLongClickListener onImageLongClickListener,
                               Logger.ElementKey.MessageIdSet highlightSetArg,
                               HashMap<Logger.ElementKey, Logger.ElementKey.MessageIdSet> highlightMapArg,
                               ReadStateListener readStateListener,
                               View.OnClickListener onTextClickListener,
                               View.OnLongClickListener onTextLongClickListener,
                               MovementMethod movementMethod,
                               MarksBaseFragment createTextOptions
                               ) {
        super(context, R.layout.one_forum_msg_layout);

        activity = context;

        this.onNameClickListener = onNameClickListener;
        this.onReplyClickListener = onReplyClickListener;
        this.onIconClickListener = onIconClickListener;
        this.onRepostClickListener = onRepostClickListener;
        this.onForwardClickListener = onForwardClickListener;
        this.onImageClickListener = onImageClickListener;
        this.onMenuClickListener = onMenuClickListener;
        this.onImageLongClickListener = onImageLongClickListener;

        tagSet.clear();
        this.messages = messages;
        this.highlightSet = highlightSetArg;
        this.highlightMap = highlightMapArg;
        this.readStateListener = readStateListener;

        this.onTextClickListener = onTextClickListener;
        this.onTextLongClickListener = onTextLongClickListener;
        this.linkMovementMethod = movementMethod;
        this.textOptions = createTextOptions;

        inflater = BaseActivity.getInflater(context);
    }

    /**
     * Does nothing when no listener is registered.
     */
    private void dispatchStateChanged(boolean has_important) {
        if (readStateListener != null) {
            readStateListener.onStateChanged(has_important);
        }
    }

    /**
     * True only when highlightMap has a non-empty id set for ElementKey(id, type); a null or empty
     * map returns false without building a key. For example, a map holding an empty set for that
     * key still returns false.
     */
    private boolean hasHighlight(int id, int type) {
        if ((highlightMap == null) || (highlightMap.size() == 0)) {
            return false;
        }

        Logger.ElementKey.MessageIdSet ids = highlightMap.get(new Logger.ElementKey(id, type));

        if ((ids != null) && (ids.size() != 0)) {
            return true;
        }

        return false;
    }

    /**
     * Returning false tells ListView that rows may differ in being enabled, so it asks about each
     * position instead of treating every row as clickable.
     */
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    /**
     * Returns the encoded url string stored by the default image urls listener, or null for a null
     * key or a key with nothing stored.
     */
    public String getImageUrls(Logger.ElementKey key) {
        if (key == null) {
            return null;
        }

        return imageUrlsByKey.get(key);
    }

    @Override
    public int getCount() {
        return messages.size();
    }

    /**
     * Out-of-range positions log a warning and return null instead of throwing, so getView can
     * return the recycled view untouched.
     */
    @Override
    public Object getItem(int pos) {
        if ((pos >= 0) && (pos < messages.size())) {
            return messages.get(pos);
        }

        LogUtils.warn("OFMA", String.format("getItem !!! pos=%d size=%d", pos, messages.size()));
        return null;
    }

    /**
     * Binds one row. The order matters: highlight flags are set on the message, the avatar column
     * and the bubble padding reduce the available width, and only then is bindViewHolder called
     * with the final width. The avatar, reposter and quote icon heights are summed into offset,
     * which sets the row's minimum height at the end.
     */
    @Override
    public View getView(int pos, View itemView, ViewGroup parent) {
        ViewHolder holder = null;

        View result = itemView;

        ForumMessage message = (ForumMessage) getItem(pos);

        // Returns whatever view was passed in, which may be null. An out-of-range position is
        // logged here as well as in getItem, while a null entry inside the list is skipped without
        // a log.
        if (message == null) {
            if ((pos < 0) || (pos >= messages.size())) {
                LogUtils.warn("OFMA", String.format("getItem=null !!! pos=%d size=%d", pos, messages.size()));
            }

            return result;
        }

        // Fresh row: every child is looked up once and stored in a new holder, which becomes the
        // row's tag.
        if (result == null) {
            result = inflater.inflate(R.layout.one_forum_msg_layout, parent, false);

            ImageView userImage = (ImageView) result.findViewById(R.id.oneForumMsgUserImage);

            RelativeLayout reposterLayout = (RelativeLayout) result.findViewById(R.id.oneForumMsgReposterLayout);
            ImageView reposterImage = (ImageView) result.findViewById(R.id.oneForumMsgReposterImage);
            ImageView repostIcon = (ImageView) result.findViewById(R.id.oneForumMsgRepostIconImage);

            LinearLayout dateLayout = (LinearLayout) result.findViewById(R.id.oneForumMsgDateLayout);
            LinearLayout mainLayout = (LinearLayout) result.findViewById(R.id.oneForumMsgMainLayout);
            LinearLayout actualLayout = (LinearLayout) result.findViewById(R.id.oneForumMsgActualLayout);

            LinearLayout lastLineLayout = (LinearLayout) result.findViewById(R.id.oneForumMsgLastLineLayout);

            ImageView quoteImage = (ImageView) result.findViewById(R.id.oneForumMsgQuoteImg);

            TextView dateText = (TextView) result.findViewById(R.id.oneForumMsgDate);

            LinearLayout contentTotalView = (LinearLayout) result.findViewById(R.id.oneForumMsgContentTotalView);
            LinearLayout contentTopLine = (LinearLayout) result.findViewById(R.id.oneForumMsgContentTopLine);
            TextView senderName = (TextView) result.findViewById(R.id.oneForumMsgContentSenderName);

            ImageView talvovanLinkImage = (ImageView) result.findViewById(R.id.oneForumMsgContentImgTalvovanLink);
            ImageView pinnedImage = (ImageView) result.findViewById(R.id.oneForumMsgContentImgPinned);
            ImageView favoriteImage = (ImageView) result.findViewById(R.id.oneForumMsgContentImgFavorite);
            ImageView menuImage = (ImageView) result.findViewById(R.id.oneForumMsgContentMenuImg);
            ImageView dummyMenuImage = (ImageView) result.findViewById(R.id.oneForumMsgDummyMenu);
            ImageButton menuButton = (ImageButton) result.findViewById(R.id.oneForumMsgContentMenuBtn);

            LinearLayout quoteView = (LinearLayout) result.findViewById(R.id.oneForumMsgContentQuoteView);
            ImageView quoteLineImage = (ImageView) result.findViewById(R.id.oneForumMsgContentQuoteLineImg);
            LinearLayout quoteContent = (LinearLayout) result.findViewById(R.id.oneForumMsgContentQuoteContent);
            LinearLayout quoteContentTopLine = (LinearLayout) result.findViewById(R.id.oneForumMsgContentQuoteContentTopLine);
            TextView quoteSenderName = (TextView) result.findViewById(R.id.oneForumMsgContentQuoteSenderName);
            TextView quoteTimeText = (TextView) result.findViewById(R.id.oneForumMsgContentQuoteTimeValue);
            TextView quoteTextValue = (TextView) result.findViewById(R.id.oneForumMsgContentQuoteTextValue);
            FlowLayout quoteAttachments = (FlowLayout) result.findViewById(R.id.oneForumMsgContentQuoteAttachments);
            FixedLineNumberLayout quoteFiles = (FixedLineNumberLayout) result.findViewById(R.id.oneForumMsgContentQuoteFiles);

            LinearLayout standardContentLayout = (LinearLayout) result.findViewById(R.id.oneForumMsgStandardContentLayout);
            TextViewWithPostfix standardText = (TextViewWithPostfix) result.findViewById(R.id.oneForumMsgStandardContentTextView);
            LinearLayout standardClosedMaterialLayout = (LinearLayout) result.findViewById(R.id.oneForumMsgStandardContentClosedMaterialLay);
            TextView standardClosedMaterialText = (TextView) result.findViewById(R.id.oneForumMsgStandardContentClosedMaterialText);
            TextView standardClosedMaterialLink = (TextView) result.findViewById(R.id.oneForumMsgStandardContentClosedMaterialLink);
            ImageView standardDummyImage = (ImageView) result.findViewById(R.id.oneForumMsgStandardContentDummyImgView);
            LinearLayout standardMoreLayout = (LinearLayout) result.findViewById(R.id.oneForumMsgStandardContentMoreLay);
            ImageView standardMoreImage = (ImageView) result.findViewById(R.id.oneForumMsgStandardContentMsgMoreImg);
            FlowLayout standardAttachments = (FlowLayout) result.findViewById(R.id.oneForumMsgStandardContentAttachmentsLayout);
            FixedLineNumberLayout standardFiles = (FixedLineNumberLayout) result.findViewById(R.id.oneForumMsgStandardContentFilesLayout);

            LinearLayout specialContentLayout = (LinearLayout) result.findViewById(R.id.oneForumMsgSpecialContentLayout);
            LinearLayout specialTypeDateLayout = (LinearLayout) result.findViewById(R.id.oneForumMsgSpecialContentTypeDateLayout);
            ImageView specialTypeDateIcon = (ImageView) result.findViewById(R.id.oneForumMsgSpecialContentTypeDateIcon);
            TextView specialTypeText = (TextView) result.findViewById(R.id.oneForumMsgSpecialContentTypeText);
            TextView specialDateText = (TextView) result.findViewById(R.id.oneForumMsgSpecialContentDateText);
            ImageView specialTitleImage = (ImageView) result.findViewById(R.id.oneForumMsgSpecialContentTitleImage);
            TextView specialTitleText = (TextView) result.findViewById(R.id.oneForumMsgSpecialContentTitleText);
            TextViewWithPostfix specialText = (TextViewWithPostfix) result.findViewById(R.id.oneForumMsgSpecialContentTextView);
            LinearLayout specialClosedMaterialLayout = (LinearLayout) result.findViewById(R.id.oneForumMsgSpecialContentClosedMaterialLay);
            TextView specialClosedMaterialText = (TextView) result.findViewById(R.id.oneForumMsgSpecialContentClosedMaterialText);
            TextView specialClosedMaterialLink = (TextView) result.findViewById(R.id.oneForumMsgSpecialContentClosedMaterialLink);
            ImageView specialDummyImage = (ImageView) result.findViewById(R.id.oneForumMsgSpecialContentDummyImgView);
            RelativeLayout specialMoreLayout = (RelativeLayout) result.findViewById(R.id.oneForumMsgSpecialContentMoreLay);
            ImageView specialMoreImage = (ImageView) result.findViewById(R.id.oneForumMsgSpecialContentMsgMoreImg);
            LinearLayout specialCommentLayout = (LinearLayout) result.findViewById(R.id.oneForumMsgSpecialContentCommentLay);
            TextView specialCommentText = (TextView) result.findViewById(R.id.oneForumMsgSpecialContentCommentText);

            LinearLayout answerView = (LinearLayout) result.findViewById(R.id.oneForumMsgContentAnswerView);
            ImageView answerLineImage = (ImageView) result.findViewById(R.id.oneForumMsgContentAnswerLineImg);
            LinearLayout answerContent = (LinearLayout) result.findViewById(R.id.oneForumMsgContentAnswerContent);
            TextView answerTextValue = (TextView) result.findViewById(R.id.oneForumMsgContentAnswerTextValue);

            holder = new ViewHolder();

            holder.userImage = userImage;
            holder.reposterLayout = reposterLayout;
            holder.reposterImage = reposterImage;
            holder.repostIcon = repostIcon;
            holder.dateLayout = dateLayout;
            holder.mainLayout = mainLayout;
            holder.actualLayout = actualLayout;
            holder.lastLineLayout = lastLineLayout;
            holder.quoteImage = quoteImage;
            holder.dateText = dateText;

            holder.contentTotalView = contentTotalView;
            holder.contentTopLine = contentTopLine;
            holder.senderName = senderName;

            holder.talvovanLinkImage = talvovanLinkImage;
            holder.pinnedImage = pinnedImage;
            holder.favoriteImage = favoriteImage;
            holder.menuImage = menuImage;
            holder.dummyMenuImage = dummyMenuImage;
            holder.menuButton = menuButton;

            holder.quoteView = quoteView;
            holder.quoteLineImage = quoteLineImage;
            holder.quoteContent = quoteContent;
            holder.quoteContentTopLine = quoteContentTopLine;
            holder.quoteSenderName = quoteSenderName;
            holder.quoteTimeText = quoteTimeText;
            holder.quoteTextValue = quoteTextValue;
            holder.quoteAttachments = quoteAttachments;
            holder.quoteFiles = quoteFiles;

            holder.standardContentLayout = standardContentLayout;
            holder.standardText = standardText;
            holder.standardClosedMaterialLayout = standardClosedMaterialLayout;
            holder.standardClosedMaterialText = standardClosedMaterialText;
            holder.standardClosedMaterialLink = standardClosedMaterialLink;
            holder.standardDummyImage = standardDummyImage;
            holder.standardMoreLayout = standardMoreLayout;
            holder.standardMoreImage = standardMoreImage;
            holder.standardAttachments = standardAttachments;
            holder.standardFiles = standardFiles;

            holder.specialContentLayout = specialContentLayout;
            holder.specialTypeDateLayout = specialTypeDateLayout;
            holder.specialTypeDateIcon = specialTypeDateIcon;
            holder.specialTypeText = specialTypeText;
            holder.specialDateText = specialDateText;
            holder.specialTitleImage = specialTitleImage;
            holder.specialTitleText = specialTitleText;
            holder.specialText = specialText;
            holder.specialClosedMaterialLayout = specialClosedMaterialLayout;
            holder.specialClosedMaterialText = specialClosedMaterialText;
            holder.specialClosedMaterialLink = specialClosedMaterialLink;
            holder.specialDummyImage = specialDummyImage;
            holder.specialMoreLayout = specialMoreLayout;
            holder.specialMoreImage = specialMoreImage;
            holder.specialCommentLayout = specialCommentLayout;
            holder.specialCommentText = specialCommentText;

            holder.answerView = answerView;
            holder.answerLineImage = answerLineImage;
            holder.answerContent = answerContent;
            holder.answerTextValue = answerTextValue;

            result.setTag(holder);
        } else {
            // Recycled row: its tag is the holder stored when the row was inflated above.
            holder = (ViewHolder) result.getTag();
        }

        // Local copy, which shadows the field, so the subtractions below never change the
        // adapter's stored width.
        int availableWidth = this.availableWidth - contentOffset;

        boolean quoteHighlight = hasHighlight(message.quoteId, message.quoteType);
        boolean ownHighlight = hasHighlight(message.ownId, message.ownType);

        // Both flags are written to the message before bindViewHolder runs, so the message carries
        // the current highlight state for this binding.
        message.quoteHighlighted = quoteHighlight;
        message.ownHighlighted = ownHighlight;

        ElementCodec element = null;
        // Running height of the left-column pieces (avatar, reposter avatar, quote icon), used for
        // the row's minimum height.
        int offset = 0;
        ImageView userImage = holder.userImage;

        TextView senderName = holder.senderName;

        RelativeLayout reposterLayout = holder.reposterLayout;
        ImageView repostImage = holder.reposterImage;
        ImageView iconImage = holder.repostIcon;

        // With avatars disabled, the else branch hides the avatar and reposter views, so neither
        // the width nor offset is reduced for them.
        if (ForumMessage.isAvatarEnabled()) {
            boolean special = message.isSpecial();

            if (special) {
                element = message.getSpecialElement();
            } else {
                element = message.getStandardElement();
            }

            Drawable d = null;

            // A message with an image id and an element gets a loaded image for its url and image
            // key; otherwise the element's icon is used. When element is null the result is
            // replaced below by the empty_source drawable whenever the avatar view exists.
            if (message.imageId >= 0 && element != null) {
                String key = message.getImageKey();
                String url = message.imageUrl;
                ElementCodec.ImageResult ir = ElementCodec.loadImage(url, true, true, null, url, key, new Logger.ElementKey(element.getId(), element.getKind()));

                if (ir != null) {
                    d = ir.drawable;
                }
            } else {
                Logger.logElement(element);
                d = ElementCodec.iconOf(element);
            }

            if (userImage != null) {
                Drawable dEmpty = ResourceUtils.getDrawable("empty_source");
                if (element != null) {
                    userImage.setTag(element);
                } else {
                    // special messages clear the tag even without an element
                    if (special) {
                        userImage.setTag(null);
                    }
                    d = dEmpty;
                }

                // The avatar's width is taken from the content width and its height is added to
                // offset, but only when the row has an avatar view.
                availableWidth = availableWidth - ResourceUtils.getAvatarSize().width;
                offset = offset +  ResourceUtils.getAvatarSize().height;

                userImage.setImageDrawable(d);

                if (onImageClickListener != null) {
                    userImage.setOnClickListener(onImageClickListener);
                }
            }

            // The smaller reposter avatar and its badge icon are filled only for special repost
            // messages and only when all three views exist; click and long-click listeners are
            // attached only when provided.
            if (special && message.isRepost() && (reposterLayout != null) && (repostImage != null)&&(iconImage != null)) {
                if (onImageLongClickListener != null) {
                    reposterLayout.setOnLongClickListener(onImageLongClickListener);
                    repostImage.setOnLongClickListener(onImageLongClickListener);
                    iconImage.setOnLongClickListener(onImageLongClickListener);
                }

                if (onImageClickListener != null) {
                    reposterLayout.setOnClickListener(onImageClickListener);
                    repostImage.setOnClickListener(onImageClickListener);
                    iconImage.setOnClickListener(onImageClickListener);
                }

                ElementCodec elementRepost = null;
                elementRepost = message.sender.getAvatarElement();
                Drawable dA = null;

                if (message.imageId >= 0 && elementRepost != null) {
                    // Gender 2 maps to "female", 1 to "male" and anything else to an empty string,
                    // which is passed to localize to form the cache key for the sender's avatar.
                    String gender = (message.sender.gender == 2) ? "female" : ((message.sender.gender == 1) ? "male" : "");
                    String key = message.localize(gender);
                    String url=message.sender.avatarUrl;
                    ElementCodec.ImageResult driR = ElementCodec.loadImage(url, true, true, null, url, key, new Logger.ElementKey(elementRepost.getId(), elementRepost.getKind()));

                    if (driR != null) {
                        dA = driR.drawable;
                    }
                } else {
                    Logger.logElement(elementRepost);
                    dA = ElementCodec.iconOf(elementRepost);
                }
                Drawable dEmpty = ResourceUtils.getDrawable("empty_source");
                // Without a sender avatar element the image falls back to the empty_source
                // drawable, whatever the load above produced.
                if (elementRepost == null) {
                    dA = dEmpty;
                }

                // All three views carry the sender as their tag, so the shared click and
                // long-click listeners can tell which sender was tapped.
                reposterLayout.setTag(message.sender);
                repostImage.setTag(message.sender);
                iconImage.setTag(message.sender);

                int sizeAvatarWidth = ResourceUtils.getAvatarSize().width;
                int sizeAvatarHeight = ResourceUtils.getAvatarSize().height;
                // The reposter avatar is 75% of the normal avatar size and the badge half of that.
                // With a 40x40 avatar: reposter 30x30, badge 15x15, top margin 30-15=15,
                // r=40-30=10, left margin (10-7)/2=1, which places the badge along the reposter
                // avatar's bottom edge.
                int sizeRep = (int)(0.75f*sizeAvatarWidth);
                int sizeRepHeight = (int)(0.75f*sizeAvatarHeight);


                ViewUtils.setViewSize(repostImage, sizeRep, sizeRepHeight);
                repostImage.setImageDrawable(dA);

                //Иконка
                int sizeIcon = sizeRep / 2;
                int sizeIconHeight = sizeRepHeight / 2;

                RelativeLayout.LayoutParams lParams1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                lParams1.height = sizeIconHeight;
                lParams1.width = sizeIcon;
                int t = sizeRepHeight-sizeIconHeight;
                int r = sizeAvatarWidth-sizeRep;
                lParams1.setMargins((r-sizeIcon/2)/2, t, 0, 0);
                iconImage.setLayoutParams(lParams1);

                // Only the reposter avatar's height is added; the badge overlaps it and adds
                // nothing.
                offset = offset + sizeRepHeight;
            }

            if (senderName != null) {
                // The name shares the avatar's tag and click listener, so tapping the name acts
                // like tapping the avatar; a null listener clears any earlier one.
                senderName.setTag(element);
                senderName.setOnClickListener(onImageClickListener);
            }

            if (reposterLayout != null) {
                // Visibility follows isRepost alone, whether or not the message is special.
                reposterLayout.setVisibility((message.isRepost()) ? View.VISIBLE : View.GONE);
            }
        } else {
            if (userImage != null) {
                userImage.setVisibility(View.GONE);
            }

            if ((reposterLayout != null) && (repostImage != null)&&(iconImage != null)) {
                reposterLayout.setVisibility(View.GONE);
                repostImage.setVisibility(View.GONE);
                iconImage.setVisibility(View.GONE);
            }
        }

        View dateLayout = holder.dateLayout;
        TextView dateText = holder.dateText;

        // Styling is applied each time the date is shown because the row may have been recycled
        // from a row with different styling; the layout is hidden whenever showDate is false.
        if ((dateLayout != null) && (dateText != null)) {
            if (message.showDate) {
                ViewUtils.resetTextStyle(dateText, null);
                ViewUtils.setTextSize(dateText, AppSettings.getTextSize());
                dateText.setTextColor(Color.parseColor("#FFFFFF"));
                dateText.setText(StringUtils.formatDate(message.date, true));
                ViewUtils.applyFont(dateText, null);
                dateText.setVisibility(View.VISIBLE);
            }

            dateLayout.setVisibility(message.showDate ? View.VISIBLE : View.GONE);
        }

        View actualLayout = holder.actualLayout;

        if (actualLayout != null) {
            // The old background is cleared before the new nine-patch is set.
            BackgroundHelper.setBackground(actualLayout, null);

            boolean highlight = isHighlighted(message);
            // Four bubbles: plain or important, each with a search-highlighted variant; importance
            // picks the resource and highlight picks the variant.
            int resId = highlight ? R.drawable.search_incoming1 : R.mipmap.incoming;

            if (message.isImportant()) {
                resId = highlight ? R.drawable.search_incoming_forum_important : R.mipmap.incoming_forum_important;
            }

            // The cast requires every one of the four resources to be a nine-patch drawable.
            NinePatchDrawable nd = (NinePatchDrawable) ResourceUtils.getDrawable(activity, resId);

            BackgroundHelper.setBackground(actualLayout, nd);

            Integer padding = ninePatchPaddingCache.get(Integer.valueOf(resId));
            // A resource is measured the first time it is seen; if getPadding returns false
            // nothing is cached and both padding adjustments below are skipped.
            if (padding == null) {
                Rect rPadding = new Rect();

                if (nd.getPadding(rPadding)) {
                    padding = Integer.valueOf(Math.abs(rPadding.left) + Math.abs(rPadding.right));
                    ninePatchPaddingCache.put(Integer.valueOf(resId), padding);

                    ninePatchLeftCache.put(Integer.valueOf(resId), Integer.valueOf((Math.abs(rPadding.left)/2)));
                }

            }

            boolean hasPadding = (padding != null);

            Integer paddingLeft = ninePatchLeftCache.get(Integer.valueOf(resId));
            boolean isLeft = (paddingLeft != null);

            // shift the bubble left by half of its nine-patch left padding
            if (isLeft) {
                LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) actualLayout.getLayoutParams();

                // A negative left margin equal to half the left padding shifts the bubble left;
                // the top, right and bottom margins are kept.
                layoutParams.setMargins(-paddingLeft.intValue(), layoutParams.topMargin, layoutParams.rightMargin, layoutParams.bottomMargin);

                actualLayout.setLayoutParams(layoutParams);
            }

            // Example: padding 32 and half-left 10 with 300px available gives 300-32+10 = 278px
            // for content, since the shift left gives back the 10px.
            availableWidth = availableWidth - ((hasPadding) ? padding.intValue() : 0) + ((isLeft) ? paddingLeft.intValue() : 0);
            Logger.log("TEST_MARGIN", String.format("aw=%d", availableWidth));

            // Both default listeners are created on the first bound row and reused for every later
            // row of this adapter.
            if (linkClickListener == null) {
                linkClickListener = new LinkClickListener() {
                    @Override
                    public void onLinkClick(String link) {
                        LinkOpener.open(link, activity, null, -1, -1, false);
                    }
                };
            }

            if (imageUrlsListener == null) {
                imageUrlsListener = new ImageUrlsListener() {
                    @Override
                    public void onImageUrls(int docType, int docId, ArrayList<String> imageUrls) {
                        // A negative type or id is ignored, so nothing is stored or removed.
                        if ((docType < 0) || (docId < 0)) {
                            return;
                        }

                        Logger.ElementKey key = new Logger.ElementKey(docType, docId);

                        if ((imageUrls == null) || (imageUrls.size() == 0)) {
                            imageUrlsByKey.remove(key);
                        } else {
                            StringBuilder sb = new StringBuilder();

                            for (int i = 0; i < imageUrls.size(); i++) {
                                String tag = String.format("img_url_%d", i);
                                sb.append(String.format("<%s>%s</%s>", tag, imageUrls.get(i), tag));
                            }

                            sb.append(String.format("<%s>%d</%s>", "img_count", imageUrls.size(), "img_count"));
                            imageUrlsByKey.put(key, sb.toString());
                        }
                    }
                };
            }

            // Content binding happens in the message; it needs the width computed above, so it
            // must stay after the avatar and padding steps.
            message.bindViewHolder(holder, availableWidth,
                    onReplyClickListener, onIconClickListener, onRepostClickListener, onMenuClickListener,
                    tagSet,
                    onTextClickListener, onTextLongClickListener,
                    linkMovementMethod, linkClickListener, imageUrlsListener, textOptions);

            View contentTotalView = holder.contentTotalView;

            if (contentTotalView != null) {
                // A String tag left by binding is split into lines, merged into tagSet and
                // cleared, so a recycled row does not merge the same text twice.
                Object obj = contentTotalView.getTag();

                if ((obj != null) && (obj instanceof String)) {
                    String str = (String) obj;

                    addLinesToSet(tagSet, str);
                    contentTotalView.setTag(null);
                }
            }
        }

        View mainLayout = holder.mainLayout;

        if (mainLayout != null) {
            // Own or flagged messages get a pale green tint unless offline; every other row is set
            // back to transparent so a recycled row does not keep the tint.
            if (!Logger.isOffline() && (message.isOwn() || message.isFlagged())) {
                mainLayout.setBackgroundColor(Color.parseColor("#E9FCEB"));
            } else {
                mainLayout.setBackgroundColor(Color.TRANSPARENT);
            }
        }

        ImageView quoteImage = holder.quoteImage;

        if (quoteImage != null) {
            // The icon carries its message as its tag so onIconClickListener knows which message
            // was tapped.
            quoteImage.setTag(message);
            quoteImage.setOnClickListener(onIconClickListener);

            // Shown only for messages that have a quote and are not special.
            boolean show = message.hasQuote() && (!message.isSpecial());
            quoteImage.setVisibility(show ? View.VISIBLE : View.GONE);

            if (show) {
                if (cachedIconHeight < 0) {
                    quoteImage.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                    cachedIconHeight = quoteImage.getMeasuredHeight();
                }

                offset = offset + cachedIconHeight;
            }
        }


        if (mainLayout != null) {
            // Example: a 40px avatar and a 24px quote icon with 10px vertical padding give a
            // minimum height of 74px; with avatars off only the quote icon and padding count.
            mainLayout.setMinimumHeight(offset + verticalPadding);
        }

        return result;
    }

    public boolean isDebugging() {
        return debugCounter > 0;
    }

    /**
     * True when highlightSet contains the message's own id and type. highlightSet must be
     * non-null, since its size is read without a check; a null message or an empty set gives
     * false.
     */
    public boolean isHighlighted(ForumMessage message) {
        if (message == null) {
            return false;
        }

        if (highlightSet.size() == 0) {
            return false;
        }

        return highlightSet.contains(message.ownId, message.ownType);
    }

    public void setPendingClickListener(View.OnClickListener listener) {
        this.pendingClickListener = listener;
    }

    /**
     * Offline mode or a null message makes this a no-op. The listener is told the new importance
     * only when updateImportant reports a change; the list itself is not refreshed here.
     */
    public void refreshMessage(ForumMessage message, boolean isOpen) {
        if (Logger.isOffline()){
            return;
        }

        if (message == null) {
            return;
        }

        if (message.updateImportant(isOpen)) {
            dispatchStateChanged(message.isImportant());
        }
    }

    /**
     * The pending listener is read and cleared before it runs, so it fires exactly once, and a
     * listener that registers a new pending listener during onClick keeps it for the following
     * refresh.
     */
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();

        if (pendingClickListener != null) {
            View.OnClickListener listener = pendingClickListener;
            pendingClickListener = null;
            listener.onClick(null);
        }
    }
}
