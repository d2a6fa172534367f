/*
 * Shows a grid of thumbnails for every raw page of the reader that is currently open, and marks
 * bookmarked pages and the pages on screen. The page list, labels, bookmarks and tile manager all
 * come from the shared PdfReaderActivity.get() instance. A tap finishes with result code idx+1,
 * and back or close finishes with RESULT_CANCELED. In PPD mode a broadcast receiver is registered
 * between onStart and onStop, and each readiness notice refreshes the grid. Thumbnails are
 * requested for each cell; a view holder applies late results only if its cell still shows that
 * page.
 */
package com.obnomex.pdf;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnomex.pdf.engine.PdfPage;
import com.obnomex.pdf.engine.TileManager;

import de.berlinerzeitung.areader.R;

public class PdfIndexActivity
    extends PdfReaderBaseActivity
    implements AdapterView.OnItemClickListener,
    PdfPPDService.PpdListener
{
    protected GridView gridView;
    protected PdfPage[] pdfRawPages;
    protected String singlePageFormat,
                        doublePageFormat;
    protected PdfPPDService.PPDBroadcastReceiver ppdReceiver;
    GridAdapter gridAdapter;
    private PdfReaderActivity pdfReader;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.pdf_reader_index_activity);

        // Needs the reader activity's shared instance; the format strings and the page array are
        // read from it once.
        this.pdfReader=PdfReaderActivity.get();

        this.singlePageFormat = this.pdfReader.getString(R.string.pdf_singlePageFormat);
        this.doublePageFormat = this.pdfReader.getString(R.string.pdf_doublePageFormat);
        this.pdfRawPages=pdfReader.getAllPdfRawPages();

        this.gridView=(GridView) findViewById(R.id.pdfIndexGrid);
        this.gridAdapter=new GridAdapter();

        this.gridView.setAdapter(this.gridAdapter);
        // Scrolls the grid to the first page currently shown in the reader.
        this.gridView.setSelection(this.mCurrRawPagesIdx[0]);
        this.gridView.setOnItemClickListener(this);
    }

    public void layoutCloseIndex(View v)
    {
        setResult(RESULT_CANCELED);
        this.finishWithResult();
    }

    @Override
    public void onBackPressed()
    {
        this.setResult(RESULT_CANCELED);
        this.finishWithResult();
    }

    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int idx, long id)
    {
        // idx+1 keeps a selection apart from RESULT_CANCELED, which is 0. Example: the third
        // thumbnail, idx 2, returns 3.
        this.setResult(idx+1);
        this.finishWithResult();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        
	    // broadcast receivers
        if(this.isPPDMode())
            this.ppdReceiver= PdfPPDService.registerPpdReceiver(this, this.getPdfDir(), this);
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        
	    // broadcast receivers
        if(this.ppdReceiver!=null)
            unregisterReceiver(this.ppdReceiver);
    }

    @Override
    public void ppdPagePdfReady(int pageCount, int pageIndex, boolean[] ready)
    {
        // The grid is refreshed on the UI thread, which notifyDataSetChanged requires.
        this.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if(gridAdapter!=null)
                    gridAdapter.notifyDataSetChanged();
            }
        });
    }

    protected class ItemViewHolder
        implements TileRenderListener
    {
        /**
         * Reassigned whenever the recycled cell is bound to another page. onTileReady compares it
         * with the result's page index and drops results for a page the cell no longer shows.
         */
        PdfPage page;
        TextView titleText;
        ImageView coverView;
        View bookmarkMark, coverContainer;

        public ItemViewHolder(View v)
        {
            this.titleText=(TextView) v.findViewById(R.id.pdfIndexItemTitleText);
            this.coverView=(ImageView) v.findViewById(R.id.pdfIndexCoverImageView);
            this.bookmarkMark=v.findViewById(R.id.pdfIndexBookmarkMark);
            this.coverContainer=v.findViewById(R.id.pdfIndexCoverContainer);
        }
        
        @Override
        public void onTileReady(final TileManager.TileResult r, boolean didCache)
        {
            if(this.page.getRawPageIdx()==r.pageIdx && r.getBitmap()!=null)
                coverView.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        coverView.setImageBitmap(r.getBitmap());
                    }
                });
        }
    }

    protected class GridAdapter
        extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            return pdfRawPages.length;
        }

        @Override
        public Object getItem(int idx)
        {
            return null;
        }

        @Override
        public long getItemId(int idx)
        {
            return 0;
        }

        @Override
        public View getView(int idx, View convertView, ViewGroup parent)
        {
            // A new cell is inflated only when there is none to recycle; its holder travels with
            // it as the view tag.
            if(convertView==null)
            {
                convertView=LayoutInflater.from(getBaseContext()).inflate(R.layout.pdf_index_item, parent, false);
                convertView.setTag(new ItemViewHolder(convertView));
            }

            ItemViewHolder holder=(ItemViewHolder) convertView.getTag();

            holder.page=pdfRawPages[idx];

            if(PdfReaderActivity.get().hasBookmark(holder.page))
                holder.bookmarkMark.setVisibility(View.VISIBLE);
            else
                holder.bookmarkMark.setVisibility(View.INVISIBLE);

            // highlight the thumbnails of the pages currently shown in the reader
            boolean currPages=false;
            if(mCurrRawPagesIdx!=null)
            {
                // Holds one index for a single page or two for a double page; a match on either
                // one highlights the cell.
                if(mCurrRawPagesIdx[0]==holder.page.getRawPageIdx())
                    currPages=true;
                else if(mCurrRawPagesIdx.length>1 && mCurrRawPagesIdx[1]==holder.page.getRawPageIdx())
                    currPages=true;
            }
            if(currPages)
                holder.coverContainer.setBackgroundColor(getResources().getColor(R.color.pdf_page_thumb_curr_mark));
            else
                holder.coverContainer.setBackgroundColor(Color.TRANSPARENT);

            // One page number uses the single format; otherwise the first two numbers fill the
            // double format, for example [4, 5].
            holder.titleText.setText(holder.page.getPageNumbers().length==1?
                    String.format(singlePageFormat, holder.page.getPageNumbers()[0] ):
                    String.format(doublePageFormat, holder.page.getPageNumbers()[0], holder.page.getPageNumbers()[1]));
            // A bitmap that is already available is shown at once. Otherwise the image is cleared,
            // so a recycled cell does not keep the previous page's thumbnail until the holder's
            // callback arrives.
            TileManager.TileResult r=PdfReaderActivity.get().getTileManager().requestThumbnail(idx, holder);
            if(r!=null && r.getBitmap()!=null)
                holder.coverView.setImageBitmap(r.getBitmap());
            else
                holder.coverView.setImageBitmap(null);
            
            return convertView;
        }


    }

    public void finishWithResult()
    {
        this.finish();
        // Slides the index out instead of using the default close transition.
        overridePendingTransition(0, R.anim.slide_out);
    }

}
