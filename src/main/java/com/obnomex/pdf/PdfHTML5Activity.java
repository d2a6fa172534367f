/*
 * Shows a local HTML5 article file in a WebView. The static launcher turns the article's file into
 * a URI extra and starts whichever activity class is configured. onCreate takes that URI and
 * derives from it the directory prefix used as a navigation boundary. onStart configures the
 * WebView and loads the URI. The web client shows progress, keeps links under the prefix inside
 * the view and hands other links to other apps. A load error shows a dialog that closes the
 * activity. onStop clears the view and the cache.
 */
package com.obnomex.pdf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.obnomex.p4p.content.ContentResolver;

import de.berlinerzeitung.areader.R;

public class PdfHTML5Activity
        extends PdfReaderBaseActivity
{
    public static final String TAG=PdfHTML5Activity.class.getSimpleName();
    
    private WebView webView;
    private ProgressBar progressBar;
    
    private String articleUrl=null,
                    baseUrl="";

    /**
     * Returns false when no HTML5 activity class is configured or when anything throws. The caller
     * must be a PdfReaderBaseActivity for the slide-in animation check.
     */
    public static boolean launchHtml5(Activity ctx, ContentResolver.Html5Article article)
    {
        try
        {
            if(PdfIntentExtras.settings.html5ActivityClass==null)
                return false;

            Uri uri=Uri.fromFile(article.getHtmlFile());
            if(uri==null)
                return false;

            Intent i=new Intent(ctx, PdfIntentExtras.settings.html5ActivityClass);
            i.putExtra("EXTRA_URI", uri.toString());
            ctx.startActivity(i);
            if(((PdfReaderBaseActivity)ctx).supportsCustomAnimations())
                ctx.overridePendingTransition(R.anim.slide_in, 0);

            return true;
        }
        catch(Throwable e)
        {
            Log.e(TAG, "Error launching article", e);
        }
        return false;
    }

    @Override
    protected void onCreate(Bundle state)
    {
        super.onCreate(state);

        try
        {
            // The URI string written by launchHtml5 under "EXTRA_URI".
            articleUrl=getIntent().getStringExtra("EXTRA_URI");
        }
        catch(Throwable e)
        {
        }

        try
        {
            // The file's directory, up to its last '/', as the URL has it (encoded).
            this.baseUrl=this.articleUrl.substring(0, this.articleUrl.lastIndexOf('/')+1);
        }
        catch(Throwable e)
        {
        }

        if(articleUrl==null)
        {
            finish();
            return;
        }

        setContentView(R.layout.pdf_html5_activity);

        webView=(WebView) findViewById(R.id.webView);

    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

	@Override
    protected void onStart()
    {
        super.onStart();

        // Configured in onStart, so every restart loads the URL again. The later zoom calls win:
        // built-in zoom ends up on with its on-screen controls hidden, while setSupportZoom(false)
        // stays as set.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setAllowFileAccess(true);

        webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
        webView.getSettings().setBuiltInZoomControls(false);
        webView.getSettings().setSupportZoom(false);

        webView.setWebViewClient(viewClient);
        webView.setWebChromeClient(chromeClient);

        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);

        // Looked up before loading, because the client callbacks show and hide this bar.
        this.progressBar=(ProgressBar) findViewById(R.id.webViewProgressBar);

        webView.loadUrl(articleUrl);
    }

    public void closeActivity(View v)
    {
        this.finish();

        if(supportsCustomAnimations())
            overridePendingTransition(0, R.anim.slide_out);
    }

    @Override
    public void onBackPressed()
    {
        this.closeActivity(null);
    }

    /**
     * Sends page console output to logcat with its source and line.
     */
    WebChromeClient chromeClient=new WebChromeClient()
    {
        @Override
        public void onConsoleMessage(String message, int lineNumber, String sourceID)
        {
            Log.i(TAG, sourceID+"/line:"+lineNumber+"/msg: "+message);
        };
    };

    private WebViewClient viewClient=new WebViewClient()
    {
        @Override
        public void onPageFinished(WebView view, String url)
        {
            progressBar.setVisibility(View.INVISIBLE);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            progressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
            // Every load error shows a modal dialog. OK and cancel both close the activity, and
            // touches outside do not dismiss it.
            AlertDialog.Builder builder = new AlertDialog.Builder(PdfHTML5Activity.this);
            if(description == null)
                description = getString(R.string.unknown_browser_error);

            builder.setMessage(getString(R.string.browser_error, description));

            builder
                .setNeutralButton(getString(R.string.ok), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        closeActivity(null);
                    }
                });


            builder.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    closeActivity(null);
                }
            });

            AlertDialog alert = builder.create();
            alert.setCanceledOnTouchOutside(false);
            alert.show();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            // Links under the article's directory load in place; anything else is sent out through
            // ACTION_VIEW, and is not opened when no app handles it.
            if (url.startsWith(baseUrl))
            {
                return false;
            }
            else
            { 
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(url));
                try
                {
                    startActivity(intent);
                }
                catch(ActivityNotFoundException e)
                {
                }
                // True means the WebView does not load the link itself, even when no app could
                // open it.
                return true;
            }
        }
    };

    @Override
    protected void onStop()
    {
        super.onStop();

        // Clears the view and the in-memory cache when the activity stops; false leaves the disk
        // cache in place.
        webView.clearView();
        webView.clearCache(false);
    }
}
