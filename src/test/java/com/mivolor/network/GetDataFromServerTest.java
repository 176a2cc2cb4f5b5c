/*
 * Starts a stub HTTP server over stubs/adserver and makes it the http proxy, so requests for the
 * example host reach it. Three fetches then run: a page that exists, a missing page with the
 * progress dialog on, and a port on the loopback address. Each result must arrive on the main
 * looper with its own type.
 */
package com.mivolor.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import adserver.AdServer;

@RunWith(RobolectricTestRunner.class)
public class GetDataFromServerTest {

	@Test
	public void handsTheBodyOrEmptyWithItsTypeOnTheMainThread() throws Exception {
		HttpServer server = AdServer.start(new File("stubs/adserver"));
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		List<String> results = new ArrayList<>();
		AsyncTaskCompleteListener<String> listener = (result, type) -> results.add(type + ":" + result
				+ ":" + (Looper.myLooper() == Looper.getMainLooper()));
		String api = "http://www.adserver.example/DroidAPI/";
		new GetDataFromServer(activity, 6).getJsonFromServer(listener, api + "app.html", null, false);
		new GetDataFromServer(activity, 7).getJsonFromServer(listener, api + "missing.html", null, true);
		new GetDataFromServer(activity, 8).getJsonFromServer(listener, "http://127.0.0.1:1/", null, false);
		// Idles the main looper so onPostExecute can run, and polls for up to 30 seconds until all
		// three results are in.
		long end = System.currentTimeMillis() + 30000;
		while (results.size() < 3 && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		server.stop(0);
		String body = new String(java.nio.file.Files.readAllBytes(
				new File("stubs/adserver/www.adserver.example/DroidAPI/app.html").toPath()), "UTF-8");
		assertTrue(results.contains("6:" + body + ":true"));
		// The missing page and the unreachable port both come back as "".
		assertTrue(results.contains("7::true"));
		assertTrue(results.contains("8::true"));
	}
}
