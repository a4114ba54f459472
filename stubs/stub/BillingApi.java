/*
 * Stand-in (not the real billing server): the SDK's billing API under /billing/ on the API host.
 * It gives each market's info (Alipay's app id and RSA private key encrypted with the client
 * secret, as CryptUtil.deCrypt opens them), issues 20-character payment keys, keeps the receipts
 * saved with them, restores the kept receipts' payment keys and checks subscriptions by their
 * receipt. Answers {"status":1,"result":{...}} or {"status":0,"error":{"errorCode":n,...}}; a test
 * may ask for error answers (e.g. -117) with failNext. It checks no payment with any store.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class BillingApi {

	/** Market info by market code; ALIPAY's appid and appsecret are encrypted per request. */
	public static final Map<Integer, JSONObject> marketInfo = new HashMap<Integer, JSONObject>();
	/** Issued payment keys with the token request that asked for them. */
	public static final Map<String, JSONObject> paymentKeys = new LinkedHashMap<String, JSONObject>();
	/** Kept receipts by payment key. */
	public static final Map<String, JSONObject> receipts = new LinkedHashMap<String, JSONObject>();
	private static final Map<String, int[]> failures = new HashMap<String, int[]>();
	private static final SecureRandom random = new SecureRandom();
	private static final KeyPair alipayKeys;

	public static final String ALIPAY_APP_ID = "2021000000000001";

	static {
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(2048);
			alipayKeys = generator.generateKeyPair();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		reset();
	}

	public static void register() {
		StubServer.handle("/billing/", new StubServer.Area() {
			public void handle(StubServer.Recorded request, HttpExchange exchange) throws IOException {
				String path = request.path.substring("/billing".length());
				JSONObject answer;
				synchronized (receipts) {
					int[] fail = failures.get(path);
					if (fail != null && fail[1]-- > 0) {
						if (fail[0] == 0) {
							StubServer.respond(exchange, 500, "text/plain", new byte[0]);
							return;
						}
						answer = error(fail[0], "REQUESTED_BY_TEST");
					} else {
						try {
							answer = answer(path, new JSONObject(request.bodyText().isEmpty() ? "{}" : request.bodyText()));
						} catch (Exception e) {
							answer = error(400, "BAD_REQUEST " + e.getMessage());
						}
					}
				}
				StubServer.respondJson(exchange, 200, answer.toString());
			}
		});
	}

	/** The next times requests to path (e.g. "/receipt") answer errorCode; 0 answers nothing readable. */
	public static void failNext(String path, int errorCode, int times) {
		synchronized (receipts) {
			failures.put(path, new int[]{errorCode, times});
		}
	}

	public static void reset() {
		synchronized (receipts) {
			paymentKeys.clear();
			receipts.clear();
			failures.clear();
			marketInfo.clear();
			try {
				marketInfo.put(1, new JSONObject().put("market", "GOOGLE"));
				marketInfo.put(2, new JSONObject().put("market", "ONESTORE"));
				marketInfo.put(3, new JSONObject().put("market", "MYCARD").put("service_status", 1));
				marketInfo.put(4, new JSONObject().put("market", "ALIPAY").put("service_status", 1)
						.put("callbackurl", "https://api.galvano.example/billing/alipay/notify"));
				marketInfo.put(6, new JSONObject().put("market", "AMAZON"));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
	}

	private static JSONObject answer(String path, JSONObject in) throws Exception {
		String secret = in.optString("client_secret");
		String userKey = in.optString("userkey");
		JSONObject market = marketInfo.get(in.optInt("market_code"));
		if (secret.isEmpty() || market == null) {
			return error(-3401, "INVALID_CLIENT_OR_MARKET");
		}
		if (path.equals("/market_info")) {
			JSONObject info = new JSONObject(market.toString());
			if (in.optInt("market_code") == 4) {
				info.put("appid", encrypt(ALIPAY_APP_ID, secret));
				info.put("appsecret", encrypt(Base64.getEncoder().encodeToString(alipayKeys.getPrivate().getEncoded()), secret));
			}
			return ok(new JSONObject().put("market_info", info));
		}
		if (!userKey.matches("\\d+")) {
			return error(-3420, "INVALID_USERKEY");
		}
		if (path.equals("/token")) {
			StringBuilder key = new StringBuilder();
			while (key.length() < 20) {
				key.append("ABCDEFGHJKLMNPQRSTUVWXYZ0123456789".charAt(random.nextInt(34)));
			}
			paymentKeys.put(key.toString(), in);
			return ok(new JSONObject().put("payment_key", key.toString()));
		}
		if (path.equals("/receipt")) {
			String paymentKey = in.optString("payment_key");
			if (!paymentKeys.containsKey(paymentKey)) {
				return error(-4, "INVALID_PAYMENT_KEY");
			}
			if (receipts.containsKey(paymentKey)) {
				return error(-3419, "ALREADY_SAVED_RECEIPT");
			}
			if (in.optString("receipt").isEmpty()) {
				return error(-5, "INVALID_RECEIPT");
			}
			receipts.put(paymentKey, in);
			return ok(new JSONObject().put("payment_key", paymentKey));
		}
		if (path.equals("/subscription_check")) {
			for (JSONObject receipt : receipts.values()) {
				if (receipt.optBoolean("is_subscription") && receipt.optString("receipt").equals(in.optString("transaction_id"))) {
					return ok(new JSONObject().put("transaction_id", in.optString("transaction_id")).put("is_valid", 1));
				}
			}
			return error(-3422, "INVALID_SUBSCRIPTION");
		}
		if (path.equals("/restore")) {
			JSONArray keys = new JSONArray();
			for (JSONObject receipt : receipts.values()) {
				if (receipt.optString("userkey").equals(userKey) && receipt.optInt("market_code") == in.optInt("market_code")
						&& !receipt.optBoolean("restored")) {
					receipt.put("restored", true);
					keys.put(receipt.optString("payment_key"));
				}
			}
			return keys.length() == 0 ? error(-3421, "NOT_EXIST_RESTORE_ITEM") : ok(new JSONObject().put("payment_key", keys));
		}
		return error(404, "NOT_FOUND");
	}

	/** AES/CBC/PKCS5Padding, key the first 16 bytes of SHA-256(key text), zero IV, Base64. */
	static String encrypt(String text, String key) throws Exception {
		byte[] hash = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Arrays.copyOf(hash, 16), "AES"), new IvParameterSpec(new byte[16]));
		return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
	}

	private static JSONObject ok(JSONObject result) throws Exception {
		return new JSONObject().put("status", 1).put("result", result);
	}

	private static JSONObject error(int code, String type) {
		try {
			return new JSONObject().put("status", 0).put("error", new JSONObject().put("errorCode", code).put("errorType", type));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
