package com.calnetra.mytv2;

import android.app.Activity;
import android.os.Bundle;

/**
 * An activity representing a single Channel detail screen. This
 * activity is only used on handset devices. On tablet-size devices,
 * item details are presented side-by-side with a list of items
 * in a {@link ChannelListActivity}.
 * <p/>
 * The action bar's Up goes to the parent activity named in the manifest.
 */
public class ChannelDetailActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_channel_detail);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		// On recreation the fragment manager restores the fragment itself.
		if (savedInstanceState == null) {
			Bundle arguments = new Bundle();
			arguments.putString(ChannelDetailFragment.ARG_CHANNEL_NAME,
					getIntent().getStringExtra(ChannelDetailFragment.ARG_CHANNEL_NAME));
			ChannelDetailFragment fragment = new ChannelDetailFragment();
			fragment.setArguments(arguments);
			getFragmentManager().beginTransaction()
					.add(R.id.channel_detail_container, fragment)
					.commit();
		}
	}
}
