package com.calnetra.mytv2;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class ChannelUrlProvider {

    private static final String TAG = "ChannelUrlProvider";
    private static final String MIDDLEWARE_LOCATION_URL =
            "http://onlinetv.allfreetv.net/stalker_portal/server/load.php?" +
                    "type=itv&action=create_link&cmd=%s&series=&forced_storage=undefined&JsHttpRequest=139480835651139-xml";
    private Callbacks mReceiver;

    /**
     * channelsUrl must not be null. For a wtfinfo URL, a null passed to urlReceived means the
     * lookup failed.
     */
    public void prepareUrl(String channelsUrl, Callbacks receiver) {
        mReceiver = receiver;
        if (channelsUrl.startsWith("wtfinfo://")) {
            new UrlLoader().execute(channelsUrl);
        }
        else {
            mReceiver.urlReceived(channelsUrl);
        }
    }

    public interface Callbacks {
        void urlReceived(String urlString);
    }

    /**
     * Resolves a channel's stream url through the middleware
     */
    private class UrlLoader extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... strings) {
            String channelUrl = null;
            // Strip the "wtfinfo://" prefix
            String channelsUrlStr = strings[0].substring(10);
            Log.d(TAG, "UrlLoader: " + channelsUrlStr);
            InputStream in = null;

            try {
                URL url = new URL(String.format(MIDDLEWARE_LOCATION_URL, channelsUrlStr));
                URLConnection urlConnection = url.openConnection();
                urlConnection.setRequestProperty("Referer", "http://portal.allfreetv.net/stalker_portal/c/index.html?single_module=tv&referrer=http%3A%2F%2Fonline-media.infomir.com.ua%2Fpublic_html%2F%3Flanguage%3Dru%26only%3Donline_cinema");
                urlConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (QtEmbedded; U; Linux; C) AppleWebKit/533.3 (KHTML, like Gecko) MAG200 stbapp ver: 4 rev: 606 Mobile Safari/533.3");
                in = new BufferedInputStream(urlConnection.getInputStream());

                StringBuilder builder = new StringBuilder();

                BufferedReader reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                String line = "";
                while ((line = reader.readLine()) != null) {
                    builder.append(line).append("\n");
                }
                String data = builder.toString();
                try {
                    JSONObject jObject = new JSONObject(data);
                    // Expects a reply shaped like {"js":{"cmd":...}}. A missing key throws
                    // JSONException, and the result becomes null.
                    channelUrl = jObject.getJSONObject("js").getString("cmd");
                    if (channelUrl != "" && channelUrl.startsWith("ffr")) {
                        // Keeps only the second space-separated token; for example, "ffrt address"
                        // becomes "address". A cmd that starts with "ffr" but has no space throws
                        // here, and the outer catch returns null.
                        channelUrl = channelUrl.split(" ")[1];
                    }
                    Log.d(TAG, "Channel's Url received: " + channelUrl);
                } catch (JSONException e) {
                    Log.d(TAG, "Failed to parse channel's json response", e);
                    channelUrl = null;
                }

            } catch (Exception e) {
                // Network, URL and any other failures also end with a null result.
                Log.d(TAG, "Failed to download channel's url", e);
                channelUrl = null;
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        Log.d(TAG, "Can't close input stream", e);
                    }
                }
            }

            return channelUrl;
        }

        @Override
        protected void onPostExecute(String url) {
            super.onPostExecute(url);
            mReceiver.urlReceived(url);
        }
    }


}
