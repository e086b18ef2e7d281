// Stand-in for the game's server, on 127.0.0.1 only: answers the login check
// (<Client_Url>/check_uid?uid=&session=) and <Client_Url>?operation=CHECK_UID|MACHINE_CODE with
// {"status":1} when what it checks is non-empty, else {"status":0}. Keeps each request it got.
package com.zenvenor.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class GameServer {
	public final List<Map<String, String>> requests = new CopyOnWriteArrayList<>();
	private final HttpServer server;

	public GameServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::answer);
		server.start();
	}

	/** What Client_Url is set to. */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void answer(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<>();
		query.put("path", exchange.getRequestURI().getPath());
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			String[] kv = pair.split("=", 2);
			query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
					kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
		requests.add(query);
		boolean ok;
		if (query.get("path").endsWith("/check_uid") || "CHECK_UID".equals(query.get("operation"))) {
			ok = filled(query.get("uid")) && filled(query.get("session"));
		} else {
			ok = "MACHINE_CODE".equals(query.get("operation")) && filled(query.get("machine_code"));
		}
		byte[] body = ("{\"status\":" + (ok ? 1 : 0) + "}").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static boolean filled(String value) {
		return value != null && !value.isEmpty();
	}
}
