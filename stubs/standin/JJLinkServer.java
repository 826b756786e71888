/*
 * Stand-in for the JJLink recharge server that ServerForJJLink talks to (a third-party billing server, not to be had here).
 * Usage: JJLinkServer <port>
 * It takes the form fields of JJLinkUtil's maps posted to any path, checks `code` by the rule of
 * JJLinkUtil.getJJLinkMD5String (MD5 hex of the caller's address and `time`, reversed) and answers XML:
 * <error>yes</error> on a wrong code, an unknown action or an unknown inpayamount_id, else <error>no</error>.
 * A recharge_request gets a new <inpayamount_id>; its recharge_ack books the amount to the username and prints
 * the username's total.
 */
package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Scanner;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class JJLinkServer implements HttpHandler {
	private final Map<String, Map<String, String>> _requests = new HashMap<String, Map<String, String>>();
	private final Map<String, BigDecimal> _totals = new HashMap<String, BigDecimal>();
	private int _lastId = 0;

	public static void main(String[] args) throws IOException {
		if (args.length != 1) {
			System.err.println("Usage: JJLinkServer <port>");
			System.exit(1);
		}
		HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
		server.createContext("/", new JJLinkServer());
		server.start();
		System.out.println("JJLink stand-in listening on " + args[0]);
	}

	public synchronized void handle(HttpExchange exchange) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next().split("&")) {
			String[] field = pair.split("=", 2);
			form.put(field[0], field.length > 1 ? URLDecoder.decode(field[1], "UTF-8") : "");
		}
		String action = form.get("action");
		String expected = new StringBuilder(DigestUtils.md5Hex(exchange.getRemoteAddress().getAddress().getHostAddress()
				+ form.get("time"))).reverse().toString();
		String reply = "<error>yes</error>\n";
		if (!expected.equals(form.get("code"))) {
			System.out.println(action + " refused: wrong code");
		} else if ("init".equals(action)) {
			reply = "<error>no</error>\n";
		} else if ("recharge_request".equals(action)) {
			String id = String.valueOf(++_lastId);
			_requests.put(id, form);
			reply = "<error>no</error>\n<inpayamount_id>" + id + "</inpayamount_id>\n";
		} else if ("recharge_ack".equals(action) && _requests.containsKey(form.get("inpayamount_id"))) {
			Map<String, String> request = _requests.remove(form.get("inpayamount_id"));
			String username = request.get("username");
			BigDecimal total = new BigDecimal(request.get("amount"));
			if (_totals.containsKey(username)) {
				total = total.add(_totals.get(username));
			}
			_totals.put(username, total);
			System.out.println("booked " + request.get("amount") + " to " + username + ", total " + total);
			reply = "<error>no</error>\n";
		}
		System.out.println(action + " answered " + reply.trim().replace("\n", ""));
		byte[] body = reply.getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
