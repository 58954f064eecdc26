/*
 * Feeds an expandable list with search results: SearchGroupModel groups, each holding its
 * SearchItemModel hits. Counts and items are read straight from the list passed in, which the
 * adapter keeps by reference, so a change to that list shows once the list view is notified. Rows
 * are inflated once and then reused through convertView. Group rows get their cover through the
 * shared MyImageUtil.
 */
package com.dorlatra.fastsearchinpdf.adapter;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dorlatra.fastsearchinpdf.R;
import com.dorlatra.fastsearchinpdf.model.SearchGroupModel;
import com.dorlatra.fastsearchinpdf.model.SearchItemModel;
import com.dorlatra.fastsearchinpdf.utils.MyImageUtil;

import java.util.ArrayList;

/**
 * Search results: a group per book with its name and cover, a child per hit with its page and
 * the highlighted fragment.
 */
public class ExpListAdapter extends BaseExpandableListAdapter {

    private ArrayList<SearchGroupModel> mGroups;
    protected LayoutInflater mInflater;
    private MyImageUtil mImageUtil;

    public ExpListAdapter(Context context, ArrayList<SearchGroupModel> groups, MyImageUtil imageUtil) {
        mGroups = groups;
        mInflater = LayoutInflater.from(context);
        mImageUtil = imageUtil;
    }

    @Override
    public int getGroupCount() {
        return mGroups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return getGroup(groupPosition).getItems().size();
    }

    @Override
    public SearchGroupModel getGroup(int groupPosition) {
        return mGroups.get(groupPosition);
    }

    @Override
    public SearchItemModel getChild(int groupPosition, int childPosition) {
        return getGroup(groupPosition).getItems().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Ids are plain positions and hasStableIds returns false, so the list view does not carry
        // ids across data changes.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // A recycled row is refilled as it is; only a missing one is inflated, taking parent's
        // layout params without being added to parent.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.row_search_group, parent, false);
        }
        SearchGroupModel group = getGroup(groupPosition);
        ((TextView) convertView.findViewById(R.id.title)).setText(group.getName());
        // The group's file path and the row's image view go to the shared MyImageUtil to load the
        // cover.
        mImageUtil.loadImageLocal(group.getPath(), (ImageView) convertView.findViewById(R.id.image));
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.row_search_item, parent, false);
        }
        // getPage returns a String, so setText takes it as text, not as a resource id.
        SearchItemModel item = getChild(groupPosition, childPosition);
        ((TextView) convertView.findViewById(R.id.page)).setText(item.getPage());
        // The highlighter marks the hit with <B> tags, shown as bold text.
        ((TextView) convertView.findViewById(R.id.content)).setText(Html.fromHtml(item.getContent()));
        return convertView;
    }

    /**
     * Returning true lets taps on a hit reach the list's child click listener.
     */
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
