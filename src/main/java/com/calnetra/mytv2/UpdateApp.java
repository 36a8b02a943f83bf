package com.calnetra.mytv2;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;

/**
 * Asks the update service for the newest version: its versionCode on the first line, the APK's
 * address on the second. When that version is newer than the installed one, the APK is saved to
 * the app's external files folder and UPDATE_AVAILABLE is broadcast with its path. Any failure,
 * or no newer version, ends quietly with no broadcast.
 */
public class UpdateApp extends AsyncTask<Void, Void, String> {

	private static final String TAG = "UpdateApp";
	private static final String UPDATE_INFO_URL = "http://inextapi.com/web/1/update/version.txt";
	public static final String UPDATE_AVAILABLE = "com.calnetra.mytv2.UPDATE_AVAILABLE";
	public static final String EXTRA_UPDATE_LOCATION = "update_location";
	private Context mContext;

	public void setContext(Context context) {
		mContext = context;
	}

	@Override
	protected String doInBackground(Void... params) {
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					new URL(UPDATE_INFO_URL).openConnection().getInputStream()));
			int newestVersion = Integer.parseInt(reader.readLine().trim());
			String apkUrl = reader.readLine();
			reader.close();

			int installedVersion = mContext.getPackageManager()
					.getPackageInfo(mContext.getPackageName(), 0).versionCode;
			Log.d(TAG, "Newest version: " + newestVersion + ", installed: " + installedVersion);
			if (newestVersion <= installedVersion)
				return null;

			File apk = new File(mContext.getExternalFilesDir(null), "update.apk");
			InputStream in = new URL(apkUrl.trim()).openConnection().getInputStream();
			OutputStream out = new FileOutputStream(apk);
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
			}
			out.close();
			in.close();
			return apk.getPath();
		} catch (Exception e) {
			Log.d(TAG, "Failed to check for an update", e);
			return null;
		}
	}

	@Override
	protected void onPostExecute(String path) {
		super.onPostExecute(path);
		if (path != null) {
			mContext.sendBroadcast(new Intent(UPDATE_AVAILABLE).putExtra(EXTRA_UPDATE_LOCATION, path));
		}
	}
}
