/*
 * Builds a drop-down for a search field: the suggestions go through an ArrayAdapter into a
 * ListPopupWindow anchored below the field, and a picked row's Suggestion is copied into the field
 * and then handed to the listener.
 */
package app.ui;

import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListPopupWindow;

import java.util.ArrayList;

/**
 * The search field of a page's search overlay: it gets the page's tag and focus, and, when
 * suggestions are given, a drop-down list of them; picking one puts its text in the field and
 * tells the listener.
 */
public class SuggestionsHelper {

    public static class Suggestion {
        public final String text;
        public final Object value;

        public Suggestion(String text, Object value) {
            this.text = text;
            this.value = value;
        }

        @Override
        public String toString() {
            // ArrayAdapter fills simple_list_item_1 rows with each item's toString, so the list
            // shows the text while value stays hidden for the listener.
            return text;
        }
    }

    public interface SuggestionListener {
        void onSuggestion(Suggestion suggestion);
    }

    public static void applySuggestions(final EditText field, String tag, ArrayList<Suggestion> list, final SuggestionListener listener) {
        if (field == null) {
            return;
        }
        field.setTag(tag);
        field.requestFocus();
        // With a null or empty list, the tag and focus are still set but no popup is created.
        if (list == null || list.isEmpty()) {
            return;
        }
        final ListPopupWindow popup = new ListPopupWindow(field.getContext());
        final ArrayAdapter<Suggestion> adapter = new ArrayAdapter<Suggestion>(field.getContext(),
                android.R.layout.simple_list_item_1, list);
        popup.setAdapter(adapter);
        popup.setAnchorView(field);
        popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Suggestion suggestion = adapter.getItem(position);
                field.setText(suggestion.text);
                // Moves the cursor after the inserted text, so further typing continues at its
                // end.
                field.setSelection(field.getText().length());
                popup.dismiss();
                // The listener is optional; the field text is already set either way.
                if (listener != null) {
                    listener.onSuggestion(suggestion);
                }
            }
        });
        popup.show();
    }
}
