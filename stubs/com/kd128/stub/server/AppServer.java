package com.kd128.stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.java_websocket.WebSocket;
import org.java_websocket.WebSocketAdapter;
import org.java_websocket.WebSocketImpl;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.Handshakedata;
import org.java_websocket.protocols.IProtocol;
import org.java_websocket.protocols.Protocol;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the app's own server (not available here): HTTP POST /api (form field "data",
 * multipart with file parts), GET /file/<name>, /flags/<cc>.png and /apps/<package>.(apk|png),
 * and the message WebSocket with seq/ack, relaying and the sea of bottles. Loopback only, state
 * in memory. The moreapps list (also offered as info bottles) is read from the file named by
 * -Dserver.apps, by default stubs/com/kd128/stub/server/moreapps.json in the working directory.
 */
public class AppServer {
	static final String SEA = "50000";

	private HttpServer http;
	private Ws ws;
	private final Map<String, JSONObject> byEmail = new HashMap<>();
	private final Map<String, JSONObject> users = new HashMap<>();
	private final Map<String, String> sessions = new HashMap<>();
	private final Map<String, byte[]> files = new HashMap<>();
	private final List<JSONObject> feedbacks = new ArrayList<>();
	private final List<JSONObject> reports = new ArrayList<>();
	private final Map<String, Map<String, JSONObject>> friendRows = new HashMap<>();
	private final Map<String, Map<String, JSONObject>> sessionRows = new HashMap<>();
	private final Map<String, JSONObject> bottles = new LinkedHashMap<>();
	private final Map<String, HashSet<String>> seen = new HashMap<>();
	private final Map<String, List<JSONObject>> pending = new HashMap<>();
	private final Map<String, WebSocket> online = new HashMap<>();
	private final Map<String, JSONObject> apps = new LinkedHashMap<>();
	private long seq = 0;
	/** Frames received from the apps as sent; holdAcks leaves frames unacked (a slow server). */
	public final List<JSONObject> frames = Collections.synchronizedList(new ArrayList<>());
	public volatile boolean holdAcks;

	public static void main(String[] args) throws Exception {
		int port = Integer.getInteger("server.port", 8080);
		AppServer server = new AppServer();
		server.start(port, Integer.getInteger("server.wsport", port + 1));
		System.out.println("AppServer " + server.baseUrl() + " " + server.wsUrl());
	}

	public synchronized void start(int httpPort, int wsPort) throws Exception {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), httpPort), 0);
		http.createContext("/", this::handle);
		http.start();
		try {
			ws = new Ws(wsPort);
		} catch (IOException e) {
			http.stop(0);
			throw e;
		}
		Path appsFile = Path.of(System.getProperty("server.apps", "stubs/com/kd128/stub/server/moreapps.json"));
		JSONArray list = Files.exists(appsFile) ? new JSONObject(Files.readString(appsFile)).getJSONArray("apps") : new JSONArray();
		for (int i = 0; i < list.length(); i++) {
			JSONObject app = list.getJSONObject(i);
			String pkg = app.getString("package");
			apps.put(pkg, app);
			JSONObject content = new JSONObject().put("action", "install").put("appname", app.optString("name"))
					.put("package", pkg).put("versionCode", app.optInt("versionCode"))
					.put("url", baseUrl() + "/apps/" + pkg + ".apk").put("image", baseUrl() + "/apps/" + pkg + ".png");
			bottles.put(pkg, new JSONObject().put("bottle_id", pkg).put("throwed_by", SEA).put("msg_t", "json")
					.put("msg_c", content).put("state", "sea").put("subfun", "info"));
		}
	}

	public void stop() throws IOException {
		http.stop(0);
		ws.server.close();
		for (WebSocket conn : ws.conns)
			conn.close(CloseFrame.GOING_AWAY);
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public int getWsPort() {
		return ws.server.getLocalPort();
	}

	public String baseUrl() {
		return "http://127.0.0.1:" + getPort();
	}

	public String wsUrl() {
		return "ws://127.0.0.1:" + getWsPort() + "/";
	}

	/** The reports received (user_id, txt, other_user_id, my_user_id). */
	public synchronized List<JSONObject> reports() {
		return new ArrayList<>(reports);
	}

	// ---- HTTP ----

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		byte[] body = ex.getRequestBody().readAllBytes();
		byte[] out;
		String type = "application/json; charset=utf-8";
		try {
			if (path.equals("/api")) {
				Map<String, byte[]> parts = parseForm(ex.getRequestHeaders().getFirst("Content-Type"), body);
				JSONObject req = new JSONObject(new String(parts.get("data"), StandardCharsets.UTF_8));
				out = api(req.getString("fun"), req.optJSONObject("data"), parts.get("file")).toString().getBytes(StandardCharsets.UTF_8);
			} else if (path.startsWith("/file/") && files.containsKey(path.substring(6))) {
				out = files.get(path.substring(6));
				type = "application/octet-stream";
			} else if ((path.startsWith("/flags/") || path.startsWith("/apps/")) && path.endsWith(".png")) {
				out = png(path.hashCode());
				type = "image/png";
			} else if (path.startsWith("/apps/") && path.endsWith(".apk") && apps.containsKey(path.substring(6, path.length() - 4))) {
				out = apk(apps.get(path.substring(6, path.length() - 4)));
				type = "application/vnd.android.package-archive";
			} else {
				out = null;
			}
		} catch (Exception e) {
			out = null;
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(out == null ? 404 : 200, out == null ? -1 : out.length);
		if (out != null) {
			try (OutputStream os = ex.getResponseBody()) {
				os.write(out);
			}
		}
		ex.close();
	}

	/** The fields of a url-encoded or multipart/form-data body, by name. */
	static Map<String, byte[]> parseForm(String contentType, byte[] body) {
		Map<String, byte[]> fields = new HashMap<>();
		String s = new String(body, StandardCharsets.ISO_8859_1);
		if (contentType != null && contentType.startsWith("multipart/form-data")) {
			String boundary = "--" + contentType.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1");
			for (int at = s.indexOf(boundary); at >= 0; ) {
				int head = at + boundary.length() + 2, start = s.indexOf("\r\n\r\n", head), next = s.indexOf("\r\n" + boundary, head);
				if (start < 0 || next < 0) break;
				String name = s.substring(head, start).replaceAll("(?s).*?\\bname=\"([^\"]*)\".*", "$1");
				fields.put(name, Arrays.copyOfRange(body, start + 4, next));
				at = next + 2;
			}
		} else {
			for (String pair : s.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
							URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8).getBytes(StandardCharsets.UTF_8));
			}
		}
		return fields;
	}

	synchronized JSONObject api(String fun, JSONObject d, byte[] file) throws JSONException {
		JSONObject r = new JSONObject();
		JSONObject u = byEmail.get(d.optString("email"));
		if (fun.equals("regist")) {
			if (u != null) return err("USER_EXISTS", "user exists");
			u = new JSONObject().put("_id", UUID.randomUUID().toString()).put("email", d.getString("email"))
					.put("password", d.optString("password")).put("name", "").put("avatar", "")
					.put("country_code", "").put("address", "").put("versionCode", d.optLong("versionCode"));
			byEmail.put(d.getString("email"), u);
			users.put(u.getString("_id"), u);
		}
		if (fun.equals("regist") || fun.equals("login")) {
			if (u == null) return err("NO_USER", "no such user");
			if (!u.getString("password").equals(d.optString("password"))) return err("PASSWORD_WRONG", "wrong password");
			String uid = u.getString("_id");
			sessions.values().remove(uid);
			WebSocket old = online.remove(uid);
			if (old != null) kick(old);
			String sid = UUID.randomUUID().toString();
			sessions.put(sid, uid);
			return r.put("user_id", uid).put("session_id", sid).put("avatar", u.getString("avatar")).put("name", u.getString("name"));
		}
		if (fun.equals("findpassword")) return u == null ? err("NO_USER", "no such user") : r;

		u = users.get(sessions.get(d.optString("session_id")));
		if (u == null || !u.getString("_id").equals(d.optString("user_id"))) return err("401", "not logged in");
		u.put("versionCode", d.optLong("versionCode"));
		String uid = u.getString("_id");
		switch (fun) {
		case "setavatar":
			if (file == null) return err("NO_FILE", "no file");
			String id = UUID.randomUUID() + ".jpg";
			files.put(id, file);
			u.put("avatar", id);
			if (d.has("name")) u.put("name", d.getString("name"));
			return r.put("avatar", id).put("_id", id);
		case "setname":
			u.put("name", d.getString("name"));
			return r;
		case "savefile":
			if (file == null) return err("NO_FILE", "no file");
			files.put(d.getString("file_id"), file);
			return r;
		case "feedback":
			feedbacks.add(new JSONObject().put("user_id", uid).put("txt", d.optString("txt")));
			return r;
		case "report":
			reports.add(new JSONObject().put("user_id", uid).put("txt", d.optString("txt"))
					.put("other_user_id", d.optString("other_user_id")).put("my_user_id", d.optString("my_user_id")));
			return r;
		case "moreapps":
			JSONArray list = new JSONArray();
			for (JSONObject app : apps.values())
				list.put(new JSONObject().put("name", app.optString("name")).put("description", app.optString("description"))
						.put("url", baseUrl() + "/apps/" + app.getString("package") + ".apk")
						.put("logo", baseUrl() + "/apps/" + app.getString("package") + ".png"));
			return r.put("list", list);
		case "geocoder":
			JSONObject place = new JSONObject().put("formatted_address", place(d.optDouble("latitude"), d.optDouble("longitude")));
			return r.put("data", new JSONObject().put("results", new JSONArray().put(place)));
		case "userinfo":
			JSONObject other = users.get(d.optString("other_user_id", d.optString("id")));
			return other == null ? err("NO_USER", "no such user") : profile(r.put("_id", other.getString("_id")), other);
		case "syncfriends":
			return sync(friendRows, uid, d);
		case "syncsessions":
			return sync(sessionRows, uid, d);
		default:
			return err("NO_FUN", "unknown call " + fun);
		}
	}

	static JSONObject err(String code, String msg) throws JSONException {
		return new JSONObject().put("err", code).put("msg", msg);
	}

	static String place(double lat, double lon) {
		return String.format(Locale.US, "%.4f°%s, %.4f°%s", Math.abs(lat), lat < 0 ? "S" : "N", Math.abs(lon), lon < 0 ? "W" : "E");
	}

	/** Puts the user's profile fields into the object. */
	static JSONObject profile(JSONObject into, JSONObject u) throws JSONException {
		for (String k : new String[] { "name", "avatar", "country_code", "address", "versionCode" })
			into.put(k, u.opt(k));
		return into;
	}

	/** Stores the sent rows of the user's table over the kept ones and answers all of them. */
	static JSONObject sync(Map<String, Map<String, JSONObject>> store, String uid, JSONObject d) throws JSONException {
		Map<String, JSONObject> rows = store.computeIfAbsent(uid, k -> new LinkedHashMap<>());
		JSONArray in = d.optJSONArray("list");
		for (int i = 0; in != null && i < in.length(); i++) {
			JSONObject row = in.getJSONObject(i);
			JSONObject kept = rows.computeIfAbsent(row.getString("_id"), k -> new JSONObject());
			for (Iterator<String> it = row.keys(); it.hasNext(); ) {
				String k = it.next();
				kept.put(k, row.get(k));
			}
			kept.remove("dirty");
		}
		return new JSONObject().put("list", new JSONArray(rows.values()));
	}

	/** A plain one-colour 16x11 PNG. */
	static byte[] png(int colour) throws IOException {
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		for (int y = 0; y < 11; y++) {
			raw.write(0);
			for (int x = 0; x < 16; x++) {
				raw.write(colour >> 16);
				raw.write(colour >> 8);
				raw.write(colour);
			}
		}
		ByteArrayOutputStream idat = new ByteArrayOutputStream();
		try (DeflaterOutputStream z = new DeflaterOutputStream(idat)) {
			z.write(raw.toByteArray());
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(16).putInt(11).put((byte) 8).put((byte) 2).array());
		chunk(out, "IDAT", idat.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		out.write(ByteBuffer.allocate(4).putInt(data.length).array());
		out.write(t);
		out.write(data);
		out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
	}

	/**
	 * <package>.apk beside the apps file when there (an aapt-built, parsable APK), else a tiny
	 * APK-shaped zip with a text manifest naming the package and version (no parser accepts it).
	 */
	static byte[] apk(JSONObject app) throws IOException {
		Path built = Path.of(System.getProperty("server.apps", "stubs/com/kd128/stub/server/moreapps.json"))
				.resolveSibling(app.optString("package") + ".apk");
		if (Files.exists(built)) return Files.readAllBytes(built);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(out)) {
			zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
			zip.write(("<manifest package=\"" + app.optString("package") + "\" versionCode=\""
					+ app.optInt("versionCode") + "\"/>\n").getBytes(StandardCharsets.UTF_8));
		}
		return out.toByteArray();
	}

	// ---- WebSocket ----

	/** Frames sent on one connection and not acked yet. */
	static class Peer {
		final String uid;
		final List<JSONObject> unacked = new ArrayList<>();

		Peer(String uid) {
			this.uid = uid;
		}
	}

	/**
	 * The message socket. Not Java-WebSocket's WebSocketServer: its selector thread, done writing a
	 * connection's queue, resets the write interest that a frame sent meanwhile from another thread
	 * (an ack from onMessage) has just set, and that frame stays unsent. Here the sender writes.
	 */
	class Ws extends WebSocketAdapter implements Runnable {
		final ServerSocket server = new ServerSocket();
		final Set<Conn> conns = ConcurrentHashMap.newKeySet();

		Ws(int port) throws IOException {
			server.setReuseAddress(true);
			server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
			new Thread(this).start();
		}

		@Override
		public void run() {
			try {
				while (true) {
					Conn conn = new Conn(server.accept());
					conns.add(conn);
					if (server.isClosed()) // accepted while stop() closed the others
						conn.close(CloseFrame.GOING_AWAY);
					new Thread(conn).start();
				}
			} catch (IOException e) {
				// stopped
			}
		}

		/** A connection on a blocking socket, read by a thread of its own. */
		class Conn extends WebSocketImpl implements Runnable {
			final Socket socket;

			Conn(Socket socket) {
				super(Ws.this, List.of(new Draft_6455(Collections.emptyList(), List.<IProtocol>of(new Protocol("driftbottle"), new Protocol("")))));
				this.socket = socket;
			}

			@Override
			public void run() {
				try (socket) {
					byte[] b = new byte[16384];
					for (int n; (n = socket.getInputStream().read(b)) > 0; )
						decode(ByteBuffer.wrap(b, 0, n));
				} catch (IOException e) {
					// closed
				} finally {
					eot();
					conns.remove(this);
				}
			}
		}

		@Override
		public void onWriteDemand(WebSocket w) {
			Conn conn = (Conn) w;
			synchronized (conn.socket) {
				try {
					for (ByteBuffer b; (b = conn.outQueue.poll()) != null; )
						conn.socket.getOutputStream().write(b.array(), b.arrayOffset() + b.position(), b.remaining());
					if (conn.isFlushAndClose())
						conn.socket.close();
				} catch (IOException e) {
					// the reading thread ends the connection
				}
			}
		}

		@Override
		public InetSocketAddress getLocalSocketAddress(WebSocket conn) {
			return (InetSocketAddress) ((Conn) conn).socket.getLocalSocketAddress();
		}

		@Override
		public InetSocketAddress getRemoteSocketAddress(WebSocket conn) {
			return (InetSocketAddress) ((Conn) conn).socket.getRemoteSocketAddress();
		}

		@Override
		public void onWebsocketOpen(WebSocket conn, Handshakedata hs) {
			synchronized (AppServer.this) {
				String uid = sessions.get(hs.getFieldValue("session_id"));
				if (uid == null || !uid.equals(hs.getFieldValue("user_id"))) {
					kick(conn);
					return;
				}
				conn.setAttachment(new Peer(uid));
				online.put(uid, conn);
				flush(uid);
			}
		}

		@Override
		public void onWebsocketMessage(WebSocket conn, String text) {
			synchronized (AppServer.this) {
				Peer peer = conn.getAttachment();
				if (peer == null) return;
				try {
					JSONObject f = new JSONObject(text);
					frames.add(new JSONObject(text));
					if (f.has("ack")) {
						long ack = f.getLong("ack");
						peer.unacked.removeIf(m -> m.optLong("seq") <= ack);
					}
					if (f.has("seq") && !holdAcks) conn.send(new JSONObject().put("ack", f.getLong("seq")).toString());
					if (f.has("fun")) frame(peer.uid, f);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		@Override
		public void onWebsocketMessage(WebSocket conn, ByteBuffer blob) {
		}

		@Override
		public void onWebsocketClose(WebSocket conn, int code, String reason, boolean remote) {
			synchronized (AppServer.this) {
				Peer peer = conn.getAttachment();
				if (peer == null) return;
				online.remove(peer.uid, conn);
				for (JSONObject m : peer.unacked) m.remove("seq");
				inbox(peer.uid).addAll(0, peer.unacked);
				peer.unacked.clear();
			}
		}

		@Override
		public void onWebsocketClosing(WebSocket conn, int code, String reason, boolean remote) {
		}

		@Override
		public void onWebsocketCloseInitiated(WebSocket conn, int code, String reason) {
		}

		@Override
		public void onWebsocketError(WebSocket conn, Exception e) {
			e.printStackTrace();
		}
	}

	/** Sends the 401 frame and closes the connection outside the server's lock. */
	static void kick(WebSocket conn) {
		conn.send("{\"fun\":\"401\",\"from\":\"" + SEA + "\"}");
		CompletableFuture.runAsync(conn::close);
	}

	/** Sends a raw frame (a server notice, a late ack) to the user's open connection. */
	public synchronized void push(String uid, String frame) {
		WebSocket conn = online.get(uid);
		if (conn != null) conn.send(frame);
	}

	List<JSONObject> inbox(String uid) {
		return pending.computeIfAbsent(uid, k -> new ArrayList<>());
	}

	/** Queues a frame for the user and sends what is queued when the user is connected. */
	void deliver(String uid, JSONObject f) {
		if (users.containsKey(uid)) {
			inbox(uid).add(f);
			flush(uid);
		}
	}

	void flush(String uid) {
		WebSocket conn = online.get(uid);
		if (conn == null || !conn.isOpen()) return;
		Peer peer = conn.getAttachment();
		for (JSONObject f : inbox(uid)) {
			try {
				f.put("seq", ++seq);
			} catch (JSONException e) {
				throw new RuntimeException(e);
			}
			peer.unacked.add(f);
			conn.send(f.toString());
		}
		inbox(uid).clear();
	}

	JSONObject fromSea(String fun, String to) throws JSONException {
		return new JSONObject().put("_id", UUID.randomUUID().toString()).put("ct", System.currentTimeMillis())
				.put("fun", fun).put("from", SEA).put("to", to);
	}

	void frame(String uid, JSONObject f) throws JSONException {
		String fun = f.getString("fun");
		String to = f.optString("to");
		f.remove("seq");
		f.remove("ack");
		f.put("from", uid);
		JSONObject u = users.get(uid);
		JSONObject b = bottles.get(f.optString("bottle_id"));
		if (fun.equals("msg") || fun.equals("bottle_pick") && !to.equals(SEA)) {
			deliver(to, f);
		} else if (fun.equals("bottle_throw")) {
			bottles.put(f.getString("bottle_id"), new JSONObject().put("bottle_id", f.getString("bottle_id"))
					.put("throwed_by", uid).put("msg_t", f.optString("msg_t")).put("msg_c", f.optString("msg_c")).put("state", "sea"));
		} else if (fun.equals("bottle_get")) {
			b = null;
			for (JSONObject x : bottles.values())
				if (x.getString("state").equals("sea") && !x.getString("throwed_by").equals(uid)
						&& !seen.computeIfAbsent(x.getString("bottle_id"), k -> new HashSet<>()).contains(uid)
						&& (b == null || b.has("subfun") && !x.has("subfun")))
					b = x;
			if (b != null) {
				seen.get(b.getString("bottle_id")).add(uid);
				JSONObject drift = fromSea("bottle_drift", uid);
				for (String k : new String[] { "bottle_id", "throwed_by", "msg_t", "msg_c", "subfun" })
					drift.putOpt(k, b.opt(k));
				if (b.has("subfun")) {
					JSONObject app = apps.get(b.getString("bottle_id"));
					drift.put("name", app.optString("name")).put("avatar", baseUrl() + "/apps/" + app.optString("package") + ".png");
				} else {
					b.put("state", "out");
					profile(drift, users.get(b.getString("throwed_by")));
				}
				deliver(uid, drift);
			}
			if (f.has("msg_c")) deliver(uid, fromSea("bottle_get", uid).put("msg_c", f.get("msg_c")).put("count", b == null ? 0 : 1));
		} else if (fun.equals("bottle_drift") && b != null && b.getString("state").equals("out")) {
			b.put("state", "sea");
		} else if (fun.equals("bottle_pick") && b != null && b.getString("state").equals("out")) {
			b.put("state", "picked").put("picked_by", uid);
			JSONObject notice = fromSea("bottle_pick", b.getString("throwed_by")).put("bottle_id", b.getString("bottle_id"))
					.put("picked_by", uid).put("picked_time", System.currentTimeMillis());
			deliver(b.getString("throwed_by"), profile(notice, u));
		} else if (fun.equals("location")) {
			u.put("address", place(f.optDouble("latitude"), f.optDouble("longitude")));
		}
	}
}
