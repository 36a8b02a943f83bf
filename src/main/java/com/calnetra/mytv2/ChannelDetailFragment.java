/*
 * Shows one channel's program guide as a sectioned list, with one section per map key and one row
 * per program. onCreate resolves the channel by name from the arguments. onActivityCreated starts
 * loader 0, whose background task builds the map through EpgProvider. onLoadFinished wraps the map
 * in MyAdapter, then scrolls to the program airing now before revealing the list. While the
 * fragment is resumed, an EPG update broadcast makes the adapter redraw its rows, which recolors
 * them against the current time.
 */
package com.calnetra.mytv2;

import android.app.Fragment;
import android.app.LoaderManager;
import android.content.AsyncTaskLoader;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Loader;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.applidium.headerlistview.HeaderListView;
import com.applidium.headerlistview.SectionAdapter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * A fragment representing a single channel detail screen.
 * This fragment is either contained in a {@link ChannelListActivity}
 * in two-pane mode (on tablets) or a {@link ChannelDetailActivity}
 * on handsets.
 */
public class ChannelDetailFragment extends Fragment implements LoaderManager.LoaderCallbacks<LinkedHashMap<String, List<EpgProgram>>> {
	private static final String TAG = "ChannelDetailFragment";
	/**
	 * The fragment argument representing the item ID that this fragment
	 * represents.
	 */
	public static final String ARG_CHANNEL_NAME = "item_id";
	/**
	 * The channel this fragment is presenting.
	 */
	private Channel mChannel;
	HeaderListView mView;
	private MyAdapter listAdapter;

	/**
	 * Registered only between onResume and onPause; listAdapter is null until the first load
	 * finishes, hence the check.
	 */
	private BroadcastReceiver epgUpdatedEvent = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (listAdapter != null)
				listAdapter.notifyDataSetChanged();
			Log.d(TAG, "EPG_UPDATED_EVENT on ChannelListFragment");
		}
	};

	/**
	 * Mandatory empty constructor for the fragment manager to instantiate the
	 * fragment (e.g. upon screen orientation changes).
	 */
	public ChannelDetailFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getArguments().containsKey(ARG_CHANNEL_NAME)) {
			// Without this argument mChannel stays null and is passed to the loader as null.
			mChannel = PlaylistProvider.getChannelByName(getArguments().getString(ARG_CHANNEL_NAME));
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		getActivity().registerReceiver(epgUpdatedEvent, new IntentFilter(EpgProvider.EPG_UPDATED_EVENT));
	}

	@Override
	public void onPause() {
		super.onPause();

		getActivity().unregisterReceiver(epgUpdatedEvent);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                         Bundle savedInstanceState) {
		mView = new HeaderListView(getActivity());

		return mView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		loadEpg();
	}

	@Override
	public Loader<LinkedHashMap<String, List<EpgProgram>>> onCreateLoader(int id, Bundle args) {
		return new AsyncTaskLoader<LinkedHashMap<String, List<EpgProgram>>>(getActivity()) {

			@Override
			public LinkedHashMap<String, List<EpgProgram>> loadInBackground() {
				return EpgProvider.createEpgHashMapForChannel(mChannel);
			}

			@Override
			protected void onStartLoading() {
				super.onStartLoading();
				// No result is cached, so every start of the loader runs a fresh background load.
				forceLoad();
			}

			@Override
			protected void onStopLoading() {
				// Attempt to cancel the current load task if possible.
				cancelLoad();
			}
		};
	}

	@Override
	public void onLoadFinished(Loader<LinkedHashMap<String, List<EpgProgram>>> loader,
	                           final LinkedHashMap<String, List<EpgProgram>> data) {
		// The list stays hidden until the posted runnable has scrolled it, so the user never sees
		// it jump from the top.
		mView.setVisibility(View.INVISIBLE);
		// Kept in a field so the EPG update receiver can refresh it.
		listAdapter = new MyAdapter(data);
		mView.setAdapter(listAdapter);
		mView.getListView().post(new Runnable() {
			@Override
			public void run() {
				ArrayList<String> keys = new ArrayList<String>(data.keySet());
				long currentTime = System.currentTimeMillis() / 1000L;
				// i counts program rows across all sections in map order and ignores section
				// headers; found stays 0, the top of the list, if nothing is airing now.
				int i = 0;
				int found = 0;

				// Find first current EPG program to scroll into it
				for (String listKey : keys) {
					List<EpgProgram> list = data.get(listKey);
					for (EpgProgram program : list) {
						// Times are compared in seconds since the epoch. The break leaves only the
						// inner loop, so counting continues in later sections and a later match
						// would replace found. Example: with sections of 5 programs and the second
						// program of section two airing, found is 6.
						if (program.getStart() <= currentTime && program.getStop() > currentTime) {
							found = i;
							break;
						}
						i++;
					}
				}
				// Additional offset for visually appealing result
				if (found > 2)
					found = found - 2;

				// With the example above, 6 minus 2 gives 4, placed 10 pixels below the top of the
				// list; smoothScrollByOffset then moves it one item further.
				mView.getListView().setSelectionFromTop(found, 10);
				mView.getListView().smoothScrollByOffset(1);
				mView.setVisibility(View.VISIBLE);
			}
		});
	}

	@Override
	public void onLoaderReset(Loader<LinkedHashMap<String, List<EpgProgram>>> loader) {

	}

	private void loadEpg() {
		getLoaderManager().initLoader(0, null, this);
	}

	private class MyAdapter extends SectionAdapter {

		private LinkedHashMap<String, List<EpgProgram>> mData;
		private ArrayList<String> mKeys;

		public MyAdapter(LinkedHashMap<String, List<EpgProgram>> data) {
			super();
			mData = data;
			mKeys = new ArrayList<String>(mData.keySet());
		}

		@Override
		public int numberOfSections() {
			return mKeys.size();
		}

		@Override
		public int numberOfRows(int section) {
			int result = 0;
			// Out-of-range sections report zero rows instead of throwing.
			if (section >= 0 && section < mKeys.size()) {
				String key = mKeys.get(section);
				if (key != null)
				result = mData.get(key).size();
			}
			return result;
		}

		@Override
		public Object getRowItem(int section, int row) {
			return null;
		}

		@Override
		public boolean hasSectionHeaderView(int section) {
			return true;
		}

		@Override
		public View getRowView(int section, int row, View convertView, ViewGroup parent) {
			View result = null;
			if (section >= 0 && section < mKeys.size()) {
				ViewHolder holder;
				// Rows are recycled through the ViewHolder stored in the view's tag, so inflation
				// and view lookups happen only once per row view.
				if (convertView == null) {
					convertView = getActivity().getLayoutInflater().inflate(getResources().getLayout(R.layout.epg_listview_row), null);
					holder = new ViewHolder(convertView);
					convertView.setTag(holder);
				} else
					holder = (ViewHolder) convertView.getTag();
				String key = mKeys.get(section);
				holder.setProgram(mData.get(key).get(row));
				result = convertView;
			}
			return result;
		}

		@Override
		public int getSectionHeaderViewTypeCount() {
			// With a single header type, and type 0 for every section, any recycled convertView is
			// a section_header_view and can be reused directly.
			return 1;
		}

		@Override
		public int getSectionHeaderItemViewType(int section) {
			return 0;
		}

		@Override
		public View getSectionHeaderView(int section, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = getActivity().getLayoutInflater().inflate(getResources().getLayout(R.layout.section_header_view), null);
			}
			((TextView) convertView.findViewById(R.id.title)).setText(mKeys.get(section));
			convertView.setBackgroundColor(getResources().getColor(R.color.background_grey));
			return convertView;
		}

		@Override
		public void onRowItemClick(AdapterView<?> parent, View view, int section, int row, long id) {
			super.onRowItemClick(parent, view, section, row, id);
		}

		/**
		 * Caches a row's views and the program last bound to it.
		 */
		class ViewHolder {
			private TextView text1;
			private TextView text2;
			private ImageView icon;
			private EpgProgram program;

			ViewHolder(View row) {
				text1 = (TextView) row.findViewById(R.id.text1);
				text2 = (TextView) row.findViewById(R.id.text2);
				icon = (ImageView) row.findViewById(R.id.imageView2);
			}

			public void setProgram(EpgProgram newProgram) {
				// Current time in seconds, matching the program start and stop values it is
				// compared with.
				long currentTime = System.currentTimeMillis() / 1000L;
				program = newProgram;
				text1.setText(program.getHumanStart());
				text2.setText(program.getTitle());

				// Set text colors for past, current and future statuses
				if (currentTime < program.getStart()) {
					// A program that has not started yet gets the current-color text with the icon
					// hidden. Example: with start 1000 and stop 2000, now 999 lands here, now 1000
					// to 1999 shows the icon, and now 2000 or later switches to the past color.
					text1.setTextColor(getResources().getColor(R.color.epg_text_color_current));
					text2.setTextColor(getResources().getColor(R.color.epg_text_color_current));
					icon.setVisibility(View.GONE);
				} else if (currentTime >= program.getStart() && currentTime < program.getStop()) {
					text1.setTextColor(getResources().getColor(R.color.epg_text_color_current));
					text2.setTextColor(getResources().getColor(R.color.epg_text_color_current));
					icon.setVisibility(View.VISIBLE);
				} else {
					text1.setTextColor(getResources().getColor(R.color.epg_text_color_past));
					text2.setTextColor(getResources().getColor(R.color.epg_text_color_past));
					icon.setVisibility(View.GONE);
				}
			}
		}
	}
}
