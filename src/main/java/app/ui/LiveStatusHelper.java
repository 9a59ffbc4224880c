package app.ui;

import android.text.SpannableStringBuilder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * An element's live status on its messages page: the text in a panel that, when it is taller than
 * the height allowed, is cut to that height with a button to expand it (and collapse it again).
 */
public class LiveStatusHelper {

    /** Whether the panel is shown expanded, and whether it has to be collapsed (nothing to expand). */
    public static class LiveStatusResult {
        public boolean expanded;
        public boolean forceCollapse;
    }

    public static LiveStatusResult showLiveStatus(ScrollView scroll, LinearLayout panel, TextView text, RelativeLayout buttonLayout,
                                                  ImageView buttonImage, SpannableStringBuilder status, boolean visible,
                                                  int width, int maxHeight, int minHeight, boolean expanded,
                                                  View.OnClickListener toggle) {
        LiveStatusResult result = new LiveStatusResult();
        boolean show = visible && status != null && status.length() > 0;
        if (panel != null) {
            panel.setVisibility(show ? View.VISIBLE : View.GONE);
        }
        if (!show || text == null || scroll == null) {
            result.forceCollapse = true;
            return result;
        }
        text.setText(status);
        text.measure(View.MeasureSpec.makeMeasureSpec(Math.max(1, width), View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int height = Math.max(minHeight, text.getMeasuredHeight());
        boolean tooTall = height > maxHeight;
        result.forceCollapse = !tooTall;
        result.expanded = tooTall && expanded;
        ViewGroup.LayoutParams params = scroll.getLayoutParams();
        if (params != null) {
            params.height = tooTall && !expanded ? maxHeight : ViewGroup.LayoutParams.WRAP_CONTENT;
            scroll.setLayoutParams(params);
        }
        if (buttonLayout != null) {
            buttonLayout.setVisibility(tooTall ? View.VISIBLE : View.GONE);
            buttonLayout.setOnClickListener(toggle);
        }
        if (buttonImage != null) {
            buttonImage.setRotation(result.expanded ? 180f : 0f);
            buttonImage.setOnClickListener(toggle);
        }
        return result;
    }
}
