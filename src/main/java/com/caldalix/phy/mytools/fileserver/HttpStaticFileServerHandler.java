/*
 * Serves files under the JVM's working directory over HTTP, one response per connection. Non-GET
 * requests get 405. For GET, the URI loses its query and fragment, is URL-decoded and resolved
 * under the canonical working directory. The result is 403 outside that directory, 404 if the path
 * is not a regular file, or 200 with the whole file.
 */
package com.caldalix.phy.mytools.fileserver;

import java.io.File;
import java.net.URLDecoder;
import java.nio.file.Files;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.handler.codec.http.DefaultHttpResponse;
import org.jboss.netty.handler.codec.http.HttpHeaders;
import org.jboss.netty.handler.codec.http.HttpMethod;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.jboss.netty.handler.codec.http.HttpVersion;

/**
 * 以GET方式提供当前工作目录下的文件
 */
public class HttpStaticFileServerHandler extends SimpleChannelUpstreamHandler {
	private static final Logger _logger = LogManager.getLogger(HttpStaticFileServerHandler.class);

	@Override
	public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
		// The cast relies on the aggregator ahead in the pipeline delivering whole requests rather
		// than chunks.
		HttpRequest request = (HttpRequest) e.getMessage();
		_logger.info(request.getMethod() + " " + request.getUri());
		HttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
		if (!HttpMethod.GET.equals(request.getMethod())) {
			response.setStatus(HttpResponseStatus.METHOD_NOT_ALLOWED);
		} else {
			// E.g. /a%20b.txt?x=1 becomes /a b.txt before it is resolved.
			String path = URLDecoder.decode(request.getUri().replaceAll("[?#].*$", ""), "UTF-8");
			File root = new File(System.getProperty("user.dir")).getCanonicalFile();
			File file = new File(root, path).getCanonicalFile();
			// Canonical paths resolve .. and symlinks, so /../x lands outside root; the separator
			// suffix keeps a sibling such as root + "x" from passing the prefix test.
			if (!file.getPath().startsWith(root.getPath() + File.separator) && !file.equals(root)) {
				response.setStatus(HttpResponseStatus.FORBIDDEN);
			} else if (!file.isFile()) {
				response.setStatus(HttpResponseStatus.NOT_FOUND);
			} else {
				response.setContent(ChannelBuffers.wrappedBuffer(Files.readAllBytes(file.toPath())));
			}
		}
		// Error responses keep their empty default content, so their Content-Length is 0.
		HttpHeaders.setContentLength(response, response.getContent().readableBytes());
		_logger.info(request.getUri() + " " + response.getStatus());
		e.getChannel().write(response).addListener(ChannelFutureListener.CLOSE);
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) {
		// A failed file read ends up here too, so the connection closes without any response.
		_logger.error(e.getCause());
		e.getChannel().close();
	}
}
