/*
 * Downloads the availability text from a fixed address on a background thread and hands it to the
 * Callbacks receiver on the UI thread. doInBackground reads the whole response and returns it, or
 * null after any failure; onPostExecute then passes that value to the receiver unchanged.
 */
package com.calnetra.mytv2;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

/**
 * Used to get channel availability
 */
public class AvailabilityLoader extends AsyncTask<Void, Void, String> {
	private static final String TAG = "AvailabilityLoader";
	private static final String URL = "http://203.0.113.10/freetv/available/";
	private Callbacks mReceiver;

	public AvailabilityLoader(Callbacks receiver) {
		mReceiver = receiver;
	}

	@Override
	protected String doInBackground(Void... params) {
		String answer = null;
		InputStream in = null;
		try {
			URL url = new URL(URL);
			URLConnection urlConnection = url.openConnection();
			Log.d(TAG, "urlConnection: " + urlConnection);
			in = new BufferedInputStream(urlConnection.getInputStream());

			BufferedReader streamReader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
			StringBuilder builder = new StringBuilder();
			String inputStr;
			// Lines are appended without separators, so the returned text loses its line breaks;
			// for example "a\nb" becomes "ab".
			while ((inputStr = streamReader.readLine()) != null)
				builder.append(inputStr);

			answer = builder.toString();
		} catch (Exception e) {
			Log.d(TAG, "Failed to download Availability", e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					Log.d(TAG, "Can't close input stream", e);
				}
			}
		}

		return answer;
	}

	@Override
	protected void onPostExecute(String availability) {
		super.onPostExecute(availability);

		// The receiver gets null when the download failed, so implementations must handle it.
		mReceiver.availabilityReceived(availability);
	}

	public interface Callbacks {
		public void availabilityReceived(String availability);
	}
}
