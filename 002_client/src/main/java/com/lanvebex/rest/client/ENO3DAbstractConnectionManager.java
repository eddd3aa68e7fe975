/*
 * Keeps an Apache HttpClient cookie store in the servlet HttpSession, under an attribute name
 * chosen by the subclass, so cookies carry over between requests of the same user session.
 * getClientContext builds a client context around that store. When no store exists yet, casifyURL
 * appends a CAS proxy ticket taken from the session's CAS assertion, and the hasProxyTicket flag
 * records whether a request may go ahead without one. The intended order is to check
 * isNewSessionCookieStore, casify, call execute, then persistSessionCookieStore once the call
 * succeeds.
 */
package com.lanvebex.rest.client;

import jakarta.servlet.http.HttpSession;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.message.BasicNameValuePair;
import org.jasig.cas.client.authentication.AttributePrincipal;
import org.jasig.cas.client.validation.Assertion;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manage Cookie access
 * 
 */
public abstract class ENO3DAbstractConnectionManager {

	protected HttpSession _session = null;
	private Logger _logger = LoggerFactory.getLogger(getClass());
	/**
	 * Starts true and is rewritten only in the no-ticket branch of casifyURL.
	 */
	private boolean hasProxyTicket = true;

	protected ENO3DAbstractConnectionManager(HttpSession session) {
		_session = session;
	}

	protected HttpClientContext getClientContext() {
		HttpClientContext context = HttpClientContext.create();
		CookieStore cookieStore = getSessionCookieStore();
		// A new BasicCookieStore lives only in the returned context; it reaches the session only
		// through persistSessionCookieStore.
		if (cookieStore == null) {
            _logger.info("New Cookie Store " + getSessionStoreName());
			cookieStore = new BasicCookieStore();
		}
		context.setCookieStore(cookieStore);

		// The cookie dump runs only at debug level and only when the session already holds a
		// store, which is then the same store placed in the context.
		if (_logger.isDebugEnabled()) {
            _logger.info("[getClientContext for ]" +  getSessionStoreName());
			CookieStore storeFromSession = (CookieStore) this.getSession().getAttribute(getSessionStoreName());
			if (storeFromSession != null) {
				List<Cookie> cookies = cookieStore.getCookies();
				for (Cookie cookie : cookies) {
                    _logger.info("Name = " + cookie.getName() + " Value = " + cookie.getValue() + " Path = "
							+ cookie.getPath() + " domain = " + cookie.getDomain() + " isExpired = "
							+ cookie.isExpired(new Date()));
				}
			}
		}
		return context;
	}

	/**
	 * Returns null when the session, the CAS assertion stored under "_const_cas_assertion_", or
	 * its principal is missing; otherwise the principal supplies a ticket valid for targetService.
	 */
	protected static String getProxyTicket(HttpSession currentSession, String targetService) {
		// get a proxy ticket from the session to a target service
		String proxyTicket = null;
		if (currentSession != null) {
			Assertion assertion = (Assertion) currentSession.getAttribute("_const_cas_assertion_");
			if (assertion != null) {
				AttributePrincipal principal = assertion.getPrincipal();
				if (principal != null) {
					proxyTicket = principal.getProxyTicketFor(targetService);
					LoggerFactory.getLogger(ENO3DAbstractConnectionManager.class).info(
							"proxyTicket for session {}-{} = [{}]",
							 currentSession.getId(), principal.getName(), proxyTicket);
				}
			}
		}
		return proxyTicket;
	}
	
	protected String casifyURL(String inputURI) {
		List<NameValuePair> params = new ArrayList<>();
		// The whole input URL, query included, is passed as the target service the ticket is
		// issued for.
		String proxyTicket = getProxyTicket(_session, inputURI);
		if (proxyTicket != null) {
			NameValuePair pairForTicket = new BasicNameValuePair("ticket", proxyTicket);
			params.add(pairForTicket);
		} else {
			// Without a ticket the URL is returned unchanged, and hasProxyTicket stays true only
			// when the environment variable ADL_ODT_TMP is set; executeInternal then either sends
			// the plain URL or gives up.
			this.hasProxyTicket = (System.getenv("ADL_ODT_TMP") != null);
			return inputURI;
		}

		URI uri = null;
		// A parse failure is only printed; uri stays null and the ticket is appended after "?".
		try {
			uri = new URI(inputURI);
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}

		String urlWithTicket = inputURI;
		if (uri != null && uri.getQuery() != null) {
			urlWithTicket += "&";
			urlWithTicket += URLEncodedUtils.format(params, "UTF-8");
		} else {
			urlWithTicket += "?";
			urlWithTicket += URLEncodedUtils.format(params, "UTF-8");
		}

		return urlWithTicket;
	}

	private CookieStore getSessionCookieStore() {
		return (CookieStore) getSession().getAttribute(getSessionStoreName());
	}

	protected void persistSessionCookieStore(HttpClientContext context) {
		// Puts the context's store into the session, so isNewSessionCookieStore turns false and
		// later requests skip casifying.
		getSession().setAttribute(getSessionStoreName(), context.getCookieStore());
	}

	/**
	 * Invalidate session CookieStore
	 */
	protected void resetSessionCookieStore() {
		// Under the servlet API, setting an attribute to null removes it, so the next request sees
		// a new store and casifies again.
		getSession().setAttribute(getSessionStoreName(), null);
	}

	protected boolean isNewSessionCookieStore() {
		return this.getSessionCookieStore() == null;
	}

	protected HttpSession getSession() {
		return _session;
	}

	/**
	 * Session attribute key; stores saved under different names are independent of each other.
	 */
	protected abstract String getSessionStoreName();

	public abstract CloseableHttpResponse execute(ENOI3DClientRequest request) throws Exception;

    public boolean hasProxyTicket() {
		return this.hasProxyTicket;
	}
}
