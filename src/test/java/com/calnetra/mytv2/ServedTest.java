package com.calnetra.mytv2;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.ListView;

import com.squareup.picasso.Picasso;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.ResponseCache;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Serves the app's servers from a local HTTP server that the JVM's proxy settings point the app's
 * fixed addresses at, and clears the app's static state, which outlives one test in Robolectric.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServedTest {

	static final String PLAYLIST = "#EXTM3U\n#EXTINF:-1,News 24\nhttp://127.0.0.1:9/news.ts\n"
			+ "#EXTINF:-1 group=\"A, B\",Sport One\nwtfinfo://sport1\n";
	static final String AVAILABILITY = "/freetv/available/";
	static final String EPG = "/web/1/epg/getEPG2.php";
	final long now = System.currentTimeMillis() / 1000;

	final Map<String, byte[]> answers = new ConcurrentHashMap<>();
	final List<String> requests = new CopyOnWriteArrayList<>();
	final List<String> posted = new CopyOnWriteArrayList<>();
	private HttpServer server;

	@Before
	public void startServer() throws Exception {
		for (String field : new String[]{"sPlaylist", "sContext"})
			clear(PlaylistProvider.class, field);
		for (String field : new String[]{"sEpgLoader", "sCurrentEpg", "sContext"})
			clear(EpgProvider.class, field);
		clear(EpgProvider.EpgDbHelper.class, "sDataBase");
		clear(ChannelListFragment.class, "sPlaylistUrl");
		ChannelListFragment.checkedAvailability = false;
		// Picasso keeps its instance and its HTTP cache, which lies in the folders of an earlier test.
		clear(Picasso.class, "singleton");
		clear(Class.forName("com.squareup.picasso.UrlConnectionDownloader"), "cache");
		ResponseCache.setDefault(null);

		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			byte[] body = exchange.getRequestBody().readAllBytes();
			if (body.length > 0)
				posted.add(new String(body, StandardCharsets.UTF_8));
			requests.add(path);
			byte[] answer = answers.get(path);
			exchange.sendResponseHeaders(answer == null ? 404 : 200, answer == null ? -1 : answer.length);
			if (answer != null)
				exchange.getResponseBody().write(answer);
			exchange.close();
		});
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	@After
	public void stopServer() throws Exception {
		// A running EPG download finishes here rather than in the next test.
		AsyncTask<?, ?, ?> loader = (AsyncTask<?, ?, ?>) field(EpgProvider.class, "sEpgLoader").get(null);
		if (loader != null)
			runUntil(() -> loader.getStatus() == AsyncTask.Status.FINISHED);
		server.stop(0);
	}

	private static Field field(Class<?> owner, String name) throws Exception {
		Field field = owner.getDeclaredField(name);
		field.setAccessible(true);
		return field;
	}

	private static void clear(Class<?> owner, String name) throws Exception {
		setStatic(owner, name, null);
	}

	static void setStatic(Class<?> owner, String name, Object value) throws Exception {
		field(owner, name).set(null, value);
	}

	String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	void serve(String path, String text) {
		answers.put(path, text.getBytes(StandardCharsets.UTF_8));
	}

	/** The answers of a working service: availability names the playlist, which has an EPG. */
	void servePlaylist() throws Exception {
		serve(AVAILABILITY, url("/list.m3u"));
		serve("/list.m3u", PLAYLIST);
		answers.put(EPG, epg(now + 3600,
				"News 24", "Morning News", now - 100000, now - 96400,
				"News 24", "Evening News", now - 1, now + 3600));
	}

	/** An EPG file: settings holds epg_ttl unless ttl is null; rows are c, t, s, e in turn. */
	static byte[] epg(Long ttl, Object... rows) throws Exception {
		File file = File.createTempFile("epg", ".db");
		file.delete();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
		db.execSQL("CREATE TABLE settings (n TEXT, v INTEGER)");
		db.execSQL("CREATE TABLE epg (c TEXT, t TEXT, s INTEGER, e INTEGER)");
		if (ttl != null)
			db.execSQL("INSERT INTO settings VALUES (?, ?)", new Object[]{"epg_ttl", ttl});
		for (int i = 0; i < rows.length; i += 4)
			db.execSQL("INSERT INTO epg VALUES (?, ?, ?, ?)", new Object[]{rows[i], rows[i + 1], rows[i + 2], rows[i + 3]});
		db.close();
		return Files.readAllBytes(file.toPath());
	}

	/** Runs the main looper while background work goes on, until done holds, for 15 s at most. */
	static void runUntil(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			// Advancing the clock lets delayed messages run, such as the batches of Picasso's dispatcher.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (done.getAsBoolean())
				return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/** Starts the app and waits until the channel list is shown with its EPG. */
	ChannelListActivity launch() throws Exception {
		ChannelListActivity activity = Robolectric.buildActivity(ChannelListActivity.class).setup().get();
		runUntil(() -> activity.getFileStreamPath("epg.db").exists() && list(activity).getChildCount() > 0);
		return activity;
	}

	static ListView list(Activity activity) {
		return activity.findViewById(android.R.id.list);
	}
}
