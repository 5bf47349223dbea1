/*
 * STAND-IN for the lyrics archive server http://www.lyrics-archive.example/KaraokeSingMe/ (not
 * reachable from this machine): an HTTP server on 127.0.0.1 over a folder of .lrc files. A POST of
 * searchLrc.php (form fields title and artist) is answered in the app's line protocol from the
 * files' [ti:] and [ar:] tags ([al:] and [la:] give album and language); a GET of a path below
 * /KaraokeSingMe/ serves that file of the folder. The app keeps its URL: the host points the JVM's
 * HTTP proxy (http.proxyHost/http.proxyPort) at this server.
 */
package com.evlavik.karaoke_free.karaoke_web_getter;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class LyricsArchiveServer {

	private static final String BASE = "/KaraokeSingMe/";
	private static HttpServer server;
	private static volatile File folder;

	/** Serves the given folder from now on, starting the server on first use; returns its port. */
	public static synchronized int serve(File lrcFolder) throws IOException {
		folder = lrcFolder;
		if (server == null) {
			server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			server.createContext("/", LyricsArchiveServer::handle);
			server.start();
		}
		return server.getAddress().getPort();
	}

	private static void handle(HttpExchange ex) throws IOException {
		// Through a proxy the request line holds the absolute URL; its path is what counts.
		String path = ex.getRequestURI().getPath();
		byte[] body = null;
		if (path.equals(BASE + "searchLrc.php") && ex.getRequestMethod().equals("POST")) {
			body = search(form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)))
					.getBytes(StandardCharsets.UTF_8);
		} else if (path.startsWith(BASE) && ex.getRequestMethod().equals("GET")) {
			Path root = folder.toPath().toAbsolutePath().normalize();
			Path file = root.resolve(path.substring(BASE.length())).normalize();
			if (file.startsWith(root) && Files.isRegularFile(file)) body = Files.readAllBytes(file);
		}
		int status = body == null ? 404 : 200;
		if (body == null) body = "Not found\n".getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private static Map<String, String> form(String body) throws IOException {
		Map<String, String> fields = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return fields;
	}

	/** The answer to a search: an entry for each file whose tags match, NOT FOUND, or ERROR. */
	static String search(Map<String, String> query) {
		String title = query.getOrDefault("title", "").trim().toLowerCase();
		String artist = query.getOrDefault("artist", "").trim().toLowerCase();
		StringBuilder answer = new StringBuilder();
		Path root = folder.toPath();
		if (Files.isDirectory(root)) {
			List<Path> files;
			try (Stream<Path> all = Files.walk(root)) {
				files = all.filter(p -> p.getFileName().toString().toLowerCase().endsWith(".lrc")).sorted().collect(Collectors.toList());
			} catch (IOException e) {
				return "ERROR\nThe lyrics archive cannot be read: " + e.getMessage() + "\n";
			}
			for (Path p : files) {
				Map<String, String> tags;
				try {
					tags = tags(p);
				} catch (IOException e) {
					return "ERROR\nThe lyrics archive cannot read " + root.relativize(p) + "\n";
				}
				if (!matches(title, tags.get("ti")) || !matches(artist, tags.get("ar"))) continue;
				answer.append("OK\nURL\n").append(url(root.relativize(p))).append('\n');
				String[][] fields = { { "TITLE", "ti" }, { "ARTIST", "ar" }, { "ALBUM", "al" }, { "LANGUAGE", "la" } };
				for (String[] f : fields)
					if (tags.containsKey(f[1])) answer.append(f[0]).append('\n').append(tags.get(f[1])).append('\n');
				answer.append("NEXT\n");
			}
		}
		return answer.length() == 0 ? "NOT FOUND\n" : answer.toString();
	}

	/**
	 * An empty query field matches anything. Otherwise, as a lenient search, either text holds the
	 * other, ignoring case: "Song" finds "Song" and a file-name guess such as "Song.mp3".
	 */
	private static boolean matches(String query, String tag) {
		if (query.isEmpty()) return true;
		if (tag == null || tag.isEmpty()) return false;
		tag = tag.toLowerCase();
		return tag.contains(query) || query.contains(tag);
	}

	/** The [key:value] tags of an LRC file, keys in lower case. */
	private static Map<String, String> tags(Path lrc) throws IOException {
		Map<String, String> tags = new HashMap<String, String>();
		for (String line : Files.readAllLines(lrc, StandardCharsets.UTF_8)) {
			line = line.trim();
			int colon = line.indexOf(':');
			if (line.startsWith("[") && line.endsWith("]") && colon > 1 && !Character.isDigit(line.charAt(1)))
				tags.put(line.substring(1, colon).trim().toLowerCase(), line.substring(colon + 1, line.length() - 1).trim());
		}
		return tags;
	}

	/** A path relative to /KaraokeSingMe/, with '/' between folders and unsafe characters escaped. */
	private static String url(Path relative) {
		List<String> parts = new ArrayList<String>();
		for (Path part : relative) parts.add(part.toString());
		try {
			return new URI(null, null, String.join("/", parts), null).getRawPath();
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}
}
