/*
 * Runs a GET on an AsyncTask. onPreExecute may show a progress dialog on the main thread and
 * doInBackground calls fetch. onPostExecute then dismisses the dialog and, on the main thread,
 * gives the listener the body and the type from the constructor. Any IOException from fetch, a
 * non-200 status included, becomes "" instead of reaching the listener.
 */
package com.mivolor.network;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.app.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Fetches a url off the main thread and hands the body, or "" when the fetch fails, to the
 * listener on the main thread together with the type given here.
 */
public class GetDataFromServer {
	/**
	 * Applies to connecting and to reading separately, 15 seconds each.
	 */
	private static final int TIMEOUT_MS = 15000;

	private final Activity activity;
	private final int type;

	public GetDataFromServer(Activity activity, int type) {
		this.activity = activity;
		this.type = type;
	}

	/**
	 * The url is fetched with GET; MainActivity passes no params.
	 */
	public void getJsonFromServer(final AsyncTaskCompleteListener<String> listener,
			final String url, final Map<String, String> params, final boolean isProgress) {
		new AsyncTask<Void, Void, String>() {
			ProgressDialog progressDialog;

			@Override
			protected void onPreExecute() {
				if (isProgress) {
					progressDialog = ProgressDialog.show(activity, "", "Loading...");
				}
			}

			@Override
			protected String doInBackground(Void... voids) {
				try {
					return fetch(url);
				} catch (IOException e) {
					Logger.logger("Fetch failed: " + url + ": " + e);
					return "";
				}
			}

			@Override
			protected void onPostExecute(String result) {
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
				listener.onTaskComplete(result, type);
			}
		}.execute();
	}

	private static String fetch(String url) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			// A 404, say, is thrown here, so the catch in doInBackground hands the listener "".
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode());
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			for (int n; (n = in.read(buffer)) != -1;) {
				body.write(buffer, 0, n);
			}
			in.close();
			// Decoded as UTF-8 whatever the response headers say.
			return body.toString("UTF-8");
		} finally {
			// Runs on success and on failure, so the connection is released either way.
			connection.disconnect();
		}
	}
}
