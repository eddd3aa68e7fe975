package com.lanvebex.rest.client;

import com.lanvebex.platform.cas.CasServerProxyRetriever;

import jakarta.json.JsonObject;

import org.jasig.cas.client.authentication.AttributePrincipalImpl;
import org.jasig.cas.client.validation.AssertionImpl;
import org.springframework.mock.web.MockHttpSession;

/**
 * The library's example: calls the URL given as argument with both clients, in a user's
 * session that holds a CAS assertion, as the platform's CAS filter leaves it.
 */
public class ENO3DClientExample {

	public static void main(String[] args) throws Exception {
		// The URL argument is required; without it this throws ArrayIndexOutOfBoundsException.
		String url = args[0];

		// the host's part: the user's session with the CAS assertion
		MockHttpSession session = new MockHttpSession();
		// The granting ticket is never read, because CasServerProxyRetriever issues a new proxy
		// ticket whatever it is given.
		AttributePrincipalImpl principal = new AttributePrincipalImpl("user", "PGT-example", new CasServerProxyRetriever());
		// This is the key under which the CAS client filter stores the assertion.
		session.setAttribute("_const_cas_assertion_", new AssertionImpl(principal));

		ENOCommonHttpClient client = new ENOCommonHttpClient(session, "Example");
		ENO3DResponseWrapper wrapper = client.executeAndConsume(new ENOCommonClientRequest(url, "GET", null, (String) null, null));
		System.out.println("ENOCommonHttpClient: " + wrapper.getStatusCode() + " " + wrapper.getBodyAsString());

		// The loader takes no session, unlike the client above.
		JsonObject loaded = new ENO3DRestURLLoader().loadUrl(url, "GET", null, null, null);
		System.out.println("ENO3DRestURLLoader: " + loaded.getInt(ENO3DRestURLLoader.HTTPCODE) + " " + loaded.getString(ENO3DRestURLLoader.HTTPBODY));
	}
}
