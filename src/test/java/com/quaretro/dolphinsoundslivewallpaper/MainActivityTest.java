/*
 * Exercises MainActivity's buttons, exit dialog, banner fallback and promotion web views under
 * Robolectric, together with the settings screen and Preview. The interstitial used here always
 * fails with no fill, posted to the main looper, so the banner outcome follows that posted
 * failure. click and clickDialog idle the main looper after each click so that posted work runs
 * before the assertions. Started activities are read back one at a time from each shadow's queue.
 */
package com.quaretro.dolphinsoundslivewallpaper;

import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.preference.SeekBarPreference;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Base of the promotion pages; each page adds its path and the package name.
     */
    private static final String PROMOTION = "http://promo.example/resources/promotion/";
    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

    private MainActivity click(MainActivity main, int button) {
        main.findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private void clickDialog(int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void settingsButtonOpensSettingsWithItsParent() {
        Intent settings = shadowOf(click(Robolectric.setupActivity(MainActivity.class), R.id.settings_button)).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        assertEquals("MainActivity", settings.getStringExtra("parent"));
    }

    @Test
    public void settingsScreenStoresTheSixSettingsTheEngineReads() {
        SettingsActivity settings = Robolectric.setupActivity(SettingsActivity.class);
        for (String key : new String[]{"double_tap", "soundsEnabled", "volumeLevel", "animationsEnabled", "animationsNumber", "listOverlay"})
            assertNotNull(key, settings.findPreference(key));
        ((SeekBarPreference) settings.findPreference("volumeLevel")).setProgress(80);
        // setProgress persists at once, so the stored value is 80 rather than the fallback of 50.
        assertEquals(80, prefs.getInt("volumeLevel", 50));
    }

    @Test
    public void previewButtonAsksTheSystemToPreviewTheWallpaper() {
        MainActivity main = click(Robolectric.setupActivity(MainActivity.class), R.id.preview_button);
        // MainActivity finishes itself once it has started Preview.
        assertTrue(main.isFinishing());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(Preview.class.getName(), next.getComponent().getClassName());
        // Preview is run with the intent MainActivity sent, as the system would run it.
        Preview preview = Robolectric.buildActivity(Preview.class, next).setup().get();
        Intent wallpaper = shadowOf(preview).getNextStartedActivity();
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, wallpaper.getAction());
        // The component extra must name LiveWallpaperService for the system to preview it.
        assertEquals(new ComponentName(preview, LiveWallpaperService.class), wallpaper.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));
        assertTrue(preview.isFinishing());
    }

    @Test
    public void exitDialogRatesExitsOrNeverShowsAgain() {
        MainActivity main = click(Robolectric.setupActivity(MainActivity.class), R.id.exit_button);
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        // Rate opens the store page and leaves the activity open.
        assertEquals("market://details?id=com.quaretro.dolphinsoundslivewallpaper", shadowOf(main).getNextStartedActivity().getDataString());
        assertFalse(main.isFinishing());
        click(main, R.id.exit_button);
        clickDialog(AlertDialog.BUTTON_NEGATIVE);
        // The negative button exits.
        assertTrue(main.isFinishing());

        click(Robolectric.setupActivity(MainActivity.class), R.id.exit_button);
        clickDialog(AlertDialog.BUTTON_NEUTRAL);
        // Choosing never show again is stored in never_show_rate; after that, exit finishes at
        // once with no dialog, as the last line checks.
        assertTrue(prefs.getBoolean("never_show_rate", false));
        MainActivity later = click(Robolectric.setupActivity(MainActivity.class), R.id.settings_button);
        assertFalse(later.isFinishing());
        assertEquals(SettingsActivity.class.getName(), shadowOf(later).getNextStartedActivity().getComponent().getClassName());
        assertTrue(click(later, R.id.exit_button).isFinishing());
    }

    /** MainActivity with its interstitial ad id set to "0", which turns the interstitial off. */
    public static class WithoutInterstitial extends MainActivity {
        /**
         * Wraps the real Resources over the same assets, metrics and configuration. Only
         * getString(int) is intercepted, so other ways of reading the string still give the real
         * id.
         */
        @Override
        public android.content.res.Resources getResources() {
            android.content.res.Resources resources = super.getResources();
            return new android.content.res.Resources(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration()) {
                @Override
                public String getString(int id) {
                    return id == R.string.interstitialAd_main ? "0" : super.getString(id);
                }
            };
        }
    }

    @Test
    public void bannerShowsWhenTheInterstitialFailsOrIsOff() {
        // Here the interstitial's failure path is taken; the next line takes the path where the id
        // is "0".
        assertEquals(View.VISIBLE, Robolectric.setupActivity(MainActivity.class).findViewById(R.id.adViewBanner_main).getVisibility());
        assertEquals(View.VISIBLE, Robolectric.setupActivity(WithoutInterstitial.class).findViewById(R.id.adViewBanner_main).getVisibility());
    }

    @Test
    public void promotionPagesLoadWhenOnlineAndSendOtherLinksToTheBrowser() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        int[] views = {R.id.socs_web_view, R.id.apps_web_view};
        // Pages line up with views by index.
        String[] pages = {PROMOTION + "social/index.php?package=" + context.getPackageName(), PROMOTION + "adverts/index.php?package=" + context.getPackageName()};
        for (int i = 0; i < views.length; i++) {
            WebView view = main.findViewById(views[i]);
            assertEquals(pages[i], shadowOf(view).getLastLoadedUrl());
            WebViewClient client = shadowOf(view).getWebViewClient();
            // false means the view loads its own page itself; any other URL is handed to an
            // outside activity, which the next line reads back.
            assertFalse(client.shouldOverrideUrlLoading(view, pages[i]));
            assertTrue(client.shouldOverrideUrlLoading(view, "http://other.example/"));
            assertEquals("http://other.example/", shadowOf(main).getNextStartedActivity().getDataString());
            client.onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "offline", pages[i]);
            // After a load error the view shows an empty page.
            assertTrue(shadowOf(view).getLastLoadData().data.contains("<body></body>"));
        }
        // With no active network, neither web view loads anything.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MainActivity offline = Robolectric.setupActivity(MainActivity.class);
        for (int view : views)
            assertNull(shadowOf((WebView) offline.findViewById(view)).getLastLoadedUrl());
    }
}
