// Backend stand-in (stubs/server): the subset of PubNub's HTTP protocol that pubnub-gson 4.x sends. Not part of the app.
package com.melvovio.standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.melvovio.standin.server.BackendServer.*;

/**
 * time, publish, subscribe (a long poll from a timetoken: every message newer than it on the
 * channels, the publisher's own included), history, push add/remove and presence leave/heartbeat.
 * Messages live in the data file's server.pubnub log ({channel, timetoken, uuid, message}).
 */
class PubNubApi {
	private static final long POLL_MS = 20000;
	private final BackendServer b;
	private final JsonArray log;
	private long lastToken;

	PubNubApi(BackendServer b) {
		this.b = b;
		log = arr(b.srv, "pubnub");
	}

	boolean accepts(String path) {
		return path.startsWith("time/") || path.startsWith("publish/") || path.startsWith("v2/subscribe/")
				|| path.startsWith("v2/history/") || path.startsWith("v1/push/") || path.startsWith("v2/presence/");
	}

	private static String dec(String s) {
		try {
			return URLDecoder.decode(s.replace("+", "%2B"), "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}

	/** A new timetoken: 100 ns units since the epoch, strictly increasing. */
	private long token() {
		lastToken = Math.max(System.currentTimeMillis() * 10000, lastToken + 1);
		return lastToken;
	}

	Object handle(Req r) throws InterruptedException {
		String[] p = r.path.split("/");
		for (int i = 0; i < p.length; i++) p[i] = dec(p[i]);
		if (p[0].equals("time")) {
			JsonArray a = new JsonArray();
			synchronized (log) {
				a.add(token());
			}
			return a;
		}
		// Messages are logged by channel name only, not by publish or subscribe key, so clients
		// with different keys share channels, unlike PubNub, where keys keep apps apart.
		if (p[0].equals("publish") && p.length >= 6) {
			JsonElement msg = new JsonParser().parse(p.length > 6 ? p[6] : new String(r.body, StandardCharsets.UTF_8));
			String tt;
			synchronized (log) {
				tt = String.valueOf(token());
				log.add(obj("channel", p[4], "timetoken", tt, "uuid", r.get("uuid"), "message", msg));
				log.notifyAll();
			}
			JsonArray a = new JsonArray();
			a.add(1);
			a.add("Sent");
			a.add(tt);
			return a;
		}
		if (p[0].equals("v2") && p[1].equals("subscribe") && p.length >= 4) return subscribe(r, p[2], Arrays.asList(p[3].split(",")));
		if (p[0].equals("v2") && p[1].equals("history") && p.length >= 6) return history(r, p[5]);
		if (p[0].equals("v1") && p[1].equals("push") && p.length >= 6) {
			synchronized (log) {
				JsonArray devices = arr(b.srv, "pushchannels");
				for (String ch : r.get("add").split(","))
					if (!ch.isEmpty() && first(devices, "device", p[5], "channel", ch) == null) devices.add(obj("device", p[5], "channel", ch, "type", r.get("type")));
				for (String ch : r.get("remove").split(",")) {
					JsonObject d = first(devices, "device", p[5], "channel", ch);
					if (d != null) devices.remove(d);
				}
			}
			JsonArray a = new JsonArray();
			a.add(1);
			a.add("Modified Channels");
			return a;
		}
		// Leave and heartbeat change no state here and no join or leave events are sent, unlike
		// PubNub, which tracks occupancy and announces it on presence channels.
		if (p[0].equals("v2") && p[1].equals("presence")) {
			String action = p[p.length - 1];
			return action.equals("leave") ? obj("status", 200, "message", "OK", "action", "leave", "service", "Presence")
					: obj("status", 200, "message", "OK", "service", "Presence");
		}
		return Res.json(400, obj("status", 400, "error", true, "message", "Invalid request: " + r.path));
	}

	private JsonObject subscribe(Req r, String subKey, List<String> channels) throws InterruptedException {
		long since = parseLong(r.get("tt"));
		List<JsonObject> found = new ArrayList<>();
		long tt;
		synchronized (log) {
			if (since == 0) tt = token();
			else {
				long deadline = System.currentTimeMillis() + POLL_MS;
				while (true) {
					for (JsonElement e : log) {
						JsonObject m = e.getAsJsonObject();
						if (channels.contains(s(m, "channel")) && parseLong(s(m, "timetoken")) > since) found.add(m);
					}
					long left = deadline - System.currentTimeMillis();
					if (!found.isEmpty() || left <= 0) break;
					log.wait(left);
				}
				tt = since;
				for (JsonObject m : found) tt = Math.max(tt, parseLong(s(m, "timetoken")));
			}
		}
		JsonArray msgs = new JsonArray();
		for (JsonObject m : found)
			msgs.add(obj("a", "1", "f", 0, "i", s(m, "uuid"), "p", obj("t", s(m, "timetoken"), "r", 1), "k", subKey,
					"c", s(m, "channel"), "d", m.get("message"), "b", s(m, "channel")));
		return obj("t", obj("t", String.valueOf(tt), "r", 1), "m", msgs);
	}

	/** [[messages], first, last]: newer than start oldest first with reverse=true, else the newest before start. */
	private JsonArray history(Req r, String channel) {
		long start = parseLong(r.get("start")), end = parseLong(r.get("end"));
		// The requested count is used as given, unlike PubNub, which returns at most 100 messages
		// per history call.
		int count = r.has("count") ? Integer.parseInt(r.get("count")) : 100;
		boolean reverse = r.get("reverse").equals("true"), tokens = r.get("include_token").equals("true");
		List<JsonObject> list = new ArrayList<>();
		synchronized (log) {
			for (JsonElement e : log) {
				JsonObject m = e.getAsJsonObject();
				long tt = parseLong(s(m, "timetoken"));
				if (!s(m, "channel").equals(channel) || (end > 0 && tt > end)) continue;
				if (start > 0 && (reverse ? tt <= start : tt >= start)) continue;
				list.add(m);
			}
		}
		list.sort((x, y) -> Long.compare(parseLong(s(x, "timetoken")), parseLong(s(y, "timetoken"))));
		if (list.size() > count) list = reverse ? list.subList(0, count) : list.subList(list.size() - count, list.size());
		JsonArray msgs = new JsonArray(), out = new JsonArray();
		for (JsonObject m : list) msgs.add(tokens ? obj("message", m.get("message"), "timetoken", parseLong(s(m, "timetoken"))) : m.get("message"));
		out.add(msgs);
		out.add(list.isEmpty() ? 0 : parseLong(s(list.get(0), "timetoken")));
		out.add(list.isEmpty() ? 0 : parseLong(s(list.get(list.size() - 1), "timetoken")));
		return out;
	}
}
