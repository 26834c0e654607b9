// Stand-in for the town's feed server and the app server (push registration), run in-process on
// this machine by the start and the tests. It answers from the files of its data folder:
//   GET  /feeds/<name>?offset=O&limit=L[&searchTerm=W]  the items O..O+L of feeds/<name>.json
//        (only those whose title or summary contains W), with totalItems counting them
//   GET  <dir>/suche/<word>/   the directory cells below <dir> whose text contains the word
//   GET  <dir>/                <dir>/sitemap.json, else <dir>/index.html
//   GET or HEAD <path>         the file; <path>.redirect (without a trailing '/') holds a redirect
//        target; anything else answers 404
//   POST /register/<regId>     records the id and its prefixCode[] form values, answers 200
package de.sytatro.kommuneapp.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TownServer implements HttpHandler {
	/** The port that assets/config.properties and R.string.register_url name. */
	public static final int PORT = 8765;

	/** One entry a registration: the id, then each prefixCode[] value, space separated. */
	public final List<String> registrations = Collections.synchronizedList(new ArrayList<String>());
	/** Each request's method, path and query, in order. */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	private final File data;
	private final HttpServer server;

	public TownServer(File data, int port) throws IOException {
		this.data = data;
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", this);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		new TownServer(new File(args.length > 0 ? args[0] : "stubs/data"),
				args.length > 1 ? Integer.parseInt(args[1]) : PORT);
		System.out.println("Town server on port " + (args.length > 1 ? args[1] : PORT));
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getRawQuery();
		requests.add(exchange.getRequestMethod() + " " + path + (query != null ? "?" + query : ""));
		try {
			if ("POST".equals(exchange.getRequestMethod()) && path.startsWith("/register/")) {
				register(exchange, path.substring("/register/".length()));
			} else if (path.startsWith("/feeds/")) {
				File feed = new File(data, path + ".json");
				if (feed.isFile()) {
					send(exchange, 200, "application/json", page(feed, query));
				} else {
					send(exchange, 404, "text/plain", "No feed: " + path);
				}
			} else if (path.matches(".*/suche/[^/]+/")) {
				int at = path.lastIndexOf("/suche/");
				String word = URLDecoder.decode(path.substring(at + 7, path.length() - 1), "UTF-8");
				send(exchange, 200, "application/json", search(new File(data, path.substring(0, at)), word));
			} else {
				serveFile(exchange, path);
			}
		} catch (JSONException e) {
			send(exchange, 500, "text/plain", e.toString());
		}
	}

	private void register(HttpExchange exchange, String regId) throws IOException {
		StringBuilder entry = new StringBuilder(URLDecoder.decode(regId, "UTF-8"));
		String body = IOUtils.toString(exchange.getRequestBody(), "UTF-8");
		for (String pair : body.split("&")) {
			String[] keyValue = pair.split("=", 2);
			if (keyValue.length == 2 && URLDecoder.decode(keyValue[0], "UTF-8").equals("prefixCode[]")) {
				entry.append(' ').append(URLDecoder.decode(keyValue[1], "UTF-8"));
			}
		}
		registrations.add(entry.toString());
		System.out.println("Registered: " + entry);
		send(exchange, 200, "text/plain", "OK");
	}

	private String page(File feed, String query) throws IOException, JSONException {
		int offset = 0;
		int limit = Integer.MAX_VALUE;
		String term = null;
		for (String pair : query != null ? query.split("&") : new String[0]) {
			String[] keyValue = pair.split("=", 2);
			String value = keyValue.length == 2 ? URLDecoder.decode(keyValue[1], "UTF-8") : "";
			if (keyValue[0].equals("offset")) offset = Integer.parseInt(value);
			if (keyValue[0].equals("limit")) limit = Integer.parseInt(value);
			if (keyValue[0].equals("searchTerm")) term = value.toLowerCase(Locale.GERMAN);
		}
		JSONObject json = new JSONObject(read(feed));
		JSONArray all = json.getJSONArray("items");
		JSONArray found = new JSONArray();
		for (int i = 0; i < all.length(); i++) {
			JSONObject item = all.getJSONObject(i);
			String text = (item.optString("title") + " " + item.optString("summary")).toLowerCase(Locale.GERMAN);
			if (term == null || text.contains(term)) {
				found.put(item);
			}
		}
		JSONArray items = new JSONArray();
		for (int i = offset; i < found.length() && i - offset < limit; i++) {
			items.put(found.get(i));
		}
		json.put("totalItems", found.length());
		json.put("items", items);
		return json.toString();
	}

	private String search(File directory, String word) throws IOException, JSONException {
		JSONArray cells = new JSONArray();
		collectCells(directory, word.toLowerCase(Locale.GERMAN), cells);
		JSONObject group = new JSONObject().put("header", "Suchergebnisse: " + word).put("cells", cells);
		return new JSONObject().put("title", word).put("groups", new JSONArray().put(group)).toString();
	}

	private void collectCells(File directory, String word, JSONArray cells) throws IOException, JSONException {
		File[] files = directory.listFiles();
		if (files == null) return;
		java.util.Arrays.sort(files);
		for (File file : files) {
			if (file.isDirectory()) {
				collectCells(file, word, cells);
			} else if (file.getName().equals("sitemap.json")) {
				JSONArray groups = new JSONObject(read(file)).getJSONArray("groups");
				for (int g = 0; g < groups.length(); g++) {
					JSONArray groupCells = groups.getJSONObject(g).getJSONArray("cells");
					for (int c = 0; c < groupCells.length(); c++) {
						JSONObject cell = groupCells.getJSONObject(c);
						if (cell.optString("text").toLowerCase(Locale.GERMAN).contains(word)) {
							cells.put(cell);
						}
					}
				}
			}
		}
	}

	private void serveFile(HttpExchange exchange, String path) throws IOException {
		File redirect = new File(data, path.replaceAll("/$", "") + ".redirect");
		if (redirect.isFile()) {
			exchange.getResponseHeaders().set("Location", read(redirect).trim());
			send(exchange, 302, "text/plain", null);
			return;
		}
		File file = new File(data, path);
		if (file.isDirectory()) {
			File sitemap = new File(file, "sitemap.json");
			file = sitemap.isFile() ? sitemap : new File(file, "index.html");
		}
		if (!file.isFile() || path.contains("..")) {
			send(exchange, 404, "text/plain", "Not found: " + path);
			return;
		}
		String name = file.getName();
		String type = name.endsWith(".json") ? "application/json" : name.endsWith(".png") ? "image/png"
				: name.endsWith(".pdf") ? "application/pdf" : "text/html; charset=utf-8";
		File typeFile = new File(file.getPath() + ".type");
		if (typeFile.isFile()) {
			type = read(typeFile).trim();
		}
		send(exchange, 200, type, Files.readAllBytes(file.toPath()));
	}

	private static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}

	private static void send(HttpExchange exchange, int status, String type, Object body) throws IOException {
		byte[] bytes = body == null ? new byte[0]
				: body instanceof byte[] ? (byte[]) body : body.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		boolean head = "HEAD".equals(exchange.getRequestMethod());
		exchange.sendResponseHeaders(status, head || bytes.length == 0 ? -1 : bytes.length);
		if (!head && bytes.length > 0) {
			OutputStream out = exchange.getResponseBody();
			out.write(bytes);
		}
		exchange.close();
	}
}
