/*
 * Shows the shop's mobile site in a WebView for a customer id passed in by the launching screen.
 * onCreate reads the "cid" extra, saves it in the "charizma" preferences and keeps it in a field
 * that both openURL and the WebView client read. openURL picks the first page from the optional
 * collection extras and the screen orientation. The client then rewrites later same-site
 * navigations so each one carries logincid. The Back key walks WebView history before closing the
 * activity.
 */
package com.eltatro.charizma;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

public class MainActivity extends AppCompatActivity {

    WebView myWebView = null;
    /**
     * Sent as logincid on shop URLs; stays "nologin" when the launch intent has no extras.
     */
    String cid = "nologin";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Constants._IS_CHECKOUT = false;

        try
        {
            // getExtras() is null when the intent has no extras, so this throws and the catch
            // falls back to "nologin"; extras without a "cid" key give null here instead, and that
            // null is saved.
            cid = getIntent().getExtras().getString("cid");

            SharedPreferences sharedpreferences = getSharedPreferences("charizma", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedpreferences.edit();
            editor.putString("cid", cid);
            editor.apply();
        }
        catch(Exception ex)
        {
            cid = "nologin";
        }

        myWebView = findViewById(R.id.webview1);
        myWebView.setWebViewClient(new MyWebViewClient());
        openURL();

        myWebView = findViewById(R.id.webview1);

        WebSettings webSettings = myWebView.getSettings();
        webSettings.setJavaScriptEnabled(true);

        myWebView.getSettings().setJavaScriptEnabled(true);
        myWebView.addJavascriptInterface(new WebAppInterface(this), "Android");

        // Loads the start page again now that JavaScript and the "Android" bridge are set, so
        // scripts on it can run and call showToast.
        openURL();
    }

    /**
     * Builds the start path and loads it under the shop's base URL, e.g. cid "42" in portrait with
     * no col_id gives mobile_landing.aspx?logincid=42, while col_id "7" and col_name "New In" give
     * products.aspx?col_id=7&title=New%20In&logincid=42.
     */
    private void openURL()
    {
        String page = "";
        String col_id = "";
        String col_name = "";

        try
        {
            // Missing extras throw here and leave both values empty, which selects the
            // landing-page branch.
            col_id = getIntent().getExtras().getString("col_id");
            col_name = getIntent().getExtras().getString("col_name");
        }
        catch(Exception ex) {}

        if(col_id == null || col_id.equals("")) {

            // If the orientation is neither portrait nor landscape, page stays empty and the bare
            // base URL loads.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                page = "mobile_landing.aspx?logincid=" + cid;
            } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                page = "tablet_landing.aspx?logincid=" + cid;
            }
        }
        else
        {
            // A null or empty cid drops the logincid parameter; Uri.encode keeps spaces or
            // ampersands in the name from breaking the query.
            if(cid != null && !cid.equals("")) {
                page = "products.aspx?col_id=" + col_id + "&title=" + Uri.encode(col_name) + "&logincid=" + cid;
            }
            else {
                page = "products.aspx?col_id=" + col_id + "&title=" + Uri.encode(col_name);
            }
        }

        myWebView.loadUrl("https://m.shop.example/" + page);
    }

    /**
     * Loads every page-started navigation itself and returns true so the WebView does not also
     * load the original; any URL containing "customer" becomes the guest sign-up page.
     */
    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if(url.contains("customer")) {
                view.loadUrl("https://m.shop.example/customer_create.aspx?isguest=true");
            }
            else {
                // Only same-site URLs lacking logincid change: cart.aspx becomes
                // cart.aspx?logincid=42 and cart.aspx?id=3 gets &logincid=42; other hosts load as
                // given.
                if (!url.contains("logincid") && url.startsWith("https://m.shop.example/")) {
                    if (!url.contains("?")) {
                        url = url + "?logincid=" + cid;
                    } else {
                        url = url + "&logincid=" + cid;
                    }
                }
                view.loadUrl(url);
            }

            return true;
        }
    }

    private class WebAppInterface {
        Context mContext;

        /** Instantiate the interface and set the context */
        WebAppInterface(Context c) {
            mContext = c;
        }

        /** Show a toast from the web page */
        @JavascriptInterface
        public void showToast(String toast) {
            Toast.makeText(mContext, toast, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through WebView history or finishes the activity, returning true to consume
        // the key; other keys, and Back events that are not ACTION_DOWN, reach the default
        // handler.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    if(myWebView.canGoBack())
                        myWebView.goBack();
                    else
                        finish();

                    return true;
                }
        }
        return super.onKeyDown(keyCode, event);
    }
}
