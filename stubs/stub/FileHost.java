/*
 * Stand-in (not the real file, update and game servers): the file/update host serves the files of
 * one folder, root(), by their path under /client/ and /pack/ (http and https), honours
 * "Range: bytes=from-[to]" with 206, and answers 404 for a file it does not hold. The game's JSON
 * endpoint, /game/, keeps each JSON body posted to a path and answers, on one line, the JSON array
 * of all the bodies posted to that path so far.
 */
package stub;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;

public class FileHost {
	private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");
	private static final Map<String, List<String>> posted = new HashMap<String, List<String>>();
	private static File root;

	/** The folder served: a file at root()/client/a.txt is http(s)://<host>/client/a.txt. */
	public static synchronized File root() {
		if (root == null) {
			try {
				root = Files.createTempDirectory("stub-files").toFile();
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
		return root;
	}

	static void register() {
		StubServer.handle("/client/", FileHost::serveFile);
		StubServer.handle("/pack/", FileHost::serveFile);
		StubServer.handle("/game/", FileHost::postJson);
	}

	private static void serveFile(StubServer.Recorded r, HttpExchange ex) throws IOException {
		File f = new File(root(), r.path);
		if (r.path.contains("..") || !f.isFile()) {
			StubServer.respond(ex, 404, "text/plain", ("not found: " + r.path).getBytes(StandardCharsets.UTF_8));
			return;
		}
		byte[] data = Files.readAllBytes(f.toPath());
		String type = r.path.endsWith(".json") ? "application/json" : "application/octet-stream";
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		String range = ex.getRequestHeaders().getFirst("Range");
		Matcher m = range == null ? null : RANGE.matcher(range.trim());
		if (m == null || !m.matches()) {
			StubServer.respond(ex, 200, type, data);
			return;
		}
		long from = Long.parseLong(m.group(1));
		long to = m.group(2).isEmpty() ? data.length - 1 : Math.min(Long.parseLong(m.group(2)), data.length - 1);
		if (from > to) {
			ex.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
			StubServer.respond(ex, 416, "text/plain", new byte[0]);
			return;
		}
		ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
		StubServer.respond(ex, 206, type, Arrays.copyOfRange(data, (int) from, (int) to + 1));
	}

	private static void postJson(StubServer.Recorded r, HttpExchange ex) throws IOException {
		String body = r.bodyText().replaceAll("[\\r\\n]+", " ").trim();
		if (!"POST".equals(r.method) || body.isEmpty()) {
			StubServer.respond(ex, 400, "text/plain", "POST a JSON body".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String answer;
		synchronized (posted) {
			List<String> bodies = posted.get(r.path);
			if (bodies == null) {
				bodies = new ArrayList<String>();
				posted.put(r.path, bodies);
			}
			bodies.add(body);
			answer = "[" + String.join(",", bodies) + "]";
		}
		StubServer.respondJson(ex, 200, answer + "\n");
	}
}
