/*
 * Adapts a header list and a child map of navigation menu items to an ExpandableListView, with
 * each header's text used as the key to its children. The list view asks for counts first, then
 * for group and child rows. Those rows are inflated once, and their views are cached in a holder
 * kept in the row tag. Later binds only change the text and the icon visibility. Each time a
 * header is drawn, its group is expanded.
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

public class VRNavigExpAdapter extends BaseExpandableListAdapter {

    private Context mContext;
    /**
     * Group position is the index in this list, and each item's getText is the lookup key for its
     * children.
     */
    private List<NavigationDrawerFragment.ItemNavMenu> mlistDataHeader; // header titles

    // child data in format of header title, child title
    private HashMap<String, List<NavigationDrawerFragment.ItemNavMenu>> mListDataChild;

    public VRNavigExpAdapter(Context context, List<NavigationDrawerFragment.ItemNavMenu> listDataHeader,
                             HashMap<String, List<NavigationDrawerFragment.ItemNavMenu>> listChildData) {
        this.mContext = context;
        this.mlistDataHeader = listDataHeader;
        this.mListDataChild = listChildData;
    }

    @Override
    public NavigationDrawerFragment.ItemNavMenu getChild(int groupPosition, int childPosititon) {
        // Finds the header at groupPosition, takes its text, and indexes the child list stored
        // under it. Valid only for positions below getChildrenCount.
        return this.mListDataChild.get(this.mlistDataHeader.get(groupPosition).getText())
                .get(childPosititon);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // The id is read from the child item; because hasStableIds is false, the list view does
        // not rely on ids persisting across data changes.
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
            // Applied once per inflated row: a bold layout face maps to the configured bold font,
            // any other face maps to the configured normal font.
            CVRApplication.setTypeFace(holder.tvText);
            holder.ivIcon = (ImageView) row.findViewById(R.id.ndf_ivIcon);

            // сохраняем связи с элементами layout-а, чтоб при следующей прорисовке не искать их вьюхи
            row.setTag(holder);

        } else { // если layout загружен, то получаем сохраненные связи
            holder = (ItemViewHolder) row.getTag();
        }

        // Each getChild call repeats the header and map lookups.
        String childText = getChild(groupPosition, childPosition).getText();
        int childIcon = getChild(groupPosition, childPosition).getIcon();

        holder.tvText.setText(childText);
        // Values above 0 are treated as drawable resource ids, and any other value hides the
        // ImageView entirely. Visibility is reset on both paths because the row may be recycled
        // from an item with a different icon state.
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
        // A null list from the map counts as 0 children rather than failing.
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

        // The header binds its own item's text and icon, and the same positive-id rule decides
        // whether its icon shows.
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
        // Called on every header bind, this reopens a group even after the user collapses it. The
        // cast requires the parent to be the ExpandableListView.
        _mExpandableListView.expandGroup(groupPosition);

        return row;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are not promised to stay fixed, so the list view does not use them to keep expansion
        // or selection state across data changes.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Child rows always accept selection, so taps reach the list's child click handling.
        return true;
    }

    /**
     * View cache for header rows, kept in the row tag.
     */
    public static class GroupViewHolder {
        public ImageView ivIcon;
        public TextView tvText;
    }

    /**
     * View cache for child rows, kept in the row tag.
     */
    public static class ItemViewHolder {
        public ImageView ivIcon;
        public TextView tvText;
    }

}
