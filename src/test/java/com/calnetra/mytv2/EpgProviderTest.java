/*
 * Tests when EpgProvider downloads a new EPG file, that a failed download keeps the old one, which
 * programme counts as airing now, and how a channel's schedule is grouped. Each EPG request posts
 * the playlist titles as JSON, so posted.size() counts the downloads. Tests write their own epg.db
 * with ServedTest.epg and reopen the helper so the provider reads it.
 */
package com.calnetra.mytv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;

public class EpgProviderTest extends ServedTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final Channel a = new Channel("A", "u"), b = new Channel("B", "u"), c = new Channel("C", "u"), d = new Channel("D", "u");

	/**
	 * The helper keeps its open database in a static, so it must be reopened after the file is
	 * replaced.
	 */
	private void install(byte[] epg) throws Exception {
		Files.write(context.getFileStreamPath("epg.db").toPath(), epg);
		EpgProvider.EpgDbHelper.reopen();
	}

	/**
	 * The static playlist gets four channels, so a download has titles to post; the served EPG
	 * stays valid for an hour.
	 */
	private void prepare() throws Exception {
		EpgProvider.setContext(context);
		setStatic(PlaylistProvider.class, "sPlaylist", new ArrayList<>(Arrays.asList(a, b, c, d)));
		answers.put(EPG, epg(now + 3600));
	}

	@Test
	public void tickDownloadsAnExpiredEpgAgainAndTheListShowsTheNewOne() throws Exception {
		servePlaylist();
		// This EPG expires one second after now.
		answers.put(EPG, epg(now + 1, "Sport One", "Warm Up", now - 1, now + 3600));
		ChannelListActivity activity = launch();
		assertEquals("[\"News 24\",\"Sport One\"]", posted.get(0));
		answers.put(EPG, epg(now + 3600, "Sport One", "Final", now - 1, now + 3600));
		// Waits until the clock is past now + 1, so the EPG has expired when the time tick
		// arrives.
		while (System.currentTimeMillis() / 1000 <= now + 1)
			Thread.sleep(100);
		// The time tick checks the TTL and downloads again, and the new programme Final replaces
		// Warm Up in the row of Sport One.
		activity.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
		TextView programme = list(activity).getChildAt(1).findViewById(R.id.text2);
		runUntil(() -> "Final".contentEquals(programme.getText()));
		assertEquals(2, posted.size());
	}

	@Test
	public void expiredMissingOrUnreadableTtlDownloadsAndALaterOneDoesNot() throws Exception {
		prepare();
		long second = System.currentTimeMillis() / 1000;
		// A TTL equal to the current second, no epg_ttl row, and no file at all each count as
		// expired and each cause one download.
		byte[][] expired = {epg(second), epg(null), null};
		for (int i = 0; i < expired.length; i++) {
			if (expired[i] == null) {
				context.getFileStreamPath("epg.db").delete();
				EpgProvider.EpgDbHelper.reopen();
			} else {
				install(expired[i]);
			}
			EpgProvider.updateEpgIfNeeded();
			int downloads = i + 1;
			// Until the loader has swapped its file in and finished.
			runUntil(() -> posted.size() == downloads && !context.getFileStreamPath("tmpepg.db").exists());
		}
		// A TTL 60 s ahead must not download; the sleep gives a download time to arrive if one
		// were sent, before the count is checked.
		install(epg(System.currentTimeMillis() / 1000 + 60));
		EpgProvider.updateEpgIfNeeded();
		Thread.sleep(500);
		runUntil(() -> true);
		assertEquals(3, posted.size());
	}

	@Test
	public void failedDownloadKeepsTheEpgItHas() throws Exception {
		prepare();
		// With no EPG served, the download for the expired file fails.
		answers.remove(EPG);
		install(epg(System.currentTimeMillis() / 1000, "A", "Kept", now - 1, now + 3600));
		EpgProvider.updateEpgIfNeeded();
		runUntil(() -> posted.size() == 1 && !context.getFileStreamPath("tmpepg.db").exists());
		// The old file still gives A its one day of programmes.
		assertEquals(1, EpgProvider.createEpgHashMapForChannel(a).size());
	}

	@Test
	public void programmeAiringNowIncludesBothEdges() throws Exception {
		prepare();
		long t;
		// Repeated when the clock's second turns during the rebuild, so that now is the second t.
		do {
			t = System.currentTimeMillis() / 1000;
			// Both edges count: A starts at t and B ends at t, while C starts a second later and D
			// ended a second earlier.
			install(epg(t + 3600, "A", "Starts", t, t + 100, "B", "Ends", t - 100, t,
					"C", "Later", t + 1, t + 100, "D", "Earlier", t - 100, t - 1));
			EpgProvider.updateCurrentEpg();
		} while (System.currentTimeMillis() / 1000 != t);
		assertEquals("Starts", EpgProvider.getCurrentProgramForChannel(a).getTitle());
		assertEquals("Ends", EpgProvider.getCurrentProgramForChannel(b).getTitle());
		assertNull(EpgProvider.getCurrentProgramForChannel(c));
		assertNull(EpgProvider.getCurrentProgramForChannel(d));
	}

	@Test
	public void scheduleIsGroupedByDayInTimeOrder() throws Exception {
		prepare();
		Calendar day = Calendar.getInstance();
		day.set(2026, Calendar.MARCH, 1, 10, 0, 0);
		long first = day.getTimeInMillis() / 1000;
		// Rows go in out of order and include another channel; the schedule holds only A, with
		// days in time order and each day's programmes sorted by start.
		install(epg(now + 3600, "A", "Next day", first + 86400, first + 90000, "A", "Late", first + 3600, first + 7200,
				"A", "Early", first, first + 3600, "B", "Other", first, first + 3600));
		LinkedHashMap<String, List<EpgProgram>> schedule = EpgProvider.createEpgHashMapForChannel(a);
		// first + 86400 lands on the following day, so there are two day keys.
		assertEquals(Arrays.asList("Mar 1, 2026", "Mar 2, 2026"), new ArrayList<>(schedule.keySet()));
		List<EpgProgram> firstDay = schedule.get("Mar 1, 2026");
		assertEquals("Early", firstDay.get(0).getTitle());
		// The start shows as hours and minutes on the 24-hour clock.
		assertEquals("10:00", firstDay.get(0).getHumanStart());
		assertEquals("Late", firstDay.get(1).getTitle());
		assertEquals(2, firstDay.size());
		assertEquals("Next day", schedule.get("Mar 2, 2026").get(0).getTitle());
	}
}
