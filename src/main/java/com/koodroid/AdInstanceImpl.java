/*
 * Keeps small app-wide helpers: a process-wide no-ads flag, a background URL fetch that hands its
 * text body to a callback on the main thread, and identity values built from the package.
 * getUniqueId persists a random id in the SharedPreferences file named after the package, so it
 * stays the same across runs. getMarketType reads an integer from the manifest meta-data and falls
 * back to 0.
 */
package com.koodroid;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;

import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.UUID;

public class AdInstanceImpl {

    /**
     * Held only in memory, so it is false again in every new process until onNoAdsPayd runs.
     */
    public static boolean noAdsPayd = false;

    public interface Callback {
        void onResponse(String str);
    }

    // Fetches a URL in the background and hands its body, or "" on failure, to mCallback
    public static class UrlTask extends AsyncTask<String, Void, String> {
        public Callback mCallback;

        @Override
        protected String doInBackground(String... urls) {
            try {
                URL url = new URL(urls[0]);
                // Rebuilding through the multi-argument URI constructor percent-encodes spaces and
                // non-ASCII text in the path and query, such as a Chinese description. A port of
                // -1 means the URL had none, and the fragment is dropped.
                String encoded = new URI(url.getProtocol(), null, url.getHost(), url.getPort(), url.getPath(), url.getQuery(), null).toASCIIString();
                try (InputStream in = new URL(encoded).openStream()) {
                    return new String(in.readAllBytes(), "UTF-8");
                }
            } catch (Exception e) {
                // Any failure, whether a bad URL, a refused connection or a read error, comes back
                // as "", so callers cannot tell it apart from an empty body.
                return "";
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // onPostExecute runs on the main thread, so set mCallback before execute; with none
            // set, the result is dropped.
            if (mCallback != null) {
                mCallback.onResponse(result);
            }
        }
    }

    public static String getUniqueId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        String id = prefs.getString("unique_id", "");
        // An empty stored value counts as missing. commit writes synchronously, so the next call
        // reads the same id.
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("unique_id", id).commit();
        }
        return id;
    }

    public static String getProductName(Context context) {
        return context.getPackageName();
    }

    public static int getMarketType(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // Gives 0 when there is no meta-data, no "market_type" key, or when the value is not
            // an int.
            return info.metaData == null ? 0 : info.metaData.getInt("market_type", 0);
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static void onNoAdsPayd() {
        noAdsPayd = true;
    }
}
