package maniam;

import com.sky.and.data.SkyDataList;
import com.sky.and.data.SkyDataMap;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * Replacement of the app's web server (module maniam) and push daemon, for running and testing
 * the app on this machine. POST /maniam/&lt;id&gt;.sky takes the form or multipart field
 * SKY_WEB_CALL_PARAMETER (and the part "file"), runs the calls registered for &lt;id&gt; on the
 * in-memory Store and answers the trans string of their map. It also serves the images the Store
 * holds and the pages the app shows in a WebView. Push frames go out through PushDaemon.
 */
public class ManiaServer {
	public static final int HTTP_PORT = 18080;
	public static final int PUSH_PORT = 18081;
	/** Rows of one list page. */
	static final int ROW_NUM = 20;

	/** One call handler; null means "not mine", so the next handler for the id is tried. */
	public interface Call {
		SkyDataMap run(Req r) throws Exception;
	}

	/** One request: the sent map, the uploaded file (or null) and answer helpers. */
	public static class Req {
		public final SkyDataMap p;
		public final byte[] file;
		public final Store store;
		public final ManiaServer server;

		Req(SkyDataMap p, byte[] file, ManiaServer server) {
			this.p = p;
			this.file = file;
			this.store = server.store;
			this.server = server;
		}

		/** The sender, found by USR_SEQ, or null. */
		public SkyDataMap me() {
			return store.user(p.getAsString("USR_SEQ"));
		}

		public SkyDataMap res(int code) {
			SkyDataMap m = new SkyDataMap();
			m.put("ResultCode", String.valueOf(code));
			return m;
		}

		public SkyDataMap ok() {
			return res(1);
		}

		/** Success carrying one value. */
		public SkyDataMap ok(String key, Object value) {
			SkyDataMap m = ok();
			m.put(key, value);
			return m;
		}

		/** Success with one page of rows and ROW_NUM. */
		public SkyDataMap page(SkyDataList list) {
			SkyDataMap m = ok("list", list);
			m.put("ROW_NUM", String.valueOf(ROW_NUM));
			return m;
		}

		public SkyDataMap err(int code, String errSt) {
			SkyDataMap m = res(code);
			if (errSt != null) m.put("ErrSt", errSt);
			return m;
		}
	}

	private static ManiaServer running = null;

	public final Store store = new Store();
	public final PushDaemon daemon;
	private final Map<String, List<Call>> calls = new HashMap<>();
	private final Map<String, Function<Map<String, String>, String>> pages = new HashMap<>();
	private HttpServer http;

	private ManiaServer() throws IOException {
		StartCalls.register(this);
		JoinCalls.register(this);
		MemberCalls.register(this);
		TalkCalls.register(this);
		ChatCalls.register(this);
		BoardCalls.register(this);
		BoardFormCalls.register(this);
		EtcCalls.register(this);
		SettingCalls.register(this);
		setOnline(true);
		daemon = new PushDaemon(PUSH_PORT);
	}

	/** Opens or closes the HTTP port; while closed, calls fail as on a dead network. */
	public synchronized void setOnline(boolean on) throws IOException {
		if (!on && http != null) http.stop(0);
		if (on && http == null) {
			http = HttpServer.create(new InetSocketAddress("localhost", HTTP_PORT), 0);
			http.createContext("/", this::handle);
			http.start();
		}
		if (!on) http = null;
	}

	/**
	 * Starts the server once per JVM; later calls return the running one. In a JVM where another
	 * class loader already started it, this returns null and the running one keeps serving.
	 */
	public static synchronized ManiaServer start() {
		if (running != null) return running;
		synchronized (System.class) {
			if (System.getProperty("maniam.started") != null) return null;
			try {
				running = new ManiaServer();
			} catch (IOException e) {
				throw new IllegalStateException("can't start the server", e);
			}
			System.setProperty("maniam.started", "Y");
		}
		return running;
	}

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("maniam server on http://localhost:" + HTTP_PORT + ", push on " + PUSH_PORT);
		Thread.currentThread().join();
	}

	/** Adds a handler for maniam/&lt;id&gt;.sky; handlers of one id are tried in the order added. */
	public void on(String id, Call call) {
		calls.computeIfAbsent(id, k -> new ArrayList<>()).add(call);
	}

	/** Adds a page served at /etcs/&lt;name&gt;.sky, built from the query parameters. */
	public void page(String name, Function<Map<String, String>, String> html) {
		pages.put(name, html);
	}

	/** Sends the push map to the user, when that user is connected. */
	public void push(String usrSeq, SkyDataMap rmk) {
		daemon.send(usrSeq, rmk);
	}

	/** Sends the push to each of the users whose alarm switch alm (ALM_SAT, ALM_NOT, ...) is Y. */
	public void push(Iterable<SkyDataMap> users, String alm, SkyDataMap rmk) {
		for (SkyDataMap u : users) if (u != null && u.isEqual(alm, "Y")) push(u.getAsString("USR_SEQ"), rmk);
	}

	/** Runs one call as the app would send it; used by the HTTP handler. */
	public SkyDataMap call(String id, SkyDataMap p, byte[] file) {
		List<Call> list = calls.get(id);
		synchronized (store) {
			try {
				if (list != null) {
					Req r = new Req(p, file, this);
					for (Call c : list) {
						SkyDataMap m = c.run(r);
						if (m != null) return m;
					}
				}
				return Store.map("ResultCode", "-1", "ErrSt", "unknown call " + id);
			} catch (Exception e) {
				e.printStackTrace();
				return Store.map("ResultCode", "-99", "ErrSt", String.valueOf(e));
			}
		}
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> q = query(ex.getRequestURI().getRawQuery());
			if (path.startsWith("/maniam/img/")) {
				String kind = path.substring("/maniam/img/".length()).replace(".sky", "");
				file(ex, store.file(kind, q.get("KEY")));
			} else if (path.startsWith("/youtube/vi/")) {
				file(ex, store.file("yt", path.split("/")[3]));
			} else if (path.startsWith("/etcs/") && pages.containsKey(path.substring(6).replace(".sky", ""))) {
				String html = pages.get(path.substring(6).replace(".sky", "")).apply(q);
				ex.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
				send(ex, 200, html.getBytes(StandardCharsets.UTF_8));
			} else if (path.startsWith("/maniam/") && path.endsWith(".sky")) {
				String id = path.substring("/maniam/".length(), path.length() - 4);
				byte[] body = ex.getRequestBody().readAllBytes();
				String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
				SkyDataMap p = new SkyDataMap();
				byte[] file = null;
				if (type.startsWith("multipart/")) {
					Map<String, byte[]> parts = multipart(body, type.substring(type.indexOf("boundary=") + 9).split(";")[0].replace("\"", ""));
					if (parts.containsKey("SKY_WEB_CALL_PARAMETER"))
						p.parseFromTransSt(new String(parts.get("SKY_WEB_CALL_PARAMETER"), StandardCharsets.UTF_8));
					file = parts.get("file");
				} else {
					p.parseFromTransSt(query(new String(body, StandardCharsets.UTF_8)).get("SKY_WEB_CALL_PARAMETER"));
				}
				ex.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
				send(ex, 200, call(id, p, file).toTransString().getBytes(StandardCharsets.UTF_8));
			} else {
				send(ex, 404, new byte[0]);
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(ex, 500, new byte[0]);
		}
	}

	/** An absent image answers with a DEFAULT disposition, which the app reads as "no image". */
	private void file(HttpExchange ex, byte[] data) throws IOException {
		if (data == null) {
			ex.getResponseHeaders().set("Content-Disposition", "inline; filename=DEFAULT");
			send(ex, 200, new byte[0]);
		} else {
			ex.getResponseHeaders().set("Content-Type", "image/png");
			send(ex, 200, data);
		}
	}

	private static void send(HttpExchange ex, int code, byte[] data) throws IOException {
		ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(data);
		}
	}

	static Map<String, String> query(String raw) {
		Map<String, String> m = new HashMap<>();
		if (raw == null) return m;
		for (String kv : raw.split("&")) {
			int i = kv.indexOf('=');
			if (i > 0) m.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
		}
		return m;
	}

	/** Parts of a multipart/form-data body by field name. */
	static Map<String, byte[]> multipart(byte[] body, String boundary) throws IOException {
		Map<String, byte[]> parts = new HashMap<>();
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		List<Integer> at = new ArrayList<>();
		for (int i = 0; i <= body.length - delim.length; i++) {
			int j = 0;
			while (j < delim.length && body[i + j] == delim[j]) j++;
			if (j == delim.length) at.add(i);
		}
		for (int k = 0; k + 1 < at.size(); k++) {
			int start = at.get(k) + delim.length + 2, end = at.get(k + 1) - 2;
			String head = null;
			for (int i = start; i + 3 < end; i++) {
				if (body[i] == '\r' && body[i + 1] == '\n' && body[i + 2] == '\r' && body[i + 3] == '\n') {
					head = new String(body, start, i - start, StandardCharsets.UTF_8);
					start = i + 4;
					break;
				}
			}
			if (head == null) continue;
			int n = head.indexOf("name=\"");
			if (n < 0) continue;
			String name = head.substring(n + 6, head.indexOf('"', n + 6));
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			bo.write(body, start, Math.max(0, end - start));
			parts.put(name, bo.toByteArray());
		}
		return parts;
	}
}
