/*
 * Stand-in for the position-sync server that app_service_domain (localhost:8080) names; not the
 * real server. It prints each position it receives with its user id and answers
 * {"time":"<interval>"}, the next sync interval in seconds.
 * Run with no build: java stubs/SyncServer.java <port> <interval>
 */
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class SyncServer {
	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		String interval = args[1];
		HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/api/cars/data/", exchange -> {
			Map<String, String> query = new LinkedHashMap<>();
			String raw = exchange.getRequestURI().getRawQuery();
			for (String pair : raw == null ? new String[0] : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
			System.out.println("user " + query.get("cx_cookie_id") + ": lat=" + query.get("lat") + " lon=" + query.get("lon")
					+ " float=" + query.get("float") + " speed=" + query.get("speed") + " heading=" + query.get("heading"));
			byte[] body = ("{\"time\":\"" + interval + "\"}").getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		System.out.println("SyncServer listening on port " + port + ", answering time " + interval);
	}
}
