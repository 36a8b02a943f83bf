package com.calnetra.mytv2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListFragment;
import android.app.LoaderManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.List;

/**
 * A list fragment representing a list of Channels. List items can be given an
 * 'activated' state upon selection.
 * <p/>
 * Activities containing this fragment MUST implement the {@link com.calnetra.mytv2.ChannelListFragment.Callbacks}
 * interface.
 */
public class ChannelListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<List<Channel>>, AvailabilityLoader.Callbacks{

    private static final String TAG = "ChannelListFragment";
    /**
     * Written only by loadPlaylist and read by onCreateLoader. Because it is static, a recreated
     * fragment still sees the last URL that was chosen.
     */
    private static String sPlaylistUrl;
    /**
     * Static and public, so once availabilityReceived sets it, later instances of this fragment
     * skip the availability request in onResume. Nothing in this file sets it back to false.
     */
    public static boolean checkedAvailability = false;

    /**
     * The serialization (saved instance state) Bundle key representing the
     * activated item position.
     */
    private static final String STATE_ACTIVATED_POSITION = "activated_position";

    /**
     * The fragment's current callback object, which is notified of list item
     * clicks.
     */
    private Callbacks mCallbacks = sDummyCallbacks;

    /**
     * The current activated item position.
     */
    private int mActivatedPosition = ListView.INVALID_POSITION;

    /**
     * Registered in onResume and unregistered in onPause, so EPG updates repaint rows only while
     * the fragment is resumed. notifyDataSetChanged makes getView call setChannel again, which
     * looks up each channel's current program afresh.
     */
    private BroadcastReceiver epgUpdatedEvent = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Repaint all, once the list has its adapter: the EPG can arrive before the playlist
            if (getListView().getAdapter() != null)
                ((MyListAdapter) getListView().getAdapter()).notifyDataSetChanged();
            Log.d(TAG, "EPG_UPDATED_EVENT on ChannelListFragment");
        }
    };
    /**
     * Null while the search box is empty. onCreateLoader reads it to choose the filtering loader,
     * and onLoadFinished reads it to accept an empty result.
     */
    private String currentSearchQuery = null;

    /**
     * A callback interface that all activities containing this fragment must
     * implement. This mechanism allows activities to be notified of item
     * selections.
     */
    public interface Callbacks {
        /**
         * Callback for when an item has been selected.
         */
        public void onItemSelected(Channel channel);
        /**
         * Called when a row's accessory view is tapped. A row shows that view only while its
         * channel has a current EPG program.
         */
        public void onItemAccessorySelected(Channel channel);
    }

    /**
     * A dummy implementation of the {@link com.calnetra.mytv2.ChannelListFragment.Callbacks} interface that does
     * nothing. Used only when this fragment is not attached to an activity.
     */
    private static Callbacks sDummyCallbacks = new Callbacks() {
        @Override
        public void onItemSelected(Channel channel) {
        }

        @Override
        public void onItemAccessorySelected(Channel channel) {
        }
    };

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public ChannelListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.d(TAG, "onActivityCreated");
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
        // A playlist that PlaylistProvider already holds is shown at once, without a loader. A
        // null or empty playlist leaves the list without an adapter, so onResume has to load one.
        if (PlaylistProvider.getPlaylist() != null && PlaylistProvider.getPlaylist().size() > 0) {
            setListAdapter(new MyListAdapter(getActivity(), PlaylistProvider.getPlaylist()));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        getActivity().registerReceiver(epgUpdatedEvent, new IntentFilter(EpgProvider.EPG_UPDATED_EVENT));
        // Availability is asked once per process because the flag is static. After that, a
        // playlist is loaded again only while PlaylistProvider holds none.
        if (checkedAvailability) {
            if (PlaylistProvider.getPlaylist() == null || PlaylistProvider.getPlaylist().size() < 1) {
                if (getListView().getAdapter() != null)
                    ((MyListAdapter) getListView().getAdapter()).notifyDataSetChanged();
                loadPlaylist();
            }
        } else {
            // The answer arrives in availabilityReceived, which calls loadPlaylist itself, so
            // there is no load here.
            loadAvailability();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d(TAG, "onPause");
        getActivity().unregisterReceiver(epgUpdatedEvent);
    }

    /**
     * Chooses the playlist URL and then starts loader 0. If the stored availability flag is false,
     * the user's playlist preference is used, and an empty preference ends the method with a
     * dialog. Otherwise the location saved by availabilityReceived is used, and this may be null
     * if none was ever saved.
     */
    private void loadPlaylist() {
        Log.d(TAG, "loadPlaylist");
        // Both providers receive the activity context before any loader or EPG work runs.
        PlaylistProvider.setContext(getActivity());
        EpgProvider.setContext(getActivity());
        String pl;
        SharedPreferences settings = getActivity().getSharedPreferences(Utils.PREFS_NAME, Context.MODE_PRIVATE);
        boolean aval = settings.getBoolean(Utils.AVAILABILITY, false);
        if (! aval) {
            SharedPreferences settingsLocal = PreferenceManager.getDefaultSharedPreferences(getActivity());
            pl = settingsLocal.getString("playlist_preference", "");
            if (pl.isEmpty()) {
                showEmptyPlaylistErrorDialog();
                return;
            }
        } else {
            pl = settings.getString(Utils.PLAYLIST_LOCATION, null);
        }
        sPlaylistUrl = pl;

        Log.d(TAG, "loadPlaylist sPlaylistUrl: " + sPlaylistUrl);
        // initLoader reuses loader 0 if it still exists. onLoadFinished destroys it after every
        // result, so each call here creates a new loader with the current sPlaylistUrl.
        if (Utils.isNetworkAvailable(getActivity()))
            getLoaderManager().initLoader(0, null, this);
        else
            showNetworkDialog();
    }

    private void loadAvailability() {
        Log.d(TAG, "loadAvailability");
        // Shows the progress indicator instead of the list. The list becomes visible again when an
        // adapter is set.
        setListShown(false);
        new AvailabilityLoader(this).execute();
    }

    @Override
    public void availabilityReceived(String response) {
        if (response != null) {
            SharedPreferences settings = getActivity().getSharedPreferences(Utils.PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            boolean aval = response.startsWith("http://");
            editor.putBoolean(Utils.AVAILABILITY, aval);
            if (aval) {
                Log.d(TAG, "PLAYLIST_LOCATION: " + response);
                editor.putString(Utils.PLAYLIST_LOCATION, response);
            }
            // apply writes to disk in the background but updates the in-memory preferences at
            // once, so the loadPlaylist call below already reads the new values.
            editor.apply();
            checkedAvailability = true;
            loadPlaylist();
        }
    }

    /**
     * Retry calls loadPlaylist again, which checks the network again and can show this same dialog
     * once more.
     */
    private void showNetworkDialog() {
        new AlertDialog.Builder(getActivity())
                .setTitle(getActivity().getResources().getString(R.string.error_header))
                .setMessage(getActivity().getResources().getString(R.string.no_internet_message))
                .setPositiveButton(getActivity().getResources().getString(R.string.retry_button), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        loadPlaylist();
                    }
                }).show();
    }

    /**
     * Shown by onLoadFinished when a load returns null, or returns empty with no search active.
     * Its button opens the settings screen so the playlist can be changed.
     */
    private void showDownloadErrorDialog() {
        new AlertDialog.Builder(getActivity())
                .setTitle(getActivity().getResources().getString(R.string.error_header))
                .setMessage(getActivity().getResources().getString(R.string.download_error_message))
                .setPositiveButton(getActivity().getResources().getString(R.string.menu_settings), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        showSettings();
                    }
                }).show();
    }

    /**
     * Shown when the availability flag is false and the playlist preference is empty.
     */
    private void showEmptyPlaylistErrorDialog() {
        new AlertDialog.Builder(getActivity())
                .setTitle(getActivity().getResources().getString(R.string.error_header))
                .setMessage(getActivity().getResources().getString(R.string.playlist_is_empty_message))
                .setPositiveButton(getActivity().getResources().getString(R.string.menu_settings), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        showSettings();
                    }
                }).show();
    }

    private void showSettings() {
        Intent intent = new Intent(getActivity(), UserSettingActivity.class);
        startActivity(intent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The platform list_content layout contains the progress container and the list that
        // setListShown and getListView rely on.
        return inflater.inflate(android.R.layout.list_content, container, false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.options_menu, menu);

        // This requires the action_search item of options_menu to have a SearchView as its action
        // view.
        SearchView searchView =
                (SearchView) menu.findItem(R.id.action_search).getActionView();
        // listening to search query text change
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit to the SearchView's default handling. Filtering
                // already happens on every text change.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Clearing the box sets the query to null, so the restarted loader returns the
                // whole playlist.
                if (TextUtils.isEmpty(newText)) {
                    currentSearchQuery = null;
                } else {
                    currentSearchQuery = newText;
                }
                // On every keystroke, restartLoader drops any running load for id 0 and has
                // onCreateLoader build a new one with the new query.
                getLoaderManager().restartLoader(0, null, ChannelListFragment.this);
                return false;
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Restore the previously serialized activated item position.
        if (savedInstanceState != null
                && savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
            setActivatedPosition(savedInstanceState.getInt(STATE_ACTIVATED_POSITION));
        }

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Activities containing this fragment must implement its callbacks.
        if (!(activity instanceof Callbacks)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }

        mCallbacks = (Callbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Reset the active callbacks interface to the dummy implementation.
        mCallbacks = sDummyCallbacks;
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        super.onListItemClick(listView, view, position, id);

        // Notify the active callbacks interface (the activity, if the
        // fragment is attached to one) that an item has been selected.
        mCallbacks.onItemSelected(((Channel)listView.getAdapter().getItem(position)));
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // INVALID_POSITION means no row is activated, so no key is written and onViewCreated has
        // nothing to restore.
        if (mActivatedPosition != ListView.INVALID_POSITION) {
            // Serialize and persist the activated item position.
            outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
        }
    }

    @Override
    public Loader<List<Channel>> onCreateLoader(int id, Bundle args) {
        // Both branches use sPlaylistUrl, which stays null until loadPlaylist has run once.
        return TextUtils.isEmpty(currentSearchQuery) ?
                new PlaylistLoader(getActivity(), sPlaylistUrl) :
                new PlaylistLoader(getActivity(), sPlaylistUrl, currentSearchQuery);
    }

    @Override
    public void onLoadFinished(Loader<List<Channel>> loader, List<Channel> data) {
        Log.d(TAG, "Playlist loaded to the ListFragment: " + data);
        // An adapter is set for any non-empty result, or for an empty one while a search is
        // active; null, a failed load, shows the download error.
        if (data != null && (! data.isEmpty() || ! TextUtils.isEmpty(currentSearchQuery))) {
            setListAdapter(new MyListAdapter(getActivity(), data));
            getLoaderManager().destroyLoader(0);
        } else {
            getLoaderManager().destroyLoader(0);
            showDownloadErrorDialog();
        }
    }

    @Override
    public void onLoaderReset(Loader<List<Channel>> loader) {
    }

    /**
     * This uses getListView, so it can only be called once the fragment's view exists.
     */
    public void setActivateOnItemClick(boolean activateOnItemClick) {
        // When setting CHOICE_MODE_SINGLE, ListView will automatically
        // give items the 'activated' state when touched.
        getListView().setChoiceMode(activateOnItemClick
                ? ListView.CHOICE_MODE_SINGLE
                : ListView.CHOICE_MODE_NONE);
    }

    /**
     * INVALID_POSITION unchecks the row that was activated before; any other position checks that
     * row. In single choice mode, the list unchecks the other rows itself.
     */
    private void setActivatedPosition(int position) {
        if (position == ListView.INVALID_POSITION) {
            getListView().setItemChecked(mActivatedPosition, false);
        } else {
            getListView().setItemChecked(position, true);
        }

        mActivatedPosition = position;
    }

    /**
     * Shows the list it was given, without copying it. Positions map straight to list indices, and
     * item ids equal positions.
     */
    class MyListAdapter extends BaseAdapter {

        List<Channel> list;
        Context context;
        int resource;
        Picasso picasso;

        /**
         * Built once per inflated row and kept as the row's tag. Its channel is rebound on every
         * getView, so an accessory click always reports the channel the row shows now.
         */
        class ViewHolder {

            private Channel channel;
            private TextView text1;
            private TextView text2;
            private ImageView icon;
            private View accessoryView;

            ViewHolder(View row) {
                text1 = (TextView) row.findViewById(R.id.text1);
                text2 = (TextView) row.findViewById(R.id.text2);
                // Hidden until setChannel finds a current program for the channel.
                text2.setVisibility(View.GONE);

                icon = (ImageView) row.findViewById(R.id.imageView);

                accessoryView = row.findViewById(R.id.accessoryView);
                accessoryView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.d(TAG, "Clicked on image for channel: " + channel.getTitle());
                        mCallbacks.onItemAccessorySelected(channel);
                    }
                });
            }

            /**
             * Called on every bind, including for recycled rows. Both branches therefore set
             * visibility explicitly, so a row does not keep the previous channel's program line or
             * accessory.
             */
            public void setChannel(Channel newChannel) {
                channel = newChannel;
                text1.setText(channel.getTitle());

                // Render icons
                picasso.load(channel.getIconURI()).into(icon);
                // Looked up on every bind, which is why the EPG receiver only needs to call
                // notifyDataSetChanged.
                EpgProgram currentProgram = EpgProvider.getCurrentProgramForChannel(newChannel);
                if (currentProgram != null) {
                    text2.setVisibility(View.VISIBLE);
                    // Fill program name and show panel
                    text2.setText(currentProgram.getTitle());
                    accessoryView.setVisibility(View.VISIBLE);
                } else {
                    // Hide panel
                    text2.setVisibility(View.GONE);
                    accessoryView.setVisibility(View.GONE);
                }
            }
        }

        MyListAdapter(Context ctx,  List<Channel> playlist) {
            super();
            list = playlist;
            context = ctx;
            resource = R.layout.my_list_item_1;
            // One Picasso instance serves all rows of this adapter.
            picasso = Picasso.with(context);
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int i) {
            return list.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Because ids are positions, a channel's id changes when the search filter changes the
            // list.
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {

            View row = view;
            ViewHolder holder;

            // A null view means there is no recycled row, so a new row is inflated and given a
            // holder; otherwise the holder stored in the tag is reused.
            if(row == null)
            {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                // attachToRoot is false because the ListView adds the returned row itself.
                row = inflater.inflate(resource, viewGroup, false);

                holder = new ViewHolder(row);
                row.setTag(holder);
            }
            else
            {
                holder = (ViewHolder)row.getTag();
            }

            holder.setChannel(list.get(i));

            return row;
        }
    }

}
