/*
 * Feeds an ExpandableListView with navigation menu entries. Headers come from an ordered list, and
 * each header's children are found in a map keyed by that header's text. The list view sizes
 * itself through getGroupCount and getChildrenCount, then builds rows with getGroupView and
 * getChildView. Those methods reuse recycled rows through holder objects kept in each row's tag.
 * Every row shows a text and an optional icon, and drawing a header also expands its group, so
 * children are shown without a tap.
 */
package com.PelvoVia.General.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.PelvoVia.General.Core.CVRApplication;
import com.PelvoVia.General.Fragments.NavigationDrawerFragment;
import com.PelvoVia.R;

import java.util.HashMap;
import java.util.List;

public class CRNavigExpAdapter extends BaseExpandableListAdapter {

    private Context mContext;
    /**
     * The order of this list sets the group positions, and each entry's getText is also the key
     * into mListDataChild.
     */
    private List<NavigationDrawerFragment.ItemNavMenu> mlistDataHeader; // header titles

    // child data in format of header title, child title
    private HashMap<String, List<NavigationDrawerFragment.ItemNavMenu>> mListDataChild;

    public CRNavigExpAdapter(Context context, List<NavigationDrawerFragment.ItemNavMenu> listDataHeader,
                             HashMap<String, List<NavigationDrawerFragment.ItemNavMenu>> listChildData) {
        this.mContext = context;
        this.mlistDataHeader = listDataHeader;
        this.mListDataChild = listChildData;
    }

    @Override
    public NavigationDrawerFragment.ItemNavMenu getChild(int groupPosition, int childPosition) {
        // Two lookups: group position to header text, then header text to its child list. It
        // relies on the list view keeping childPosition below getChildrenCount.
        return this.mListDataChild.get(this.mlistDataHeader.get(groupPosition).getText())
                .get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids come from the menu items themselves; hasStableIds returns false, so the list view
        // does not count on them staying with an item.
        return this.mListDataChild.get(this.mlistDataHeader.get(groupPosition).getText())
                .get(childPosition).getId();
    }

    @Override
    public View getChildView(int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View row = convertView;
        ItemViewHolder holder = null;

        if (row == null) { // если layout еще не загружен
            LayoutInflater Inflater = (LayoutInflater) this.mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = Inflater.inflate(R.layout.layout_nav_draw_fragm_item_list, parent, false);

            holder = new ItemViewHolder();

            holder.tvText = (TextView) row.findViewById(R.id.ndf_tvText);
            // The font is set only when the row is inflated. A recycled row keeps it, so binding
            // below only has to set the text and the icon.
            CVRApplication.setTypeFace(holder.tvText);
            holder.ivIcon = (ImageView) row.findViewById(R.id.ndf_ivIcon);

            // сохраняем связи с элементами layout-а, чтоб при следующей прорисовке не искать их вьюхи
            row.setTag(holder);

        } else { // если layout загружен, то получаем сохраненные связи
            holder = (ItemViewHolder) row.getTag();
        }

        // getChild is called twice here, and each call repeats both map and list lookups.
        String childText = getChild(groupPosition, childPosition).getText();
        int childIcon = getChild(groupPosition, childPosition).getIcon();

        holder.tvText.setText(childText);
        // A positive value is used as a drawable resource id, while zero or less hides the icon
        // with GONE so the text takes its place. Both branches set visibility because a recycled
        // row may still carry the previous item's state.
        if (childIcon > 0) {
            holder.ivIcon.setImageResource(childIcon);
            holder.ivIcon.setVisibility(View.VISIBLE);
        } else {
            holder.ivIcon.setVisibility(View.GONE);
        }

        return row;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        List<NavigationDrawerFragment.ItemNavMenu> list = this.mListDataChild.get(this.mlistDataHeader.get(
                groupPosition).getText());
        // A header whose text has no map entry reports 0 children, so the list view never asks
        // getChild for that group.
        return list != null ? list.size() : 0;
    }

    @Override
    public NavigationDrawerFragment.ItemNavMenu getGroup(int groupPosition) {
        return this.mlistDataHeader.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return this.mlistDataHeader.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return this.mlistDataHeader.get(groupPosition).getId();
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View row = convertView;
        GroupViewHolder holder = null;

        if (row == null) { // если layout еще не загружен
            LayoutInflater Inflater = (LayoutInflater) this.mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = Inflater.inflate(R.layout.layout_nav_draw_fragm_header_list, parent, false);

            holder = new GroupViewHolder();

            holder.tvText = (TextView) row.findViewById(R.id.ndf_tvText);
            CVRApplication.setTypeFace(holder.tvText);
            holder.ivIcon = (ImageView) row.findViewById(R.id.ndf_ivIcon);

            // сохраняем связи с элементами layout-а, чтоб при следующей прорисовке не искать их вьюхи
            row.setTag(holder);

        } else { // если layout загружен, то получаем сохраненные связи
            holder = (GroupViewHolder) row.getTag();
        }

        // The header row shows the group item's own text and icon, under the same icon rule as
        // child rows.
        String headerTitle = getGroup(groupPosition).getText();
        int headerIcon = getGroup(groupPosition).getIcon();

        holder.tvText.setText(headerTitle);
        if (headerIcon > 0) {
            holder.ivIcon.setImageResource(headerIcon);
            holder.ivIcon.setVisibility(View.VISIBLE);
        } else {
            holder.ivIcon.setVisibility(View.GONE);
        }

        ExpandableListView _mExpandableListView = (ExpandableListView) parent;
        // This runs on every header bind, so a group the user collapses is expanded again the next
        // time its header is drawn. The cast assumes the parent passed in is the
        // ExpandableListView itself.
        _mExpandableListView.expandGroup(groupPosition);

        return row;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every child row is selectable, so a tap on it is passed on to the list's child click
        // handling.
        return true;
    }

    /**
     * Holds the header row's views, so findViewById runs only once per inflated header row.
     */
    public static class GroupViewHolder {
        public ImageView ivIcon;
        public TextView tvText;
    }

    /**
     * Holds the child row's views; it uses the same view ids as the header, but they come from the
     * item layout.
     */
    public static class ItemViewHolder {
        public ImageView ivIcon;
        public TextView tvText;
    }
}
