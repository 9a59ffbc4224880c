/*
 * Shows a collapsible live-status panel for one element, identified by an index pair that is saved
 * to and restored from a bundle. onCreateView inflates and caches the view once, and initViews
 * reads the pair and binds the views. Resume and configuration changes post a status update. That
 * update runs a single reused runnable, which hands the bound views and the shared expanded flag
 * to LiveStatusHelper and stores the flag it returns.
 */
package app.forums;

import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Message;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import model.ElementCodec;
import logging.Logger;
import app.marks.AppSettings;
import app.ui.BundleUtils;
import app.ui.LiveStatusHelper;
import app.ui.ViewUtils;
import ru.talvovan.app_288000054410.BaseActivity;
import ru.talvovan.app_288000054410.R;

public class OneElementMessagesFragment extends MarksBaseFragment implements View.OnClickListener
{
    /**
     * Bundle key for the encoded index pair: saveState writes it and initViews reads it.
     */
    private static final String BUNDLE_PARAM_ELEMENT = "bundle_param_element";

    /**
     * -1 means no element; initViews resets both indices to this and keeps it when no bundle is
     * available.
     */
    private int elementIndex = -1;
    private int elementSubIndex = -1;
    private LinearLayout messagesLayout;

    private ScrollView rootLayout;
    private TextView statusText;
    private RelativeLayout buttonLayout;
    private ImageView buttonImage;
    /**
     * Shared by the update runnable and its toggle listener; onStop clears it so the panel comes
     * back collapsed.
     */
    private boolean expanded = false;
    /**
     * Stops initViews from rebinding a cached view; onCreateView clears it before binding a
     * freshly inflated one.
     */
    private boolean viewInitialized = false;

    /**
     * For indices 3 and 1 this gives "3:1=messages"; getScreenName uses it.
     */
    public static String buildStateKey(int elementIndex, int elementSubIndex) {
        return String.format("%d:%d=messages", elementIndex, elementSubIndex);
    }

    public void initViews(View rootView, Bundle bundle) {
        if (viewInitialized) return;
        if (rootView == null) return;

        // Reset before parsing so that, without a bundle, both indices stay -1.
        this.elementIndex = this.elementSubIndex = -1;
        bundle = resolveBundle(bundle);
        if (bundle != null) {
            // A missing entry yields "", which is what parseKey then receives.
            String serializedKey = BundleUtils.getString(bundle, BUNDLE_PARAM_ELEMENT, "");
            Logger.ElementKey key = ElementCodec.parseKey(serializedKey);
            this.elementIndex = key.first;
            this.elementSubIndex = key.second;
        }

        LinearLayout noMessagesCaptionLayout = (LinearLayout) rootView.findViewById(R.id.oneElementMessagesNoMessagesCaptionViewLayout);
        TextView noMessagesCaptionView = (TextView) rootView.findViewById(R.id.oneElementNoMessagesCaptionView);
        ViewUtils.applyTextSize(noMessagesCaptionView, getMainActivity());
        ViewUtils.applyTextColor(noMessagesCaptionView, AppSettings.getTextColor());
        noMessagesCaptionView.setIncludeFontPadding(false);
        ViewUtils.applyFont(noMessagesCaptionView, getMainActivity());
        // The text size in pixels doubles as padding, so the caption box scales with the font;
        // 42px text gives 42px of padding on every side.
        final int curDp = (int) noMessagesCaptionView.getTextSize();
        noMessagesCaptionLayout.setPadding(curDp, curDp, curDp, curDp);
        noMessagesCaptionLayout.setBackground(null);
        noMessagesCaptionView.setText("Сообщения недоступны");
        // The caption is styled but starts hidden.
        noMessagesCaptionLayout.setVisibility(View.GONE);

        rootLayout = (ScrollView) rootView.findViewById(R.id.oneElementMessagesLiveStatusScrollView);
        messagesLayout = (LinearLayout) rootView.findViewById(R.id.oneElementMessagesLiveStatusLayout);

        statusText = (TextView) rootView.findViewById(R.id.oneElementMessagesLiveStatusText);
        ViewUtils.applyFont(statusText);

        buttonLayout = (RelativeLayout) rootView.findViewById(R.id.oneElementMessagesLiveStatusBtnLayout);
        buttonImage = (ImageView) rootView.findViewById(R.id.oneElementMessagesLiveStatusBtnImg);

        // The panel starts hidden; the null check covers a layout that lacks this id.
        if (messagesLayout != null)
            messagesLayout.setVisibility(View.GONE);

        // Set only after every view is bound, so later calls return at the first guard.
        viewInitialized = true;
    }

    @Override
    public String getScreenName() {
        return buildStateKey(this.elementIndex, this.elementSubIndex);
    }

    @Override
    public String getDescription() {
        return String.format("OneElementMessagesFragment>%s", String.format("element=%d:%d", this.elementIndex, this.elementSubIndex));
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (super.handleMessage(msg))
            return true;
        switch (msg.what) {
        }
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The inner call runs first with 0L, and its return value becomes the outer call's second
        // argument.
        Logger.timing("OEMF.onActivityCreated<", Logger.timing("OEMF.onActivityCreated>", 0L));
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A new configuration can change the screen size the panel is sized from, so the panel is
        // recomputed.
        postStatusUpdate();
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // A cached view is reused and only invalidated; initViews runs only when a new view is
        // inflated.
        View view = getCachedView();
        if (view == null) {
            view = inflater.inflate(R.layout.one_element_messages_fragment_layout, container, false);
            // Cleared so initViews binds the new view rather than returning early.
            this.viewInitialized = false;
            this.setCachedView(view);
            initViews(view, savedInstanceState);
        } else {
            invalidateView();
        }
        view = getCachedView();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The tag is reported on both resume and pause.
        notifyStringCallback(getTag());
        postStatusUpdate();
    }

    @Override
    public void onPause() {
        super.onPause();
        notifyStringCallback(getTag());
    }

    @Override
    public void onStop() {
        super.onStop();
        this.expanded = false;
    }

    @Override
    public void saveState(Bundle outState) {
        // Nothing is saved without a target bundle.
        if (outState == null) return;
        try {
            // Encoding errors are swallowed so saving never throws; the bundle then simply lacks
            // the key.
            BundleUtils.putString(outState, BUNDLE_PARAM_ELEMENT, ElementCodec.encode(this.elementIndex, this.elementSubIndex));
        } catch (Exception e) {
        }
    }

    private String getStatusText() {
        return null;
    }

    public Runnable updateTask = null;

    private void postStatusUpdate() {
        // Built once and reused; it reads the fields when it runs, not when it is posted.
        if (this.updateTask == null) {
            this.updateTask = new Runnable() {
                @Override
                public void run() {
                    String statusText = getStatusText();
                    // 10dp converted to pixels for this screen is passed as the scroll view
                    // height.
                    int scrollViewHeight = ViewUtils.dpToPx(10.0F, getActivity());
                    Point screenSize = getScreenSize();
                    int screenWidth = screenSize.x;
                    int halfScreenHeight = screenSize.y / 2;
                    // The text is null whenever getStatusText returns null.
                    SpannableStringBuilder ssb = statusText != null ? new SpannableStringBuilder(statusText) : null;
                    LiveStatusHelper.LiveStatusResult lss = LiveStatusHelper.showLiveStatus(rootLayout
                        , messagesLayout
                        , OneElementMessagesFragment.this.statusText
                        , buttonLayout
                        , buttonImage
                        , ssb
                        , true
                        , screenWidth
                        , halfScreenHeight
                        , scrollViewHeight
                        , OneElementMessagesFragment.this.expanded
                        , new View.OnClickListener() {
                               @Override
                               public void onClick(View view) {
                                   // Flips the flag and reposts, so the helper redraws with the
                                   // new state.
                                   OneElementMessagesFragment.this.expanded = !OneElementMessagesFragment.this.expanded;
                                   postStatusUpdate();
                               }
                           });
                    // The helper's returned state replaces the local flag, and forceCollapse
                    // overrides even that.
                    OneElementMessagesFragment.this.expanded = lss.expanded;
                    if (lss.forceCollapse) {
                        OneElementMessagesFragment.this.expanded = false;
                    }
                }
            };
        }
        // Before initViews binds the views there is no layout to post to, so the update is
        // skipped.
        if (messagesLayout != null) {
            // Posting to the view's queue defers the update until after pending layout work;
            // runOnUi then runs the shared task.
            this.messagesLayout.post(new Runnable() {
                @Override
                public void run() {
                    BaseActivity.runOnUi(OneElementMessagesFragment.this, OneElementMessagesFragment.this.updateTask);
                }
            });
        }
    }
}
