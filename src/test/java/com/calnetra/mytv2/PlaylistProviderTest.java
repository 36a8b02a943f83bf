/*
 * Tests PlaylistProvider.buildPlaylist: how it reads names and addresses from an M3U file,
 * filtering by name, null after a failed download, and when a build starts an EPG download.
 */
package com.calnetra.mytv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.util.List;

public class PlaylistProviderTest extends ServedTest {

	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Clears the cached playlist so every call downloads again.
	 */
	private List<Channel> build(String path) {
		PlaylistProvider.setContext(context);
		EpgProvider.setContext(context);
		PlaylistProvider.clearPlaylist();
		return PlaylistProvider.buildPlaylist(context, url(path));
	}

	private static String titles(List<Channel> channels) {
		StringBuilder out = new StringBuilder();
		for (Channel channel : channels)
			out.append(channel.getTitle()).append('=').append(channel.getUrl()).append(';');
		return out.toString();
	}

	@Test
	public void parsesNamesAfterTheLastCommaForTheUrlsThatFollow() throws Exception {
		// The name is the trimmed text after the last comma of an EXTINF line, so commas in the
		// group attribute are passed over; it applies to each address until the next EXTINF, and
		// the blank line adds nothing.
		serve("/p.m3u", "#EXTM3U x-tvg-url=\"a,b\"\n#EXTINF:-1 group=\"A, B\",  One \nhttp://h/1\n\nhttp://h/1b\n"
				+ "#EXTINF:-1,Two\nwtfinfo://2\n");
		List<Channel> channels = build("/p.m3u");
		assertEquals("One=http://h/1;One=http://h/1b;Two=wtfinfo://2;", titles(channels));
		// The new titles start one EPG download.
		runUntil(() -> posted.size() == 1);

		assertEquals("One=http://h/1;One=http://h/1b;",
				titles(PlaylistProvider.filterPlaylistByString(channels, "oNE")));
		// Filtering ignores case and leaves the list it was given unchanged.
		assertEquals(3, channels.size());
	}

	@Test
	public void failedDownloadGivesNull() throws Exception {
		// A failed download gives null and caches nothing, so a later build downloads again.
		assertNull(build("/missing.m3u"));
		serve("/missing.m3u", PLAYLIST);
		assertEquals(2, PlaylistProvider.buildPlaylist(context, url("/missing.m3u")).size());
		runUntil(() -> posted.size() == 1);
	}

	@Test
	public void changedTitlesForceTheEpgAndUnchangedOnesCheckItsTtl() throws Exception {
		serve("/p.m3u", PLAYLIST);
		// A stored hash of the same titles and an EPG valid for an hour mean no download.
		Files.write(context.getFileStreamPath("epg.db").toPath(), epg(now + 3600));
		context.getSharedPreferences("MYPREFS", 0).edit()
				.putString("PLAYLIST_HASH", PlaylistProvider.getMd5Hash("[\"News 24\",\"Sport One\"]")).commit();
		build("/p.m3u");
		// Gives an EPG request time to arrive if one were sent.
		Thread.sleep(500);
		runUntil(() -> true);
		assertFalse(requests.contains(EPG));

		// A changed title makes the hash differ, so the EPG is downloaded and the new hash is
		// stored.
		serve("/p.m3u", PLAYLIST.replace("Sport One", "Sport Two"));
		build("/p.m3u");
		runUntil(() -> posted.size() == 1);
		assertEquals("[\"News 24\",\"Sport Two\"]", posted.get(0));
		assertEquals(PlaylistProvider.getMd5Hash(posted.get(0)),
				context.getSharedPreferences("MYPREFS", 0).getString("PLAYLIST_HASH", null));
	}
}
