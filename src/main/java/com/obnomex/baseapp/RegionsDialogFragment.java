/*
 * Dialog listing region publications. A tap picks a region and posts "ev_temp_region_changed" with
 * the publication id. tempRegion drives the highlighted row and the scroll position on resume.
 * selectedRegion is carried across recreation by its id. On smartphones the fragment is closed
 * through the main activity after a pick or a close tap; elsewhere the close button dismisses it
 * as a dialog.
 */
package com.obnomex.baseapp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obnomex.events.EventBus;
import com.obnomex.p4p.App;
import com.obnomex.p4p.model.Publication;

import de.berlinerzeitung.areader.R;

import java.util.Collections;
import java.util.List;

public class RegionsDialogFragment extends BaseDialogFragment implements View.OnClickListener, AdapterView.OnItemClickListener
{
	protected ListView regionList;
	protected View closeButton;

	/**
	 * Drives the highlighted row and the scroll position. It is copied from selectedRegion in
	 * onCreateView and replaced on each tap.
	 */
	protected Publication tempRegion; //für preview
	protected RegionDialogAdapter adapter;

    /**
     * Restored from the bundle in onCreateView. Without saved state it keeps whatever value it
     * already holds, and no row is highlighted if that is null.
     */
    protected Publication selectedRegion;

	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		if (isTablet()) this.setStyle(STYLE_NO_FRAME, R.style.Theme_Transparent);
		
	}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.regions_dialog_fragment, container, false);
        if (savedInstanceState != null)
        {
            // getInt yields 0 when the key is absent, since the id is saved only for a non-null
            // selection. When the catalog has no publication for the id, the app's selected region
            // group is used instead.
            int id = savedInstanceState.getInt("bundle_temp_region_id");

            Publication pub = App.get().getState().getCatalog().getPublication(id);
            selectedRegion = pub == null ? MMApp.get().getSelectedRegionPdfGroup() : pub;

        }
        tempRegion = selectedRegion;
        closeButton = v.findViewById(R.id.closeBtn);
        regionList = (ListView) v.findViewById(R.id.regionList);

        // The adapter constructor sorts the given list itself with Publication.COMPARATOR, so row
        // positions follow that order.
        adapter = new RegionDialogAdapter(MMApp.get().getRegionGroups());
        regionList.setAdapter(adapter);

        regionList.setOnItemClickListener(this);
        closeButton.setOnClickListener(this);
        closeButton.setVisibility(View.VISIBLE);

        return v;
    }

    @Override
	public void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
		if (selectedRegion != null)
		{
			outState.putInt("bundle_temp_region_id", selectedRegion.getId());
		}
	}


    @Override
	public void onResume() 
	{
		super.onResume();
		
		// i stays -1 when either the list or tempRegion is null. If no id matches, the loop ends
		// with i equal to the size; for example, 5 regions give i = 5, which is reset to -1 so
		// nothing is checked.
		int i = -1;
		regionList.clearChoices();
		if (adapter.regions != null && tempRegion != null)
		{
			for (i = 0; i < adapter.regions.size(); i++)
			{
				if (adapter.regions.get(i).getId() == tempRegion.getId())
					break;
			}
			// nicht gefunden
			if (i == adapter.regions.size())
				i = -1;
		}
		if (i >= 0)
		{
            regionList.setItemChecked(i, true);
            regionList.smoothScrollToPosition(i);
		}
		
	}
	
	@Override
	public void onClick(View v) 
	{
		if(v == closeButton)
		{
			// On smartphones the dialog is hosted fullscreen and closed through the activity;
			// otherwise it is dismissed as a dialog.
			if (isSmartphone())
				getMainActivity().hideFullscreenFragment();
				else
					this.dismiss(); 
		}
	}



    class RegionDialogAdapter extends BaseAdapter
    {
        List<Publication> regions;

        public RegionDialogAdapter(List<Publication> regions)
        {
            super();
            this.regions = regions;
            Collections.sort(regions, Publication.COMPARATOR);
        }

        @Override
        public int getCount()
        {
            return regions.size();
        }

        @Override
        public Object getItem(int position)
        {
            return regions.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            // Row ids are just positions.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View v = convertView;
            RegionDialogHolder holder = null;
            if (v == null)
            {
                v = LayoutInflater.from(getMainActivity()).inflate(R.layout.region_dialog_list_item,
                        parent, false);
                holder = new RegionDialogHolder(v);
                v.setTag(holder);
            }
            else
            {
                holder = (RegionDialogHolder) v.getTag();
            }
            holder.region = regions.get(position);
            holder.nameText.setText(holder.region.getTitle());

            // Highlighting uses the text view's selected state, so its look comes from the item
            // layout's selector.
            holder.nameText.setSelected(tempRegion != null && tempRegion.getId() == holder.region.getId());
            return v;
        }

    }

    class RegionDialogHolder
    {
        TextView nameText;
        Publication region;

        public RegionDialogHolder(View v)
        {
            nameText = (TextView) v.findViewById(R.id.regionNameText);
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // Every bound row carries a holder whose region was set in getView, so tempRegion is not
        // null here.
        RegionDialogHolder holder = (RegionDialogHolder) view.getTag();

        tempRegion = holder.region;
        selectedRegion = holder.region;

        EventBus.post("ev_temp_region_changed", tempRegion.getId());

        // Rebinds the rows so the highlight moves to the tapped region.
        adapter.notifyDataSetChanged();

        if (isSmartphone())
            getMainActivity().hideFullscreenFragment();
    }
	
	
}
