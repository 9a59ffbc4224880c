package app.adapter;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.ArrayList;

import app.forums.SearchFragment;
import ru.talvovan.app_288000054410.BaseActivity;
import ru.talvovan.app_288000054410.R;

/**
 * The pages of the global search: one SearchFragment for each PageInfo (0 elements, 1 messages,
 * 2 channels, 3 marks), started with its search text, checkbox state and default participant.
 */
public class SearchPagerAdapter extends FragmentStateAdapter {

    /** What one page starts with; tag names the page. */
    public static class PageInfo {
        public final String text;
        public final String checkbox;
        public final String participant;
        public final String tag;

        public PageInfo(String text, String checkbox, String participant, String tag) {
            this.text = text;
            this.checkbox = checkbox;
            this.participant = participant;
            this.tag = tag;
        }
    }

    private static final int[] TITLES = {R.string.action_global_search_elements, R.string.action_global_search_messages,
            R.string.action_global_search_forums, R.string.action_global_search_marks};

    private final FragmentManager fragmentManager;
    private final BaseActivity activity;
    private final ArrayList<String> tags;
    private final ArrayList<PageInfo> pages;

    public SearchPagerAdapter(FragmentManager fragmentManager, Lifecycle lifecycle, BaseActivity activity,
                              ArrayList<String> tags, ArrayList<PageInfo> pages) {
        super(fragmentManager, lifecycle);
        this.fragmentManager = fragmentManager;
        this.activity = activity;
        this.tags = tags;
        this.pages = pages;
    }

    @Override
    public Fragment createFragment(int position) {
        PageInfo page = pages.get(position);
        Bundle args = new Bundle();
        args.putString("search_fragment_type", String.valueOf(position));
        args.putString("search_fragment_search_string", page.text);
        args.putString("search_fragment_checkbox_string", page.checkbox);
        args.putString("SEARCH_FRAGMENT_DEFAULT_ELEMENT", page.participant);
        args.putString("search_fragment_tag", tags.get(position));
        SearchFragment fragment = new SearchFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public int getItemCount() {
        return pages.size();
    }

    public CharSequence getPageTitle(int position) {
        return activity.getString(TITLES[position]);
    }

    /** The page's fragment once the pager has made it, else null. */
    public Fragment findFragment(int position) {
        return fragmentManager.findFragmentByTag("f" + getItemId(position));
    }

    /** The page's fragment: the pager's, or a new one when the pager has not made it yet. */
    public Fragment getItem(int position) {
        Fragment fragment = findFragment(position);
        return fragment != null ? fragment : createFragment(position);
    }
}
