// Backend stand-in (stubs/server): the app's backend on loopback, for tests and the start runner. Not part of the app.
package com.melvovio.standin.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One HTTP server on loopback speaking what the app sends: form POSTs of name/value pairs (the app
 * API; a repeated name keeps its last value), multipart uploads, the networking REST API under
 * /api/ and PubNub's HTTP protocol. It is seeded from a JSON data file and keeps in memory what the
 * app posts, so later reads answer from that state.
 */
public class BackendServer {
	static final String SALT = "SALT_PLACEHOLDER";
	/** getApp's tables; AppParser empties exactly these before storing a getApp answer. */
	static final List<String> APP_TABLES = Arrays.asList("app", "appearance", "eventappearance", "eventlanguages", "events", "languages", "venues");
	static final Gson GSON = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();

	final JsonObject data;
	final JsonObject tables;
	final JsonObject srv;
	final Map<String, byte[]> files = new HashMap<>();
	private final HttpServer http;
	private final ExecutorService pool = Executors.newCachedThreadPool();
	private final ModuleApi modules;
	private final NetworkingApi networking;
	private final PubNubApi pubnub;

	private BackendServer(int port, File dataFile) throws IOException {
		data = new JsonParser().parse(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
		tables = obj(data, "tables");
		srv = obj(data, "server");
		File[] pictures = new File(dataFile.getAbsoluteFile().getParentFile(), "files").listFiles();
		for (int i = 0; pictures != null && i < pictures.length; i++) files.put(pictures[i].getName(), Files.readAllBytes(pictures[i].toPath()));
		modules = new ModuleApi(this);
		networking = new NetworkingApi(this);
		pubnub = new PubNubApi(this);
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
		http.createContext("/", this::handle);
		http.setExecutor(pool);
		http.start();
	}

	public static BackendServer start(int port, File dataFile) {
		try {
			return new BackendServer(port, dataFile);
		} catch (IOException e) {
			throw new IllegalStateException("backend stand-in cannot start on port " + port, e);
		}
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	/** The rows the stand-in holds under a name: its server state, else its event tables (a copy, as JSON). */
	public synchronized String rows(String name) {
		return GSON.toJson(srv.has(name) ? srv.get(name) : arr(tables, name));
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public static void main(String[] args) {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		File file = new File(args.length > 1 ? args[1] : "stubs/server/data/sample-event.json");
		BackendServer s = start(port, file);
		System.out.println("Backend stand-in on http://localhost:" + s.getPort() + "/ with " + file);
	}

	// ---- HTTP ----

	/** One request: path without the leading "/", form/query/multipart values (last one wins), all values, files. */
	static final class Req {
		String method, path;
		final Map<String, String> p = new HashMap<>();
		final Map<String, List<String>> all = new HashMap<>();
		final Map<String, byte[]> files = new HashMap<>();
		final Map<String, String> fileNames = new HashMap<>();
		byte[] body;

		String get(String k) {
			String v = p.get(k);
			return v == null ? "" : v;
		}

		boolean has(String k) {
			return !get(k).isEmpty();
		}

		void put(String k, String v) {
			p.put(k, v);
			all.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
		}
	}

	/** A reply that is not a JSON 200. */
	static final class Res {
		final int code;
		final String type;
		final byte[] body;

		Res(int code, String type, byte[] body) {
			this.code = code;
			this.type = type;
			this.body = body;
		}

		static Res json(int code, JsonElement e) {
			return new Res(code, "application/json; charset=utf-8", GSON.toJson(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private void handle(HttpExchange ex) {
		Object out;
		try {
			Req r = parse(ex);
			if (pubnub.accepts(r.path)) out = pubnub.handle(r);
			else synchronized (this) {
				out = route(r);
			}
		} catch (Throwable t) {
			t.printStackTrace();
			out = Res.json(500, obj("status", "500", "error", String.valueOf(t)));
		}
		try {
			// a data file names its own pictures "/files/<name>": served from here
			Res res = out instanceof Res ? (Res) out : new Res(200, "application/json; charset=utf-8", GSON.toJson((JsonElement) out)
					.replace("\"/files/", "\"http://localhost:" + getPort() + "/files/").getBytes(StandardCharsets.UTF_8));
			ex.getResponseHeaders().set("Content-Type", res.type);
			ex.sendResponseHeaders(res.code, res.body.length == 0 ? -1 : res.body.length);
			OutputStream os = ex.getResponseBody();
			os.write(res.body);
			os.close();
		} catch (IOException ignored) {
		} finally {
			ex.close();
		}
	}

	private Req parse(HttpExchange ex) throws IOException {
		Req r = new Req();
		r.method = ex.getRequestMethod();
		r.path = ex.getRequestURI().getRawPath().replaceFirst("^/+", "");
		form(ex.getRequestURI().getRawQuery(), r);
		InputStream in = ex.getRequestBody();
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0; ) b.write(buf, 0, n);
		r.body = b.toByteArray();
		String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		if (type.startsWith("multipart/")) multipart(r, type);
		else if (type.startsWith("application/x-www-form-urlencoded")) form(new String(r.body, StandardCharsets.UTF_8), r);
		return r;
	}

	private static void form(String s, Req r) throws IOException {
		if (s == null || s.isEmpty()) return;
		for (String pair : s.split("&")) {
			if (pair.isEmpty()) continue;
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
			r.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
		}
	}

	private static final Pattern NAME = Pattern.compile(";\\s*name=\"([^\"]*)\""), FILENAME = Pattern.compile(";\\s*filename=\"([^\"]*)\"");

	private static void multipart(Req r, String type) {
		Matcher m = Pattern.compile("boundary=\"?([^\";]+)").matcher(type);
		if (!m.find()) return;
		byte[] delim = ("\r\n--" + m.group(1)).getBytes(StandardCharsets.ISO_8859_1);
		byte[] body = new byte[r.body.length + 2];
		body[0] = '\r';
		body[1] = '\n';
		System.arraycopy(r.body, 0, body, 2, r.body.length);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
			int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			int next = headerEnd < 0 ? -1 : indexOf(body, delim, headerEnd + 4);
			if (next < 0) break;
			String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
			byte[] content = Arrays.copyOfRange(body, headerEnd + 4, next);
			Matcher n = NAME.matcher(headers), f = FILENAME.matcher(headers);
			if (n.find()) {
				if (f.find()) {
					r.files.put(n.group(1), content);
					r.fileNames.put(n.group(1), f.group(1));
				} else r.put(n.group(1), new String(content, StandardCharsets.UTF_8));
			}
			pos = next;
		}
	}

	private static int indexOf(byte[] a, byte[] b, int from) {
		outer:
		for (int i = Math.max(0, from); i <= a.length - b.length; i++) {
			for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
			return i;
		}
		return -1;
	}

	private Object route(Req r) {
		String path = r.path;
		if (path.startsWith("api/")) return networking.handle(r, path.substring(4));
		if (path.startsWith("files/")) {
			byte[] f = files.get(path.substring(6));
			return f == null ? Res.json(404, obj("status", "404", "error", "no such file")) : new Res(200, "application/octet-stream", f);
		}
		switch (path) {
			case "getApp":
				return getApp(r);
			case "getEvent":
				return getEvent(r);
			case "login": {
				JsonObject u = user(r.get("login"), r.get("hash"), r.get("currenttimestamp"));
				return u == null ? obj("message", "NOT OK") : obj("message", "OK", "settings", settings(u));
			}
			case "localization/get":
				return localizations(r);
			case "upload": {
				byte[] f = r.files.get("file");
				return f == null ? error("400", "no file part") : ok(obj("url", store(r.fileNames.get("file"), f)));
			}
			default:
				Object out = modules.handle(r, path);
				return out != null ? out : Res.json(404, error("404", "Unknown endpoint: " + path));
		}
	}

	// ---- getApp, getEvent, localization ----

	private JsonObject getApp(Req r) {
		JsonObject app = first(arr(tables, "app"));
		JsonObject u = requestUser(r), out = new JsonObject();
		boolean changed = !r.get("timestamp").equals(s(app, "timestamp"));
		if (changed) out.addProperty("timestamp", s(app, "timestamp"));
		if (r.has("login")) out.add("checklogin", checklogin(u));
		if (changed) {
			for (String t : APP_TABLES) {
				JsonArray rows = new JsonArray();
				for (JsonElement e : arr(tables, t)) {
					JsonObject row = e.getAsJsonObject().deepCopy();
					// The event's own timestamp comes with getEvent, which compares against it.
					if (t.equals("events")) row.remove("timestamp");
					rows.add(row);
				}
				out.add(t, rows);
			}
		}
		askLogin(out, u);
		return out;
	}

	private JsonObject getEvent(Req r) {
		String eventid = r.get("eventid");
		JsonObject event = first(arr(tables, "events"), "id", eventid), u = requestUser(r), out = new JsonObject();
		if (event == null || ("private".equalsIgnoreCase(s(event, "permissions")) && u == null))
			return obj("error", "User has no access to this event");
		boolean changed = !r.get("timestamp").equals(s(event, "timestamp"));
		if (changed) out.addProperty("timestamp", s(event, "timestamp"));
		if (r.has("login")) out.add("checklogin", checklogin(u));
		if (changed) {
			JsonArray events = new JsonArray();
			events.add(event.deepCopy());
			out.add("events", events);
			for (String t : tables.keySet()) {
				if (APP_TABLES.contains(t)) continue;
				JsonArray rows = new JsonArray();
				for (JsonObject row : where(arr(tables, t), "eventid", eventid)) {
					JsonObject copy = row.deepCopy();
					if (t.equals("registrant")) copy.add("reg_roles", list(s(row, "reg_roles")));
					rows.add(copy);
				}
				out.add(t.equals("registrant") ? "registrants" : t, rows);
			}
			out.add("activityfeedchannels", modules.channels(eventid, regId(r)));
		}
		askLogin(out, u);
		return out;
	}

	/** A private app asks for login: "message" NOT OK, then "settings" with the pincodes flag. */
	private void askLogin(JsonObject out, JsonObject u) {
		String access = s(data, "access");
		if (u != null || access.isEmpty() || access.equals("public")) return;
		out.addProperty("message", "NOT OK");
		out.add("settings", obj("pincodes", access.equals("pincode") ? "1" : "0"));
	}

	private JsonObject checklogin(JsonObject u) {
		return u == null ? obj("message", "NOT OK") : obj("message", "OK", "settings", settings(u));
	}

	private static JsonObject settings(JsonObject u) {
		JsonObject o = new JsonObject();
		for (String k : new String[]{"userid", "attendeeid", "externaluserid", "role", "userregistrantid", "permissions", "leadformid"})
			o.addProperty(k, s(u, k));
		return o;
	}

	private JsonObject localizations(Req r) {
		JsonArray rows = new JsonArray();
		String eventid = r.get("eventid"), lang = r.get("lang"), since = r.get("timestamp");
		for (JsonElement e : arr(data, "localizations")) {
			JsonObject l = e.getAsJsonObject();
			if (!eventid.equals(s(l, "event_id")) || (!lang.isEmpty() && !lang.equals(s(l, "language_id")))) continue;
			if (s(l, "timestampupdated").compareTo(since) > 0) rows.add(l);
		}
		return obj("status", "200", "data", rows);
	}

	// ---- users ----

	/**
	 * The user whose login and hash (md5(login + time + md5(password + salt) + salt)) match, or null.
	 * An empty login is a pincode login: the user's "pincode" stands in for the password.
	 */
	JsonObject user(String login, String hash, String time) {
		for (JsonElement e : arr(data, "users")) {
			JsonObject u = e.getAsJsonObject();
			String secret = login.isEmpty() ? s(u, "pincode") : s(u, "password");
			if (!secret.isEmpty() && login.equalsIgnoreCase(login.isEmpty() ? "" : s(u, "login"))
					&& hash.equalsIgnoreCase(md5(login + time + md5(secret + SALT) + SALT))) return u;
		}
		return null;
	}

	/** The logged-in user of a form request (login/hash/currenttimestamp), or null. */
	JsonObject requestUser(Req r) {
		return user(r.get("login"), r.get("hash"), r.get("currenttimestamp"));
	}

	/** The requesting registrant: registrantid / registrant, the login's, or that of userid / attendeeid. */
	String regId(Req r) {
		if (r.has("registrantid")) return r.get("registrantid");
		if (r.has("registrant")) return r.get("registrant");
		JsonObject u = requestUser(r);
		if (u == null && r.has("userid")) u = first(arr(data, "users"), "userid", r.get("userid"));
		if (u != null) return s(u, "userregistrantid");
		JsonObject a = r.has("attendeeid") ? first(arr(tables, "attendees"), "id", r.get("attendeeid")) : null;
		return a == null ? "" : s(a, "registrantid");
	}

	/** Marks the event changed, so the next getEvent sends it whole again. */
	void touch(String eventid) {
		JsonObject e = first(arr(tables, "events"), "id", eventid);
		if (e == null) return;
		long ts = Math.max(System.currentTimeMillis() / 1000, parseLong(s(e, "timestamp")) + 1);
		e.addProperty("timestamp", String.valueOf(ts));
	}

	String store(String name, byte[] content) {
		String safe = (name == null ? "file" : name).replaceAll("[^A-Za-z0-9._-]", "_");
		String key = (files.size() + 1) + "_" + safe;
		files.put(key, content);
		return "http://localhost:" + getPort() + "/files/" + key;
	}

	// ---- JSON helpers ----

	static JsonObject obj(Object... kv) {
		JsonObject o = new JsonObject();
		for (int i = 0; i + 1 < kv.length; i += 2) o.add((String) kv[i], el(kv[i + 1]));
		return o;
	}

	static JsonElement el(Object v) {
		if (v == null) return JsonNull.INSTANCE;
		if (v instanceof JsonElement) return (JsonElement) v;
		if (v instanceof Boolean) return new JsonPrimitive((Boolean) v);
		if (v instanceof Number) return new JsonPrimitive((Number) v);
		return new JsonPrimitive(String.valueOf(v));
	}

	static JsonObject ok(Object data) {
		return obj("status", "200", "error", "", "data", data);
	}

	static JsonObject error(String status, String message) {
		return obj("status", status, "error", message);
	}

	static JsonObject obj(JsonObject holder, String name) {
		if (!holder.has(name) || !holder.get(name).isJsonObject()) holder.add(name, new JsonObject());
		return holder.getAsJsonObject(name);
	}

	static JsonArray arr(JsonObject holder, String name) {
		if (!holder.has(name) || !holder.get(name).isJsonArray()) holder.add(name, new JsonArray());
		return holder.getAsJsonArray(name);
	}

	/** The value as text; "" when absent or null. */
	static String s(JsonObject o, String k) {
		if (o == null || !o.has(k) || o.get(k).isJsonNull()) return "";
		JsonElement e = o.get(k);
		return e.isJsonPrimitive() ? e.getAsString() : e.toString();
	}

	/** Rows whose columns equal the given values (pairs of column, value). */
	static List<JsonObject> where(JsonArray a, String... kv) {
		List<JsonObject> out = new ArrayList<>();
		outer:
		for (JsonElement e : a) {
			JsonObject o = e.getAsJsonObject();
			for (int i = 0; i + 1 < kv.length; i += 2) if (!s(o, kv[i]).equals(kv[i + 1])) continue outer;
			out.add(o);
		}
		return out;
	}

	static JsonObject first(JsonArray a, String... kv) {
		List<JsonObject> l = where(a, kv);
		return l.isEmpty() ? null : l.get(0);
	}

	/** One more than the largest numeric value of key in the rows. */
	static String nextId(JsonArray a, String key) {
		long max = 0;
		for (JsonElement e : a) max = Math.max(max, parseLong(s(e.getAsJsonObject(), key)));
		return String.valueOf(max + 1);
	}

	static long parseLong(String v) {
		try {
			return Long.parseLong(v.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** A comma-separated text as a JSON array of strings. */
	static JsonArray list(String csv) {
		JsonArray a = new JsonArray();
		for (String x : csv.split(",")) if (!x.trim().isEmpty()) a.add(x.trim());
		return a;
	}

	static List<String> split(String csv) {
		List<String> l = new ArrayList<>();
		for (JsonElement e : list(csv.replaceAll("[\\[\\]\"]", ""))) l.add(e.getAsString());
		return l;
	}

	/** Now as "yyyy-MM-dd HH:mm:ss" in UTC. */
	static String now() {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date());
	}

	static String md5(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
				sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
