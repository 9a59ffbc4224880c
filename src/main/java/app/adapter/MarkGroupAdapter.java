/*
 * Feeds an expandable list from MarkGroup entries: each group row shows its element's icon and
 * name and taps go to the element listener, while each child row is one of that group's marks.
 * Child rows reuse the holder and filler of MarkListAdapter, so they look like the flat marks
 * list. The groups list belongs to the caller, who must call notifyDataSetChanged after changing
 * it; that call also expands every group on the list view, which keeps groups open.
 */
package app.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import app.ui.ContactNameFormatter;
import model.ElementCodec;
import ru.talvovan.app_288000054410.BaseActivity;
import ru.talvovan.app_288000054410.R;

/**
 * The expanded marks list: one group per element (its icon and name, a tap opens the element) with
 * the element's marks as mark rows (a tap edits the mark, the menu button opens its menu). Groups
 * stay expanded.
 */
public class MarkGroupAdapter extends BaseExpandableListAdapter {
    private final BaseActivity activity;
    private final ArrayList<MarkGroup> groups;
    private final View.OnClickListener markClick;
    private final View.OnClickListener elementClick;
    private final View.OnClickListener menuClick;
    /**
     * May be null, and then the adapter never expands groups itself.
     */
    private final ExpandableListView listView;

    public MarkGroupAdapter(BaseActivity activity, ArrayList<MarkGroup> groups, View.OnClickListener markClick,
                            View.OnClickListener elementClick, View.OnClickListener menuClick,
                            ExpandableListView listView, BaseActivity context) {
        // When the last argument is not null, it replaces the first as the activity used to
        // inflate and fill rows.
        this.activity = context != null ? context : activity;
        this.groups = groups;
        this.markClick = markClick;
        this.elementClick = elementClick;
        this.menuClick = menuClick;
        this.listView = listView;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        // Every group is expanded again on each change, including new ones; for example, after
        // growing from 2 groups to 3, groups 0, 1 and 2 are expanded.
        if (listView != null) {
            for (int i = 0; i < groups.size(); i++) {
                listView.expandGroup(i);
            }
        }
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    /**
     * Positions come from the list view and must be within groups and marks, or the list lookups
     * throw.
     */
    @Override
    public int getChildrenCount(int groupPosition) {
        return groups.get(groupPosition).marks.size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return groups.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return groups.get(groupPosition).marks.get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // The group key is built from the element's type and id, and the child id is the mark's
        // local id.
        return groups.get(groupPosition).groupKey;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return groups.get(groupPosition).marks.get(childPosition).id;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView
                : BaseActivity.getInflater(activity).inflate(R.layout.mark_group_row_layout, parent, false);
        ElementCodec element = groups.get(groupPosition).element;
        ((ImageView) row.findViewById(R.id.markGroupIcon)).setImageDrawable(ElementCodec.iconOf(element));
        ((TextView) row.findViewById(R.id.markGroupTitle)).setText(ContactNameFormatter.format(element));
        // The element tag tells elementClick which element to open.
        row.setTag(element);
        row.setOnClickListener(elementClick);
        return row;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View row;
        MarkListAdapter.ViewHolder vh;
        // A recycled view is reused only if its tag is a mark holder; any other view gets a fresh
        // mark row inflated in its place.
        if (convertView != null && convertView.getTag() instanceof MarkListAdapter.ViewHolder) {
            row = convertView;
            vh = (MarkListAdapter.ViewHolder) row.getTag();
        } else {
            row = BaseActivity.getInflater(activity).inflate(R.layout.one_mark_row_layout, parent, false);
            vh = MarkListAdapter.createViewHolder(row);
            row.setTag(vh);
        }
        final ArrayList<Mark> marks = groups.get(groupPosition).marks;
        final Mark mark = marks.get(childPosition);
        // Built on each bind around this row's mark, so a recycled row's taps go to the mark it
        // last showed.
        View.OnClickListener edit = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click listeners find the mark in the tag of the view tapped.
                v.setTag(mark);
                markClick.onClick(v);
            }
        };
        // The position and size are counted within this group's marks, not across the whole list.
        MarkListAdapter.fillViewForMark(activity, mark, vh, childPosition, marks.size(), marks, edit, edit,
                null, null, null, menuClick, activity, false, true);
        return row;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
