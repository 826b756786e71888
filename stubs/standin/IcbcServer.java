/*
 * Stand-in for the ICBC bank server that ServerICBCatSICAU talks to (a bank's server, not to be had here).
 * Usage: IcbcServer <port>
 * It answers each request it reads with the request's trade code (its first six characters) and a result code:
 * 0000 for the codes ICBCUtil names (000201 balance, 000202 recharge, 000203 chargeback), 9999 for any other.
 */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;

public class IcbcServer {
	public static void main(String[] args) throws IOException {
		if (args.length != 1) {
			System.err.println("Usage: IcbcServer <port>");
			System.exit(1);
		}
		ServerSocket server = new ServerSocket(Integer.parseInt(args[0]));
		System.out.println("ICBC stand-in listening on " + args[0]);
		while (true) {
			Socket client = server.accept();
			try {
				InputStream in = client.getInputStream();
				byte[] buffer = new byte[1024];
				int n = in.read(buffer);
				if (n > 0) {
					String request = new String(buffer, 0, n, "ISO-8859-1");
					String tradeCode = request.length() >= 6 ? request.substring(0, 6) : request;
					String result = tradeCode.matches("00020[123]") ? "0000" : "9999";
					System.out.println("request [" + request + "] answered " + tradeCode + result);
					client.getOutputStream().write((tradeCode + result).getBytes("ISO-8859-1"));
				}
			} catch (IOException e) {
				System.out.println("connection closed: " + e);
			} finally {
				client.close();
			}
		}
	}
}
