/*
 * Loads the channel list off the main thread through PlaylistProvider.buildPlaylist, optionally
 * keeping only channels whose title contains a search string. The loader's consumer receives null
 * when building fails.
 */
package com.calnetra.mytv2;

import android.content.AsyncTaskLoader;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.util.List;

public class PlaylistLoader extends AsyncTaskLoader<List<Channel>> {

    private static final String TAG = "PlaylistLoader";

    private final String mUrl;
    private Context mContext;
    /**
     * Null or empty means no filtering.
     */
    private String mSearchString;

    public PlaylistLoader(Context context, String url) {
        super(context);
        mUrl = url;
        mContext = context;
        mSearchString = null;
    }

    public PlaylistLoader(Context context, String url, String searchString) {
        super(context);
        mUrl = url;
        mContext = context;
        mSearchString = searchString;
    }

    @Override
    public List<Channel> loadInBackground() {
        List<Channel> playlist;
        try {
            playlist = PlaylistProvider.buildPlaylist(mContext, mUrl);
            // Filtering yields a new list, so the provider's cached list keeps every channel.
            if (!TextUtils.isEmpty(mSearchString)) {
                playlist =
                        PlaylistProvider.filterPlaylistByString(playlist,
                                mSearchString);
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to fetch playlist data", e);
            // Any failure, including a network error, reaches the consumer as null rather than as
            // an exception.
            playlist = null;
        }

        return playlist;
    }

    @Override
    protected void onStartLoading() {
        super.onStartLoading();
        // Loads on every start; repeat loads are cheap while PlaylistProvider still holds its
        // cached list.
        forceLoad();
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }
}
