package app.forums;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.elements.ElementFactory;
import app.ui.BundleUtils;
import app.util.StringUtils;
import logging.Logger;
import model.ElementCodec;

/**
 * The info page of an element (an organization, a community, a channel, a service): its title,
 * unique name, description, where it belongs and what the user has of it (member, subscription,
 * feed). The element comes in "bundle_param_element" ("type:id").
 */
public class ElementInfoLinks extends MarksBaseFragment {

    /** The page's key, as the inner links name it ("type:id=info"). */
    public static String buildInfoLink(int elementType, int elementId) {
        return String.format("%d:%d=info", elementType, elementId);
    }

    protected ElementCodec element;
    protected LinearLayout rows;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.ElementKey key = ElementCodec.parseKey(BundleUtils.getString(resolveBundle(savedInstanceState), "bundle_param_element", ""));
        element = key == null ? null : ElementFactory.create(key.second, key.first);
        ScrollView scroll = new ScrollView(getActivity());
        rows = new LinearLayout(getActivity());
        rows.setOrientation(LinearLayout.VERTICAL);
        rows.setPadding(24, 24, 24, 24);
        scroll.addView(rows);
        fill();
        return scroll;
    }

    @Override
    public String getScreenName() {
        return element == null ? super.getScreenName() : buildInfoLink(element.getType(), element.getId());
    }

    @Override
    public void saveState(Bundle bundle) {
        if (element != null) {
            BundleUtils.putString(bundle, "bundle_param_element", ElementCodec.serialize(element));
        }
    }

    /** Adds a caption and its value; an empty value adds nothing. */
    protected void addRow(String caption, String value) {
        if (value == null || value.length() == 0) {
            return;
        }
        TextView label = new TextView(getActivity());
        label.setText(caption);
        label.setTextColor(0xFF757575);
        rows.addView(label);
        TextView text = new TextView(getActivity());
        text.setText(value);
        text.setTextSize(16);
        text.setPadding(0, 0, 0, 16);
        rows.addView(text);
    }

    /** The rows of the element. */
    protected void fill() {
        rows.removeAllViews();
        if (element == null) {
            addRow("Элемент", "не найден");
            return;
        }
        addRow("Название", element.getTitle());
        addRow("Уникальное имя", element.getMinitelId());
        addRow("Описание", element.getText());
        if (element.getParentId() > 0) {
            addRow("Входит в", ElementFactory.create(element.getParentId(), element.getParentType()).getTitle());
        }
        if (element.getType() != ElementCodec.TYPE_USER) {
            addRow("Участников", element.getUserCount() > 0 ? StringUtils.formatCount(element.getUserCount()) : "");
            addRow("Канал", element.hasForum() ? "есть" : "нет");
            addRow("Подписка", (element.getFlags() & ElementCodec.FLAG_SUBSCRIBED) != 0 ? "оформлена" : "нет");
        }
    }
}
