/*
 * Stand-in for the house-ad server (www.adserver.example) and the app catalogue that serves the
 * icons (www.app-catalog.example), which can't be had: a small HTTP server on 127.0.0.1 that
 * serves the files of this folder by host and path, so www.adserver.example/DroidAPI/app.html is
 * the file www.adserver.example/DroidAPI/app.html here. A JVM reaches it through Java's standard
 * proxy settings, http.proxyHost=127.0.0.1 and http.proxyPort=its port, so the addresses in the
 * app stay as they are.
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;

public class AdServer {

	/**
	 * Starts serving root on a free port of 127.0.0.1; the port is in getAddress().
	 */
	public static HttpServer start(final File root) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				// A proxy request names the host in its URI, a direct one in its Host header.
				URI uri = exchange.getRequestURI();
				String host = uri.getHost() != null ? uri.getHost()
						: exchange.getRequestHeaders().getFirst("Host").split(":")[0];
				File file = new File(new File(root, host), uri.getPath());
				byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : null;
				exchange.sendResponseHeaders(body != null ? 200 : 404, body != null ? body.length : -1);
				if (body != null) {
					OutputStream out = exchange.getResponseBody();
					out.write(body);
					out.close();
				}
				exchange.close();
			}
		});
		server.start();
		return server;
	}
}
