/*
 * Base screen that shows one web page in the R.id.webview WebView, with back and refresh menu
 * actions and a progress bar. onCreate sets up the window, the layout and the url extra. onStart
 * attaches the clients and loads whatever getUrl returns, and subclasses replace that with their
 * own address. Page progress updates both the progress bar and the menu, whose back item shows
 * only while the WebView has history.
 */
package com.obrivik.laptimer.activities.web;

import android.app.Activity;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obrivik.gpslibrary.Defines;
import com.obrivik.gpslibrary.activities.TopLevelActivity;
import com.obrivik.tripmaster.R;

/**
 * Shows a page in the R.id.webview WebView; subclasses override getUrl to give the URL,
 * while this class uses the "url" intent extra.
 */
public class WebActivity extends TopLevelActivity {

    /**
     * Site root that subclasses use to build their addresses; picked by Defines.isProductEighteen.
     */
    protected static String baseUrl = Defines.isProductEighteen ? "https://moto.challenge.example" : "https://car.challenge.example";

    /**
     * Null when the intent has no extras, and empty when the extras lack "url".
     */
    private String url;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before the content view is set, so this comes ahead of
        // super.onCreate and setContentView.
        getWindow().requestFeature(Window.FEATURE_PROGRESS);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);

        // Subclasses call configure again after super.onCreate returns, so their call runs after
        // this one.
        configure(false, R.menu.activity_web, 0);

        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            url = extras.getString("url", "");
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean eventConsumed = super.onPrepareOptionsMenu(menu);

        WebView webView = (WebView) findViewById(R.id.webview);

        MenuItem menuItem = menu.findItem(R.id.back_button);
        if(menuItem != null) {
            // Re-evaluated each time the progress callback invalidates the menu, so the item
            // appears once a second page is in the history.
            menuItem.setVisible(webView.canGoBack());
        }
        return eventConsumed;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        WebView webView = (WebView) findViewById(R.id.webview);

        switch (item.getItemId()) {
            case R.id.back_button:
                webView.goBack();
                return true;
            case R.id.refresh_button:
                webView.reload();
                return true;
            case android.R.id.home:
                return super.onOptionsItemSelected(item);
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    protected String getUrl() {
        return url;
    }

    @Override
    public void onStart() {
        super.onStart();

        final WebView webView = (WebView) findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);

        final Activity activity = this;

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                // Activities and WebViews measure progress with different scales.
                activity.setProgress(progress * 100);
                activity.invalidateOptionsMenu();
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Logs with the subclass's address from getUrl, then leaves the error to the base
                // class.
                String errmsg = "ssl error: "+error+" for url: "+ getUrl();
                Log.e("ERROR", errmsg);
                super.onReceivedSslError(view, handler, error);
            }
        });
        // Runs on every onStart, so coming back to the activity loads the URL from getUrl
        // again.
        webView.loadUrl(getUrl());
    }
}
