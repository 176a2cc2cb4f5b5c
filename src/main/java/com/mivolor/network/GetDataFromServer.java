package com.mivolor.network;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.app.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Fetches a url off the main thread and hands the body, or "" when the fetch fails, to the
 * listener on the main thread together with the type given here.
 */
public class GetDataFromServer {
	private static final int TIMEOUT_MS = 15000;

	private final Activity activity;
	private final int type;

	public GetDataFromServer(Activity activity, int type) {
		this.activity = activity;
		this.type = type;
	}

	/**
	 * params, when given, are sent as a form POST; without them the url is fetched with GET.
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
					return fetch(url, params);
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

	private static String fetch(String url, Map<String, String> params) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			if (params != null) {
				StringBuilder form = new StringBuilder();
				for (Map.Entry<String, String> param : params.entrySet()) {
					if (form.length() > 0) {
						form.append('&');
					}
					form.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
							.append(URLEncoder.encode(param.getValue(), "UTF-8"));
				}
				connection.setDoOutput(true);
				OutputStream out = connection.getOutputStream();
				out.write(form.toString().getBytes("UTF-8"));
				out.close();
			}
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
			return body.toString("UTF-8");
		} finally {
			connection.disconnect();
		}
	}
}
