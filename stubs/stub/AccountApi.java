/*
 * Stand-in (not the real sign-in/account server): the SDK's account API under /account/ on
 * api.galvano.example. It keeps the users, tokens and changes it is sent and answers from them:
 * {"status":1,"result":{...}}, or {"status":0,"error":{"errorCode":n,"errorType":"..."}} as
 * JoypleAPIError reads it (HTTP 401 for a token it doesn't know).
 */
package stub;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountApi {

	static class User {
		String userKey, udid, nickname = "", email, password, greeting = "", profileImg = "";
		int gender, birthday;
	}

	private static final Map<String, User> users = new HashMap<String, User>();
	private static final Map<String, User> accessTokens = new HashMap<String, User>();
	private static final Map<String, User> refreshTokens = new HashMap<String, User>();
	private static int nextUserKey = 100001;
	/** Users whose email link found another owner's account, with that account. */
	private static final Map<String, User> pendingMerges = new HashMap<String, User>();

	public static void register() {
		StubServer.handle("/account/", new StubServer.Area() {
			public void handle(StubServer.Recorded request, HttpExchange exchange) throws IOException {
				synchronized (AccountApi.class) {
					try {
						answer(request, exchange);
					} catch (JSONException e) {
						throw new RuntimeException(e);
					}
				}
			}
		});
	}

	private static void answer(StubServer.Recorded request, HttpExchange ex) throws IOException, JSONException {
		Map<String, String> p = params(request);
		String path = request.path.substring("/account/".length());
		if (path.startsWith("customer")) {
			StringBuilder html = new StringBuilder("<html><body><h1>Customer service</h1>");
			for (Map.Entry<String, String> e : p.entrySet()) {
				html.append("<p>").append(e.getKey()).append('=').append(e.getValue().replace("<", "&lt;")).append("</p>");
			}
			StubServer.respond(ex, 200, "text/html; charset=utf-8", html.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8));
			return;
		}
		if (path.equals("login")) {
			login(p, ex);
			return;
		}
		if (path.equals("find_pw") || path.equals("check")) {
			User owner = byEmail(p.get("email"));
			if (path.equals("check")) {
				// no email asked about: nothing to tell, so no "game_exists"
				ok(ex, p.get("email") == null || p.get("email").isEmpty() ? new JSONObject()
						: new JSONObject().put("game_exists", owner == null ? 0 : 1));
			} else if (owner == null) {
				error(ex, 200, -102, "NOT_EXIST_EMAIL");
			} else {
				ok(ex, new JSONObject());
			}
			return;
		}
		User user = accessTokens.get(p.get("access_token"));
		if (user == null) {
			error(ex, 401, -104, "INVALID_TOKEN");
			return;
		}
		if (path.equals("token")) {
			if (refreshTokens.get(p.get("refresh_token")) != user) {
				error(ex, 401, -104, "INVALID_TOKEN");
				return;
			}
			accessTokens.remove(p.get("access_token"));
			refreshTokens.remove(p.get("refresh_token"));
			ok(ex, issueTokens(user));
		} else if (path.equals("logout")) {
			accessTokens.remove(p.get("access_token"));
			ok(ex, new JSONObject());
		} else if (path.equals("profile")) {
			ok(ex, profile(user, String.valueOf(p.get("scope")), p.get("game_code")));
		} else if (path.equals("email_change")) {
			if (byEmail(p.get("email")) != null) {
				error(ex, 200, -113, "DUPLICATED_EMAIL");
				return;
			}
			user.email = p.get("email");
			ok(ex, new JSONObject());
		} else if (path.equals("pw_check")) {
			if (user.password == null || !user.password.equals(p.get("pw"))) {
				error(ex, 200, -105, "INVALID_PASSWORD");
				return;
			}
			ok(ex, new JSONObject());
		} else if (path.equals("pw_change")) {
			user.password = p.get("pw");
			ok(ex, new JSONObject());
		} else if (path.equals("auth_email")) {
			if (user.email == null) {
				error(ex, 200, -106, "NO_EMAIL");
				return;
			}
			ok(ex, new JSONObject().put("email", user.email));
		} else if (path.equals("link")) {
			if (p.get("uid") == null || p.get("sns_key") == null) {
				error(ex, 200, -100, "INVALID_PARAMETER");
			} else if (byEmail(p.get("uid")) != null) {
				// the owner's account, and whether this user may merge into it: a guest (2) may, else 1
				User owner = byEmail(p.get("uid"));
				pendingMerges.put(user.userKey, owner);
				StubServer.respondJson(ex, 200, new JSONObject().put("status", 0)
						.put("error", new JSONObject().put("errorCode", -113).put("errorType", "DUPLICATED_EMAIL"))
						.put("result", new JSONObject().put("account_id", owner.email).put("userkey", owner.userKey)
								.put("dup_type", user.email == null ? 2 : 1)).toString());
			} else {
				user.email = p.get("uid");
				user.password = p.get("sns_key");
				ok(ex, new JSONObject().put("userkey", user.userKey).put("login_type", p.get("login_type")));
			}
		} else if (path.equals("profile_img")) {
			int size = request.body.length;
			user.profileImg = "https://api.galvano.example/account/img/" + user.userKey;
			ok(ex, new JSONObject().put("profile_img", user.profileImg).put("size", size));
		} else if (path.equals("nickname")) {
			if (p.get("nickname") == null || p.get("nickname").trim().isEmpty()) {
				error(ex, 200, -107, "INVALID_NICKNAME");
				return;
			}
			user.nickname = p.get("nickname");
			ok(ex, new JSONObject().put("nickname", user.nickname));
		} else if (path.equals("greeting")) {
			user.greeting = String.valueOf(p.get("msg"));
			ok(ex, new JSONObject().put("greeting", user.greeting));
		} else if (path.equals("additional")) {
			if (p.containsKey("gender")) {
				user.gender = Integer.parseInt(p.get("gender"));
			}
			if (p.containsKey("birthday")) {
				user.birthday = Integer.parseInt(p.get("birthday"));
			}
			ok(ex, new JSONObject().put("gender", user.gender).put("birthday", user.birthday));
		} else if (path.equals("merge")) {
			// the user whose link found another owner's account moves its device to that account and is gone
			User owner = user.userKey.equals(p.get("userkey")) && user.email == null ? pendingMerges.remove(user.userKey) : null;
			if (owner == null) {
				error(ex, 200, -114, "NO_MERGE_ACCOUNT");
				return;
			}
			owner.udid = user.udid;
			remove(user);
			ok(ex, new JSONObject().put("userkey", owner.userKey));
		} else if (path.equals("withdraw")) {
			remove(user);
			ok(ex, new JSONObject());
		} else if (path.equals("adid")) {
			ok(ex, new JSONObject());
		} else {
			error(ex, 404, -404, "NOT_FOUND");
		}
	}

	/** Guests (login_type 1) sign in by device; other types by email ("uid") and password ("sns_key"). */
	private static void login(Map<String, String> p, HttpExchange ex) throws IOException, JSONException {
		User user = null;
		if ("1".equals(p.get("login_type")) && p.get("udid") != null && !p.get("udid").isEmpty()) {
			for (User u : users.values()) {
				if (p.get("udid").equals(u.udid)) {
					user = u;
				}
			}
			if (user == null) {
				user = new User();
				user.userKey = String.valueOf(nextUserKey++);
				user.udid = p.get("udid");
				user.nickname = "Guest" + user.userKey;
				users.put(user.userKey, user);
			}
		} else {
			User owner = byEmail(p.get("uid"));
			if (owner != null && owner.password != null && owner.password.equals(p.get("sns_key"))) {
				user = owner;
			}
		}
		if (user == null) {
			error(ex, 200, -101, "INVALID_ACCOUNT");
			return;
		}
		ok(ex, issueTokens(user));
	}

	private static JSONObject issueTokens(User user) throws JSONException {
		String access = UUID.randomUUID().toString();
		String refresh = UUID.randomUUID().toString();
		accessTokens.put(access, user);
		refreshTokens.put(refresh, user);
		return new JSONObject().put("access_token", access).put("refresh_token", refresh).put("userkey", user.userKey);
	}

	private static JSONObject profile(User user, String scope, String gameCode) throws JSONException {
		JSONObject profile = new JSONObject();
		if (scope.contains("user_info")) {
			profile.put("user_info", new JSONObject().put("userkey", user.userKey).put("nickname", user.nickname)
					.put("email", user.email == null ? "" : user.email).put("greeting", user.greeting)
					.put("gender", user.gender).put("birthday", user.birthday).put("profile_img", user.profileImg));
		}
		if (scope.contains("services")) {
			JSONArray services = new JSONArray();
			services.put(new JSONObject().put("service_type", "guest").put("is_connected", user.udid != null ? 1 : 0));
			services.put(new JSONObject().put("service_type", "joyple").put("is_connected", user.email != null ? 1 : 0));
			profile.put("services", services);
		}
		if (scope.contains("devices")) {
			profile.put("devices", new JSONArray().put(new JSONObject().put("udid", user.udid == null ? "" : user.udid)));
		}
		if (scope.contains("games")) {
			profile.put("games", new JSONArray().put(new JSONObject().put("game_code", gameCode)));
		}
		return profile;
	}

	/** Drops a user with its tokens. */
	private static void remove(User user) {
		users.remove(user.userKey);
		accessTokens.values().removeIf(u -> u == user);
		refreshTokens.values().removeIf(u -> u == user);
	}

	private static User byEmail(String email) {
		if (email == null) {
			return null;
		}
		for (User u : users.values()) {
			if (email.equals(u.email)) {
				return u;
			}
		}
		return null;
	}

	private static void ok(HttpExchange ex, JSONObject result) throws IOException, JSONException {
		StubServer.respondJson(ex, 200, new JSONObject().put("status", 1).put("result", result).toString());
	}

	private static void error(HttpExchange ex, int http, int code, String type) throws IOException, JSONException {
		StubServer.respondJson(ex, http, new JSONObject().put("status", 0)
				.put("error", new JSONObject().put("errorCode", code).put("errorType", type)).toString());
	}

	/** The query, form body or multipart form fields of a request. */
	static Map<String, String> params(StubServer.Recorded r) throws IOException {
		Map<String, String> p = new LinkedHashMap<String, String>();
		String form = r.query == null ? "" : r.query;
		String type = r.contentType == null ? "" : r.contentType;
		if (type.startsWith("application/x-www-form-urlencoded")) {
			form += "&" + r.bodyText();
		} else if (type.startsWith("multipart/form-data")) {
			String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
			for (String part : new String(r.body, StandardCharsets.ISO_8859_1).split(boundary)) {
				int nameAt = part.indexOf("name=\"");
				int bodyAt = part.indexOf("\r\n\r\n");
				if (nameAt >= 0 && bodyAt > 0 && !part.contains("filename=")) {
					String name = part.substring(nameAt + 6, part.indexOf('"', nameAt + 6));
					p.put(name, part.substring(bodyAt + 4, part.length() - 2));
				}
			}
		}
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				p.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return p;
	}
}
