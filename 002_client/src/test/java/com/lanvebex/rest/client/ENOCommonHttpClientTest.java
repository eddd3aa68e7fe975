/*
 * Tests how ENOCommonHttpClient signs in through CAS and retries, against a local HttpServer. The
 * server's /service endpoint records each request's query and Cookie header, sets a SESSION
 * cookie, and takes its statuses from a queue. signedInSession puts a CAS assertion into a
 * session, and its ProxyRetriever records every ticket issued. The tests check that the first call
 * carries a ticket and saves a cookie store in the session, and that later calls send cookies
 * instead. They also check that a 503 is retried with a fresh ticket even after many calls, that
 * 204 headers survive, and that an unreachable server or a missing assertion gives null.
 */
package com.lanvebex.rest.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.lanvebex.platform.cas.CasServerProxyRetriever;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jasig.cas.client.authentication.AttributePrincipalImpl;
import org.jasig.cas.client.proxy.ProxyRetriever;
import org.jasig.cas.client.validation.AssertionImpl;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.mock.web.MockHttpSession;

public class ENOCommonHttpClientTest {

	private HttpServer _server;
	private String _url;
	// what the server received: the query and the Cookie header of each request
	private final List<String> _queries = new CopyOnWriteArrayList<>();
	private final List<String> _cookies = new CopyOnWriteArrayList<>();
	// the statuses the server answers in turn, 200 once they are used up
	private final Queue<Integer> _statuses = new ConcurrentLinkedQueue<>();
	// the proxy tickets the CAS stand-in issued
	private final List<String> _tickets = new CopyOnWriteArrayList<>();

	@BeforeEach
	public void startServer() throws IOException {
		_server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		_server.createContext("/service", exchange -> {
			_queries.add(exchange.getRequestURI().getQuery());
			_cookies.add(exchange.getRequestHeaders().getFirst("Cookie"));
			byte[] body = "{\"answer\":\"done\"}".getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Set-Cookie", "SESSION=s1; Path=/");
			// poll gives null once the queue is empty, which falls through to a 200 with the JSON
			// body.
			Integer status = _statuses.poll();
			// The null check must come first, because comparing a null Integer with 204 would
			// unbox it and throw.
			if (status != null && status == 204) {
				exchange.sendResponseHeaders(204, -1);
			} else {
				exchange.sendResponseHeaders(status == null ? 200 : status, body.length);
				exchange.getResponseBody().write(body);
			}
			exchange.close();
		});
		_server.start();
		// The URL already has the query q=1, so the tests can see the ticket being appended after
		// "&".
		_url = "http://127.0.0.1:" + _server.getAddress().getPort() + "/service?q=1";
	}

	@AfterEach
	public void stopServer() {
		_server.stop(0);
	}

	private MockHttpSession signedInSession() {
		CasServerProxyRetriever cas = new CasServerProxyRetriever();
		// This wraps CasServerProxyRetriever so that each issued ticket is recorded. Tests can
		// then count the tickets and match them against the queries the server received.
		ProxyRetriever recorded = (proxyGrantingTicket, service) -> {
			String ticket = cas.getProxyTicketIdFor(proxyGrantingTicket, service);
			_tickets.add(ticket);
			return ticket;
		};
		MockHttpSession session = new MockHttpSession();
		// Without this session attribute the client sends nothing, as noProxyTicketSendsNothing
		// shows.
		session.setAttribute("_const_cas_assertion_", new AssertionImpl(new AttributePrincipalImpl("user", "PGT-1", recorded)));
		return session;
	}

	private ENO3DResponseWrapper get(MockHttpSession session) {
		return get(new ENOCommonHttpClient(session, "Test"));
	}

	private ENO3DResponseWrapper get(ENOCommonHttpClient client) {
		// The (String) cast selects the constructor overload whose fourth parameter is a String.
		return client.executeAndConsume(new ENOCommonClientRequest(_url, "GET", null, (String) null, null));
	}

	@Test
	public void firstCallSendsATicketAndLaterCallsTheSessionCookies() {
		MockHttpSession session = signedInSession();

		ENO3DResponseWrapper first = get(session);
		assertEquals(200, first.getStatusCode());
		assertEquals("done", first.getAttribute("answer"));
		// The first request carries the first issued ticket after the existing query.
		assertEquals("q=1&ticket=" + _tickets.get(0), _queries.get(0));
		// The key ends with "Test", the name given to the client, so each client name gets its own
		// store in the session.
		assertNotNull(session.getAttribute("_USER_SESSION_COOKIE_STORE_Test"));

		ENO3DResponseWrapper second = get(session);
		assertEquals(200, second.getStatusCode());
		// The second call sends no ticket, only the SESSION cookie set by the first answer, and so
		// only one ticket is ever issued.
		assertEquals("q=1", _queries.get(1));
		assertEquals("SESSION=s1", _cookies.get(1));
		assertEquals(1, _tickets.size());
	}

	@Test
	public void serverErrorIsRetriedWithANewTicket() {
		// The first answer is 503 and every later one is 200.
		_statuses.add(503);

		ENO3DResponseWrapper wrapper = get(signedInSession());
		assertEquals(200, wrapper.getStatusCode());
		// Two requests and two tickets: the retry fetched a new ticket rather than reusing the
		// first.
		assertEquals(2, _queries.size());
		assertEquals(2, _tickets.size());
		assertEquals("q=1&ticket=" + _tickets.get(1), _queries.get(1));
	}

	@Test
	public void serverErrorAfterEarlierCallsIsStillRetried() {
		ENOCommonHttpClient client = new ENOCommonHttpClient(signedInSession(), "Test");
		// Eight plain calls, then one call whose 503 is retried, give 8 + 1 + 1 = 10 requests.
		for (int i = 0; i < 8; i++) {
			get(client);
		}
		_statuses.add(503);

		assertEquals(200, get(client).getStatusCode());
		assertEquals(10, _queries.size());
	}

	@Test
	public void answerWithoutBodyKeepsItsHeaders() {
		_statuses.add(204);

		ENO3DResponseWrapper wrapper = get(signedInSession());
		assertEquals(204, wrapper.getStatusCode());
		// The JDK's HttpServer normalizes header names to one leading capital, so the wrapper sees
		// "Set-cookie".
		assertEquals("SESSION=s1; Path=/", wrapper.getHeaders().get("Set-cookie"));
	}

	@Test
	public void unreachableServerAnswersNull() {
		ENOCommonHttpClient client = new ENOCommonHttpClient(signedInSession(), "Test");
		get(client);
		// The server stops after one successful call, so the session already holds a cookie store
		// when the connection fails.
		_server.stop(0);

		// execute, unlike executeAndConsume as used above, is expected to return null when the
		// server cannot be reached.
		assertNull(client.execute(new ENOCommonClientRequest(_url, "GET", null, (String) null, null)));
	}

	@Test
	public void noProxyTicketSendsNothing() {
		// This test is skipped whenever the environment variable ADL_ODT_TMP is set.
		assumeTrue(System.getenv("ADL_ODT_TMP") == null);

		// An empty session has no CAS assertion, so no request reaches the server and the result
		// is null.
		assertNull(get(new MockHttpSession()));
		assertTrue(_queries.isEmpty());
	}
}
