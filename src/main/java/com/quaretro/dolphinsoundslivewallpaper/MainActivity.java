/*
 * Start screen with preview, settings and exit buttons. When its string resource is not "0", an
 * interstitial ad is requested and shown as soon as it loads, and the banner is loaded only after
 * it closes or fails, so the two never load together. Two WebViews show promotion pages only when
 * Utilities reports a connection; each keeps its own start page and sends every other link to an
 * external browser. Exit shows a rate dialog unless the user has chosen never to see it again.
 */
package com.quaretro.dolphinsoundslivewallpaper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class MainActivity extends Activity implements View.OnClickListener {
    /**
     * Created only when an interstitial unit id is configured; otherwise it stays null.
     */
    private InterstitialAd interstitial;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        final Button preview_button = findViewById(R.id.preview_button);
        final Button settings_button = findViewById(R.id.settings_button);
        final Button exit_button = findViewById(R.id.exit_button);
        preview_button.setOnClickListener(this);
        settings_button.setOnClickListener(this);
        exit_button.setOnClickListener(this);
        String interstitialAd = getResources().getString(R.string.interstitialAd_main);
        // A value of "0" disables the interstitial and the banner is requested immediately
        // instead.
        if (!interstitialAd.equals("0")) {
            // Create the interstitial.
            interstitial = new InterstitialAd(this);
            interstitial.setAdUnitId(interstitialAd);
            // Create ad request.
            AdRequest adRequest = new AdRequest.Builder().build();
            // Begin loading your interstitial.
            interstitial.loadAd(adRequest);
            // Set the AdListener.
            interstitial.setAdListener(new AdListener() {
                // The ad is shown at once, as soon as it finishes loading.
                public void onAdLoaded() {
                    interstitial.show(); // show interstitial
                    super.onAdLoaded();
                }

                // After the interstitial is closed, or fails to load, the banner is loaded in its
                // place.
                public void onAdClosed() {
                    showBanner(); // show banner
                    super.onAdClosed();
                }

                public void onAdFailedToLoad(int errorCode) {
                    showBanner(); // show banner
                    super.onAdFailedToLoad(errorCode);
                }
            });
        } else
            showBanner(); // show banner
        //Social nets banner
        final String socs_nets_main_url = "http://promo.example/resources/promotion/social/index.php?package=" + getPackageName();
        // The page address includes the package name; JavaScript, wide viewport, overview mode and
        // initial scale 1 make the whole page fit the view's width.
        WebView socs_web_view = findViewById(R.id.socs_web_view);
        socs_web_view.getSettings().setJavaScriptEnabled(true);
        socs_web_view.getSettings().setLoadWithOverviewMode(true);
        socs_web_view.getSettings().setUseWideViewPort(true);
        socs_web_view.setBackgroundColor(Color.BLACK);
        socs_web_view.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
        socs_web_view.setInitialScale(1);
        socs_web_view.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                super.shouldOverrideUrlLoading(view, url);
                boolean res = true;
                if (url.equals(socs_nets_main_url))
                    res = false;
                else {
                    Intent browserIntent = new Intent();
                    browserIntent.setAction(Intent.ACTION_VIEW);
                    browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                    browserIntent.setData(Uri.parse(url));
                    startActivity(browserIntent);
                }
                return res;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Re-layout after loading lets the view resize to the page content.
                socs_web_view.requestLayout();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // Replaces the error page with an empty document, so the view stays black.
                socs_web_view.loadData("<!DOCTYPE html><html><head></head><body></body></html>", "text/html", "utf-8");
            }
        });
        // Without a connection nothing is loaded, so the view keeps its black background.
        if (Utilities.isInternetConnection(this))
            socs_web_view.loadUrl(socs_nets_main_url);
        //Ads banner
        final String apps_banner_main_url = "http://promo.example/resources/promotion/adverts/index.php?package=" + getPackageName();
        // Set up the same way as the first WebView, but for the second promotion page.
        WebView apps_web_view = findViewById(R.id.apps_web_view);
        apps_web_view.getSettings().setJavaScriptEnabled(true);
        apps_web_view.getSettings().setLoadWithOverviewMode(true);
        apps_web_view.getSettings().setUseWideViewPort(true);
        apps_web_view.setBackgroundColor(Color.BLACK);
        apps_web_view.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
        apps_web_view.setInitialScale(1);
        apps_web_view.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                super.shouldOverrideUrlLoading(view, url);
                boolean res = true;
                if (url.equals(apps_banner_main_url))
                    res = false;
                else {
                    Intent browserIntent = new Intent();
                    browserIntent.setAction(Intent.ACTION_VIEW);
                    browserIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                    browserIntent.setData(Uri.parse(url));
                    startActivity(browserIntent);
                }
                return res;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                apps_web_view.requestLayout();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                apps_web_view.loadData("<!DOCTYPE html><html><head></head><body></body></html>", "text/html", "utf-8");
            }
        });
        if (Utilities.isInternetConnection(this))
            apps_web_view.loadUrl(apps_banner_main_url);
    }

    /**
     * Returns true only when a banner request was made, that is, when the banner id is not "0".
     */
    protected boolean showBanner() {
        boolean res = false;
        if (!getResources().getString(R.string.bannerAd_main).equals("0")) {
            AdView mAdView = findViewById(R.id.adViewBanner_main);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
            res = true;
        }
        return res;
    }

    @Override
    public void onClick(View v) {
        // Every button goes through the switch, except exit once "never_show_rate" is set, which
        // finishes the activity directly without the dialog.
        if (v.getId() != R.id.exit_button || !PreferenceManager.getDefaultSharedPreferences(this).getBoolean("never_show_rate", false)) {
            switch (v.getId()) {
                case R.id.settings_button: {
                    Intent set_int = new Intent(this, SettingsActivity.class);
                    // The extra tells SettingsActivity which screen opened it.
                    set_int.putExtra("parent", "MainActivity");
                    startActivity(set_int);
                    break;
                }
                case R.id.preview_button:
                    // This screen is closed before the preview starts, so Back from the preview
                    // does not return here.
                    finish();
                    startActivity(new Intent(this, Preview.class));
                    break;
                case R.id.exit_button: {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
                    alertDialogBuilder.setTitle(getTitle());
                    alertDialogBuilder.setCancelable(true);
                    // Opens the store listing through the market scheme; this activity stays open.
                    alertDialogBuilder.setPositiveButton(R.string.rate, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            Intent rateIntent = new Intent(Intent.ACTION_VIEW);
                            rateIntent.setData(Uri.parse("market://details?id=" + getPackageName()));
                            startActivity(rateIntent);
                        }
                    });
                    alertDialogBuilder.setNegativeButton(R.string.exit, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            finish();
                        }
                    });
                    // The flag is written with commit, synchronously, before finishing, so the
                    // next exit skips the dialog.
                    alertDialogBuilder.setNeutralButton(R.string.never_show_text, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
                            SharedPreferences.Editor editor = pref.edit();
                            editor.putBoolean("never_show_rate", true);
                            editor.commit();
                            finish();
                        }
                    });
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                    break;
                }
            }
        } else
            finish();
    }
}
