/*
 * Keeps a cache of the programs airing now, keyed by channel title, read from a local SQLite file
 * epg.db that EpgLoader downloads in the background. updateEpgIfNeeded compares the settings row
 * epg_ttl with the current epoch second and starts a download when that time has passed or cannot
 * be read, while forceUpdateEpg downloads regardless. updateCurrentEpg runs that check, rebuilds
 * the cache from rows whose start and end span now, and broadcasts EPG_UPDATED_EVENT.
 * createEpgHashMapForChannel groups one channel's full schedule by day. All state is static, and
 * setContext must run before any method that opens the db or sends a broadcast.
 */
package com.calnetra.mytv2;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

public class EpgProvider {

    private static final String TAG = "EpgProvider";

    /** Event that is broadcast when EPG has changed */
    public static String EPG_UPDATED_EVENT = "EpgUpdated";

    /**
     * The latest download task; an AsyncTask runs only once, so each download gets a new one.
     */
    private static EpgLoader sEpgLoader;
    /**
     * Maps channel title to the program airing at the last rebuild; null until updateCurrentEpg
     * succeeds once, and always replaced as a whole, never edited in place.
     */
    private static HashMap<String, EpgProgram> sCurrentEpg;
    /**
     * Used to locate and open epg.db and to send broadcasts, so every other method here needs
     * setContext to have run first.
     */
    private static Context sContext;

    /** Context setter - run once when app is starting up */
    public static void setContext(Context context) {
        // The first context set wins; later calls are ignored even when they pass a different
        // context.
        if (sContext == null) {
            sContext = context;
        }
    }

    /*
    Downloading of the actual fat EPG file
     */
    private static void downloadEpg() {
        Log.d(TAG, "Downloading EPG...");

        // Skips starting while the task is already running, so two downloads never overlap; the
        // task receives the playlist's JSON array of channel titles, which needs
        // PlaylistProvider's list to be built.
        if (sEpgLoader == null || sEpgLoader.getStatus() != AsyncTask.Status.RUNNING) {
            sEpgLoader = new EpgLoader(sContext);
            sEpgLoader.execute(PlaylistProvider.getJsonString());
        }
    }

    /*
    Download EPG only when the current one has expired
     */
    public static void updateEpgIfNeeded() {
        Log.d(TAG, "updateEpgIfNeeded");

        boolean shouldDownload;

        // Any failure to read the TTL, including a missing db file, counts as expired.
        SQLiteDatabase db = EpgDbHelper.open();
        if (db != null) {

            Cursor cursor = null;
            try {
                // Get EPG time-to-live value from db
                cursor = db.rawQuery("SELECT v FROM settings WHERE n=?",
                        new String[] {"epg_ttl"});
                if (cursor != null) {
                    // With no epg_ttl row the cursor is empty and getLong throws, which the catch
                    // below turns into a download.
                    cursor.moveToFirst();
                    long ttl = cursor.getLong(cursor.getColumnIndexOrThrow("v"));

                    Log.d(TAG, "EPG TTL is: " + ttl);

                    // The TTL is compared in epoch seconds: with ttl 1000, ts 999 keeps the
                    // current EPG while ts 1000 triggers a download.
                    long ts = System.currentTimeMillis() / 1000;

                    // Figure whether to update EPG or not
                    shouldDownload = ts >= ttl;
                } else {
                    shouldDownload = true;
                }
            } catch (Exception e) {
                shouldDownload = true;
                Log.e(TAG, "Error " + e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } else {
            shouldDownload = true;
        }

        if (shouldDownload) {
            downloadEpg();
        }
    }


    /**
     * Starts a download whatever the stored TTL says; buildPlaylist calls it when the channel
     * titles have changed.
     */
    public static void forceUpdateEpg() {
        Log.d(TAG, "forceUpdateEpg");
        downloadEpg();
    }

    /*
    BroadCast event
     */
    public static void broadcastEpgUpdatedMessage() {
        Log.d(TAG, "broadcastEpgUpdatedMessage");
        sContext.sendBroadcast(new Intent(EPG_UPDATED_EVENT));
    }

    /*
    get the sqlite epg result for the current epg request
     */
    public static EpgProgram getCurrentProgramForChannel(Channel channel) {
        // Builds the cache on first use; if updateCurrentEpg's preconditions fail the map stays
        // null and the next call tries again.
        if (sCurrentEpg == null) {
            updateCurrentEpg();
        }

        // Lookup is by exact channel title, matching column c; null when nothing airs on that
        // channel right now.
        return sCurrentEpg != null ? sCurrentEpg.get(channel.getTitle()) : null;
    }

    /**
     * Rebuilds the cache only when a context, a built playlist and a connected network are all
     * present. The expiry check may start an asynchronous download, so the query below reads
     * whatever the db holds at this moment, not the newly downloaded data.
     */
    public static void updateCurrentEpg() {
        // Perform this operation only when there is at least context set and playlist
        if (sContext != null
                && PlaylistProvider.getPlaylist() != null
                && Utils.isNetworkAvailable(sContext)) {

            // (Re)download EPG first if it has expired
            updateEpgIfNeeded();

            SQLiteDatabase db = EpgDbHelper.open();
            Log.d(TAG, "updateCurrentEpg! : " + db);

            if (db != null) {
                Cursor res = null;
                try {
                    HashMap<String, EpgProgram> tmpMap = new HashMap<>();

                    String currentEpochTs = String.valueOf(System.currentTimeMillis() / 1000);

                    // BETWEEN includes both ends, so at a boundary second two programs of one
                    // channel can match; the later row read overwrites the earlier one in the map.
                    res = db.rawQuery("SELECT c,t,s,e FROM epg WHERE ? BETWEEN s AND e",
                            new String[] {currentEpochTs});
                        while(res.moveToNext()) {
                            EpgProgram epgProgram = new EpgProgram(
                                    //c = channel name, t = title, s = start time, e = end time
                                    res.getString(res.getColumnIndex("t")),
                                    res.getLong(res.getColumnIndex("s")),
                                    res.getLong(res.getColumnIndex("e"))
                            );
                            tmpMap.put(res.getString(res.getColumnIndex("c")), epgProgram);
                        }

                    // Published only after the map is fully filled, so readers never see a partial
                    // result; if the query throws, the old cache stays.
                    sCurrentEpg = tmpMap;

                    // Sent on every successful rebuild, even when no row matched and the map is
                    // empty.
                    broadcastEpgUpdatedMessage();
                } catch (Exception e) {
                    Log.d(TAG, "updateCurrentEpg! FAILED: " + e);
                } finally {
                    if (res != null) {
                        res.close();
                    }
                }
            }
        }
    }


    /**
     * Returns one channel's whole schedule grouped by start day, each program carrying start and
     * end as HH:mm text. Because rows come ordered by s and LinkedHashMap keeps insertion order,
     * days and the programs within each day come out in time order. The map is empty when the db
     * file is absent, the channel is null or the query fails.
     */
    public static LinkedHashMap<String, List<EpgProgram>> createEpgHashMapForChannel(Channel channel) {

        // Init. a hashmap
        LinkedHashMap<String, List<EpgProgram>> map = new LinkedHashMap<String, List<EpgProgram>>();
        Log.d(TAG, "createEpgHashMapForChannel");


        SQLiteDatabase db = EpgDbHelper.open();

        if (db != null) {

            if (channel != null) {

                // Both formats use the device's default locale and time zone, so the same start
                // time can fall under a different day key on another device.
                DateFormat df = new SimpleDateFormat("MMM d, yyyy");
                DateFormat dfS = new SimpleDateFormat("HH:mm");

                Cursor res = null;
                try {
                    res = db.rawQuery("SELECT c,t,s,e FROM epg WHERE c = ? ORDER BY s",
                            new String[]{channel.getTitle()});

                        while (res.moveToNext()) {
                            // Appending "000" to the seconds text turns it into milliseconds, e.g.
                            // s = 90 becomes 90000 ms.
                            String dateString =
                                    df.format(
                                            new Date(Long.parseLong(res.getString(
                                                    res.getColumnIndex("s")) + "000")));

                            // The first program of each new day creates that day's list.
                            if (!map.containsKey(dateString)) {
                                map.put(dateString, new ArrayList<EpgProgram>());
                            }

                            List<EpgProgram> programs = map.get(dateString);

                            EpgProgram epgProgram = new EpgProgram(
                                    //c = channel name, t = title, s = start time, e = end time
                                    res.getString(res.getColumnIndex("t")),
                                    res.getLong(res.getColumnIndex("s")),
                                    res.getLong(res.getColumnIndex("e")),
                                    dfS.format(new Date(Long.parseLong(res.getString(
                                            res.getColumnIndex("s")) + "000"))),
                                    dfS.format(new Date(Long.parseLong(res.getString(
                                            res.getColumnIndex("e")) + "000")))

                            );


                            programs.add(epgProgram);
                        }

                    Log.d(TAG, "createEpgHashMapForChannel map: " + map);

                } catch (Exception e) {
                    // No schedule rather than part of one
                    map.clear();
                    Log.d(TAG, "createEpgHashMapForChannel FAILED: " + e);
                } finally {
                    if (res != null) {
                        res.close();
                    }
                }
            }
        }

        return map;
    }

    public static class EpgDbHelper {

        private static final String DB_NAME = "epg.db";
        private static SQLiteDatabase sDataBase;

        /**
         * Returns the cached handle, or null while epg.db does not exist yet; it never creates the
         * file because the existence check runs first.
         */
        public static SQLiteDatabase open() {
            if (sDataBase == null) {
                if (checkDataBase()) {

                    File dbFile = sContext.getFileStreamPath(DB_NAME);
                    sDataBase = SQLiteDatabase.openOrCreateDatabase(dbFile, null);
                }
            }
            return sDataBase;
        }

        public static synchronized void  close() {
            Log.d(TAG, "EpgDbHelper close 1: " + sDataBase);
            if(sDataBase!=null) {
                sDataBase.close();
            }
            Log.d(TAG, "EpgDbHelper close 2: " + sDataBase);

        }

        /**
         * Drops the cached reference so the next open checks the file again and opens a new
         * handle.
         */
        public static SQLiteDatabase reopen() {
            sDataBase = null;
            return open();
        }

        /**
         * Looks in the app's private files directory, the same place open reads from.
         */
        public static boolean checkDataBase() {
            File dbFile = sContext.getFileStreamPath(DB_NAME);
            Log.d(TAG, DB_NAME + " file exists? " + dbFile.exists());

            return dbFile.exists();
        }
    }
}
