package com.calnetra.mytv2;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Posts the channel list as JSON and streams the response into tmpepg.db. After a complete
 * download, tmpepg.db replaces epg.db and the EPG is reopened.
 */
class EpgLoader extends AsyncTask<String, Void, Void> {

    private static final String TAG = "EpgLoader";
    private static final String MIDDLEWARE_LOCATION_URL = "http://inextapi.com/web/1/epg/getEPG2.php";
    private Context mContext;
    private String filename = "epg.db";
    private String tmpFilename = "tmpepg.db";

    public EpgLoader(Context context){
        super();
        mContext = context;
    }

    @Override
    protected Void doInBackground(String... strings) {
        String channelsJsonString = strings[0];
        Log.d(TAG, "EpgLoader: " + channelsJsonString);
        InputStream in = null;
        HttpURLConnection urlConnection = null;
        FileOutputStream fileOutput = null;

        try {
            // Post list of channel to MIDDLEWARE_LOCATION_URL using urlConnection
            // Read the response

            URL url = new URL(MIDDLEWARE_LOCATION_URL);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setDoOutput(true);
            urlConnection.setDoInput(true);
            // The declared length must match the bytes written below. Both calls use the same
            // platform-default getBytes encoding.
            urlConnection.setFixedLengthStreamingMode(channelsJsonString.getBytes().length);
            urlConnection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            urlConnection.setRequestMethod("POST");
            // MODE_PRIVATE truncates any earlier temporary file.
            fileOutput = mContext.openFileOutput(tmpFilename, Context.MODE_PRIVATE);
            BufferedOutputStream jsonOutputStream = new BufferedOutputStream(urlConnection.getOutputStream());


            jsonOutputStream.write(channelsJsonString.getBytes());
            jsonOutputStream.flush();

            in = urlConnection.getInputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                // When cancelled, onPostExecute is not called, so the partial temp file is never
                // swapped in.
                if (isCancelled()) {
                    in.close();
                    return null;
                }
                fileOutput.write(buffer, 0, len);
            }
            fileOutput.close();

        } catch (Exception e) {
            Log.d(TAG, "Failed to download channel's url", e);
            // A missing or partial download must not replace epg.db
            mContext.deleteFile(tmpFilename);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    Log.d(TAG, "Can't close input stream", e);
                }
            }
            if (fileOutput != null) {
                try {
                    fileOutput.close();
                } catch (IOException e) {
                    Log.d(TAG, "Can't close output file", e);
                }
            }
        }

        return null;
    }

    /**
     * Runs even when the download failed. doInBackground then deleted tmpepg.db, so epg.db and
     * the open database stay as they are.
     */
    @Override
    protected void onPostExecute(Void result) {
        // Replace old epg.db with tmpepg.db and refresh all
        super.onPostExecute(result);
        Log.d(TAG, "epg.db file downloaded");
        File fileOld = mContext.getFileStreamPath(filename);
        File fileNew = mContext.getFileStreamPath(tmpFilename);
        if (!fileNew.exists()) {
            return;
        }
        // epg.db is deleted before the rename. Between the two calls no EPG file exists, and a
        // failed rename leaves none.
        if (fileOld.exists()) {
            fileOld.delete();
        }
        boolean renameResult = fileNew.renameTo(fileOld);
        Log.d(TAG, "epg.db file replaced: " + renameResult);

        EpgProvider.EpgDbHelper.reopen(); // Re-open db
        EpgProvider.updateCurrentEpg();

    }
}
