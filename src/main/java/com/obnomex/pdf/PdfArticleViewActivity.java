/*
 * Shows the articles of one PDF page in a swipeable pager, with one WebView fragment per article.
 * onCreate reads intent extras, loads the page's media list and builds the article list with the
 * selected article first; initViews then wires the page indicator and the pager adapter to that
 * list. Each fragment reads the activity's article list and font size index when it loads. A font
 * change reloads the visible fragment at once. Other fragments reload when they next become the
 * pager's primary item. The font size index survives recreation through the saved state and
 * survives restarts through SharedPreferences.
 */
package com.obnomex.pdf;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.obnomex.p4p.App;
import com.obnomex.p4p.content.ContentResolver;
import com.obnomex.p4p.media.ArticleHtmlRenderer;
import com.obnomex.p4p.media.PdfMediaLoader;
import com.obnomex.p4p.reader.ArticleReader;
import com.obnomex.p4p.reader.DefaultArticleReader;
import com.obnomex.util.gui.PageControl;

import de.berlinerzeitung.areader.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class PdfArticleViewActivity
    extends PdfReaderBaseActivity
    implements PageControl.Listener,
        ViewPager.OnPageChangeListener
{
    /**
     * Set up in initViews; the indicator gets its item count from the article list at that moment.
     */
    protected ViewGroup pageCtrlContainer;
    protected PageControl pageCtrl;
    protected ViewPager viewPager;
    protected ArticlePagerAdapter pagerAdapter;

    protected TextView pageNoTextView;
    /**
     * Format string from R.string.pdf_singlePageFormat, filled with pageNo for the page label.
     */
    protected String pageFormat;
    
    /**
     * Page number of the selected article; it is set only on the default path in onCreate.
     */
    protected int pageNo;
    /**
     * Raw page index from "pdfRawPageIdx", defaulting to 0; it picks the page whose media is
     * loaded and parsed.
     */
    protected int rawPageIdx;
    
    protected JSONArray mediaJson;
    /**
     * Pager order: on the default path the selected article comes first, then the page's other web
     * and HTML articles.
     */
    protected List<ContentResolver.MediaItem> articles;
    protected ContentResolver pdfMedia;
    
    public static boolean autoReloadEnabled=false;
    
    /**
     * Each activity has its own renderer, built with its template dir, media dir, scales and font
     * index when it first asks for it.
     */
    protected ArticleHtmlRenderer articleHtml;
    /**
     * This indexes fontSizes, so 0, 1 or 2 map to "100%", "130%" and "160%". The value 1 is the
     * default whenever nothing is stored.
     */
    protected int fontSizeIdx = 1;
    protected File mediaDir;

    /**
     * killProcessOnExit comes from the intent and is copied into shouldKillProcess only by
     * onBackPressed. As a result, onDestroy ends the process only when the activity was left
     * through back, not on other destructions such as recreation.
     */
    protected boolean killProcessOnExit=false,
             shouldKillProcess=false;
    
    protected String[] fontSizes = {"100%", "130%", "160%"};
    
    /**
     * Pager position to show on resume. onPageSelected updates it and onCreate restores it from
     * "artIdx".
     */
    protected int startIdx = 0;

    public PdfArticleViewActivity()
    {
    }

    @Override
    protected final void onCreate(Bundle state)
    {
        super.onCreate(state);
        
        killProcessOnExit = getIntent().getBooleanExtra("killProcessOnExit", false);
        try
        {
            // A fresh launch takes the stored preference; a recreation takes the saved "mSize"
            // value, or 1 if it is missing.
            if(state == null)
            {
                this.fontSizeIdx = this.loadFontSizePref();
            }
            else
            {
                this.fontSizeIdx = state.getInt("mSize", 1);
            }
            
            articles = new ArrayList<>();

            // A missing "pdfMediaDirPath" extra makes new File(null) throw NullPointerException,
            // which the catch below turns into finish().
            mediaDir=new File(getIntent().getStringExtra("pdfMediaDirPath"));
            this.pdfMedia = PdfMediaLoader.load(mediaDir);

            String mediaJsonCompressed = getIntent().getStringExtra("pdfMediaJson");
            this.rawPageIdx=getIntent().getIntExtra("pdfRawPageIdx", 0);
            boolean readMediaFromFile=getIntent().getBooleanExtra("readPageDataFromMedia", false);

            // A JSON string in the intent wins. Only when it is absent and readPageDataFromMedia
            // is set is the page's JSON loaded from the media. Otherwise the array stays empty.
            this.mediaJson=mediaJsonCompressed==null?new JSONArray():new JSONArray(mediaJsonCompressed);
            if(mediaJsonCompressed==null && readMediaFromFile)
                this.mediaJson=this.pdfMedia.getPageMediaJson(this.rawPageIdx);

            List<ContentResolver.MediaItem> pageArticles=this.pdfMedia.parseItems(this.mediaJson, rawPageIdx);

            // Default path: the selected item is taken out of the page list and added first
            // whatever its type; then only the remaining web and HTML articles are appended in
            // page order. Example: items [A html, B other, C web] with selected index 2 give [C,
            // A]. An out-of-range index makes remove throw, which ends in finish().
            if(!this.getIntent().hasExtra("CustomSetOfArticles") && !this.getIntent().hasExtra("CustomSetOfArticlesFilePath"))
            {
                ContentResolver.MediaItem curr=pageArticles.remove(getIntent().getIntExtra("pdfSelectedMediaIdx", 0));
                pageNo=curr.getPageNo();
                articles.add(curr);
                int n=pageArticles.size();
                for(int i=0;i<n;i++)
                {
                    ContentResolver.MediaItem article=pageArticles.get(i);
                    if(article instanceof ContentResolver.WebArticle || article instanceof ContentResolver.HtmlArticle)
                        articles.add(article);
                }
            }
            else
            {
                // With a custom-set extra, this class's hasCustomSet returns false, so the
                // activity backs out at once. An override returning true starts at
                // pdfSelectedMediaIdx instead.
                if (hasCustomSet()) {
                    startIdx = getIntent().getIntExtra("pdfSelectedMediaIdx", 0);
                } else {
                    layoutOnBackBtn(null);
                }
            }
            
            // A saved pager position takes precedence over the start index from the intent.
            if(state!=null)
                startIdx=state.getInt("artIdx",0);

            initViews(state);
        }
        catch(Throwable e)
        {
             // Any failure while launching is logged and closes the activity.
             Log.e("PDF", "Error launching article act", e);
             finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Index 0 is already the pager's first item, so only a non-zero start needs a jump.
        // onArticleShown fires for startIdx, the article last selected, on every resume.
        if(startIdx > 0)
            this.viewPager.setCurrentItem(startIdx, false);
        this.createArticleReader().onArticleShown(this.startIdx);
    }

    @Override
    protected void onPause()
    {
        // A new reader object is created on each call here, as in onResume and onPageSelected.
        super.onPause();
        
        this.createArticleReader().onReaderPaused();
    }
    
    @Override
    protected void onDestroy() 
    {
        super.onDestroy();
        if(shouldKillProcess)
        {
            // Reached only after onBackPressed has copied killProcessOnExit into
            // shouldKillProcess; System.exit(0) ends the whole process.
            System.exit(0);
        }
    }
    
    @Override
    public void onBackPressed()
    {
        // finish comes first, then the hide animation replaces the default transition.
        finish();
        if(supportsCustomAnimations())
            overridePendingTransition(R.anim.pdf_av_hide_in, R.anim.pdf_av_hide_out);
        
        shouldKillProcess=killProcessOnExit;
    }

    /**
     * Animated jump; the pager's listener then calls onPageSelected for the new index.
     */
    public void setCurrentPage(int page) {
        viewPager.setCurrentItem(page);
    }

    /**
     * Hook for subclasses; it decides whether the custom-set extras are accepted or make the
     * activity back out.
     */
    protected boolean hasCustomSet() {
        return false;
    }

    protected int getArticleCount()
    {
        return articles.size();
    }
    
    /**
     * Chooses the URL variant from fontSizeIdx: 0 gives small, 1 gives medium, and any other
     * value, such as 2, gives large. Non-web items return null.
     */
    protected String getArticleUrl(int idx)
    {
        ContentResolver.MediaItem a=this.articles.get(idx);
        if(a instanceof ContentResolver.WebArticle)
        {
            switch(fontSizeIdx)
            {
                case 0:
                    return ((ContentResolver.WebArticle) a).getSmallUrl();
                case 1:
                    return ((ContentResolver.WebArticle) a).getMediumUrl();
                default:
                    return ((ContentResolver.WebArticle) a).getLargeUrl();
            }
        }
        return null;
    }

    public List<ContentResolver.MediaItem> getArticles() {
        return articles;
    }

    protected File getMediaDir()
    {
        return this.mediaDir;
    }
    
    /**
     * Returns a new DefaultArticleReader on every call, so the callers here share no reader
     * instance.
     */
    public ArticleReader createArticleReader()
    {
        return new DefaultArticleReader();
    }
    
    /**
     * Built lazily on first use with the font index current at that time. Later size changes still
     * take effect because render receives the size on each call. If construction fails, exit() is
     * called and null is returned.
     */
    protected ArticleHtmlRenderer getArticleHtml()
    {
        if(this.articleHtml==null)
        {
            try
            {
                this.articleHtml=new ArticleHtmlRenderer(this.getArticleViewHtmlTemplateDir(), this.mediaDir, this.fontSizes, this.fontSizeIdx);
            }
            catch(Throwable e)
            {
                e.printStackTrace();
                this.exit();
            }
        }
        return this.articleHtml;
    }

    protected void initViews(Bundle state)
    {
        // onCreate may already have called finish, for example on a rejected custom set; in that
        // case no views are built.
        if(isFinishing())
            return;
        
        setContentView(R.layout.pdf_article_activity);

        App.get().ANDROID_TABLET();

        pageCtrlContainer=(ViewGroup) findViewById(R.id.pdfArticlePageCtrlContainer);
        pageCtrl=new PageControl(pageCtrlContainer, this, this.articles.size());

        // Restores the indicator selection without animation to match the saved position.
        if(state!=null)
            pageCtrl.setSelectedIdx(state.getInt("artIdx",0), false);

        pageNoTextView=(TextView) findViewById(R.id.pdfArticlePageNoTextView);
        pageFormat=getString(R.string.pdf_singlePageFormat);
        // The page label view is optional in the layout.
        if(pageNoTextView!=null)
            pageNoTextView.setText(String.format(pageFormat, pageNo));

        pagerAdapter=createPagerAdapter();
        viewPager=(ViewPager) findViewById(R.id.pdfArticleViewPager);
        // The pager does not restore its own state; the saved "artIdx" is applied through startIdx
        // in onResume instead.
        viewPager.setSaveEnabled(false);
        viewPager.setAdapter(this.pagerAdapter);
        viewPager.addOnPageChangeListener(this);
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        
        // These keys are read back in onCreate and initViews when the activity is recreated.
        outState.putInt("mSize", this.fontSizeIdx);
        outState.putInt("artIdx", this.viewPager.getCurrentItem());
    }
    
    @Override
    protected void onStop()
    {
        super.onStop();
        
        try
        {
            // Stores the size under "pdfAvFontSize" in "pdfAV", the same entry loadFontSizePref
            // reads. commit writes synchronously, and failures are ignored.
            SharedPreferences.Editor e=this.getSharedPreferences("pdfAV", Context.MODE_PRIVATE).edit();
            e.putInt("pdfAvFontSize", this.fontSizeIdx);
            e.commit();
        }
        catch(Throwable e) {}
    }
    
    @Override
    public void onPageScrolled(int idx, float offset, int offsetPixels)
    {
    }

    @Override
    public void onPageSelected(int idx)
    {
        // Keeps the indicator in step and records the index, so a resume returns to this article
        // and reports it again.
        this.pageCtrl.setSelectedIdx(idx, false);
        this.startIdx = idx;
        
        this.createArticleReader().onArticleShown(idx);
        onArticleSelected(idx);
    }

    /**
     * Called when the pager settles on another article.
     */
    public void onArticleSelected(int idx)
    {
    }

    @Override
    public void onPageScrollStateChanged(int state)
    {
    }

    public ArticleFragment createArticleFragment()
    {
        return new ArticleFragment();
    }

    public ArticlePagerAdapter createPagerAdapter(){	
        return new ArticlePagerAdapter(getSupportFragmentManager());
    }

    /**
     * One article page. It loads either a URL or rendered HTML into its own WebView, using the
     * activity's article list and font size.
     */
    @SuppressLint("SetJavaScriptEnabled")
    public static class ArticleFragment
            extends Fragment
    {
        public static final String ARG_IDX="fragmentIdxARG";

        protected WebView mWebView;
        /**
         * -1 never equals a valid font index (0 to 2), so the first setup call always loads the
         * article.
         */
        protected int fontSizeUsed=-1, mIdx=0;
        
        public WebView getArticleWebView()
        {
            return this.mWebView;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            
             // A state saved by onSaveInstanceState supplies the index; otherwise onCreateView
             // reads it from the arguments.
             if (savedInstanceState != null)
                
                mIdx=savedInstanceState.getInt(ARG_IDX);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            // After recreation the arguments are ignored in favour of the saved index.
            if(savedInstanceState==null)
                this.mIdx=this.getArguments().getInt(ARG_IDX);
            else
                this.mIdx=savedInstanceState.getInt(ARG_IDX);

            // A new WebView each time the view is created. JavaScript and file access are on,
            // while universal access from file URLs is off.
            mWebView=new WebView(getActivity());
            mWebView.getSettings().setJavaScriptEnabled(true);
            mWebView.getSettings().setAllowFileAccess(true);
            mWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);

            setup();
            return mWebView;
        }

        @Override
        public void onDestroyView() 
        {
            super.onDestroyView();
            // The WebView is stopped and destroyed, then nulled so that later reloadArticle calls
            // skip it.
            this.mWebView.stopLoading();
            this.mWebView.destroy();
            this.mWebView=null;
        }

        @Override
        public void onSaveInstanceState(Bundle outState) 
        {
            super.onSaveInstanceState(outState);
            outState.putInt(ARG_IDX, this.mIdx);
        }

        /**
         * Records the font index it loads with, so setup can tell whether a reload is needed. Web
         * articles load the URL for that size; HTML articles are rendered by the activity's
         * renderer at that size; other types load nothing. Any error is only printed.
         */
        protected void reloadArticle(int idx)
        {
            try 
            {
                PdfArticleViewActivity act=(PdfArticleViewActivity) ArticleFragment.this.getActivity();
                
                if(this.mWebView!=null && act!=null)
                {
                    ContentResolver.MediaItem item = act.articles.get(idx);
                    this.fontSizeUsed=act.fontSizeIdx;

                    if(item instanceof ContentResolver.WebArticle)
                    {
                        String url=act.getArticleUrl(idx);
                        mWebView.loadUrl(url);
                    }
                    else if(item instanceof ContentResolver.HtmlArticle)
                    {
                        act.getArticleHtml().render((ContentResolver.HtmlArticle) item, mWebView, fontSizeUsed);
                    }
                }
            } 
            catch (Throwable e) 
            {
                e.printStackTrace();
            }
        }

        protected void setup()
        {
            // The fragment may have no activity, in which case there is nothing to load.
            PdfArticleViewActivity act=(PdfArticleViewActivity) this.getActivity();
            if(act==null)
                return;

            // Called from onCreateView and each time the adapter makes this fragment primary.
            // After a font change on another page, this page reloads when it is next shown.
            if(this.fontSizeUsed!=act.fontSizeIdx)
            {
                reloadArticle(this.mIdx);
            }
        }
    }

    /**
     * This holds the last fragment passed to the adapter's setPrimaryItem override; the font buttons reload
     * only this one.
     */
    protected ArticleFragment currentFragment;
    
    /**
     * Creates fragments through createArticleFragment and reads its count from the live article
     * list.
     */
    public class ArticlePagerAdapter
            extends FragmentStatePagerAdapter
    {
        
        public ArticlePagerAdapter(FragmentManager fm)
        {
            super(fm);
        }

        @Override
        public Fragment getItem(int idx)
        {
            // The article index goes in the arguments, which onCreateView reads on a fresh start.
            ArticleFragment f = createArticleFragment();
            Bundle args = new Bundle();
            args.putInt(ArticleFragment.ARG_IDX, idx);
            f.setArguments(args);
            return f;
        }


        @Override
        public int getCount() 
        {
            return articles.size();
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) 
        {
            super.setPrimaryItem(container, position, object);
            
            if(object!=null)
            {
                // The primary item is always an ArticleFragment, since getItem only returns what
                // createArticleFragment makes. setup reloads it if the font size changed.
                currentFragment=(ArticleFragment) object;
                currentFragment.setup();
            }
        }
    }

    public void layoutOnBackBtn(View v)
    {
        this.onBackPressed();
    }

    // ================== change font size ===================

    public void layoutOnDecFontSize(View v)
    {
        try
        {
        // Only the visible fragment reloads now; the others reload in setup once they become
        // primary. Exceptions, such as having no current fragment yet, are swallowed.
        if(this.decreaseFontSize())
            this.currentFragment.reloadArticle(this.viewPager.getCurrentItem());
        }
        catch(Throwable e) {}
    }

    protected boolean decreaseFontSize()
    {
        // The value stays within 0..fontSizes.length-1. At a bound the method returns false and
        // nothing reloads.
        if(this.fontSizeIdx>0)
        {
            this.fontSizeIdx--;
            return true;
        }
        return false;
    }
    
    public void layoutOnIncFontSize(View v)
    {
        try
        {
        if(this.increaseFontSize())
            this.currentFragment.reloadArticle(this.viewPager.getCurrentItem());
        }
        catch(Throwable e) {}
    }

    protected boolean increaseFontSize()
    {
        // Example: with three sizes the limit is 2, so an index of 2 stays 2 and the method
        // returns false.
        if(this.fontSizeIdx<this.fontSizes.length-1)
        {
            this.fontSizeIdx++;
            return true;
        }
        return false;
    }

    protected int loadFontSizePref()
    {
        try
        {
            // Falls back to index 1, the "130%" entry, when nothing is stored or the read fails.
            return this.getSharedPreferences("pdfAV", Context.MODE_PRIVATE).getInt("pdfAvFontSize", 1);
        }
        catch(Throwable e)
        {
            return 1;
        }
    }

    public View createPageCtrlItem(int pos)
    {
        LayoutInflater inflater=LayoutInflater.from(this);
        // Inflated with the container's layout parameters but not attached to it; the pos argument
        // is not used.
        View v=inflater.inflate(R.layout.pdf_article_page_ctrl_item, pageCtrlContainer, false);
        return v;
    }

    public ContentResolver getPdfMedia()
    {
        return pdfMedia;
    }
}
