/*
 * Region picker used both in onboarding and as a fullscreen screen. The initial choice is the
 * app's selected region group, or else the first region whose type is "DEFAULT". Taps change only
 * pendingRegion and the check mark. The choice is written to MMApp through saveSelectedRegion when
 * the screen is left by close, previous, next or back. A "show more" button scrolls one row past
 * the last visible row and is hidden whenever the final row is the last visible one.
 */
package com.obnomex.baseapp;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.obnomex.p4p.model.Publication;

import de.berlinerzeitung.areader.R;

import java.util.List;

public class RegionsFragment extends BaseFragment implements View.OnClickListener, AdapterView.OnItemClickListener, AbsListView.OnScrollListener
{
    protected View closeButton;
    protected View nextButton;
    protected View prevButton;
    protected ListView regionList;
    /**
     * selectedRegion is the starting choice; pendingRegion is what the user has tapped and what
     * will be saved.
     */
    protected Publication selectedRegion;
    protected Publication pendingRegion;
    protected RegionsListAdapter adapter;
    protected boolean isBoarding = false;

    protected View showMoreButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.regions_fragment, container, false);
        // regions bekommen! und diese in die liste schreiben.
        selectedRegion = MMApp.get().getSelectedRegionPdfGroup();

        if (selectedRegion == null)
        {
            for (Publication p : MMApp.get().getRegionGroups())
                if ((p.getType() == null ? "" : p.getType()).equals("DEFAULT"))
                {
                    selectedRegion = p;
                    break;
                }
        }
        // Starts equal to the initial choice, so leaving without a tap writes that choice back,
        // including a "DEFAULT" fallback.
        pendingRegion = selectedRegion;
        closeButton = v.findViewById(R.id.closeBtn);
        nextButton = v.findViewById(R.id.region_btn_next);
        prevButton = v.findViewById(R.id.region_btn_prev);
        regionList = (ListView) v.findViewById(R.id.regionList);
        adapter = new RegionsListAdapter(MMApp.get().getRegionGroups());
        regionList.setAdapter(adapter);

        regionList.setOnItemClickListener(this);

        regionList.setOnScrollListener(this);

        showMoreButton = v.findViewById(R.id.region_btn_show_more);
        showMoreButton.setOnClickListener(this);

        if (isBoarding)
        {
            closeButton.setVisibility(View.INVISIBLE);
            nextButton.setVisibility(View.VISIBLE);
            prevButton.setVisibility(View.VISIBLE);
            nextButton.setOnClickListener(this);

            // In onboarding, Next stays disabled until a region exists to save; onItemClick
            // enables it.
            if (selectedRegion == null)
                nextButton.setEnabled(false);

            prevButton.setOnClickListener(this);
        }
        else
        {
            closeButton.setOnClickListener(this);
            closeButton.setVisibility(View.VISIBLE);
            nextButton.setVisibility(View.INVISIBLE);
            prevButton.setVisibility(View.INVISIBLE);
        }
        return v;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null)
        {
            isBoarding = savedInstanceState.getBoolean("mIsBoarding", false);
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        int i = -1;
        regionList.clearChoices();
        // i stays -1 when the list or pendingRegion is null. When nothing matches, the loop leaves
        // i equal to the size, which is then reset to -1.
        if (adapter.regions != null && pendingRegion != null)
        {
            for (i = 0; i < adapter.regions.size(); i++)
            {
                if (adapter.regions.get(i).getId() == pendingRegion.getId())
                    break;
            }
            // nicht gefunden
            if (i == adapter.regions.size())
                i = -1;
        }
        if (i >= 0)
        {

            regionList.setItemChecked(i, true);
        }
        // The check is posted 100 ms later rather than run at once, when the list may not yet have
        // laid out its rows.
        updateShowMoreVisibility(true);
    }

    @Override
    public boolean handleBackPressed()
    {
        // Back acts as the previous button in onboarding and as the close button otherwise; both
        // save the pending region, and the press is always consumed.
        (isBoarding ? prevButton : closeButton).performClick();
        return true;
    }

    @Override
    public void onClick(View v)
    {
        if (v == closeButton)
        {
            // Each exit path asks the activity for the next screen and then stores pendingRegion.
            getMainActivity().hideFullscreenFragment();
            saveSelectedRegion();
        }
        else if (v == prevButton)
        {
            getMainActivity().showTutorialFragment(true, 0);
            saveSelectedRegion();
        }
        else if (v == nextButton)
        {
            getMainActivity().showPushSettings(true, false);
            saveSelectedRegion();

        }
        else if (v == showMoreButton)
        {
            // With 10 regions and row 6 the last visible one, the list scrolls to row 7.
            if (adapter.getCount() > regionList.getLastVisiblePosition())
            {
                regionList.smoothScrollToPosition(regionList.getLastVisiblePosition() + 1);
            }
        }
    }

    protected void saveSelectedRegion()
    {
        MMApp.get().setSelectedRegionPdfGroup(pendingRegion);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        RegionsListHolder holder = (RegionsListHolder) view.getTag();
        // Only the pending choice changes here; nothing reaches MMApp until a navigation button or
        // back is pressed.
        pendingRegion = holder.region;
        adapter.notifyDataSetChanged();

        if (isBoarding && nextButton != null)
        {
            nextButton.setEnabled(true);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putBoolean("mIsBoarding", isBoarding);
    }


    class RegionsListAdapter extends BaseAdapter
    {
        List<Publication> regions;

        public RegionsListAdapter(List<Publication> regions)
        {
            super();
            this.regions = regions;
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
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View v = convertView;
            RegionsListHolder holder = null;
            if (v == null)
            {
                v = LayoutInflater.from(getMainActivity()).inflate(R.layout.region_list_item,
                        parent, false);
                holder = new RegionsListHolder(v);
                v.setTag(holder);
            }
            else
            {
                holder = (RegionsListHolder) v.getTag();
            }
            holder.region = regions.get(position);
            holder.nameText.setText(holder.region.getTitle());

            // The check mark is shown only on the row whose id matches pendingRegion.
            holder.selectedMark.setVisibility(pendingRegion != null
                    && pendingRegion.getId() == holder.region.getId() ? View.VISIBLE
                    : View.INVISIBLE);
            return v;
        }

    }

    class RegionsListHolder
    {
        TextView nameText;
        View selectedMark;
        Publication region;

        public RegionsListHolder(View v)
        {
            nameText = (TextView) v.findViewById(R.id.regionNameText);
            selectedMark = v.findViewById(R.id.regionSelectedMark);
        }
    }

    @Override
    public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount,
            int totalItemCount)
    {

    }

    @Override
    public void onScrollStateChanged(AbsListView absListView, int scrollState)
    {
        // Runs on every scroll state change, so the button updates when a scroll starts and when
        // it settles.
        updateShowMoreVisibility(false);
    }

    /**
     * The button is hidden exactly when the last visible position equals the last row index; for
     * example, with 8 regions and row 7 visible it is hidden.
     */
    private void updateShowMoreVisibility(boolean isDelayed)
    {
        if (isDelayed)
        {
            // A Handler created without a looper argument posts to the current thread's looper,
            // here the one onResume runs on.
            new Handler().postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    if (adapter != null && adapter.getCount() - 1 == regionList.getLastVisiblePosition())
                    {
                        showMoreButton.setVisibility(View.INVISIBLE);
                    }
                    else
                    {
                        showMoreButton.setVisibility(View.VISIBLE);
                    }
                }
            }, 100);
        }
        else
        {
            if (adapter != null && adapter.getCount() - 1 == regionList.getLastVisiblePosition())
            {
                showMoreButton.setVisibility(View.INVISIBLE);
            }
            else
            {
                showMoreButton.setVisibility(View.VISIBLE);
            }
        }
    }
}
