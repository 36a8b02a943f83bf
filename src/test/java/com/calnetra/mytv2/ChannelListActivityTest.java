/*
 * Drives ChannelListActivity and the screens it opens through Robolectric, using the local server
 * and cleared static state of ServedTest. Each test serves the answers it needs, starts the
 * activity, then waits with runUntil. The availability check, playlist, EPG, icon and update
 * downloads finish on background threads and reach the views through the main looper. The checks
 * cover which playlist address is chosen; the dialogs for no network, an empty address and a
 * failed download; the list rows with their current programme; search; playback; the schedule
 * screen; reloading after a settings change; and the update offer.
 */
package com.calnetra.mytv2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.applidium.headerlistview.HeaderListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class ChannelListActivityTest extends ServedTest {

	/**
	 * Gives null for a view that is not VISIBLE, so assertNull on it means the field is hidden,
	 * not that its text is empty.
	 */
	private static String text(View row, int id) {
		TextView view = row.findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}

	/**
	 * The last dialog Robolectric saw shown, or null while none has been shown in this test.
	 */
	private static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	/**
	 * One pass of runUntil idles the main looper for 20 ms, so work the click posts, such as
	 * starting an activity or reloading, is done before the caller checks it.
	 */
	private static void confirm(AlertDialog dialog) throws InterruptedException {
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		runUntil(() -> true);
	}

	private static String message(AlertDialog dialog) {
		return shadowOf(dialog).getMessage().toString();
	}

	private static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Keeps only UPDATE_AVAILABLE intents from everything the application has broadcast, so an EPG
	 * event or another broadcast sent in the same test is not counted.
	 */
	private static List<Intent> updateBroadcasts() {
		List<Intent> sent = new ArrayList<>(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents());
		sent.removeIf(intent -> !UpdateApp.UPDATE_AVAILABLE.equals(intent.getAction()));
		return sent;
	}

	/**
	 * commit writes at once, so an activity built after this call reads the new value.
	 */
	private static void setPreference(String key, String value) {
		PreferenceManager.getDefaultSharedPreferences(context()).edit().putString(key, value).commit();
	}

	@Test
	public void startShowsTheListSendsAnAppViewAndChecksForAnUpdateOnce() throws Exception {
		servePlaylist();
		// A newest versionCode of 1 is expected to be no newer than the installed one, so
		// UpdateApp must stop before asking for the APK.
		serve("/web/1/update/version.txt", "1\n" + url("/same.apk") + "\n");
		ActivityController<ChannelListActivity> controller = Robolectric.buildActivity(ChannelListActivity.class).setup();
		assertTrue(controller.get().getApplication() instanceof MyApplication);
		// Recreating the activity must not start a second update check; the wait for epg.db lets
		// the start go far enough that a second check would have been sent, yet the count stays 1.
		controller.recreate();
		runUntil(() -> requests.contains("/web/1/update/version.txt")
				&& controller.get().getFileStreamPath("epg.db").exists());
		assertEquals(1, requests.stream().filter("/web/1/update/version.txt"::equals).count());
		assertFalse(requests.contains("/same.apk"));
		assertTrue(updateBroadcasts().isEmpty());
		// The first tracker log is expected to be the app view sent at start.
		assertTrue(ShadowLog.getLogsForTag("Tracker").get(0).msg.contains("appview"));
	}

	@Test
	public void availabilityAddressIsStoredAndLoaded() throws Exception {
		servePlaylist();
		launch();
		// The availability answer here is a playlist address, so it is kept in MYPREFS together
		// with a true AVAILABILITY flag.
		SharedPreferences prefs = context().getSharedPreferences("MYPREFS", 0);
		assertTrue(prefs.getBoolean("AVAILABILITY", false));
		assertEquals(url("/list.m3u"), prefs.getString("PLAYLIST_LOCATION", null));
	}

	@Test
	public void otherAvailabilityAnswerFallsBackToThePlaylistPreference() throws Exception {
		servePlaylist();
		// With the answer "closed", AVAILABILITY is stored false and the list loads instead from
		// the address in playlist_preference, which holds one channel.
		serve(AVAILABILITY, "closed");
		serve("/mine.m3u", "#EXTINF:-1,Mine\nhttp://127.0.0.1:9/mine.ts\n");
		setPreference("playlist_preference", url("/mine.m3u"));
		ChannelListActivity activity = launch();
		assertFalse(context().getSharedPreferences("MYPREFS", 0).getBoolean("AVAILABILITY", true));
		assertEquals("Mine", text(list(activity).getChildAt(0), R.id.text1));
	}

	@Test
	public void emptyPlaylistPreferenceShowsItsDialogWhoseButtonOpensSettings() throws Exception {
		// No playlist_preference is set and availability is closed, so there is no address to
		// load.
		serve(AVAILABILITY, "closed");
		ChannelListActivity activity = Robolectric.buildActivity(ChannelListActivity.class).setup().get();
		// checkedAvailability turns true once the availability answer has been handled, which is
		// when the dialog is expected.
		runUntil(() -> ChannelListFragment.checkedAvailability);
		assertEquals(activity.getString(R.string.playlist_is_empty_message), message(dialog()));
		confirm(dialog());
		assertEquals(UserSettingActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void noNetworkShowsItsDialogWhoseRetryLoadsAgain() throws Exception {
		servePlaylist();
		ConnectivityManager connectivity = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = connectivity.getActiveNetworkInfo();
		// With no active network the activity shows the no-internet dialog and must not request
		// the playlist; the old NetworkInfo is kept to restore later.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		ChannelListActivity activity = Robolectric.buildActivity(ChannelListActivity.class).setup().get();
		runUntil(() -> ShadowAlertDialog.getLatestDialog() != null);
		assertEquals(activity.getString(R.string.no_internet_message), message(dialog()));
		assertFalse(requests.contains("/list.m3u"));
		// An EPG update before the list has its adapter leaves it alone.
		activity.sendBroadcast(new Intent(EpgProvider.EPG_UPDATED_EVENT));
		// The network comes back before Retry is pressed, so the retried load reaches the server
		// and fills the two rows of PLAYLIST.
		shadowOf(connectivity).setActiveNetworkInfo(network);
		confirm(dialog());
		runUntil(() -> list(activity).getChildCount() == 2);
	}

	@Test
	public void noAvailabilityAnswerAsksAgainOnTheNextResume() throws Exception {
		// Nothing is served, so the availability request gets 404.
		ActivityController<ChannelListActivity> controller = Robolectric.buildActivity(ChannelListActivity.class).setup();
		runUntil(() -> requests.contains(AVAILABILITY));
		// Pausing and resuming must send the availability request again, and the flag stays false
		// because no answer arrived.
		controller.pause().resume();
		runUntil(() -> requests.stream().filter(AVAILABILITY::equals).count() == 2);
		assertFalse(ChannelListFragment.checkedAvailability);
	}

	@Test
	public void listRowsShowTitleIconAndProgrammeAiringNow() throws Exception {
		servePlaylist();
		// A small PNG served at the icon path of Sport One, so the second row can show an image.
		ByteArrayOutputStream icon = new ByteArrayOutputStream();
		Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)
				.compress(Bitmap.CompressFormat.PNG, 100, icon);
		answers.put("/stb/1/iptv/img/Sport One/1/", icon.toByteArray());
		ChannelListActivity activity = launch();
		ListView list = list(activity);
		// Waits for the icon request and for the image view to get its drawable, since image
		// loading reaches the view through the main looper.
		runUntil(() -> requests.contains("/stb/1/iptv/img/Sport One/1/")
				&& ((ImageView) list.getChildAt(1).findViewById(R.id.imageView)).getDrawable() != null);
		// News 24 has a programme from now - 1 to now + 3600 in the EPG of servePlaylist, so it is
		// airing and its accessory shows; Sport One has no EPG rows, so its second line is hidden
		// and its accessory is GONE.
		assertEquals("News 24", text(list.getChildAt(0), R.id.text1));
		assertEquals("Evening News", text(list.getChildAt(0), R.id.text2));
		assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.accessoryView).getVisibility());
		assertEquals("Sport One", text(list.getChildAt(1), R.id.text1));
		assertNull(text(list.getChildAt(1), R.id.text2));
		assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.accessoryView).getVisibility());
	}

	@Test
	public void failedPlaylistDownloadShowsTheDownloadErrorDialog() throws Exception {
		// /missing.m3u has no answer, so the playlist download gets 404.
		serve(AVAILABILITY, url("/missing.m3u"));
		ChannelListActivity activity = Robolectric.buildActivity(ChannelListActivity.class).setup().get();
		runUntil(() -> ShadowAlertDialog.getLatestDialog() != null);
		assertEquals(activity.getString(R.string.download_error_message), message(dialog()));
		assertEquals(activity.getString(R.string.menu_settings), dialog().getButton(AlertDialog.BUTTON_POSITIVE).getText());
		// A search loads again, and its failure shows the same dialog.
		AlertDialog first = dialog();
		// Dismissed and kept, so the wait below can tell a new dialog from this one.
		first.dismiss();
		((SearchView) shadowOf(activity).getOptionsMenu().findItem(R.id.action_search).getActionView()).setQuery("sport", false);
		// The search reloads the playlist, which fails again and shows a new dialog object.
		runUntil(() -> ShadowAlertDialog.getLatestDialog() != first);
		assertEquals(activity.getString(R.string.download_error_message), message(dialog()));
	}

	@Test
	public void searchFiltersTheListAndAClearedQueryShowsItAll() throws Exception {
		servePlaylist();
		ChannelListActivity activity = launch();
		SearchView search = (SearchView) shadowOf(activity).getOptionsMenu().findItem(R.id.action_search).getActionView();
		// Mixed case still matches Sport One, so the filter ignores case.
		search.setQuery("sPORT", false);
		runUntil(() -> list(activity).getCount() == 1);
		assertEquals("Sport One", ((Channel) list(activity).getItemAtPosition(0)).getTitle());
		// An empty query shows both channels again.
		search.setQuery("", false);
		runUntil(() -> list(activity).getCount() == 2);
	}

	@Test
	public void tapPlaysTheMiddlewareStreamInThePreferredPlayer() throws Exception {
		servePlaylist();
		// The answer's cmd has a word before the address; only the address is expected to reach
		// the player.
		serve("/stalker_portal/server/load.php", "{\"js\":{\"cmd\":\"ffrt http://127.0.0.1:9/sport1.ts\"}}");
		PackageInfo vlc = new PackageInfo();
		// The play intent is expected to name the package registered here from vlc_package_name.
		vlc.packageName = context().getString(R.string.vlc_package_name);
		shadowOf(context().getPackageManager()).installPackage(vlc);
		ChannelListActivity activity = launch();
		// Row 1 is Sport One, whose wtfinfo address must first be resolved through load.php, so
		// the progress dialog shows until the play intent starts.
		shadowOf(list(activity)).performItemClick(1);
		assertTrue(activity.mDialog.isShowing());
		runUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent play = shadowOf(activity).getNextStartedActivity();
		assertEquals(vlc.packageName, play.getPackage());
		assertEquals(Intent.ACTION_VIEW, play.getAction());
		assertEquals("http://127.0.0.1:9/sport1.ts", play.getDataString());
		assertEquals("video/*", play.getType());
		assertEquals("Sport One", play.getStringExtra("title"));
		assertFalse(activity.mDialog.isShowing());
		// The second tracker log, after the app view, is expected to record the start of playback.
		assertTrue(ShadowLog.getLogsForTag("Tracker").get(1).msg.contains("playback_started"));
	}

	@Test
	public void missingPlayerOffersItsOwnInstall() throws Exception {
		servePlaylist();
		// This player package is not installed in the test package manager.
		setPreference("player_preference", "com.mxtech.videoplayer.ad");
		ChannelListActivity activity = launch();
		// Row 0 is News 24, whose plain address needs no resolving.
		shadowOf(list(activity)).performItemClick(0);
		runUntil(() -> ShadowAlertDialog.getLatestDialog() != null && !activity.mDialog.isShowing());
		// The expected install message is entry 1 of install_messages_playback_preference.
		assertEquals(activity.getResources().getStringArray(R.array.install_messages_playback_preference)[1], message(dialog()));
		confirm(dialog());
		// Confirming opens the store page for the missing package.
		assertEquals("market://details?id=com.mxtech.videoplayer.ad",
				shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void accessoryOpensTheScheduleByDayWithPastGreyedAndCurrentMarked() throws Exception {
		servePlaylist();
		ChannelListActivity list = launch();
		// On a normal screen the accessory of News 24 starts ChannelDetailActivity, which is built
		// here from that intent.
		list(list).getChildAt(0).findViewById(R.id.accessoryView).performClick();
		Intent detail = shadowOf(list).getNextStartedActivity();
		ChannelDetailActivity activity = Robolectric.buildActivity(ChannelDetailActivity.class, detail).setup().get();
		// Waits until the schedule fragment has its view.
		runUntil(() -> activity.findViewById(android.R.id.content).findViewById(R.id.title) != null);
		ListView schedule = ((HeaderListView)
				activity.getFragmentManager().findFragmentById(R.id.channel_detail_container).getView()).getListView();
		// Two days: a header and the past programme, then a header and the current one.
		assertEquals(4, schedule.getAdapter().getCount());
		// Morning News starts 100000 s before now, more than the 86400 s of a day, so it falls on
		// an earlier day than Evening News, which starts at now - 1.
		View past = schedule.getAdapter().getView(1, null, schedule);
		View current = schedule.getAdapter().getView(3, null, schedule);
		assertEquals("Morning News", text(past, R.id.text2));
		// The past programme uses epg_text_color_past and lacks the marker image that the current
		// programme shows.
		assertEquals(activity.getColor(R.color.epg_text_color_past), ((TextView) past.findViewById(R.id.text2)).getCurrentTextColor());
		assertEquals(View.GONE, past.findViewById(R.id.imageView2).getVisibility());
		assertEquals("Evening News", text(current, R.id.text2));
		assertEquals(View.VISIBLE, current.findViewById(R.id.imageView2).getVisibility());
		// Position 2 is the header of the second day, a plain TextView.
		assertTrue(schedule.getAdapter().getView(2, null, schedule) instanceof TextView);
	}

	/**
	 * The sw600dp qualifier selects the large-screen layout, where the schedule fragment goes into
	 * channel_detail_container of the list activity itself and no activity is started.
	 */
	@Test
	@Config(qualifiers = "sw600dp")
	public void accessoryOnALargeScreenShowsTheScheduleBesideTheList() throws Exception {
		servePlaylist();
		ChannelListActivity activity = launch();
		list(activity).getChildAt(0).findViewById(R.id.accessoryView).performClick();
		runUntil(() -> activity.getFragmentManager().findFragmentById(R.id.channel_detail_container) != null);
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void newPlaylistAddressInSettingsReloadsTheList() throws Exception {
		servePlaylist();
		// With availability closed, the list first loads from playlist_preference, set to
		// /list.m3u.
		serve(AVAILABILITY, "closed");
		setPreference("playlist_preference", url("/list.m3u"));
		serve("/other.m3u", "#EXTINF:-1,Other\nhttp://127.0.0.1:9/other.ts\n");
		ActivityController<ChannelListActivity> controller = Robolectric.buildActivity(ChannelListActivity.class).setup();
		ChannelListActivity activity = controller.get();
		runUntil(() -> list(activity).getChildCount() == 2);
		shadowOf(activity).clickMenuItem(R.id.menu_settings);
		Intent settings = shadowOf(activity).getNextStartedActivity();
		// The list is paused and stopped, as when the settings screen covers it.
		controller.pause().stop();
		UserSettingActivity settingsActivity = Robolectric.buildActivity(UserSettingActivity.class, settings).setup().get();
		EditTextPreference playlist = (EditTextPreference) settingsActivity.findPreference("playlist_preference");
		// Clicking item 0 of the preference screen opens the edit dialog of playlist_preference.
		settingsActivity.getPreferenceScreen().onItemClick(null, null, 0, 0);
		playlist.getEditText().setText(url("/other.m3u"));
		((AlertDialog) playlist.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Once the dialog is gone, the change listener has run and dropped the cached playlist.
		runUntil(() -> playlist.getDialog() == null);
		// Coming back must load /other.m3u, so the list holds only its one channel.
		controller.restart().resume();
		runUntil(() -> list(activity).getCount() == 1 && list(activity).getChildCount() == 1);
		assertEquals("Other", text(list(activity).getChildAt(0), R.id.text1));
	}

	/** Registers the archive's package info, broadcasts its path, and says whether a dialog shows. */
	private static boolean offered(ChannelListActivity activity, String path, String packageName, Signature signature)
			throws InterruptedException {
		// Archive info registered for the path makes the package manager report this name and
		// signature for the downloaded file.
		PackageInfo archive = new PackageInfo();
		archive.packageName = packageName;
		archive.signatures = new Signature[]{signature};
		shadowOf(context().getPackageManager()).setPackageArchiveInfo(path, archive);
		// A single runUntil pass lets the activity's receiver handle the broadcast before the
		// dialog is checked; any earlier dialog would also make this true, so the refused cases
		// run before the accepted one.
		activity.sendBroadcast(new Intent(UpdateApp.UPDATE_AVAILABLE).putExtra(UpdateApp.EXTRA_UPDATE_LOCATION, path));
		runUntil(() -> true);
		return ShadowAlertDialog.getLatestDialog() != null;
	}

	@Test
	public void updateIsOfferedOnlyForThisAppsSignedArchive() throws Exception {
		servePlaylist();
		// versionCode 2 is expected to be newer than the installed one, so the APK at /new.apk is
		// downloaded.
		serve("/web/1/update/version.txt", "2\n" + url("/new.apk") + "\n");
		serve("/new.apk", "archive");
		Signature ours = new Signature("0102");
		// The installed app is given the signature ours, for the archive to be compared against.
		shadowOf(context().getPackageManager()).getInternalMutablePackageInfo(context().getPackageName()).signatures = new Signature[]{ours};
		ChannelListActivity activity = launch();
		runUntil(() -> !updateBroadcasts().isEmpty());
		String path = updateBroadcasts().get(0).getStringExtra(UpdateApp.EXTRA_UPDATE_LOCATION);
		// The saved file holds the served body, and with no archive info registered yet, no dialog
		// is offered.
		assertEquals("archive", new String(Files.readAllBytes(new File(path).toPath())));
		assertNull("no archive info", ShadowAlertDialog.getLatestDialog());

		String ownName = context().getPackageName();
		// A different package name or a different signature gets no dialog; only both matching
		// does.
		assertFalse("another package", offered(activity, path, "com.example.other", ours));
		assertFalse("other signatures", offered(activity, path, ownName, new Signature("0304")));
		assertTrue(offered(activity, path, ownName, ours));
		assertEquals(activity.getString(R.string.update_message), message(dialog()));
		// Confirming starts an install of the saved file, by its file address and the package
		// archive type.
		confirm(dialog());
		Intent install = shadowOf(activity).getNextStartedActivity();
		assertEquals("file://" + path, install.getDataString());
		assertEquals("application/vnd.android.package-archive", install.getType());
	}
}
