/*
 * Stand-in (not the real log collector): the tracker's log collector (live and QA hosts,
 * /collect/v2/logs) and the SDK's debug endpoint (/debug/save) on the stand-in server. StubServer
 * records every posted body; the collector accepts a {"logs":[...]} body and answers with how many
 * logs it took, the debug endpoint saves any JSON record and answers with its count. A test may
 * have the collector's next answer be a bare error status with failNext.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

public class LogCollector {
	public static final String LOGS = "/collect/v2/logs";
	public static final String DEBUG = "/debug/save";
	private static int failStatus;

	/** The collector's next answer is this status with no body. */
	public static synchronized void failNext(int status) {
		failStatus = status;
	}

	private static synchronized int takeFailure() {
		int status = failStatus;
		failStatus = 0;
		return status;
	}

	public static void register() {
		StubServer.handle(LOGS, new StubServer.Area() {
			public void handle(StubServer.Recorded request, HttpExchange exchange) throws IOException {
				int status = takeFailure();
				if (status != 0) {
					StubServer.respond(exchange, status, "text/plain", new byte[0]);
					return;
				}
				try {
					int logs = new JSONObject(request.bodyText()).getJSONArray("logs").length();
					StubServer.respondJson(exchange, 200, "{\"status\":\"ok\",\"logs\":" + logs + "}");
				} catch (JSONException e) {
					StubServer.respondJson(exchange, 400, "{\"status\":\"error\",\"message\":" + JSONObject.quote(e.getMessage()) + "}");
				}
			}
		});
		StubServer.handle(DEBUG, new StubServer.Area() {
			public void handle(StubServer.Recorded request, HttpExchange exchange) throws IOException {
				try {
					JSONObject record = new JSONObject(request.bodyText());
					StubServer.respondJson(exchange, 200, "{\"status\":\"ok\",\"count\":" + record.optInt("count") + "}");
				} catch (JSONException e) {
					StubServer.respondJson(exchange, 400, "{\"status\":\"error\",\"message\":" + JSONObject.quote(e.getMessage()) + "}");
				}
			}
		});
	}
}
