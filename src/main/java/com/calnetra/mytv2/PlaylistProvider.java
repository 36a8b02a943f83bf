/*
 * Downloads an M3U playlist, parses it into Channel objects and caches the list statically for the
 * whole app. After each fresh parse it hashes the ordered channel titles with MD5 and compares
 * that with the hash kept in shared preferences: a different hash forces a new EPG download
 * through EpgProvider, an equal one only checks the EPG's expiry, and the new hash is then stored.
 * setContext must run before buildPlaylist, and getJsonString and getChannelByName need a built
 * list.
 */
package com.calnetra.mytv2;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/*
This class is responsible for downloading and/or building the playlist
 */
public class PlaylistProvider {

    private static final String TAG = "PlaylistProvider";
    /**
     * Parsed channel list shared by all callers; once built it is returned as-is until
     * clearPlaylist sets it back to null.
     */
    private static List<Channel> sPlaylist;
    private static Context sContext;

    // Context setter - run once when your app is starting up
    public static void setContext(Context context) {
        if (sContext == null) {
            sContext = context;
        }
    }

    public static List<Channel> getPlaylist() {
        return sPlaylist;
    }

    /**
     * Clearing before nulling also empties the list for any caller still holding the same
     * reference.
     */
    public static void clearPlaylist() {
        if (sPlaylist != null) {
            sPlaylist.clear();
            sPlaylist = null;
        }
    }

    /*    This method builds the playlist, aka grabs all channels and all their stream links from the playlist file. */
    public static List<Channel> buildPlaylist(Context ctx, String playListUrl) {

        // Check whether to use existing playlist or download one
        if (sPlaylist != null) {
            // The URL argument is ignored while a list is cached, so loading a different URL needs
            // clearPlaylist first.
            return sPlaylist;
        }
        else {

            Log.d(TAG, "buildPlaylist");

            String lastReadChannelName = "";
            sPlaylist = new ArrayList<>();

            // Download/fetch playlist first
            PlaylistProvider playlistProvider = new PlaylistProvider();
            String downloadedPlaylist = playlistProvider.downloadPlaylist(playListUrl);

            // When downloading is not successful, return null to the caller, and cache nothing so
            // that the next call downloads again
            if (downloadedPlaylist == null) {
                sPlaylist = null;
                return null;
            }

            // downloadPlaylist ends every line with a newline, so splitting restores the original
            // lines; split drops trailing empty strings.
            String[] playlistArray = downloadedPlaylist.split("\n");
            Log.d(TAG, "Playlist has " + playlistArray.length + " lines");

            // Iterate through the lines of the playlist and get all the channels and the corresponding stream url
            for (String line : playlistArray) {

                // Skip playlist's header
                if (line.startsWith("#EXTM3U")) {

                    // Get channel's name
                } else if (line.startsWith("#EXTINF")) {
                    // The name is everything after the last comma, e.g. #EXTINF:-1 group="A",News
                    // 24 gives News 24; it applies to every following URL line until the next
                    // #EXTINF.
                    lastReadChannelName = (line.substring(line.lastIndexOf(',') + 1));

                    // Get stream url
                } else if (!line.isEmpty() && !line.equals("\n")) {
                    // Any other non-empty line is taken as a stream URL and paired with the most
                    // recently read name, trimmed.
                    String lastReadChannelUrl = line;

                    sPlaylist.add(new Channel(lastReadChannelName.trim(),
                            lastReadChannelUrl));
                }
            }

            // Check if EPG needs to be downloaded
            String newPlaylistHash = getMd5Hash(getJsonString());

            if (playlistHasChanged(newPlaylistHash)) {
                    /*
                    A different version of the playlist has been detected (probably the playlist has changed), so it is necessary
                    to download an updated EPG (a fresh theoretically one)
                     */
                EpgProvider.forceUpdateEpg();
            } else {
                    /*
                    Our EPG (fat epg file) is still the same, so proceed to check whether that specific EPG has expired
                     */
                EpgProvider.updateEpgIfNeeded();
            }

            // Save the hashed value of the new playlist
            savePlaylistsNewHash(newPlaylistHash);

            return sPlaylist;
        }
    }


    /*
    Returns true if the playlist's channels differ from the ones saved last time
     */
    private static boolean playlistHasChanged(String newPlaylistHash) {
        // Get Old HASH from Shared Prefs
        SharedPreferences settings = sContext.getSharedPreferences(Utils.PREFS_NAME, Context.MODE_PRIVATE);
        // The empty default means a first run always counts as changed and forces an EPG download.
        String oldPlaylistHash = settings.getString("PLAYLIST_HASH", "");

        Log.d(TAG, "Playlist's new HASH: " + newPlaylistHash);
        Log.d(TAG, "Playlist's old HASH: " + oldPlaylistHash);

        // Checking if the current playlist is the same with what the current Epg is based on
        return !oldPlaylistHash.equals(newPlaylistHash);
    }

    /*
    Save or persist the new Playlist HASH
     */
    private static void savePlaylistsNewHash(String newPlaylistHash) {

        // Save new hash value for playlist
        SharedPreferences settings = sContext.getSharedPreferences(Utils.PREFS_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("PLAYLIST_HASH", newPlaylistHash);
        // apply writes to disk asynchronously, but the new value is visible to the next read at
        // once.
        editor.apply();

    }


    /*
    Functionality responsible to download the actual file of streams.
    The function returns the file's content, which is then parsed into channels
     */
    protected String downloadPlaylist(String playlistUrl) {
        // Reads the whole response line by line with the default charset and returns null on any
        // failure, which buildPlaylist passes on to its caller.
        Log.d(TAG, "downloadPlaylist: " + playlistUrl);

        InputStream input = null;
        String result = null;
        try {
            URL url = new URL(playlistUrl);
            URLConnection connection = url.openConnection();
            input = new BufferedInputStream(connection.getInputStream());

            BufferedReader r = new BufferedReader(new InputStreamReader(
                    connection.getInputStream()));
            StringBuilder total = new StringBuilder();
            String line;
            while ((line = r.readLine()) != null) {
                total.append(line).append('\n');
            }

            result = total.toString();
        } catch (Exception e) {
            Log.d(TAG, "Failed to download playlist", e);
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    Log.d(TAG, "Can't close input stream", e);
                }
            }
        }

        return result;
    }


    /**
     * Case-insensitive substring match on the title, keeping playlist order; returns a new list
     * and leaves the input untouched.
     */
    public static List<Channel> filterPlaylistByString(List<Channel> playlist, String searchString) {
        List<Channel> retain = new ArrayList<>();

        for (Channel channel : playlist) {
            if (channel.getTitle().toLowerCase().contains(searchString.toLowerCase())) {
                retain.add(channel);
            }
        }

        return retain;
    }


    /*
    Just create a JSON array from the playlist. Then the json array is utilized
    to create the md5 hash (returns the md5 hash)
     */
    public static String getJsonString() {
        // Needs sPlaylist to be built; the JSON array of titles in playlist order feeds both the
        // hash and the EPG download request, so renaming or reordering channels changes the hash
        // while changed URLs alone do not.
        ArrayList<String> titles = new ArrayList<>();

        for(Channel channel: sPlaylist){
            titles.add(channel.getTitle());
        }

        return new JSONArray(titles).toString();
    }

    /*
    Just create an md5 hash from string
     */
    public static String getMd5Hash(String input) {
        String md5Hash;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so the hash of non-ASCII titles depends
            // on it.
            md.update(input.getBytes());
            byte[] messageDigest = md.digest();
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // Masking with 0xFF turns a signed byte into 0..255, e.g. byte -1 becomes 255 and
                // prints as ff; single-digit values such as 10 (a) get a leading zero, so the
                // 16-byte digest always gives 32 hex characters.
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            md5Hash = hexString.toString();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            // When MD5 is unavailable the empty hash is returned and later stored like any other.
            md5Hash = "";
        }
        return md5Hash;
    }

    /**
     * Exact, case-sensitive title match returning the first hit, or null when none matches;
     * sPlaylist must already be built.
     */
    public static Channel getChannelByName(String channelName){
        Channel returnChannel = null;
        for (Channel channel : sPlaylist) {
            if (channel.getTitle().equals(channelName)) {
                returnChannel = channel;
                break;
            }
        }

        return returnChannel;
    }
}
