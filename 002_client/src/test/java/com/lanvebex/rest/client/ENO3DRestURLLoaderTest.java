/*
 * Tests ENO3DRestURLLoader against a JDK HttpServer that starts on a free local port before each
 * test and stops after it. /echo sends back the request body and reports what it received in a
 * Received header, and it sets a cookie. /moved redirects to /echo. The tests check the JSON that
 * loadUrl returns: status code, body, headers and final URL. They also check that redirects are
 * followed, that cookies are kept, that unknown methods are refused, that the result converts to
 * ENO3DResponseWrapper and Response, and the two proxy-ticket helpers.
 */
package com.lanvebex.rest.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.sun.net.httpserver.HttpServer;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.ws.rs.core.Response;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Map;

import matrix.util.MatrixException;

import org.jasig.cas.client.authentication.AttributePrincipalImpl;
import org.jasig.cas.client.validation.AssertionImpl;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpServletRequest;

public class ENO3DRestURLLoaderTest {

	private HttpServer _server;
	private String _base;
	private ENO3DRestURLLoader _loader;

	@BeforeEach
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port, which is read back for _base. A backlog of 0
		// means the system default.
		_server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// answers the request's body, and what it received in the header Received
		_server.createContext("/echo", exchange -> {
			byte[] body = exchange.getRequestBody().readAllBytes();
			exchange.getResponseHeaders().add("Received", exchange.getRequestMethod() + " "
					+ exchange.getRequestHeaders().getFirst("Content-Type") + " " + exchange.getRequestHeaders().getFirst("X-Test"));
			exchange.getResponseHeaders().add("Set-Cookie", "LOADER=c1; Path=/");
			// A length of -1 tells HttpServer that no body follows, which is what a HEAD request
			// or an empty request needs. Otherwise the length is fixed to the echoed bytes.
			exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		_server.createContext("/moved", exchange -> {
			// The Location is relative, so the loader must resolve it against the /moved URL to
			// reach /echo.
			exchange.getResponseHeaders().add("Location", "/echo");
			exchange.sendResponseHeaders(302, -1);
			exchange.close();
		});
		_server.start();
		_base = "http://127.0.0.1:" + _server.getAddress().getPort();
		_loader = new ENO3DRestURLLoader();
	}

	@AfterEach
	public void stopServer() {
		_server.stop(0);
	}

	@Test
	public void loadUrlAnswersCodeBodyHeadersAndFinalUrl() throws Exception {
		JsonObject posted = _loader.loadUrl(_base + "/echo", "POST", "application/json", "{\"a\":1}", Map.of("X-Test", "yes"));
		assertEquals(200, posted.getInt(ENO3DRestURLLoader.HTTPCODE));
		// The server echoes exactly the bytes it got, yet the expected body ends with a newline
		// that was never sent.
		assertEquals("{\"a\":1}\n", posted.getString(ENO3DRestURLLoader.HTTPBODY));
		// "POST application/json yes" shows the method, the content type and the extra header map
		// all reached the server.
		assertEquals("POST application/json yes", posted.getJsonObject(ENO3DRestURLLoader.HTTPHEADERS).getString("Received"));
		assertEquals(_base + "/echo", posted.getString(ENO3DRestURLLoader.HTTPURL));

		// The four-argument overload takes no header map.
		JsonObject redirected = _loader.loadUrl(_base + "/moved", "GET", null, null);
		assertEquals(200, redirected.getInt(ENO3DRestURLLoader.HTTPCODE));
		// HTTPURL holds the URL after the redirect, so for this call it is /echo, not the /moved
		// URL that was requested.
		assertEquals(_base + "/echo", redirected.getString(ENO3DRestURLLoader.HTTPURL));
		// The cookie set by /echo is kept in the loader and is looked up by host name and cookie
		// name.
		assertEquals("c1", _loader.getCookieValue("127.0.0.1", "LOADER"));
	}

	@Test
	public void answerWithoutBodyGivesCodeAndHeaders() throws Exception {
		JsonObject head = _loader.loadUrl(_base + "/echo", "HEAD", null, null, null);
		assertEquals(200, head.getInt(ENO3DRestURLLoader.HTTPCODE));
		// A response without a body yields an empty string under HTTPBODY, not a missing key.
		assertEquals("", head.getString(ENO3DRestURLLoader.HTTPBODY));
		// "null null" shows that a null content type and a null header map send no Content-Type
		// and no X-Test.
		assertEquals("HEAD null null", head.getJsonObject(ENO3DRestURLLoader.HTTPHEADERS).getString("Received"));

		assertEquals(200, _loader.loadUrl(_base + "/echo", "HEAD", null, null).getInt(ENO3DRestURLLoader.HTTPCODE));
	}

	@Test
	public void unknownMethodIsRefused() {
		// FETCH is expected to raise MatrixException from loadUrl.
		assertThrows(MatrixException.class, () -> _loader.loadUrl(_base + "/echo", "FETCH", null, null, null));
	}

	@Test
	public void loadedJsonMakesAWrapperAndAResponse() throws Exception {
		JsonObject loaded = _loader.loadUrl(_base + "/echo", "PUT", "text/plain", "hello", null);

		ENO3DResponseWrapper wrapper = new ENO3DResponseWrapper(loaded);
		// The wrapper's JSON is the loaded object with only HTTPURL removed.
		assertEquals(Json.createObjectBuilder(loaded).remove(ENO3DRestURLLoader.HTTPURL).build(), wrapper.toJson());

		Response response = wrapper.toResponse();
		assertEquals(200, response.getStatus());
		assertEquals("hello\n", response.getEntity());
		// Response headers from the loaded JSON carry over into the JAX-RS Response.
		assertEquals("PUT text/plain null", response.getHeaderString("Received"));
	}

	@Test
	public void ticketComesFromTheSessionAssertionAndGoesInTheQuery() {
		MockHttpServletRequest request = new MockHttpServletRequest();
		// This ProxyRetriever answers "PT-for-" plus the service, so the assertion below proves
		// the ticket was requested for _base.
		request.getSession().setAttribute("_const_cas_assertion_",
				new AssertionImpl(new AttributePrincipalImpl("user", "PGT-1", (proxyGrantingTicket, service) -> "PT-for-" + service)));
		assertEquals("PT-for-" + _base, ENO3DRestURLLoader.getProxyTicket(request, _base));

		// With no query, the ticket is added after "?". With an existing query, as in "?a=1", it
		// is added after "&".
		assertEquals(_base + "/echo?ticket=PT-1", ENO3DRestURLLoader.buildURLWithTicket(_base + "/echo", "PT-1"));
		assertEquals(_base + "/echo?a=1&ticket=PT-1", ENO3DRestURLLoader.buildURLWithTicket(_base + "/echo?a=1", "PT-1"));
	}
}
