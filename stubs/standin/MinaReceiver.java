/*
 * Stand-in for the server that ClientByMina sends to (a third-party server, not to be had here).
 * Usage: MinaReceiver <port>
 * A MINA acceptor with ObjectSerializationCodecFactory that prints the body of each MinaMessage it receives,
 * answers it with the text "received <body>" and closes the session.
 */
package standin;

import java.io.IOException;
import java.net.InetSocketAddress;

import org.apache.mina.core.future.IoFutureListener;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.serialization.ObjectSerializationCodecFactory;
import org.apache.mina.transport.socket.nio.NioSocketAcceptor;

import com.caldalix.phy.mytools.net.MinaMessage;

public class MinaReceiver {
	public static void main(String[] args) throws IOException {
		if (args.length != 1) {
			System.err.println("Usage: MinaReceiver <port>");
			System.exit(1);
		}
		NioSocketAcceptor acceptor = new NioSocketAcceptor();
		acceptor.setReuseAddress(true);
		ObjectSerializationCodecFactory codec = new ObjectSerializationCodecFactory();
		// MINA deserializes only the classes it is told to accept
		codec.accept(MinaMessage.class.getName(), "[B");
		acceptor.getFilterChain().addLast("codec", new ProtocolCodecFilter(codec));
		acceptor.setHandler(new IoHandlerAdapter() {
			@Override
			public void messageReceived(IoSession session, Object message) {
				if (message instanceof MinaMessage) {
					System.out.println("received MinaMessage [" + new String(((MinaMessage) message).getMsgBody()) + "]");
					session.write("received " + new String(((MinaMessage) message).getMsgBody())).addListener(IoFutureListener.CLOSE);
				} else {
					System.out.println("received " + message);
				}
			}

			@Override
			public void exceptionCaught(IoSession session, Throwable cause) {
				System.out.println("session error: " + cause);
				session.closeNow();
			}
		});
		acceptor.bind(new InetSocketAddress(Integer.parseInt(args[0])));
		System.out.println("MINA stand-in listening on " + args[0]);
	}
}
