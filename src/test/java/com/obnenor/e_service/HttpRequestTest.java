/*
 * Tests e_http_request against an HttpServer on a loopback port that is started before and stopped
 * after each test. The handler records each request as one string: method, path, User-Agent, then
 * body. It answers 404 for paths starting with /missing and 200 otherwise, and always sends the
 * same five bytes. The tests compare these recorded strings and the bytes each request returns.
 */
package com.obnenor.e_service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** e_http_request against a server on this machine. */
public class HttpRequestTest {
	/**
	 * Synchronized because the handler adds from the server's thread while the test reads the
	 * list.
	 */
	private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
	/**
	 * Holds a byte above 127 and a zero byte, so the array comparisons check raw bytes rather than
	 * text.
	 */
	private final byte[] body = { 'o', 'k', (byte) 200, 0, 10 };
	private HttpServer server;
	private int port;

	@Before
	public void start() throws Exception {
		// Port 0 lets the system choose a free port, which is read back after start.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().toString();
			String sent = new String(exchange.getRequestBody().readAllBytes());
			// The body is appended with no separator, so a POST of a=1 with the default agent
			// records "androida=1".
			requests.add(exchange.getRequestMethod() + " " + path + " " + exchange.getRequestHeaders().getFirst("User-Agent") + sent);
			int code = path.startsWith("/missing") ? 404 : 200;
			// A length of 0 makes the answer chunked, with no Content-Length.
			exchange.sendResponseHeaders(code, path.startsWith("/chunked") ? 0 : body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		port = server.getAddress().getPort();
	}

	@After
	public void stop() {
		server.stop(0);
	}

	private e_http_request request(String path, String data) {
		e_http_request request = new e_http_request();
		request.setServer("127.0.0.1");
		request.setPort(port);
		request.setPath(path);
		request.setTimeout(1000);
		if (data != null) request.setData(data.getBytes());
		return request;
	}

	@Test
	public void theUrlIsBuiltFromItsParts() {
		// For GET the data becomes the query after "?", giving "/api/cars/data/?a=1&b=2".
		e_http_request get = request("api/cars/data/", "a=1&b=2");
		get.setAgent("Hrumhrom Android");
		assertTrue(get.request());
		e_http_request post = request("api/post", "a=1");
		post.setMethod(e_http_request.METHOD_POST);
		post.setProtocol(7);
		assertTrue(post.request());
		e_http_request portInServer = request("p", null);
		portInServer.setServer("127.0.0.1:" + port);
		portInServer.setPort(0);
		assertTrue(portInServer.request());
		assertEquals(List.of("GET /api/cars/data/?a=1&b=2 Hrumhrom Android", "POST /api/post androida=1", "GET /p android"), requests);
		e_http_request https = request("p", null);
		https.setProtocol(e_http_request.PROTOCOL_HTTPS);
		// An HTTPS attempt against this plain HTTP server fails without being flagged as a
		// permissions block.
		assertFalse(https.request());
		assertFalse(https.isPermissionsBlock());
	}

	@Test
	public void answersOtherThan200Fail() {
		e_http_request missing = request("missing", null);
		assertFalse(missing.request());
		assertNull(missing.getResponse());
		// With the server stopped the connection is refused, so the request returns false.
		server.stop(0);
		assertFalse(request("p", null).request());
	}

	@Test
	public void bodiesAreReadWithAndWithoutALength() {
		e_http_request sized = request("sized", null);
		assertTrue(sized.request());
		assertArrayEquals(body, sized.getResponse());
		e_http_request chunked = request("chunked", null);
		assertTrue(chunked.request());
		assertArrayEquals(body, chunked.getResponse());
	}
}
