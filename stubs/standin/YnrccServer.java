/*
 * Stand-in for the YNRCC bank server that BankTest talks to (a bank's server, not to be had here).
 * Usage: YnrccServer <port>
 * It reads a binding request of YnrccUtil.getBindingRequest: a 46-byte header whose bytes 2-5 hold the total
 * length, then the rest of the message. It checks that the rest arrives in full (response code 00, else 30) and
 * answers with a header of the same form and a body of message type 0110, the response code and a message.
 */
package standin;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

public class YnrccServer {
	public static void main(String[] args) throws IOException {
		if (args.length != 1) {
			System.err.println("Usage: YnrccServer <port>");
			System.exit(1);
		}
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]));
		System.out.println("YNRCC stand-in listening on " + args[0]);
		while (true) {
			Socket client = server.accept();
			try {
				client.setSoTimeout(2000);
				DataInputStream in = new DataInputStream(client.getInputStream());
				byte[] header = new byte[46];
				in.readFully(header);
				int total = Integer.parseInt(new String(header, 2, 4, "ISO-8859-1"));
				byte[] rest = new byte[Math.max(total - header.length, 0)];
				String code = "00";
				try {
					in.readFully(rest);
				} catch (IOException e) {
					code = "30";
				}
				System.out.println("binding request of " + total + " bytes, response code " + code);
				String body = "0110" + code + ("00".equals(code) ? "binding accepted" : "message format error");
				// header (0x2E 0x81, total length, ...) and body in one write
				String reply = "\u002E\u0081" + String.format("%04d", 46 + body.length()) + "99990001   99990001   000000000000000000" + body;
				OutputStream out = client.getOutputStream();
				out.write(reply.getBytes("ISO-8859-1"));
				out.flush();
			} catch (IOException e) {
				System.out.println("no complete header, connection closed: " + e);
			} finally {
				client.close();
			}
		}
	}
}
