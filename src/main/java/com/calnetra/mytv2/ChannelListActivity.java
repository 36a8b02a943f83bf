package com.calnetra.mytv2;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.util.Arrays;

/**
 * An activity representing a list of Channels. This activity
 * has different presentations for handset and tablet-size devices. On
 * handsets, the activity presents a list of items, which when touched,
 * lead to a {@link ChannelDetailActivity} representing
 * item details. On tablets, the activity presents the list of items and
 * item details side-by-side using two vertical panes.
 * <p/>
 * The activity makes heavy use of fragments. The list of items is a
 * {@link ChannelListFragment} and the item details
 * (if present) is a {@link ChannelDetailFragment}.
 * <p/>
 * This activity also implements the required
 * {@link ChannelListFragment.Callbacks} interface
 * to listen for item selections.
 */
public class ChannelListActivity extends Activity
		implements ChannelListFragment.Callbacks, ChannelUrlProvider.Callbacks {

	/**
	 * Whether or not the activity is in two-pane mode, i.e. running on a tablet
	 * device.
	 */
	private boolean mTwoPane;
	ProgressDialog mDialog;
	Channel mChannel;
	UpdateApp appUpdater;

	private BroadcastReceiver offerUpdateEvent = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent received) {
			final String path = received.getStringExtra(UpdateApp.EXTRA_UPDATE_LOCATION);
			// The broadcast's path is only shown if the archive has this app's package name and
			// the same signatures as the installed app.
			if (!isSignedUpdate(path))
				return;
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder
					.setTitle(getResources().getString(R.string.update_header))
					.setMessage(getResources().getString(R.string.update_message))
					.setPositiveButton(getResources().getString(R.string.update_button), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Checked again on click because the file may have changed between the
							// prompt and the tap.
							if (!isSignedUpdate(path))
								return;
							Intent intent = new Intent(Intent.ACTION_VIEW);
							intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							startActivity(intent);
						}
					})
					.show();
		}
	};

	private boolean isSignedUpdate(String path) {
		if (path == null)
			return false;
		PackageManager pm = getPackageManager();
		PackageInfo archive = pm.getPackageArchiveInfo(path, PackageManager.GET_SIGNATURES);
		// A missing archive, a missing signature list or a different package name all reject the
		// update.
		if (archive == null || archive.signatures == null || !getPackageName().equals(archive.packageName))
			return false;
		try {
			PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			// Arrays.equals compares the signature arrays element by element and in order, so the
			// same set in a different order does not match.
			return Arrays.equals(installed.signatures, archive.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	private BroadcastReceiver timeTick = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// ACTION_TIME_TICK arrives each minute. It can only be received by a receiver
			// registered at runtime, which is why it is registered here and not in the manifest.
			EpgProvider.updateCurrentEpg();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_channel_list);

		if (findViewById(R.id.channel_detail_container) != null) {
			// The detail container view is present only in large-screen
			// layouts. If this view is present, then the activity should
			// be in two-pane mode.
			mTwoPane = true;

			// In two-pane mode, list items should be given the
			// 'activated' state when touched.
			((ChannelListFragment) getFragmentManager()
					.findFragmentById(R.id.channel_list))
					.setActivateOnItemClick(true);
		}

		// Send screen open tracking event
		Tracker t = ((MyApplication) getApplication()).getTracker(
				MyApplication.TrackerName.APP_TRACKER);
		t.send(new HitBuilders.AppViewBuilder().build());

		// Only on the first creation, so rotation and other recreations do not start another
		// update download.
		if (savedInstanceState == null) {

			// Try to download update info
			appUpdater = new UpdateApp();
			appUpdater.setContext(getApplicationContext());
			appUpdater.execute();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Both receivers are paired with unregisterReceiver in onPause. An update broadcast sent
		// while the activity is paused is missed.
		registerReceiver(timeTick, new IntentFilter(Intent.ACTION_TIME_TICK));
		registerReceiver(offerUpdateEvent, new IntentFilter(UpdateApp.UPDATE_AVAILABLE));
	}

	@Override
	protected void onPause() {
		super.onPause();

		unregisterReceiver(timeTick);
		unregisterReceiver(offerUpdateEvent);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
			case R.id.menu_settings:
				Intent i = new Intent(this, UserSettingActivity.class);
				startActivityForResult(i, 1);
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}

		return result;
	}

	@Override
	public void onItemSelected(Channel selectedChannel) {

		mDialog = new ProgressDialog(this);
		mDialog.setTitle(getResources().getString(R.string.loading_header));
		mDialog.setIndeterminate(false);
		// Not cancelable, so only urlReceived dismisses it. If no URL callback ever arrives, the
		// dialog blocks the screen.
		mDialog.setCancelable(false);
		mDialog.show();

		// Kept so that urlReceived can label playback. A second selection before the callback
		// replaces both this and mDialog.
		mChannel = selectedChannel;
		new ChannelUrlProvider().prepareUrl(selectedChannel.getUrl(), this);

		// Send playback started event
		Tracker t = ((MyApplication) getApplication()).getTracker(
				MyApplication.TrackerName.APP_TRACKER);
		t.send(new HitBuilders.EventBuilder()
				.setCategory("playback_action")
				.setAction("playback_started")
				.setLabel(selectedChannel.getTitle())
				.build());
	}

	/**
	 * Callback method from {@link ChannelListFragment.Callbacks}
	 * indicating that the accessory of the given channel was selected.
	 */
	@Override
	public void onItemAccessorySelected(Channel channel) {
		if (mTwoPane) {
			// In two-pane mode, show the detail view in this activity by
			// adding or replacing the detail fragment using a
			// fragment transaction.
			Bundle arguments = new Bundle();
			// The channel is passed by title, and the detail fragment resolves it back to a
			// Channel by that name.
			arguments.putString(ChannelDetailFragment.ARG_CHANNEL_NAME, channel.getTitle());
			ChannelDetailFragment fragment = new ChannelDetailFragment();
			fragment.setArguments(arguments);
			getFragmentManager().beginTransaction()
					.replace(R.id.channel_detail_container, fragment)
					.commit();
		} else {
			// In single-pane mode, simply start the detail activity
			// for the selected item ID.
			Intent detailIntent = new Intent(this, ChannelDetailActivity.class);
			detailIntent.putExtra(ChannelDetailFragment.ARG_CHANNEL_NAME, channel.getTitle());
			startActivity(detailIntent);
		}
	}

	@Override
	public void urlReceived(String url) {
		mDialog.dismiss();
		Utils.startPlayback(this, url, mChannel.getTitle());
	}
}
