package com.calnetra.mytv2;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;

/**
 * Edits playlist_preference and player_preference. A new playlist address drops the cached
 * playlist, so the channel list reloads from that address when it resumes.
 */
public class UserSettingActivity extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);

		findPreference("playlist_preference").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				PlaylistProvider.clearPlaylist();
				return true;
			}
		});
	}
}
