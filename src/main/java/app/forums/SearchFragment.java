/*
 * Builds the search page in code: a text field with a button, the users-only checkbox shown only
 * for searchType 0, a status line and a list of Result rows. The arguments or saved bundle give
 * the type, the participant key, the text and the checkbox, and saveState writes the same keys
 * back. search clears the list and either sends one server request, whose reply showElements turns
 * into results, or queries the local database at once through searchStore. Both paths end in
 * showResults, which fills the list and sets the status.
 */
package app.forums;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

import app.core.ServerRequest;
import app.core.ServerResponse;
import app.db.DatabaseHelper;
import app.ui.BundleUtils;
import logging.Logger;
import model.ElementCodec;
import ru.talvovan.app_288000054410.BaseActivity;

/**
 * One page of the global search. searchType 0 asks the server for users, organizations and
 * communities (the checkbox keeps to users); 1 searches the stored chat messages, 2 the stored
 * channel messages, 3 the marks' texts (1 and 2 within the default participant when one is
 * given). A result opens its element's page.
 */
public class SearchFragment extends MarksBaseFragment {

    /** A found element, message or mark: the element it opens and the two lines shown. */
    public static class Result {
        /**
         * type and id are passed to BaseActivity.openElement on a tap; title is the row's first
         * line and detail its second.
         */
        public int type;
        public int id;
        public String title;
        public String detail;

        public Result(int type, int id, String title, String detail) {
            this.type = type;
            this.id = id;
            this.title = title;
            this.detail = detail;
        }

        /**
         * ArrayAdapter puts toString into text1, so the title shows as the first line.
         */
        @Override
        public String toString() {
            return title;
        }
    }

    /**
     * Read from search_fragment_type, default 0: 0 is the server element search, 1 chat messages,
     * 2 channel messages, 3 marks.
     */
    public int searchType = 0;
    /**
     * May be null; the store searches are then not narrowed to one chat.
     */
    private Logger.ElementKey participant;
    private EditText searchField;
    private CheckBox usersOnly;
    private TextView status;
    private ArrayAdapter<Result> adapter;
    /**
     * The latest server search; a reply that does not equal it is dropped.
     */
    private ServerRequest request;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Every value read below has a default, so a missing key gives type 0, no participant,
        // empty text and an unchecked box.
        Bundle args = resolveBundle(savedInstanceState);
        searchType = BundleUtils.getInt(args, "search_fragment_type", 0);
        participant = ElementCodec.parseKey(BundleUtils.getString(args, "SEARCH_FRAGMENT_DEFAULT_ELEMENT", ""));
        LinearLayout root = new LinearLayout(getActivity());
        root.setOrientation(LinearLayout.VERTICAL);
        LinearLayout bar = new LinearLayout(getActivity());
        searchField = new EditText(getActivity());
        searchField.setSingleLine(true);
        searchField.setHint("Что искать");
        searchField.setText(BundleUtils.getString(args, "search_fragment_search_string", ""));
        bar.addView(searchField, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button go = new Button(getActivity());
        go.setText("Найти");
        go.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search();
            }
        });
        bar.addView(go);
        root.addView(bar);
        usersOnly = new CheckBox(getActivity());
        usersOnly.setText("Только пользователи");
        // Only the exact string "1" checks the box, the form adjustCheckboxText writes back.
        usersOnly.setChecked("1".equals(BundleUtils.getString(args, "search_fragment_checkbox_string", "")));
        usersOnly.setVisibility(searchType == 0 ? View.VISIBLE : View.GONE);
        root.addView(usersOnly);
        status = new TextView(getActivity());
        root.addView(status);
        ListView list = new ListView(getActivity());
        adapter = new ArrayAdapter<Result>(getActivity(), android.R.layout.simple_list_item_2, android.R.id.text1, new ArrayList<Result>()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // super.getView has already filled text1, so only the detail needs setting.
                View row = super.getView(position, convertView, parent);
                ((TextView) row.findViewById(android.R.id.text2)).setText(getItem(position).detail);
                return row;
            }
        };
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Result result = adapter.getItem(position);
                BaseActivity.openElement(getMainActivity(), result.id, result.type);
            }
        });
        root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        // Text already present searches at once; this runs after the adapter and status exist,
        // since search uses both.
        if (getSearchText().length() > 0) {
            search();
        }
        return root;
    }

    /** New search text given while the page lives (GlobalSearchTabs.launchFragment). */
    @Override
    protected void restoreSavedState(Bundle state) {
        // Does nothing before onCreateView has built the field; a bundle without the text key
        // keeps the current text and searches again.
        if (state != null && searchField != null) {
            searchField.setText(BundleUtils.getString(state, "search_fragment_search_string", getSearchText()));
            search();
        }
    }

    /** Keeps what onCreateView reads, so a recreated page searches as before. */
    @Override
    public void saveState(Bundle bundle) {
        BundleUtils.putInt(bundle, "search_fragment_type", searchType);
        // The participant is written in the encoded form onCreateView parses; with none, the key
        // is left out.
        if (participant != null) BundleUtils.putString(bundle, "SEARCH_FRAGMENT_DEFAULT_ELEMENT", ElementCodec.encode(participant.first, participant.second));
        BundleUtils.putString(bundle, "search_fragment_search_string", getSearchText());
        // An empty argument means pages other than type 0 keep an empty checkbox value.
        BundleUtils.putString(bundle, "search_fragment_checkbox_string", adjustCheckboxText(""));
    }

    public String getSearchText() {
        // Before the view exists the text is empty, and whitespace-only text trims to empty too.
        return searchField == null ? "" : searchField.getText().toString().trim();
    }

    /** The checkbox state to keep: "1" when the elements page keeps to users, else the text given. */
    public String adjustCheckboxText(String checkboxText) {
        // This branch also covers a checkbox that is not built yet.
        if (searchType != 0 || usersOnly == null) {
            return checkboxText;
        }
        return usersOnly.isChecked() ? "1" : "";
    }

    /** Runs the page's search; the results replace the list. */
    public void search() {
        String text = getSearchText();
        // Cleared first, so an empty query, or a server search still waiting, shows an empty list.
        adapter.clear();
        if (text.length() == 0) {
            status.setText("Введите текст для поиска");
            return;
        }
        if (searchType == 0) {
            status.setText("Поиск…");
            // The field takes the new request before any reply, so a reply to an earlier search
            // fails the equals check.
            request = new ServerRequest("/api/search", null, new ServerRequest.Listener() {
                @Override
                public void onResponse(ServerResponse response) {
                    if (response.equals(request) && isAdded()) {
                        showElements(response);
                    }
                }
            }).param("q", text).param("kind", usersOnly.isChecked() ? "0" : "").send();
            return;
        }
        // Store searches run on the calling thread and show their results at once.
        showResults(searchStore(searchType, text, participant));
    }

    private void showElements(ServerResponse response) {
        ArrayList<Result> results = new ArrayList<>();
        // On failure found stays null and the loop adds nothing.
        JSONArray found = response.isSuccess() ? response.data.optJSONArray("elements") : null;
        for (int i = 0; found != null && i < found.length(); i++) {
            JSONObject el = found.optJSONObject(i);
            // Any type other than user or organization is labelled a community; missing fields
            // give 0 or an empty title.
            int type = el.optInt("type");
            results.add(new Result(type, el.optInt("id"), el.optString("title"),
                    type == ElementCodec.TYPE_USER ? "Пользователь" : type == ElementCodec.TYPE_ORGANIZATION ? "Организация" : "Сообщество"));
        }
        // Checked after the loop, so a failed reply only sets the error status and leaves the list
        // that search cleared.
        if (!response.isSuccess()) {
            status.setText("Поиск не удался: " + response.error);
            return;
        }
        showResults(results);
    }

    private void showResults(ArrayList<Result> results) {
        adapter.clear();
        adapter.addAll(results);
        // For example, three results show "Найдено: 3".
        status.setText(results.isEmpty() ? "Ничего не найдено" : "Найдено: " + results.size());
    }

    /**
     * Searches the store: 1 chat messages, 2 channel messages (within the participant, when given),
     * 3 marks. Each result opens the chat's user, the channel or the marked element.
     */
    public static ArrayList<Result> searchStore(int searchType, String text, Logger.ElementKey participant) {
        ArrayList<Result> results = new ArrayList<>();
        // The pattern matches the text anywhere in the column and is bound as a query argument.
        String like = "%" + text + "%";
        Cursor c;
        // Type 3 reads marks with state 0, newest created first, joining elements only for the
        // title.
        if (searchType == 3) {
            c = DatabaseHelper.rawQuery("SELECT m.el_type, m.el_id, e.title, m.text FROM marks m LEFT JOIN elements e "
                    + "ON e.type = m.el_type AND e.id = m.el_id WHERE m.state = 0 AND m.text LIKE ? ORDER BY m.created DESC", like);
        } else {
            // Type 1 keeps chat_type 2; any other type that reaches here takes every other chat
            // type.
            String where = searchType == 1 ? "m.chat_type = 2" : "m.chat_type <> 2";
            // Arguments follow the placeholders in order: the pattern, then the participant's type
            // and id when that condition is added, e.g. participant (2, 15) and text "hi" give
            // {"%hi%", "2", "15"}.
            String[] args = participant != null
                    ? new String[]{like, String.valueOf(participant.first), String.valueOf(participant.second)}
                    : new String[]{like};
            c = DatabaseHelper.rawQuery("SELECT m.chat_type, m.chat_id, e.title, m.text FROM messages m LEFT JOIN elements e "
                    + "ON e.type = m.chat_type AND e.id = m.chat_id WHERE " + where + " AND m.text LIKE ?"
                    + (participant != null ? " AND m.chat_type = ? AND m.chat_id = ?" : "") + " ORDER BY m.time DESC", args);
        }
        // The finally closes the cursor even when reading a row throws.
        try {
            while (c.moveToNext()) {
                // The LEFT JOIN gives a null title for an element not in the store; it becomes an
                // empty title.
                results.add(new Result(c.getInt(0), c.getInt(1), c.getString(2) == null ? "" : c.getString(2), c.getString(3)));
            }
        } finally {
            c.close();
        }
        return results;
    }
}
