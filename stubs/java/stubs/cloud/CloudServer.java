package stubs.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the app's cloud server, which can't be had: a small HTTP server on 127.0.0.1 and a
 * free port, serving the paths the app and the toy use, from the data files in stubs/cloud.
 * Runs point the app at it through UCSApplication.CLOUD_SVR_IP ("127.0.0.1:PORT").
 */
public class CloudServer {
	private final Path data;
	private final HttpServer server;
	private final Map<String, String> userIds = new HashMap<String, String>();
	private final Map<String, List<String>> babyItems = new HashMap<String, List<String>>();

	private CloudServer(Path data) throws IOException {
		this.data = data;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/itopic/", this::handle);
	}

	/** Starts on the data files in stubs/cloud under the working directory. */
	public static CloudServer start() throws IOException {
		return start(Paths.get("stubs", "cloud"));
	}

	/** Starts on the data files in the given folder (musics.json, version.json, thumbimg/). */
	public static CloudServer start(Path data) throws IOException {
		CloudServer cloud = new CloudServer(data);
		cloud.server.start();
		return cloud;
	}

	/** The address the app's CLOUD_SVR_IP setting takes. */
	public String address() {
		return "127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> q = query(ex.getRequestURI().getRawQuery());
		try {
			if (path.equals("/itopic/api/music/getlist")) {
				int max = Integer.parseInt(q.getOrDefault("max", "0"));
				String items = Files.readString(data.resolve("musics.json")).trim();
				if (max > 0) {
					items = "[" + String.join(",", topItems(items, max)) + "]";
				}
				send(ex, 200, "{\"data\":{\"items\":" + items + "}}");
			} else if (path.equals("/itopic/api/user/regist")) {
				String mobile = q.get("mobile");
				if (mobile == null || mobile.isEmpty()) {
					send(ex, 400, "{}");
					return;
				}
				String id;
				synchronized (userIds) {
					id = userIds.computeIfAbsent(mobile, m -> String.valueOf(10001 + userIds.size()));
				}
				send(ex, 200, "{\"data\":{\"userid\":\"" + id + "\"}}");
			} else if (path.equals("/itopic/api/baby/upload") && "POST".equals(ex.getRequestMethod())) {
				String item = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8).trim();
				synchronized (babyItems) {
					babyItems.computeIfAbsent(q.getOrDefault("mobile", ""), m -> new ArrayList<String>()).add(item);
				}
				send(ex, 200, "{}");
			} else if (path.equals("/itopic/api/baby/refresh")) {
				List<String> items;
				synchronized (babyItems) {
					items = new ArrayList<String>(babyItems.getOrDefault(q.getOrDefault("mobile", ""), new ArrayList<String>()));
				}
				send(ex, 200, "{\"data\":{\"items\":[" + String.join(",", items) + "]}}");
			} else if (path.equals("/itopic/api/version/latest")) {
				send(ex, 200, "{\"data\":" + Files.readString(data.resolve("version.json")).trim().replace("{cloud}", address()) + "}");
			} else if (path.startsWith("/itopic/media/music/thumbimg/")) {
				Path img = data.resolve("thumbimg").resolve(Paths.get(path).getFileName().toString());
				if (Files.isRegularFile(img)) {
					sendBytes(ex, 200, Files.readAllBytes(img));
				} else {
					send(ex, 404, "");
				}
			} else {
				send(ex, 404, "");
			}
		} catch (RuntimeException e) {
			send(ex, 400, "");
		}
	}

	/** The first max objects of a JSON array of flat objects. */
	private static List<String> topItems(String array, int max) {
		List<String> items = new ArrayList<String>();
		int depth = 0, start = -1;
		for (int i = 0; i < array.length() && items.size() < max; i++) {
			char c = array.charAt(i);
			if (c == '{' && depth++ == 0) {
				start = i;
			} else if (c == '}' && --depth == 0) {
				items.add(array.substring(start, i + 1));
			}
		}
		return items;
	}

	private static Map<String, String> query(String raw) {
		Map<String, String> q = new LinkedHashMap<String, String>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return q;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toByteArray();
	}

	private static void send(HttpExchange ex, int code, String body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		sendBytes(ex, code, body.getBytes(StandardCharsets.UTF_8));
	}

	private static void sendBytes(HttpExchange ex, int code, byte[] body) throws IOException {
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
