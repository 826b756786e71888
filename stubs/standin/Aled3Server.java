/*
 * Stand-in for the Aled3 room-billing server that ServerForAled3 talks to (a third-party server, not to be had here).
 * Usage: Aled3Server <port> <room>[=<balance>] ...
 * It reads the 142-character command of Aled3Util.setCMD_Trade (flag, length, trade code, bitmap, room, account,
 * amount, time, trade id, 0000, terminal, signature), checks the MD5 signature of flag-1 commands (0400 on mismatch),
 * knows only the rooms given on its command line (0403 for others), adds the amount to the room's balance on 0002,
 * takes it off on 0003 (0409 when the balance is short), and answers in the same layout: trade code 800x, the room's
 * balance in the amount field, the status at offset 102, signed.
 */
package standin;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;

public class Aled3Server {
	private static final Map<String, Long> _rooms = new HashMap<String, Long>();

	public static void main(String[] args) throws IOException {
		if (args.length < 1) {
			System.err.println("Usage: Aled3Server <port> <room>[=<balance>] ...");
			System.exit(1);
		}
		for (int i = 1; i < args.length; i++) {
			String[] room = args[i].split("=");
			_rooms.put(room[0], room.length > 1 ? Long.parseLong(room[1]) : 0L);
		}
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]));
		System.out.println("Aled3 stand-in listening on " + args[0] + ", rooms " + _rooms);
		while (true) {
			Socket client = server.accept();
			try {
				byte[] request = new byte[142];
				new DataInputStream(client.getInputStream()).readFully(request);
				String reply = answer(new String(request, "ISO-8859-1"));
				OutputStream out = client.getOutputStream();
				out.write(reply.getBytes("ISO-8859-1"));
				out.flush();
			} catch (IOException e) {
				System.out.println("short command, connection closed: " + e);
			} finally {
				client.close();
			}
		}
	}

	private static String answer(String cmd) {
		String tradeCode = cmd.substring(5, 9);
		String room = cmd.substring(25, 45).trim();
		Long balance = _rooms.get(room);
		String status = "0001";
		if (cmd.charAt(0) == '1' && !DigestUtils.md5Hex(cmd.substring(5, 110)).equals(cmd.substring(110))) {
			status = "0400";
		} else if (balance == null) {
			status = "0403";
		} else if ("0002".equals(tradeCode)) {
			balance += Long.parseLong(cmd.substring(67, 74));
			_rooms.put(room, balance);
		} else if ("0003".equals(tradeCode) && balance < Long.parseLong(cmd.substring(67, 74))) {
			status = "0409";
		} else if ("0003".equals(tradeCode)) {
			balance -= Long.parseLong(cmd.substring(67, 74));
			_rooms.put(room, balance);
		} else if (!"0001".equals(tradeCode)) {
			status = "0407";
		}
		System.out.println("trade " + tradeCode + " room [" + room + "] status " + status + " balance " + balance);
		String body = "800" + tradeCode.substring(3) + cmd.substring(9, 67)
				+ StringUtils.leftPad(String.valueOf(balance == null ? 0 : balance), 7, "0")
				+ cmd.substring(74, 102) + status + cmd.substring(106, 110);
		return "1" + cmd.substring(1, 5) + body + DigestUtils.md5Hex(body);
	}
}
