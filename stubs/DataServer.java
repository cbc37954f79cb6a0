/*
 * Stand-in, for tests and local runs: the data server behind MenuActivity's BASE_URL, the schedule
 * API behind its API_URL and the image URLs that the data names, none of which can be reached
 * here. It serves the files of a folder by URL path, whatever the host, and ignores the query
 * string: a present file comes back with 200 and its bytes, a missing one gets 404. It names no
 * charset, as the app's servers did. The app's plain http URLs reach it through the JVM's proxy
 * settings, which it points at itself on 127.0.0.1 while it runs.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public class DataServer {

	private final Path folder;
	private final HttpServer server;
	private final String previousProxyPort;

	/**
	 * Starts serving the folder and sends the JVM's http requests to it.
	 */
	public DataServer(Path folder) throws IOException {
		this.folder = folder;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::serve);
		server.start();
		previousProxyPort = System.getProperty("http.proxyPort");
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	public void stop() {
		server.stop(0);
		if (previousProxyPort == null) {
			System.clearProperty("http.proxyPort");
		} else {
			System.setProperty("http.proxyPort", previousProxyPort);
		}
	}

	private void serve(HttpExchange exchange) throws IOException {
		Path file = folder.resolve(exchange.getRequestURI().getPath().substring(1));
		if (Files.isRegularFile(file)) {
			byte[] body = Files.readAllBytes(file);
			exchange.sendResponseHeaders(200, body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		} else {
			exchange.sendResponseHeaders(404, -1);
		}
		exchange.close();
	}
}
