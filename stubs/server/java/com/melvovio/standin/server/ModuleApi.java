// Backend stand-in (stubs/server): the module endpoints of the app API (form POSTs). Not part of the app.
package com.melvovio.standin.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import static com.melvovio.standin.server.BackendServer.*;

/**
 * People, program, meetings, news, check-in, forms, notifications, profile, leaderboard, ask a
 * question, both activity feeds and chat conversations.
 */
class ModuleApi {
	private final BackendServer b;

	ModuleApi(BackendServer b) {
		this.b = b;
	}

	private JsonArray t(String name) {
		return arr(b.tables, name);
	}

	private JsonArray sv(String name) {
		return arr(b.srv, name);
	}

	/** The endpoint's reply, or null when the path is not one of these. */
	Object handle(Req r, String path) {
		String ev = r.get("eventid");
		if (path.startsWith("question/")) return question(r, path.substring(9), ev);
		if (path.startsWith("activityFeed/") || path.startsWith("activityFeedChannel/") || path.startsWith("speaker/"))
			return feed(r, path, ev);
		if (path.startsWith("activityfeed/")) return oldFeed(r, path.substring(13), ev);
		if (path.startsWith("conversation/")) return conversation(r, path.substring(13), ev);
		if (path.startsWith("checkin/")) return checkin(r, path.substring(8), ev);
		switch (path) {
			case "attendees/get": {
				JsonArray a = new JsonArray();
				for (JsonObject o : where(t("attendees"), "id", r.get("attendeeid"))) a.add(o);
				return ok(obj("attendees", a));
			}
			case "attendees/search":
				return ok(obj("attendees", searchAttendees(ev, r.get("search"), r.get("groupids"))));
			case "attendees/aroundme": {
				JsonArray a = new JsonArray();
				String mine = s(first(arr(b.data, "users"), "userid", r.get("userid")), "attendeeid");
				for (JsonObject near : where(sv("aroundme"), "eventid", ev)) {
					JsonObject at = first(t("attendees"), "id", s(near, "attendeeid"));
					if (at != null && !s(at, "id").equals(mine)) a.add(at);
				}
				return ok(obj("attendees", a, "message", a.size() + " people near you"));
			}
			case "persprog/get": {
				JsonArray a = new JsonArray();
				for (JsonObject o : where(sv("persprog"), "eventid", ev, "attendeeid", r.get("attendeeid"))) a.add(o);
				return ok(obj("persprog", a));
			}
			case "notifications/get": {
				JsonArray push = new JsonArray(), messages = new JsonArray();
				for (JsonObject o : where(sv("push"), "eventid", ev)) push.add(o);
				for (JsonObject o : where(sv("messages"), "eventid", ev, "userid", r.get("userid"))) messages.add(o);
				return ok(obj("push", push, "messages", messages));
			}
			case "form/submit": {
				if (first(t("forms"), "id", r.get("formid")) == null) return error("404", "Unknown form");
				sv("formsubmissions").add(obj("id", nextId(sv("formsubmissions"), "id"), "eventid", ev, "formid", r.get("formid"),
						"json", r.get("json"), "leadcode", r.get("leadcode"), "userid", r.get("userid"), "deviceid", r.get("deviceid"), "timestampcreated", now()));
				return obj("status", "200");
			}
			case "user/register":
				return register(r, ev);
			case "registrant/search": {
				JsonArray a = new JsonArray();
				List<String> skip = split(r.get("mentions"));
				int limit = r.has("limit") ? Integer.parseInt(r.get("limit")) : 100;
				for (JsonObject g : where(t("registrant"), "eventid", ev)) {
					if (a.size() >= limit || skip.contains(s(g, "id")) || !matches(g, r.get("search"), "firstname", "name", "company", "email")) continue;
					a.add(obj("id", s(g, "id"), "external_id", s(g, "external_id"), "firstname", s(g, "firstname"), "name", s(g, "name"),
							"imageurl", s(g, "imageurl"), "eventid", s(g, "eventid")));
				}
				return ok(a);
			}
			case "registrant/get": {
				JsonObject g = first(t("registrant"), "id", r.get("registrantid"));
				return g == null ? error("404", "Unknown registrant") : ok(g);
			}
			case "profile/get":
				return profile(r.get("registrantid"));
			case "profile/update":
				return profileUpdate(r);
			case "activatePushAndroid":
			case "disablePush": {
				JsonObject d = first(sv("pushdevices"), "deviceid", r.get("deviceid"));
				if (d == null) sv("pushdevices").add(d = obj("deviceid", r.get("deviceid"), "appid", r.get("appid")));
				if (r.has("phoneid")) d.addProperty("phoneid", r.get("phoneid"));
				d.addProperty("enabled", path.equals("disablePush") ? "0" : "1");
				return obj("status", "200");
			}
			case "updateMetavalues": {
				String reg = b.regId(r);
				JsonArray values = new com.google.gson.JsonParser().parse(r.get("metavalues").isEmpty() ? "[]" : r.get("metavalues")).getAsJsonArray();
				for (JsonElement e : values) {
					JsonObject v = e.getAsJsonObject();
					JsonObject row = first(t("registrantmetavalue"), "registrantid", reg, "registrantmetaid", s(v, "registrantmetaid"));
					if (row == null) t("registrantmetavalue").add(row = obj("id", nextId(t("registrantmetavalue"), "id"), "eventid",
							s(first(t("registrant"), "id", reg), "eventid"), "registrantid", reg, "registrantmetaid", s(v, "registrantmetaid")));
					for (String k : v.keySet()) if (!k.equals("id")) row.addProperty(k, s(v, k));
					b.touch(s(row, "eventid"));
				}
				return obj("status", "200");
			}
			case "leaderboard/getresults":
				return leaderboard(r, ev);
			case "getNews/complete":
				return news(ev);
			case "meeting/create":
				return meetingCreate(r, ev);
			case "meeting/confirm":
			case "meeting/decline": {
				String att = s(first(arr(b.data, "users"), "userid", r.get("userid")), "attendeeid");
				JsonObject row = first(sv("persprog"), "sessionid", r.get("meetingid"), "attendeeid", att);
				if (row == null) return error("404", "Unknown meeting request");
				row.addProperty("meetingstatus", path.endsWith("confirm") ? "accepted" : "declined");
				if (r.has("message")) row.addProperty("message", r.get("message"));
				return obj("status", "200");
			}
			default:
				return null;
		}
	}

	private static boolean matches(JsonObject o, String search, String... cols) {
		if (search.trim().isEmpty()) return true;
		StringBuilder sb = new StringBuilder();
		for (String c : cols) sb.append(s(o, c)).append(' ');
		String text = sb.toString().toLowerCase();
		for (String word : search.toLowerCase().trim().split("\\s+")) if (!text.contains(word)) return false;
		return true;
	}

	private JsonArray searchAttendees(String ev, String search, String groupids) {
		JsonArray a = new JsonArray();
		List<String> groups = split(groupids);
		for (JsonObject at : where(t("attendees"), "eventid", ev)) {
			if (a.size() >= 100 || !matches(at, search, "firstname", "name", "company", "function", "email", "country")) continue;
			boolean inGroup = groups.isEmpty();
			for (String g : groups) inGroup |= first(t("groupitems"), "groupid", g, "itemtable", "attendees", "itemid", s(at, "id")) != null;
			if (inGroup) a.add(at);
		}
		return a;
	}

	private JsonObject register(Req r, String ev) {
		for (String k : new String[]{"firstname", "name", "email", "password"})
			if (!r.has(k)) return obj("status", "400", "error", "Please complete the form");
		JsonArray users = arr(b.data, "users");
		if (first(users, "login", r.get("email")) != null) return obj("status", "702", "error", "This e-mail address is already registered");
		String reg = nextId(t("registrant"), "id"), att = nextId(t("attendees"), "id"), ext = String.valueOf(Math.max(parseLong(nextId(users, "externaluserid")), parseLong(nextId(t("registrant"), "external_id"))));
		users.add(obj("login", r.get("email"), "password", r.get("password"), "userid", nextId(users, "userid"), "attendeeid", att,
				"externaluserid", ext, "role", "attendee", "userregistrantid", reg, "permissions", "loginenabled", "leadformid", ""));
		if (!ev.isEmpty()) {
			t("registrant").add(obj("id", reg, "eventid", ev, "external_id", ext, "scancode", "SC" + reg, "firstname", r.get("firstname"),
					"name", r.get("name"), "email", r.get("email"), "imageurl", "", "reg_roles", "attendee", "pubnubchannelid", "personal-" + reg));
			t("attendees").add(obj("id", att, "eventid", ev, "firstname", r.get("firstname"), "name", r.get("name"), "email", r.get("email"),
					"imageurl", "", "order_value", "0", "allowmessaging", "1", "scancode", "SC" + reg, "external_id", "etouches_" + ext, "registrantid", reg));
			b.touch(ev);
		}
		return obj("status", "200");
	}

	private JsonObject profile(String reg) {
		JsonObject g = first(t("registrant"), "id", reg);
		if (g == null) return error("404", "Unknown registrant");
		JsonObject out = g.deepCopy();
		JsonArray meta = new JsonArray(), interests = new JsonArray();
		for (JsonObject m : where(t("registrantmetavalue"), "registrantid", reg)) meta.add(m);
		for (JsonObject i : where(t("interests"), "registrantid", reg)) interests.add(i);
		out.add("metavalues", meta);
		out.add("interests", interests);
		List<JsonObject> moods = where(t("mood"), "registrantid", reg, "isdeleted", "0");
		if (!moods.isEmpty()) out.add("mood", moods.get(moods.size() - 1));
		return ok(out);
	}

	private JsonObject profileUpdate(Req r) {
		JsonObject g = first(t("registrant"), "id", r.get("registrantid"));
		if (g == null) return error("404", "Unknown registrant");
		JsonObject at = first(t("attendees"), "registrantid", s(g, "id"));
		for (String k : new String[]{"firstname", "name", "company", "function", "email", "phonenr", "description", "country", "imageurl"}) {
			if (!r.p.containsKey(k)) continue;
			g.addProperty(k, r.get(k));
			if (at != null) at.addProperty(k, r.get(k));
		}
		if (r.files.containsKey("profilepicture")) {
			String url = b.store(r.fileNames.get("profilepicture"), r.files.get("profilepicture"));
			g.addProperty("imageurl", url);
			if (at != null) at.addProperty("imageurl", url);
		}
		b.touch(s(g, "eventid"));
		return obj("status", "200", "data", "ok");
	}

	private JsonObject leaderboard(Req r, String ev) {
		List<JsonObject> rows = where(sv("points"), "eventid", ev);
		rows.sort(Comparator.comparingLong((JsonObject o) -> -parseLong(s(o, "points"))).thenComparing(o -> s(o, "registrantid")));
		int offset = r.has("offset") ? Integer.parseInt(r.get("offset")) : 0;
		int limit = r.has("limit") ? Integer.parseInt(r.get("limit")) : rows.size();
		JsonArray a = new JsonArray();
		for (int i = offset; i < rows.size() && i < offset + limit; i++) {
			JsonObject g = first(t("registrant"), "id", s(rows.get(i), "registrantid"));
			a.add(obj("registrantid", s(rows.get(i), "registrantid"), "firstname", s(g, "firstname"), "name", s(g, "name"),
					"points", s(rows.get(i), "points"), "imageurl", s(g, "imageurl"), "position", String.valueOf(i + 1)));
		}
		return ok(a);
	}

	private JsonObject news(String ev) {
		JsonArray a = new JsonArray();
		for (JsonObject n : where(t("news"), "eventid", ev))
			a.add(obj("id", s(n, "id"), "source", "news", "title", s(n, "title"), "content", s(n, "txt"), "date", s(n, "datum"),
					"imageurl", s(n, "imageurl"), "authorName", "null", "authorImage", ""));
		for (JsonObject p : where(sv("socialposts"), "eventid", ev))
			a.add(obj("id", s(p, "postid"), "source", s(p, "source"), "title", s(p, "text"), "content", s(p, "text"), "date", s(p, "timestampcreated"),
					"imageurl", s(p, "url"), "authorName", s(p, "username"), "authorImage", s(p, "imageurl")));
		return ok(a);
	}

	private JsonObject meetingCreate(Req r, String ev) {
		JsonObject u = first(arr(b.data, "users"), "userid", r.get("userid"));
		if (u == null) return error("401", "Please log in to request a meeting");
		List<String> invitees = split(r.get("invitees"));
		if (invitees.isEmpty()) return error("400", "Pick at least one invitee");
		String id = nextId(t("sessions"), "id"), start = r.get("starttime"), end = r.get("endtime");
		String date = start.contains(" ") ? start.substring(0, start.indexOf(' ')) : "";
		// Sessions carry date as dd/MM/yyyy and startdate as yyyy-MM-dd.
		String[] ymd = date.split("-");
		t("sessions").add(obj("id", id, "eventid", ev, "name", r.get("title"), "description", r.get("message"), "location", r.get("location"),
				"date", ymd.length == 3 ? ymd[2] + "/" + ymd[1] + "/" + ymd[0] : date, "startdate", date, "enddate", date, "starttime", time(start), "endtime", time(end), "meeting", "1", "allowQandA", "0", "imageurl", ""));
		JsonArray pp = sv("persprog");
		pp.add(obj("id", nextId(pp, "id"), "eventid", ev, "sessionid", id, "attendeeid", s(u, "attendeeid"), "origin", "meeting", "meetingstatus", "accepted", "meetingrole", "organizer"));
		for (String a : invitees)
			pp.add(obj("id", nextId(pp, "id"), "eventid", ev, "sessionid", id, "attendeeid", a, "origin", "meeting", "meetingstatus", "awaiting response", "meetingrole", "invitee"));
		b.touch(ev);
		return obj("status", "200", "data", obj("id", id));
	}

	/** "yyyy-MM-dd HH:mm[:ss]" or "HH:mm" as the sessions' "HHhMM". */
	private static String time(String v) {
		String t = v.contains(" ") ? v.substring(v.indexOf(' ') + 1) : v;
		return t.length() >= 5 && t.charAt(2) == ':' ? t.substring(0, 2) + "h" + t.substring(3, 5) : t;
	}

	// ---- check-in ----

	private JsonObject checkin(Req r, String action, String ev) {
		JsonArray all = sv("checkins");
		if (action.equals("add")) {
			String code = r.get("scancode");
			if (first(t("registrant"), "eventid", ev, "scancode", code) == null && first(t("attendees"), "eventid", ev, "scancode", code) == null)
				return error("404", "Unknown code: " + code);
			JsonObject c = obj("id", nextId(all, "id"), "eventid", ev, "checkinid", r.get("checkinid"), "scancode", code, "time", r.get("time"),
					"ischeckin", r.get("ischeckin"), "parenttype", r.get("parenttype"), "parentid", r.get("parentid"));
			all.add(c);
			return counts(ev, r.get("parenttype"), r.get("parentid"), s(c, "id"));
		}
		if (action.equals("checkoutall")) {
			for (String code : state(ev, r.get("parenttype"), r.get("parentid"), "1"))
				all.add(obj("id", nextId(all, "id"), "eventid", ev, "scancode", code, "time", String.valueOf(System.currentTimeMillis()),
						"ischeckin", "0", "parenttype", r.get("parenttype"), "parentid", r.get("parentid")));
			return counts(ev, r.get("parenttype"), r.get("parentid"), null);
		}
		if (action.equals("delete")) {
			JsonObject c = first(all, "id", r.get("server_id"));
			if (c == null) c = first(all, "eventid", ev, "checkinid", r.get("checkinid"));
			if (c == null) return error("404", "Unknown check-in");
			all.remove(c);
			return counts(ev, s(c, "parenttype"), s(c, "parentid"), null);
		}
		return null;
	}

	/** Scan codes whose latest record for the parent has ischeckin = state. */
	private List<String> state(String ev, String type, String parent, String state) {
		java.util.Map<String, JsonObject> last = new java.util.LinkedHashMap<>();
		for (JsonObject c : where(sv("checkins"), "eventid", ev, "parenttype", type, "parentid", parent)) {
			JsonObject prev = last.get(s(c, "scancode"));
			if (prev == null || parseLong(s(c, "time")) >= parseLong(s(prev, "time"))) last.put(s(c, "scancode"), c);
		}
		List<String> codes = new ArrayList<>();
		for (JsonObject c : last.values()) if (s(c, "ischeckin").equals(state)) codes.add(s(c, "scancode"));
		return codes;
	}

	private JsonObject counts(String ev, String type, String parent, String id) {
		String in = String.valueOf(state(ev, type, parent, "1").size()), out = String.valueOf(state(ev, type, parent, "0").size());
		boolean event = type.equals("event");
		JsonObject row = event ? first(t("checkincount"), "eventid", parent, "sessionid", "") : first(t("checkincount"), "sessionid", parent);
		if (row == null) t("checkincount").add(row = event ? obj("id", nextId(t("checkincount"), "id"), "eventid", parent)
				: obj("id", nextId(t("checkincount"), "id"), "eventid", ev, "sessionid", parent));
		row.addProperty("checkincount", in);
		row.addProperty("checkoutcount", out);
		JsonObject data = obj("checkincount", in, "checkoutcount", out);
		if (id != null) data.addProperty("id", id);
		return ok(data);
	}

	// ---- ask a question ----

	private Object question(Req r, String action, String ev) {
		String reg = b.regId(r);
		if (action.equals("get")) return questions(r, ev, reg);
		if (action.equals("add")) {
			JsonObject settings = first(t("questionsettings"), "eventid", ev), g = first(t("registrant"), "id", reg);
			// An anonymous question is answered with no asker.
			boolean anonymous = r.get("anonymous").equals("1");
			String name = anonymous ? null : r.has("askbyname") ? r.get("askbyname") : (s(g, "firstname") + " " + s(g, "name")).trim();
			String company = anonymous ? null : r.has("askbycompany") ? r.get("askbycompany") : s(g, "company");
			JsonArray qs = sv("questions");
			String moderation = s(settings, "moderation"), id = nextId(qs, "id");
			qs.add(obj("id", id, "eventid", ev, "question_registrantid", reg, "question_askedbyname", name, "question_askedbycompany", company,
					"question_description", r.get("description"), "question_answer", "", "question_answeredtimestamp", "",
					"question_questionstatus", moderation.isEmpty() || moderation.equals("none") ? "approved" : "pending",
					"question_sessionid", r.get("sessionid"), "question_speakerid", r.get("speakerid"), "question_sortorder", "0",
					"question_anonymous", r.has("anonymous") ? r.get("anonymous") : "0", "question_showonexternalscreen", "0", "question_isanswered", "0",
					"question_timestampcreated", now(), "question_isdeleted", "0"));
			return ok(obj("questionid", id));
		}
		JsonObject q = first(sv("questions"), "id", r.get("questionid"));
		if (q == null) return error("404", "Question not found");
		String id = s(q, "id");
		JsonArray votes = sv("questionvotes");
		switch (action) {
			case "addlike":
			case "adddislike":
			case "removelike":
			case "removedislike": {
				JsonObject v = first(votes, "questionid", id, "registrantid", reg);
				if (v != null) votes.remove(v);
				if (action.startsWith("add")) votes.add(obj("questionid", id, "registrantid", reg, "vote", action.substring(3)));
				return ok(obj("questionid", id, "registrant", reg, "likecount", String.valueOf(where(votes, "questionid", id, "vote", "like").size()),
						"dislikecount", String.valueOf(where(votes, "questionid", id, "vote", "dislike").size())));
			}
			case "markanswered":
				q.addProperty("question_isanswered", "1");
				return ok(obj("questionid", id, "isanswered", "1"));
			case "approve":
			case "deny":
			case "sendtospeaker": {
				String status = action.equals("approve") ? "approved" : action.equals("deny") ? "denied" : "senttospeaker";
				q.addProperty("question_questionstatus", status);
				return ok(obj("questionid", id, "questionstatus", status));
			}
			case "showonexternalscreen":
			case "removedfromexternalscreen":
				q.addProperty("question_showonexternalscreen", action.startsWith("show") ? "1" : "0");
				return ok(obj("questionid", id));
			case "delete":
				q.addProperty("question_isdeleted", "1");
				return ok(obj("questionid", id));
			case "answer": {
				q.addProperty("question_answer", r.get("answer"));
				q.addProperty("question_isanswered", "1");
				q.addProperty("question_answeredtimestamp", now());
				JsonObject out = ok(obj("questionid", id, "isanswered", "1"));
				out.addProperty("answer", r.get("answer"));
				out.addProperty("answeredtimestamp", s(q, "question_answeredtimestamp"));
				return out;
			}
			default:
				return null;
		}
	}

	private JsonObject questions(Req r, String ev, String reg) {
		List<JsonObject> list = new ArrayList<>();
		boolean moderated = r.get("moderated").equals("1");
		for (JsonObject q : where(sv("questions"), "eventid", ev, "question_isdeleted", "0")) {
			if (r.has("sessionid") && !s(q, "question_sessionid").equals(r.get("sessionid"))) continue;
			if (r.has("speakerid") && !s(q, "question_speakerid").equals(r.get("speakerid"))) continue;
			String st = s(q, "question_questionstatus");
			if (moderated && !(st.equals("approved") || st.equals("senttospeaker") || st.equals("denied") || s(q, "question_isanswered").equals("1"))) continue;
			list.add(q);
		}
		JsonArray votes = sv("questionvotes");
		Comparator<JsonObject> recent = Comparator.comparing((JsonObject q) -> s(q, "question_timestampcreated")).reversed();
		if (r.get("viewtype").equals("popular"))
			recent = Comparator.comparing((JsonObject q) -> s(q, "question_isanswered")).thenComparingInt(q ->
					where(votes, "questionid", s(q, "id"), "vote", "dislike").size() - where(votes, "questionid", s(q, "id"), "vote", "like").size()).thenComparing(recent);
		list.sort(recent);
		int offset = r.has("offset") ? Integer.parseInt(r.get("offset")) : 0, limit = r.has("limit") ? Integer.parseInt(r.get("limit")) : 10;
		JsonArray qs = new JsonArray();
		JsonObject regs = new JsonObject();
		for (int i = offset; i < list.size() && i < offset + limit; i++) {
			JsonObject q = list.get(i), out = new JsonObject();
			out.addProperty("question_questionid", s(q, "id"));
			for (String k : q.keySet()) if (k.startsWith("question_")) out.addProperty(k, s(q, k));
			out.addProperty("question_eventid", ev);
			JsonObject mine = first(votes, "questionid", s(q, "id"), "registrantid", reg);
			out.addProperty("registrant_id", reg);
			out.addProperty("like_count", String.valueOf(where(votes, "questionid", s(q, "id"), "vote", "like").size()));
			out.addProperty("dislike_count", String.valueOf(where(votes, "questionid", s(q, "id"), "vote", "dislike").size()));
			out.add("like_dislike", mine == null ? null : el(s(mine, "vote")));
			qs.add(out);
			JsonObject g = first(t("registrant"), "id", s(q, "question_registrantid"));
			if (g != null) {
				JsonObject rg = new JsonObject();
				for (String k : new String[]{"id", "external_id", "eventid", "scancode", "name", "firstname", "imageurl", "email", "company"})
					rg.addProperty("registrant_" + k, s(g, k));
				regs.add(s(g, "id"), rg);
			}
		}
		return ok(obj("question", qs, "registrant", regs));
	}

	// ---- activity feed, new version ----

	/** The event's topics with the registrant's subscription, as listChannels and getEvent send them. */
	JsonArray channels(String ev, String reg) {
		JsonArray a = new JsonArray();
		for (JsonObject c : where(sv("channels"), "eventid", ev)) {
			JsonObject o = c.deepCopy();
			o.addProperty("subscribed", first(sv("channelsubscriptions"), "channelid", s(c, "channelid"), "registrantid", reg) != null ? "1" : "0");
			a.add(o);
		}
		return a;
	}

	private Object feed(Req r, String path, String ev) {
		String reg = r.get("registrantid");
		JsonArray posts = sv("feedposts"), likes = sv("feedlikes");
		switch (path) {
			case "speaker/following": {
				JsonArray a = new JsonArray();
				for (JsonObject sp : where(t("speakers"), "eventid", ev))
					a.add(obj("id", s(sp, "id"), "eventid", ev, "external_id", s(sp, "ExternalId"), "sessionid", s(sp, "sessionid"), "name", s(sp, "name"),
							"company", s(sp, "company"), "function", s(sp, "function"), "description", s(sp, "description"), "imageurl", s(sp, "imageurl"),
							"order", s(sp, "order_value"), "email", s(sp, "Email"), "registrantid", s(sp, "registrantid"),
							"follower", first(sv("speakerfollows"), "speakerid", s(sp, "id"), "registrantid", reg) != null ? "1" : "0", "loggingpath", s(sp, "loggingpath")));
				return ok(a);
			}
			case "speaker/follow":
			case "speaker/unfollow": {
				if (first(t("speakers"), "id", r.get("speakerid")) == null) return error("404", "Unknown speaker");
				JsonObject f = first(sv("speakerfollows"), "speakerid", r.get("speakerid"), "registrantid", reg);
				if (f != null) sv("speakerfollows").remove(f);
				if (path.endsWith("/follow")) sv("speakerfollows").add(obj("speakerid", r.get("speakerid"), "registrantid", reg));
				// "1" is the client's success flag in both directions.
				return ok(obj("follower", "1"));
			}
			case "activityFeedChannel/listChannels":
				return ok(channels(ev, reg));
			case "activityFeedChannel/subscribe":
			case "activityFeedChannel/unsubscribe": {
				String ch = r.get("activityfeedchannelid");
				if (first(sv("channels"), "channelid", ch) == null) return error("404", "Unknown topic");
				JsonObject f = first(sv("channelsubscriptions"), "channelid", ch, "registrantid", reg);
				if (f != null) sv("channelsubscriptions").remove(f);
				if (path.endsWith("/subscribe")) sv("channelsubscriptions").add(obj("channelid", ch, "registrantid", reg));
				return ok(obj("subscribed", "1"));
			}
			case "activityFeed/listPosts":
				return listPosts(r, ev, reg);
			case "activityFeed/addPost":
			case "activityFeed/addComment": {
				JsonObject g = first(t("registrant"), "id", reg);
				boolean comment = path.endsWith("addComment");
				if (comment && first(posts, "postid", r.get("parentpostid")) == null) return error("404", "Unknown post");
				String type = r.has("url") ? "picture" : "text", source = first(t("speakers"), "registrantid", reg) != null && !reg.isEmpty() ? "speaker"
						: s(g, "reg_roles").contains("moderator") ? "organizer" : "attendee";
				JsonObject p = obj("postid", String.valueOf(Math.max(1000, parseLong(nextId(posts, "postid")))), "eventid", ev, "sessionid", r.get("sessionid"),
						"parentpostid", comment ? r.get("parentpostid") : "", "type", type, "subtype", "", "source", "", "sourcetype", source,
						"text", r.get("text"), "url", r.get("url"), "timestampcreated", now(), "channelid", comment ? "" : r.get("channelid"),
						"location", r.get("location"), "registrantid", reg, "mentions", comment ? "" : r.get("mentions"));
				posts.add(p);
				return ok(single(post(p, reg)));
			}
			case "activityFeed/getPost": {
				JsonObject p = first(posts, "eventid", ev, "postid", r.get("postid"));
				return p == null ? error("404", "Unknown post") : ok(single(post(p, reg)));
			}
			case "activityFeed/listcomments": {
				List<JsonObject> list = where(posts, "eventid", ev, "parentpostid", r.get("postid"));
				list.sort(Comparator.comparing(o -> s(o, "timestampcreated")));
				JsonArray a = new JsonArray();
				for (JsonObject p : page(list, r)) a.add(post(p, reg));
				return ok(a);
			}
			case "activityFeed/likeby": {
				JsonArray a = new JsonArray();
				for (JsonObject l : page(where(likes, "postid", r.get("postid")), r)) {
					JsonObject g = first(t("registrant"), "id", s(l, "registrantid"));
					if (g == null) continue;
					JsonObject o = new JsonObject();
					for (String k : new String[]{"id", "eventid", "scancode", "name", "firstname", "description", "imageurl", "email", "function", "company", "address", "country", "pubnubchannelid"})
						o.addProperty(k, s(g, k));
					a.add(o);
				}
				return ok(a);
			}
			case "activityFeed/addlike":
			case "activityFeed/removelike": {
				JsonObject p = first(posts, "eventid", ev, "postid", r.get("postid"));
				if (p == null) return error("404", "Unknown post");
				JsonObject l = first(likes, "postid", s(p, "postid"), "registrantid", reg);
				if (l != null) likes.remove(l);
				if (path.endsWith("addlike")) likes.add(obj("postid", s(p, "postid"), "registrantid", reg));
				JsonObject out = post(p, reg);
				return ok(single(obj("liked", s(out, "liked"), "numberoflikes", s(out, "numberoflikes"), "lastlikeby", s(out, "lastlikeby"))));
			}
			default:
				return null;
		}
	}

	private static JsonArray single(JsonElement e) {
		JsonArray a = new JsonArray();
		a.add(e);
		return a;
	}

	private static List<JsonObject> page(List<JsonObject> list, Req r) {
		int offset = r.has("offset") ? Integer.parseInt(r.get("offset")) : 0, limit = r.has("limit") ? Integer.parseInt(r.get("limit")) : 25;
		return list.subList(Math.min(offset, list.size()), Math.min(list.size(), offset + limit));
	}

	private static boolean social(JsonObject p) {
		String st = s(p, "sourcetype");
		return st.equals("twitter") || st.equals("facebook") || st.equals("instagram");
	}

	private JsonObject listPosts(Req r, String ev, String reg) {
		List<JsonObject> nativePosts = new ArrayList<>(), socialPosts = new ArrayList<>();
		String hashtag = r.get("hashtag").replace("#", "").toLowerCase();
		for (JsonObject p : where(sv("feedposts"), "eventid", ev, "parentpostid", "")) {
			if (r.has(s(p, "sourcetype") + "posts") && r.get(s(p, "sourcetype") + "posts").equals("no")) continue;
			if (r.has("activityfeedchannelid") && !s(p, "channelid").equals(r.get("activityfeedchannelid"))) continue;
			if (!hashtag.isEmpty() && !decode(s(p, "text")).toLowerCase().matches("(?s).*#" + java.util.regex.Pattern.quote(hashtag) + "\\b.*")) continue;
			(social(p) ? socialPosts : nativePosts).add(p);
		}
		Comparator<JsonObject> order = Comparator.comparing((JsonObject p) -> s(p, "timestampcreated")).reversed();
		if (r.get("filter").equals("mostpopular"))
			order = Comparator.comparingInt((JsonObject p) -> -where(sv("feedlikes"), "postid", s(p, "postid")).size()).thenComparing(order);
		nativePosts.sort(order);
		List<JsonObject> out = new ArrayList<>(page(nativePosts, r));
		if (!r.get("isactivityfeed").equals("yes")) out.addAll(socialPosts);
		out.sort(order);
		JsonArray a = new JsonArray();
		for (JsonObject p : out) a.add(post(p, reg));
		JsonArray deleted = sv("deletedfeedposts");
		StringBuilder ids = new StringBuilder();
		for (JsonElement d : deleted) ids.append(ids.length() > 0 ? "," : "").append(d.getAsString());
		return ok(obj("posts", a, "deletedposts", ids.toString()));
	}

	private static String decode(String text) {
		try {
			return URLDecoder.decode(text.replace("+", "%2B"), "UTF-8");
		} catch (Exception e) {
			return text;
		}
	}

	/** A post as the new feed reads it: counts, the viewer's like, its author and mentions. */
	private JsonObject post(JsonObject p, String viewer) {
		String id = s(p, "postid");
		List<JsonObject> likes = where(sv("feedlikes"), "postid", id);
		JsonObject last = likes.isEmpty() ? null : first(t("registrant"), "id", s(likes.get(likes.size() - 1), "registrantid"));
		JsonObject g = first(t("registrant"), "id", s(p, "registrantid"));
		JsonObject at = g == null ? null : first(t("attendees"), "registrantid", s(g, "id"));
		JsonObject author = g == null
				? obj("authorid", "", "username", s(p, "username"), "registrantid", "", "attendeeid", "", "firstname", s(p, "firstname"), "name", s(p, "name"), "imageurl", s(p, "imageurl"))
				: obj("authorid", s(g, "id"), "username", s(g, "email"), "registrantid", s(g, "id"), "attendeeid", s(at, "id"), "firstname", s(g, "firstname"), "name", s(g, "name"), "imageurl", s(g, "imageurl"));
		JsonArray mentions = new JsonArray();
		for (String m : split(s(p, "mentions"))) {
			JsonObject mg = first(t("registrant"), "id", m);
			if (mg != null) mentions.add(obj("id", m, "firstname", s(mg, "firstname"), "name", s(mg, "name")));
		}
		return obj("postid", id, "sessionid", s(p, "sessionid"), "parentpostid", s(p, "parentpostid"), "numberoflikes", String.valueOf(likes.size()),
				"numberofcomments", String.valueOf(where(sv("feedposts"), "parentpostid", id).size()), "type", s(p, "type"), "eventid", s(p, "eventid"),
				"timestampcreated", s(p, "timestampcreated"), "url", s(p, "url"), "text", s(p, "text"),
				"liked", first(sv("feedlikes"), "postid", id, "registrantid", viewer) != null && !viewer.isEmpty() ? "1" : "0",
				"source", s(p, "source"), "subtype", s(p, "subtype"), "channelid", s(p, "channelid"), "sourcetype", s(p, "sourcetype"),
				"lastlikeby", last == null ? "" : (s(last, "firstname") + " " + s(last, "name")).trim(), "location", s(p, "location"),
				"author", author, "mentions", mentions);
	}

	// ---- activity feed, first version ----

	private Object oldFeed(Req r, String action, String ev) {
		JsonArray posts = sv("posts"), likes = sv("postlikes");
		String att = r.get("attendeeid");
		switch (action) {
			case "posts": {
				JsonArray a = new JsonArray();
				for (JsonObject p : where(posts, "eventid", ev)) {
					if (r.has("parentpostid") ? !s(p, "parentpostid").equals(r.get("parentpostid"))
							: !s(p, "parentpostid").isEmpty() || !s(p, "sessionid").equals(r.get("sessionid"))) continue;
					JsonObject o = new JsonObject();
					for (String k : p.keySet()) if (!s(p, k).isEmpty() && !k.equals("attendeeid")) o.addProperty(k, s(p, k));
					JsonObject au = first(t("attendees"), "id", s(p, "attendeeid"));
					o.addProperty("liked", first(likes, "postid", s(p, "postid"), "attendeeid", att) != null && !att.isEmpty() ? "1" : "0");
					o.addProperty("numberoflikes", String.valueOf(where(likes, "postid", s(p, "postid")).size()));
					o.addProperty("numberofcomments", String.valueOf(where(posts, "parentpostid", s(p, "postid")).size()));
					o.add("author", obj("username", s(au, "email"), "attendeeid", s(p, "attendeeid"), "firstname", s(au, "firstname"), "name", s(au, "name"), "imageurl", s(au, "imageurl")));
					a.add(o);
				}
				return ok(a);
			}
			case "socialmedia": {
				JsonArray a = new JsonArray();
				for (JsonObject p : where(sv("socialposts"), "eventid", ev))
					a.add(obj("id", s(p, "id"), "postid", s(p, "postid"), "eventid", ev, "type", s(p, "type"), "subtype", "", "source", s(p, "source"),
							"text", s(p, "text"), "timestampcreated", s(p, "timestampcreated"), "url", s(p, "url"), "liked", "0", "numberoflikes", "0",
							"numberofcomments", "null", "username", s(p, "username"), "attendeeid", "null", "firstname", "null", "name", "null", "imageurl", s(p, "imageurl")));
				return ok(a);
			}
			case "leaderboard": {
				JsonArray a = new JsonArray();
				for (JsonObject au : where(t("attendees"), "eventid", ev)) {
					String id = s(au, "id");
					int score = 0;
					for (JsonObject p : where(posts, "eventid", ev, "attendeeid", id)) score += 10 + 5 * where(likes, "postid", s(p, "postid")).size();
					a.add(obj("id", id, "eventid", ev, "attendeeid", id, "score", String.valueOf(score), "username", s(au, "email"),
							"firstname", s(au, "firstname"), "name", s(au, "name"), "imageurl", s(au, "imageurl")));
				}
				return ok(a);
			}
			case "post": {
				if (first(t("attendees"), "id", att) == null) return error("401", "Please log in to post");
				String id = nextId(posts, "postid");
				String url = r.files.containsKey("image") ? b.store(r.fileNames.get("image"), r.files.get("image")) : "";
				posts.add(obj("id", id, "postid", id, "eventid", ev, "sessionid", r.get("sessionid"), "parentpostid", r.get("parentpostid"),
						"type", url.isEmpty() ? "text" : "picture", "subtype", "", "source", "activityfeed", "text", r.get("text"),
						"timestampcreated", now(), "url", url, "attendeeid", att));
				return obj("status", "200", "data", obj("id", id));
			}
			case "like": {
				JsonObject p = first(posts, "postid", r.get("postid"));
				if (p == null) return error("404", "Unknown post");
				if (att.isEmpty()) return error("401", "Please log in to like");
				JsonObject l = first(likes, "postid", s(p, "postid"), "attendeeid", att);
				if (l != null) likes.remove(l);
				if (r.get("like").equals("1") || r.get("like").equals("true")) likes.add(obj("postid", s(p, "postid"), "attendeeid", att));
				return obj("status", "200", "data", obj("numberoflikes", String.valueOf(where(likes, "postid", s(p, "postid")).size())));
			}
			default:
				return null;
		}
	}

	// ---- chat conversations ----

	private Object conversation(Req r, String action, String ev) {
		JsonArray convs = sv("conversations");
		String me = b.regId(r);
		switch (action) {
			case "get": {
				JsonArray a = new JsonArray();
				for (JsonObject c : where(convs, "eventid", ev)) {
					if (!split(s(c, "participants")).contains(me)) continue;
					JsonObject o = new JsonObject();
					for (String k : new String[]{"id", "eventid", "name", "imageurl", "pubnubchannelid", "initiatorid", "allowreply", "public", "fromorganizer"})
						o.addProperty(k, s(c, k));
					if (s(c, "name").isEmpty()) o.add("name", JsonNull.INSTANCE); // a conversation without a name has a null one
					JsonArray parts = new JsonArray();
					for (String id : split(s(c, "participants"))) {
						JsonObject g = first(t("registrant"), "id", id);
						if (g == null) continue;
						JsonObject pg = g.deepCopy();
						pg.remove("reg_roles");
						pg.addProperty("status", "joined");
						parts.add(pg);
					}
					o.add("participants", parts);
					a.add(o);
				}
				return ok(a);
			}
			case "add": {
				List<String> regs = split(r.get("registrants"));
				if (regs.size() < 2) return error("400", "A conversation needs two participants");
				String id = nextId(convs, "id");
				convs.add(obj("id", id, "eventid", ev, "name", r.get("name"), "imageurl", "", "pubnubchannelid", r.get("pubnubchannelid"),
						"initiatorid", me.isEmpty() ? regs.get(regs.size() - 1) : me, "allowreply", "1", "public", "0", "fromorganizer", "0",
						"participants", String.join(",", regs)));
				return ok(obj("id", id));
			}
			case "edit":
			case "leave": {
				JsonObject c = first(convs, "id", r.get("id"));
				if (c == null) return error("404", "Unknown conversation");
				if (action.equals("edit")) {
					if (r.p.containsKey("name")) c.addProperty("name", r.get("name"));
					if (r.has("registrants")) c.addProperty("participants", String.join(",", split(r.get("registrants"))));
				} else {
					List<String> parts = split(s(c, "participants"));
					parts.remove(me);
					c.addProperty("participants", String.join(",", parts));
				}
				return ok(obj("id", s(c, "id")));
			}
			default:
				return null;
		}
	}
}
