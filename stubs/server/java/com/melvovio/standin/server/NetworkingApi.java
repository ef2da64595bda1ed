// Backend stand-in (stubs/server): the networking REST API (UserApiService) under /api/. Not part of the app.
package com.melvovio.standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.List;

import static com.melvovio.standin.server.BackendServer.*;

/**
 * Contacts (relationships), contact requests, discovery settings, badges, statuses, interests and
 * notes of the networking module. Every call carries login, hash and timestamp (seconds), checked
 * like the app API's; the user is then known by the numeric external id ("etouches id"). Lists are
 * {"results":{"data":[...]}}; errors a non-2xx status with {"error":{"code":n,"message":"..."}}.
 */
class NetworkingApi {
	private final BackendServer b;

	NetworkingApi(BackendServer b) {
		this.b = b;
	}

	private JsonArray sv(String name) {
		return arr(b.srv, name);
	}

	private static Res fail(int http, int code, String message) {
		return Res.json(http, obj("error", obj("code", code, "message", message)));
	}

	private static JsonObject results(JsonArray data) {
		return obj("results", obj("data", data, "total", data.size(), "limit", 1000, "offset", 0));
	}

	private static JsonObject one(JsonElement e) {
		JsonArray a = new JsonArray();
		a.add(e);
		return results(a);
	}

	private static long n(String v) {
		return parseLong(v);
	}

	private static double d(String v) {
		try {
			return Double.parseDouble(v);
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	Object handle(Req r, String path) {
		if (!r.has("login")) return fail(400, 0, "username or email is required");
		JsonObject user = b.user(r.get("login"), r.get("hash"), r.get("timestamp"));
		if (user == null)
			return first(arr(b.data, "users"), "login", r.get("login")) == null ? fail(401, 101, "Account does not exist") : fail(401, 102, "Wrong password");
		String me = s(user, "externaluserid"), m = r.method;
		String[] p = path.split("/");
		switch (p[0]) {
			case "users":
				if (p.length >= 3) return users(r, m, p, me, user);
				break;
			case "relationship-requests":
				return requests(r, m, p, me);
			case "attendee-configs": {
				JsonArray a = new JsonArray();
				if (m.equals("PUT") && p.length == 2) {
					JsonObject c = config(p[1]);
					c.addProperty("isDiscoverable", r.get("discoverable"));
					return one(obj("etouchesAttendeeId", n(p[1]), "isDiscoverable", Boolean.parseBoolean(r.get("discoverable"))));
				}
				if (r.has("etouchesAttendeeId")) a.add(configJson(config(r.get("etouchesAttendeeId"))));
				else for (JsonObject c : where(sv("attendeeconfigs"), "isDiscoverable", r.has("isDiscoverable") ? r.get("isDiscoverable") : "false")) a.add(configJson(c));
				return results(a);
			}
			case "attendees": {
				JsonArray a = new JsonArray();
				List<String> badges = r.all.getOrDefault("badgeIds", new java.util.ArrayList<>());
				for (JsonObject bd : where(sv("badges"))) {
					boolean hidden = s(config(s(bd, "etouchesAttendeeId")), "isDiscoverable").equals("false");
					if (badges.contains(s(bd, "badgeId")) && !hidden && !s(bd, "etouchesAttendeeId").equals(me))
						a.add(obj("etouchesAttendeeId", n(s(bd, "etouchesAttendeeId"))));
				}
				return results(a);
			}
			case "interests": {
				JsonArray all = sv("netinterests");
				String owner = "etouches_" + r.get("etouchesAttendeeId");
				if (m.equals("GET")) return all;
				JsonObject i = first(all, "registrantExternalId", owner, "name", r.get("name"));
				if (m.equals("POST")) {
					if (i == null) all.add(i = obj("registrantExternalId", owner, "name", r.get("name")));
					return i;
				}
				if (i != null) all.remove(i);
				return obj("success", true);
			}
			case "notes": {
				JsonArray notes = sv("notes");
				String userId = r.has("userId") ? r.get("userId") : s(user, "userid");
				if (m.equals("POST")) {
					JsonObject note = first(notes, "userId", userId, "contactId", r.get("contactId"));
					if (note == null) notes.add(note = obj("id", nextId(notes, "id"), "userId", userId, "contactId", r.get("contactId")));
					note.addProperty("title", r.get("title"));
					note.addProperty("message", r.get("message"));
					return obj("note", noteJson(note));
				}
				JsonArray a = new JsonArray();
				for (JsonObject note : where(notes, "userId", userId)) a.add(noteJson(note));
				return results(a);
			}
			case "contact-exchanges": {
				JsonObject target = first(sv("badges"), "badgeId", r.get("targetBadge"));
				if (target == null) return fail(404, 904, "Badge not found.");
				JsonArray linked = new JsonArray();
				for (String badge : r.all.getOrDefault("badges", new java.util.ArrayList<>())) {
					JsonObject other = first(sv("badges"), "badgeId", badge);
					if (other == null || s(other, "etouchesAttendeeId").equals(s(target, "etouchesAttendeeId"))) continue;
					relate(s(target, "etouchesAttendeeId"), s(other, "etouchesAttendeeId"), null, null, null); // an exchange is sent with no place or time zone
					linked.add(badge);
				}
				return results(linked);
			}
		}
		return fail(404, 0, "Unknown endpoint: " + path);
	}

	private Object users(Req r, String m, String[] p, String me, JsonObject user) {
		String id = p[1];
		switch (p[2]) {
			case "contacts": {
				JsonArray a = new JsonArray();
				for (JsonObject rel : where(sv("relationships"))) {
					String other = s(rel, "from").equals(id) ? s(rel, "to") : s(rel, "to").equals(id) ? s(rel, "from") : null;
					if (other != null)
						a.add(obj("etouchesAttendeeId", n(other), "timeZone", s(rel, "timeZone").isEmpty() ? null : s(rel, "timeZone"), "location",
								s(rel, "lat").isEmpty() ? null : obj("lat", d(s(rel, "lat")), "lng", d(s(rel, "lng"))), "createdAt", s(rel, "createdAt")));
				}
				return results(a);
			}
			case "relationship-requests": {
				JsonArray a = new JsonArray();
				String self = r.has("etouchesAttendeeId") ? r.get("etouchesAttendeeId") : me;
				boolean sent = p.length > 3 && p[3].equals("sent");
				for (JsonObject q : where(sv("requests"))) {
					if (!s(q, "accepted").isEmpty()) continue;
					if (sent && s(q, "from").equals(self)) a.add(obj("etouchesAttendeeIdTo", n(s(q, "to"))));
					if (!sent && s(q, "to").equals(self))
						a.add(obj("id", n(s(q, "id")), "etouchesAttendeeIdFrom", n(s(q, "from")), "accepted", null));
				}
				return results(a);
			}
			case "relationships": {
				String other = p.length > 3 ? p[3] : r.get("deletingAttendeeId");
				if (other == null || other.isEmpty()) break;
				JsonObject rel = relation(id, other);
				if (rel == null) return fail(404, 0, "Relationship not found");
				sv("relationships").remove(rel);
				return obj("success", true);
			}
			case "status": {
				JsonObject st = first(sv("statuses"), "etouchesAttendeeId", id);
				if (m.equals("PUT")) {
					if (st == null) sv("statuses").add(st = obj("etouchesAttendeeId", id));
					st.addProperty("status", r.get("status"));
				}
				return obj("etouchesAttendeeId", n(id), "status", st == null ? null : s(st, "status"));
			}
			case "badges": {
				JsonArray badges = sv("badges");
				if (m.equals("POST")) {
					String badge = r.get("badgeId");
					JsonObject owned = first(badges, "badgeId", badge), mine = first(badges, "etouchesAttendeeId", id);
					if (owned != null && s(owned, "etouchesAttendeeId").equals(id)) return fail(400, 803, "Badge already synced to this attendee");
					if (owned != null) return fail(400, 801, "Badge is synced to another attendee");
					if (mine != null) return fail(400, 802, "Attendee is synced to another badge");
					badges.add(owned = obj("badgeId", badge, "etouchesAttendeeId", id));
					return one(badgeJson(owned));
				}
				JsonArray a = new JsonArray();
				for (JsonObject bd : where(badges, "etouchesAttendeeId", id)) a.add(badgeJson(bd));
				return results(a);
			}
		}
		return fail(404, 0, "Unknown endpoint: users/" + String.join("/", java.util.Arrays.copyOfRange(p, 1, p.length)));
	}

	private Object requests(Req r, String m, String[] p, String me) {
		if (m.equals("POST") && p.length == 1) {
			String from = r.has("etouchesAttendeeId") ? r.get("etouchesAttendeeId") : me, to = r.get("recipientId");
			if (relation(from, to) != null) return fail(409, 1002, "Relationship already exists");
			JsonObject pending = null;
			for (JsonObject q : where(sv("requests"), "from", from, "to", to)) if (s(q, "accepted").isEmpty()) pending = q;
			if (pending == null)
				sv("requests").add(obj("id", nextId(sv("requests"), "id"), "from", from, "to", to, "accepted", null, "lat", r.get("lat"), "lng", r.get("lng")));
			return one(obj("etouchesAttendeeIdTo", n(to)));
		}
		if (m.equals("PUT") && p.length == 3) {
			JsonObject q = first(sv("requests"), "id", p[1]);
			if (q == null) return fail(404, 0, "Request not found");
			boolean accept = p[2].equals("accept");
			q.addProperty("accepted", accept);
			if (accept) relate(s(q, "from"), s(q, "to"), s(q, "lat"), s(q, "lng"), s(q, "timeZone"));
			return obj("success", true);
		}
		return fail(404, 0, "Unknown endpoint: relationship-requests");
	}

	private JsonObject relation(String a, String c) {
		for (JsonObject rel : where(sv("relationships")))
			if ((s(rel, "from").equals(a) && s(rel, "to").equals(c)) || (s(rel, "from").equals(c) && s(rel, "to").equals(a))) return rel;
		return null;
	}

	/** The two are contacts now, met at the place and in the time zone given (none when null or ""). */
	private void relate(String a, String c, String lat, String lng, String timeZone) {
		if (relation(a, c) != null) return;
		java.text.SimpleDateFormat iso = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		iso.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
		sv("relationships").add(obj("from", a, "to", c, "createdAt", iso.format(new java.util.Date()), "lat", lat, "lng", lng, "timeZone", timeZone));
	}

	private JsonObject config(String id) {
		JsonObject c = first(sv("attendeeconfigs"), "etouchesAttendeeId", id);
		if (c == null) sv("attendeeconfigs").add(c = obj("etouchesAttendeeId", id, "isDiscoverable", "true"));
		return c;
	}

	private static JsonObject configJson(JsonObject c) {
		return obj("etouchesAttendeeId", n(s(c, "etouchesAttendeeId")), "isDiscoverable", !s(c, "isDiscoverable").equals("false"));
	}

	private static JsonObject badgeJson(JsonObject bd) {
		return obj("badgeId", s(bd, "badgeId"), "etouchesAttendeeId", n(s(bd, "etouchesAttendeeId")));
	}

	/** attendeeId is the local attendees row of the contact (external_id "etouches_<contactId>"). */
	private JsonObject noteJson(JsonObject note) {
		JsonObject at = first(arr(b.tables, "attendees"), "external_id", "etouches_" + s(note, "contactId"));
		return obj("id", n(s(note, "id")), "attendeeId", n(s(at, "id")), "title", s(note, "title"), "message", s(note, "message"));
	}
}
