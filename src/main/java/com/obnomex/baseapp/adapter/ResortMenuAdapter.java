/*
 * Drives the section menu of the article viewer as an expandable list, where each RessortGroup is
 * a group and its articles are the children. The adapter is also the list's group and child click
 * listener. It keeps the one open group in selectedGroup and uses highlightEnabled to decide
 * whether an expanded group header is painted as selected. Clicking a child opens that article in
 * the activity, and the next redraw marks its row as current.
 */
package com.obnomex.baseapp.adapter;

import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.obnomex.baseapp.PdfAVActivity;
import com.obnomex.p4p.content.ContentResolver;
import com.obnomex.util.FormatUtil;

import de.berlinerzeitung.areader.R;

import java.util.List;

public class ResortMenuAdapter extends BaseExpandableListAdapter implements ExpandableListView.OnGroupClickListener, ExpandableListView.OnChildClickListener {
    private List<PdfAVActivity.RessortGroup> groups;
    private LayoutInflater inflater;
    private PdfAVActivity activity;
    /**
     * Position of the single expanded group, or -1 when none is open.
     */
    private int selectedGroup = -1;
    /**
     * While true, expanded group headers have a white background; group clicks clear it and child
     * clicks set it again.
     */
    private boolean highlightEnabled = true;


    public ResortMenuAdapter(final PdfAVActivity con, List<PdfAVActivity.RessortGroup> groups) {
        this.inflater = LayoutInflater.from(con.getBaseContext());
        this.groups = groups;
        this.activity = con;
    }

    public int getSelectedGroup() {
        return selectedGroup;
    }

    public void setHighlightEnabled(boolean enabled) {
        this.highlightEnabled = enabled;
    }

    public void setSelectedGroup(int selectedGroup) {
        this.selectedGroup = selectedGroup;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return groups.get(groupPosition).getArticles().get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return 0;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return groups.get(groupPosition).getArticles().size();
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.av_resort_menu_item_child, parent, false);
            // The tag caches the title view so recycled rows skip findViewById.
            convertView.setTag(convertView.findViewById(R.id.menuChildItemTitle));
        }

        ContentResolver.ResortItem articles =
            groups.get(groupPosition).getArticles().get(childPosition);
        String article_Title = articles.getField("title");

        article_Title = article_Title != null ? articles.getField("title") : "";
        String cleanTitle = FormatUtil.cleanText(article_Title);
        if (cleanTitle.isEmpty()) {
            // fall back to the beginning of the article body
            String articleBody = articles.getField("body");
            articleBody = articleBody != null ? articles.getField("body") : "";
            articleBody = FormatUtil.cleanText(articleBody);
            articleBody = Html.fromHtml(articleBody).toString();
            // Keeps a body of up to 51 characters whole and cuts longer ones to 50. A 51-character
            // body stays whole, while a 60-character body becomes its first 50.
            cleanTitle = articleBody.substring(0, articleBody.length() > 51 ? 50 : articleBody.length());
        }

        if (cleanTitle != null) {
            // Runs of 2 to 100 whitespace characters become one space, and then the ends are
            // trimmed.
            cleanTitle = cleanTitle.replaceAll("[\\s]{2,100}", " ").trim();
        }

        ((TextView) convertView.getTag()).setText(Html.fromHtml(cleanTitle));


        // Compared by reference, so the row is highlighted only when it holds the very object the
        // activity has open.
        boolean isCurrent = (articles == activity.getCurrentArticle());

        convertView.setBackgroundResource(
            isCurrent ? R.drawable.menu_selected_bg : R.drawable.menu_unselected_bg
        );

        return convertView;

    }


    @Override
    public Object getGroup(int groupPosition) {
        return
            groups.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return 0;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // Expanded and collapsed headers use different layouts, so a recycled view whose stored
        // state differs from isExpanded is inflated anew.
        if (convertView == null || ((GroupViewHolder) convertView.getTag()).expanded != isExpanded) {
            convertView = inflater.inflate(
                isExpanded ? R.layout.av_resort_item_parent_expand_state : R.layout.av_resort_item_parent_normal_state,
                parent,
                false);
            convertView.setTag(new GroupViewHolder(convertView, isExpanded));
        }

        ((GroupViewHolder) convertView.getTag()).titleView.setText(groups.get(groupPosition).getRessort());
        // Only an expanded group with highlightEnabled false gets the selected background; every
        // other header is white.
        convertView.setBackgroundResource(
            highlightEnabled || !isExpanded ? R.color.white : R.drawable.menu_selected_bg);

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        ContentResolver.ResortItem articles =
            (ContentResolver.ResortItem) getChild(groupPosition, childPosition);

        activity.openArticle(articles);

        highlightEnabled = true;
        notifyDataSetChanged();

        return true;
    }

    @Override
    public boolean onGroupClick(ExpandableListView lv, View v, int groupPosition, long id) {
        int previousGroup = selectedGroup;
        if (previousGroup != -1) {
            // clicking the open group again closes it
            if (previousGroup == groupPosition) {
                groupPosition = -1;
            }

            lv.collapseGroup(previousGroup);
        }

        selectedGroup = groupPosition;

        if (groupPosition != -1) {
            lv.setSelectedGroup(groupPosition);
            // Expansion is posted to run after this click is handled, and it reads selectedGroup
            // at that time.
            lv.post(new Runnable() {
                @Override
                public void run() {
                    lv.expandGroup(selectedGroup);
                }
            });
        }

        highlightEnabled = false;
        notifyDataSetChanged();

        // Returning true consumes the click, so the list does not toggle the group by itself.
        return true;
    }

    private class GroupViewHolder {
        TextView titleView;
        boolean expanded;


        public GroupViewHolder(View view, boolean expanded) {
            this.titleView = (TextView) view.findViewById(R.id.menuItemTitle);
            this.expanded = expanded;
        }
    }
}
