/*
 * Checks for a live network and, only when there is one, sends the package name to the promotion
 * server in a blocking HTTP GET whose failures are only printed.
 */
package com.quaretro.dolphinsoundslivewallpaper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Utilities {

    public static boolean isInternetConnection(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // False when there is no active network, as getActiveNetworkInfo then gives null.
        return info != null && info.isConnected();
    }

    /** Tells the promotion server that this package runs. */
    public static void register(Context context) {
        if (!isInternetConnection(context))
            return;
        try {
            URL url = new URL("http://promo.example/resources/promotion/register/index.php?package=" + context.getPackageName());
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            try (InputStream in = connection.getInputStream()) {
                while (in.read() != -1) ;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
