package com.calnetra.mytv2;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The app's start under Robolectric, its host here (see README): stubs/start.sh runs it against
 * stubs/server.py. It builds the launcher activity, lets the main looper and the background tasks
 * run until the list is filled, the EPG has arrived and the icons are drawn, or a dialog shows,
 * then prints each row (or the dialog's message) and saves the screen to target/screen.png. With
 * -Dticks=N it then delivers N time ticks, five seconds apart, and prints the rows again.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		ChannelListActivity activity = Robolectric.buildActivity(ChannelListActivity.class).setup().get();
		ListView list = activity.findViewById(android.R.id.list);
		long deadline = System.currentTimeMillis() + 60000;
		while (System.currentTimeMillis() < deadline && !ready(activity, list)
				&& ShadowAlertDialog.getLatestDialog() == null) {
			run(200);
		}
		if (ShadowAlertDialog.getLatestDialog() != null)
			System.out.println("dialog: " + shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage());
		printRows(list);
		View screen = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		for (int tick = Integer.getInteger("ticks", 0); tick > 0; tick--) {
			run(5000);
			activity.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
			run(2000);
			printRows(list);
		}
	}

	private static void run(long millis) throws InterruptedException {
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		}
	}

	private static boolean ready(ChannelListActivity activity, ListView list) {
		if (list.getChildCount() == 0 || !activity.getFileStreamPath("epg.db").exists())
			return false;
		for (int i = 0; i < list.getChildCount(); i++) {
			if (((ImageView) list.getChildAt(i).findViewById(R.id.imageView)).getDrawable() == null)
				return false;
		}
		return true;
	}

	private static void printRows(ListView list) {
		System.out.println("channels: " + list.getCount());
		for (int i = 0; i < list.getChildCount(); i++) {
			View row = list.getChildAt(i);
			TextView now = row.findViewById(R.id.text2);
			System.out.println(((TextView) row.findViewById(R.id.text1)).getText() + " | "
					+ (now.getVisibility() == View.VISIBLE ? now.getText() : "-"));
		}
	}
}
